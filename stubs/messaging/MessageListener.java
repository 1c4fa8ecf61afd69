// Stand-in for the Flutter engine (host program, not in this repo): a message channel's reply listener.
package messaging;

public interface MessageListener {
    void onMessage(Object message);
}
