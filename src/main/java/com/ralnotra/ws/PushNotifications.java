/*
 * Keeps push-notification state in one private preferences file, brings up Firebase from stored
 * options, and shows leave-request notifications. configure saves the options and owner, runs
 * initialize, then fetches a token. Because PipexApplication calls initialize at startup, a later
 * launch reuses the saved options. refreshToken reports a new token for the stored owner. clear
 * signs the device out of notifications. receive shows each notification only for the stored
 * owner, and each notification id once.
 */
package com.ralnotra.ws;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PushNotifications {
    /**
     * All methods share this file under the keys firebase-options, owner, device-token,
     * installation-key and delivered-<id>.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("employee-notifications", Context.MODE_PRIVATE);
    }

    static void initialize(Context context) {
        // Any failure, such as a key missing from the stored JSON, ends initialization quietly.
        try {
            String raw = prefs(context).getString("firebase-options", "");
            // Empty means configure has never stored options, so Firebase is not touched.
            if (raw.isEmpty()) {
                return;
            }
            JSONObject options = new JSONObject(raw);
            // Firebase is set up only when no app exists yet; if one already exists, the stored
            // options are not applied again in this process.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setProjectId(options.getString("project_id"))
                    .setGcmSenderId(options.getString("sender_id"))
                    .setApplicationId(options.getString("application_id"))
                    .setApiKey(options.getString("api_key"))
                    .build());
            }
            // Auto-init stays on only while an owner is stored; clear turns it off.
            FirebaseMessaging.getInstance().setAutoInitEnabled(!prefs(context).getString("owner", "").isEmpty());
        } catch (Exception ignored) {
        }
    }

    static void configure(Context context, JSONObject firebaseOptions, String owner, Consumer<String> persistToken) {
        // apply writes to disk in the background but updates the preferences in memory at once, so
        // initialize below reads the new values.
        prefs(context).edit()
            .putString("firebase-options", firebaseOptions.toString())
            .putString("owner", owner)
            .apply();
        initialize(context);
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                prefs(context).edit().putString("device-token", token).apply();
                // The token arrives later. If clear or another configure changed the owner in
                // between, the token is still stored but not handed to the old owner's callback.
                if (owner.equals(prefs(context).getString("owner", ""))) {
                    persistToken.accept(token);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * synchronized so two first calls cannot create two different keys, and commit writes the key
     * before it is returned. 32 random bytes become 64 hex characters; the & 0xff turns byte -1
     * into "ff" rather than a sign-extended value.
     */
    static synchronized String installationKey(Context context) {
        String value = prefs(context).getString("installation-key", "");
        if (value.isEmpty()) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            value = builder.toString();
            prefs(context).edit().putString("installation-key", value).commit();
        }
        return value;
    }

    /**
     * The token is stored before the owner check, so token() returns it even when no owner is
     * signed in. The POST blocks for up to 4s to connect and 4s to read, so call this off the main
     * thread.
     */
    static void refreshToken(Context context, String token) {
        prefs(context).edit().putString("device-token", token).apply();
        String owner = prefs(context).getString("owner", "");
        if (owner.isEmpty()) return;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL("https://ws.workforce-portal.example/api/v1/employee/push-device/refresh").openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            JSONObject body = new JSONObject()
                .put("token", token)
                .put("code", owner)
                .put("installation_key", installationKey(context));
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Sends the request and waits for the status; the result is not checked, failures are
            // ignored, and there is no retry.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String token(Context context) {
        return prefs(context).getString("device-token", "");
    }

    /**
     * Only the owner is removed; the token, Firebase options and installation key stay. Only
     * notifications whose tag starts with "leave-", the prefix receive uses, are cancelled.
     */
    static void clear(Context context) {
        prefs(context).edit().remove("owner").apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getTag() != null && notification.getTag().startsWith("leave-")) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
        try {
            // FirebaseMessaging is used only if a Firebase app exists.
            if (!FirebaseApp.getApps(context).isEmpty()) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            }
        } catch (Exception ignored) {
        }
    }

    static void receive(Context context, Map<String, String> data) {
        String owner = prefs(context).getString("owner", "");
        // The message is dropped unless an owner is stored and the payload's employee_code equals
        // it.
        if (owner.isEmpty() || !owner.equals(data.get("employee_code"))) return;
        String notificationId = data.get("notification_id");
        String leaveId = data.get("leave_id");
        // Both ids must be 1 to 18 digits. "42" passes; null, "", "4a" and a 19-digit value are
        // dropped.
        if (notificationId == null || !notificationId.matches("[0-9]{1,18}") || leaveId == null || !leaveId.matches("[0-9]{1,18}")) return;
        // From Android 13 on, a missing notification permission ends the call before the delivered
        // flag is set, so the same id can still show once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with this id is allowed, so this runs on every
        // message.
        manager.createNotificationChannel(new NotificationChannel("pipex_leave", "Leave request updates", NotificationManager.IMPORTANCE_DEFAULT));
        // An id that has been shown stays flagged in preferences, so a repeated message with that
        // id is dropped.
        if (prefs(context).getBoolean("delivered-" + notificationId, false)) return;
        Intent open = new Intent(context, MainActivity.class)
            .setAction("leave_notification")
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("leave_id", leaveId)
            .putExtra("notification_id", notificationId)
            .putExtra("employee_code", owner);
        // The request code comes from the notification id, so different notifications keep
        // separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras when an id
        // repeats.
        PendingIntent intent = PendingIntent.getActivity(context, notificationId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Looks up the icon by name at run time; the lookup returns 0 when no such drawable
        // exists.
        int icon = context.getResources().getIdentifier("notification_bell", "drawable", context.getPackageName());
        Notification notification = new Notification.Builder(context, "pipex_leave")
            .setSmallIcon(icon)
            .setContentTitle(data.get("title"))
            .setContentText(data.get("body"))
            .setStyle(new Notification.BigTextStyle().bigText(data.get("body")))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_STATUS)
            .build();
        // The tag carries the notification id and the numeric id is always 1, so the tag alone
        // tells notifications apart.
        manager.notify("leave-" + notificationId, 1, notification);
        // The flag is set only after notify, so a message that fails to post before this point is
        // not marked as delivered.
        prefs(context).edit().putBoolean("delivered-" + notificationId, true).apply();
    }
}
