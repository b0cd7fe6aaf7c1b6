/*
 * Shows where a reset PIN went by filling two labels from the launching Intent: the email line
 * from the "email" extra, and the SMS line from the saved country code and mobile, but only when
 * "isShowNo" is true.
 */
package com.lorrelix.kriyo.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.shardpreferences.Shared;

/** After a forgotten password: tells where the PIN was sent. */
public class CheckPinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_pin);
        String email = getIntent().getStringExtra("email");
        // Without the extra, the label keeps whatever text the layout gives it.
        if (email != null) {
            ((TextView) findViewById(R.id.tx_email)).setText("PIN sent to " + email);
        }
        if (getIntent().getBooleanExtra("isShowNo", false)) {
            Shared sp = new Shared();
            ((TextView) findViewById(R.id.tx_mobile)).setText("PIN sent by SMS to " + sp.getCcp(this) + " " + sp.getUserMobile(this));
        }
    }
}
