/*
 * Receives the result of a permission request: its request code, plus the requested permissions
 * and grant results.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

public interface PermissionListener {
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
