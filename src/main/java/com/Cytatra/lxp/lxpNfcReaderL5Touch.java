/*
 * Wraps a Bluetooth LE NFC reader behind an integer state that native code polls through GetState.
 * Setup fetches the adapter and registers lifecycle and result callbacks with the activity.
 * Initialize checks permissions and whether Bluetooth is on, and may hand off to a permission
 * request or an enable intent; while state is still 0, those results call Initialize again. Once
 * listeners are attached, state moves through 1 (initialized), 2 (connecting), 3 (ready), 4 (tag
 * seen, uid stored), 5 (read pending) and 6 (page bytes stored). Negative values mark failures,
 * and StopConnection returns state to 1.
 */
package com.Cytatra.lxp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ble.BleManager;

public class lxpNfcReaderL5Touch
{
    /**
     * Checked by Initialize. Entries that do not apply to the running SDK level are null and
     * skipped there, so the array always has four slots.
     */
    public static final String[] requiredPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? Manifest.permission.ACCESS_FINE_LOCATION : null,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? Manifest.permission.BLUETOOTH_CONNECT : null,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? Manifest.permission.BLUETOOTH_SCAN : null,
    };

    public lxpNativeActivity activity = null;

    public BluetoothAdapter bluetoothAdapter = null;

    public BleManager bleManager = null;

    /**
     * Values set in this class: 0 set up, 1 initialized, 2 connecting, 3 BLE ready, 4 tag present,
     * 5 read pending, 6 data read, -1 failure, -5 no adapter, -6 Bluetooth enable refused, -8
     * permission denied.
     */
    public int state = 0;

    /**
     * Private copy of the uid from the last onTagChanged; ReadPage refuses to run while it is
     * null, and StopDetection clears it.
     */
    public byte[] tagUid = null;

    /**
     * Private copy of the last page delivered; it survives StopDetection and is cleared only by
     * Finalize.
     */
    public byte[] readData = null;

    /**
     * StopConnection must run before bleManager is dropped, because it does nothing once IsEnabled
     * sees a null manager. Resetting state to 0 is what lets the permission and enable callbacks
     * re-enter Initialize.
     */
    public boolean Finalize()
    {
        StopConnection();

        bleManager = null;

        tagUid = null;

        readData = null;

        state = 0;

        return true;
    }

    public byte[] GetLastReadData()
    {
        return readData;
    }

    public int GetState()
    {
        return state;
    }

    /**
     * Returns true both on full success (state 1) and when it has only launched a permission
     * request or enable intent (state left at 0 by Finalize), so callers must poll GetState to
     * tell the two apart.
     */
    public boolean Initialize()
    {
        Finalize();

        if (activity == null) {
            state = -1;
            return false;
        }

        if (!IsSupported()) {
            lxpHelper.Log("lxpNfcReaderL5Touch : not supported.");
            state = -5;
            return false;
        }

        // check permissions
        {
            List<String> reqPermissions = new ArrayList<String>(requiredPermissions.length);

            for (String permission : requiredPermissions) {
                if (permission == null) {
                    continue;
                }

                // Only permissions not yet granted are collected, so an empty list means all
                // applicable ones are held.
                if (ContextCompat.checkSelfPermission(activity, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    reqPermissions.add(permission);
                }
            }

            if (!reqPermissions.isEmpty()) {
                String[] reqs = reqPermissions.toArray(new String[0]);
                // Request code 2 is the one onRequestPermissionsResult accepts.
                activity.requestPermissions(reqs, 2/*REQUEST_ID*/);
                return true;
            }
        }

        // check bluetooth enabled
        if (!bluetoothAdapter.isEnabled()) {
            // Request code 1 is the one onActivityResult accepts; RESULT_OK there re-runs
            // Initialize.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            final int REQUEST_ID = 1;
            activity.startActivityForResult(enableIntent, REQUEST_ID);
            return true;
        }

        // The manager exists only after both checks pass, so IsEnabled stays false until this
        // point.
        bleManager = new BleManager();
        bleManager.setup(activity);

        bleManager.setScanListener(new BleManager.ScanListener() {
            @Override
            public void onBatchScanResults(List results) {
                lxpHelper.Log("lxpNfcReaderL5Touch onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                lxpHelper.Log("lxpNfcReaderL5Touch onScanFailed");
                state = -1;
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                lxpHelper.Log("lxpNfcReaderL5Touch onScanResult");
            }

            @Override
            public void onReadyBLE() {
                lxpHelper.Log("lxpNfcReaderL5Touch onReadyBLE");
                state = 3;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                lxpHelper.Log("lxpNfcReaderL5Touch onConnectionStateChange. " + newState);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // A dropped link stops the scan, clears the uid and sets state back to 1,
                        // so the caller must StartConnection again.
                        StopConnection();
                        break;
                }
            }
        });

        bleManager.setDeliveryListener(new BleManager.DeliveryListener() {
            @Override
            public void onRename() {
                lxpHelper.Log("lxpNfcReaderL5Touch onRename");
            }

            @Override
            public void onWriteErrorDelivery() {
                lxpHelper.Log("lxpNfcReaderL5Touch onWriteErrorDelivery");
            }

            @Override
            public void onPassDelivery(boolean longCommand, byte[] bytes) {
                lxpHelper.Log("lxpNfcReaderL5Touch onPassDelivery");
            }

            @Override
            public void onErrorDelivery() {
                lxpHelper.Log("lxpNfcReaderL5Touch onErrorDelivery");
                state = -1;
            }

            @Override
            public void onReadErrorDelivery() {
                lxpHelper.Log("lxpNfcReaderL5Touch onReadErrorDelivery");
                state = -1;
            }

            @Override
            public void onTagChanged(byte[] uid) {
                lxpHelper.Log("lxpNfcReaderL5Touch onTagChanged");
                if (uid == null) {
                    lxpHelper.Log("uid is null.");
                    return;
                }
                // The uid is copied so tagUid does not share the array the manager passed in.
                tagUid = new byte[uid.length];
                System.arraycopy(uid, 0, tagUid, 0, uid.length);
                state = 4;
            }

            @Override
            public void onUID(byte[] bytes) {
                lxpHelper.Log("lxpNfcReaderL5Touch onUID");
            }

            @Override
            public void onWriteDelivery(int i) {
                lxpHelper.Log("lxpNfcReaderL5Touch onWriteDelivery");
            }

            @Override
            public void onLongReadDelivery(int i, byte[] bytes) {
                lxpHelper.Log("lxpNfcReaderL5Touch onLongReadDelivery");
            }

            @Override
            public void onLongWriteDelivery(int i) {
                lxpHelper.Log("lxpNfcReaderL5Touch onLongWriteDelivery");
            }

            @Override
            public void onReadDelivery(int i, byte[] bytes) {
                lxpHelper.Log("lxpNfcReaderL5Touch onReadDelivery");
                // Copied before state becomes 6, so a poller that sees 6 finds the bytes already
                // in readData.
                readData = new byte[bytes.length];
                System.arraycopy(bytes, 0, readData, 0, bytes.length);
                state = 6;
            }

        });

        // State 1 means listeners are attached and StartConnection may be called.
        state = 1;

        return true;
    }

    public boolean IsEnabled()
    {
        // Requires an adapter, Bluetooth switched on and a manager from a completed Initialize;
        // most operations bail out without all three.
        return IsSupported() && bluetoothAdapter.isEnabled() && bleManager != null;
    }

    public boolean IsSupported()
    {
        return bluetoothAdapter != null;
    }

    /**
     * State 5 is set before the request, so the caller sees pending until onReadDelivery sets 6 or
     * an error callback sets -1.
     */
    public boolean ReadPage(int offset)
    {
        if (!IsEnabled()) {
            return false;
        }
        if (tagUid == null) {
            return false;
        }

        state = 5;
        bleManager.readPage(offset, tagUid);
        return true;
    }

    /**
     * Drops the activity and adapter after unregistering, so Setup is needed again before this
     * object can be reused.
     */
    public void Release()
    {
        Finalize();

        if (activity != null) {
            activity.RemoveEvent(this);
        }

        activity = null;

        bluetoothAdapter = null;
    }

    /**
     * Must precede Initialize. A missing adapter is only logged here; Initialize then reports it
     * as state -5.
     */
    public boolean Setup(lxpNativeActivity _activity)
    {
        this.activity = _activity;

        BluetoothManager bluetoothManager =
                (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            lxpHelper.Log("lxpNfcReaderL5Touch : BluetoothAdapter is not supported.");
            // not abort
        }

        lxpEventData eventData = new lxpEventData();
        eventData.param = this;
        eventData.onResume = new lxpEventData.EventOnResume() {
            @Override
            public void run(Object param) {
                ((lxpNfcReaderL5Touch)param).onResume();
            }
        };
        eventData.onPause = new lxpEventData.EventOnPause() {
            @Override
            public void run(Object param) {
                ((lxpNfcReaderL5Touch)param).onPause();
            }
        };
        eventData.onActivityResult = new lxpEventData.EventOnActivityResult() {
            @Override
            public void run(Object param, int requestCode, int resultCode, Intent data) {
                ((lxpNfcReaderL5Touch)param).onActivityResult(requestCode, resultCode, data);
            }
        };
        eventData.onRequestPermissionsResult = new lxpEventData.EventOnRequestPermissionsResult() {
            @Override
            public void run(Object param, int requestCode, String[] permissions, int[] grantResults) {
                ((lxpNfcReaderL5Touch)param).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        };
        // Registered under this object, which is the key Release passes to RemoveEvent.
        activity.RegistEvent(this, eventData);

        state = 0;

        return true;
    }

    /**
     * Success is asynchronous: state stays 2 until onReadyBLE sets 3. The lock keeps connect from
     * overlapping the teardown in StopConnection.
     */
    public boolean StartConnection()
    {
        lxpHelper.Log("lxpNfcReaderL5Touch::StartConnection");

        if (!IsEnabled()) {
            return false;
        }

        state = 2;
        synchronized (this) {
            if (!bleManager.connect(true)) {
                state = -1;
                return false;
            }
        }

        return true;
    }

    /**
     * Allowed only in state 3. If a uid is already held it jumps straight to 4; otherwise state
     * stays 3 until onTagChanged.
     */
    public boolean StartDetection()
    {
        lxpHelper.Log("lxpNfcReaderL5Touch::StartDetection");

        if (!IsEnabled()) {
            return false;
        }

        if (state != 3) {
            return false;
        }

        if (tagUid != null) {
            state = 4;
        }

        return true;
    }

    public boolean StopConnection()
    {
        lxpHelper.Log("lxpNfcReaderL5Touch::StopConnection");

        if (!IsEnabled()) {
            return false;
        }

        StopDetection();

        synchronized (this) {
            // Failures in stopScan or disconnect are swallowed so state still ends at 1.
            try {
                bleManager.stopScan();
            }
            catch (Exception ex) {

            }
            try {
                bleManager.disconnect();
            }
            catch (Exception ex) {

            }
            state = 1;
        }

        return true;
    }

    public boolean StopDetection()
    {
        lxpHelper.Log("lxpNfcReaderL5Touch::StopDetection");

        // The uid is cleared before the enabled check, so it is dropped even when Bluetooth is
        // off.
        tagUid = null;

        if (!IsEnabled()) {
            return false;
        }

        // 読み取り状態に設定
        if (state == 4 || state == 6) {
            state = 3;
        }

        return true;
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        lxpHelper.Log("lxpNfcReaderL5Touch::onActivityResult");

        // Acts only while Initialize is waiting at state 0; a refusal to enable Bluetooth leaves
        // state at -6.
        if (state != 0) {
            return;
        }

        if (requestCode != 1) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            Initialize();
        }
        else {
            state = -6;
        }
    }

    public final void onPause()
    {
        lxpHelper.Log("lxpNfcReaderL5Touch::onPause");
        StopConnection();
    }

    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        lxpHelper.Log("lxpNfcReaderL5Touch::onRequestPermissionsResult");

        if (state != 0) {
            return;
        }

        if (requestCode != 2/*REQUEST_ID*/) {
            return;
        }

        // A single denial fails the whole set: grants {0, -1} give -8. An empty result array
        // leaves allGranted true, so Initialize simply asks again.
        boolean allGranted = true;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            Initialize();
        }
        else {
            state = -8;
        }
    }

    public final void onResume()
    {
        lxpHelper.Log("lxpNfcReaderL5Touch::onResume");
        // Resuming also tears down the link, so the caller must reconnect after every resume.
        StopConnection();
    }
}
