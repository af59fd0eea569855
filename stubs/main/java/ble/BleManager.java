// Stand-in for the driver of the L5 Touch reader, an NFC tag reader on Bluetooth LE; the device
// is not rebuilt. A run places a tag on the reader with placeTag. Its answers come on the main thread.
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import java.util.Arrays;
import java.util.List;

public class BleManager
{
    public interface ScanListener
    {
        void onBatchScanResults(List results);

        void onScanFailed(int errorCode);

        void onScanResult(int callbackType, ScanResult result);

        void onReadyBLE();

        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    public interface DeliveryListener
    {
        void onRename();

        void onWriteErrorDelivery();

        void onPassDelivery(boolean longCommand, byte[] bytes);

        void onErrorDelivery();

        void onReadErrorDelivery();

        void onTagChanged(byte[] uid);

        void onUID(byte[] bytes);

        void onWriteDelivery(int page);

        void onLongReadDelivery(int page, byte[] bytes);

        void onLongWriteDelivery(int page);

        void onReadDelivery(int page, byte[] bytes);
    }

    public static final int PAGE_SIZE = 4;
    public static final int READ_SIZE = 16;

    // The tag on the reader: its uid and its memory, or null
    public static byte[] tagUid = null;
    public static byte[] tagMemory = null;

    // The connected manager, told when a tag is placed
    public static BleManager connected = null;

    public Handler handler = null;
    public ScanListener scanListener = null;
    public DeliveryListener deliveryListener = null;

    public static void placeTag(byte[] uid, byte[] memory)
    {
        tagUid = uid;
        tagMemory = memory;
        final BleManager manager = connected;
        if (manager != null && uid != null) {
            manager.handler.post(() -> manager.deliveryListener.onTagChanged(uid));
        }
    }

    public void setup(Context context)
    {
        handler = new Handler(context.getMainLooper());
    }

    public void setScanListener(ScanListener listener)
    {
        scanListener = listener;
    }

    public void setDeliveryListener(DeliveryListener listener)
    {
        deliveryListener = listener;
    }

    public boolean connect(boolean autoConnect)
    {
        connected = this;
        handler.post(() -> scanListener.onReadyBLE());
        return true;
    }

    // The stand-in connects to its one reader without scanning: nothing to stop
    public void stopScan()
    {
    }

    public void disconnect()
    {
        if (connected != this) {
            return;
        }
        connected = null;
        handler.post(() -> scanListener.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    public void readPage(final int page, byte[] uid)
    {
        final byte[] memory = tagMemory;
        final int start = page * PAGE_SIZE;
        if (connected != this || memory == null || !Arrays.equals(uid, tagUid) || start < 0 || start >= memory.length) {
            handler.post(() -> deliveryListener.onReadErrorDelivery());
            return;
        }
        final byte[] data = Arrays.copyOfRange(memory, start, start + READ_SIZE);
        handler.post(() -> deliveryListener.onReadDelivery(page, data));
    }
}
