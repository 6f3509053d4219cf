// Stand-in for Amazon GameCircle's com.amazon.ags.api.whispersync.GameDataMap: keeps developer
// strings by name.
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameDataMap {

    final Map<String, SyncableDeveloperString> strings_ = new LinkedHashMap<String, SyncableDeveloperString>();

    public synchronized SyncableDeveloperString getDeveloperString(String name) {
        if (!strings_.containsKey(name))
            strings_.put(name, new SyncableDeveloperString());
        return strings_.get(name);
    }
}
