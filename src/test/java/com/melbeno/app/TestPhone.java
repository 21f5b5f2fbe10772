package com.melbeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.TelecomManager;

import com.melbeno.app.conference.ConfInCallService;
import com.melbeno.app.conference.ConferenceEngine;
import com.melbeno.app.ui.Permissions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the tests set on Robolectric's phone: permissions, the dialer role, Telecom's calls. */
public final class TestPhone {
    private TestPhone() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, the dialer role held, and Telecom's default dialer set to the app. */
    public static void ready() {
        shadowOf(app()).grantPermissions(Permissions.RUNTIME);
        shadowOf(app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf((TelecomManager) app().getSystemService(Context.TELECOM_SERVICE))
                .setDefaultDialerPackage(app().getPackageName());
    }

    public static TelecomManager telecom() {
        return (TelecomManager) app().getSystemService(Context.TELECOM_SERVICE);
    }

    /** What the app asked Telecom to do with its calls, such as "disconnectCall [tc@555 0100]". */
    public static final List<String> requests = new ArrayList<>();

    /** A call as Telecom hands it to the in-call service, with a tel: handle. */
    public static Call call(String number, int state, int capabilities) throws Exception {
        Class<?> binder = Class.forName("com.android.internal.telecom.IInCallAdapter");
        Object recorder = Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder},
                (proxy, method, args) -> {
                    if (!method.getName().equals("asBinder")) requests.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        Class<?> adapter = Class.forName("android.telecom.InCallAdapter");
        Call call = ReflectionHelpers.callConstructor(Call.class,
                ClassParameter.from(Class.forName("android.telecom.Phone"), null),
                ClassParameter.from(String.class, "tc@" + number),
                ClassParameter.from(adapter, ReflectionHelpers.callConstructor(adapter, ClassParameter.from(binder, recorder))),
                ClassParameter.from(String.class, app().getPackageName()),
                ClassParameter.from(int.class, 35));
        Call.Details details = Shadow.newInstanceOf(Call.Details.class);
        ReflectionHelpers.setField(details, "mHandle", Uri.fromParts("tel", number, null));
        ReflectionHelpers.setField(details, "mCallCapabilities", capabilities);
        shadowOf(call).setDetails(details);
        shadowOf(call).setState(state);
        return call;
    }

    /** Telecom moves the call to a new state and tells its callbacks. */
    public static void move(Call call, int state) {
        shadowOf(call).setState(state);
        shadowOf(call).triggerStateChanged(state);
    }

    /** Ends what a test left in the engine's and the service's static fields. */
    public static void endCalls() {
        ConferenceEngine.get().setUiListener(null);
        ConferenceEngine.get().hangUpAll();
        ConfInCallService.instance = null;
        requests.clear();
    }
}
