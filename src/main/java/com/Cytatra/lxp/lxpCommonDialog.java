/*
 * Shows one Android dialog at a time for a native activity: an alert, a horizontal progress bar or
 * a spinner. Each Open method first closes any previous dialog, stores its title, message and
 * limits in fields and sets opening. It then builds and shows the dialog through RunUIThreadSync,
 * which blocks the caller until the dialog is shown. A button click ORs a bit into flags and asks
 * the activity to UpdateUI, and Update then closes the dialog. Setup must supply the activity
 * before any Open call.
 */
package com.Cytatra.lxp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class lxpCommonDialog
{
	public lxpNativeActivity activity = null;
	public DialogInterface dialog = null;
	public String title = null;
	public String message = null;
	public long maxProgress = 0L;
	public long progress = 0L;
	public boolean opening = false;
	public int flags = 0;

	public void AddProgress(int n)
	{
		if (!isReady())
		{
			return;
		}

		// The class check limits progress changes to ProgressDialogs, because an open alert also
		// reports IsOpening.
		if (IsOpening() && dialog.getClass().equals(ProgressDialog.class))
		{
			// Clamps the total to 0..maxProgress and forwards only the difference, since
			// ProgressDialog takes increments. Example: progress 8, max 10 and n 5 give
			// newProgress 10 and delta 2.
			long newProgress = Math.min(Math.max((progress + n), 0), maxProgress);
			long delta = newProgress - progress;
			if (delta != 0)
			{
				((ProgressDialog) dialog).incrementProgressBy((int) (delta));
			}
			progress = newProgress;
		}
	}

	public void Close()
	{
		// Only the UI dismissal depends on opening. The resets below always run, so Close does
		// nothing harmful when no dialog is open.
		if (opening == true)
		{
			if (dialog != null)
			{
				// Runs synchronously, so dialog is already null when Close returns and the next
				// Open starts from a clean state.
				lxpHelper.RunUIThreadSync(activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun()
				{
					@Override
					public void run(Object p1, Object p2)
					{
						lxpCommonDialog e = (lxpCommonDialog) p1;
						e.dialog.dismiss();
						e.dialog = null;
						e.activity.UpdateUI();
					}
				}));
			}

			opening = false;
		}

		// Clearing flags here keeps a click recorded for the old dialog from closing the next one.
		flags = 0x000;
		maxProgress = 0;
		progress = 0;

		title = null;
		message = null;
		opening = false;
	}

	public boolean IsOpening()
	{
		return opening;
	}

	public boolean OpenAlert(final String title, final String message)
	{
		Close();

		this.title = title;
		this.message = message;

		// isReady stays false until the UI task below assigns dialog.
		opening = true;

		lxpHelper.RunUIThreadSync(this.activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun()
		{
			@Override
			public void run(Object p1, Object p2)
			{
				lxpCommonDialog e = (lxpCommonDialog) p1;
				AlertDialog.Builder builder = new AlertDialog.Builder(e.activity);
				builder.setTitle(e.title);
				builder.setMessage(e.message);
				builder.setCancelable(false);
				builder.setPositiveButton("OK", e.new ButtonClickListener(e, 2));
				Dialog dialog = builder.create();
				dialog.show();
				e.dialog = dialog;
			}
		}));

		return true;
	}

	public boolean OpenProgressHorizontal(final String title, final String message, final int max)
	{
		Close();

		this.title = title;
		this.message = message;
		this.maxProgress = max;
		this.progress = 0;

		opening = true;

		lxpHelper.RunUIThreadSync(this.activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun()
		{
			@Override
			public void run(Object p1, Object p2)
			{
				lxpCommonDialog e = (lxpCommonDialog) p1;
				ProgressDialog dialog = new ProgressDialog(e.activity);
				dialog.setTitle(e.title);
				dialog.setMessage(e.message);
				// max arrives as an int, so casting maxProgress back to int loses nothing.
				dialog.setMax((int) e.maxProgress);
				dialog.setCancelable(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.show();
				e.dialog = dialog;
			}
		}));

		return true;
	}

	public boolean OpenProgressSpinner(final String title, final String message)
	{
		Close();

		this.title = title;
		this.message = message;

		opening = true;

		lxpHelper.RunUIThreadSync(this.activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun()
		{
			@Override
			public void run(Object p1, Object p2)
			{
				lxpCommonDialog e = (lxpCommonDialog) p1;
				ProgressDialog dialog = new ProgressDialog(e.activity);
				dialog.setTitle(e.title);
				dialog.setMessage(e.message);
				dialog.setCancelable(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();
				e.dialog = dialog;
			}
		}));

		return true;
	}

	public boolean Setup(lxpNativeActivity a)
	{
		activity = a;

		return true;
	}

	public void Update()
	{
		if (!isReady())
		{
			return;
		}

		if (IsOpening())
		{
			// The positive button sets flag 2
			if ((flags & 2) != 0)
			{
				Close();
			}
		}
	}

	public final boolean isReady()
	{
		// dialog is only assigned once the UI task has shown it, so this is false between setting
		// opening and that moment.
		return (activity != null && dialog != null);
	}

	public class ButtonClickListener implements DialogInterface.OnClickListener
	{
		public lxpCommonDialog dialog;
		public int buttonFlag;

		public ButtonClickListener(lxpCommonDialog d, int f)
		{
			this.dialog = d;
			this.buttonFlag = f;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Bits accumulate with OR until Close resets flags.
			this.dialog.flags |= buttonFlag;
			this.dialog.activity.UpdateUI();
		}
	}
}
