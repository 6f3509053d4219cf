// Stand-in for Google Play services' com.google.android.gms.games.leaderboard.LeaderboardVariant:
// the time spans and collections OnlineManager asks for.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {

    public static final int TIME_SPAN_DAILY = 0;
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
    public static final int COLLECTION_SOCIAL = 1;
}
