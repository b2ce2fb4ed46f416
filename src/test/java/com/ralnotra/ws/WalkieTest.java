package com.ralnotra.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class WalkieTest {
    /** 20 ms of a loud square wave, as the microphone gives it. */
    static final byte[] TONE = new byte[640];

    static {
        for (int i = 0; i < TONE.length; i += 2) TONE[i + 1] = (byte) ((i / 40) % 2 == 0 ? 0x30 : 0xd0);
    }

    /** The second member: a plain WebSocket client of the stand-in's relay. */
    static final class Peer extends WebSocketListener {
        private static final OkHttpClient CLIENT = new OkHttpClient();
        final List<JSONObject> texts = Collections.synchronizedList(new ArrayList<>());
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        final WebSocket socket;

        Peer(String code, String pin) throws Exception {
            String body = new JSONObject().put("code", code).put("pin", pin).toString();
            try (Response login = CLIENT.newCall(new Request.Builder().url("https://ws.workforce-portal.example/api/v1/employee/login")
                .post(RequestBody.create(body, MediaType.get("application/json"))).build()).execute()) {
                String token = new JSONObject(login.body().string()).getString("token");
                socket = CLIENT.newWebSocket(new Request.Builder().url("wss://ws.workforce-portal.example/api/v1/employee/walkie")
                    .header("Authorization", "Bearer " + token).build(), this);
            }
            send("private_ready");
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                texts.add(new JSONObject(text));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) { frames.add(bytes.toByteArray()); }

        void send(String type) { socket.send("{\"type\":\"" + type + "\"}"); }

        JSONObject awaitLast(String type) {
            JSONObject[] found = new JSONObject[1];
            Ui.await(() -> {
                synchronized (texts) {
                    for (JSONObject text : texts) if (type.equals(text.optString("type"))) found[0] = text;
                }
                return found[0] != null;
            });
            return found[0];
        }
    }

    @Before public void microphone() throws Exception {
        Ui.portal();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                System.arraycopy(TONE, 0, data, offset, Math.min(size, TONE.length));
                return Math.min(size, TONE.length);
            }
        });
    }

    static MainActivity openChannel(String code, String pin) {
        MainActivity activity = SessionTest.launch();
        SessionTest.signIn(activity, code, pin);
        Ui.await(() -> Ui.shows(activity, "Walkie-talkie channel"));
        Ui.click(activity, "Walkie-talkie channel");
        return activity;
    }

    /** The host's part: it starts the service that the app asked for. */
    static ServiceController<WalkieService> startRequested(MainActivity activity) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<WalkieService> controller = Robolectric.buildService(WalkieService.class, intent).create().startCommand(0, 1);
        Ui.await(() -> controller.get().joined && Ui.shows(activity, "Hold to talk"));
        return controller;
    }

    static ServiceController<WalkieService> join(MainActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ui.click(activity, "Join channel");
        return startRequested(activity);
    }

    /** The host's part of stopSelf. */
    static void destroyStopped(MainActivity activity, ServiceController<WalkieService> controller) {
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        Ui.await(() -> Ui.shows(activity, "Join channel"));
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        Ui.await(() -> true);
    }

    @Test public void joinTalkHearBusyAndLeave() throws Exception {
        MainActivity activity = openChannel("E1001", "4821");
        Ui.click(activity, "Join channel");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        ServiceController<WalkieService> controller = startRequested(activity);
        WalkieService service = controller.get();
        Peer peer = new Peer("E1002", "1357");
        Ui.await(() -> Ui.shows(activity, "Asha Verma\nRavi Kumar"));

        View talk = Ui.find(activity, "Hold to talk");
        touch(talk, MotionEvent.ACTION_DOWN);
        Ui.await(() -> peer.frames.size() >= 3 && service.currentAudioLevel() > 0);
        assertTrue(service.isTransmitting());
        assertArrayEquals(TONE, peer.frames.get(0));
        assertEquals("Asha Verma", peer.awaitLast("state").getJSONObject("speaker").getString("name"));
        touch(talk, MotionEvent.ACTION_UP);
        Ui.await(() -> !service.isTransmitting() && WalkieService.lastStatus.equals("Channel ready · hold Talk to speak"));

        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        peer.send("claim");
        peer.awaitLast("granted");
        Ui.await(() -> WalkieService.lastStatus.equals("Ravi Kumar is talking"));
        for (int i = 0; i < 3; i++) peer.socket.send(ByteString.of(TONE));
        Ui.await(() -> played.size() >= 3);
        assertArrayEquals(TONE, played.get(0));

        touch(talk, MotionEvent.ACTION_DOWN);
        Ui.await(() -> Ui.shows(activity, "Channel busy · Ravi Kumar is talking"));
        touch(talk, MotionEvent.ACTION_UP);

        Ui.click(activity, "Mute channel");
        assertTrue(service.muted);
        Ui.click(activity, "Speaker on");
        assertTrue(!service.speakerOn);
        Ui.click(activity, "Leave channel");
        destroyStopped(activity, controller);
        assertEquals("Not joined", WalkieService.lastStatus);
        Ui.await(() -> peer.awaitLast("state").optJSONArray("members").length() == 1);
        peer.socket.close(1000, null);
    }

    @Test public void theNotificationLeavesAndALostConnectionEndsTheChannel() throws Exception {
        MainActivity activity = openChannel("E1003", "9024");
        ServiceController<WalkieService> controller = join(activity);
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(71);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(Ui.shows(Robolectric.buildActivity(MainActivity.class, open).setup().get(), "Hold to talk"));
        assertEquals("Leave", shown.actions[0].title.toString());
        controller.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        destroyStopped(activity, controller);

        ServiceController<WalkieService> again = join(activity);
        Ui.restartPortal();
        Ui.await(() -> WalkieService.lastStatus.equals("Disconnected. Rejoin the channel."));
        destroyStopped(activity, again);
    }
}
