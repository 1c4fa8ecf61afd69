/*
 * Holds an error's code, message and details so that passing them to the wrapped result can run
 * later, on whatever thread the task is posted to.
 */
package app.channel;

/**
 * Passes an error on to the result that a mode-2 ChannelResult wraps.
 */
public final class ReplyErrorTask implements Runnable {
    public final ChannelResult wrapper;
    public final String code;
    public final String message;
    public final Object details;

    public ReplyErrorTask(ChannelResult wrapper, String code, String message, Object details) {
        this.wrapper = wrapper;
        this.code = code;
        this.message = message;
        this.details = details;
    }

    /**
     * run casts wrapper.reply to ChannelResult, so the wrapper must hold a ChannelResult there, as
     * in mode 2.
     */
    @Override
    public final void run() {
        ((ChannelResult) wrapper.reply).sendError(code, message, details);
    }
}
