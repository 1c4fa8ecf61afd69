// Stand-in for the Flutter engine (host program, not in this repo): the incoming-call handler a
// method channel registers; it decodes each call and answers through a ChannelResult in mode 1.
package shared;

import java.nio.ByteBuffer;

import app.channel.ChannelResult;

import engine.BinaryReply;

import messaging.MethodCallHandler;

public final class Key {
    public final MethodChannel channel;
    public final MethodCallHandler handler;

    public Key(MethodChannel channel, MethodCallHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    public void onMessage(ByteBuffer message, BinaryReply reply) {
        MethodCall call = channel.codec.decodeMethodCall(message);
        try {
            handler.onMethodCall(call, new ChannelResult(1, this, reply));
        } catch (Exception e) {
            // No stack trace is sent, unlike Flutter's handler, which adds it to the error
            // envelope.
            reply.reply(channel.codec.encodeErrorEnvelope("error", e.getMessage(), null));
        }
    }
}
