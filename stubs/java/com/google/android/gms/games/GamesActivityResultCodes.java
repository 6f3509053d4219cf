// Stand-in for Google Play services' com.google.android.gms.games.GamesActivityResultCodes: the
// result a games screen gives when the client must reconnect.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
