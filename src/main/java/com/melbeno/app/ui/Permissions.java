package com.melbeno.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime-permission bookkeeping. The set of permissions the app actually needs
 * to make conference calls, and a single check for "are we able to dial".
 */
public final class Permissions {

    private Permissions() {}

    /**
     * Permissions requested at runtime. CALL_PHONE is dangerous (must be granted
     * in-app); READ_PHONE_STATE/READ_CONTACTS are also runtime-granted.
     */
    public static final String[] RUNTIME =
            {
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.POST_NOTIFICATIONS,
            };

    /** @return true once everything needed to start conference calls is in place. */
    public static boolean allGranted(Context ctx) {
        // neededFor returns only ungranted permissions, so this is true exactly when that list is
        // empty.
        for (String p : neededFor(ctx)) {
            if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Runtime permissions that the device can actually be asked for right now. */
    public static String[] neededFor(Context ctx) {
        List<String> missing = new ArrayList<>();
        for (String p : RUNTIME) {
            // POST_NOTIFICATIONS only exists on 13+; on older OSes it's auto-granted.
            if (p.equals(Manifest.permission.POST_NOTIFICATIONS)
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        return missing.toArray(new String[0]);
    }

    public static void request(Activity activity, int requestCode) {
        String[] needed = neededFor(activity);
        // With nothing missing no request is made, so the caller gets no
        // onRequestPermissionsResult callback.
        if (needed.length > 0) {
            ActivityCompat.requestPermissions(activity, needed, requestCode);
        }
    }

    /**
     * Are we currently the system-wide dialer? RoleManager on 10+, TelecomManager before.
     */
    public static boolean isDefaultDialer(Context ctx) {
        // Any failure reads as "not default dialer", which sends GroupListActivity back to setup.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = ctx.getSystemService(RoleManager.class);
                return rm != null && rm.isRoleHeld(RoleManager.ROLE_DIALER);
            } else {
                TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
                return tm != null && ctx.getPackageName().equals(tm.getDefaultDialerPackage());
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Intent that asks the system to make us the default dialer. */
    public static Intent defaultDialerIntent(Context ctx) {
        // On API 29+ this returns null when the dialer role is unavailable, so callers must check
        // for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = ctx.getSystemService(RoleManager.class);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                return rm.createRequestRoleIntent(RoleManager.ROLE_DIALER);
            }
            return null;
        }
        // Before API 29 the system change-dialer prompt is used, naming this package as the
        // candidate.
        return new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        ctx.getPackageName());
    }
}
