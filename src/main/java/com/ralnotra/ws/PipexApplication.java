/*
 * Sets up push notifications from saved settings when the application process starts.
 */
package com.ralnotra.ws;

import android.app.Application;

public final class PipexApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PushNotifications.initialize(this);
    }
}
