// Stand-in for Amazon GameCircle's com.amazon.ags.api.leaderboards.LeaderboardsClient: keeps every
// score the local player submits per board and answers them ranked by score (highest first),
// whatever the filter; records the leaderboard overlays shown ("" for all leaderboards).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {

    private final Player localPlayer_;
    private final Map<String, List<Long>> boards_ = new HashMap<String, List<Long>>();
    private final List<String> overlaysShown_ = new ArrayList<String>();

    public LeaderboardsClient(Player localPlayer) {
        localPlayer_ = localPlayer;
    }

    public void submitScore(String leaderboardId, long score) {
        if (!boards_.containsKey(leaderboardId))
            boards_.put(leaderboardId, new ArrayList<Long>());
        boards_.get(leaderboardId).add(score);
    }

    public AGResponseHandle<GetScoresResponse> getScores(String leaderboardId, LeaderboardFilter filter) {
        List<Long> values = new ArrayList<Long>();
        if (boards_.containsKey(leaderboardId))
            values.addAll(boards_.get(leaderboardId));
        Collections.sort(values, Collections.reverseOrder());
        List<Score> scores = new ArrayList<Score>();
        for (long value : values)
            scores.add(new Score(localPlayer_, value, scores.size() + 1));
        return new AGResponseHandle<GetScoresResponse>(new GetScoresResponse(scores));
    }

    public void showLeaderboardOverlay(String leaderboardId) {
        overlaysShown_.add(leaderboardId);
    }

    public void showLeaderboardsOverlay() {
        overlaysShown_.add("");
    }

    /** Stand-in only: the leaderboard overlays shown, for tests. */
    public List<String> getOverlaysShown() {
        return overlaysShown_;
    }
}
