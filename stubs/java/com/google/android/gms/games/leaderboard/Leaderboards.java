// Stand-in for Google Play services' com.google.android.gms.games.leaderboard.Leaderboards: keeps
// each player's best submitted score per board in memory and answers pages ranked by score
// (highest first). The social collection holds only the player's own score (no friends here);
// time spans are not told apart. Leaderboard screens are intents.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Play services, where maxResults must lie in 1 to 25, there is no range check here, and
 * forceReload is ignored; each page is fixed at call time and its status is always OK. Tied scores
 * keep the order of each player's first submission and take consecutive ranks. A player-centered
 * page starts at max(0, min(mine - maxResults/2, count - maxResults)): with ten scores, the player
 * at index 7 and maxResults 5, it holds ranks 6 to 10. A player with no score gets an empty page.
 */
public final class Leaderboards {

    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    // board -> player id -> best score
    private final Map<String, Map<String, Long>> boards_ = new HashMap<String, Map<String, Long>>();

    public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public synchronized void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        Player player = Games.Players.getCurrentPlayer(apiClient);
        if (!boards_.containsKey(leaderboardId))
            boards_.put(leaderboardId, new LinkedHashMap<String, Long>());
        Map<String, Long> board = boards_.get(leaderboardId);
        Long best = board.get(player.getPlayerId());
        if (best == null || score > best)
            board.put(player.getPlayerId(), score);
    }

    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient apiClient, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        List<LeaderboardScore> ranked = ranked(apiClient, leaderboardId, leaderboardCollection);
        return page(ranked.subList(0, Math.min(maxResults, ranked.size())));
    }

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient apiClient, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        List<LeaderboardScore> ranked = ranked(apiClient, leaderboardId, leaderboardCollection);
        String me = Games.Players.getCurrentPlayer(apiClient).getPlayerId();
        int mine = 0;
        while (mine < ranked.size() && !ranked.get(mine).getScoreHolder().getPlayerId().equals(me))
            ++mine;
        if (mine == ranked.size())
            return page(new ArrayList<LeaderboardScore>());
        int from = Math.max(0, Math.min(mine - maxResults / 2, ranked.size() - maxResults));
        return page(ranked.subList(from, Math.min(from + maxResults, ranked.size())));
    }

    private synchronized List<LeaderboardScore> ranked(GoogleApiClient apiClient, String leaderboardId, int collection) {
        String me = Games.Players.getCurrentPlayer(apiClient).getPlayerId();
        List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>();
        if (boards_.containsKey(leaderboardId)) {
            for (Map.Entry<String, Long> entry : boards_.get(leaderboardId).entrySet()) {
                if (collection == LeaderboardVariant.COLLECTION_PUBLIC || entry.getKey().equals(me))
                    entries.add(entry);
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
        for (Map.Entry<String, Long> entry : entries)
            ranked.add(new LeaderboardScore(ranked.size() + 1, new Player(entry.getKey(), entry.getKey()), entry.getValue()));
        return ranked;
    }

    private static PendingResult<LoadScoresResult> page(final List<LeaderboardScore> scores) {
        final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(new ArrayList<LeaderboardScore>(scores));
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
            @Override
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            @Override
            public LeaderboardScoreBuffer getScores() {
                return buffer;
            }
        });
    }
}
