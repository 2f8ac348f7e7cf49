// Stand-in for the Flutter embedding, which no reachable registry serves.
package io.flutter.plugin.common;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Declares only two listeners; Flutter's PluginRegistry also has others, such as
 * NewIntentListener.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
