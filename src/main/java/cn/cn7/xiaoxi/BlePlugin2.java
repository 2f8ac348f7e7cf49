/*
 * Bridges a Flutter method channel to Android Bluetooth LE. "scan" checks location permission and
 * then whether Bluetooth is on before starting a legacy LE scan. That scan reports each device
 * whose name has a fixed prefix to Dart as "discoverDevice" and remembers it. "connect" opens a
 * GATT client to a remembered device. The class is its own GATT callback, so connection changes,
 * service discovery, writes and notifications all come back here and go out to Dart on the UI
 * thread. A single stored Result is shared by "connect" and "writeValue" and answered from those
 * callbacks. A disconnect, whether Dart asks for it or the stack reports it, closes the GATT and
 * clears the scan lists.
 */
package cn.cn7.xiaoxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BlePlugin2 extends BluetoothGattCallback implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener, BluetoothAdapter.LeScanCallback {

    private final String TAG = "BlePlugin2";
    private MethodChannel channel;
    private static final String CHANNEL_NAME = "cn.cn7.xiaoxi/BlePlugin";
    private ActivityPluginBinding activityPluginBinding;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request codes let the result listeners pick out their own replies, since a listener is also
     * called for results of other requests; they must not clash with MyPlugin's 1010.
     */
    private final int REQUEST_ENABLE_BLE = 1003;
    private final int REQUEST_PERMISSION = 1004;
    /**
     * Kept in step with scanDeviceAddress: both get an entry for each new address and both are
     * cleared together in stopScan and disconnect.
     */
    private final List<BluetoothDevice> scanDevices = new ArrayList<>();
    /**
     * Addresses of scanDevices, used only to skip devices already seen.
     */
    private final List<String> scanDeviceAddress = new ArrayList<>();
    /**
     * The device last chosen by "connect"; it survives stopScan and is cleared only by disconnect.
     */
    private BluetoothDevice connectDevice;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set once onServicesDiscovered finds the characteristic; until then writeValue does nothing.
     */
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    /**
     * Holds the only pending reply; a new "connect" or "writeValue" replaces whatever is stored.
     */
    private MethodChannel.Result result;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "scan":
                // Answers true at once, before permission or Bluetooth state is known; found
                // devices reach Dart later as "discoverDevice" calls.
                checkPermission();
                result.success(true);
                break;
            case "connect":
                // Answered by onServicesDiscovered on success, or at once by connectDevice when
                // the address is unknown.
                this.result = result;
                connectDevice(call);
                break;
            case "stopScan":
                stopScan();
                result.success(true);
                break;
            case "writeValue":
                // The reply is stored before the write is queued, so a write callback that arrives
                // inside the write finds it.
                this.result = result;
                writeValue(call);
                break;
            case "disconnect":
                disconnect();
                result.success(true);
                break;
            default:
                result.notImplemented();
        }
    }

    private void disconnect() {
        // Posted to the UI thread because channel calls must run there and this is also reached
        // from onConnectionStateChange on a Bluetooth thread. Dart is told "disconnect" even when
        // no GATT is open.
        activityPluginBinding.getActivity().runOnUiThread(() -> {
            if (channel != null) {
                channel.invokeMethod("disconnect", null);
            }
            if (bluetoothGatt != null && activityPluginBinding != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                connectDevice = null;
                bluetoothGattCharacteristic = null;
                scanDevices.clear();
                scanDeviceAddress.clear();
            }
        });
    }

    private void writeValue(@NonNull MethodCall call) {
        if (bluetoothGatt != null && bluetoothGattCharacteristic != null) {
            // The argument must be a byte array, which Dart sends as a Uint8List; any other type
            // throws ClassCastException here.
            byte[] data = (byte[]) call.arguments;
            bluetoothGattCharacteristic.setValue(data);
            bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // The default write type waits for the device's response, so onCharacteristicWrite
            // fires and answers the stored reply.
            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            // Notifications are enabled again after every write, and the descriptor write below is
            // queued as well.
            bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    private void stopScan() {
        if (bluetoothAdapter != null) {
            // Must pass the same callback instance that startLeScan got. Once the lists are
            // cleared, "connect" only succeeds for the device chosen before.
            bluetoothAdapter.stopLeScan(this);
            scanDevices.clear();
            scanDeviceAddress.clear();
        }
    }

    /**
     * Only a device seen by the current scan, or the device chosen before, can be connected; any
     * other address is answered with an error.
     */
    private void connectDevice(@NonNull MethodCall call) {
        // Expected to be an address string as reported by getAddress in "discoverDevice".
        String address = (String) call.arguments;
        Log.e(TAG, "connectDevice:" + address);
        // First matching address wins. If nothing matches, connectDevice keeps its earlier value.
        for (BluetoothDevice device : scanDevices) {
            if (device.getAddress().equals(address)) {
                connectDevice = device;
                Log.e(TAG, "connect:");
                break;
            }
        }
        if (connectDevice != null && connectDevice.getAddress().equals(address)) {
            if (bluetoothGatt != null) {
                // Closes any earlier client so that only one GATT is held at a time.
                bluetoothGatt.close();
            }
            // autoConnect is false, so this makes one direct attempt; every GATT event comes back
            // to this object.
            bluetoothGatt = connectDevice.connectGatt(activityPluginBinding.getActivity(), false, this);
        } else {
            result.error("DEVICE_NOT_FOUND", "No scanned device " + address, null);
            // Cleared so no later callback can answer the same reply twice.
            result = null;
        }


    }

    /**
     * Location permission is needed for LE scans to return devices. On M and later a missing grant
     * is requested, and the chain resumes in onRequestPermissionsResult; earlier releases grant it
     * at install.
     */
    void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //没有权限
            if (activityPluginBinding.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The outcome arrives in onRequestPermissionsResult tagged with
                // REQUEST_PERMISSION.
                activityPluginBinding.getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
            } else {
                checkBleEnable();
            }
        } else {
            checkBleEnable();
        }
    }

    /**
     * Reached only after permission and adapter checks, from checkBleEnable or from the
     * enable-Bluetooth result.
     */
    void scan() {
        Log.d(TAG, "开始扫描设备");
        if (bluetoothAdapter != null) {
            // Nothing here stops the scan after a set time; it runs until stopScan or tearDown.
            bluetoothAdapter.startLeScan(this);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Dart must use the same channel name.
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        Log.d(TAG, "onAttachedToEngine");
        BluetoothManager bluetoothManager = (BluetoothManager) binding.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Null on hardware without Bluetooth, which is why every use of the adapter checks for
        // null first.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        tearDown();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Service discovery must finish before the characteristic can be found;
            // onServicesDiscovered carries on from here.
            bluetoothGatt.discoverServices();

        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Dart learns of a link the device dropped through the same "disconnect" call it gets
            // after asking.
            disconnect();
        }
    }


    /**
     * Returns null for null or empty input, otherwise lowercase hex with two digits per byte. For
     * example, {0x0A, 0xFF}: 10 gives "a", which is padded to "0a", and 255 gives "ff", so the
     * result is "0aff".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so toHexString gives "ff" instead
            // of "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();
        // String.valueOf logs "null" when the value is empty.
        Log.e(TAG, String.valueOf(bytesToHexString(data)));
        // The array is captured before the hop to the UI thread and sent to Dart as raw bytes.
        activityPluginBinding.getActivity().runOnUiThread(() -> {
            if (channel != null) {
                channel.invokeMethod("onCharacteristicChanged", data);
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Only a successful write answers the stored reply.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (result != null) {
                activityPluginBinding.getActivity().runOnUiThread(() -> {
                    // Checked again here, as an earlier callback's reply may have cleared it.
                    if (result != null) {
                        result.success(true);
                        result = null;
                    }
                });
            }
        }
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Looks up one fixed service and characteristic. The reply to "connect" is sent only once
        // both are found, the descriptor exists and its write is queued.
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        if (service != null) {
            bluetoothGattCharacteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
            if (bluetoothGattCharacteristic != null) {
                @SuppressLint("MissingPermission") BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                    // setValue reports whether the value was stored; the descriptor is written
                    // only then.
                    if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        @SuppressLint("MissingPermission") boolean success = bluetoothGatt.writeDescriptor(descriptor);
                        if (success && channel != null) {
                            activityPluginBinding.getActivity().runOnUiThread(() -> {
                                // The result is not cleared here; the next "writeValue" replaces
                                // it before its write is queued.
                                if (result != null) {
                                    result.success(true);
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Kept for getActivity calls throughout. Registering as a listener is what brings the
        // permission and enable-Bluetooth results back here.
        activityPluginBinding = binding;
        binding.addActivityResultListener(this);
        activityPluginBinding.addRequestPermissionsResultListener(this);


    }

    /**
     * Left empty, so the old binding stays in use until onReattachedToActivityForConfigChanges
     * replaces it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Registers both listeners again on the new binding.
        onAttachedToActivity(binding);
    }

    /**
     * Assumes an activity is still attached; activityPluginBinding must not be null when the
     * engine detaches. Stops the scan and closes the GATT.
     */
    private void tearDown() {
        // Stops any scan in progress and empties the device lists.
        stopScan();
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        activityPluginBinding.removeActivityResultListener(this);
        activityPluginBinding.removeRequestPermissionsResultListener(this);
        activityPluginBinding = null;
        // The handler is removed before the channel is dropped, so Dart calls stop reaching this
        // object.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an accepted enable request starts the scan. A refusal, or an OK for another request
        // code, starts nothing.
        if (requestCode == REQUEST_ENABLE_BLE && resultCode == Activity.RESULT_OK) {
            scan();
        }
        // True for any OK result, whatever its request code.
        return resultCode == Activity.RESULT_OK;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasPermission = false;
        if (grantResults.length > 0) {
            // Only the first grant is checked, and only for this plugin's request code.
            hasPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_PERMISSION;
            //定位服务权限
            if (hasPermission) {
                // Carries on to the Bluetooth check, which may start the scan.
                checkBleEnable();
            }
        }
        return hasPermission;
    }

    private void checkBleEnable() {
        //未打开
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The outcome arrives in onActivityResult tagged with REQUEST_ENABLE_BLE.
            activityPluginBinding.getActivity().startActivityForResult(intent, REQUEST_ENABLE_BLE);
        } else {
            scan();
        }
    }


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Devices with no name, or a name without the prefix, are skipped.
        if (device.getName() != null && device.getName().startsWith("A666B")) {
            // Stored once per address, but "discoverDevice" below is sent for every advertisement,
            // repeats included.
            if (!scanDeviceAddress.contains(device.getAddress())) {
                scanDevices.add(device);
                scanDeviceAddress.add(device.getAddress());
            }
            if (this.channel != null) {
                // The anonymous HashMap subclass is still a Map, so the standard codec sends it to
                // Dart as a map of name and deviceId.
                this.channel.invokeMethod("discoverDevice", new HashMap<String, String>() {
                    {
                        put("name", device.getName());
                        put("deviceId", device.getAddress());
                    }
                });
            }
        }
    }
}
