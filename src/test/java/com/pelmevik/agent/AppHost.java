package com.pelmevik.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmevik.agent.vpn.ShieldVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part around the app in tests and the start: the user's VPN consent, Android handing
 * the app's service intents to one ShieldVpnService, and the main looper running in real time.
 */
public final class AppHost {
    public static ServiceController<ShieldVpnService> service;
    private static int startId;

    /** The user accepts the system's VPN consent dialog. */
    public static void grantConsent() {
        ShadowVpnService.setPrepareResult(null);
    }

    /** The phone's network has internet. */
    public static void giveInternet() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
    }

    /**
     * Launches the screen as the launcher does. The window manager then tells the window that it
     * is shown, which Robolectric leaves out.
     */
    public static ActivityController<LauncherActivity> launch() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Delivers each intent sent to ShieldVpnService, creating the service when none runs. */
    public static void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!ShieldVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(ShieldVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Runs the main looper for about ms of real time, so the app's worker threads keep pace. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            deliverServiceIntents();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        deliverServiceIntents();
    }

    /** Stops the service as Android would when the test ends. */
    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** The visible texts of the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out, null);
        return out;
    }

    /** The first visible view whose text or hint is exactly the given one. */
    public static View byText(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), null, found);
        for (View view : found) {
            TextView label = (TextView) view;
            if (text.contentEquals(label.getText()) || label.getHint() != null && text.contentEquals(label.getHint())) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text + " in " + texts(activity));
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            if (texts != null && label.getText().length() > 0) texts.add(label.getText().toString());
            if (views != null) views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, views);
            }
        }
    }
}
