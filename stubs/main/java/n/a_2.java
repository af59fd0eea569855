// Stand-in for androidx core's ContextCompat (its obfuscated name): hands on to the platform.
package n;

import android.content.Context;
import android.os.Process;

public final class a_2
{
    // checkSelfPermission
    public static int a(Context context, String permission)
    {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
