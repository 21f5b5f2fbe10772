/*
 * Robolectric tests for the first-run flow. The launcher intent resolves to GroupListActivity,
 * which starts SetupActivity and finishes itself while permissions are missing. A single action
 * button on SetupActivity then moves through three steps: requesting the runtime permissions,
 * requesting the dialer role, and opening the group list once the role is held. Since Robolectric
 * delivers no real results, the tests grant permissions and roles on the shadows and feed the
 * results back by hand.
 */
package com.melbeno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.melbeno.app.R;
import com.melbeno.app.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void launcherSendsUserWithoutPermissionsToSetup() throws Exception {
        // The package manager's launch intent checks that the manifest's launcher entry is
        // GroupListActivity.
        Intent launch = TestPhone.app().getPackageManager().getLaunchIntentForPackage("com.melbeno.app");
        assertEquals(GroupListActivity.class.getName(), launch.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(GroupListActivity.class, launch).setup().get();
        // No permissions are granted in this test, so the list redirects to setup and finishes
        // itself.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(list.isFinishing());

        Activity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        // The status text lists missing permissions with a bullet, and the button label names the
        // first step.
        assertTrue(((TextView) setup.findViewById(R.id.setupStatus)).getText().toString()
                .contains("• Permissions needed"));
        assertEquals("Grant permissions", ((Button) setup.findViewById(R.id.setupActionBtn)).getText().toString());
    }

    @Test
    public void setupAsksPermissionsThenDialerRoleThenOpensGroupList() {
        // The dialer role is marked available on the shadow RoleManager before setup is built.
        shadowOf(TestPhone.app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Button action = setup.findViewById(R.id.setupActionBtn);

        action.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(setup).getLastRequestedPermission();
        // The first click requests exactly Permissions.RUNTIME, in that order.
        assertEquals(Arrays.asList(Permissions.RUNTIME), Arrays.asList(asked.requestedPermissions));

        shadowOf(TestPhone.app()).grantPermissions(Permissions.RUNTIME);
        // The result is delivered by hand after the shadow grant. Each 0 equals
        // PackageManager.PERMISSION_GRANTED, one entry per value in the array.
        setup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0, 0});
        assertEquals("Set as default phone app", action.getText().toString());

        action.performClick();
        // The second click starts the role request for a result, not as a plain activity.
        Intent roleRequest = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.getAction());

        // The role is marked held before the result arrives, so that setup opens the group list
        // and finishes.
        shadowOf(TestPhone.app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(setup).receiveResult(roleRequest, Activity.RESULT_OK, null);
        assertEquals(GroupListActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }
}
