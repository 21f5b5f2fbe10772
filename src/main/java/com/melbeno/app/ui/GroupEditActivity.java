/*
 * Edits one group's name and a free-text list of numbers, loading an existing group when the
 * intent carries EXTRA_GROUP_ID and otherwise starting empty. The numbers field is the single
 * source of truth: the live counter, the contact-picker merge and save all re-parse its text with
 * GroupDao.parseNumbers. The picker's result is merged into the field, not saved directly, so it
 * can still be edited. Saving needs a non-blank name and at least one parsed number, then creates
 * or updates depending on groupId.
 */
package com.melbeno.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.app.R;
import com.melbeno.app.db.Group;
import com.melbeno.app.db.GroupDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Create or edit a group: a name, and numbers you paste in, parsed by
 * {@link GroupDao#parseNumbers}.
 *
 * <p>You can also import from the device contact list; result numbers are folded
 * into the field so everything stays editable before saving.
 */
public class GroupEditActivity extends AppCompatActivity {

    public static final String EXTRA_GROUP_ID = "group_id";

    private GroupDao dao;
    /**
     * -1 marks a new group; any other value is taken as a stored group's id and makes save update
     * instead of create.
     */
    private long groupId = -1;
    private EditText nameField;
    private EditText numbersField;
    private TextView parsedCount;
    private ActivityResultLauncher<Intent> contactPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);
        dao = new GroupDao(this);

        nameField = findViewById(R.id.editGroupName);
        numbersField = findViewById(R.id.editGroupNumbers);
        parsedCount = findViewById(R.id.parsedCount);
        Button saveBtn = findViewById(R.id.saveGroupBtn);
        Button pickBtn = findViewById(R.id.pickContactsBtn);
        TextView title = findViewById(R.id.editTitle);

        // AndroidX requires registerForActivityResult before the activity is started, hence here
        // in onCreate rather than in the click handler.
        contactPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        String picked = result.getData().getStringExtra(ContactPickerActivity.EXTRA_NUMBERS);
                        // A cancelled or empty pick leaves the field unchanged.
                        if (picked != null && !picked.isEmpty()) {
                            appendNumbers(picked);
                        }
                    }
                });

        groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1);
        if (groupId != -1) {
            // If no group is found for the id, the fields stay empty.
            Group g = dao.getGroup(groupId);
            if (g != null) {
                title.setText("Edit group");
                nameField.setText(g.name);
                // Stored numbers are shown one per line, the same form appendNumbers writes back.
                numbersField.setText(TextUtils.join("\n", g.numbers));
            }
        } else {
            title.setText("New group");
        }

        numbersField.addTextChangedListener(new SimpleWatcher(this::updateCount));
        // The fields were filled before the watcher was attached, so the first count must be
        // requested here.
        updateCount();

        pickBtn.setOnClickListener(v -> contactPickerLauncher.launch(
                new Intent(this, ContactPickerActivity.class)));
        saveBtn.setOnClickListener(v -> save());
    }

    /** Merge newly picked contact numbers into the field, skipping numbers already present (compared by digits). */
    private void appendNumbers(String picked) {
        // Both sides are parsed the same way, so typed text and picked text compare on equal
        // terms.
        List<String> existing = GroupDao.parseNumbers(numbersField.getText().toString());
        List<String> incoming = GroupDao.parseNumbers(picked);

        List<String> merged = new ArrayList<>(existing);
        int added = 0;
        for (String n : incoming) {
            boolean dup = false;
            for (String e : merged) {
                // Compared on '+' and digits only, so "555-0100" and "555 0100" are duplicates but
                // "+5550100" and "5550100" are not; since merged grows, repeats within incoming
                // are caught too.
                if (digits(e).equals(digits(n))) { dup = true; break; }
            }
            if (!dup) { merged.add(n); added++; }
        }
        // Rewrites the field one number per line, replacing the layout of whatever was typed.
        numbersField.setText(TextUtils.join("\n", merged));
        updateCount();
        // Reports only numbers actually added; picking three where one is already present shows "2
        // numbers added".
        Toast.makeText(this, added + (added == 1 ? " number added" : " numbers added"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Same '+'-and-digits reduction as ContactsLoader.normalize, used only as a comparison key.
     */
    private static String digits(String n) {
        return n.replaceAll("[^+0-9]", "");
    }

    private void updateCount() {
        List<String> parsed = GroupDao.parseNumbers(numbersField.getText().toString());
        parsedCount.setText(parsed.size() + (parsed.size() == 1 ? " number detected" : " numbers detected"));
    }

    private void save() {
        String name = nameField.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "Enter a group name.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The same parse as the counter decides what is stored, so the shown count matches what is
        // saved.
        List<String> numbers = GroupDao.parseNumbers(numbersField.getText().toString());
        if (numbers.isEmpty()) {
            Toast.makeText(this, "Paste at least one number.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupId == -1) {
            dao.createGroup(name, numbers);
        } else {
            dao.updateGroup(groupId, name, numbers);
        }
        Toast.makeText(this, "Saved.", Toast.LENGTH_SHORT).show();
        // Finishes without a result; GroupListActivity reloads its list in onResume.
        finish();
    }

    /** Tiny TextWatcher that only reports changes. */
    private static class SimpleWatcher implements TextWatcher {
        /**
         * Runs after each text change; the other two TextWatcher hooks do nothing.
         */
        private final Runnable onChange;

        SimpleWatcher(Runnable onChange) {
            this.onChange = onChange;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            onChange.run();
        }
    }
}
