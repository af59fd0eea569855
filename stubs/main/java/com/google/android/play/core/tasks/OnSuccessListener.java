// Stand-in for Google Play Core's task API: a task's success listener.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T>
{
    void onSuccess(T result);
}
