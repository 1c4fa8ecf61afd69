package androidx.lifecycle;

import app.channel.ChannelResult;

/**
 * Answers the result as not implemented, on the thread it is posted to.
 */
public final class n_2 implements Runnable {
    public final int kind;
    public final ChannelResult result;

    public n_2(int kind, ChannelResult result) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        result.sendNotImplemented();
    }
}
