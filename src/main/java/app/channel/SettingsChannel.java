/*
 * Opens the settings JSON message channel on the executor and also holds a second channel made
 * with the no-argument constructor.
 */
package app.channel;

import engine.DartExecutor;

import messaging.JsonCodec;

import shared.MessageChannel;

public final class SettingsChannel {
    public final MessageChannel channel;
    public final MessageChannel localChannel = new MessageChannel();

    public SettingsChannel(DartExecutor executor) {
        this.channel = new MessageChannel(executor, "flutter/settings", JsonCodec.INSTANCE, 5);
    }
}
