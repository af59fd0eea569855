/*
 * Exercises the activity's licence check, its storage permission flow and a few small services:
 * the settings screen, the package check, toasts and process shutdown. Status values are read back
 * as numbers straight after each call or after the main looper runs its queued work.
 */
package com.Cytatra.LadyLayton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceAndPermissionTest
{
    /**
     * The single permission that StartPermissionCheck asks for in these tests.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void theLicenceIsRefused()
    {
        LL1Activity activity = Launcher.launch().get();
        activity.StartLV2Check();
        // The check reads 1 at once and 3 only after the main looper has run its pending work.
        assertEquals(1, activity.GetLV2CheckStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.GetLV2CheckStatus());
    }

    @Test
    public void storagePermissionGrantedAlready()
    {
        LL1Activity activity = Launcher.launch().get();
        // Granted before the check, so both status readers report 1 straight away.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.StartPermissionCheck();
        assertEquals(1, activity.GetParmissionStatus());
        assertEquals(1, activity.GetPermissionCurrentStatus());
    }

    @Test
    public void storagePermissionAskedThenGrantedOrDenied()
    {
        LL1Activity activity = Launcher.launch().get();
        String[] asked = { STORAGE };
        activity.StartPermissionCheck();
        assertEquals(0, activity.GetParmissionStatus());
        // The request goes out with code 1000, and the results below are delivered back with that
        // same code.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A grant gives 1, a denial while the rationale should still be shown gives 2, and a
        // denial without it gives 3.
        activity.onRequestPermissionsResult(1000, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, activity.GetParmissionStatus());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(1000, asked, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(2, activity.GetParmissionStatus());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        activity.onRequestPermissionsResult(1000, asked, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(3, activity.GetParmissionStatus());
    }

    @Test
    public void servicesOfTheActivity()
    {
        LL1Activity activity = Launcher.launch().get();
        activity.OpenApplicationSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by the app's own package name.
        assertEquals("package:com.Cytatra.LadyLayton", intent.getDataString());

        // True while the list contains an installed package, which here is the app itself; false
        // when none of them is installed.
        assertTrue(LL1Activity.PackageCheck(new String[] { "com.example.missing", "com.Cytatra.LadyLayton" }));
        assertFalse(LL1Activity.PackageCheck(new String[] { "com.example.missing" }));

        activity.OpenToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        // The process kill is seen only after the main looper idles.
        LL1Activity.SetShutdownProcess();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
