// Stand-in for the device's process memory service: a Robolectric shadow of android.app.ActivityManager
// (the rest is Robolectric's own). getProcessMemoryInfo gives this process's Java heap in use, in kB,
// as its private dirty pages; another pid's memory can't be read here and counts as zero.
package host;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityManager.class)
public class ShadowActivityManager extends org.robolectric.shadows.ShadowActivityManager
{
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
    {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            if (pids[i] == Process.myPid()) {
                Runtime runtime = Runtime.getRuntime();
                // Only this field is set and the others stay zero. Android fills them all in.
                infos[i].dalvikPrivateDirty = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
            }
        }
        return infos;
    }
}
