// Stand-in for Amazon GameCircle's com.amazon.ags.api.AGResponseHandle: holds a response that
// setCallback delivers on the main looper.
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T> {

    private final T response_;

    public AGResponseHandle(T response) {
        response_ = response;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(response_);
            }
        });
    }
}
