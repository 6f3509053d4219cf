// Stand-in for Amazon GameCircle's com.amazon.ags.api.player.Player.
package com.amazon.ags.api.player;

public class Player {

    private final String playerId_;
    private final String alias_;

    public Player(String playerId, String alias) {
        playerId_ = playerId;
        alias_ = alias;
    }

    public String getPlayerId() {
        return playerId_;
    }

    public String getAlias() {
        return alias_;
    }
}
