// Stand-in for Google Play services' com.google.android.gms.common.api.Status: a status code.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode_;

    public Status(int statusCode) {
        statusCode_ = statusCode;
    }

    public int getStatusCode() {
        return statusCode_;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
