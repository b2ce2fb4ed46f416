/*
 * Checks for a newer build at most once an hour, downloads and verifies it on a background thread,
 * then offers to install it. check() fetches a JSON manifest, and the APK only if its versionCode
 * is higher. It then checks the SHA-256 hash, the package name, the versionCode and the signing
 * certificates against the installed app before storing the file in `ready`. install() starts the
 * system installer, or sends the user to the unknown-sources setting and sets waitingPermission so
 * the next check() call resumes the install.
 */
package com.ralnotra.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Downloads, hash- and signature-checks, and installs app updates. */
final class AppUpdater {
  private final Activity activity;
  private boolean busy;
  /**
   * Set by install() when it opens the install-permission settings; consumed by the next check()
   * call.
   */
  private boolean waitingPermission;
  private long lastCheck;
  private File ready;

  AppUpdater(Activity activity) { this.activity = activity; }

  void check() {
    // A pending permission request takes priority, so returning from settings retries the install
    // instead of starting a new update check.
    if (waitingPermission) {
      waitingPermission = false;
      if (activity.getPackageManager().canRequestPackageInstalls()) install();
      else Toast.makeText(activity, "Update permission was not enabled. We will ask again next time.", Toast.LENGTH_LONG).show();
      return;
    }
    // Throttles to one run per 3,600,000 ms (one hour): a call 59 minutes after the last one
    // returns immediately, as does any call while a run is still in progress.
    if (busy || System.currentTimeMillis() - lastCheck < 3_600_000L) return;
    busy = true; lastCheck = System.currentTimeMillis();
    new Thread(() -> {
      try {
        // The manifest is capped at 16,384 bytes and decoded as UTF-8.
        JSONObject info = new JSONObject(new String(fetch("https://updates.example/downloads/android-update-ws.json?t=" + System.currentTimeMillis(), 16_384), "UTF-8"));
        PackageManager pm = activity.getPackageManager();
        PackageInfo current =
            pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        // The manifest and the running app must both name the expected package, or the run ends
        // quietly.
        if (!"com.ralnotra.ws".equals(info.optString("packageName")) || !current.packageName.equals("com.ralnotra.ws")) return;
        int latest = info.getInt("versionCode");
        // Only a strictly higher versionCode continues: manifest 42 against installed 42 stops
        // here.
        if (latest <= current.versionCode) return;
        String url = info.getString("url");
        // The APK URL must match a fixed host, path and numeric file name before anything is
        // downloaded.
        if (!url.matches("https://updates\\.example/downloads/app-ws-[0-9]+\\.apk")) throw new IOException("Invalid update URL");
        byte[] apk = fetch(url, 50 * 1024 * 1024);
        StringBuilder hash = new StringBuilder();
        // Builds a lowercase hex digest, two characters per byte (64 in total), compared
        // case-insensitively with the manifest value.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b & 0xff));
        if (!hash.toString().equalsIgnoreCase(info.getString("sha256"))) throw new IOException("Invalid update hash");
        File apkFile = new File(activity.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apkFile)) { out.write(apk); }
        PackageInfo update = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        // The stored archive must carry the same package, the advertised versionCode and
        // signatures identical to the installed app; otherwise the file is deleted.
        if (update == null || !"com.ralnotra.ws".equals(update.packageName) || update.versionCode != latest
            || current.signatures == null || !Arrays.equals(current.signatures, update.signatures)) {
          apkFile.delete();
          throw new IOException("Invalid update signature");
        }
        activity.runOnUiThread(() -> {
          // The file is only offered, and `ready` only set, while the activity is still alive.
          if (activity.isFinishing() || activity.isDestroyed()) return;
          ready = apkFile;
          AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("PipexWS update")
              .setMessage("Version " + info.optString("versionName") + " is downloaded and ready. Install the update now?")
              .setPositiveButton("Install update", (d, w) -> install()).setNegativeButton("Later", (d, w) -> {}).create();
          dialog.show();
          GlassUi.dialog(dialog);
        });
      } catch (Exception ignored) {
      } finally {
        // Runs on every path, including early returns and swallowed exceptions, so a failed run
        // does not block later checks.
        activity.runOnUiThread(() -> busy = false);
      }
    }, "PipexUpdates").start();
  }

  /**
   * Reads at most `max` bytes over HTTPS, with redirects disabled and any status other than 200
   * rejected. For example, with max 16,384 and 16,000 bytes already read, the next 8,192-byte
   * chunk throws.
   */
  private byte[] fetch(String url, int max) throws IOException {
    HttpsURLConnection http = (HttpsURLConnection) new URL(url).openConnection();
    try {
      http.setConnectTimeout(15_000); http.setReadTimeout(30_000);
      http.setInstanceFollowRedirects(false); http.setUseCaches(false);
      if (http.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update unavailable");
      try (InputStream in = http.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
          if (out.size() + n > max) throw new IOException("Update too large");
          out.write(b, 0, n);
        }
        return out.toByteArray();
      }
    } finally { http.disconnect(); }
  }

  /**
   * Does nothing unless a verified file from check() is present.
   */
  private void install() {
    if (ready == null || !ready.isFile()) return;
    try {
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        // The flag is cleared in check() once the user comes back and check() runs again.
        waitingPermission = true;
        Toast.makeText(activity, "Allow PipexWS to install updates, then return to the app.", Toast.LENGTH_LONG).show();
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        return;
      }
      // Hands the installer a content URI under the package's ".updates" authority, with read
      // permission granted for that URI.
      Intent install = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk"), "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(install);
    } catch (Exception e) {
      // Clears the flag so a failure does not leave check() waiting on a permission retry.
      waitingPermission = false;
      Toast.makeText(activity, "Could not open installer. Download the latest APK from workspace Settings.", Toast.LENGTH_LONG).show();
    }
  }
}
