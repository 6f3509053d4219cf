// Stand-in for Amazon GameCircle's com.amazon.ags.api.player.PlayerClient: answers the local player.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;

public class PlayerClient {

    private final Player localPlayer_;

    public PlayerClient(Player localPlayer) {
        localPlayer_ = localPlayer;
    }

    /**
     * Always answers the fixed player given at construction, unlike GameCircle, which asks its
     * service.
     */
    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer() {
        return new AGResponseHandle<RequestPlayerResponse>(new RequestPlayerResponse(localPlayer_));
    }
}
