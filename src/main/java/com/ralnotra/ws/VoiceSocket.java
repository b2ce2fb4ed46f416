package com.ralnotra.ws;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/** The walkie-talkie's WebSocket to the portal: JSON text frames for control, binary for PCM. */
final class VoiceSocket {
    interface Listener {
        void text(String data);
        void audio(byte[] data);
        void closed(String reason);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS).build();

    private final Listener listener;
    private volatile WebSocket socket;
    private volatile boolean closing;

    VoiceSocket(Listener listener) { this.listener = listener; }

    void connect(String token) {
        Request request = new Request.Builder().url("wss://ws.workforce-portal.example/api/v1/employee/walkie")
            .header("Authorization", "Bearer " + token).build();
        socket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override public void onMessage(WebSocket webSocket, String text) { listener.text(text); }
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) { listener.audio(bytes.toByteArray()); }
            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                if (!closing) listener.closed(reason);
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (!closing) listener.closed("");
            }
        });
    }

    void command(String type) {
        try {
            event(new JSONObject().put("type", type));
        } catch (JSONException ignored) {
        }
    }

    void event(JSONObject message) {
        WebSocket current = socket;
        if (current != null) current.send(message.toString());
    }

    void audio(byte[] pcm) {
        WebSocket current = socket;
        if (current != null) current.send(ByteString.of(pcm));
    }

    /** A private call's frame: the 32-byte call id, then the PCM. */
    void privateAudio(String callId, byte[] pcm) {
        byte[] id = callId.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[id.length + pcm.length];
        System.arraycopy(id, 0, frame, 0, id.length);
        System.arraycopy(pcm, 0, frame, id.length, pcm.length);
        audio(frame);
    }

    void close(String reason) {
        closing = true;
        WebSocket current = socket;
        if (current != null) current.close(1000, reason);
    }
}
