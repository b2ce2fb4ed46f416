package com.ralnotra.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private final Signature signature = new Signature("308201a2a0030201");
    private final File apk = new File(app.getCacheDir(), "update.apk");

    /** The package manager's part: the installed app's signature and what the archive carries. */
    @Before public void packages() throws Exception {
        Ui.portal();
        packages.getInternalMutablePackageInfo("com.ralnotra.ws").signatures = new Signature[] { signature };
    }

    private void archiveSignedBy(Signature signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.ralnotra.ws";
        archive.versionCode = 2;
        archive.signatures = new Signature[] { signer };
        packages.setPackageArchiveInfo(apk.getPath(), archive);
    }

    private static void awaitCheck() {
        Ui.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("PipexUpdates")));
    }

    @Test public void aVerifiedUpdateIsPromptedAndOpensTheInstallerAfterThePermission() throws Exception {
        archiveSignedBy(signature);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2.0 is downloaded and ready. Install the update now?", shadowOf(prompt).getMessage().toString());
        byte[] served = Files.readAllBytes(new File("target/updates/app-ws-2.apk").toPath());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.ralnotra.ws", settings.getDataString());

        packages.setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Uri uri = Uri.parse("content://com.ralnotra.ws.updates/update.apk");
        assertEquals(uri, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(install.getType(), app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(served, in.readAllBytes());
        }
    }

    @Test public void anUpdateSignedByAnotherKeyShowsNoPrompt() {
        archiveSignedBy(new Signature("308201a2a0030202"));
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(apk.exists());
    }
}
