/*
 * Goes from the group list to the confirm screen and on to the engine, as a user would. A tap on a
 * group row starts ConfirmCallActivity, and the test builds that activity from the intent the list
 * fired, so the group id passes exactly as in use. It covers a normal start, an empty group that
 * the list refuses, and a start refused because another package is the default dialer.
 */
package com.melbeno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.melbeno.app.R;
import com.melbeno.app.TestPhone;
import com.melbeno.app.db.GroupDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConfirmCallTest {

    private GroupDao dao;

    @Before
    public void setUp() {
        TestPhone.ready();
        dao = new GroupDao(TestPhone.app());
    }

    @After
    public void tearDown() {
        TestPhone.endCalls();
    }

    /**
     * Opens the first row; the intent the list started is replayed into a new ConfirmCallActivity.
     */
    private ConfirmCallActivity confirmFromList() {
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        GroupsTest.row(list, 0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(ConfirmCallActivity.class, open).setup().get();
    }

    @Test
    public void tappingAGroupConfirmsThenStartsItsConference() {
        dao.createGroup("Team", Arrays.asList("555 0100", "555 0101"));
        ConfirmCallActivity confirm = confirmFromList();
        assertEquals("Team", ((TextView) confirm.findViewById(R.id.confirmTitle)).getText().toString());
        assertEquals("555 0100\n555 0101", ((TextView) confirm.findViewById(R.id.confirmNumbers)).getText().toString());

        confirm.findViewById(R.id.confirmStartBtn).performClick();
        // Exactly one call is placed, to the first number, as a tel: URI holding the stored text
        // with its space.
        assertEquals(Uri.fromParts("tel", "555 0100", null), shadowOf(TestPhone.telecom()).getOnlyOutgoingCall().address);
        assertEquals(CallActivity.class.getName(),
                shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        // On success the confirm screen closes itself after opening the call screen.
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void emptyGroupAndNotDefaultDialerAreRefused() {
        dao.createGroup("Empty", Collections.emptyList());
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        GroupsTest.row(list, 0).performClick();
        assertEquals("This group has no numbers.", ShadowToast.getTextOfLatestToast());
        // An empty group opens no confirm screen at all.
        assertNull(shadowOf(list).getNextStartedActivity());

        // The empty group is deleted so the new group is row 0 for confirmFromList.
        dao.deleteGroup(dao.getAllGroups().get(0).id);
        dao.createGroup("Team", Arrays.asList("555 0100", "555 0101"));
        // With another package as the default dialer, Start must place no call and keep the
        // confirm screen open.
        shadowOf(TestPhone.telecom()).setDefaultDialerPackage("com.android.dialer");
        ConfirmCallActivity confirm = confirmFromList();
        confirm.findViewById(R.id.confirmStartBtn).performClick();
        assertTrue(shadowOf(TestPhone.telecom()).getAllOutgoingCalls().isEmpty());
        assertFalse(confirm.isFinishing());
    }
}
