// Stand-in for the game's native engine host: a Robolectric shadow of android.app.NativeActivity.
// Its onCreate does what the framework's does for the activity and its views, and leaves out only
// the loading of the engine's native library (libmain.so), which is not here.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @Implementation
    protected void onCreate(Bundle savedInstanceState) throws ReflectiveOperationException
    {
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        View contentView = (View) Class.forName("android.app.NativeActivity$NativeContentView")
                .getConstructor(Context.class).newInstance(realActivity);
        // Unlike NativeActivity, this does not take the window's surface or input queue.
        realActivity.setContentView(contentView);
        contentView.requestFocus();
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
