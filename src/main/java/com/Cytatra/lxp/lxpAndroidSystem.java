/*
 * Mounts and unmounts OBB files through StorageManager and makes its callbacks blocking. Each call
 * raises the static volatile mounting flag, issues the request, then spins in waitWhileMounting
 * until the listener clears the flag. Mount also returns the mounted path that the callback stores
 * in static state, so concurrent calls share both the flag and the path.
 */
package com.Cytatra.lxp;

import android.app.Activity;
import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

public class lxpAndroidSystem
{
	public static class OBB
	{
		public static Activity activity;
		public static StorageManager storageManager;
		public static String mountedObbPath;
		public static volatile boolean mounting;

		public static boolean IsMounted(Activity a, String path)
		{
			storageManager = (StorageManager) a.getSystemService(Context.STORAGE_SERVICE);
			return storageManager.isObbMounted(path);
		}

		public static String Mount(Activity a, String path, String key)
		{
			// Cleared first so that a failed mount returns null rather than the path from an
			// earlier call.
			mountedObbPath = null;

			activity = a;
			storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);

			mounting = false;
			// The flag must be raised before the request is issued. Raising it afterwards could
			// overwrite a callback that had already cleared it, leaving the wait spinning.
			setMounting();
			storageManager.mountObb(path, key, new OnObbStateChangeListener()
			{
				@Override
				public void onObbStateChange(String path, int state)
				{
					lxpHelper.Log("OBB State Change : " + path + "[" + state + "]");
					// ERROR_ALREADY_MOUNTED counts as success, so an existing mount's path is
					// still returned.
					if (state == OnObbStateChangeListener.MOUNTED || state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED)
						OBB.setMountedObbPath(OBB.getStorageManager().getMountedObbPath(path));
					// Runs for every reported state, including errors, so the waiting caller is
					// released either way.
					finishMounting();
				}
			});

			waitWhileMounting();
			return mountedObbPath;
		}

		public static void Unmount(Activity a, String path, boolean force)
		{
			storageManager = (StorageManager) a.getSystemService(Context.STORAGE_SERVICE);

			setMounting();
			storageManager.unmountObb(path, force, new OnObbStateChangeListener()
			{
				@Override
				public void onObbStateChange(String path, int state)
				{
					lxpHelper.Log("OBB State Change : " + path + "[" + state + "]");
					finishMounting();
				}
			});

			waitWhileMounting();
		}

		public static StorageManager getStorageManager()
		{
			return storageManager;
		}

		public static void setMountedObbPath(String path)
		{
			mountedObbPath = path;
		}

		public static void finishMounting()
		{
			clearMounting();
		}

		public static void clearMounting()
		{
			mounting = false;
		}

		public static void setMounting()
		{
			mounting = true;
		}

		/**
		 * Polls every millisecond. An interrupt is only logged, and the loop keeps waiting.
		 */
		public static void waitWhileMounting()
		{
			while (mounting)
			{
				try
				{
					java.lang.Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					lxpHelper.LogError(e.toString());
				}
			}
		}
	}
}
