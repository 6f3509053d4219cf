// Stand-in for Amazon GameCircle's com.amazon.ags.api.leaderboards.GetScoresResponse.
package com.amazon.ags.api.leaderboards;

import java.util.List;

/**
 * Here isError is always false, while GameCircle reports failed requests.
 */
public class GetScoresResponse {

    private final List<Score> scores_;

    public GetScoresResponse(List<Score> scores) {
        scores_ = scores;
    }

    public boolean isError() {
        return false;
    }

    public int getNumScores() {
        return scores_.size();
    }

    public List<Score> getScores() {
        return scores_;
    }
}
