/*
 * Lists the device's call-capable Telecom phone accounts as id and label pairs, and keeps the id
 * of the one chosen for conferences in a private SharedPreferences file. The SIM lookups go
 * through handles, which returns an empty list when READ_PHONE_STATE is not granted. Without that
 * permission, listSims returns nothing, ensureSelection keeps nothing and getSelectedHandle
 * returns null. The stored id is a plain string matched against PhoneAccountHandle.getId on each
 * call. A chosen SIM that later disappears therefore gives a null handle while its stale id stays
 * stored.
 */
package com.melbeno.app.conference;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The call-capable SIMs (Telecom phone accounts) and the one conferences are dialled on, kept in
 * SharedPreferences.
 */
public final class SimManager {

    private static final String PREFS = "sim";
    private static final String KEY_SELECTED = "selected_id";

    private SimManager() {}

    /**
     * One picker entry. id is the handle's id and is what setSelected stores; label is the text to
     * show.
     */
    public static class SimOption {
        public final String id;
        public final String label;

        SimOption(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /** The call-capable SIMs in Telecom's order; empty without READ_PHONE_STATE. */
    public static List<SimOption> listSims(Context context) {
        List<SimOption> out = new ArrayList<>();
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        for (PhoneAccountHandle h : handles(context)) {
            PhoneAccount account = tm.getPhoneAccount(h);
            CharSequence label = account != null ? account.getLabel() : null;
            // Uses the handle id as the label when Telecom has no account for the handle or the
            // account has no label.
            out.add(new SimOption(h.getId(), label != null ? label.toString() : h.getId()));
        }
        return out;
    }

    public static String getSelectedId(Context context) {
        return prefs(context).getString(KEY_SELECTED, null);
    }

    public static void setSelected(Context context, String id) {
        prefs(context).edit().putString(KEY_SELECTED, id).apply();
    }

    /** With no choice kept yet, keeps the first SIM's. */
    public static void ensureSelection(Context context) {
        // An existing choice is kept even when that SIM is no longer listed; getSelectedHandle
        // then returns null for it.
        if (getSelectedId(context) != null) return;
        List<SimOption> sims = listSims(context);
        if (!sims.isEmpty()) setSelected(context, sims.get(0).id);
    }

    /** The chosen SIM's handle, or null when none is chosen or it is gone. */
    public static PhoneAccountHandle getSelectedHandle(Context context) {
        String id = getSelectedId(context);
        if (id == null) return null;
        // A stored id with no matching handle falls through to null, and so does every id while
        // the permission is missing.
        for (PhoneAccountHandle h : handles(context)) {
            if (id.equals(h.getId())) return h;
        }
        return null;
    }

    private static List<PhoneAccountHandle> handles(Context context) {
        // The permission check guards the Telecom query below, which needs READ_PHONE_STATE;
        // without it, callers get an empty list instead of a failure.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return new ArrayList<>();
        }
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return tm.getCallCapablePhoneAccounts();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
