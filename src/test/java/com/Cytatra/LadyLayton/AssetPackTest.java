/*
 * Robolectric tests of the activity's asset pack downloads, fed by a temporary folder whose path
 * is published in the "assetpacks.store" system property. fillStore gives pack1 a 300-byte and a
 * 200-byte file and pack2 one 100-byte file, and the tests advance the main looper's clock, 100 ms
 * with step and 10 s with finish, before checking status numbers, sizes and paths. The property is
 * cleared after each test so a later test never sees an earlier store.
 */
package com.Cytatra.LadyLayton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetPackTest
{
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    @Before
    public void fillStore() throws IOException
    {
        write("pack1/a.bin", 300);
        write("pack1/sub/b.bin", 200);
        write("pack2/c.bin", 100);
        // Set only after the files exist, because launching the activity already reads the store.
        System.setProperty("assetpacks.store", store.getRoot().getPath());
    }

    @After
    public void clearStore()
    {
        System.clearProperty("assetpacks.store");
    }

    void write(String path, int size) throws IOException
    {
        File file = new File(store.getRoot(), path);
        // Creates nested folders such as pack1/sub before the file inside them is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    static void step()
    {
        // idleFor moves the looper's clock forward and runs every task falling due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void finish()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void downloadsEveryPackThenDownloadsAgainThroughRemoval()
    {
        LL1Activity activity = Launcher.launch().get();
        assertEquals(2, activity.GetADAStatus());
        // An index of -1 sums every pack: 300 + 200 + 100 = 600 bytes.
        assertEquals(600, activity.GetADATotalSize(-1));
        assertFalse(activity.IsADADownloaded());

        activity.StartADADownload(0);
        assertEquals(4, activity.GetADAStatus());
        step();
        assertEquals(4, activity.GetADAStatus());
        // After one 100 ms step pack 0 holds 300 of its 500 bytes, so only a.bin has been copied
        // so far.
        assertEquals(300, activity.GetADADownloadedSize(0));
        assertEquals(500, activity.GetADATotalSize(0));
        finish();
        assertEquals(3, activity.GetADAStatus());
        assertEquals(500, activity.GetADADownloadedSize(0));
        assertTrue(new File(activity.GetADAPath(0), "sub/b.bin").isFile());
        // Only pack 0 is on disk, so IsADADownloaded stays false until pack 1 follows.
        assertFalse(activity.IsADADownloaded());

        activity.StartADADownload(1);
        finish();
        assertEquals(100, activity.GetADADownloadedSize(1));
        assertTrue(activity.IsADADownloaded());

        activity.StartADADownload(0);
        // Restarting a pack already on disk reads 5 at first, then 4 with its path gone once the
        // looper idles, so the old copy is removed before the new download.
        assertEquals(5, activity.GetADAStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, activity.GetADAStatus());
        assertNull(activity.GetADAPath(0));
        finish();
        assertEquals(3, activity.GetADAStatus());
        assertTrue(activity.IsADADownloaded());

        activity.fetchAllPacks();
        assertEquals(1, activity.GetADAStatus());
        finish();
        assertEquals(3, activity.GetADAStatus());
    }

    @Test
    public void aPackMissingFromTheStoreFails() throws IOException
    {
        // Deleting the only file first matters, since File.delete removes a directory only when it
        // is empty.
        Files.delete(new File(store.getRoot(), "pack2/c.bin").toPath());
        new File(store.getRoot(), "pack2").delete();
        LL1Activity activity = Launcher.launch().get();
        // A missing pack leaves status 8 with error code 1, while no store at all gives error code
        // 2 below.
        assertEquals(8, activity.GetADAStatus());
        assertEquals(1, activity.GetADAErrorCode());
    }

    @Test
    public void noStoreIsANetworkError()
    {
        System.clearProperty("assetpacks.store");
        LL1Activity activity = Launcher.launch().get();
        assertEquals(8, activity.GetADAStatus());
        assertEquals(2, activity.GetADAErrorCode());
        // With no store, a later start still ends at status 8 and leaves no path.
        activity.StartADADownload(1);
        finish();
        assertEquals(8, activity.GetADAStatus());
        assertNull(activity.GetADAPath(1));
    }

    @Test
    public void aCancelledDownloadStops()
    {
        LL1Activity activity = Launcher.launch().get();
        activity.StartADADownload(0);
        step();
        // Cancelled after one step, the status reads 6 at once and stays 6 through the remaining
        // time.
        activity.CancelADADownload(0);
        assertEquals(6, activity.GetADAStatus());
        finish();
        assertEquals(6, activity.GetADAStatus());
        assertNull(activity.GetADAPath(0));
    }
}
