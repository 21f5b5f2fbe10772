/*
 * Walks the user through first-run setup in two steps: first granting permissions, then making the
 * app the default phone app. refresh checks both conditions through Permissions and opens
 * GroupListActivity once both hold. Otherwise it shows a status list and sets the single button to
 * whichever step is still missing. The screen re-checks on resume, after the permission dialog,
 * and after the role screen returns, so the user moves forward whatever the result of each step.
 */
package com.melbeno.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.app.R;

/** First-run guided setup: request permissions, then set the default dialer role. */
public class SetupActivity extends AppCompatActivity {

    private TextView statusText;
    private Button actionBtn;

    /**
     * Registered in onCreate because activity-result launchers must be registered before the
     * activity is started.
     */
    private ActivityResultLauncher<Intent> roleLauncher;
    /**
     * Passed to the permission request; onRequestPermissionsResult does not check it.
     */
    private static final int REQ_PERMS = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        statusText = findViewById(R.id.setupStatus);
        actionBtn = findViewById(R.id.setupActionBtn);

        // The result code is ignored; refresh checks the role again instead.
        roleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> refresh());

        actionBtn.setOnClickListener(v -> onActionClicked());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checking here catches changes the user made outside the app, such as in system
        // settings.
        refresh();
    }

    private void refresh() {
        boolean perms = Permissions.allGranted(this);
        boolean dialer = Permissions.isDefaultDialer(this);
        // finish stops Back from returning to setup after both steps are done.
        if (perms && dialer) {
            // Already set up — go straight to main.
            startActivity(new Intent(this, GroupListActivity.class));
            finish();
            return;
        }
        StringBuilder msg = new StringBuilder();
        msg.append(perms ? "✓ Permissions granted\n" : "• Permissions needed\n");
        msg.append(dialer ? "✓ Default dialer set\n" : "• Set MelbeNo as default phone app\n");
        // trim drops the trailing newline left by the second line.
        statusText.setText(msg.toString().trim());

        if (!perms) actionBtn.setText("Grant permissions");
        else actionBtn.setText("Set as default phone app");
        actionBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Permissions are always requested before the dialer role, so one click runs only one step.
     */
    private void onActionClicked() {
        if (!Permissions.allGranted(this)) {
            Permissions.request(this, REQ_PERMS);
        } else if (!Permissions.isDefaultDialer(this)) {
            Intent i = Permissions.defaultDialerIntent(this);
            // If no intent is available, the click does nothing and the button stays as it is.
            if (i != null) roleLauncher.launch(i);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshing for every request code keeps the status text and button label in step with
        // what was just granted or denied.
        refresh();
    }
}
