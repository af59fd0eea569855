/*
 * Collects static utilities for the lxp classes: debug-gated logging, key and salt storage,
 * display, memory and storage queries, view-tree search, Base64 and resource helpers. It also runs
 * an IntrTask on the UI or main thread. IntrTask wraps an IntrRun with two parameters: run
 * executes it and notifies waiters, while sync blocks until done is set. This lets RunUIThreadSync
 * and RunMainLoopSync hand a result back to a background caller.
 */
package com.Cytatra.lxp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Locale;

public class lxpHelper
{
	public static boolean debugMode = false;

	public static class IntrTask implements Runnable
	{
		public Object param1 = null;
		public IntrRun task = null;
		public Object param2 = null;
		/**
		 * Volatile and set in a finally block, so a waiter is released even when the task throws.
		 */
		public volatile boolean done = false;
		/**
		 * Becomes true only if task.run returns normally.
		 */
		public boolean resultFlag = false;
		public final Object lock = new Object();

		public IntrTask(Object param1, Object param2, IntrRun task)
		{
			this.param1 = param1;
			this.param2 = param2;
			this.task = task;
		}

		@Override
		public void run()
		{
			try
			{
				directRun();
			}
			finally
			{
				// done is already set when this notifies, and sync rechecks done under the same
				// lock, so a notify sent before sync starts waiting is not lost.
				synchronized (lock)
				{
					lock.notifyAll();
				}
			}
		}

		/**
		 * Runs the task on the current thread without notifying. It is used directly when the
		 * caller is already on the main thread, where nobody waits.
		 */
		public void directRun()
		{
			try
			{
				task.run(param1, param2);
				resultFlag = true;
			}
			finally
			{
				done = true;
			}
		}

		public boolean result()
		{
			return resultFlag;
		}

		/**
		 * An interrupt ends the wait early, and result then stays false unless the task had
		 * already finished.
		 */
		public void sync()
		{
			try
			{
				synchronized (lock)
				{
					while (!done)
					{
						lock.wait();
					}
				}
			}
			catch (Exception e)
			{

			}
		}
	}

	public static interface IntrRun
	{
		public void run(Object param1, Object param2);
	}

	public static boolean IsDebugMode()
	{
		return debugMode;
	}

	public static void SetDebugMode(boolean mode)
	{
		debugMode = mode;
	}

	public static void Log(Object v)
	{
		// Both log methods do nothing unless SetDebugMode enabled debug mode.
		if (!debugMode)
		{
			return;
		}

		Log.i("LXP", v.toString());
	}

	public static void LogError(Object v)
	{
		if (!debugMode)
		{
			return;
		}

		Log.e("LXP", v.toString());
	}

	public static void SetRsaPublicKey(String rsapubkey)
	{
		rsaPublicKey = rsapubkey;
	}

	public static String GetRsaPublicKey()
	{
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAihXHfqjw9NxJ42/qbkTxWB82VcGYlXdpX05WaPB/YUFIrpvBrwHoa+zj2HLvpykt7LmFM5U0KGLw2sRoFuhlDrVr3n5eTj+dbQxui5yTssNGnmhWv2t7cVJTegqUO/2ENXYoZt/zLCakQOBBC1vjRZRVqZjwiwnLSPftHyrQnsyh96MoYKsFBgyI+Mb92s4D0ThaJXkjo8uqLleVIG9CJHYsv2LJIJcnvdrRb9L/VzEeBd6G8HMtzCJb9sxiUqHN2l8EARwg7zEzaNZTqKAzfjFFVJAdCMux45kgAkftveWKtsVTLNrDWEDl0U6NtfZH/gmiiaH2j02ftVIwnRlhDwIDAQAB";
	}

	public static void SetSalt(byte[] salt_)
	{
		salt = salt_;
	}

	public static byte [] GetSalt()
	{
		return salt;
	}

	/**
	 * Computes the diagonal in inches from pixel counts and dpi. Example: 1080x1920 at 480 dpi
	 * gives 2.25 by 4.0 inches, and sqrt(5.0625 + 16) is about 4.59.
	 */
	public static double GetDisplayInchi(Activity a)
	{
		DisplayMetrics dm = new DisplayMetrics();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			a.getDisplay().getRealMetrics(dm);
		}
		else
		{
			a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}

		double x = (dm.widthPixels / dm.xdpi);
	 	double y = (dm.heightPixels / dm.ydpi);
			
