// Stand-in for Google Play services' com.google.android.gms.games.leaderboard.LeaderboardScore:
// one ranked row of a leaderboard page.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/**
 * A plain value class here; in Play services, LeaderboardScore is an interface whose data comes
 * from the service.
 */
public final class LeaderboardScore {

    private final long rank_;
    private final Player scoreHolder_;
    private final long rawScore_;

    LeaderboardScore(long rank, Player scoreHolder, long rawScore) {
        rank_ = rank;
        scoreHolder_ = scoreHolder;
        rawScore_ = rawScore;
    }

    public long getRank() {
        return rank_;
    }

    public Player getScoreHolder() {
        return scoreHolder_;
    }

    public String getScoreHolderDisplayName() {
        return scoreHolder_.getDisplayName();
    }

    public long getRawScore() {
        return rawScore_;
    }
}
