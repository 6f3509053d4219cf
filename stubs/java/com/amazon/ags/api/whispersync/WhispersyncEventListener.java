// Stand-in for Amazon GameCircle's com.amazon.ags.api.whispersync.WhispersyncEventListener.
package com.amazon.ags.api.whispersync;

public interface WhispersyncEventListener {
    void onNewCloudData();
    void onDataUploadedToCloud();
}
