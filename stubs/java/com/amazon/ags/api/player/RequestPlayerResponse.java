// Stand-in for Amazon GameCircle's com.amazon.ags.api.player.RequestPlayerResponse.
package com.amazon.ags.api.player;

public class RequestPlayerResponse {

    private final Player player_;

    public RequestPlayerResponse(Player player) {
        player_ = player;
    }

    /**
     * Here an error means only a null player, unlike GameCircle, where the service reports
     * failures.
     */
    public boolean isError() {
        return player_ == null;
    }

    public Player getPlayer() {
        return player_;
    }
}
