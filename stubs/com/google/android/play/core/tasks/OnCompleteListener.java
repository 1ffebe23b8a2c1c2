// Stand-in for Play Core's task listener (the old Play Core library is not served).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
