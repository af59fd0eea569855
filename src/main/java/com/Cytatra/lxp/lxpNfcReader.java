/*
 * Reads NDEF record payloads from NFC tags using foreground dispatch on an lxpNativeActivity.
 * Setup binds the activity and the default adapter, then registers this reader as the event key
 * for resume, pause and new-intent callbacks. StartDetection enables dispatch and sets state 3;
 * handleNewIntent copies the first payload that arrives in state 3 into lastReadData and sets
 * state 6, which callers read through GetState and GetLastReadData. state is 0 after Setup or
 * Finalize, 1 when ready or after detection stops, 3 while detecting, 6 after capture, -3 without
 * an adapter and -4 with the adapter off. Release unregisters the reader.
 */
package com.Cytatra.lxp;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

import java.util.Arrays;

public class lxpNfcReader {

	public lxpNativeActivity activity = null ;
	public NfcAdapter nfcAdapter = null ;
	
	public int state = 0;
	
	public boolean foregroundDispatchEnabled = false;
	/**
	 * Set by each new intent; handleResume uses it to turn dispatch back on after the pause that
	 * surrounds intent delivery, and otherwise stops the connection.
	 */
	public boolean dispatchPending = false;
	
	public byte[] lastReadData = null;
	
	public boolean DisableForegroundDispatch() {
		lxpHelper.Log("lxpNfcReader::DisableForegroundDispatch");
		// Cleared before the early returns, so any call here drops a pending re-enable.
		dispatchPending = false;
		if ( nfcAdapter == null || activity == null ) {
			return false;
		}
		// Already off: returns success without touching the adapter.
		if ( ! foregroundDispatchEnabled ) {
			return true;
		}
		lxpHelper.Log("lxpNfcReader::disableForegroundDispatch call.");
		synchronized(this) {
			foregroundDispatchEnabled = false;
			nfcAdapter.disableForegroundDispatch(activity);
		}
		return true;
	}

	public boolean EnableForegroundDispatch() {
		lxpHelper.Log("lxpNfcReader::EnableForegroundDispatch");
		if ( nfcAdapter == null || activity == null ) {
			return false;
		}
		if ( foregroundDispatchEnabled ) {
			return true;
		}
		synchronized(this) {
			try {
				PendingIntent intent;
				// API 31 and later require an explicit mutability flag; it is mutable so the
				// system can add the tag extras to the intent.
				if ( Build.VERSION.SDK_INT >= 31 ) {
					// The SINGLE_TOP intent targeting this activity class makes tags arrive
					// through onNewIntent on the running instance.
					intent = PendingIntent.getActivity(
							activity.getApplicationContext(), 0,
							new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
							PendingIntent.FLAG_MUTABLE
					);
				}
				else {
					intent = PendingIntent.getActivity(
							activity.getApplicationContext(), 0,
							new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
							PendingIntent.FLAG_UPDATE_CURRENT);
				}
				IntentFilter[] filters = new IntentFilter[1];
				// Matches NDEF tags of any MIME type.
				filters[0] = IntentFilter.create(NfcAdapter.ACTION_NDEF_DISCOVERED, "*/*");
				lxpHelper.Log("lxpNfcReader::EnableForegroundDispatch call.");
				nfcAdapter.enableForegroundDispatch(activity, intent, filters, null);
			}
			catch(Exception e) {
				// On failure foregroundDispatchEnabled stays false, so a later call tries again.
				lxpHelper.LogError(e);
				return false;
			}
			foregroundDispatchEnabled = true;
		}
		return true;
	}

	public boolean Finalize() {
		StopConnection();
		state = 0;
		return true;
	}

	public byte[] GetLastReadData() {
		return lastReadData;
	}
	public int GetState () {
		return state;
	}

	public boolean Initialize() {
		// Resets first, so a failed Initialize leaves state at -3 or -4 and not at its earlier
		// value.
		Finalize();
		
		if ( activity == null ) {
			return false;
		}
		
		if ( nfcAdapter == null ) {
			lxpHelper.Log("lxpNfcReader : NfcAdapter is null.");
			state = -3;
			return false;
		}
		if ( nfcAdapter.isEnabled() ) {
			state = 1;
		}
		else {
			state = -4;
			return false;
		}
		
		return true;
	}
	public boolean IsEnabled () {
		// The short-circuit keeps isEnabled from being called on a null adapter.
		return IsSupported() && nfcAdapter.isEnabled();
	}
	
	public boolean IsSupported () {
		return nfcAdapter != null;
	}

	public void Release() {
		StopConnection();
		if ( activity != null ) {
			activity.RemoveEvent(this);
			activity = null;
		}
		lastReadData = null;
		nfcAdapter = null;
	}

