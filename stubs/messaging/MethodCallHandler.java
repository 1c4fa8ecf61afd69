// Stand-in for the Flutter engine (host program, not in this repo): serves a method channel's calls.
package messaging;

import app.channel.ChannelResult;

import shared.MethodCall;

public interface MethodCallHandler {
    /**
     * May throw checked exceptions, unlike Flutter's MethodCallHandler; Key answers them with an
     * error envelope.
     */
    void onMethodCall(MethodCall call, ChannelResult result) throws Exception;
}
