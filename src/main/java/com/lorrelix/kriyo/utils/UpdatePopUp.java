package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorrelix.kriyo.R;

/**
 * Tells of a newer version: UPDATE calls the listener; LATER closes the popup and is offered only
 * when the update is not forced. A forced update can't be cancelled.
 */
public class UpdatePopUp extends Dialog {

    public interface UpdateClickListener {
        void onUpdateClick();
    }

    public UpdatePopUp(Activity activity, UpdateClickListener listener, String message,
                       boolean forceUpdate, boolean recommendUpdate) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.sms_charge_alert);
        ((TextView) findViewById(R.id.headertext)).setText("Update available");
        ((TextView) findViewById(R.id.txview)).setText(message);
        Button update = findViewById(R.id.buttonok);
        update.setText("UPDATE");
        update.setOnClickListener(v -> listener.onUpdateClick());
        Button later = findViewById(R.id.buttonexit);
        later.setText("LATER");
        later.setOnClickListener(v -> dismiss());
        if (forceUpdate) {
            later.setVisibility(View.GONE);
            setCancelable(false);
        }
    }

    public void dismissDilog() {
        dismiss();
    }
}
