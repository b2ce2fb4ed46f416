/*
 * Runs a foreground walkie-talkie session: onStartCommand takes audio focus, a wake lock, a 16 kHz
 * mono PCM AudioTrack and a playback thread, then connects a VoiceSocket with the join token.
 * Server JSON arrives through text and is applied on the main thread. There, push-to-talk claims,
 * grants and releases, and private-call invites, activation and endings, change shared state such
 * as callId, callState, pressed and transmitting. Incoming frames from audio are filtered and
 * queued for the playback thread. capture runs a recorder thread that sends 640-byte frames until
 * the press, session or generation counter changes, and onDestroy tears everything down and
 * restores the saved audio mode and speaker setting.
 */
package com.ralnotra.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * text and closed repost their work to the main handler, so state changes from server messages
 * happen on the main thread; audio does its filtering on whatever thread calls it and only hands
 * frames to the queue.
 */
public class WalkieService extends Service implements VoiceSocket.Listener {
    /**
     * Called from update, fail and onDestroy after status or state changes, so a screen can
     * re-read the public fields.
     */
    public interface Observer { void changed(); }

    /**
     * Pairs PCM bytes with their session: empty for the shared channel, the call id for private
     * audio. The playback thread drops a packet whose session no longer equals callId.
     */
    private static final class AudioPacket {
        final byte[] data;
        final String session;
        AudioPacket(byte[] data, String session) { this.data = data; this.session = session; }
    }

    /**
     * Set in onCreate and cleared in onDestroy; lastStatus is static so the last message stays
     * readable after the instance is gone.
     */
    public static volatile WalkieService current;
    public static volatile String lastStatus = "Not joined";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds at most 24 packets; with 640-byte frames of 16 kHz 16-bit mono that is 24 × 20 ms =
     * 480 ms of queued audio. audio drops the oldest packet when it is full.
     */
    private final BlockingQueue<AudioPacket> playback = new ArrayBlockingQueue<>(24);
    /**
     * captureLock makes each capture thread wait until the previous one has released its recorder;
     * playerLock keeps writes apart from the flush in resetPlayback and the release in onDestroy.
     */
    private final Object captureLock = new Object();
    private final Object playerLock = new Object();
    private VoiceSocket socket;
    private volatile AudioTrack player;
    private volatile AudioRecord recorder;
    private AudioManager manager;
    private ToneGenerator tones;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private PowerManager.WakeLock wake;
    private AudioFocusRequest focus;
    public Observer observer;
    /**
     * pressed means Talk is held or a private call is active, and transmitting means a capture has
     * started; the capture and playback threads both read these flags.
     */
    private volatile boolean pressed;
    private volatile boolean transmitting;
    private volatile boolean alive;
    private volatile boolean focusGranted;
    public boolean joined;

    public String token = "", name = "", code = "", members = "", speaker = "";
    public boolean speakerOn = true, muted;
    public JSONArray onlineMembers = new JSONArray();
    public volatile String callId = "", callState = "", callName = "";
    public volatile boolean privateMuted;
    public long callStarted;
    public int myId;
    public boolean privateAllowed;
    /**
     * Bumped by every stop, leave and new capture. A capture thread keeps running only while its
     * own generation still matches, so a stale thread stops even if pressed becomes true again.
     */
    private volatile long captureGeneration;
    /**
     * Level 0–100 of the last frame sent or received, with the elapsedRealtime time it was
     * measured.
     */
    private volatile int audioLevel;
    private volatile long audioLevelAt;
    /**
     * Captured at join and put back in onDestroy.
     */
    private boolean previousSpeaker;
    private int previousMode;

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onCreate() { super.onCreate(); current = this; }

