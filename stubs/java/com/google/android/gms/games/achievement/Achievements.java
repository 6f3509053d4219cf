// Stand-in for Google Play services' com.google.android.gms.games.achievement.Achievements: keeps
// the unlocked achievements; the achievements screen is an intent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Achievements {

    private final Set<String> unlocked_ = Collections.synchronizedSet(new HashSet<String>());

    public Intent getAchievementsIntent(GoogleApiClient apiClient) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    public void unlock(GoogleApiClient apiClient, String id) {
        unlocked_.add(id);
    }

    /** Stand-in only: whether the achievement was unlocked, for tests. */
    public boolean isUnlocked(String id) {
        return unlocked_.contains(id);
    }
}
