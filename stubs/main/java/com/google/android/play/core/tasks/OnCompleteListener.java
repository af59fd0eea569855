// Stand-in for Google Play Core's task API: a task's complete listener.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T>
{
    void onComplete(Task<T> task);
}
