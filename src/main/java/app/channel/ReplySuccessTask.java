/*
 * Holds a success value until run passes it to wrapper.reply, which must be a ChannelResult for
 * the cast to succeed.
 */
package app.channel;

/**
 * Passes a success value on to the result that a mode-2 ChannelResult wraps.
 */
public final class ReplySuccessTask implements Runnable {
    public final ChannelResult wrapper;
    public final Object value;

    public ReplySuccessTask(ChannelResult wrapper, Object value) {
        this.wrapper = wrapper;
        this.value = value;
    }

    @Override
    public final void run() {
        ((ChannelResult) wrapper.reply).sendSuccess(value);
    }
}
