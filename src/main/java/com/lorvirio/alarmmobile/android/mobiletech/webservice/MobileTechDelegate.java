package com.lorvirio.alarmmobile.android.mobiletech.webservice;

import android.os.Bundle;

/**
 * Receives the updates and server errors that {@link com.lorvirio.alarmmobile.android.mobiletech.MobileTech} hands
 * out to its delegates.
 */
public interface MobileTechDelegate {
    boolean isUpdateRelevant(String serviceTag);

    <T> void handleUpdate(T updatedObject, Bundle extras);

    void handleServerError();
}
