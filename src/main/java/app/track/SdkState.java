/*
 * Holds process-wide static configuration, device details and result slots shared by the tracker
 * classes. The static initializer fills the locale, device, OS and time zone values once, when the
 * class is first used. It also turns tracking on and leaves initialization and debug logging off.
 * App credentials, the context, the user agent, sdkVersionCode and screenDensity are not set here.
 */
package app.track;

import android.content.Context;

import java.util.Map;

public abstract class SdkState {

  public static Integer appId;
  public static String appSecret;
  public static Boolean sandboxMode;

  public static Context appContext;
  
  public static String language;
  public static String country;
  public static String userAgent;
  public static String deviceModel;
  public static String deviceBrand;
  public static String deviceManufacturer;
  public static String osVersion;
  public static int sdkVersionCode;
  public static float screenDensity;
  public static int timezoneOffset;
  public static String timezoneId;
  public static String adtruthResult;

  public static boolean trackingEnabled;
  public static boolean initialized;
  public static boolean debugLogging;

  public static Map eventParams;
  public static Map callbacks;
  public static Map listeners;

  static {
    language = java.util.Locale.getDefault().getLanguage();
    country = java.util.Locale.getDefault().getCountry();
    
    deviceModel  = android.os.Build.MODEL;
    deviceBrand  = android.os.Build.BRAND;
    deviceManufacturer = android.os.Build.MANUFACTURER;
    
    osVersion = android.os.Build.VERSION.RELEASE;
    
    // Offset from UTC in seconds
    timezoneOffset = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    // The offset above is computed once at class load, for example 19800 for UTC+5:30. Neither the
    // offset nor this id changes if the zone changes later.
    timezoneId = java.util.TimeZone.getDefault().getID();
    adtruthResult = null;

    trackingEnabled = true;
    initialized = false;
    debugLogging = false;

    eventParams = new java.util.HashMap();
    callbacks = new java.util.HashMap();
    listeners = new java.util.HashMap();
  }
}
