package androidx.lifecycle;

import app.channel.ChannelResult;
import app.channel.RestorationState;

import messaging.MethodCallHandler;

import shared.MethodCall;

/**
 * Serves flutter/restoration for a RestorationState.
 */
public final class q_2 implements MethodCallHandler {
    public final int kind;
    public final RestorationState state;

    public q_2(int kind, RestorationState state) {
        this.kind = kind;
        this.state = state;
    }

    /**
     * put stores the bytes. get enables restoration and answers at once when the data is
     * restored or not restorable; otherwise the answer waits in state.reply.
     */
    @Override
    public final void onMethodCall(MethodCall call, ChannelResult result) {
        if ("put".equals(call.method)) {
            state.data = (byte[]) call.arguments;
            result.sendSuccess(null);
        } else if ("get".equals(call.method)) {
            state.enabled = true;
            if (state.restored || !state.restorable) {
                result.sendSuccess(RestorationState.buildMessage(state.data));
            } else {
                state.reply = result;
            }
        } else {
            result.sendNotImplemented();
        }
    }
}
