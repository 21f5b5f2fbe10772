/*
 * Loads the group whose id arrives in the intent and shows its name and numbers before anything is
 * dialled. Start asks the engine to begin that group's conference. Only when the engine returns
 * true does it open the call screen and close this one. Otherwise a toast shows and the screen
 * stays open, so the user can still cancel.
 */
package com.melbeno.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.app.R;
import com.melbeno.app.conference.ConferenceEngine;
import com.melbeno.app.db.Group;
import com.melbeno.app.db.GroupDao;

/**
 * Shows a group and its numbers before its conference starts.
 */
public class ConfirmCallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_call);

        // A missing extra becomes -1, which no AUTOINCREMENT id takes, so a bad or deleted id
        // closes the screen at once.
        Group g = new GroupDao(this).getGroup(getIntent().getLongExtra(GroupEditActivity.EXTRA_GROUP_ID, -1));
        if (g == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.confirmTitle)).setText(g.name);
        ((TextView) findViewById(R.id.confirmNumbers)).setText(TextUtils.join("\n", g.numbers));
        ((TextView) findViewById(R.id.confirmNote)).setText("Start dials these numbers one after "
                + "another on the chosen SIM and merges each answered call into one conference.");

        findViewById(R.id.confirmStartBtn).setOnClickListener(v -> {
            // g was read once in onCreate, so edits made to the group after this screen opened are
            // not the ones dialled.
            if (ConferenceEngine.get().startConference(this, g.numbers, g.name)) {
                startActivity(new Intent(this, CallActivity.class));
                finish();
            } else {
                Toast.makeText(this, "The conference could not start.", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.confirmCancelBtn).setOnClickListener(v -> finish());
    }
}
