/*
 * Wraps a ChannelResult so that its not-implemented answer can be posted as a Runnable and sent on
 * that thread.
 */
package app.channel;

/**
 * Answers the result as not implemented, on the thread it is posted to.
 */
public final class NotImplementedTask implements Runnable {
    public final ChannelResult result;

    public NotImplementedTask(ChannelResult result) {
        this.result = result;
    }

    @Override
    public final void run() {
        result.sendNotImplemented();
    }
}
