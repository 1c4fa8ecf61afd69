/*
 * Handles restoration method calls by reading and writing the shared RestorationState. put
 * replaces its bytes, and get marks restoration enabled and then either answers now or keeps the
 * result in state.reply for a later answer.
 */
package app.channel;

import messaging.MethodCallHandler;

import shared.MethodCall;

/**
 * Serves flutter/restoration for a RestorationState.
 */
public final class RestorationHandler implements MethodCallHandler {
    public final RestorationState state;

    public RestorationHandler(RestorationState state) {
        this.state = state;
    }

    /**
     * put stores the bytes. get enables restoration and answers at once when the data is
     * restored or not restorable; otherwise the answer waits in state.reply.
     */
    @Override
    public final void onMethodCall(MethodCall call, ChannelResult result) {
        if ("put".equals(call.method)) {
            // The arguments are cast to byte[], so any other non-null argument type throws here
            // before a reply is sent.
            state.data = (byte[]) call.arguments;
            result.sendSuccess(null);
        } else if ("get".equals(call.method)) {
            state.enabled = true;
            if (state.restored || !state.restorable) {
                result.sendSuccess(RestorationState.buildMessage(state.data));
            } else {
                // A later get that also has to wait overwrites any reply already kept here.
                state.reply = result;
            }
        } else {
            result.sendNotImplemented();
        }
    }
}
