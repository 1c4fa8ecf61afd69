// Stand-in for the Flutter engine (host program, not in this repo): a named message channel.
package shared;

import messaging.BinaryMessenger;
import messaging.JsonCodec;

public final class MessageChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final JsonCodec codec;

    /**
     * The last argument is the engine's default-arguments mask and selects nothing here.
     */
    public MessageChannel(BinaryMessenger messenger, String name, JsonCodec codec, int defaults) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public MessageChannel() {
        this(null, null, null, 0);
    }
}