    /**
     * Dispatches on the action. A null intent or leave stops the service. call_accept and call_end
     * from notification buttons act only on the current call. Any other intent starts a session
     * unless one is already alive.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || "leave".equals(intent.getAction())) {
            lastStatus = "Not joined"; stopSelf(); return START_NOT_STICKY;
        }
        if ("call_accept".equals(intent.getAction()) || "call_end".equals(intent.getAction())) {
            // Comparing the call_id extra with callId keeps a button from an earlier call from
            // acting on a later one.
            if (alive && !callId.isEmpty() && callId.equals(intent.getStringExtra("call_id"))) {
                if ("call_accept".equals(intent.getAction())) acceptCall();
                else endPrivateCall();
            }
            // With no live session there is nothing to keep the service running, so it is stopped
            // again.
            if (!alive) stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while alive is ignored, so the token, name and code of the first join
        // stay in use.
        if (alive) return START_NOT_STICKY;
        token = intent.getStringExtra("token"); name = intent.getStringExtra("name"); code = intent.getStringExtra("code");
        // Without a token there is nothing to join, so the service stops before posting a
        // notification or opening audio.
        if (token == null || token.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "pipex_voice", "Relay Team live audio", NotificationManager.IMPORTANCE_LOW));
            // On Q and later the foreground type declares both playback and microphone use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(71, notification("Joining Relay Team…"),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(71, notification("Joining Relay Team…"));
            // alive turns true before any resource exists, so a failure below reaches fail, and
            // onDestroy then releases whatever was created.
            alive = true; lastStatus = "Joining Relay Team…";
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "RelayWS:Walkie");
            // The lock expires after 12 × 60 × 60 × 1000 = 43,200,000 ms even if it is never
            // released.
            wake.acquire(12 * 60 * 60 * 1000L);
            manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            previousMode = manager.getMode(); previousSpeaker = manager.isSpeakerphoneOn();
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            // The listener runs on main. Any change other than a full gain, including transient
            // loss and ducking, counts as lost focus: a private call is ended, the talk turn
            // released and queued audio dropped.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes).setOnAudioFocusChangeListener(change -> {
                        if (!alive) return;
                        focusGranted = change == AudioManager.AUDIOFOCUS_GAIN;
                        if (!focusGranted) {
                            if (!callId.isEmpty()) endPrivateCall();
                            releaseTalk(); playback.clear();
                            lastStatus = "Audio paused by another app or call";
                        } else lastStatus = "Connected to Relay Team";
                        update();
                    }, main).build();
            focusGranted = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            // A refused request aborts the join through the catch below.
            if (!focusGranted) throw new IllegalStateException("Audio is in use");
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION); manager.setSpeakerphoneOn(true);
            // Volume 25 on the 0–100 ToneGenerator scale, for the short talk and release beeps.
            tones = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 25);
            // The buffer is at least 2560 bytes, which is 1280 samples or 80 ms of 16 kHz 16-bit
            // mono.
            int min = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            player = new AudioTrack.Builder().setAudioAttributes(attributes)
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(Math.max(min, 2560)).build();
            if (player.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Audio unavailable");
            player.play();
            // Polling with a 500 ms timeout rechecks alive at least twice a second, so the loop
            // exits soon after leave. A packet plays only if its session equals callId, focus is
            // held, and, outside an active private call, the user is neither muted nor
            // transmitting; the rest are dropped.
            new Thread(() -> {
                try {
                    while (alive) {
                        AudioPacket packet = playback.poll(500, TimeUnit.MILLISECONDS);
                        synchronized (playerLock) {
                            if (alive && packet != null && packet.session.equals(callId)
                                    && (!muted || isPrivateActive())
                                    && (!transmitting || isPrivateActive()) && focusGranted && player != null) {
                                player.write(packet.data, 0, packet.data.length, AudioTrack.WRITE_BLOCKING);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The failure is reported on main and only while still alive, so a thread
                    // ending during teardown does not overwrite the status.
                    if (alive) main.post(() -> { if (alive) fail("Audio playback stopped. Rejoin the channel."); });
                }
            }, "RelayVoicePlayback").start();
            // The socket is created last, so server messages can only arrive once the player and
            // playback thread exist.
            socket = new VoiceSocket(this); socket.connect(token); update();
        } catch (Exception e) { fail("Could not start audio. Check microphone permission and try Join again."); }
        return START_NOT_STICKY;
    }

    /**
     * Title and actions follow the call state: no call shows Leave, an incoming call shows Accept
     * and Reject, and any other call state shows End call. FLAG_UPDATE_CURRENT with fixed request
     * codes replaces earlier extras on each rebuild, so the buttons carry the current call id.
     */
    private Notification notification(String text) {
        Intent open = new Intent(this, MainActivity.class).setAction("walkie");
        PendingIntent content = PendingIntent.getActivity(
                this, 71, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent leave = PendingIntent.getService(this, 72, new Intent(this, WalkieService.class)
                .setAction("leave"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "pipex_voice")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(callId.isEmpty() ? "Relay Team · Live walkie-talkie" : "RelayWS · Private call")
                .setContentText(text).setContentIntent(content).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing(true).setOnlyAlertOnce(true);
        if (!callId.isEmpty()) {
            if ("incoming".equals(callState)) builder.addAction(new Notification.Action.Builder(null,
                    "Accept", callAction("call_accept", 73)).build());
            builder.addAction(new Notification.Action.Builder(null, "incoming".equals(callState) ?
                    "Reject" : "End call", callAction("call_end", 74)).build());
        } else builder.addAction(new Notification.Action.Builder(null, "Leave", leave).build());
        return builder.build();
    }

    /**
     * The call_id extra lets onStartCommand ignore a button from a call that has since ended.
     */
    private PendingIntent callAction(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(this, WalkieService.class)
                .setAction(action).putExtra("call_id", callId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean isPrivateActive() { return "active".equals(callState); }

    /**
     * Does nothing before joined or after leave. The event carries the current callId, which is
     * empty for an invite because inviteCall requires it.
     */
    private void callCommand(String type, int target) {
        if (!alive || !joined || socket == null) return;
        try {
            socket.event(new JSONObject().put("type", type)
                    .put("target", target).put("call_id", callId));
        } catch (JSONException ignored) {}
    }

    /**
     * Sends only when the server allowed private calls, no call exists, the target is not this
     * user's own id and focus is held; the call id arrives later in call_outgoing.
     */
    public void inviteCall(int target) {
        if (privateAllowed && callId.isEmpty() && target != myId && focusGranted) callCommand("call_invite", target);
    }

    /**
     * Only an incoming call can be accepted, and only with focus; the call turns active when the
     * server sends call_active.
     */
    public void acceptCall() {
        if ("incoming".equals(callState) && focusGranted) {
            stopRinging(); callCommand("call_accept", 0);
        }
    }

    /**
     * Local audio stops at once and the state moves to ending, but callId stays set until the
     * server's call_ended reaches clearCall. A call_active arriving meanwhile is ignored because
     * of the ending state.
     */
    public void endPrivateCall() {
        if (callId.isEmpty()) return;
        stopCapture(); stopRinging(); playback.clear();
        callState = "ending"; lastStatus = "Ending private call…";
        callCommand("call_end", 0); update();
    }

    /**
     * Only stops sending: capture keeps the microphone open and skips frames while privateMuted is
     * set.
     */
    public void setPrivateMuted(boolean value) { privateMuted = value; update(); }

    /**
     * Calls stopRinging first so a repeated incoming call leaves no earlier ringtone or vibration
     * running. The waveform alternates off and on from index 0: 0 ms wait, 350 ms vibrate, 600 ms
     * pause, repeating every 950 ms. Looping the ringtone needs P or later.
     */
    private void startRinging() {
        stopRinging();
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
                ringtone.play();
            }
            vibrator = getSystemService(Vibrator.class);
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 350, 600}, 0));
        } catch (Exception ignored) {}
    }

    /**
     * Fields are nulled after stopping, so a second call does nothing.
     */
    private void stopRinging() {
        if (ringtone != null) {
            try { ringtone.stop(); } catch (Exception ignored) {}
            ringtone = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
    }

    /**
     * Drops queued packets, then pauses and flushes the track to discard audio already buffered
     * before restarting it. Done under playerLock so it cannot interleave with a blocking write.
     */
    private void resetPlayback() {
        playback.clear();
        synchronized (playerLock) {
            if (player != null) {
                try { player.pause(); player.flush(); player.play(); }
                catch (Exception ignored) {}
            }
        }
    }

    /**
     * Channel volume is restored to 0 when muted and 1 otherwise, since call_active forced 1 for
     * the call.
     */
    private void clearCall() {
        stopCapture(); stopRinging(); resetPlayback(); callState = ""; callId = ""; callName = "";
        privateMuted = false; callStarted = 0;
        if (player != null) player.setVolume(muted ? 0f : 1f);
    }

    /**
     * Skipped once alive is false, so a late caller cannot repost notification 71 after teardown
     * began.
     */
    private void update() {
        if (!alive) return;
        getSystemService(NotificationManager.class).notify(71, notification(lastStatus));
        if (observer != null) observer.changed();
    }

    /**
     * Only starts a claim: capture begins when the server replies granted, and busy clears
     * pressed. Ignored during any call, while already pressed, or without focus.
     */
    public void pressTalk() {
        if (alive && joined && !pressed && callId.isEmpty()) {
            if (!focusGranted) {
                lastStatus = "Audio is in use by another app or call";
                update();
                return;
            }
            pressed = true; lastStatus = "Requesting microphone…"; update(); socket.command("claim");
        }
    }

    /**
     * Returns during any private call, including one being ended, so focus loss and released
     * messages cannot stop call capture here.
     */
    public void releaseTalk() {
        if (!callId.isEmpty()) return;
        stopCapture();
        if (socket != null && joined) socket.command("release");
    }

    /**
     * The generation bump ends the capture loop; the capture thread's finally block releases the
     * recorder, while this only stops it.
     */
    private void stopCapture() {
        pressed = false; transmitting = false; captureGeneration++;
        if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} }
    }

    /**
     * Marks the session dead before stopSelf so threads and callbacks stop acting at once; the
     * rest of the teardown happens in onDestroy.
     */
    public void leaveChannel() {
        if (!alive) { stopSelf(); return; }
        alive = false; joined = false; pressed = false; transmitting = false; captureGeneration++;
        if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} }
        playback.clear(); stopRinging(); lastStatus = "Not joined"; stopSelf();
    }

    /**
     * Swiping the app away leaves the channel and clears the token.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { token = ""; leaveChannel(); super.onTaskRemoved(rootIntent); }
    public boolean isTransmitting() { return transmitting; }

    /**
     * Reports 0 once more than 220 ms have passed since the last measured frame, so the meter
     * drops when audio stops.
     */
    public int currentAudioLevel() {
        return SystemClock.elapsedRealtime() - audioLevelAt > 220 ? 0 : audioLevel;
    }

    /**
     * Reads little-endian signed 16-bit samples, ignoring a trailing odd byte; the mean square is
     * truncated to a whole number before the root. RMS 8192 gives 8192 × 300 / 32768 = 75, and RMS
     * 10923 or more caps at 100.
     */
    private void updateAudioLevel(byte[] data) {
        long sum = 0;
        int samples = data.length / 2;
        for (int index = 0; index + 1 < data.length; index += 2) {
            short sample = (short) ((data[index] & 0xff) | (data[index + 1] << 8));
            sum += (long) sample * sample;
        }
        double rms = Math.sqrt(sum / Math.max(1, samples));
        audioLevel = Math.min(100, (int) (rms * 300.0 / 32768.0));
        audioLevelAt = SystemClock.elapsedRealtime();
    }

    /**
     * During an active private call the volume stays at 1, so mute affects only channel audio;
     * queued packets are dropped either way.
     */
    public void setMuted(boolean value) {
        muted = value; playback.clear();
        if (player != null) player.setVolume(muted && !isPrivateActive() ? 0f : 1f);
        update();
    }

    /**
     * manager is null before a session starts, so the choice is then only stored.
     */
    public void setSpeaker(boolean value) {
        speakerOn = value; if (manager != null) manager.setSpeakerphoneOn(value); update();
    }

    /**
     * The session is the call id for an active private call and empty for the channel; a call in
     * any other state returns at once.
     */
    private void capture() {
        final String session = isPrivateActive() ? callId : "";
        if (!callId.isEmpty() && !isPrivateActive()) return;
        // If Talk was released before the grant arrived, the turn is handed back so the channel
        // does not stay claimed.
        if (!pressed || !alive || transmitting) { if (!pressed && socket != null) socket.command("release"); return; }
        // transmitting and the new generation are set before the worker starts, so a stop that
        // follows immediately still moves past this generation.
        transmitting = true; final long generation = ++captureGeneration; playback.clear();
        lastStatus = session.isEmpty() ? "You are talking · release to finish" : "Private call · " + callName;
        if (tones != null) tones.startTone(ToneGenerator.TONE_PROP_ACK, 60);
        update();
        // The worker waits on captureLock for any earlier capture thread, then rechecks; a thread
        // made stale meanwhile exits without opening the microphone.
        new Thread(() -> {
            synchronized (captureLock) {
                if (!alive || !pressed || generation != captureGeneration) return;
                AudioRecord local = null;
                AcousticEchoCanceler echo = null; NoiseSuppressor noise = null; AutomaticGainControl gain = null;
                try {
                    int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    local = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(min, 2560));
                    if (local.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException();
                    // Checked again after building the recorder; returning here still runs
                    // finally, which releases it.
                    if (!alive || !pressed || generation != captureGeneration) return;
                    // Published so stopCapture and onDestroy can stop it; finally clears the field
                    // only if it still refers to this recorder.
                    recorder = local;
                    if (AcousticEchoCanceler.isAvailable()) {
                        echo = AcousticEchoCanceler.create(local.getAudioSessionId()); if (echo != null) echo.setEnabled(true);
                    }
                    if (NoiseSuppressor.isAvailable()) {
                        noise = NoiseSuppressor.create(local.getAudioSessionId()); if (noise != null) noise.setEnabled(true);
                    }
                    if (AutomaticGainControl.isAvailable()) {
                        gain = AutomaticGainControl.create(local.getAudioSessionId()); if (gain != null) gain.setEnabled(true);
                    }
                    local.startRecording();
                    while (alive && pressed && transmitting && generation == captureGeneration) {
                        // Each frame is 640 bytes, 320 samples or 20 ms at 16 kHz. Reads repeat
                        // until the frame is full because one read may return fewer bytes, and a
                        // zero or negative count goes to the catch.
                        byte[] packet = new byte[640]; int read = 0;
                        while (read < packet.length && alive && pressed && transmitting && generation == captureGeneration) {
                            int count = local.read(packet, read, packet.length - read, AudioRecord.READ_BLOCKING);
                            if (count <= 0) throw new IllegalStateException();
                            read += count;
                        }
                        // A frame cut short by a stop is discarded rather than sent.
                        if (read != packet.length || !alive || !pressed || !transmitting || generation != captureGeneration) break;
                        // socket is read once into a local because onDestroy may clear it while
                        // this thread runs.
                        VoiceSocket liveSocket = socket;
                        if (liveSocket != null) {
                            if (session.isEmpty()) { updateAudioLevel(packet); liveSocket.audio(packet); }
                            else if (!privateMuted) { updateAudioLevel(packet); liveSocket.privateAudio(session, packet); }
                        }
                    }
                } catch (Exception e) {
                    // Only the current capture reports the error, and the posted task checks again
                    // because a newer capture may start before it runs.
                    if (alive && pressed && generation == captureGeneration) {
                        main.post(() -> {
                            if (generation != captureGeneration) return;
                            if (!callId.isEmpty()) endPrivateCall(); else releaseTalk();
                            lastStatus = "Microphone unavailable. Try again.";
                            update();
                        });
                    }
                } finally {
                    if (local != null) {
                        try { local.stop(); } catch (Exception ignored) {}
                        try { local.release(); } catch (Exception ignored) {}
                        if (recorder == local) recorder = null;
                    }
                    if (echo != null) { try { echo.release(); } catch (Exception ignored) {} }
                    if (noise != null) { try { noise.release(); } catch (Exception ignored) {} }
                    if (gain != null) { try { gain.release(); } catch (Exception ignored) {} }
                }
            }
        }, "RelayVoiceCapture").start();
    }

    /**
     * Any exception, including a malformed message, ends the session through fail. Every message,
     * even an unknown type, ends with update.
     */
    @Override public void text(String data) {
        main.post(() -> {
            if (!alive) return;
            try {
                JSONObject json = new JSONObject(data); String type = json.optString("type");
                if ("joined".equals(type)) {
                    // private_ready is sent right after the join is confirmed.
                    joined = true; myId = json.optInt("id"); lastStatus = "Connected · hold Talk to speak";
                    privateAllowed = json.optBoolean("private_calls"); socket.command("private_ready");
                } else if ("permissions".equals(type)) {
                    privateAllowed = json.optBoolean("private_calls");
                } else if ("call_incoming".equals(type) || "call_outgoing".equals(type)) {
                    // Starting a call stops channel capture and flushes channel audio before
                    // callId changes.
                    stopCapture(); resetPlayback(); callId = json.optString("call_id"); callName = json.optString("name");
                    callState = "call_incoming".equals(type) ? "incoming" : "outgoing";
                    lastStatus = ("incoming".equals(callState) ? "Incoming private call · " : "Calling · ") + callName;
                    if ("incoming".equals(callState)) startRinging();
                } else if ("call_active".equals(type) && callId.equals(json.optString("call_id")) && !callId.isEmpty()) {
                    if (!"ending".equals(callState)) {
                        stopRinging(); callState = "active"; callStarted = SystemClock.elapsedRealtime(); privateMuted = false;
                        // pressed is forced true so capture opens the microphone for the whole
                        // call without Talk.
                        if (player != null) player.setVolume(1f); pressed = true; capture();
                    }
                } else if ("call_ended".equals(type) && callId.equals(json.optString("call_id")) && !callId.isEmpty()) {
                    clearCall(); lastStatus = json.optString("reason", "Call ended") + " · Back in Relay Team";
                } else if ("call_error".equals(type)) {
                    Toast.makeText(WalkieService.this, json.optString("reason", "Call unavailable"), Toast.LENGTH_SHORT).show();
                } else if ("granted".equals(type) && callId.isEmpty()) {
                    capture();
                } else if ("released".equals(type) && callId.isEmpty()) {
                    releaseTalk(); lastStatus = json.optString("reason", "Turn ended");
                    if (tones != null) tones.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
                } else if ("busy".equals(type) && callId.isEmpty()) {
                    pressed = false; lastStatus = "Channel busy · " + json.optString("name") + " is talking";
                } else if ("state".equals(type)) {
                    // A missing speaker means nobody holds the channel; if this device still
                    // transmits, its turn is released locally.
                    JSONObject spoke = json.optJSONObject("speaker");
                    speaker = spoke == null ? "" : spoke.optString("name");
                    if (callId.isEmpty()) {
                        if (spoke == null) {
                            if (transmitting) releaseTalk();
                            lastStatus = "Channel ready · hold Talk to speak";
                        } else lastStatus = spoke.optInt("id") == myId ? "You are talking · release to finish" : speaker + " is talking";
                    }
                    JSONArray listed = json.optJSONArray("members");
                    onlineMembers = listed == null ? new JSONArray() : listed;
                    StringBuilder list = new StringBuilder();
                    // One name per line, with members flagged private_busy marked as in a private
                    // call.
                    if (listed != null) for (int i = 0; i < listed.length(); i++) {
                        if (i > 0) list.append("\n"); JSONObject item = listed.getJSONObject(i);
                        list.append(item.optString("name"));
                        if (item.optBoolean("private_busy")) list.append("  · 🔒 In private call");
                    }
                    members = list.toString();
                }
                update();
            } catch (Exception e) { fail("Channel response error. Rejoin the channel."); }
        });
    }

    /**
     * Frames are told apart by length alone: exactly 672 bytes is private, anything else is
     * channel audio. Private frames play only for the matching active call; channel frames are
     * dropped during any call, while muted, or while this device transmits.
     */
    @Override public void audio(byte[] data) {
        if (!alive || !focusGranted) return;
        final String session;
        // Private call frames carry a 32-byte call id ahead of 640 bytes of PCM.
        if (data.length == 32 + 640) {
            session = new String(data, 0, 32, StandardCharsets.US_ASCII);
            if (!isPrivateActive() || !callId.equals(session)) return;
            data = Arrays.copyOfRange(data, 32, data.length);
        } else {
            session = "";
            if (!callId.isEmpty() || muted || transmitting) return;
        }
        updateAudioLevel(data);
        AudioPacket packet = new AudioPacket(data, session);
        // A full queue discards its oldest packet to make room, keeping queued audio under about
        // half a second.
        if (!playback.offer(packet)) { playback.poll(); playback.offer(packet); }
    }

    /**
     * An empty message gets a default text, and the alive check skips the report after a
     * deliberate leave.
     */
    @Override public void closed(String message) { main.post(() -> { if (alive) fail(message.isEmpty() ? "Disconnected. Rejoin the channel." : message); }); }

    /**
     * Tells the observer directly instead of calling update, so no notification is reposted;
     * stopSelf leads to onDestroy, which does the cleanup.
     */
    private void fail(String message) {
        lastStatus = message; if (observer != null) observer.changed(); stopSelf();
    }

    /**
     * Flags go false first so threads and callbacks stop acting. Each resource is copied to a
     * local and its field nulled before release, and each release is wrapped so one failure cannot
     * skip the rest. The player is released under playerLock so the playback thread cannot be
     * mid-write, and the audio mode and speakerphone return to the values saved at join.
     */
    @Override public void onDestroy() {
        alive = false; joined = false; pressed = false; transmitting = false; captureGeneration++; current = null;
        stopRinging(); callState = ""; callId = "";
        AudioRecord localRecorder = recorder; recorder = null;
        if (localRecorder != null) { try { localRecorder.stop(); } catch (Exception ignored) {} }
        VoiceSocket localSocket = socket; socket = null;
        if (localSocket != null) localSocket.close("Left channel");
        playback.clear();
        synchronized (playerLock) {
            AudioTrack localPlayer = player; player = null;
            if (localPlayer != null) {
                try { localPlayer.stop(); } catch (Exception ignored) {}
                try { localPlayer.release(); } catch (Exception ignored) {}
            }
        }
        ToneGenerator localTones = tones; tones = null;
        if (localTones != null) { try { localTones.release(); } catch (Exception ignored) {} }
        AudioManager localManager = manager; manager = null;
        if (localManager != null) {
            if (focus != null) { try { localManager.abandonAudioFocusRequest(focus); } catch (Exception ignored) {} }
            try { localManager.setSpeakerphoneOn(previousSpeaker); } catch (Exception ignored) {}
            try { localManager.setMode(previousMode); } catch (Exception ignored) {}
        }
        PowerManager.WakeLock localWake = wake; wake = null;
        if (localWake != null) { try { if (localWake.isHeld()) localWake.release(); } catch (Exception ignored) {} }
        token = ""; Observer localObserver = observer; observer = null;
        if (localObserver != null) { try { localObserver.changed(); } catch (Exception ignored) {} }
        try { stopForeground(true); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