		return Math.sqrt((x * x) + (y * y));
	}

	/**
	 * Depth-first search that returns the first view whose class name contains name as a
	 * substring, checking each view before its children.
	 */
	public static View SearchViewInChildren(View view, String name)
	{
		if (view == null)
			return null;

		Class<?> c = view.getClass();
		if (c.getName().contains(name))
			return view;

		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;     
		    int count = vg.getChildCount();
		    for (int i = 0; i < count; ++i)
		    {
		    	View v = SearchViewInChildren(vg.getChildAt(i), name);
		    	if (v != null)
		    		return v;
		    }   
		}

		return null;
	}

	/**
	 * Returns obj when it is an instance of cls and null otherwise. The ClassCastException from a
	 * failed cast is swallowed.
	 */
	public static Object DynamicCast(Object obj, Class<?> cls)
	{
		Object ret = null;

		if (obj != null)
		{
			try
			{
				ret = cls.cast(obj);
			}
			catch (Exception e)
			{

			}
		}

		return ret;
	}

	public static void RunUIThreadAsync(Activity activity, IntrTask trt)
	{
		activity.runOnUiThread(trt);
	}

	/**
	 * Blocks until the task has run on the UI thread. When called from the UI thread,
	 * runOnUiThread runs the task at once, so done is already set and sync returns immediately.
	 */
	public static boolean RunUIThreadSync(Activity activity, IntrTask trt)
	{
		activity.runOnUiThread(trt);
		trt.sync();
		return trt.result();
	}

	/**
	 * Behaves like RunMainLoopSync, including the wait for the posted task, but discards the
	 * result.
	 */
	public static void RunMainLoopAsync(Activity activity, IntrTask trt)
	{
		Looper looper = activity.getMainLooper();
		// On the main looper's own thread the task runs inline, because posting and then waiting
		// there would block the thread that has to run it.
		if (Thread.currentThread().equals(looper.getThread()))
		{
			trt.directRun();
		}
		else
		{
			Handler handler = new Handler(looper);
			handler.post(trt);
			trt.sync();
		}
	}

	public static boolean RunMainLoopSync(Activity activity, IntrTask trt)
	{
		Looper looper = activity.getMainLooper();
		if (Thread.currentThread().equals(looper.getThread()))
		{
			trt.directRun();
		}
		else
		{
			Handler handler = new Handler(looper);
			handler.post(trt);
			trt.sync();
		}

		return trt.result();
	}

	/**
	 * Looks up the title and message strings by resource name and puts the code into the message's
	 * [ERROR_CODE] placeholder. It then shows a non-cancellable alert whose OK button exits the
	 * process.
	 */
	public static void ShowBootErrorWindow(final Activity activity, final String titleKey, final String messageKey, final int code)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Resources res = activity.getResources();
				int titleId = res.getIdentifier(titleKey, "string", activity.getPackageName());
				int messageId = res.getIdentifier(messageKey, "string", activity.getPackageName());
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(res.getString(titleId));
				builder.setMessage(res.getString(messageId).replace("[ERROR_CODE]", "[" + code + "]"));
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick (DialogInterface dialog, int id)
					{
						System.exit(0);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// The calling thread never leaves this loop; it sleeps in 100 ms steps until System.exit
		// ends the process.
		while (true)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Stops the service only if a running service with the same class name appears among the first
	 * 1024 reported, and returns whether it did.
	 */
	public static boolean StopService(Activity activity, Class<?> svc)
	{
		String s = svc.getName();

		ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runservices = manager.getRunningServices(1024);
		for (ActivityManager.RunningServiceInfo srv : runservices)
		{
			if (s.equals(srv.service.getClassName()))
			{
				lxpHelper.Log("StopService:" + srv.service.getClassName());
				activity.stopService(new Intent(activity, svc));

				return true;
			}
		}

		return false;
	}

	public static String EncodeBase64(String v)
	{
		try
		{
			// Base64.DEFAULT wraps long output with line breaks.
			return new String(Base64.encode(v.getBytes("UTF-8"), Base64.DEFAULT));
		}
		catch (Exception e)
		{
			LogError(e);
			return null;
		}
	}

	public static String DecodeBase64(String v)
	{
		// Invalid Base64 input makes Base64.decode throw IllegalArgumentException, which is not
		// caught here.
		return new String(Base64.decode(v, Base64.DEFAULT));
	}

	public static String GetRegion()
	{
		// Not support
		return "JP";
	}

	public static String GetPackageName(Activity a)
	{
		return a.getPackageName();
	}

	public static String GetVersionName(Activity activity)
	{
		// Not support
		return "2.0.2";
	}

	public static String GetCurrentLanguage()
	{
		Locale l = Locale.getDefault();
		// Upper-cases the language code, so en becomes EN.
		return l.getLanguage().toUpperCase();
	}

	public static int GetVersionCode(Activity activity)
	{
		// Not support
		return 18695;
	}

	public static int GetSDK_INT()
	{
		return Build.VERSION.SDK_INT;
	}

	public static String GetResourceString(Activity a, String key)
	{
		if (a == null)
		{
			return null;
		}

		Resources res = a.getResources();
		int id = res.getIdentifier(key, "string", a.getPackageName());
		// getIdentifier returns 0 when no string resource has that name, so null here means the
		// resource is missing.
		if (id == 0)
		{
			return null;
		}

		return res.getString(id);
	}

	public static long GetUsedMemory(Activity activity)
	{
		ActivityManager acm = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] memInfo = acm.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
		// getTotalPrivateDirty reports kilobytes, so this converts to bytes: 2048 kB becomes
		// 2097152.
		return memInfo[0].getTotalPrivateDirty() * 1024L;
	}

	public static long GetTimeSinceBoot()
	{
		return android.os.SystemClock.elapsedRealtime();
	}

	public static long GetStorageFreeSpace(String path)
	{
		StatFs stat = new StatFs(path);

		// Free bytes available to the app are available blocks times block size; 1000 blocks of
		// 4096 bytes gives 4096000.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static String rsaPublicKey = null;
	public static byte[] salt = null;
}
