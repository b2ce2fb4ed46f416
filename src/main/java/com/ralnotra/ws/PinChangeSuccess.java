package com.ralnotra.ws;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * Success callback for changing the PIN. It passes the three PIN fields and owner, captured when
 * the screen opened, together with the server response to the activity.
 */
public final class PinChangeSuccess implements MainActivity.Success {
    public final MainActivity activity;
    public final EditText oldPinField;
    public final EditText newPinField;
    public final EditText confirmPinField;
    public final String owner;

    public PinChangeSuccess(MainActivity activity, EditText oldPinField, EditText newPinField, EditText confirmPinField, String owner) {
        this.activity = activity;
        this.oldPinField = oldPinField;
        this.newPinField = newPinField;
        this.confirmPinField = confirmPinField;
        this.owner = owner;
    }

    @Override
    public void accept(JSONObject answer) {
        this.activity.onPinChanged(this.oldPinField, this.newPinField, this.confirmPinField, this.owner, answer);
    }
}
