/*
 * Drives the BLE plugin inside a launched MainActivity. Each test sends method calls on the BLE
 * channel as Dart would, plays the user through the activity shadow (permission and
 * enable-Bluetooth results), and plays devices through the adapter, device and GATT shadows.
 * Replies are gathered in lists that fill whenever the plugin answers, so an empty list means no
 * answer has come. Every call the plugin sends back to Dart is recorded in toDart. The helpers
 * build on each other: scanned() starts a scan that sees one device, and connect() then brings a
 * link up to that device while offering a chosen service.
 */
package cn.cn7.xiaoxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BlePlugin2Test {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity, engine and set
     * of plugins.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity user = shadowOf(activity);
    private final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Every call the plugin sends to Dart on the BLE channel, in the order sent.
     */
    private final List<MethodCall> toDart = new ArrayList<>();

    {
        // Initializers run in textual order, so toDart already exists when this listener is set;
        // setting another listener on the channel would replace this one in the stub's map.
        activity.getFlutterEngine().getBinaryMessenger().setDartListener(Example.BLE, toDart::add);
    }

    /**
     * The returned list receives the reply whenever the plugin gives it. That may be after this
     * method returns, for example after a permission result or a GATT callback. The stub's Result
     * accepts only one answer.
     */
    private List<Object> call(String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getBinaryMessenger().send(Example.BLE, new MethodCall(method, arguments), replies::add);
        return replies;
    }

    /**
     * Arguments of the recorded Dart calls with this method name, oldest first; empty if none was
     * sent.
     */
    private List<Object> sent(String method) {
        return toDart.stream().filter(call -> call.method.equals(method)).map(call -> call.arguments).collect(Collectors.toList());
    }

    /**
     * The exact error reply the plugin gives to connect for an address with no scanned device; the
     * records compare by code, message and details.
     */
    private static List<Object> notFound(String address) {
        return List.of(new BinaryMessenger.PlatformException("DEVICE_NOT_FOUND", "No scanned device " + address, null));
    }

    /**
     * A shadow device with the given address; a null name is passed on as is, as the first test
     * uses it.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Scans with location granted and Bluetooth on, and lets the device advertise. */
    private BluetoothDevice scanned(String address) {
        // The A666B- prefix lets the device through the plugin's name filter (see the first test),
        // and the address keeps names distinct between devices.
        BluetoothDevice device = device(address, "A666B-" + address);
        // Granting location and enabling the adapter first lets scan start at once, with no
        // permission request or enable dialog to answer.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        shadowOf(adapter).setEnabled(true);
        call("scan", null);
        // Each registered LE scan callback sees the device at -60 dBm with an empty scan record,
        // and the plugin keeps the device for later connect calls.
        shadowOf(adapter).getLeScanCallbacks().forEach(callback -> callback.onLeScan(device, -60, new byte[0]));
        return device;
    }

    /** Connects; the device offers the given service and the link comes up. */
    private List<Object> connect(BluetoothDevice device, BluetoothGattService service) {
        List<Object> replies = call("connect", device.getAddress());
        // get(0) throws if connect opened no GATT. The service is added before the connection
        // change so that discovery finds it once the link is up, and whether the service is FFE0
        // decides if connect answers.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return replies;
    }

    @Test
    public void scanAsksForLocationAndBluetoothThenReportsOnlyA666BDevices() {
        shadowOf(adapter).setEnabled(false);
        // scan answers true before any permission or enable step has finished; those steps then
        // run through the activity's result callbacks.
        assertEquals(List.of(true), call("scan", null));
        assertArrayEquals(LOCATION, user.getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // Answers the location request with code 1004 and grant result 0 (PERMISSION_GRANTED). The
        // plugin then asks to enable Bluetooth, the user cancels, and no scan is started.
        activity.onRequestPermissionsResult(1004, LOCATION, new int[]{0});
        user.receiveResult(user.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Location is now held, so this scan goes straight to the enable request. RESULT_OK then
        // starts the scan even though the shadow adapter still reads as disabled.
        call("scan", null);
        Intent enable = user.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        user.receiveResult(enable, Activity.RESULT_OK, null);
        // Of a matching name, a different name and no name, only the A666B- device reaches Dart,
        // as a map of its name and its address as deviceId.
        for (BluetoothDevice device : List.of(device("00:00:00:00:00:01", "A666B-1"), device("00:00:00:00:00:02", "B666A"), device("00:00:00:00:00:03", null))) {
            shadowOf(adapter).getLeScanCallbacks().forEach(callback -> callback.onLeScan(device, -60, new byte[0]));
        }
        assertEquals(List.of(Map.of("name", "A666B-1", "deviceId", "00:00:00:00:00:01")), sent("discoverDevice"));
    }

    @Test
    public void stopScanEndsTheScanAndForgetsItsDevices() {
        BluetoothDevice device = scanned("00:00:00:00:00:01");
        assertEquals(List.of(true), call("stopScan", null));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // stopScan also forgets the scanned devices, so connect is refused with DEVICE_NOT_FOUND
        // and opens no GATT.
        assertEquals(notFound(device.getAddress()), call("connect", device.getAddress()));
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        // A method the plugin does not know is answered with notImplemented, which the stub turns
        // into MissingPluginException.
        assertEquals(List.of(new BinaryMessenger.MissingPluginException("scanAll")), call("scanAll", null));
    }

    @Test
    public void connectAnswersOnlyForAScannedDeviceWithTheFfe0Service() {
        BluetoothGattService other = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Without FFE0 the link comes up but connect never answers: the reply list stays empty,
        // not false.
        assertEquals(List.of(), connect(scanned("00:00:00:00:00:02"), other));

        BluetoothDevice device = scanned("00:00:00:00:00:01");
        assertEquals(List.of(true), connect(device, Example.deviceService()));

        BluetoothDevice unscanned = device("00:00:00:00:00:09", "A666B-9");
        // A device that was never scanned is refused before any GATT is opened for it.
        assertEquals(notFound(unscanned.getAddress()), call("connect", unscanned.getAddress()));
        assertTrue(shadowOf(unscanned).getBluetoothGatts().isEmpty());
        // The accepted device got a single GATT.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void eachWriteReachesTheCharacteristicAndAnswersOnce() throws InterruptedException {
        BluetoothDevice device = scanned("00:00:00:00:00:01");
        BluetoothGattService service = Example.deviceService();
        List<Object> connected = connect(device, service);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Example.FFE1);

        // Each write lands in FFE1's value and replaces the previous one: first [1, 2], then [3].
        List<Object> first = call("writeValue", new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, characteristic.getValue());
        List<Object> second = call("writeValue", new byte[]{3});
        assertArrayEquals(new byte[]{3}, characteristic.getValue());
        // connect and each of the two writes got exactly one reply, true.
        assertEquals(List.of(List.of(true), List.of(true), List.of(true)), List.of(connected, first, second));

        // Two write callbacks on the binder thread before the UI thread runs either reply.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The shadow is set to GATT_FAILURE for writes from here, so the next write's reply is
        // checked only after the two success callbacks are fed in by hand.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        List<Object> pending = call("writeValue", new byte[]{4});
        // Both callbacks run on another thread; join() makes sure both have finished before the
        // main looper is idled.
        Thread binder = new Thread(() -> {
            shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        binder.start();
        binder.join();
        // Runs what the callbacks posted to the main thread. The pending write must get exactly
        // one reply, true; a second answer would throw from the stub's Result during idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), pending);
    }

    @Test
    public void notificationsReachDartAsTheirBytes() {
        BluetoothDevice device = scanned("00:00:00:00:00:01");
        BluetoothGattService service = Example.deviceService();
        connect(device, service);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Example.FFE1);
        // -1 is the byte 0xff, so the check shows that a byte above 0x7f reaches Dart unchanged,
        // as raw bytes rather than as hex text.
        characteristic.setValue(new byte[]{0x0a, -1});
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);

        // One change callback gives exactly one onCharacteristicChanged call to Dart.
        assertEquals(1, sent("onCharacteristicChanged").size());
        assertArrayEquals(new byte[]{0x0a, -1}, (byte[]) sent("onCharacteristicChanged").get(0));
    }

    @Test
    public void bytesToHexStringGivesTwoLowerCaseDigitsAByte() {
        // Each byte becomes two lower-case digits, read unsigned and zero-padded: 5 gives 05, -1
        // gives ff (not ffffffff), and 0xab gives ab.
        assertEquals("05ffab", BlePlugin2.bytesToHexString(new byte[]{5, -1, (byte) 0xab}));
        // Both empty and null input give null, not an empty string.
        assertNull(BlePlugin2.bytesToHexString(new byte[0]));
        assertNull(BlePlugin2.bytesToHexString(null));
    }

    @Test
    public void disconnectOrADroppedLinkTellsDartAndClosesTheGatt() {
        BluetoothDevice dropped = scanned("00:00:00:00:00:01");
        connect(dropped, Example.deviceService());
        // A link dropped by the device closes the GATT and tells Dart once, with no call from
        // Dart.
        shadowOf(dropped).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(shadowOf(dropped).getBluetoothGatts().get(0)).isClosed());
        assertEquals(1, sent("disconnect").size());

        BluetoothDevice device = scanned("00:00:00:00:00:02");
        connect(device, Example.deviceService());
        // A disconnect requested by Dart answers true, closes the GATT and also sends disconnect
        // to Dart, for two such calls in all.
        assertEquals(List.of(true), call("disconnect", null));
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        assertEquals(2, sent("disconnect").size());
        // After a disconnect the scanned device is no longer known, so connecting again is refused
        // and no second GATT is opened.
        assertEquals(notFound(device.getAddress()), call("connect", device.getAddress()));
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }
}
