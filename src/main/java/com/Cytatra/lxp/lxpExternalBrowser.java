/*
 * Opens a URL in whatever app handles ACTION_VIEW for it. IsWorking reports false, and Close only
 * returns true.
 */
package com.Cytatra.lxp;

import android.content.Intent;
import android.net.Uri;

public class lxpExternalBrowser
{
	public boolean IsWorking()
	{
		return false;
	}

	public boolean Open(lxpNativeActivity activity, String url)
	{
		Uri uri = null;
		try
		{
			// A parse failure is only logged, and the intent is then built with a null URI.
			uri = Uri.parse(url);
		}
		catch (Exception e)
		{
			lxpHelper.Log("BuildinBrowser: Exception = " + e.getMessage());
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);

		lxpHelper.Log("BuildinBrowser: Open Browser = " + url);
		return true;
	}

	public boolean Close()
	{
		return true;
	}
}
