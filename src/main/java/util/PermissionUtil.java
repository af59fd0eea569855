package util;

import android.content.Context;

public final class PermissionUtil
{
    public static int checkPermission(Context context, String permission)
    {
        return n.a_2.a(context, permission);
    }
}
