/*
 * Receives Firebase messaging callbacks and passes each message's data map, and each refreshed
 * token, to PushNotifications, with this service as context.
 */
package com.ralnotra.ws;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Forwards Firebase messages and token refreshes to PushNotifications. */
public final class EmployeeMessagingService extends FirebaseMessagingService {
  @Override public void onMessageReceived(RemoteMessage message) {
    PushNotifications.receive(this, message.getData());
  }

  @Override public void onNewToken(String token) { PushNotifications.refreshToken(this, token); }
}
