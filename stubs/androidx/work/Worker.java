// Stand-in for WorkManager (androidx.work), which is not served here: the base class of a job run by workimpl.WorkRuntime.
package androidx.work;

import android.content.Context;

import l0.t_2;

public abstract class Worker {
    public final Context appContext;
    public final WorkerParameters b;

    public Worker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.b = params;
    }

    /** The work itself; called on a background thread. */
    public abstract t_2 c();
}
