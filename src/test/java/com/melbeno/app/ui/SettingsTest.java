/*
 * Robolectric tests for choosing a SIM on SettingsActivity. Helper sim registers and enables
 * call-provider phone accounts with the shadow TelecomManager. The tests then check what
 * SimManager stores as the selection, and that ConferenceEngine places its outgoing call on the
 * chosen account.
 */
package com.melbeno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melbeno.app.R;
import com.melbeno.app.TestPhone;
import com.melbeno.app.conference.ConferenceEngine;
import com.melbeno.app.conference.SimManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * TestPhone.endCalls runs after every test, including the one that places calls through
     * ConferenceEngine.
     */
    @After
    public void tearDown() {
        TestPhone.endCalls();
    }

    /**
     * The account gets CAPABILITY_CALL_PROVIDER and is enabled in the shadow, so it counts as a
     * usable SIM. Accounts appear as radio buttons in the order they are registered.
     */
    private static PhoneAccountHandle sim(String id, String label) {
        PhoneAccountHandle h = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), id);
        TestPhone.telecom().registerPhoneAccount(PhoneAccount.builder(h, label)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(TestPhone.telecom()).enablePhoneAccount(h, true);
        return h;
    }

    @Test
    public void chosenSimIsKeptAndDialledOn() {
        TestPhone.ready();
        sim("sim1", "SIM 1");
        PhoneAccountHandle second = sim("sim2", "SIM 2");
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        list.findViewById(R.id.settingsBtn).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        RadioGroup group = settings.findViewById(R.id.simRadioGroup);
        // The two registered accounts give two radio buttons. The first is checked and already
        // stored as the selection, with no click needed.
        assertEquals(2, group.getChildCount());
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        assertEquals("sim1", SimManager.getSelectedId(settings));
        ((RadioButton) group.getChildAt(1)).performClick();
        assertEquals("sim2", SimManager.getSelectedId(settings));
        assertEquals("Saved: SIM 2", ShadowToast.getTextOfLatestToast());

        // startConference reads the stored selection, so the last outgoing call's extras carry the
        // sim2 handle.
        ConferenceEngine.get().startConference(settings, Arrays.asList("555 0100", "555 0101"), "Team");
        assertEquals(second, shadowOf(TestPhone.telecom()).getLastOutgoingCall().extras
                .getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void noSimMeansAHintAndNoChoice() {
        TestPhone.ready();
        // No accounts are registered here, so settings shows the hint and no selection is stored
        // (null).
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((TextView) settings.findViewById(R.id.simHint)).getText().toString().startsWith("No SIMs detected."));
        assertNull(SimManager.getSelectedId(settings));
    }
}