	public boolean Setup( lxpNativeActivity nativeActivity ) {
		// Once bound, further Setup calls are no-ops that return true, even with a different
		// activity.
		if ( activity != null ) {
			return true;
		}
		if ( nativeActivity == null ) {
			return false;
		}
		activity = nativeActivity;
		nfcAdapter = NfcAdapter.getDefaultAdapter( activity.getApplicationContext() );
		lxpEventData event = new lxpEventData();
		event.param = this;
		event.onResume = new lxpEventData.EventOnResume() {
			@Override
			public void run(Object param) {
				((lxpNfcReader)param).handleResume();
			}
		};
		event.onPause = new lxpEventData.EventOnPause() {
			@Override
			public void run(Object param) {
				((lxpNfcReader)param).handlePause();
			}
		};
		event.onNewIntent = new lxpEventData.EventOnNewIntent() {
			@Override
			public void run(Object param, Intent data) {
				((lxpNfcReader)param).handleNewIntent(data);
			}
		};
		// The key is this reader, and Release removes the registration with the same key.
		activity.RegistEvent(this, event);
		state = 0;
		return true;
	}

	public boolean StartConnection() {
		lxpHelper.Log("lxpNfcReader::StartConnection");
		if ( ! IsEnabled() ) {
			return false;
		}
		
		return true;
	}

	public boolean StartDetection() {
		lxpHelper.Log("lxpNfcReader::StartDetection");
		synchronized(this) {
			lastReadData = null;
			// State 3 is set before enabling, so a tag that arrives at once is accepted; on
			// failure it falls back to 1.
			state = 3;
			if ( ! EnableForegroundDispatch() ) {
				state = 1;
				return false;
			}
		}
		return true;
	}

	public boolean StopConnection() {
		lxpHelper.Log("lxpNfcReader::StopConnection");
		// With no adapter, or the adapter off, detection is not stopped and state is left
		// unchanged.
		if ( ! IsEnabled() ) {
			return false;
		}
		StopDetection();

		return true;
	}

	public boolean StopDetection() {
		lxpHelper.Log("lxpNfcReader::StopDetection");
		synchronized(this) {
			DisableForegroundDispatch();
			lastReadData = null;
			state = 1;
		}
		return true;
	}
	
	public final void handleResume() {
		lxpHelper.Log("lxpNfcReader::onResume");
		if ( dispatchPending ) {
			dispatchPending = false;
			EnableForegroundDispatch();
		}
		else {
			// A resume with no pending tag intent stops detection, so detection survives a pause
			// only when a tag intent came in.
			StopConnection();
		}
	}
	
	public final void handlePause() {
		lxpHelper.Log("lxpNfcReader::onPause");
		DisableForegroundDispatch();
	}

	public final void handleNewIntent(Intent intent) {
		lxpHelper.Log("lxpNfcReader::onNewIntent");
		dispatchPending = true;

		if ((intent != null) && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			synchronized(this) {
				Parcelable[] msgs;
				// API 33 and later use the typed getter.
				if ( Build.VERSION.SDK_INT >= 33 ) {
					msgs = intent.getParcelableArrayExtra(
							NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable.class
					);
				}
				else {
					try {
						msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
					} catch (Exception e) {
						lxpHelper.Log(e.toString());
						// An empty array makes the loop below do nothing.
						msgs = new Parcelable[0];
					}
				}
				for (Parcelable rawMsg: msgs) {
					if ( rawMsg == null ) {
						continue;
					}

					NdefMessage message = (NdefMessage)rawMsg;
					
					for ( NdefRecord record : message.getRecords() ) {
						byte[] payload = (record == null) ? null : record.getPayload() ;
						if ( payload == null ) {
							lxpHelper.Log("lxpNfcReader::onNewIntent payload is null.");
							continue;
						}
						{
							String dump = "record id : " + Arrays.toString(record.getId());
							dump += " type : " + Arrays.toString(record.getType());
							dump += " tnf : " + record.getTnf();
							dump += " payload : ";
							String hex = "";
							int i = 0;
							// Hex dump grouped by four bytes; for example, payload 01 02 03 04 05
							// logs "01020304 05".
							for ( byte b : payload ) {
								hex += String.format("%02x", b);
								if ( (i % 4) == 3 ) {
									hex += " ";
								}
								i++;
							}
							dump += hex;
							lxpHelper.Log(dump);
						}

						// Only the first payload captured in state 3 is kept; later records are
						// skipped until StartDetection clears lastReadData.
						if ( lastReadData != null || state != 3 ) {
							lxpHelper.Log("lastReadData is not null or invalid state. skip data copy.");
							continue;
						}

						// Copied into a new array so lastReadData does not share the record's
						// payload array.
						lastReadData = new byte[payload.length];
						System.arraycopy(payload, 0, lastReadData, 0, payload.length);
						state = 6;
					}
				}
			}
		}
		else {
			lxpHelper.Log("not equal ACTION_NDEF_DISCOVERED.");
		}
	}
}
