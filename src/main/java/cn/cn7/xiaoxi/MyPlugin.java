/*
 * Serves two Dart calls on its own method channel. "getPath" returns the external storage
 * directory path; on Android M and later it first requests storage permissions if write access is
 * missing. "goodPing" opens this app's store listing through a market URI. When permission must be
 * requested, the reply is kept in a field and answered from onRequestPermissionsResult. The
 * activity binding delivers that result because the plugin registers itself as a listener when an
 * activity attaches.
 */
package cn.cn7.xiaoxi;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class MyPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener, ActivityAware {
    /**
     * Must match the Dart side and differ from BlePlugin2's channel name.
     */
    private static final String CHANNEL_NAME = "cn.cn7.xiaoxi/MyPlugin";
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        tearDown();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getPath":
                Log.e("MyPlugin", "getPath");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //没有权限
                    if (activityPluginBinding.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        activityPluginBinding.getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                                , Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                        // The reply is held until onRequestPermissionsResult; a denial is answered
                        // with an error.
                        this.result = result;
                    } else {
                        // Permission is already held, so the path is returned at once.
                        result.success(Environment.getExternalStorageDirectory().getPath());
                    }
                } else {
                    // Before M, storage permissions are granted at install, so no check is needed.
                    result.success(Environment.getExternalStorageDirectory().getPath());
                }
                break;
            case "goodPing":
                // Built from this app's package name; whichever installed app handles the market
                // scheme opens it.
                Uri uri = Uri.parse("market://details?id=" + activityPluginBinding.getActivity().getApplicationContext().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // started from the application context, so it needs its own task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ActivityNotFoundException means no app handles the URI. The user then sees a
                // toast, and Dart gets false rather than an error.
                try {
                    activityPluginBinding.getActivity().getApplicationContext().startActivity(intent);
                    result.success(true);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activityPluginBinding.getActivity().getApplicationContext(), "无法打开应用市场 !", Toast.LENGTH_SHORT).show();
                    result.success(false);
                }
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Kept apart from BlePlugin2's 1003 and 1004, since each registered listener is also called
     * with the other plugin's results.
     */
    private final int REQUEST_CODE_STORAGE = 1010;
    private ActivityPluginBinding activityPluginBinding;
    /**
     * The "getPath" reply waiting for a permission outcome; a second request before the outcome
     * replaces it.
     */
    private MethodChannel.Result result;

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Needed for getActivity in both calls and for receiving permission results.
        activityPluginBinding = binding;
        binding.addActivityResultListener(this);
        activityPluginBinding.addRequestPermissionsResultListener(this);
    }

    /**
     * Left empty, so the old binding stays in use until it is replaced on reattach.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Registers both listeners again on the new binding.
        onAttachedToActivity(binding);
    }

    private void tearDown() {
        // Assumes an activity is still attached; activityPluginBinding must not be null when the
        // engine detaches.
        activityPluginBinding.removeActivityResultListener(this);
        activityPluginBinding.removeRequestPermissionsResultListener(this);
        activityPluginBinding = null;
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // This plugin starts no activity for a result; it only reports whether the result was OK.
        return resultCode == Activity.RESULT_OK;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasPermission = false;
        if (grantResults.length > 0) {
            // Uses grantResults[0], which is the read permission in this plugin's request. Only
            // REQUEST_CODE_STORAGE counts as granted here.
            hasPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_CODE_STORAGE;
            if (hasPermission) {
                // Relies on "getPath" having stored the reply before requesting permission.
                result.success(Environment.getExternalStorageDirectory().getPath());
            } else if (requestCode == REQUEST_CODE_STORAGE) {
                result.error("PERMISSION_DENIED", "Storage permission denied", null);
            }
        }
        // True only when this plugin's own request was granted.
        return hasPermission;
    }
}
