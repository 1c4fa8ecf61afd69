// Stand-in for the Flutter activity (host program, not in this repo): an Activity whose onCreate
// makes the engine's DartExecutor and the engine channels that this repo holds.
package engine;

import android.app.Activity;
import android.os.Bundle;

import app.channel.PlatformChannels;
import app.channel.RestorationState;
import app.channel.SettingsChannel;

import messaging.BinaryMessenger;

public class FlutterActivity extends Activity {
    public DartExecutor dartExecutor;
    public RestorationState restorationState;
    public PlatformChannels systemChannel;
    public PlatformChannels keyEventChannel;
    public SettingsChannel settingsChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flutter gets this from a FlutterEngine via its delegate; here each onCreate builds it
        // directly.
        dartExecutor = new DartExecutor();
        restorationState = new RestorationState(dartExecutor, false);
        systemChannel = new PlatformChannels(dartExecutor);
        keyEventChannel = new PlatformChannels((BinaryMessenger) dartExecutor);
        settingsChannel = new SettingsChannel(dartExecutor);
    }
}
