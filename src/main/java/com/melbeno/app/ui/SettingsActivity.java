/*
 * Shows one radio button per detected SIM and saves the user's pick as the SIM that conferences
 * are dialed from. loadSims fetches the SIM list from SimManager, sets a hint that depends on how
 * many SIMs there are, and picks the first SIM when nothing has been stored yet. It then builds
 * the buttons, and a change listener writes each new choice back to SimManager.
 */
package com.melbeno.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.app.R;
import com.melbeno.app.conference.SimManager;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    private RadioGroup simGroup;
    private TextView hint;
    /**
     * The SIM list from the most recent loadSims call, kept as state for the activity.
     */
    private List<SimManager.SimOption> sims;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        simGroup = findViewById(R.id.simRadioGroup);
        hint = findViewById(R.id.simHint);
        loadSims();
    }

    private void loadSims() {
        // Clearing first means a repeated load replaces the buttons rather than adding a second
        // set.
        simGroup.removeAllViews();
        sims = SimManager.listSims(this);
        if (sims.isEmpty()) {
            hint.setText("No SIMs detected. Make sure a SIM is inserted and the phone permission is granted.");
            return;
        }
        if (sims.size() == 1) {
            hint.setText("Only one SIM detected. It will be used for conferences automatically.");
        } else {
            hint.setText("Choose which SIM to dial conferences from. All numbers in a conference are called on this SIM — they can only merge if they share one line.");
        }
        String selected = SimManager.getSelectedId(this);
        // With no stored choice, the first SIM in the list is saved as the choice, so a single-SIM
        // phone never needs a tap. A stored id that matches no listed SIM leaves every button
        // unchecked.
        if (selected == null && !sims.isEmpty()) {
            selected = sims.get(0).id;
            SimManager.setSelected(this, selected);
        }
        for (int i = 0; i < sims.size(); i++) {
            SimManager.SimOption s = sims.get(i);
            RadioButton rb = new RadioButton(this);
            rb.setText(s.label);
            // RadioGroup tracks its checked child by view id, and the listener looks the button up
            // by that id, so each button needs a unique one.
            rb.setId(View.generateViewId());
            rb.setTextColor(0xFF1A1C20);
            rb.setTextSize(16);
            rb.setPadding(16, 24, 16, 24);
            // The tag carries the SIM id, which the listener reads back when saving.
            rb.setTag(s.id);
            simGroup.addView(rb);
            // The listener is attached only after this loop, so restoring the saved choice here
            // neither saves again nor shows a toast.
            if (s.id.equals(selected)) rb.setChecked(true);
        }
        simGroup.setOnCheckedChangeListener((g, checkedId) -> {
            RadioButton checked = findViewById(checkedId);
            if (checked != null && checked.getTag() != null) {
                String id = checked.getTag().toString();
                SimManager.setSelected(this, id);
                Toast.makeText(this, "Saved: " + checked.getText(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
