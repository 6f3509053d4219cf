// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: holds a
// result that await() returns and setResultCallback delivers on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result_;

    public PendingResult(R result) {
        result_ = result;
    }

    public R await() {
        return result_;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result_);
            }
        });
    }
}
