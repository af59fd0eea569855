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

	public static int getFlags(lxpCommonDialog e)
	{
		return e.flags;
	}

	public static void setFlags(lxpCommonDialog e, int f)
	{
		e.flags = f;
	}

	public static lxpNativeActivity getActivity(lxpCommonDialog e)
	{
		return e.activity;
	}

	public static String getTitle(lxpCommonDialog e)
	{
		return e.title;
	}

	public static String getMessage(lxpCommonDialog e)
	{
		return e.message;
	}

	public static long getMaxProgress(lxpCommonDialog e)
	{
		return e.maxProgress;
	}

	public static DialogInterface getDialog(lxpCommonDialog e)
	{
		return e.dialog;
	}

	public static void setDialog(lxpCommonDialog e, DialogInterface dialog)
	{
		e.dialog = dialog;
	}

	public void AddProgress(int n)
	{
		if (!isReady())
		{
			return;
		}

		if (IsOpening() && dialog.getClass().equals(ProgressDialog.class))
		{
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
		if (opening == true)
		{
			if (dialog != null)
			{
				lxpHelper.RunUIThreadSync(activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun()
				{
					@Override
					public void run(Object p1, Object p2)
					{
						lxpCommonDialog e = (lxpCommonDialog) p1;
						lxpCommonDialog.getDialog(e).dismiss();
						lxpCommonDialog.setDialog(e, null);
						lxpCommonDialog.getActivity(e).UpdateUI();
					}
				}));
			}

			opening = false;
		}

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

		opening = true;

		lxpHelper.RunUIThreadSync(this.activity, new lxpHelper.IntrTask(this, null, new lxpHelper.IntrRun()
		{
			@Override
			public void run(Object p1, Object p2)
			{
				lxpCommonDialog e = (lxpCommonDialog) p1;
				AlertDialog.Builder builder = new AlertDialog.Builder(lxpCommonDialog.getActivity(e));
				builder.setTitle(lxpCommonDialog.getTitle(e));
				builder.setMessage(lxpCommonDialog.getMessage(e));
				builder.setCancelable(false);
				builder.setPositiveButton("OK", e.new ButtonClickListener(e, 2));
				Dialog dialog = builder.create();
				dialog.show();
				lxpCommonDialog.setDialog(e, dialog);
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
				ProgressDialog dialog = new ProgressDialog(lxpCommonDialog.getActivity(e));
				dialog.setTitle(lxpCommonDialog.getTitle(e));
				dialog.setMessage(lxpCommonDialog.getMessage(e));
				dialog.setMax((int) lxpCommonDialog.getMaxProgress(e));
				dialog.setCancelable(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.show();
				lxpCommonDialog.setDialog(e, dialog);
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
				ProgressDialog dialog = new ProgressDialog(lxpCommonDialog.getActivity(e));
				dialog.setTitle(lxpCommonDialog.getTitle(e));
				dialog.setMessage(lxpCommonDialog.getMessage(e));
				dialog.setCancelable(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();
				lxpCommonDialog.setDialog(e, dialog);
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
			lxpCommonDialog.setFlags(this.dialog, lxpCommonDialog.getFlags(this.dialog) | buttonFlag);
			lxpCommonDialog.getActivity(this.dialog).UpdateUI();
		}
	}
}
