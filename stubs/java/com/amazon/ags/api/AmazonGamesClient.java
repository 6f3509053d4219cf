// Stand-in for Amazon GameCircle's com.amazon.ags.api.AmazonGamesClient: initialize starts a
// session whose clients keep what they are given in memory (the local player, its scores,
// achievements, Whispersync data and the popup position) and reports the service ready on the
// main looper.
package com.amazon.ags.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames {

    private static AmazonGamesClient instance_ = null;
    private static WhispersyncClient whispersyncClient_ = null;

    private final Player localPlayer_ = new Player("amzn1.local", "LocalAlias");
    private final PlayerClient playerClient_ = new PlayerClient(localPlayer_);
    private final LeaderboardsClient leaderboardsClient_ = new LeaderboardsClient(localPlayer_);
    private final AchievementsClient achievementsClient_ = new AchievementsClient();
    private PopUpLocation popUpLocation_ = null;

    public static void initialize(Context context, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        instance_ = new AmazonGamesClient();
        whispersyncClient_ = new WhispersyncClient();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady(instance_);
            }
        });
    }

    public static AmazonGamesClient getInstance() {
        return instance_;
    }

    public static WhispersyncClient getWhispersyncClient() {
        return whispersyncClient_;
    }

    @Override
    public void setPopUpLocation(PopUpLocation location) {
        popUpLocation_ = location;
    }

    /** Stand-in only: the popup position last set, for tests. */
    public PopUpLocation getPopUpLocation() {
        return popUpLocation_;
    }

    @Override
    public LeaderboardsClient getLeaderboardsClient() {
        return leaderboardsClient_;
    }

    @Override
    public AchievementsClient getAchievementsClient() {
        return achievementsClient_;
    }

    public PlayerClient getPlayerClient() {
        return playerClient_;
    }
}
