// Stand-in for the device's OBB mounting: a Robolectric shadow of android.os.storage.StorageManager
// (the rest is Robolectric's own). An OBB counts as mounted at an empty folder of the stand-in's,
// since the image's contents can't be read here; the listener hears the new state on the main looper.
package host;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StorageManager.class)
public class ShadowStorageManager extends org.robolectric.shadows.ShadowStorageManager
{
    private final Map<String, File> mounted = new HashMap<>();

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener)
    {
        if (!new File(rawPath).isFile())
            throw new IllegalArgumentException("Failed to resolve path: " + rawPath);
        // The key is ignored here. Android uses it to decrypt an encrypted OBB.
        int state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        if (!mounted.containsKey(rawPath)) {
            File folder = new File(RuntimeEnvironment.getApplication().getDir("obb", 0), Integer.toHexString(rawPath.hashCode()));
            folder.mkdirs();
            mounted.put(rawPath, folder);
            state = OnObbStateChangeListener.MOUNTED;
        }
        tell(listener, rawPath, state);
        return true;
    }

    @Implementation
    protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener)
    {
        File folder = mounted.remove(rawPath);
        if (folder != null)
            folder.delete();
        tell(listener, rawPath, folder != null ? OnObbStateChangeListener.UNMOUNTED : OnObbStateChangeListener.ERROR_NOT_MOUNTED);
        return true;
    }

    @Implementation
    protected boolean isObbMounted(String rawPath)
    {
        return mounted.containsKey(rawPath);
    }

    @Implementation
    protected String getMountedObbPath(String rawPath)
    {
        File folder = mounted.get(rawPath);
        return folder != null ? folder.getPath() : null;
    }

    private static void tell(OnObbStateChangeListener listener, String rawPath, int state)
    {
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, state));
    }
}
