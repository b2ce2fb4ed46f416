// Stand-in for Firebase's FirebaseApp: the served AAR needs Google Play services, which these
// machines lack. It holds only the members the app calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        if (instance != null) apps.add(instance);
        return apps;
    }

    /** Creates the one default app; a second call is refused, as only one can exist per process. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance != null) throw new IllegalStateException("FirebaseApp already exists");
        instance = new FirebaseApp();
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return instance;
    }
}
