// Stand-in for Amazon GameCircle's com.amazon.ags.api.AmazonGamesCallback.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);
    void onServiceReady(AmazonGamesClient amazonGamesClient);
}
