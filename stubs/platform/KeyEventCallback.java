// Stand-in for the Flutter engine (host program, not in this repo): told whether Dart handled a key.
package platform;

public interface KeyEventCallback {
    void onKeyEventHandled(boolean handled);
}
