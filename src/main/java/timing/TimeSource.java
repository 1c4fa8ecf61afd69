/*
 * Gives the current wall-clock time in whole seconds through a shared instance.
 */
package timing;

public final class TimeSource {
    public static final TimeSource INSTANCE = new TimeSource();

    /**
     * The clock in epoch seconds.
     */
    public long now() {
        // Integer division drops the leftover milliseconds.
        return System.currentTimeMillis() / 1000;
    }
}
