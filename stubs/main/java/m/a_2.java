// Stand-in for androidx core's ActivityCompat (its obfuscated name): hands on to the platform.
package m;

import android.app.Activity;

public final class a_2
{
    // requestPermissions
    public static void d(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    // shouldShowRequestPermissionRationale
    public static boolean e(Activity activity, String permission)
    {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
