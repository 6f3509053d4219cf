// Stand-in for Amazon GameCircle's com.amazon.ags.api.whispersync.WhispersyncClient: synchronize
// uploads the strings changed here and tells the listener on the main looper;
// receiveCloudValue stands for another device's upload reaching this one.
package com.amazon.ags.api.whispersync;

import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

public class WhispersyncClient {

    private final GameDataMap gameData_ = new GameDataMap();
    private WhispersyncEventListener listener_ = null;

    public GameDataMap getGameData() {
        return gameData_;
    }

    public void setWhispersyncEventListener(WhispersyncEventListener listener) {
        listener_ = listener;
    }

    public void synchronize() {
        boolean uploaded = false;
        synchronized (gameData_) {
            for (SyncableDeveloperString string : gameData_.strings_.values())
                uploaded |= string.upload();
        }
        if (uploaded)
            tellListener(true);
    }

    public void flush() {
        // the local data is kept in memory already
    }

    /** Stand-in only: a value another device uploaded for this name. */
    public void receiveCloudValue(String name, String value) {
        gameData_.getDeveloperString(name).receiveCloudValue(value);
        tellListener(false);
    }

    private void tellListener(final boolean uploaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener_ == null)
                    return;
                if (uploaded)
                    listener_.onDataUploadedToCloud();
                else
                    listener_.onNewCloudData();
            }
        });
    }
}
