// Stand-in for WorkManager (androidx.work), which is not served here: builds a WorkRequest around a WorkSpec.
package work;

import shared.WorkSpec;

public class RequestBuilder {
    public final WorkSpec spec;

    public RequestBuilder(WorkSpec spec) {
        this.spec = spec;
    }

    public WorkRequest build() {
        return new WorkRequest(spec);
    }
}
