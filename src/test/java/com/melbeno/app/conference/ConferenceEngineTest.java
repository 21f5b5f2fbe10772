/*
 * Runs ConferenceEngine through whole conferences on Robolectric's phone, with no real calls.
 * TestPhone sets up the dialer role, the in-call service is handed fake Call objects, and the
 * paused main looper is advanced by hand to fire the engine's timers. Each test reads what was
 * dialled from the shadow TelecomManager's outgoing-call records, and what the engine asked of
 * Telecom from TestPhone.requests. The listener set in setUp copies the last message and the
 * current leg numbers into fields. tearDown hangs everything up, because the engine is one shared
 * instance across tests.
 */
package com.melbeno.app.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telecom.Call;

import com.melbeno.app.TestPhone;
import com.melbeno.app.db.Group;
import com.melbeno.app.db.GroupDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConferenceEngineTest {

    private final ConferenceEngine engine = ConferenceEngine.get();
    private ConfInCallService service;
    private String message;
    private final List<String> legs = new ArrayList<>();

    @Before
    public void setUp() {
        TestPhone.ready();
        service = Robolectric.setupService(ConfInCallService.class);
        engine.setUiListener(new ConferenceEngine.Listener() {
            @Override public void onStateChanged(ConferenceEngine.State state, String msg) { message = msg; }
            @Override public void onCallsChanged(List<ConferenceEngine.Leg> now) {
                legs.clear();
                for (ConferenceEngine.Leg leg : now) legs.add(leg.number);
            }
            @Override public void onMissedChanged(List<String> missed) { }
        });
    }

    @After
    public void tearDown() {
        TestPhone.endCalls();
    }

    /**
     * Numbers in dialling order, taken from the tel: URIs the engine placed; redialling a number
     * adds it again.
     */
    static List<String> dialled() {
        List<String> out = new ArrayList<>();
        for (ShadowTelecomManager.OutgoingCallRecord r : shadowOf(TestPhone.telecom()).getAllOutgoingCalls()) {
            out.add(r.address.getSchemeSpecificPart());
        }
        return out;
    }

    /**
     * Gives the service a new call in DIALING, as Telecom would for a dialled number; capabilities
     * decide whether the engine can ask for a merge.
     */
    private Call added(String number, int capabilities) throws Exception {
        Call call = TestPhone.call(number, Call.STATE_DIALING, capabilities);
        service.onCallAdded(call);
        return call;
    }

    /**
     * Moves the main looper's clock forward by ms and runs every message due in that time.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void answeredLegsMergeAndAnUnansweredOneIsSkipped() throws Exception {
        GroupDao dao = new GroupDao(TestPhone.app());
        Group g = dao.getGroup(dao.createGroup("Team", Arrays.asList("555 0100", "555 0101", "555 0102")));
        assertTrue(engine.startConference(TestPhone.app(), g.numbers, g.name));
        // Only the first number goes out at start; the next waits for it to connect.
        assertEquals(Collections.singletonList("555 0100"), dialled());

        Call first = added("555 0100", 0);
        TestPhone.move(first, Call.STATE_ACTIVE);
        assertEquals(Arrays.asList("555 0100", "555 0101"), dialled());

        Call second = added("555 0101", Call.Details.CAPABILITY_MERGE_CONFERENCE);
        TestPhone.move(second, Call.STATE_ACTIVE);
        assertEquals(ConferenceEngine.State.MERGING, engine.getState());
        // The merge request names the newer call first and the earlier one as its partner.
        assertTrue(TestPhone.requests.contains("conference [tc@555 0101, tc@555 0100]"));
        idle(3000);
        // After 3 s there is no third dial yet, and by 4 s it has gone out, so the dial after a
        // merge follows it by between 3 and 4 seconds.
        assertEquals(2, dialled().size());
        idle(1000);
        assertEquals("555 0102", dialled().get(2));

        Call third = added("555 0102", 0);
        // Left ringing for RING_TIMEOUT_MS, the third leg is hung up by the engine and listed as
        // missed before Telecom reports it gone.
        idle(ConferenceEngine.RING_TIMEOUT_MS);
        assertTrue(TestPhone.requests.contains("disconnectCall [tc@555 0102]"));
        assertEquals(Collections.singletonList("555 0102"), engine.getMissedNumbers());
        TestPhone.move(third, Call.STATE_DISCONNECTED);
        service.onCallRemoved(third);
        idle(4000);
        assertEquals(ConferenceEngine.State.RUNNING, engine.getState());
        // Once the missed leg is removed, only the two answered legs are still listed.
        assertEquals(Arrays.asList("555 0100", "555 0101"), legs);
    }

    @Test
    public void aNumberThatNeverShowsUpIsRetriedThenMissed() {
        // No call is ever handed to the service, as if Telecom never reported it. 31 s of clock
        // yields five dials of the same number, after which it is missed and the engine is done.
        engine.startConference(TestPhone.app(), Collections.singletonList("555 0100"), "Team");
        idle(31000);
        assertEquals(Collections.nCopies(5, "555 0100"), dialled());
        assertEquals(Collections.singletonList("555 0100"), engine.getMissedNumbers());
        assertEquals(ConferenceEngine.State.DONE, engine.getState());
        assertFalse(engine.isRunning());
    }

    @Test
    public void numbersAddedWhileALegRingsWaitForIt() throws Exception {
        engine.startConference(TestPhone.app(), Arrays.asList("555 0100", "555 0101"), "Team");
        TestPhone.move(added("555 0100", 0), Call.STATE_ACTIVE);
        added("555 0101", 0);
        engine.joinIntoRunning(TestPhone.app(), Collections.singletonList("555 0200"), "Night");
        // Still two dials: the joined 555 0200 is queued behind the ringing 555 0101.
        assertEquals(2, dialled().size());
        idle(ConferenceEngine.RING_TIMEOUT_MS);
        assertTrue(TestPhone.requests.contains("disconnectCall [tc@555 0101]"));
        idle(4000);
        // Once 555 0101 rings out and is hung up, the queued number goes out within 4 s.
        assertEquals("555 0200", dialled().get(2));

        added("555 0200", 0);
        engine.retryNumber(TestPhone.app(), "555 0101");
        // A retry while 555 0200 rings dials nothing yet, so the count stays at three.
        assertEquals(3, dialled().size());
        idle(ConferenceEngine.RING_TIMEOUT_MS);
        assertTrue(TestPhone.requests.contains("disconnectCall [tc@555 0200]"));
    }

    @Test
    public void aLegThatDropsBeforeItsMergeIsFollowedByOneDial() throws Exception {
        engine.startConference(TestPhone.app(),
                Arrays.asList("555 0100", "555 0101", "555 0102", "555 0103", "555 0104"), "Team");
        TestPhone.move(added("555 0100", 0), Call.STATE_ACTIVE);
        Call notYetMergeable = added("555 0101", 0);
        TestPhone.move(notYetMergeable, Call.STATE_ACTIVE);
        TestPhone.move(notYetMergeable, Call.STATE_DISCONNECTED);
        Call merging = added("555 0102", Call.Details.CAPABILITY_MERGE_CONFERENCE);
        idle(1000);
        // Three dials: the drop of 555 0101 led to 555 0102 and to nothing more.
        assertEquals(3, dialled().size());
        TestPhone.move(merging, Call.STATE_ACTIVE);
        TestPhone.move(merging, Call.STATE_DISCONNECTED);
        added("555 0103", 0);
        idle(5000);
        // Four dials: the second drop led only to 555 0103, and nothing else goes out while it is
        // still ringing.
        assertEquals(4, dialled().size());
    }

    @Test
    public void retryNeedsARunningConference() {
        // With no conference started, retry returns false and gives its reason through the
        // listener's message.
        assertFalse(engine.retryNumber(TestPhone.app(), "555 0100"));
        assertEquals("No active conference to add to.", message);
    }

    @Test
    public void onlyARemovedLegThatNeverConnectedIsMissed() throws Exception {
        engine.startConference(TestPhone.app(), Arrays.asList("555 0100", "555 0101"), "Team");
        Call first = added("555 0100", 0);
        TestPhone.move(first, Call.STATE_ACTIVE);
        Call second = added("555 0101", 0);
        TestPhone.move(second, Call.STATE_DISCONNECTED);
        service.onCallRemoved(second);
        TestPhone.move(first, Call.STATE_DISCONNECTED);
        service.onCallRemoved(first);
        assertEquals(Collections.singletonList("555 0101"), engine.getMissedNumbers());
    }
}
