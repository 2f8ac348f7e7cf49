// Stand-in for the Flutter embedding, which no reachable registry serves: holds the messenger that
// joins the plugins to the Dart side and the registry of plugins attached to one activity.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Activity activity) {
        plugins = new PluginRegistry(activity, binaryMessenger);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The Dart side's way in. */
    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
