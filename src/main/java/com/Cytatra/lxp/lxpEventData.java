/*
 * Holds optional handlers for activity lifecycle, result, permission and new-intent events, with
 * one nullable field per event and null meaning no handler. Each interface has a single run method
 * taking an Object first argument, and param is a slot for an object to go with them.
 */
package com.Cytatra.lxp;

import android.content.Intent;

public class lxpEventData
{
	public Object param = null;

	public interface EventOnStart
	{
		void run(Object p);
	}

	public interface EventOnResume
	{
		void run(Object p);
	}

	public interface EventOnRestart
	{
		void run(Object p);
	}

	public interface EventOnPause
	{
		void run(Object p);
	}

	public interface EventOnStop
	{
		void run(Object p);
	}

	public interface EventOnDestroy
	{
		void run(Object p);
	}

	public interface EventOnActivityResult
	{
		void run(Object p, int requestCode, int resultCode, Intent data);
	}

	public interface EventOnRequestPermissionsResult
	{
		void run(Object p, int requestCode, String[] permissions, int[] grantResults);
	}

	public interface EventOnNewIntent
	{
		void run(Object p, Intent intent);
	}

	public EventOnStart onStart = null;
	public EventOnResume onResume = null;
	public EventOnRestart onRestart = null;
	public EventOnPause onPause = null;
	public EventOnStop onStop = null;
	public EventOnDestroy onDestroy = null;
	public EventOnActivityResult onActivityResult = null;
	public EventOnRequestPermissionsResult onRequestPermissionsResult = null;
	public EventOnNewIntent onNewIntent = null;
}
