// Stand-in for Firebase Cloud Messaging: with no Google servers here, the device token is a random
// value made once per process and kept, handed out on the main thread as the real one does.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private boolean autoInit = true;
    private String token;

    private FirebaseMessaging() {
    }

    /** Fails while no FirebaseApp is initialised, like the real one. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public synchronized boolean isAutoInitEnabled() { return autoInit; }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        Task<String> task = new Task<>();
        String value = token;
        new Handler(Looper.getMainLooper()).post(() -> task.complete(value));
        return task;
    }
}
