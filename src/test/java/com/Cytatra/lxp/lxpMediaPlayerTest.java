/*
 * Drives lxpMediaPlayer under Robolectric against a launched LL1Activity and checks its results
 * call by call. One test takes a loaded asset through surface creation, playback, seek, looping,
 * volume, pause, stop and deletion, and checks the window's keep-screen-on flag along the way. The
 * other loads a plain file and a byte range of it. JUnit builds a new instance per test, so each
 * test gets its own activity and player.
 */
package com.Cytatra.lxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import com.Cytatra.LadyLayton.LL1Activity;

import host.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class lxpMediaPlayerTest
{
    final LL1Activity activity = Launcher.launch().get();
    final lxpMediaPlayer media = new lxpMediaPlayer();

    @Before
    public void mediaOfOneSecond()
    {
        // MediaInfo(1000, 0) makes every data source report 1000 ms of duration and prepare with
        // no delay, which is why each successful load below is checked against 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    boolean screenKeptOn()
    {
        // The main looper is idled first, so that work posted to the UI thread has run before the
        // window flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void playsAnAssetOnASurface()
    {
        assertTrue(media.LoadAssets(activity, "movie.mp4"));
        assertEquals(1000, media.GetDuration());
        // Playing is expected to fail until a surface exists, even with the asset loaded.
        assertFalse(media.Play());
        assertTrue(media.CreateSurface(1));
        assertTrue(media.Play());
        assertTrue(media.IsPlaying());
        assertTrue(screenKeptOn());

        assertTrue(media.Seek(400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, media.GetCurrent());
        assertTrue(media.SetLooping(true));
        assertTrue(media.IsLooping());
        assertTrue(media.SetVolume(3.0f));
        // Volume is expected to be clamped to 0..1: 3.0 reaches the shadow player as 1.0, and -1.0
        // below reaches it as 0.0.
        assertEquals(1.0f, shadowOf(media.player).getLeftVolume(), 0);
        media.SetVolume(-1.0f);
        assertEquals(0.0f, shadowOf(media.player).getRightVolume(), 0);

        assertTrue(media.Pause());
        assertFalse(media.IsPlaying());
        assertFalse(screenKeptOn());
        media.Play();
        assertTrue(media.Stop());
        assertFalse(screenKeptOn());
        media.Delete();
        assertEquals(-1, media.GetDuration());
        assertFalse(media.Play());
    }

    @Test
    public void loadsFilesAndPackedFiles() throws IOException
    {
        assertFalse(media.LoadAssets(activity, "none.mp4"));
        File file = new File(activity.getFilesDir(), "pack.bin");
        Files.write(file.toPath(), new byte[64]);
        assertFalse(media.LoadFile(activity, file.getPath() + ".none"));
        assertTrue(media.LoadFile(activity, file.getPath()));
        assertEquals(1000, media.GetDuration());
        assertTrue(media.LoadPackFile(file.getPath(), 16, 32));
        assertEquals(1000, media.GetDuration());
        // A failed load drops what was loaded before it, so the duration falls from 1000 to -1.
        assertFalse(media.LoadPackFile(file.getPath() + ".none", 0, 1));
        assertEquals(-1, media.GetDuration());
    }
}
