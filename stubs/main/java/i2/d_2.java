// Stand-in for Google Play's task (obfuscated names): a finished result or failure,
// whose listeners are called on the main thread, as Play's are.
package i2;

import android.os.Handler;
import android.os.Looper;

public final class d_2<T>
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final T result;
    public final RuntimeException failure;

    public d_2(T result, RuntimeException failure)
    {
        this.result = result;
        this.failure = failure;
    }

    // addOnCompleteListener
    public d_2<T> b(final c_2<T> listener)
    {
        handler.post(() -> listener.a(this));
        return this;
    }

    // addOnSuccessListener
    public d_2<T> e(final e_2<T> listener)
    {
        if (failure == null) {
            handler.post(() -> listener.c(result));
        }
        return this;
    }

    // getResult
    public T h()
    {
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
