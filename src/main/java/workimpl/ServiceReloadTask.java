package workimpl;

import app.channel.ChannelResult;

/**
 * Passes a success value on to the result that a mode-2 ChannelResult wraps.
 */
public final class ServiceReloadTask implements Runnable {
    public final int kind;
    public final ChannelResult wrapper;
    public final Object value;

    public ServiceReloadTask(int kind, ChannelResult wrapper, Object value) {
        this.kind = kind;
        this.wrapper = wrapper;
        this.value = value;
    }

    @Override
    public final void run() {
        ((ChannelResult) wrapper.reply).sendSuccess(value);
    }
}
