// Stand-in for Google Play services' com.google.android.gms.games.Games: only the members
// OnlineManager and GameHelper call. The service parts keep what they are given in memory.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {

    public static final Api API = new Api("Games.API");

    public static final Players Players = new Players();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Snapshots Snapshots = new Snapshots();

    private static int gravityForPopups_ = 0;

    public static void setGravityForPopups(GoogleApiClient apiClient, int gravity) {
        gravityForPopups_ = gravity;
    }

    /** Stand-in only: the gravity last set, for tests. */
    public static int getGravityForPopups() {
        return gravityForPopups_;
    }

    public static PendingResult<Status> signOut(GoogleApiClient apiClient) {
        return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
    }
}
