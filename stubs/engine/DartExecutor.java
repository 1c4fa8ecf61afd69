// Stand-in for the Flutter engine (host program, not in this repo): the messenger between the Dart
// side and the platform channels, keeping one handler per channel name.
package engine;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import messaging.BinaryMessenger;

import shared.Key;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, Key> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, Key handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * How a message from the Dart side arrives. A channel without a handler answers null.
     */
    public void dispatchMessage(String channel, ByteBuffer message, BinaryReply reply) {
        // Runs the handler synchronously on the caller's thread, unlike Flutter, which uses the
        // platform thread.
        Key handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
