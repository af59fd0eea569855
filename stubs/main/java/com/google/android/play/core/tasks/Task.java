// Stand-in for Google Play Core's task: a finished result or failure,
// whose listeners are called on the main thread, as Play's are.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T>
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final T result;
    public final RuntimeException failure;

    public Task(T result, RuntimeException failure)
    {
        this.result = result;
        this.failure = failure;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener)
    {
        handler.post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<T> listener)
    {
        if (failure == null) {
            handler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    /**
     * This throws the failure itself, where Play Core wraps it in a RuntimeExecutionException.
     */
    public T getResult()
    {
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
