// The start: does the host's part under Robolectric, which stands for Android here. It starts
// LL1Activity with the launcher's intent, prints what the engine reads first, and ends it.
// Run: mvn -B -q test -Dtest=Launcher
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Cytatra.LadyLayton.LL1Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    // LL1Activity started as Android's launcher starts it
    public static ActivityController<LL1Activity> launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<LL1Activity> controller =
                Robolectric.buildActivity(LL1Activity.class, intent).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start()
    {
        ActivityController<LL1Activity> controller = launch();
        LL1Activity activity = controller.get();
        System.out.println("GetUIFlag: " + activity.GetUIFlag());
        System.out.println("GetNativeView: " + activity.GetNativeView().getClass().getName());
        System.out.println("GetADAFileNum: " + activity.GetADAFileNum());
        System.out.println("GetADAStatus: " + activity.GetADAStatus() + ", GetADAErrorCode: " + activity.GetADAErrorCode());
        activity.StartLV2Check();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GetLV2CheckStatus: " + activity.GetLV2CheckStatus());
        controller.pause().stop().destroy();
    }
}
