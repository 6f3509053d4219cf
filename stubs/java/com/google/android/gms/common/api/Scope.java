// Stand-in for Google Play services' com.google.android.gms.common.api.Scope: an OAuth scope a
// GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri_;

    public Scope(String uri) {
        uri_ = uri;
    }
}
