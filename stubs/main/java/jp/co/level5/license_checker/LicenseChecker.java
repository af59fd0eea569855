// Stand-in for the maker's client of its licence server, which can't be had here:
// it always refuses. No setting, start or call makes it allow.
package jp.co.level5.license_checker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    public interface Callback
    {
        void onAllow(int result);

        void onDontAllow(int result);

        void onError(int result);
    }

    public final Handler handler;

    public Callback callback = null;

    public LicenseChecker(Context context, String publicKey, byte[] salt)
    {
        handler = new Handler(context.getMainLooper());
    }

    public void setOption(boolean option)
    {
    }

    // The server's answer comes later, on the main thread: always "don't allow"
    public void start(Callback cb)
    {
        callback = cb;
        handler.post(new Runnable() {
            public void run()
            {
                if (callback != null) {
                    callback.onDontAllow(0);
                }
            }
        });
    }

    public void destroy()
    {
        callback = null;
    }
}
