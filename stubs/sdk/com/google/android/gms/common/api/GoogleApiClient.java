// Stand-in for Google Play services' GoogleApiClient (a host program these machines lack): here the services are
// always reachable, so connect() succeeds and the callbacks hear of it on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private boolean connected;
    private boolean connecting;

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Only stores the callback, even when the client is already connected; the Play services
     * client then calls onConnected on it at once.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!failedListeners.contains(listener)) {
            failedListeners.add(listener);
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The API is ignored, so build() accepts a builder with no API, while the Play services
         * builder keeps each API and its build() throws when none was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient();
            for (ConnectionCallbacks callback : callbacks) {
                client.registerConnectionCallbacks(callback);
            }
            for (OnConnectionFailedListener listener : failedListeners) {
                client.registerConnectionFailedListener(listener);
            }
            return client;
        }
    }
}
