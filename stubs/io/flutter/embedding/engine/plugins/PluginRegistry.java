// Stand-in for the Flutter embedding, which no reachable registry serves: attaches each added plugin
// to the engine and, when it is ActivityAware, to the activity.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final ActivityPluginBinding activityPluginBinding;

    public PluginRegistry(Activity activity, BinaryMessenger binaryMessenger) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), binaryMessenger);
        activityPluginBinding = new ActivityPluginBinding(activity);
    }

    /**
     * Adding a plugin twice attaches it twice here; Flutter skips a plugin class already added.
     */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityPluginBinding);
        }
    }

    public ActivityPluginBinding getActivityPluginBinding() {
        return activityPluginBinding;
    }

    /** Called when the activity is destroyed. */
    public void detachAll() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
