// Stand-in for Google Play services' com.google.android.gms.games.Players: the signed-in player
// of a client, named after its account.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {

    public Player getCurrentPlayer(GoogleApiClient apiClient) {
        String accountName = apiClient.getSignedInAccountName();
        return accountName == null ? null : new Player(accountName, accountName);
    }
}
