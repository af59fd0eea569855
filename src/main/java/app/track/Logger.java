/*
 * Static log helpers plus the two SdkState flags that gate tracking: isTrackingEnabled needs both
 * initialized and trackingEnabled set.
 */
package app.track;

import android.util.Log;

public abstract class Logger {

  public static final String TAG = "Track";

  public static void debug(String message) {
    // Debug lines appear only with SdkState.debugLogging set, while error always logs.
    if (SdkState.debugLogging) {
      Log.d(TAG, message);
    }
  }

  public static void error(String message) {
    Log.e(TAG, message);
  }

  // Events are tracked once the start event has been queued
  public static void markStarted() {
    SdkState.initialized = true;
  }

  public static boolean isTrackingEnabled() {
    return SdkState.initialized && SdkState.trackingEnabled;
  }
}
