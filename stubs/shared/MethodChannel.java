// Stand-in for the Flutter engine (host program, not in this repo): a named method channel.
package shared;

import messaging.BinaryMessenger;
import messaging.MethodCallHandler;
import messaging.MethodCodec;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new Key(this, handler));
    }
}
