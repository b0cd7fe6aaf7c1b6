/*
 * Reuses the sms_charge_alert layout as a message popup: it hides the header and second button and
 * wires OK to close the popup and then call back.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorrelix.kriyo.R;

/** A message with one OK button, which closes the popup and calls the listener. */
public class TextWithSingleButtonPopup extends Dialog {

    public interface btnClickListener {
        void onClickBtn();
    }

    public TextWithSingleButtonPopup(Activity activity, String message, btnClickListener listener) {
        super(activity);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.sms_charge_alert);
        findViewById(R.id.headertext).setVisibility(View.GONE);
        findViewById(R.id.buttonexit).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txview)).setText(message);
        findViewById(R.id.buttonok).setOnClickListener(v -> {
            // The popup closes before the callback runs; the listener must be non-null, or the tap
            // throws.
            dismiss();
            listener.onClickBtn();
        });
    }

    public void dismissDilog() {
        dismiss();
    }
}
