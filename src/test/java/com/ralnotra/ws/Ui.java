package com.ralnotra.ws;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.PortalStub;

/** Test helpers: the stand-in started once, and finding, typing and clicking views by their text. */
final class Ui {
    private static PortalStub portal;

    static synchronized PortalStub portal() throws Exception {
        if (portal == null) portal = PortalStub.start(443);
        return portal;
    }

    /** The host's part of a lost server: it goes away, then comes back empty. */
    static synchronized void restartPortal() throws Exception {
        portal().close();
        portal = PortalStub.start(443);
    }

    /** Runs the main looper and its clock until the condition holds, while background threads work. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof EditText) texts.add("[" + ((EditText) view).getHint() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The TextView, Button or EditText (by hint) that shows this text. */
    static <T extends TextView> T find(Activity activity, String text) {
        T view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("No view shows " + text + " in " + texts(activity), view);
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T extends TextView> T find(View view, String text) {
        if (view instanceof TextView) {
            TextView shown = (TextView) view;
            if (text.equals(String.valueOf(view instanceof EditText ? shown.getHint() : shown.getText()))) return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static void type(Activity activity, String hint, String text) {
        EditText field = find(activity, hint);
        field.setText(text);
    }

    static void click(Activity activity, String text) {
        find(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
