/*
 * Looks up the fragment in a container view that each subclass names through
 * getFragmentContainerId. Any exception from the support fragment manager's lookup is rethrown as
 * a RuntimeException.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public abstract class BaseFragmentActivity extends AppCompatActivity {
    public abstract int getFragmentContainerId();


    public Fragment getActiveContentFragment() {
        return getFragmentById(getFragmentContainerId());
    }

    public Fragment getFragmentById(int id) {
        try {
            return getSupportFragmentManager().findFragmentById(id);
        } catch (Exception exception) {
            throw new RuntimeException("BaseFragmentActivity didn't contain Fragment");
        }
    }
}
