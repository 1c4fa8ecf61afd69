/*
 * Tracks restoration data exchanged over a method channel that uses the standard codec, and the
 * constructor registers a RestorationHandler on that channel. Both flags start false, and
 * buildMessage wraps a byte array in a map marked enabled so it can be sent.
 */
package app.channel;

import engine.DartExecutor;

import messaging.StandardCodec;

import shared.MethodChannel;

import java.util.HashMap;

public final class RestorationState {
    public final MethodChannel channel;
    public byte[] data;
    public boolean enabled;
    public final boolean restorable;
    public boolean restored;
    public ChannelResult reply;

    public RestorationState(DartExecutor executor, boolean restorable) {
        MethodChannel methodChannel = new MethodChannel(executor, "flutter/restoration", StandardCodec.INSTANCE);
        this.enabled = false;
        this.restored = false;
        this.channel = methodChannel;
        this.restorable = restorable;
        methodChannel.setMethodCallHandler(new RestorationHandler(this));
    }

    public static HashMap buildMessage(byte[] bArr) {
        HashMap map = new HashMap();
        map.put("enabled", Boolean.TRUE);
        map.put("data", bArr);
        return map;
    }

}
