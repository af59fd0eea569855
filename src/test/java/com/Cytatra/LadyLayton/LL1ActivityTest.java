/*
 * Checks that the launched activity nests its native view inside the content view and passes
 * lifecycle, intent, result and permission callbacks to an lxpEventData registered through
 * RegistEvent. Each recorder lambda appends a line to seen, so the list shows which callbacks
 * fired and in what order.
 */
package com.Cytatra.LadyLayton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.Cytatra.lxp.lxpEventData;

import host.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LL1ActivityTest
{
    /**
     * Lines appended by the recorder callbacks, compared as a whole at the end of each test.
     */
    final List<String> seen = new ArrayList<>();

    lxpEventData recorder()
    {
        lxpEventData event = new lxpEventData();
        // onStart receives this param back, which shows up as "start engine".
        event.param = "engine";
        event.onStart = p -> seen.add("start " + p);
        event.onResume = p -> seen.add("resume");
        event.onRestart = p -> seen.add("restart");
        event.onPause = p -> seen.add("pause");
        event.onStop = p -> seen.add("stop");
        event.onDestroy = p -> seen.add("destroy");
        event.onNewIntent = (p, intent) -> seen.add("intent " + intent.getAction());
        event.onActivityResult = (p, request, result, data) -> seen.add("result " + request + " " + result);
        event.onRequestPermissionsResult = (p, request, permissions, grants) -> seen.add("permissions " + request);
        return event;
    }

    @Test
    public void startsAsTheLauncherDoesAndHandsLifecycleEventsOn()
    {
        ActivityController<LL1Activity> controller = Launcher.launch();
        LL1Activity activity = controller.get();
        // The native view's class name must end in NativeContentView, and its direct parent must
        // be the content view.
        assertTrue(activity.GetNativeView().getClass().getName().endsWith("NativeContentView"));
        assertEquals(activity.GetContentView(), activity.GetNativeView().getParent());

        // Registered after the launch, so the launch's own start and resume are not recorded and
        // the list begins with the intent.
        activity.RegistEvent(this, recorder());
        controller.newIntent(new Intent("tag"));
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        // Restart fires before start and resume. In "result 7 -1", -1 is the value of
        // Activity.RESULT_OK.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("intent tag", "result 7 -1", "permissions 2", "pause", "stop",
                "restart", "start engine", "resume", "pause", "stop", "destroy"), seen);
    }

    @Test
    public void removedEventsHearNothing()
    {
        ActivityController<LL1Activity> controller = Launcher.launch();
        controller.get().RegistEvent(this, recorder());
        // Removal uses the same key object passed to RegistEvent, after which not even destroy is
        // recorded.
        controller.get().RemoveEvent(this);
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(), seen);
    }

    @Test
    public void parentActivityResultIsHeldBackOnce()
    {
        LL1Activity activity = Launcher.launch().get();
        activity.RegistEvent(this, recorder());
        // Reserving clears callParentActivityResult, and the next onActivityResult still reaches
        // the events and sets the flag again, so the hold lasts one result. The 0 in "result 1 0"
        // is RESULT_CANCELED.
        activity.ReserveCancelCallParentActivityResult();
        assertFalse(activity.callParentActivityResult);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(activity.callParentActivityResult);
        assertEquals(Arrays.asList("result 1 0"), seen);
    }

    @Test
    public void updateUIHidesStatusAndNavigationBars()
    {
        LL1Activity activity = Launcher.launch().get();
        // The flag reads 3 right after launch.
        assertEquals(3, activity.GetUIFlag());
        activity.UpdateUI();
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masking keeps only the two checked flags, so other visibility bits cannot affect the
        // comparison.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                visibility & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }
}
