/*
 * Shows the conference engine's progress: a banner with its state and optional message, one row
 * per call leg, and the numbers that did not connect. Each of those numbers has a Retry button
 * that asks the engine to dial it again. The screen registers itself as the engine's listener only
 * between onResume and onPause, so it updates only while in the foreground. On resume it pulls the
 * current state and missed numbers, because the engine keeps running while the screen is hidden.
 * Hang up, hold and mute go straight to the engine, while Back only closes this screen.
 */
package com.melbeno.app.ui;

import android.os.Bundle;
import android.telecom.Call;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melbeno.app.R;
import com.melbeno.app.conference.ConferenceEngine;

import java.util.List;

/**
 * The call screen: the engine's state, every leg, the numbers that did not connect (each with
 * Retry), and the conference controls.
 */
public class CallActivity extends AppCompatActivity implements ConferenceEngine.Listener {

    /**
     * The shared engine from ConferenceEngine.get; the screen holds no call state of its own.
     */
    private final ConferenceEngine engine = ConferenceEngine.get();
    private TextView banner;
    private LinearLayout legContainer;
    private TextView missedHeader;
    private LinearLayout missedContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        banner = findViewById(R.id.callStatusBanner);
        legContainer = findViewById(R.id.callLegContainer);
        missedHeader = findViewById(R.id.missedHeader);
        missedContainer = findViewById(R.id.missedContainer);

        findViewById(R.id.callHangupBtn).setOnClickListener(v -> engine.hangUpAll());
        findViewById(R.id.callHoldBtn).setOnClickListener(v -> engine.toggleHold());
        findViewById(R.id.callMuteBtn).setOnClickListener(v -> engine.toggleMute());
        // Back finishes only this screen; nothing here ends the calls.
        findViewById(R.id.callBackBtn).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        engine.setUiListener(this);
        // The engine has already started: show where it stands now.
        onStateChanged(engine.getState(), null);
        // Leg rows are not refreshed here; they appear with the engine's next onCallsChanged.
        onMissedChanged(engine.getMissedNumbers());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With the listener dropped, changes made while paused reach no views until onResume reads
        // the state again.
        engine.setUiListener(null);
    }

    @Override
    public void onStateChanged(ConferenceEngine.State state, String message) {
        // With no message only the enum name shows, such as DIALING; with one it reads as DIALING:
        // Dialling 555 0101.
        banner.setText(message == null ? state.name() : state.name() + ": " + message);
    }

    @Override
    public void onCallsChanged(List<ConferenceEngine.Leg> legs) {
        // Rows are rebuilt from scratch on every change, so their order is the order of the list
        // the engine passes.
        legContainer.removeAllViews();
        for (ConferenceEngine.Leg leg : legs) {
            // A conference parent call is marked (conference), a merged child (in conference), and
            // a leg with neither flag gets no suffix.
            String role = leg.isConferenceParent ? "  (conference)" : leg.inConference ? "  (in conference)" : "";
            TextView row = new TextView(this);
            row.setText(leg.number + "  " + ConferenceEngine.stateName(leg.telecomState) + role);
            row.setBackgroundResource(R.drawable.leg_bg);
            row.setPadding(24, 16, 24, 16);
            // Only ACTIVE and DISCONNECTED legs are coloured; a leg in any other state keeps the
            // default text colour.
            if (leg.telecomState == Call.STATE_ACTIVE) row.setTextColor(ContextCompat.getColor(this, R.color.green));
            if (leg.telecomState == Call.STATE_DISCONNECTED) row.setTextColor(ContextCompat.getColor(this, R.color.red));
            legContainer.addView(row);
        }
    }

    @Override
    public void onMissedChanged(List<String> missed) {
        missedContainer.removeAllViews();
        missedHeader.setVisibility(missed.isEmpty() ? View.GONE : View.VISIBLE);
        for (String number : missed) {
            LinearLayout row = new LinearLayout(this);
            TextView label = new TextView(this);
            label.setText(number);
            // A width of 0 with weight 1 lets the number fill the row's remaining width, which
            // pushes Retry to the right edge.
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button retry = new Button(this);
            retry.setText("Retry");
            // Each button captures its own number; whether the retry can run is decided by the
            // engine.
            retry.setOnClickListener(v -> engine.retryNumber(this, number));
            row.addView(retry);
            missedContainer.addView(row);
        }
    }
}
