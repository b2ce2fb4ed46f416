package com.ralnotra.ws;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * Success callback for changing the PIN. It passes the three PIN fields and owner, captured when
 * the dialog opened, together with the server response to the activity.
 */
public final class MainActivity$$ExternalSyntheticLambda59 implements MainActivity.Success {
    public final MainActivity activity;
    public final EditText oldPinField;
    public final EditText newPinField;
    public final EditText confirmPinField;
    public final String owner;

    public MainActivity$$ExternalSyntheticLambda59(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, String str) {
        this.activity = mainActivity;
        this.oldPinField = editText;
        this.newPinField = editText2;
        this.confirmPinField = editText3;
        this.owner = str;
    }

    @Override
    public final void accept(JSONObject jSONObject) {
        this.activity._lambda$showChangePin$11$com_ralnotra_ws_MainActivity(this.oldPinField, this.newPinField, this.confirmPinField, this.owner, jSONObject);
    }
}
