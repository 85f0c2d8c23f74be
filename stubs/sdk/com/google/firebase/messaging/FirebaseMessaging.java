// Stand-in for Firebase Cloud Messaging's client (a push service these machines lack). The registration token is the
// one given to the stand-in with setToken, as the push service would hand it out; until then the token task waits.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private Task<String> token = new Task<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        return token;
    }

    /** The push service's part: it issues this registration token. */
    public synchronized void setToken(String value) {
        if (token.isComplete()) {
            token = new Task<>();
        }
        token.complete(value, null);
    }
}
