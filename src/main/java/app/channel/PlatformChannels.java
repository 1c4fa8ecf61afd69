/*
 * Holds one JSON message channel, built either on an executor for the system channel or on a
 * messenger for the key event channel.
 */
package app.channel;

import engine.DartExecutor;

import messaging.BinaryMessenger;
import messaging.JsonCodec;

import shared.MessageChannel;

public final class PlatformChannels {
    public final MessageChannel channel;

    public PlatformChannels(DartExecutor executor) {
        this.channel = new MessageChannel(executor, "flutter/system", JsonCodec.INSTANCE, 5);
    }

    public PlatformChannels(BinaryMessenger messenger) {
        this.channel = new MessageChannel(messenger, "flutter/keyevent", JsonCodec.INSTANCE, 5);
    }
}
