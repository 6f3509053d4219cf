// Stand-in for Google Play services' com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer.
package com.google.android.gms.games.leaderboard;

import java.util.List;

/**
 * There is no release() here, unlike the Play services data buffer.
 */
public final class LeaderboardScoreBuffer {

    private final List<LeaderboardScore> scores_;

    LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        scores_ = scores;
    }

    public int getCount() {
        return scores_.size();
    }

    public LeaderboardScore get(int position) {
        return scores_.get(position);
    }
}
