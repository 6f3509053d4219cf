// Stand-in for Amazon GameCircle's com.amazon.ags.constants.LeaderboardFilter.
package com.amazon.ags.constants;

public enum LeaderboardFilter {
    GLOBAL_ALL_TIME, FRIENDS_ALL_TIME
}
