// Stand-in for Amazon GameCircle's com.amazon.ags.api.AmazonGamesFeature.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements, Leaderboards, Whispersync
}
