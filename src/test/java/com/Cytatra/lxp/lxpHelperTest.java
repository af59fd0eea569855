/*
 * Tests lxpHelper's static helpers, OBB mounting and several activity services against a launched
 * activity. Under Robolectric the test thread runs the main looper, so calls that block until the
 * main thread has run a task go through fromEngineThread: a second thread makes the call while
 * this thread keeps idling the looper. Assertions then check the results the engine thread stored
 * in arrays shared with the lambdas.
 */
package com.Cytatra.lxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.Cytatra.LadyLayton.LL1Activity;

import host.Launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class lxpHelperTest
{
    /**
     * A fresh activity for each test, since JUnit makes a new instance per test method.
     */
    final LL1Activity activity = Launcher.launch().get();

    // Runs the call on the engine's thread while the main thread runs its looper, for 10 s at most
    static Thread fromEngineThread(Runnable call, BooleanSupplier done) throws InterruptedException
    {
        Thread engine = new Thread(call);
        // A daemon thread never keeps the JVM running, which matters when the call stays blocked,
        // as ShowBootErrorWindow does.
        engine.setDaemon(true);
        engine.start();
        // The loop ends as soon as done holds, and the assertion after it fails the test if the
        // rounds ran out first.
        for (int i = 0; i < 10000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(1);
        }
        assertTrue(done.getAsBoolean());
        return engine;
    }

    @Test
    public void base64AndResourceStrings()
    {
        // The encoded text ends with a line break, while DecodeBase64 accepts the text without
        // one.
        assertEquals("TGFkeSBMYXl0b24=\n", lxpHelper.EncodeBase64("Lady Layton"));
        assertEquals("Lady Layton", lxpHelper.DecodeBase64("TGFkeSBMYXl0b24="));
        assertEquals("Error", lxpHelper.GetResourceString(activity, "boot_error_title"));
        // An unknown key and a null context both give null.
        assertNull(lxpHelper.GetResourceString(activity, "unknown_key"));
        assertNull(lxpHelper.GetResourceString(null, "boot_error_title"));
    }

    @Test
    public void bootErrorWindowShowsTheCode() throws InterruptedException
    {
        // Called from the engine thread; the window's title and message come from the two resource
        // keys, with the code appended in brackets.
        Thread engine = fromEngineThread(() -> lxpHelper.ShowBootErrorWindow(activity, "boot_error_title", "boot_error_message", 42),
                () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals("The game could not start. [42]", shadowOf(alert).getMessage().toString());
        // The calling thread is still blocked while the window is open.
        assertTrue(engine.isAlive());
    }

    @Test
    public void tasksRunOnTheMainThread() throws InterruptedException
    {
        List<Thread> ran = new ArrayList<>();
        // Records the thread that runs each task, for comparison with the main looper's thread.
        lxpHelper.IntrRun record = (p1, p2) -> ran.add(Thread.currentThread());
        boolean[] results = new boolean[2];
        fromEngineThread(() -> {
            results[0] = lxpHelper.RunUIThreadSync(activity, new lxpHelper.IntrTask(null, null, record));
            results[1] = lxpHelper.RunMainLoopSync(activity, new lxpHelper.IntrTask(null, null, record));
            lxpHelper.RunUIThreadAsync(activity, new lxpHelper.IntrTask(null, null, record));
        }, () -> ran.size() == 3);
        // Both sync forms return true, and all three tasks ran on the main thread.
        assertTrue(results[0] && results[1]);
        Thread main = Looper.getMainLooper().getThread();
        assertEquals(Arrays.asList(main, main, main), ran);
    }

    @Test
    public void aFailingTaskStillReleasesTheEngineThread() throws InterruptedException
    {
        // Starts true, so a false afterwards proves the call returned and stored its result.
        boolean[] result = { true };
        Thread engine = new Thread(() -> result[0] = lxpHelper.RunMainLoopSync(activity,
                new lxpHelper.IntrTask(null, null, (p1, p2) -> { throw new IllegalStateException(); })));
        engine.setDaemon(true);
        engine.start();
        // the task's exception reaches the main looper, run here
        assertThrows(IllegalStateException.class, () -> {
            for (int i = 0; i < 10000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(1);
            }
        });
        // The task's failure still releases the blocked call, which returns false.
        engine.join(10000);
        assertFalse(engine.isAlive() || result[0]);
    }

    @Test
    public void storageAndServices()
    {
        // Stats are total, free and available blocks: the free space counts the 40 available
        // blocks, not the 50 free ones.
        ShadowStatFs.registerStats("/data/game", 100, 50, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, lxpHelper.GetStorageFreeSpace("/data/game"));

        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(activity, lxpHelperTest.class);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Arrays.asList(service));
        // True when a running service of that class is listed, which also stops it; false for a
        // class with no running service.
        assertTrue(lxpHelper.StopService(activity, lxpHelperTest.class));
        assertEquals(lxpHelperTest.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(lxpHelper.StopService(activity, lxpHelper.class));
    }

    @Test
    public void browserScreenAndControlBar()
    {
        // Opens the URL with an ACTION_VIEW intent.
        assertTrue(new lxpExternalBrowser().Open(activity, "https://example.com/"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/", intent.getDataString());

        // Sets and then clears FLAG_KEEP_SCREEN_ON on the window.
        activity.SetScreenKeepOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.SetScreenKeepOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With the control bar shown, CheckHideCtrlBar is false and the UI flag reads 1.
        activity.SetHideCtrlBar(false);
        assertFalse(activity.CheckHideCtrlBar());
        assertEquals(1, activity.GetUIFlag());
        activity.SetHideCtrlBar(true);
        assertTrue(activity.CheckHideCtrlBar());
    }

    /**
     * xxhdpi is 3 pixels per dp, so 360 x 640 dp gives 1080 x 1920 pixels, and the diagonal is
     * sqrt(2.25² + 4²), about 4.59 inches.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenSizeAndMemory()
    {
        // 1080 x 1920 pixels at 480 dpi: 2.25 x 4 inches
        assertEquals(Math.sqrt(2.25 * 2.25 + 4 * 4), lxpHelper.GetDisplayInchi(activity), 0.01);
        assertTrue(lxpHelper.GetUsedMemory(activity) > 0);
    }

    @Test
    public void obbMountsAndUnmounts() throws InterruptedException, IOException
    {
        String obb = File.createTempFile("main", ".obb").getPath();
        String[] folders = new String[2];
        boolean[] mounted = new boolean[2];
        boolean[] done = new boolean[1];
        // Mounting twice gives the same folder under the app's "obb" directory, and a single
        // Unmount already reports it unmounted, so mounts are not counted.
        fromEngineThread(() -> {
            folders[0] = lxpAndroidSystem.OBB.Mount(activity, obb, null);
            mounted[0] = lxpAndroidSystem.OBB.IsMounted(activity, obb);
            folders[1] = lxpAndroidSystem.OBB.Mount(activity, obb, null);
            lxpAndroidSystem.OBB.Unmount(activity, obb, false);
            mounted[1] = lxpAndroidSystem.OBB.IsMounted(activity, obb);
            lxpAndroidSystem.OBB.Unmount(activity, obb, false);
            done[0] = true;
        }, () -> done[0]);
        assertTrue(folders[0].startsWith(activity.getDir("obb", 0).getPath()));
        assertEquals(folders[0], folders[1]);
        assertTrue(mounted[0]);
        assertFalse(mounted[1]);
    }
}
