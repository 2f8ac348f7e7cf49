/*
 * Tests the MY channel plugin of a launched MainActivity: getPath's storage permission flow, that
 * flow after a configuration change, and goodPing's store link with its toast fallback. Calls go
 * in through the messenger as if from Dart. Permission answers are fed by calling
 * onRequestPermissionsResult directly with request code 1010, and replies land in lists that fill
 * when the plugin answers.
 */
package cn.cn7.xiaoxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyPluginTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * A fresh activity for each test, as JUnit makes a new instance per test.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowApplication application = shadowOf(activity.getApplication());

    private List<Object> call(String method) {
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getBinaryMessenger().send(Example.MY, new MethodCall(method, null), replies::add);
        return replies;
    }

    @Test
    public void getPathAsksForStorageAndAnswersThePathOrADenial() {
        String path = Environment.getExternalStorageDirectory().getPath();
        // No reply yet: getPath waits for the storage request it has just made.
        List<Object> denied = call("getPath");
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Grant results of -1 (PERMISSION_DENIED) produce the PERMISSION_DENIED error reply.
        activity.onRequestPermissionsResult(1010, STORAGE, new int[]{-1, -1});
        assertEquals(List.of(new BinaryMessenger.PlatformException("PERMISSION_DENIED", "Storage permission denied", null)), denied);

        List<Object> granted = call("getPath");
        // Granted in the shadow before the result is delivered, so later checks see the
        // permissions as held.
        application.grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1010, STORAGE, new int[]{0, 0});
        assertEquals(List.of(path), granted);

        // With storage held, getPath answers at once without asking.
        assertEquals(List.of(path), call("getPath"));
    }

    @Test
    public void getPathAfterAConfigChangeAsksThroughTheNewActivity() {
        // A second MyPlugin on the same messenger replaces the activity's own plugin as the MY
        // channel handler, since the stub keeps one handler per channel name.
        MyPlugin plugin = new MyPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity, activity.getFlutterEngine().getBinaryMessenger()));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        // Detaching and then reattaching to a new activity's binding imitates a configuration
        // change; the plugin must ask through the new activity and listen on the new binding.
        plugin.onDetachedFromActivityForConfigChanges();
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityPluginBinding binding = new ActivityPluginBinding(recreated);
        plugin.onReattachedToActivityForConfigChanges(binding);

        List<Object> replies = call("getPath");
        assertArrayEquals(STORAGE, shadowOf(recreated).getLastRequestedPermission().requestedPermissions);
        // The result goes through the new binding directly, not through the recreated activity. No
        // grant is made in the shadow here: the 0 results alone make getPath answer.
        binding.onRequestPermissionsResult(1010, STORAGE, new int[]{0, 0});
        assertEquals(List.of(Environment.getExternalStorageDirectory().getPath()), replies);
    }

    @Test
    public void goodPingOpensTheStorePageOrShowsAToast() {
        // goodPing answers true when the store page can be started, and the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(List.of(true), call("goodPing"));
        Intent intent = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=cn.cn7.xiaoxi", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // that nothing resolves, so goodPing now answers false and shows a toast.
        application.checkActivities(true);
        assertEquals(List.of(false), call("goodPing"));
        assertEquals("无法打开应用市场 !", ShadowToast.getTextOfLatestToast());
    }
}
