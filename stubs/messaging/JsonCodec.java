// Stand-in for the Flutter engine (host program, not in this repo): the JSON message codec of the
// engine's system, key-event and settings channels. No message is sent on them here.
package messaging;

public final class JsonCodec {
    /**
     * Has no encode or decode methods, unlike Flutter's JSONMessageCodec.
     */
    public static final JsonCodec INSTANCE = new JsonCodec();
}
