// Stand-in for Google Play services' OnCompleteListener (a host program these machines lack).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
