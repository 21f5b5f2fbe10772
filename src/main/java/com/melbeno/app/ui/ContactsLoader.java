/*
 * Queries the phone-number rows of the contacts provider, sorted case-insensitively by display
 * name, and turns them into a list of Contact entries without duplicate numbers. Two rows count as
 * the same number when they match after normalize keeps only '+' and digits. The first row seen
 * wins, and LinkedHashMap keeps the sorted order. Any exception during the query is swallowed, so
 * callers get the rows read before it, possibly an empty list.
 */
package com.melbeno.app.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads contacts that have a phone number. Requires READ_CONTACTS.
 */
public final class ContactsLoader {

    /** Phone-number contacts, one entry per distinct number. */
    public static List<Contact> load(Context context) {
        // Keyed by normalized number: "555-0100" and "555 0100" both become "5550100", so only the
        // earlier row is kept.
        Map<String, Contact> byNumber = new LinkedHashMap<>();

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (c != null) {
                int nameCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (c.moveToNext()) {
                    // getColumnIndex gives -1 for a missing column; the name then falls back to ""
                    // and the number to null, which skips the row.
                    String name = nameCol >= 0 ? c.getString(nameCol) : "";
                    String number = numCol >= 0 ? c.getString(numCol) : null;
                    if (number == null) continue;
                    String normalized = normalize(number);
                    // Numbers with neither digits nor '+' normalize to "" and are dropped.
                    if (normalized.isEmpty() || byNumber.containsKey(normalized)) continue;
                    // The stored number keeps its original formatting, only trimmed; a null name
                    // becomes "".
                    byNumber.put(normalized, new Contact(name != null ? name : "", number.trim()));
                }
            }
        } catch (Exception e) {
            // Best effort; the picker shows whatever we have.
        } finally {
            // Closed in finally, so the cursor is released even when reading throws.
            if (c != null) c.close();
        }

        return new ArrayList<>(byNumber.values());
    }

    /** Keeps only digits and '+' so numbers can be compared regardless of formatting. */
    private static String normalize(String number) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            if (ch == '+' || (ch >= '0' && ch <= '9')) sb.append(ch);
        }
        return sb.toString();
    }

    private ContactsLoader() {}

    public static class Contact {
        public final String name;
        public final String number;
        /**
         * Mutable flag set by the picker UI; new entries start unselected.
         */
        public boolean selected;

        Contact(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }
}
