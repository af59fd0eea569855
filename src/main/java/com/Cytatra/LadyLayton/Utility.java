/*
 * Holds a static debug switch that gates Android debug and error logging under the "LXP" tag, and
 * returns a long from a fresh SecureRandom on each call.
 */
package com.Cytatra.LadyLayton;

import android.util.Log;

import java.security.SecureRandom;

public class Utility
{
    public static boolean debugEnabled = false;

    public static void SetDebugEnable(boolean sw)
    {
        debugEnabled = sw;
    }

    public static boolean GetDebugEnable()
    {
        return debugEnabled;
    }

    /**
     * Messages are dropped silently while debugging is off.
     */
    public static void Log(String message)
    {
        if (!debugEnabled)
        {
            return;
        }

        Log.d("LXP", message);
    }

    public static void LogError(String message)
    {
        if (!debugEnabled)
        {
            return;
        }

        Log.e("LXP", message);
    }

    public static long GetSecureRandomLong()
    {
        SecureRandom rand = new SecureRandom();
        return rand.nextLong();
    }
}
