// Stand-in for Amazon GameCircle's com.amazon.ags.api.achievements.AchievementsClient: keeps each
// achievement's progress and counts the achievements overlays shown.
package com.amazon.ags.api.achievements;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {

    private final Map<String, Float> progress_ = new HashMap<String, Float>();
    private int overlaysShown_ = 0;

    public void updateProgress(String achievementId, float percentComplete) {
        progress_.put(achievementId, percentComplete);
    }

    public void showAchievementsOverlay() {
        ++overlaysShown_;
    }

    /** Stand-in only: the progress last set (null when never set), for tests. */
    public Float getProgress(String achievementId) {
        return progress_.get(achievementId);
    }

    /** Stand-in only: how many achievements overlays were shown, for tests. */
    public int getOverlaysShown() {
        return overlaysShown_;
    }
}
