// Stand-in for the Flutter engine (host program, not in this repo): what channels register on.
package messaging;

import shared.Key;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Key handler);
}
