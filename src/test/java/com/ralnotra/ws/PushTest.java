package com.ralnotra.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private EmployeeMessagingService service;
    private PortalStub portal;
    private String device;

    @Before public void signIn() throws Exception {
        portal = Ui.portal();
        device = "E1001/" + PushNotifications.installationKey(app);
        MainActivity activity = SessionTest.launch();
        SessionTest.signIn(activity, "E1001", "4821");
        Ui.await(() -> portal.devices.containsKey(device));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(EmployeeMessagingService.class).create().get();
    }

    private void push(String code, String notificationId) {
        Bundle data = new Bundle();
        data.putString("employee_code", code);
        data.putString("notification_id", notificationId);
        data.putString("leave_id", "42");
        data.putString("title", "Leave approved");
        data.putString("body", "Your leave on 2 January is approved.");
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test public void signInRegistersTheDeviceWithFirebasesToken() {
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(value -> token[0] = value);
        Ui.await(() -> token[0] != null);
        assertEquals(token[0], portal.devices.get(device));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test public void leaveMessagesPostOnceForTheOwnerOnly() {
        push("E1001", "7");
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getNotification("leave-7", 1);
        assertEquals("pipex_leave", posted.getChannelId());
        assertEquals("Leave approved", shadowOf(posted).getContentTitle().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("leave_notification", open.getAction());
        assertEquals("42", open.getStringExtra("leave_id"));

        notifications.cancelAll();
        push("E1001", "7");
        push("E1002", "8");
        push("E1001", "9x");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("E1001", "10");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void aNewTokenIsReported() {
        service.onNewToken("refreshed-token");
        assertEquals("refreshed-token", portal.devices.get(device));
    }

    @Test public void signOutClearsLeaveNotifications() {
        push("E1001", "11");
        notifications.notify("other", 2, new Notification.Builder(app, "pipex_leave").setSmallIcon(R.drawable.icon).build());
        MainActivity activity = SessionTest.launch();
        Ui.click(activity, "Sign out");
        assertEquals(1, shadowOf(notifications).size());
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        push("E1001", "12");
        assertEquals(1, shadowOf(notifications).size());
    }
}
