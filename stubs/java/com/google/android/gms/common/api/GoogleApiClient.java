// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: only the
// members GameHelper and OnlineManager call. connect() signs in the local player (the account
// name, "Local Player" unless set) and reports it on the main looper; disconnect() signs out.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final ConnectionCallbacks callbacks_;
        private String accountName_ = "Local Player";

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            callbacks_ = callbacks;
        }

        // the local player needs no API or scope to be asked for
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            accountName_ = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks_, accountName_);
        }
    }

    private final ConnectionCallbacks callbacks_;
    private final String accountName_;
    private volatile boolean connected_ = false;

    private GoogleApiClient(ConnectionCallbacks callbacks, String accountName) {
        callbacks_ = callbacks;
        accountName_ = accountName;
    }

    public void connect() {
        if (connected_)
            return;
        connected_ = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callbacks_ != null)
                    callbacks_.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected_ = false;
    }

    public boolean isConnected() {
        return connected_;
    }

    /** Stand-in only: the signed-in account (null when signed out), read by the games stand-in. */
    public String getSignedInAccountName() {
        return connected_ ? accountName_ : null;
    }
}
