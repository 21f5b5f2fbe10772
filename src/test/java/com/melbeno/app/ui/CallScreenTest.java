/*
 * Checks the call screen and the group list against a live engine. Call state arrives through fake
 * calls handed to the in-call service, and the tests read only what the views show and what
 * Telecom was asked to dial. The first test follows a two-number conference from the first dial,
 * through a missed leg and its Retry, to a hang-up. The second starts with one active call already
 * present and adds a saved group to it from the list.
 */
package com.melbeno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.telecom.Call;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melbeno.app.R;
import com.melbeno.app.TestPhone;
import com.melbeno.app.conference.ConfInCallService;
import com.melbeno.app.conference.ConferenceEngine;
import com.melbeno.app.db.GroupDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private ConfInCallService service;

    @Before
    public void setUp() {
        TestPhone.ready();
        service = Robolectric.setupService(ConfInCallService.class);
    }

    @After
    public void tearDown() {
        TestPhone.endCalls();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * The number of the most recent outgoing call, taken from its tel: URI.
     */
    private static String lastDialled() {
        return shadowOf(TestPhone.telecom()).getLastOutgoingCall().address.getSchemeSpecificPart();
    }

    @Test
    public void screenFollowsLegsMissedNumbersRetryAndHangUp() throws Exception {
        // The engine starts before the screen exists, so the banner's first text comes from
        // onResume reading the current state.
        ConferenceEngine.get().startConference(TestPhone.app(), Arrays.asList("555 0100", "555 0101"), "Team");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        TextView banner = screen.findViewById(R.id.callStatusBanner);
        ViewGroup legs = screen.findViewById(R.id.callLegContainer);
        ViewGroup missed = screen.findViewById(R.id.missedContainer);
        // No message has been given yet, so only the state name shows.
        assertEquals("DIALING", text(banner));
        assertEquals(View.GONE, screen.findViewById(R.id.missedHeader).getVisibility());

        Call first = TestPhone.call("555 0100", Call.STATE_DIALING, 0);
        service.onCallAdded(first);
        TestPhone.move(first, Call.STATE_ACTIVE);
        Call second = TestPhone.call("555 0101", Call.STATE_DIALING, 0);
        service.onCallAdded(second);
        // Adding the second call has already updated the banner and the leg rows, because the
        // screen is resumed and listening.
        assertEquals("DIALING: Dialling 555 0101", text(banner));
        assertEquals("555 0100  ACTIVE", text(legs.getChildAt(0)));
        assertEquals("555 0101  DIALING", text(legs.getChildAt(1)));

        TestPhone.move(second, Call.STATE_DISCONNECTED);
        service.onCallRemoved(second);
        // Four seconds of clock passes before the leg rows and the missed list are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, legs.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.missedHeader).getVisibility());
        ViewGroup row = (ViewGroup) missed.getChildAt(0);
        assertEquals("555 0101", text(row.getChildAt(0)));
        // Retry is the row's second child; its click dials straight away, making the third
        // outgoing call.
        row.getChildAt(1).performClick();
        assertEquals(3, shadowOf(TestPhone.telecom()).getAllOutgoingCalls().size());
        assertEquals("555 0101", lastDialled());

        screen.findViewById(R.id.callHangupBtn).performClick();
        // Hang-up leaves the banner at IDLE with the engine's message and clears every leg row.
        assertEquals("IDLE: All calls ended.", text(banner));
        assertEquals(0, legs.getChildCount());
    }

    @Test
    public void tappingAGroupDuringAConferenceAddsIt() throws Exception {
        new GroupDao(TestPhone.app()).createGroup("Night team", Arrays.asList("555 0200", "555 0201"));
        // An ACTIVE call handed to the service, with no startConference, is enough for the list to
        // show its running banner.
        Call running = TestPhone.call("555 0100", Call.STATE_ACTIVE, 0);
        service.onCallAdded(running);

        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.runningBanner).getVisibility());
        // Tapping a group during a call asks before adding, instead of opening the confirm screen.
        GroupsTest.row(list, 0).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add to running conference?", text(ask.findViewById(androidx.appcompat.R.id.alertTitle)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the dialog button run before the dial and the started activity are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The group's first number is the latest dial; 555 0201 has not gone out after it.
        assertEquals("555 0200", lastDialled());
        assertEquals(CallActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
