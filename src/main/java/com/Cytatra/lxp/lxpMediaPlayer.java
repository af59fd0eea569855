/*
 * Plays media through MediaPlayer into an OpenGL texture via SurfaceTexture. A caller loads media
 * from assets, a plain file or a byte range of a pack file, then calls CreateSurface with a
 * texture name. Playback controls work only once both player and surface exist, and SyncImage
 * copies the newest frame into the texture. Play keeps the screen on through the activity that
 * init stores weakly; Pause, Stop and Delete turn that off. Each load releases the previous player
 * and any file handle it kept open.
 */
package com.Cytatra.lxp;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class lxpMediaPlayer
{
	/**
	 * Held weakly so this static field does not keep a destroyed activity alive. init must run
	 * before any screen-keep-on call, which reads this field.
	 */
	public static WeakReference<lxpNativeActivity> activityRef;

	public static void init(lxpNativeActivity activity)
	{
		activityRef = new WeakReference<lxpNativeActivity>(activity);
	}

	public final void updateScreenKeepOn(boolean b)
	{
		lxpNativeActivity activity = activityRef.get();
		if (activity != null)
			activity.SetScreenKeepOn(b);
	}

	public SurfaceTexture surfaceTexture = null;
	public MediaPlayer player = null;
	public FileInputStream packFileStream = null;
	public AssetFileDescriptor assetFileDescriptor = null;

	public boolean CreateSurface(int texture)
	{
		if (player == null)
		{
			return false;
		}

		// Drops any previous texture first, so at most one SurfaceTexture is attached.
		ReleaseSurface();

		surfaceTexture = new SurfaceTexture(texture);
		Surface surface = new Surface(surfaceTexture);
		player.setSurface(surface);
		// Releases only this Surface wrapper; the SurfaceTexture itself stays in surfaceTexture
		// until ReleaseSurface.
		surface.release();

		return true;
	}

	public void Delete()
	{
		ReleaseSurface();
		ReleasePlayer();
		updateScreenKeepOn(false);
	}

	/**
	 * MediaPlayer reports positions in milliseconds; -1 means no player is loaded.
	 */
	public long GetCurrent()
	{
		if (player == null)
		{
			return -1;
		}

		return player.getCurrentPosition();
	}

	public long GetDuration()
	{
		if (player == null)
		{
			return -1;
		}

		return player.getDuration();
	}

	public int GetVideoHeight()
	{
		if (player == null)
		{
			return -1;
		}

		return player.getVideoHeight();
	}

	public int GetVideoWidth()
	{
		if (player == null)
		{
			return -1;
		}

		return player.getVideoWidth();
	}

	public boolean IsEnableControl()
	{
		return (player != null) && (surfaceTexture != null);
	}

	public boolean IsLooping()
	{
		if (player == null)
		{
			return false;
		}

		return player.isLooping();
	}

	public boolean IsPlaying()
	{
		if (player == null)
		{
			return false;
		}

		return player.isPlaying();
	}

	public boolean LoadAssets(Activity activity, String filePath)
	{
		ReleasePlayer();

		try
		{
			player = new MediaPlayer();
			assetFileDescriptor = activity.getAssets().openFd(filePath);

			// The offset and length limit playback to this asset's region of the descriptor
			// returned by openFd.
			player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
			player.prepare();
			return true;
		}
		catch (Exception e)
		{
			// Releasing here also closes an asset descriptor opened before the failure.
			ReleasePlayer();
			return false;
		}
	}

	public boolean LoadFile(Activity activity, String filePath)
	{
		ReleasePlayer();

		try
		{
			File file = new File(filePath);
			if (file.exists())
			{
				Uri uri = Uri.parse(filePath);
				player = MediaPlayer.create(activity, uri);
				// MediaPlayer.create returns null on failure, and that null becomes a false
				// result.
				return player != null;
			}

			return false;
		}
		catch (Exception e)
		{
			player = null;
			return false;
		}
	}

	public boolean LoadPackFile(String filePath, long offset, long length)
	{
		ReleasePlayer();

		try
		{
			player = new MediaPlayer();
			// The stream stays open in packFileStream while the player reads from its descriptor,
			// and ReleasePlayer closes it.
			packFileStream = new FileInputStream(filePath);

			player.setDataSource(packFileStream.getFD(), offset, length);
			player.prepare();
			return true;
		}
		catch (Exception e)
		{
			ReleasePlayer();
			return false;
		}
	}

	public boolean Pause()
	{
		if (!IsEnableControl())
		{
			return false;
		}

		player.pause();
		updateScreenKeepOn(false);

		return true;
	}

	public boolean Play()
	{
		if (!IsEnableControl())
		{
			return false;
		}

		player.start();
		updateScreenKeepOn(true);

		return true;
	}

	/**
	 * Each resource is nulled after release, so repeated calls do nothing further.
	 */
	public void ReleasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}

		if (assetFileDescriptor != null)
		{
			try
			{
				assetFileDescriptor.close();
			}
			catch (Exception e)
			{

			}

			assetFileDescriptor = null;
		}

		if (packFileStream != null)
		{
			try
			{
				packFileStream.close();
			}
			catch (Exception e)
			{

			}

			packFileStream = null;
		}
	}

	public void ReleaseSurface()
	{
		if (player != null)
		{
			// Detaches the player before the texture it draws into is released.
			player.setSurface(null);
		}

		if (surfaceTexture != null)
		{
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

	public boolean Seek(long msec)
	{
		if (!IsEnableControl())
		{
			return false;
		}

		// Narrowed to int milliseconds, which limits the range to about 24.8 days.
		player.seekTo((int)msec);
		return true;
	}

	public boolean SetLooping(boolean loop)
	{
		if (!IsEnableControl())
		{
			return false;
		}

		player.setLooping(loop);
		return true;
	}

	public boolean SetVolume(float v)
	{
		if (player == null)
		{
			return false;
		}

		// Clamped to 0..1 and applied equally to both channels; 1.5 becomes 1.0 and -0.2 becomes
		// 0.0.
		v = Math.max(Math.min(v, 1.0f), 0.0f);

		player.setVolume(v, v);
		return true;
	}

	public boolean Stop()
	{
		if (!IsEnableControl())
		{
			return false;
		}

		player.stop();
		updateScreenKeepOn(false);

		return true;
	}

	public boolean SyncImage()
	{
		if (!IsEnableControl())
		{
			return false;
		}

		// Errors while updating the texture are ignored.
		try
		{
			// updateTexImage needs the GL context that owns the texture to be current on the
			// calling thread.
			surfaceTexture.updateTexImage();
		}
		catch (Exception e)
		{

		}

		return true;
	}
}
