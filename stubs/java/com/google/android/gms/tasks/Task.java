// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an operation
// of the sign-in stand-in. Those operations finish at once, so a Task is always complete here;
// listeners are still called later, on the main thread, like the real one does.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result, or null when the task failed. */
    public abstract TResult getResult();

    /** Why the task failed, or null when it succeeded. */
    public abstract Exception getException();

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * The activity is ignored; the real Task drops the listener when that activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }
}
