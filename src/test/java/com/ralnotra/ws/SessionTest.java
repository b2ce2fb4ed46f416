package com.ralnotra.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before public void portal() throws Exception {
        Ui.portal();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void signIn(MainActivity activity, String code, String pin) {
        Ui.type(activity, "Employee code", code);
        Ui.type(activity, "PIN", pin);
        Ui.click(activity, "Sign in");
    }

    static void awaitToast(String text) {
        Ui.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void signInKeepsTheSessionAndRejectsWrongOrMissingInput() {
        MainActivity activity = launch();
        EditText pin = Ui.find(activity, "PIN");
        Ui.type(activity, "PIN", "4821");
        assertEquals("••••", pin.getTransformationMethod().getTransformation(pin.getText(), pin).toString());
        ImageButton eye = (ImageButton) ((ViewGroup) pin.getParent()).getChildAt(1);
        assertEquals(R.drawable.pin_eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertFalse(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.pin_eye_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertTrue(pin.getTransformationMethod() instanceof InstantPinTransformation);

        signIn(activity, "E1001", "");
        assertEquals("Enter your employee code and PIN.", ShadowToast.getTextOfLatestToast());
        signIn(activity, "E1001", "0000");
        awaitToast("Wrong employee code or PIN.");
        assertTrue(Ui.shows(activity, "Sign in"));

        signIn(activity, "E1001", "4821");
        Ui.await(() -> Ui.shows(activity, "Asha Verma"));
        assertTrue(Ui.shows(launch(), "Change PIN"));
    }

    @Test public void changePinChecksItsFieldsAndTheOldPin() {
        MainActivity activity = launch();
        signIn(activity, "E1002", "1357");
        Ui.await(() -> Ui.shows(activity, "Change PIN"));
        Ui.click(activity, "Change PIN");
        Ui.type(activity, "Current PIN", "1357");
        Ui.type(activity, "New PIN", "2468");
        Ui.type(activity, "Confirm new PIN", "2460");
        Ui.click(activity, "Save PIN");
        assertEquals("The new PIN and its confirmation differ.", ShadowToast.getTextOfLatestToast());
        Ui.type(activity, "Current PIN", "9999");
        Ui.type(activity, "Confirm new PIN", "2468");
        Ui.click(activity, "Save PIN");
        awaitToast("The current PIN is wrong.");
        Ui.type(activity, "Current PIN", "1357");
        Ui.click(activity, "Save PIN");
        awaitToast("PIN changed.");
        assertEquals("", Ui.<EditText>find(activity, "New PIN").getText().toString());

        Ui.click(activity, "Back");
        Ui.click(activity, "Sign out");
        signIn(activity, "E1002", "1357");
        awaitToast("Wrong employee code or PIN.");
        signIn(activity, "E1002", "2468");
        Ui.await(() -> Ui.shows(activity, "Ravi Kumar"));
    }

    @Test public void signOutForgetsTheSession() {
        MainActivity activity = launch();
        signIn(activity, "E1003", "9024");
        Ui.await(() -> Ui.shows(activity, "Sign out"));
        Ui.click(activity, "Sign out");
        assertTrue(Ui.shows(activity, "Sign in"));
        assertTrue(Ui.shows(launch(), "Employee sign in"));
    }
}
