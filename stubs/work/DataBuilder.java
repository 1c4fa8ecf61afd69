// Stand-in for WorkManager (androidx.work), which is not served here: builds a Data.
package work;

import java.util.HashMap;
import java.util.Map;

public final class DataBuilder {
    private final Map<String, Object> values = new HashMap<>();

    public DataBuilder(int unused) {
    }

    public DataBuilder put(Object value, String key) {
        // Takes any value type, while androidx Data.Builder.put throws IllegalArgumentException
        // for unsupported ones.
        values.put(key, value);
        return this;
    }

    public Data build() {
        return new Data(new HashMap<>(values));
    }
}
