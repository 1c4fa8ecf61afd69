/*
 * Returns a view of the given scheduler limited to the work library's system job namespace.
 */
package app.channel;

import android.app.job.JobScheduler;

public abstract class JobSchedulerNamespace {
    public static JobScheduler getSystemNamespace(JobScheduler jobScheduler) {
        return jobScheduler.forNamespace("androidx.work.systemjobscheduler");
    }
}
