// Stand-in for the Flutter embedding, which no reachable registry serves: an activity that owns a
// FlutterEngine and hands activity results and permission results on to the plugins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter, this stub registers no plugins automatically; only plugins passed to
        // getPlugins().add are attached.
        flutterEngine = new FlutterEngine(this);
    }

    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.getPlugins().getActivityPluginBinding().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.getPlugins().getActivityPluginBinding().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachAll();
        super.onDestroy();
    }
}
