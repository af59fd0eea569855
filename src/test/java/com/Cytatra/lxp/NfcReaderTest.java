/*
 * Covers two readers against a launched activity: lxpNfcReader uses the phone's NFC adapter and
 * hears tags through intents delivered to the activity, and lxpNfcReaderL5Touch goes through
 * Bluetooth LE, with BleManager.placeTag putting a tag in reach. Each reader moves through
 * numbered states read with GetState, and failures leave negative states. BleManager.placeTag is a
 * static call, so each test first places no tag to start without one. Release takes a reader out
 * of activity.events.
 */
package com.Cytatra.lxp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;

import ble.BleManager;

import com.Cytatra.LadyLayton.LL1Activity;

import host.Launcher;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcReaderTest
{
    /**
     * Listed in the order the L5Touch reader requests them, since the request is compared as an
     * array.
     */
    static final String[] BLE_PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN };

    /**
     * JUnit makes a new instance for each test, so every test gets its own launched activity.
     */
    final ActivityController<LL1Activity> controller = Launcher.launch();
    final LL1Activity activity = controller.get();

    @Before
    public void emptyReader()
    {
        BleManager.placeTag(null, null);
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setNfcEnabled(boolean enabled)
    {
        // Declaring FEATURE_NFC first lets getDefaultAdapter return an adapter whose enabled state
        // can then be set.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ((ShadowNfcAdapter) shadowOf(NfcAdapter.getDefaultAdapter(activity))).setEnabled(enabled);
    }

    @Test
    public void readsAnNdefTagWithThePhone()
    {
        setNfcEnabled(true);
        lxpNfcReader reader = new lxpNfcReader();
        assertTrue(reader.Setup(activity));
        assertTrue(reader.Initialize());
        // Initialize gives 1, and detection raises it to 3 with foreground dispatch switched on.
        assertEquals(1, reader.GetState());
        assertTrue(reader.StartConnection());
        assertTrue(reader.StartDetection());
        assertEquals(3, reader.GetState());
        assertTrue(reader.foregroundDispatchEnabled);

        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", "hello".getBytes()));
        // The intent reaches the activity's onNewIntent, which the reader hears through its
        // registered event, and it carries one NDEF message.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message }));
        // State 6 with the record's payload, the bytes of "hello", as the last read data.
        assertEquals(6, reader.GetState());
        assertArrayEquals("hello".getBytes(), reader.GetLastReadData());

        // Stopping detection returns to 1, drops the last data and switches foreground dispatch
        // off.
        assertTrue(reader.StopDetection());
        assertEquals(1, reader.GetState());
        assertNull(reader.GetLastReadData());
        assertFalse(reader.foregroundDispatchEnabled);
        assertTrue(reader.StopConnection());
        // Finalize brings the state to 0, and Release then removes the reader from the activity's
        // events.
        reader.Finalize();
        assertEquals(0, reader.GetState());
        reader.Release();
        assertFalse(activity.events.containsKey(reader));
    }

    @Test
    public void thePhoneReaderNeedsNfc()
    {
        setNfcEnabled(false);
        lxpNfcReader reader = new lxpNfcReader();
        reader.Setup(activity);
        // NFC present but switched off fails Initialize with -4, and no NFC hardware fails it with
        // -3.
        assertFalse(reader.Initialize());
        assertEquals(-4, reader.GetState());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        reader = new lxpNfcReader();
        reader.Setup(activity);
        assertFalse(reader.Initialize());
        assertEquals(-3, reader.GetState());
    }

    @Test
    public void readsATagWithTheL5TouchReader()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off so that Initialize must go through permissions and then the enable
        // request.
        shadowOf(adapter).setEnabled(false);
        lxpNfcReaderL5Touch reader = new lxpNfcReaderL5Touch();
        assertTrue(reader.Setup(activity));
        assertTrue(reader.Initialize());
        // Initialize requests the permissions with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // BLE scans find nothing without fine location
        assertArrayEquals(BLE_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(BLE_PERMISSIONS);
        // Once all four are granted, the reader asks to enable Bluetooth through
        // startActivityForResult and stays at 0 until the answer.
        activity.onRequestPermissionsResult(2, BLE_PERMISSIONS, new int[] { 0, 0, 0, 0 });
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertEquals(0, reader.GetState());

        shadowOf(adapter).setEnabled(true);
        // An OK result with the adapter now enabled moves the reader to 1.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(1, reader.GetState());

        assertTrue(reader.StartConnection());
        // StartConnection reads 2 at once and 3 after the looper idles.
        assertEquals(2, reader.GetState());
        idle();
        assertEquals(3, reader.GetState());
        assertTrue(reader.StartDetection());
        // A 7-byte uid and 64 bytes of memory, with bytes 8 to 23 set to 7.
        byte[] uid = { 4, 1, 2, 3, 4, 5, 6 };
        byte[] memory = new byte[64];
        Arrays.fill(memory, 8, 24, (byte) 7);
        BleManager.placeTag(uid, memory);
        idle();
        // Detection finds the placed tag once the looper idles, giving 4.
        assertEquals(4, reader.GetState());
        // Page 2 maps to byte offset 8, so 4 bytes per page, and the read returns 16 bytes:
        // offsets 8 up to 24, all 7.
        assertTrue(reader.ReadPage(2));
        assertEquals(5, reader.GetState());
        idle();
        assertEquals(6, reader.GetState());
        assertArrayEquals(Arrays.copyOfRange(memory, 8, 24), reader.GetLastReadData());

        // Stopping detection returns to 3, stopping the connection returns to 1 after idling, and
        // Release brings it to 0.
        assertTrue(reader.StopDetection());
        assertEquals(3, reader.GetState());
        assertTrue(reader.StopConnection());
        idle();
        assertEquals(1, reader.GetState());
        reader.Release();
        assertEquals(0, reader.GetState());
        assertFalse(activity.events.containsKey(reader));
    }

    @Test
    public void theL5TouchReaderNeedsBluetoothAndPermissions()
    {
        lxpNfcReaderL5Touch reader = new lxpNfcReaderL5Touch();
        reader.Setup(activity);
        reader.Initialize();
        // A denied entry among the results leaves -8.
        activity.onRequestPermissionsResult(2, BLE_PERMISSIONS, new int[] { 0, PackageManager.PERMISSION_DENIED, 0 });
        assertEquals(-8, reader.GetState());

        shadowOf(activity.getApplication()).grantPermissions(BLE_PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Permissions granted but Bluetooth off: the enable request, answered on request code 1
        // with RESULT_CANCELED, leaves -6.
        reader.Initialize();
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(-6, reader.GetState());

        // Without Bluetooth support Initialize fails at once with -5.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        reader = new lxpNfcReaderL5Touch();
        reader.Setup(activity);
        assertFalse(reader.Initialize());
        assertEquals(-5, reader.GetState());
    }
}
