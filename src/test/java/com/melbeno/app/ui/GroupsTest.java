/*
 * Robolectric tests that drive the group list and group edit screens through real clicks, seeding
 * and checking stored groups through a GroupDao built on the test application. The row helper runs
 * pending main-looper work before it reads a RecyclerView row, and text reads a TextView's
 * contents inside any view tree. The tests cover the empty hint, save checks on the edit screen,
 * editing a group in place, delete with confirmation, and GroupDao.parseNumbers on its own.
 */
package com.melbeno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melbeno.app.R;
import com.melbeno.app.TestPhone;
import com.melbeno.app.db.Group;
import com.melbeno.app.db.GroupDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * A new GroupDao is built for each test after TestPhone.ready, and it serves both to seed
     * groups before an activity starts and to check what the screens stored.
     */
    private GroupDao dao;

    @Before
    public void setUp() {
        TestPhone.ready();
        dao = new GroupDao(TestPhone.app());
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out yet, so
     * idling the main looper first lets queued adapter and layout work finish; without it the
     * itemView call would throw.
     */
    static View row(GroupListActivity list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = list.findViewById(R.id.groupList);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The id must name a TextView inside root, or the cast fails.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachGroupOrTheEmptyHint() {
        ActivityController<GroupListActivity> c = Robolectric.buildActivity(GroupListActivity.class).setup();
        // With no stored groups, the empty hint is visible straight after setup.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.emptyHint).getVisibility());

        dao.createGroup("Family", Arrays.asList("555 0100", "+1 555 0101"));
        dao.createGroup("Solo", Collections.singletonList("555 0199"));
        // The groups are inserted after the activity is set up, so the assertions that follow pass
        // only if the list reloads on pause and resume.
        c.pause().resume();
        assertEquals(View.GONE, c.get().findViewById(R.id.emptyHint).getVisibility());
        View first = row(c.get(), 0);
        assertEquals("Family", text(first, R.id.groupName));
        // The count label switches on the total: 2 numbers gives "2 numbers" and 1 gives "1
        // number". The preview joins the numbers with ", ".
        assertEquals("2 numbers", text(first, R.id.groupCount));
        assertEquals("555 0100, +1 555 0101", text(first, R.id.groupPreview));
        assertEquals("1 number", text(row(c.get(), 1), R.id.groupCount));
    }

    @Test
    public void createGroupCountsNumbersAndSaves() {
        ActivityController<GroupListActivity> list = Robolectric.buildActivity(GroupListActivity.class).setup();
        list.get().findViewById(R.id.addGroupFab).performClick();
        // The FAB click only records the started intent, so the edit activity is built by hand
        // from that intent.
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, open).setup().get();
        assertEquals("New group", text(edit.getWindow().getDecorView(), R.id.editTitle));

        TextView name = edit.findViewById(R.id.editGroupName);
        TextView numbers = edit.findViewById(R.id.editGroupNumbers);
        numbers.setText("+1 555 0100\n555-0101, 555 0102");
        // The detected count updates as the text changes: a newline and a comma split the input
        // into three numbers.
        assertEquals("3 numbers detected", text(edit.getWindow().getDecorView(), R.id.parsedCount));
        edit.findViewById(R.id.saveGroupBtn).performClick();
        // Saving with a blank name fails with this toast even though the numbers are valid.
        assertEquals("Enter a group name.", ShadowToast.getTextOfLatestToast());

        name.setText("Team");
        // Text with no digits yields no numbers, as in parseNumbers dropping "abc", so this save
        // fails and nothing is stored.
        numbers.setText("call me maybe");
        edit.findViewById(R.id.saveGroupBtn).performClick();
        assertEquals("Paste at least one number.", ShadowToast.getTextOfLatestToast());
        assertTrue(dao.getAllGroups().isEmpty());

        numbers.setText("+1 555 0100\n555-0101, 555 0102");
        edit.findViewById(R.id.saveGroupBtn).performClick();
        // A valid save finishes the edit screen.
        assertTrue(edit.isFinishing());
        list.pause().resume();
        assertEquals("Team", text(row(list.get(), 0), R.id.groupName));
        // The numbers are stored as typed and in input order, with plus sign, spaces and dash
        // kept.
        assertEquals(Arrays.asList("+1 555 0100", "555-0101", "555 0102"), dao.getAllGroups().get(0).numbers);
    }

    @Test
    public void editButtonOpensGroupAndSavesInPlace() {
        // The id returned here is compared after the edit, to prove the save updated this row and
        // did not create another.
        long id = dao.createGroup("Team", Arrays.asList("555 0100", "555 0101"));
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        row(list, 0).findViewById(R.id.groupEditBtn).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, open).setup().get();

        View root = edit.getWindow().getDecorView();
        assertEquals("Edit group", text(root, R.id.editTitle));
        assertEquals("Team", text(root, R.id.editGroupName));
        // The stored numbers are shown one per line in the numbers field.
        assertEquals("555 0100\n555 0101", text(root, R.id.editGroupNumbers));
        ((TextView) edit.findViewById(R.id.editGroupName)).setText("Night team");
        edit.findViewById(R.id.saveGroupBtn).performClick();

        List<Group> all = dao.getAllGroups();
        assertEquals(1, all.size());
        assertEquals(id, all.get(0).id);
        assertEquals("Night team", all.get(0).name);
    }

    @Test
    public void deleteAsksThenRemovesAndReloads() {
        dao.createGroup("Team", Collections.singletonList("555 0100"));
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        row(list, 0).findViewById(R.id.groupDeleteBtn).performClick();
        // Delete first shows an AlertDialog, and only its positive button confirms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the confirm click posted to the main looper, so the removal and
        // reload have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dao.getAllGroups().isEmpty());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.groupList)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyHint).getVisibility());
    }

    @Test
    public void parseNumbersSplitsDropsAndKeepsFormatting() {
        // Commas, semicolons and line breaks split the input, and each piece is trimmed of spaces
        // and tabs. Empty pieces and "abc", which has no digit, are dropped. Brackets, dashes,
        // dots and inner spaces stay, so "555 0101" stays one number.
        assertEquals(Arrays.asList("+1 (555) 010-2000", "555 0101", "5550102", "555.0103"),
                GroupDao.parseNumbers(" +1 (555) 010-2000 ;555 0101,\r\n\n5550102, ,abc;\t555.0103 "));
        // Input made only of separators and whitespace gives an empty list, and null gives an
        // empty list rather than an exception.
        assertTrue(GroupDao.parseNumbers("  \n, ;").isEmpty());
        assertTrue(GroupDao.parseNumbers(null).isEmpty());
    }
}
