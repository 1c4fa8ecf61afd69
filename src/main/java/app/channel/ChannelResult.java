/*
 * Delivers the outcome of a channel call in one of three ways, chosen by mode, with target and
 * reply cast to different types in each. Mode 0 serves restoration: errors are only logged, and
 * success writes a byte array into a RestorationState. Mode 1 encodes a success or error envelope
 * with the channel codec reached through the target key and passes it to a binary reply. Any other
 * mode posts a task to a handler, so the reply runs on that handler's thread.
 */
package app.channel;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import engine.BinaryReply;

import shared.Key;

import java.util.Objects;

public final class ChannelResult {
    public final Object target;
    public final int mode;
    public final Object reply;

    /**
     * Wraps another result in mode 2, so each of the three reply methods posts its work to the
     * main looper instead of replying on the calling thread.
     */
    public ChannelResult(ChannelResult channelResult) {
        this.mode = 2;
        this.target = new Handler(Looper.getMainLooper());
        this.reply = channelResult;
    }

    private final void release() {
    }

    public final void sendError(final String code, final String msg, final Object details) {
        switch (this.mode) {
            case 0:
                Log.e("RestorationChannel", "Error " + code + " while sending restoration data to framework: " + msg);
                return;
            case 1:
                ((BinaryReply) this.reply).reply(((Key) this.target).channel.codec.encodeErrorEnvelope(code, msg, details));
                return;
            default:
                ((Handler) this.target).post(new ReplyErrorTask(this, code, msg, details));
                return;
        }
    }

    public final void sendNotImplemented() {
        switch (this.mode) {
            case 0:
                break;
            case 1:
                ((BinaryReply) this.reply).reply(null);
                break;
            default:
                Handler handler = (Handler) this.target;
                ChannelResult next = (ChannelResult) this.reply;
                Objects.requireNonNull(next);
                handler.post(new NotImplementedTask(next));
                break;
        }
    }

    public final void sendSuccess(final Object value) {
        switch (this.mode) {
            case 0:
                ((RestorationState) this.target).data = (byte[]) this.reply;
                break;
            case 1:
                ((BinaryReply) this.reply).reply(((Key) this.target).channel.codec.encodeSuccessEnvelope(value));
                break;
            default:
                ((Handler) this.target).post(new ReplySuccessTask(this, value));
                break;
        }
    }

    public ChannelResult(int mode, Object target, Object reply) {
        this.mode = mode;
        this.target = target;
        this.reply = reply;
    }
}
