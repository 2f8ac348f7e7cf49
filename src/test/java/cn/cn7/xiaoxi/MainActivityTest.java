/*
 * Checks that a freshly set-up MainActivity has both plugins registered on its engine's messenger,
 * by sending one call on each channel and expecting one reply from each, in order.
 */
package cn.cn7.xiaoxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchedActivityAnswersOnBothChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only WRITE_EXTERNAL_STORAGE is granted, and that is enough for getPath to answer at once
        // without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BinaryMessenger dart = activity.getFlutterEngine().getBinaryMessenger();
        List<Object> replies = new ArrayList<>();

        dart.send(Example.BLE, new MethodCall("scan", null), replies::add);
        dart.send(Example.MY, new MethodCall("getPath", null), replies::add);

        // scan answers true at once even though location has not been granted.
        assertEquals(List.of(true, Environment.getExternalStorageDirectory().getPath()), replies);
    }
}
