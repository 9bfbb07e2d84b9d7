// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener: told when a Task is done.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
