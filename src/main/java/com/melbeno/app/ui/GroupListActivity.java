/*
 * Lists saved groups and routes each action on them. onResume gates the screen: unless the app is
 * the default dialer and Permissions.allGranted holds, it opens SetupActivity and finishes.
 * Otherwise it reloads groups from GroupDao and shows or hides the running-call banner according
 * to ConferenceEngine. A tap on a group either offers to merge its numbers into the running
 * conference or opens ConfirmCallActivity with the group id. Each row's edit button opens
 * GroupEditActivity; its delete button removes the group and reloads.
 */
package com.melbeno.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbeno.app.R;
import com.melbeno.app.conference.ConferenceEngine;
import com.melbeno.app.db.Group;
import com.melbeno.app.db.GroupDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: all saved groups, tap one to start a conference call to it.
 */
public class GroupListActivity extends AppCompatActivity {

    private GroupDao dao;
    /**
     * Backing list for the adapter, refilled from the database on each resume and after a delete.
     */
    private final List<Group> groups = new ArrayList<>();
    private GroupAdapter adapter;
    private RecyclerView list;
    private TextView emptyHint;
    private TextView runningBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        dao = new GroupDao(this);

        list = findViewById(R.id.groupList);
        emptyHint = findViewById(R.id.emptyHint);
        runningBanner = findViewById(R.id.runningBanner);

        adapter = new GroupAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // The editor opened without an id creates a new group.
        findViewById(R.id.addGroupFab).setOnClickListener(v ->
                startActivity(new Intent(this, GroupEditActivity.class)));

        // Visible only while a conference runs, because updateRunningBanner toggles it with the
        // banner.
        findViewById(R.id.openCallScreenBtn).setOnClickListener(v ->
                startActivity(new Intent(this, CallActivity.class)));

        findViewById(R.id.settingsBtn).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-check when returning from setup/edit screens.
        if (!Permissions.isDefaultDialer(this) || !Permissions.allGranted(this)) {
            // The return skips loading groups, since this activity is finishing.
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }
        // Reloaded on every resume, so changes made in GroupEditActivity show up without passing
        // results back.
        loadGroups();
        updateRunningBanner();
    }

    private void loadGroups() {
        groups.clear();
        groups.addAll(dao.getAllGroups());
        // Full refresh, because the list contents are replaced wholesale.
        adapter.notifyDataSetChanged();
        emptyHint.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void updateRunningBanner() {
        // Checked only on resume; the banner does not change while this screen stays in front.
        boolean running = ConferenceEngine.get().isRunning();
        runningBanner.setVisibility(running ? View.VISIBLE : View.GONE);
        findViewById(R.id.openCallScreenBtn).setVisibility(running ? View.VISIBLE : View.GONE);
    }

    private void onGroupTapped(Group g) {
        // Groups without numbers are refused before anything else happens.
        if (g.size() == 0) {
            Toast.makeText(this, "This group has no numbers.", Toast.LENGTH_SHORT).show();
            return;
        }

        // If a conference is already running, offer to merge this group into it.
        if (ConferenceEngine.get().isRunning()) {
            // The cap in the message limits nothing here; all of the group's numbers are passed to
            // joinIntoRunning.
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("Add to running conference?")
                    .setMessage("Merge \"" + g.name + "\" (" + g.size()
                            + " numbers) into the conference already in progress?\n\n"
                            + "Note: carriers usually cap a conference around 5 participants; "
                            + "extra numbers may be refused.")
                    .setPositiveButton("Add", (d, w) -> {
                        ConferenceEngine.get().joinIntoRunning(this, g.numbers, g.name);
                        // Opens the call screen right after asking the engine to join.
                        startActivity(new Intent(this, CallActivity.class));
                    })
                    .setNegativeButton("Cancel", null);
            b.show();
            return;
        }

        // With no conference running, the group goes to a confirmation screen, identified by its
        // id under the editor's extra key.
        Intent i = new Intent(this, ConfirmCallActivity.class);
        i.putExtra(GroupEditActivity.EXTRA_GROUP_ID, g.id);
        startActivity(i);
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // g is captured by the listeners below, so each row acts on the group it was bound to.
            Group g = groups.get(position);
            h.name.setText(g.name);
            h.count.setText(g.size() + (g.size() == 1 ? " number" : " numbers"));
            // The preview lists every number, separated by commas.
            h.preview.setText(TextUtils.join(", ", g.numbers));

            h.itemView.setOnClickListener(v -> onGroupTapped(g));
            h.editBtn.setOnClickListener(v -> {
                Intent i = new Intent(GroupListActivity.this, GroupEditActivity.class);
                i.putExtra(GroupEditActivity.EXTRA_GROUP_ID, g.id);
                startActivity(i);
            });
            h.deleteBtn.setOnClickListener(v -> new AlertDialog.Builder(GroupListActivity.this)
                    .setTitle("Delete group")
                    .setMessage("Delete \"" + g.name + "\"?")
                    .setPositiveButton("Delete", (d, w) -> {
                        // Deletes and then reloads everything from the database, rather than
                        // removing only this row.
                        dao.deleteGroup(g.id);
                        loadGroups();
                    })
                    .setNegativeButton("Cancel", null)
                    .show());
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        class VH extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView count;
            final TextView preview;
            final ImageButton editBtn;
            final ImageButton deleteBtn;

            VH(View v) {
                super(v);
                name = v.findViewById(R.id.groupName);
                count = v.findViewById(R.id.groupCount);
                preview = v.findViewById(R.id.groupPreview);
                editBtn = v.findViewById(R.id.groupEditBtn);
                deleteBtn = v.findViewById(R.id.groupDeleteBtn);
            }
        }
    }
}
