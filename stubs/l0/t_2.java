// Stand-in for WorkManager (androidx.work), which is not served here: a worker's result.
package l0;

/** The "success" result a worker returns; it carries nothing, and the runtime ignores it. */
public final class t_2 {
    public t_2() {
    }
}
