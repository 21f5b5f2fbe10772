/*
 * Exercises the contact picker and its hand-back to the group editor, using a fake contacts
 * provider registered under the Contacts authority. The provider serves whatever rows the test put
 * in its static list, in that order, so setUp clears the list and each test adds rows before
 * building the picker. The first test covers search by name and by digits, the selection count,
 * and how picked numbers merge into numbers already typed. The second covers a denied contacts
 * permission, an address book with no numbers, and pressing Add with nothing picked.
 */
package com.melbeno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbeno.app.R;
import com.melbeno.app.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    /** The phone's contacts: rows of display name and number. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the tests share one list.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Every query returns all rows, whatever its URI, selection or order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Each row's name fills the first projected column and its number the second;
            // MatrixCursor needs the projection to have exactly these two columns.
            for (String[] r : rows) c.addRow(new Object[]{r[0], r[1]});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        Contacts.rows.clear();
        // Registering under ContactsContract.AUTHORITY sends the picker's contact queries to this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private static RecyclerView list(Activity picker) {
        // Idles the main looper before reading the list, so work posted by loading or by a search
        // change has run.
        shadowOf(Looper.getMainLooper()).idle();
        return picker.findViewById(R.id.contactList);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedNumbersAreAddedToTheGroupWithoutRepeats() {
        TestPhone.ready();
        Contacts.rows.add(new String[]{"Ann", "555 0100"});
        Contacts.rows.add(new String[]{"Bob", "555-0101"});
        // This Bob row has the same digits as the one above, in a different format.
        Contacts.rows.add(new String[]{"Bob work", "(555) 0101"});
        Contacts.rows.add(new String[]{"Cara", "+44 20 7946 0000"});
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class).setup().get();
        TextView numbers = edit.findViewById(R.id.editGroupNumbers);
        // 5550101 is typed before picking; it has the same digits as both Bob rows.
        numbers.setText("5550101");
        edit.findViewById(R.id.pickContactsBtn).performClick();
        Intent open = shadowOf(edit).getNextStartedActivityForResult().intent;
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, open).setup().get();

        TextView search = picker.findViewById(R.id.contactSearch);
        // Four contacts show as three rows, and bob matches one row even though two names contain
        // it.
        assertEquals(3, list(picker).getAdapter().getItemCount());
        search.setText("bob");
        assertEquals(1, list(picker).getAdapter().getItemCount());
        search.setText("4420");
        // A digits-only query finds Cara's +44 20 7946 0000, so matching ignores its spaces and
        // plus sign.
        assertEquals(1, list(picker).getAdapter().getItemCount());
        search.setText("");

        // With the search cleared, positions 1 and 2 are ticked, and the count shows both.
        list(picker).findViewHolderForAdapterPosition(1).itemView.performClick();
        list(picker).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("2 selected", text(picker, R.id.contactCount));
        picker.findViewById(R.id.contactAddBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(edit).receiveResult(open, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The typed 5550101 stays as typed and the picked number with the same digits is not added
        // again, so only Cara's number is appended and the toast counts one.
        assertEquals("5550101\n+44 20 7946 0000", numbers.getText().toString());
        assertEquals("1 number added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptySelectionRefusalAndNoContacts() {
        // Before TestPhone.ready the picker asks for the contacts permission; denying it by hand
        // closes the picker with RESULT_CANCELED.
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        TestPhone.ready();
        picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        // With the permission held but no rows, the empty message shows.
        assertEquals("No contacts with phone numbers found.", text(picker, R.id.contactEmpty));

        Contacts.rows.add(new String[]{"Ann", "555 0100"});
        picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        // Add with contacts listed but none ticked only shows a toast and keeps the picker open.
        picker.findViewById(R.id.contactAddBtn).performClick();
        assertEquals("No contacts selected.", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }
}
