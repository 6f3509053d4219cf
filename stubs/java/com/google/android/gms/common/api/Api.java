// Stand-in for Google Play services' com.google.android.gms.common.api.Api: an API a
// GoogleApiClient is built with, known by its name.
package com.google.android.gms.common.api;

public final class Api {

    private final String name_;

    public Api(String name) {
        name_ = name;
    }
}
