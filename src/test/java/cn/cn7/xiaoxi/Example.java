/*
 * Runs the whole app once with no assertions, printing each call Dart makes, each reply, and each
 * call the BLE plugin sends to Dart, so the flow can be followed in the output. The steps keep the
 * order the plugins need. The storage request is answered before getPath replies. Location and
 * then the enable-Bluetooth request are answered before the scan sees a device. The device is
 * connected before the write and the notification. The constants declared here are shared with the
 * other tests.
 */
package cn.cn7.xiaoxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

/**
 * The start: launches MainActivity and runs each job once, playing the Dart side through the
 * messenger and the user and the BLE device through Robolectric's shadows. Run it with
 * {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Channel names must equal those the plugins register. Otherwise the stub's send finds no
     * handler and drops the call without a reply.
     */
    static final String BLE = "cn.cn7.xiaoxi/BlePlugin";
    static final String MY = "cn.cn7.xiaoxi/MyPlugin";
    /**
     * The characteristic the plugin writes to and that notifies; the tests read its value after
     * writeValue.
     */
    static final UUID FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    @Test
    public void runEveryJob() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getBinaryMessenger();
        // Only the BLE plugin's calls to Dart are printed; nothing listens on the MY channel.
        dart.setDartListener(BLE, call -> System.out.println("BlePlugin sends " + call.method + " " + show(call.arguments)));

        // getPath first asks for storage, so its answer is printed only once the permission result
        // below arrives.
        call(dart, MY, "getPath", null);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(activity.getApplication()).grantPermissions(storage);
        // Grants in the shadow first, then delivers request code 1010 with one 0
        // (PERMISSION_GRANTED) for each permission.
        activity.onRequestPermissionsResult(1010, storage, new int[]{0, 0});

        call(dart, MY, "goodPing", null);
        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("started " + market.getAction() + " " + market.getDataString());

        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // With Bluetooth off, scan first asks for location and, once that is granted, asks the
        // user to enable Bluetooth.
        shadowOf(adapter).setEnabled(false);
        call(dart, BLE, "scan", null);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(activity.getApplication()).grantPermissions(location);
        activity.onRequestPermissionsResult(1004, location, new int[]{0});
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("started for result " + enable.getAction());
        // The adapter is turned on before RESULT_OK so that the shadow matches what the user
        // agreed to.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("A666B-0001");
        // The A666B- name passes the plugin's filter, so a discoverDevice call is printed.
        shadowOf(adapter).getLeScanCallbacks().forEach(callback -> callback.onLeScan(device, -60, new byte[0]));

        call(dart, BLE, "connect", device.getAddress());
        // The GATT exists only after connect. The service is added before the link comes up so
        // that discovery finds FFE0 and connect can answer.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = deviceService();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        call(dart, BLE, "writeValue", new byte[]{0x01, 0x02});
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(FFE1);
        // Sets the value a notification would carry, then fires the change callback as the device
        // would; the plugin passes the bytes on to Dart.
        characteristic.setValue(new byte[]{0x0a, (byte) 0xff});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);

        // Ends the scan, then the link; disconnect also sends a disconnect call to Dart.
        call(dart, BLE, "stopScan", null);
        call(dart, BLE, "disconnect", null);
    }

    /** The device's side: service FFE0 with a writable, notifying FFE1 and its 2902 descriptor. */
    static BluetoothGattService deviceService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(FFE1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * The reply is printed whenever the plugin answers, possibly during a later step; nothing is
     * printed for a call that is never answered.
     */
    private static void call(BinaryMessenger dart, String channel, String method, Object arguments) {
        System.out.println("Dart calls " + method + " " + show(arguments));
        dart.send(channel, new MethodCall(method, arguments), reply -> System.out.println(method + " answers " + reply));
    }

    /**
     * Byte arrays are shown element by element, because String.valueOf would give only the array's
     * type and hash.
     */
    private static String show(Object value) {
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value);
    }
}
