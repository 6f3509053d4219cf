// Stand-in for Amazon GameCircle's com.amazon.ags.api.AmazonGames: the members OnlineManager calls.
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;

public interface AmazonGames {
    void setPopUpLocation(PopUpLocation location);
    LeaderboardsClient getLeaderboardsClient();
    AchievementsClient getAchievementsClient();
}
