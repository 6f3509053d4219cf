// Stand-in for Google Play services' com.google.android.gms.games.Player.
package com.google.android.gms.games;

/**
 * A plain value class here; in Play services, Player is an interface.
 */
public final class Player {

    private final String playerId_;
    private final String displayName_;

    public Player(String playerId, String displayName) {
        playerId_ = playerId;
        displayName_ = displayName;
    }

    public String getPlayerId() {
        return playerId_;
    }

    public String getDisplayName() {
        return displayName_;
    }
}
