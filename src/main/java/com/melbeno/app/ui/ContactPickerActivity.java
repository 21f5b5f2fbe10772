/*
 * Shows the device's phone contacts in a searchable checklist and returns the checked numbers to
 * the caller. onCreate wires up the list, search box and buttons, then checks READ_CONTACTS. Once
 * it is granted, either right away or through the permission callback, loadContacts fills all, and
 * filter copies the matching entries into shown for the adapter. Selection is stored on the
 * Contact objects in all, so checks survive any change of filter, and both the counter and
 * returnSelection read all rather than shown. Denying the permission ends the screen with
 * RESULT_CANCELED.
 */
package com.melbeno.app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbeno.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick several device contacts and hands the chosen numbers back
 * as one newline-separated string (result extra {@link #EXTRA_NUMBERS}).
 *
 * <p>Requires READ_CONTACTS; it is requested here if not yet granted.
 */
public class ContactPickerActivity extends AppCompatActivity {

    /**
     * Result extra key; its value is every picked number joined by "\n" into one string.
     */
    public static final String EXTRA_NUMBERS = "picked_numbers";
    /**
     * Request code matched in onRequestPermissionsResult, so results for other request codes fall
     * through untouched.
     */
    private static final int REQ_CONTACTS = 3301;

    /**
     * Every loaded contact in loader order; the source of truth for selection state.
     */
    private final List<ContactsLoader.Contact> all = new ArrayList<>();
    /**
     * Subset of all matching the current search text, and what the adapter displays; it holds the
     * same Contact objects, so toggling one here updates all too.
     */
    private final List<ContactsLoader.Contact> shown = new ArrayList<>();

    private Adapter adapter;
    private RecyclerView list;
    private EditText searchField;
    private TextView countText;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);

        list = findViewById(R.id.contactList);
        searchField = findViewById(R.id.contactSearch);
        countText = findViewById(R.id.contactCount);
        emptyText = findViewById(R.id.contactEmpty);
        Button addBtn = findViewById(R.id.contactAddBtn);
        Button cancelBtn = findViewById(R.id.contactCancelBtn);

        adapter = new Adapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Re-filters after every edit, so each keystroke rebuilds shown from all.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });

        addBtn.setOnClickListener(v -> returnSelection());
        cancelBtn.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Called last so the adapter and searchField already exist when loadContacts uses them.
        ensureContactsPermission();
    }

    private void ensureContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS}, REQ_CONTACTS);
        } else {
            loadContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked because exactly one permission is requested under
        // REQ_CONTACTS.
        if (requestCode == REQ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else if (requestCode == REQ_CONTACTS) {
            Toast.makeText(this, "Contacts permission is required to pick contacts.", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void loadContacts() {
        // Clearing first makes a reload replace rather than append; the loader builds new Contact
        // objects, so earlier selection flags do not carry over.
        all.clear();
        all.addAll(ContactsLoader.load(this));
        // Applies whatever text is already in the search box, so the list matches it at once.
        filter(searchField.getText().toString());
        if (all.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("No contacts with phone numbers found.");
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    private void filter(String query) {
        shown.clear();
        // Trimmed and lower-cased with the device locale; if nothing is left after trimming, every
        // contact matches.
        String q = query.trim().toLowerCase(Locale.getDefault());
        for (ContactsLoader.Contact c : all) {
            if (q.isEmpty()
                    || c.name.toLowerCase(Locale.getDefault()).contains(q)
                    || c.number.replaceAll("[^+0-9]", "").contains(q)) {
                shown.add(c);
            }
        }
        // Full refresh, since shown may change in any way.
        adapter.notifyDataSetChanged();
        updateCount();
    }

    /**
     * Counts over all, not shown, so selected contacts hidden by the filter still count.
     */
    private void updateCount() {
        int n = 0;
        for (ContactsLoader.Contact c : all) if (c.selected) n++;
        countText.setText(n + " selected");
    }

    /**
     * Collects checked numbers from all in load order, as stored (trimmed but not normalized).
     */
    private void returnSelection() {
        List<String> picked = new ArrayList<>();
        for (ContactsLoader.Contact c : all) {
            if (c.selected) picked.add(c.number);
        }
        // With nothing checked, the screen stays open and no result is set.
        if (picked.isEmpty()) {
            Toast.makeText(this, "No contacts selected.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_NUMBERS, TextUtils.join("\n", picked));
        setResult(RESULT_OK, data);
        finish();
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contact, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // position indexes shown, not all.
            ContactsLoader.Contact c = shown.get(position);
            // A contact with an empty display name shows its number as the title.
            h.name.setText(c.name.isEmpty() ? c.number : c.name);
            h.number.setText(c.number);

            // A recycled holder keeps the previous row's listener; detaching it before setChecked
            // stops that listener from writing this row's state onto the old contact.
            h.check.setOnCheckedChangeListener(null);
            h.check.setChecked(c.selected);
            h.check.setOnCheckedChangeListener((b, on) -> {
                // Writes straight to the shared Contact, so the choice persists across filtering
                // and view recycling.
                c.selected = on;
                updateCount();
            });
            // Tapping anywhere on the row toggles the box, which fires the listener above.
            h.itemView.setOnClickListener(v -> h.check.toggle());
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        class VH extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView number;
            final CheckBox check;

            VH(View v) {
                super(v);
                name = v.findViewById(R.id.contactName);
                number = v.findViewById(R.id.contactNumber);
                check = v.findViewById(R.id.contactCheck);
            }
        }
    }
}
