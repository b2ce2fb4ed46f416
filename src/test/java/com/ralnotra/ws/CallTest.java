package com.ralnotra.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okio.ByteString;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private MainActivity activity;
    private ServiceController<WalkieService> controller;
    private WalkieService service;
    private WalkieTest.Peer peer;

    @Before public void join() throws Exception {
        new WalkieTest().microphone();
        activity = WalkieTest.openChannel("E1001", "4821");
        controller = WalkieTest.join(activity);
        service = controller.get();
    }

    private Notification.Action[] actions() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(71).actions;
    }

    private void fire(Notification.Action action) {
        controller.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 3);
    }

    private String invitedByPeer() throws Exception {
        peer.texts.clear();
        peer.socket.send(new JSONObject().put("type", "call_invite").put("target", service.myId).put("call_id", "").toString());
        Ui.await(() -> Ui.shows(activity, "Accept call"));
        return peer.awaitLast("call_outgoing").getString("call_id");
    }

    @Test public void aCallFromInviteToEndCarriesAudioBothWays() throws Exception {
        peer = new WalkieTest.Peer("E1002", "1357");
        Ui.await(() -> Ui.shows(activity, "Call Ravi Kumar"));
        Ui.click(activity, "Call Ravi Kumar");
        JSONObject incoming = peer.awaitLast("call_incoming");
        String id = incoming.getString("call_id");
        assertEquals("Asha Verma", incoming.getString("name"));
        assertEquals(32, id.length());
        Ui.await(() -> Ui.shows(activity, "Calling · Ravi Kumar"));
        assertTrue(peer.awaitLast("state").getJSONArray("members").getJSONObject(1).getBoolean("private_busy"));

        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        peer.socket.send(new JSONObject().put("type", "call_accept").put("call_id", id).toString());
        Ui.await(() -> service.isPrivateActive() && Ui.shows(activity, "Mute mic") && peer.frames.size() >= 2);
        byte[] sent = peer.frames.get(0);
        assertEquals(id, new String(sent, 0, 32, "US-ASCII"));
        assertArrayEquals(WalkieTest.TONE, Arrays.copyOfRange(sent, 32, sent.length));
        byte[] frame = new byte[32 + 640];
        System.arraycopy(id.getBytes("US-ASCII"), 0, frame, 0, 32);
        System.arraycopy(WalkieTest.TONE, 0, frame, 32, 640);
        for (int i = 0; i < 3; i++) peer.socket.send(ByteString.of(frame));
        Ui.await(() -> played.size() >= 3);
        assertArrayEquals(WalkieTest.TONE, played.get(0));

        Ui.click(activity, "Mute mic");
        assertTrue(service.privateMuted && Ui.shows(activity, "Unmute mic"));
        Ui.click(activity, "End call");
        assertEquals("Call ended", peer.awaitLast("call_ended").getString("reason"));
        Ui.await(() -> service.callId.isEmpty() && Ui.shows(activity, "Call Ravi Kumar"));
        Ui.click(activity, "Leave channel");
        WalkieTest.destroyStopped(activity, controller);
        peer.socket.close(1000, null);
    }

    @Test public void rejectAndTheNotificationsCallActions() throws Exception {
        peer = new WalkieTest.Peer("E1003", "9024");
        invitedByPeer();
        Ui.click(activity, "Reject call");
        assertEquals("Call declined", peer.awaitLast("call_ended").getString("reason"));
        Ui.await(() -> service.callId.isEmpty());

        String id = invitedByPeer();
        Notification.Action[] incoming = actions();
        assertEquals("Accept", incoming[0].title.toString());
        Intent stale = new Intent(shadowOf(incoming[0].actionIntent).getSavedIntent()).putExtra("call_id", "0".repeat(32));
        controller.withIntent(stale).startCommand(0, 3);
        assertEquals("incoming", service.callState);
        fire(incoming[0]);
        assertEquals(id, peer.awaitLast("call_active").getString("call_id"));
        Ui.await(() -> service.isPrivateActive() && "End call".equals(actions()[0].title.toString()));
        fire(actions()[0]);
        peer.awaitLast("call_ended");
        Ui.await(() -> service.callId.isEmpty());
        Ui.click(activity, "Leave channel");
        WalkieTest.destroyStopped(activity, controller);
        peer.socket.close(1000, null);
    }
}
