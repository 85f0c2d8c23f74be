// Stand-in for Google Play services' ResultCallback (a host program these machines lack).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
