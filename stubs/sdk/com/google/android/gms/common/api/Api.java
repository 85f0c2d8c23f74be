// Stand-in for Google Play services' Api (a host program these machines lack): names an API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}
