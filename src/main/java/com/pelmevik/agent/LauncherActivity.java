/*
 * Builds the app's whole main screen in code and keeps it in step with the VPN tunnel's shared
 * global state. onCreate lays out the shield status panel with its action buttons, a
 * protection-mode picker, and activation, settings, check and battery cards. It stores callback
 * holders (primaryPoller, protectionPoller, vpnSettingsChecks, batteryPoller) that refreshUi and
 * onResume call later. refreshUi reads VpnGlobalState and the mode saved in the
 * "liberty_debug_mode" preferences, derives a VpnState and redraws from it. A mode tap saves the
 * new mode and records the outcome in lastResult, which gates startVpn and survives recreation
 * through the saved instance state.
 */
package com.pelmevik.agent;

import app.activation.ActivateClickListener;
import app.activation.ActivationClickHandler;
import app.activation.ActivationUi;
import app.activation.ActivationViewUpdater;
import app.activation.DialogClickHandler;
import app.activation.KeyFileStore;
import app.activation.KeyFiles;
import app.timer.KeyPairSource;
import app.activation.ServiceContext;
import app.activation.ShowModesAction;
import app.activation.StatusTextView;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelmevik.agent.vpn.ShieldVpnService;

import app.compat.TunnelHelpers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.timer.ActionHandler;
import app.timer.ExitMode;
import mode.Forwarder;
import app.timer.ModeChoice;
import mode.ValuePair;
import app.timer.VpnAction;

import app.exitmode.ExitModeParser;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import app.shield.BatteryDismissListener;
import app.shield.CallbackPair;
import app.shield.CheckClickListener;
import app.shield.OemTips;
import app.shield.PermissionCheck;
import app.shield.ProtectionHide;
import app.shield.ProtectionRefresh;
import app.shield.RefreshAction;
import app.shield.SaveOutcome;
import app.shield.SettingsClickListener;
import app.shield.SettingsUi;
import app.shield.ShieldAction;
import app.shield.ShieldIconView;
import app.shield.ShieldLook;
import app.shield.ShieldSymbol;
import app.shield.ShieldTone;
import app.shield.ShieldView;
import app.shield.TaggedValue;
import app.shield.VpnState;

import kotlin.text.StringsKt;

import app.vpn.tunnel.KillSwitchMode;
import app.vpn.tunnel.VpnGlobalState;
import app.vpn.tunnel.WireGuardSnapshot;

import app.wiring.ActionRunnable;
import app.wiring.BoundCallback;
import app.wiring.ClickActionListener;
import app.wiring.EntryViewHolder;
import app.wiring.NamedThreadFactory;
import app.wiring.PeriodicTask;

/**
 * Every view field is null until onCreate assigns it, so refreshUi and onChoiceSelected may only
 * run after onCreate has built the layout.
 */
public final class LauncherActivity extends Activity {
    /**
     * Static, so all instances of the activity share it. Its single thread runs the ActionRunnable
     * tasks that onResume submits one at a time, in the order they were submitted.
     */
    public static final ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    /**
     * buildChoices and onChoiceSelected read this on the main thread to decide whether the server
     * mode is offered and may be saved. It is volatile so that a write from another thread becomes
     * visible there without locking.
     */
    public volatile boolean vpnEnabled = false;

    public ShieldIconView shieldView;
    public TextView titleView;
    public TextView statusView;
    public TextView lockdownView;
    public TextView chipView;
    public LinearLayout actionsBox;
    public TextView messageView;

    /**
     * The action list last rendered into actionsBox. refreshUi compares the new list with it using
     * equals and rebuilds the buttons only when they differ; the initial null makes the first
     * non-null list build.
     */
    public List<ShieldAction> currentActions = null;

    /**
     * Its first callback (the activation view updater) runs on every onResume. Its second (the
     * mode-visibility action) runs at the very end of each refreshUi.
     */
    public CallbackPair primaryPoller;
    /**
     * Its value is invoked on each onResume to redraw the battery card.
     */
    public TaggedValue batteryPoller;

    /**
     * onResume calls its first function with whether VPN consent is already granted. refreshUi
     * calls its second with the lockdown flag, or with null while the VPN is stopped.
     */
    public ValuePair vpnSettingsChecks;
    /**
     * Its first callback runs at the start of every refreshUi; its second runs on each onResume.
     */
    public CallbackPair protectionPoller;

    /**
     * Outcome of the last mode save that did something. A NONE outcome keeps the earlier value,
     * FAILED makes startVpn refuse, and the value is saved and restored under "last_mode_write".
     */
    public Forwarder lastResult = Forwarder.NONE;

    /**
     * Main-looper handler. onResume posts refreshTask to it and onPause removes it, so the task
     * never runs while the activity is paused.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final PeriodicTask refreshTask = new PeriodicTask(0, this);

    /**
     * Insertion order follows buildChoices, so refreshUi restyles the rows in the order they are
     * shown. The map is keyed by mode, so a second choice with the same mode would replace the
     * first holder.
     */
    public final LinkedHashMap<ExitMode, EntryViewHolder> choiceViews = new LinkedHashMap<>();

    /**
     * Stores the choice on the holder, which refreshUi later reads for the row's accessibility
     * text. A null reason falls back to a default text chosen by viaServer. An unavailable row is
     * disabled and drawn at half opacity, so taps are not delivered to it.
     */
    public static void bindChoice(EntryViewHolder holder, ModeChoice choice) {
        holder.choice = choice;

        String text = choice.reason;
        if (text == null) {
            text = choice.mode.viaServer
                    ? "Provoz jde šifrovaně přes server Liberty Shield. Adresa je skrytá."
                    : "Chrání přímo v telefonu. Vaše adresa zůstává vidět.";
        }

        holder.description.setText(text);

        View row = holder.row;
        boolean available = choice.available;
        row.setEnabled(available);
        row.setAlpha(available ? 1.0F : 0.5F);
    }

    /**
     * The cast truncates toward zero; for example, at density 2.75, dp(10) gives 27.5, which
     * becomes 27 pixels.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns exactly two choices. Local protection is always available. The server exit is
     * available only while vpnEnabled is true; otherwise it is marked unavailable and carries its
     * reason text.
     */
    public final List<ModeChoice> buildChoices() {
        boolean ready = vpnEnabled;

        return Arrays.asList(
                new ModeChoice(ExitMode.LOCAL_ONLY, true, null),
                ready
                        ? new ModeChoice(ExitMode.EXIT_ALL_IPV4, true, null)
                        : new ModeChoice(
                        ExitMode.EXIT_ALL_IPV4,
                        false,
                        "Nejdřív aktivujte zařízení."
                )
        );
    }

    /**
     * The mode the service is running in right now; it is null when the VPN is stopped, so a
     * stopped VPN never counts as already being in the chosen mode.
     */
    public final void onChoiceSelected(ModeChoice choice) {
        ExitMode liveMode = VpnGlobalState.vpnRunning.get()
                ? ExitModeParser.parse((String) VpnGlobalState.exitModeLabel.get())
                : null;

        // Reads the saved mode, treating a missing or unparseable value as LOCAL_ONLY.
        SharedPreferences readerPrefs = getSharedPreferences("liberty_debug_mode", MODE_PRIVATE);

        VpnAction storedModeReader = new VpnAction(1, readerPrefs);
        ExitMode stored = ExitModeParser.parse((String) storedModeReader.invoke());
        if (stored == null) stored = ExitMode.LOCAL_ONLY;

        // A separate reader and writer over the same preference file are handed to persist, which
        // reads the old value before it writes.
        SharedPreferences writerPrefs = getSharedPreferences("liberty_debug_mode", MODE_PRIVATE);
        Function0 modeReader = new VpnAction(1, writerPrefs);
        Function1 modeWriter = new ActionHandler(0, writerPrefs);

        boolean ready = vpnEnabled;

        ExitMode mode = choice.mode;

        // The checks run in this order: an unavailable choice does nothing, and so does a mode
        // that is both saved and live. Otherwise a local mode, or a server mode once the device is
        // ready, is saved through persist; a server mode before activation fails. Example: with
        // LOCAL_ONLY saved and the VPN stopped, tapping LOCAL_ONLY gives liveMode null, so the
        // choice is saved again and gives RESTART, which starts the service.
        SaveOutcome effect = !choice.available
                ? SaveOutcome.NOTHING
                : (mode == stored && mode == liveMode)
                ? SaveOutcome.NOTHING
                : !mode.viaServer || ready
                ? persist(mode, modeReader, modeWriter)
                : SaveOutcome.SAVE_FAILED;

        // A NOTHING tap maps to NONE and keeps the previous result. For example, after FAILED, a
        // tap that does nothing leaves FAILED in place, and startVpn keeps refusing.
        Forwarder prev = lastResult;

        Forwarder result = toWriteResult(effect);

        lastResult = result != Forwarder.NONE ? result : prev;

        // Only SAVE_FAILED shows an error. RESTART clears the message, and NOTHING leaves any
        // earlier message as it is.
        if (effect == SaveOutcome.SAVE_FAILED) {
            messageView.setText("Volbu se nepodařilo uložit. Režim se nezměnil.");
        } else if (effect == SaveOutcome.RESTART) {
            messageView.setText("");

            // prepare returns an Intent when the user still has to grant VPN consent. The result
            // then comes back to onActivityResult with request code 1. Otherwise the running
            // service is told directly to switch modes.
            Intent consent = VpnService.prepare(this);

            if (consent != null) {
                startActivityForResult(consent, 1);
            } else {
                startForegroundService(
                        new Intent(this, ShieldVpnService.class).setAction("com.pelmevik.agent.SWITCH_MODE")
                );
            }
        }

        // Redraws at once, so the selection dot moves to the newly saved mode without waiting for
        // refreshTask.
        refreshUi();
    }

    /**
     * Recomputes the whole screen from global tunnel state, network capability and the saved mode.
     * It runs the protection refresh callback first and the mode-visibility action last, so both
     * work on the state drawn in between.
     */
    public final void refreshUi() {
        CallbackPair protection = protectionPoller;
        if (protection != null) {
            Function0 refresh = protection.first;
            if (refresh != null) refresh.invoke();
        }

        boolean running = VpnGlobalState.vpnRunning.get();
        ExitMode activeMode = ExitModeParser.parse((String) VpnGlobalState.exitModeLabel.get());
        // An unknown or missing label counts as LOCAL_ONLY, which makes a running VPN with no
        // label show LOCAL rather than a server state.
        if (activeMode == null) activeMode = ExitMode.LOCAL_ONLY;

        WireGuardSnapshot snapshot = VpnGlobalState.snapshot();
        long nowSecs = System.currentTimeMillis() / 1000;
        // Internet counts as present only if the active network reports NET_CAPABILITY_INTERNET.
        // With no service, no active network or no capabilities, it is treated as missing.
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        boolean hasInternet = false;
        if (cm != null) {
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = active != null ? cm.getNetworkCapabilities(active) : null;
            hasInternet = caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }

        String wgState = snapshot.state;
        VpnState vpnState;
        // The order of these tests decides priority. A stopped VPN beats everything; local mode
        // skips the server checks; a blocked tunnel wins over a missing network, and a missing
        // network wins over waiting. Only a tunnel reported as running is judged by its handshake
        // age.
        if (!running) {
            vpnState = VpnState.VPN_OFF;
        } else if (!activeMode.viaServer) {
            vpnState = VpnState.LOCAL;
        } else if (wgState.startsWith("zablokováno")) {
            vpnState = VpnState.WG_BLOCKED;
        } else if (!hasInternet) {
            vpnState = VpnState.NO_NETWORK;
        } else if (wgState.equals("čeká na server")) {
            vpnState = VpnState.WG_WAITING;
        } else {
            vpnState = VpnState.CONNECTING;
            if (wgState.equals("běží")) {
                long lastHandshake = snapshot.lastHandshakeEpochSec;
                if (lastHandshake > 0L) {
                    // A handshake up to 180 s old counts as connected, an older one as unresponsive.
                    long age = nowSecs - lastHandshake;
                    // A negative age, such as a handshake time ahead of the device clock, matches
                    // neither branch and leaves the state at CONNECTING.
                    if (0L <= age && age < 181L) {
                        vpnState = VpnState.CONNECTED;
                    } else if (age > 180L) {
                        vpnState = VpnState.SERVER_NOT_RESPONDING;
                    }
                } else {
                    // No handshake yet: give up after 60 s since the tunnel started.
                    long startedAt = snapshot.startedEpochSec;
                    // A start time of 0 means unknown and never times out. For example, a tunnel
                    // started 61 s ago with no handshake shows SERVER_NOT_RESPONDING, while at
                    // exactly 60 s it is still CONNECTING.
                    if (startedAt > 0L && nowSecs - startedAt > 60L) {
                        vpnState = VpnState.SERVER_NOT_RESPONDING;
                    }
                }
            }
        }

        long retryAt = snapshot.retryAtEpochSec;
        // Seconds until the next retry. The value is negative once the retry time has passed, and
        // null when no retry time is set (0).
        Long retryIn = retryAt > 0L ? Long.valueOf(retryAt - nowSecs) : null;
        ShieldView shieldState = TunnelHelpers.buildStatusState(vpnState);
        // Only the waiting state swaps in the retry countdown text. Its state and actions stay
        // those built by buildStatusState.
        if (vpnState == VpnState.WG_WAITING) {
            shieldState = new ShieldView(
                    shieldState.state,
                    TunnelHelpers.retryMessage(retryIn),
                    shieldState.actions
            );
        }

        ShieldLook look;
        ShieldTone tone;
        // Each state sets tone, symbol, title and the shield's accessibility text. Only CONNECTED
        // sets showsAddressHidden, which is what makes the address chip visible. WG_WAITING draws
        // the same look as WG_BLOCKED and differs only in the text taken from shieldState.
        switch (vpnState) {
            case VPN_OFF:
                look = new ShieldLook(
                        vpnState,
                        ShieldTone.BLOCKED,
                        ShieldSymbol.EXCLAMATION,
                        "VPN neběží",
                        shieldState.text,
                        shieldState.actions,
                        false,
                        "Štít: VPN neběží"
                );
                break;
            case LOCAL:
                look = new ShieldLook(
                        vpnState,
                        ShieldTone.LOCAL,
                        ShieldSymbol.PHONE,
                        "Lokální ochrana",
                        shieldState.text,
                        shieldState.actions,
                        false,
                        "Štít: lokální ochrana"
                );
                break;
            case NO_NETWORK:
                look = new ShieldLook(
                        vpnState,
                        ShieldTone.CONNECTING,
                        ShieldSymbol.DOTS,
                        "Bez připojení",
                        shieldState.text,
                        shieldState.actions,
                        false,
                        "Štít: čekám na síť"
                );
                break;
            case CONNECTING:
                look = new ShieldLook(
                        vpnState,
                        ShieldTone.CONNECTING,
                        ShieldSymbol.DOTS,
                        "Připojuji…",
                        shieldState.text,
                        shieldState.actions,
                        false,
                        "Štít: připojuji k serveru"
                );
                break;
            case CONNECTED:
                look = new ShieldLook(
                        vpnState,
                        ShieldTone.CONNECTED,
                        ShieldSymbol.CHECK,
                        "Chráněno",
                        shieldState.text,
                        shieldState.actions,
                        true,
                        "Štít: připojeno přes server"
                );
                break;
            case WG_BLOCKED:
                look = new ShieldLook(
                        vpnState,
                        ShieldTone.BLOCKED,
                        ShieldSymbol.EXCLAMATION,
                        "Internet zablokován",
                        shieldState.text,
                        shieldState.actions,
                        false,
                        "Štít: internet zablokován"
                );
                break;
            case WG_WAITING:
                look = new ShieldLook(
                        vpnState,
                        ShieldTone.BLOCKED,
                        ShieldSymbol.EXCLAMATION,
                        "Internet zablokován",
                        shieldState.text,
                        shieldState.actions,
                        false,
                        "Štít: internet zablokován"
                );
                break;
            case SERVER_NOT_RESPONDING:
                look = new ShieldLook(
                        vpnState,
                        ShieldTone.BLOCKED,
                        ShieldSymbol.EXCLAMATION,
                        "Server nedostupný",
                        shieldState.text,
                        shieldState.actions,
                        false,
                        "Štít: server nedostupný, internet zablokován"
                );
                break;
            default:
                throw new IllegalStateException();
        }
        // The tone's color is reused for the title and the chip, so they always match the shield.
        tone = look.tone;
        shieldView.setTone(tone);
        shieldView.setSymbol(look.symbol);
        shieldView.setContentDescription(look.shieldDescription);

        titleView.setText(look.title);
        titleView.setTextColor(tone.color);

        statusView.setText(look.text);

        chipView.setVisibility(look.showsAddressHidden ? View.VISIBLE : View.GONE);
        chipView.setTextColor(tone.color);

        List<ShieldAction> newActions = look.actions;
        // Rebuilding only on change means repeated refreshUi calls with an equal list keep the
        // existing buttons and their listeners.
        if (!Objects.equals(newActions, this.currentActions)) {
            this.currentActions = newActions;
            ViewGroup box = this.actionsBox;
            box.removeAllViews();
            int i = 0;
            for (Object actionValue : newActions) {
                ShieldAction action = (ShieldAction) actionValue;

                // The first action is the primary one, with a filled background. The rest get a
                // transparent fill with a 1 dp outline.
                boolean primary = i == 0;

                Button btn = new Button(this);
                btn.setText(action.label);
                btn.setAllCaps(false);
                btn.setTextSize(16f);
                btn.setMinHeight(dp(52));
                btn.setTextColor(primary ? -1 : -1511688);

                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(14));
                if (primary) {
                    bg.setColor(-13670696);
                } else {
                    bg.setColor(0);
                    bg.setStroke(dp(1), -10851441);
                }
                btn.setBackground(bg);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = dp(10);
                btn.setLayoutParams(params);
                btn.setOnClickListener(new ClickActionListener(this, action, 0));

                box.addView(btn);
                i++;
            }
        }

        boolean lockdownRunning = VpnGlobalState.vpnRunning.get();
        KillSwitchMode lockdown = (KillSwitchMode) VpnGlobalState.lockdownMode.get();
        String lockdownText = null;
        // The lockdown note is shown only while the VPN runs. A null text both clears the label
        // and hides it below.
        if (lockdownRunning) {
            // The first lockdown state means nothing is known about the system setting.
            switch (lockdown.ordinal()) {
                case 0:
                    lockdownText = null;
                    break;
                case 1:
                    lockdownText = "Vždy zapnutá VPN a blokování: vypnuto. Při výpadku nebo přepnutí může provoz krátce odejít mimo VPN.";
                    break;
                case 2:
                    lockdownText = "Blokování bez VPN: vypnuto. Při výpadku nebo přepnutí může provoz krátce odejít mimo VPN.";
                    break;
                case 3:
                    lockdownText = "Blokování bez VPN: zapnuto. Když VPN vypadne, internet se zastaví, ale část provozu systému může krátce odejít mimo VPN.";
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        lockdownView.setText(lockdownText != null ? lockdownText : "");
        lockdownView.setVisibility(lockdownText == null ? View.GONE : View.VISIBLE);

        ValuePair checks = this.vpnSettingsChecks;
        if (checks != null) {
            Function1 vpnListener = (Function1) checks.second;
            if (vpnListener != null) {
                KillSwitchMode currentLockdown = (KillSwitchMode) VpnGlobalState.lockdownMode.get();
                // The settings card's lockdown check receives the flag from
                // KillSwitchMode.toBooleanOrNull while the VPN runs, and null when it is stopped.
                vpnListener.invoke(running ? currentLockdown.toBooleanOrNull() : null);
            }
        }

        // The selection follows the saved preference, not the live mode. After a successful save,
        // the dot therefore moves before the service has actually switched.
        SharedPreferences selectPrefs = getSharedPreferences("liberty_debug_mode", MODE_PRIVATE);

        VpnAction selectReader = new VpnAction(1, selectPrefs);
        ExitMode stored = ExitModeParser.parse((String) selectReader.invoke());
        if (stored == null) stored = ExitMode.LOCAL_ONLY;

        for (Map.Entry<ExitMode, EntryViewHolder> entry : choiceViews.entrySet()) {
            ExitMode mode = entry.getKey();
            EntryViewHolder holder = entry.getValue();

            boolean selected = mode == stored;

            // Each row is restyled on every refresh: the selected row gets a thicker 2 dp stroke
            // and a filled dot, and unselected rows get a 1 dp stroke and a hollow dot.
            View selectedRow = holder.row;
            GradientDrawable rowBackground = new GradientDrawable();
            rowBackground.setCornerRadius(dp(16));
            rowBackground.setColor(selected ? -15326401 : -15590610);
            rowBackground.setStroke(
                    dp(selected ? 2 : 1),
                    selected ? -11563777 : -14208177
            );
            selectedRow.setBackground(rowBackground);

            GradientDrawable dotBackground = new GradientDrawable();
            dotBackground.setShape(GradientDrawable.OVAL);
            if (selected) {
                dotBackground.setColor(-11563777);
                dotBackground.setStroke(dp(2), -11563777);
            } else {
                dotBackground.setColor(0);
                dotBackground.setStroke(dp(2), -10851441);
            }
            holder.indicator.setBackground(dotBackground);

            ModeChoice choice = holder.choice;
            String modeText = choice.mode.viaServer ? "VPN přes server" : "Lokální ochrana";
            // The accessibility text names the mode and adds either the reason it is unavailable
            // or whether it is selected, so screen readers get the same information as the colors.
            String description = !choice.available
                    ? modeText + ", nedostupné: " + choice.reason
                    : selected ? modeText.concat(", vybráno") : modeText.concat(", klepnutím vyberete");
            holder.row.setContentDescription(description);
        }

        CallbackPair actionsUi = primaryPoller;
        if (actionsUi != null) {
            Function0 showModes = actionsUi.second;
            if (showModes != null) showModes.invoke();
        }
    }

    /**
     * Writes the new mode name through modeWriter and reports RESTART only when that write
     * returns true. Otherwise it writes back the value read first and reports SAVE_FAILED. The
     * result of that restoring write is not checked.
     */
    private SaveOutcome persist(
            ExitMode mode,
            Function0 modeReader,
            Function1 modeWriter
    ) {
        // The value is read before the write so that persist can put it back if the write reports
        // failure.
        String previous = (String) modeReader.invoke();

        String name = mode.name();

        if ((Boolean) modeWriter.invoke(name)) {
            return SaveOutcome.RESTART;
        }

        // Writing failed: restore the previously stored mode.
        modeWriter.invoke(previous);

        return SaveOutcome.SAVE_FAILED;
    }

    /**
     * Maps by ordinal: 0 to NONE, 1 to FAILED and 2 to STORED. It therefore depends on the
     * declaration order of SaveOutcome; reordering its constants changes the mapping, and any
     * further constant throws.
     */
    private static Forwarder toWriteResult(SaveOutcome effect) {
        int t = effect.ordinal();

        if (t == 0) return Forwarder.NONE;
        else if (t == 1) return Forwarder.FAILED;
        else if (t == 2) return Forwarder.STORED;
        else throw new IllegalStateException();
    }

    /**
     * Called from onCreate, onResume and onActivityResult. Because onResume calls it whenever
     * consent is already granted, the service receives VPN_START on every resume unless the last
     * mode save failed.
     */
    public final void startVpn() {
        if (lastResult == Forwarder.FAILED) {
            Log.w("ShieldVpnService", "tunnel mode could not be stored — VPN not started");
        } else {
            startForegroundService(
                    new Intent(this, ShieldVpnService.class)
                            .setAction("com.pelmevik.agent.VPN_START")
            );
        }
    }

    /**
     * The size is interpreted in scaled pixels, so the text follows the user's font-size setting.
     */
    public final TextView makeText(String value, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(value);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);

        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return tv;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches both consent requests. A cancelled consent dialog starts nothing;
        // the next onResume asks prepare again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startVpn();

            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 2);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // lastResult is restored first, so the startVpn call at the end of this method already
        // sees a FAILED saved before recreation.
        super.onCreate(savedInstanceState);

        String saved = savedInstanceState != null
                ? savedInstanceState.getString("last_mode_write")
                : null;

        // A missing or unknown saved name leaves restored null, which falls back to NONE.
        Forwarder restored = null;
        for (Forwarder value : Forwarder.values()) {
            if (value.name().equals(saved)) {
                restored = value;
                break;
            }
        }

        this.lastResult = restored == null
                ? Forwarder.NONE
                : restored;

        // Removes this preference file every time the activity is created.
        deleteSharedPreferences("liberty_test_peer_config");

        getWindow().setStatusBarColor(-16051680);
        getWindow().setNavigationBarColor(-16051680);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(24));

        root.addView(makeText("Liberty Shield", 18f, -1511688, true));

        ShieldIconView shieldView = new ShieldIconView(this);
        this.shieldView = shieldView;
        root.addView(shieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)));

        TextView titleView = makeText("", 27f, -1511688, true);
        titleView.setGravity(Gravity.CENTER);
        this.titleView = titleView;
        root.addView(titleView);

        TextView statusLabel = makeText("", 16f, -3550236, false);
        statusLabel.setGravity(Gravity.CENTER);
        statusLabel.setPadding(dp(8), dp(8), dp(8), 0);
        statusView = statusLabel;
        root.addView(statusLabel);

        TextView lockdownLabel = makeText("", 13f, -5654836, false);
        lockdownLabel.setGravity(Gravity.CENTER);
        lockdownLabel.setPadding(dp(8), dp(6), dp(8), 0);
        lockdownLabel.setVisibility(View.GONE);
        lockdownView = lockdownLabel;
        root.addView(lockdownLabel);

        TextView chip = makeText("Vaše adresa je skrytá", 14f, -1511688, false);
        chip.setPadding(dp(14), dp(6), dp(14), dp(6));

        GradientDrawable chipBg = new GradientDrawable();
        chipBg.setCornerRadius(dp(16));
        chipBg.setColor(523556526);
        chip.setBackground(chipBg);
        this.chipView = chip;

        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipParams.gravity = Gravity.CENTER_HORIZONTAL;
        chipParams.topMargin = dp(12);
        root.addView(chip, chipParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(0, dp(16), 0, 0);
        actionsBox = actions;
        root.addView(actions);

        // The picker is built only when there is more than one choice; with a single choice, just
        // a fixed local-mode label is shown.
        List<ModeChoice> choices = buildChoices();
        if (choices.size() > 1) {
            TextView sectionLabel = makeText("REŽIM OCHRANY", 13f, -5654836, true);
            sectionLabel.setPadding(dp(4), dp(24), 0, dp(10));
            root.addView(sectionLabel);

            for (ModeChoice choice : choices) {
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.VERTICAL);

                String modeName = choice.mode.viaServer ? "VPN přes server" : "Lokální ochrana";

                TextView modeLabel = makeText(modeName, 17f, -1511688, true);
                rowLayout.addView(modeLabel);

                TextView description = makeText("", 14f, -5654836, false);
                description.setPadding(0, dp(2), 0, 0);
                rowLayout.addView(description);

                View selectDot = new View(this);

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(72));
                row.setPadding(dp(16), dp(14), dp(16), dp(14));

                // Zero width with weight 1 lets the text column take all the space left beside the
                // fixed 22 dp dot; -2 is WRAP_CONTENT.
                row.addView(rowLayout, new LinearLayout.LayoutParams(0, -2, 1f));

                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(22), dp(22));
                dotParams.leftMargin = dp(12);
                row.addView(selectDot, dotParams);

                // The holder ties the row, its dot and its description to the choice. The click
                // listener gets the same holder, and choiceViews stores it for refreshUi to
                // restyle.
                EntryViewHolder holder = new EntryViewHolder(row, selectDot, description, choice);
                row.setOnClickListener(new ClickActionListener(this, holder, 1));
                bindChoice(holder, choice);
                choiceViews.put(choice.mode, holder);

                LinearLayout container = new LinearLayout(this);
                container.setPadding(0, 0, 0, dp(12));
                container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                root.addView(container);
            }

            TextView change = makeText(
                    "Při přepnutí může na zlomek sekundy odejít provoz mimo VPN.",
                    13f, -5654836, false
            );
            change.setPadding(dp(4), dp(8), dp(4), 0);
            root.addView(change);
        } else {
            TextView fallback = makeText("Režim: Lokální ochrana", 15f, -5654836, false);
            fallback.setPadding(dp(4), dp(24), 0, 0);
            root.addView(fallback);
        }

        // Four callbacks bound to this activity, told apart by their index. They are shared by all
        // activation handlers built below.
        BoundCallback mayCancelActivation = new BoundCallback(0, this);
        BoundCallback exitRunning = new BoundCallback(1, this);

        BoundCallback tapExitFromCard = new BoundCallback(2, this);

        BoundCallback refreshExitAvailable = new BoundCallback(3, this);

        ServiceContext registry = KeyFiles.INSTANCE.getRegistry(this);
        KeyFileStore deviceKey = KeyFiles.INSTANCE.getDeviceKey(this);

        LinearLayout activationCard = new LinearLayout(this);
        activationCard.setOrientation(LinearLayout.VERTICAL);
        activationCard.setPadding(
                ActivationUi.dpToPx(this, 16),
                ActivationUi.dpToPx(this, 14),
                ActivationUi.dpToPx(this, 16),
                ActivationUi.dpToPx(this, 14)
        );

        GradientDrawable keyFileDrawable = new GradientDrawable();
        keyFileDrawable.setCornerRadius(ActivationUi.dpToPx(this, 16));
        keyFileDrawable.setColor(-15590610);
        keyFileDrawable.setStroke(ActivationUi.dpToPx(this, 1), -14208177);
        activationCard.setBackground(keyFileDrawable);

        TextView keyTitle = new TextView(this);
        keyTitle.setText("Aktivace zařízení");
        keyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        keyTitle.setTextColor(-1511688);
        keyTitle.setTypeface(Typeface.DEFAULT_BOLD);

        TextView activationStatus = ActivationUi.createLabel(this, "", 14f, -5654836);

        TextView activationDetail = ActivationUi.createLabel(this, "", 14f, -5654836);
        activationDetail.setVisibility(View.GONE);

        EditText code = new EditText(this);
        code.setHint("Aktivační kód");
        code.setInputType(524433);
        // With state saving off, the framework does not restore the typed activation code after
        // the activity is recreated.
        code.setSaveEnabled(false);
        code.setTextColor(-1511688);
        code.setHintTextColor(-5654836);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(-15195333);
        bg.setStroke(ActivationUi.dpToPx(this, 1), -10851441);
        bg.setCornerRadius(ActivationUi.dpToPx(this, 10));
        code.setBackground(bg);
        code.setMinHeight(ActivationUi.dpToPx(this, 48));
        code.setPadding(
                ActivationUi.dpToPx(this, 12),
                ActivationUi.dpToPx(this, 8),
                ActivationUi.dpToPx(this, 12),
                ActivationUi.dpToPx(this, 8)
        );

        Button activateBtn = ActivationUi.createButton(this, "Aktivovat", true);
        Button newKeyBtn = ActivationUi.createButton(this, "Vytvořit nový klíč", false);
        Button cancelBtn = ActivationUi.createButton(this, "Zrušit aktivaci", false);
        Button forgetBtn = ActivationUi.createButton(this, "Zapomenout aktivaci v telefonu", false);
        Button vpnBtn = ActivationUi.createButton(this, "Zapnout VPN přes server", true);

        TextView deactivateHint = ActivationUi.createLabel(this, "Před zrušením aktivace přepněte ochranu na „Lokální ochrana“.", 14f, -5654836);
        TextView errorText = ActivationUi.createLabel(this, "", 14f, -758929);

        activationCard.addView(keyTitle);
        activationCard.addView(activationStatus, ActivationUi.createParams(this, 4));
        activationCard.addView(activationDetail, ActivationUi.createParams(this, 4));
        activationCard.addView(vpnBtn, ActivationUi.createParams(this, 12));
        activationCard.addView(code, ActivationUi.createParams(this, 12));

        // Activate, new key and cancel are stacked in this order, each with a 10 dp top margin.
        for (Button button : Arrays.asList(activateBtn, newKeyBtn, cancelBtn)) {
            activationCard.addView(button, ActivationUi.createParams(this, 10));
        }

        activationCard.addView(deactivateHint, ActivationUi.createParams(this, 6));
        activationCard.addView(forgetBtn, ActivationUi.createParams(this, 10));
        activationCard.addView(errorText, ActivationUi.createParams(this, 8));

        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        keyParams.topMargin = ActivationUi.dpToPx(this, 24);

        root.addView(activationCard, keyParams);

        Button privacyButton = ActivationUi.createButton(this, "Co o tobě server ví", false);
        privacyButton.setOnClickListener(new DialogClickHandler(0, this));
        root.addView(privacyButton, ActivationUi.createParams(this, 10));

        String versionText = "Verze 0.9.0-rc9 (10)";
        TextView versionLabel = ActivationUi.createLabel(this, versionText, 12f, -5654836);
        root.addView(versionLabel, ActivationUi.createParams(this, 6));

        // These references are shared by every activation handler, the view updater and the mode
        // action, so a value changed by one click handler is seen by all the others.
        BooleanRef busyFlag = new BooleanRef();
        BooleanRef activatedFlag = new BooleanRef();
        BooleanRef serverModeFlag = new BooleanRef();
        ObjectRef pendingRef = new ObjectRef();

        vpnBtn.setOnClickListener(new DialogClickHandler(1, tapExitFromCard));

        // The activation handlers below use different constructors, told apart only by their
        // parameter lists; keep each argument order exactly as written.
        activateBtn.setOnClickListener(
                new ActivationClickHandler(
                        errorText,
                        activationStatus,
                        code,
                        registry,
                        activatedFlag,
                        vpnBtn,
                        activateBtn,
                        newKeyBtn,
                        cancelBtn,
                        forgetBtn,
                        this,
                        busyFlag,
                        refreshExitAvailable,
                        pendingRef,
                        activationDetail,
                        serverModeFlag,
                        mayCancelActivation,
                        deactivateHint,
                        exitRunning
                )
        );

        newKeyBtn.setOnClickListener(
                new ActivateClickListener(
                        registry,
                        deviceKey,
                        activatedFlag,
                        vpnBtn,
                        code,
                        activateBtn,
                        newKeyBtn,
                        cancelBtn,
                        forgetBtn,
                        errorText,
                        this,
                        busyFlag,
                        refreshExitAvailable,
                        pendingRef,
                        activationStatus,
                        activationDetail,
                        serverModeFlag,
                        mayCancelActivation,
                        deactivateHint,
                        exitRunning
                )
        );

        cancelBtn.setOnClickListener(
                new ActivationClickHandler(
                        this,
                        mayCancelActivation,
                        registry,
                        activatedFlag,
                        vpnBtn,
                        code,
                        activateBtn,
                        newKeyBtn,
                        cancelBtn,
                        forgetBtn,
                        errorText,
                        busyFlag,
                        refreshExitAvailable,
                        pendingRef,
                        activationStatus,
                        activationDetail,
                        serverModeFlag,
                        deactivateHint,
                        exitRunning
                )
        );

        forgetBtn.setOnClickListener(
                new ActivationClickHandler(
                        this,
                        registry,
                        activatedFlag,
                        vpnBtn,
                        code,
                        activateBtn,
                        newKeyBtn,
                        cancelBtn,
                        forgetBtn,
                        errorText,
                        busyFlag,
                        refreshExitAvailable,
                        pendingRef,
                        activationStatus,
                        activationDetail,
                        serverModeFlag,
                        mayCancelActivation,
                        deactivateHint,
                        exitRunning
                )
        );

        ActivationViewUpdater viewUpdater = new ActivationViewUpdater(
                this,
                registry,
                activatedFlag,
                vpnBtn,
                code,
                activateBtn,
                newKeyBtn,
                cancelBtn,
                forgetBtn,
                errorText,
                busyFlag,
                refreshExitAvailable,
                pendingRef,
                activationStatus,
                activationDetail,
                serverModeFlag,
                mayCancelActivation,
                deactivateHint,
                exitRunning
        );
        ShowModesAction modesAction = new ShowModesAction(
                mayCancelActivation,
                cancelBtn,
                activatedFlag,
                deactivateHint,
                serverModeFlag,
                pendingRef,
                vpnBtn,
                exitRunning,
                activateBtn,
                newKeyBtn,
                forgetBtn
        );
        // The updater becomes the callback that runs on resume, and the mode action becomes the
        // callback that runs at the end of each refreshUi.
        this.primaryPoller = new CallbackPair(viewUpdater, modesAction, 1);

        String manufacturer = Build.MANUFACTURER;
        String manufacturerName = manufacturer == null ? "" : manufacturer;

        String brand = Build.BRAND;
        String brandName = brand == null ? "" : brand;

        // Manufacturer and brand are trimmed and lowercased with Locale.ROOT, so the device
        // language cannot change the letters; null values become empty strings. A match on either
        // one selects the OEM tips. For example, " Acme " becomes "acme".
        String manufacturerKey = StringsKt.trim(manufacturerName).toString();
        Locale rootLocale = Locale.ROOT;
        String manufacturerLower = manufacturerKey.toLowerCase(rootLocale);
        Set<String> oemSet = OemTips.oemBrands;

        ValuePair tips = !oemSet.contains(manufacturerLower)
                ? !oemSet.contains(StringsKt.trim(brandName).toString().toLowerCase(rootLocale))
                ? OemTips.defaultTips
                : OemTips.oemTips
                : OemTips.oemTips;

        // The hint that battery saver and auto-start cannot be detected is shown only on the
        // listed OEMs.
        boolean isKnownOem = tips == OemTips.oemTips;

        LinearLayout settingsCard = new LinearLayout(this);
        settingsCard.setOrientation(LinearLayout.VERTICAL);
        settingsCard.setPadding(
                SettingsUi.dipToPx(this, 16),
                SettingsUi.dipToPx(this, 14),
                SettingsUi.dipToPx(this, 16),
                SettingsUi.dipToPx(this, 14)
        );

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setCornerRadius(SettingsUi.dipToPx(this, 16));
        cardBg.setColor(-15590610);
        cardBg.setStroke(SettingsUi.dipToPx(this, 1), -14208177);

        settingsCard.setBackground(cardBg);

        TextView settingsTitleView = SettingsUi.createTitle(this, "", 16f, -1511688, true);

        TextView oemHint = SettingsUi.createTitle(this, "Spořič baterie a Automatické spuštění aplikace nepozná, zkontrolujte je prosím sami.", 14f, -5654836, false);

        LinearLayout statusContainer = new LinearLayout(this);
        statusContainer.setOrientation(LinearLayout.VERTICAL);

        View vpnSettingsButton = SettingsUi.createOutlinedButton(this, "Nastavení VPN");
        View notificationsButton = SettingsUi.createOutlinedButton(this, "Oznámení");
        View appSettingsButton = SettingsUi.createOutlinedButton(this, "Otevřít nastavení aplikace");

        TextView settingsMessage = SettingsUi.createTitle(this, "", 14f, -5654836, false);
        settingsMessage.setVisibility(View.GONE);

        settingsCard.addView(SettingsUi.createTitle(this, "Nastavení ochrany", 17f, -1511688, true));
        settingsCard.addView(settingsTitleView, SettingsUi.createMarginParamsDip(this, 6));
        settingsCard.addView(oemHint, SettingsUi.createMarginParamsDip(this, 4));

        oemHint.setVisibility(isKnownOem ? View.VISIBLE : View.GONE);

        settingsCard.addView(statusContainer, SettingsUi.createMarginParamsDip(this, 8));
        settingsCard.addView(vpnSettingsButton, SettingsUi.createMarginParamsDip(this, 12));
        settingsCard.addView(notificationsButton, SettingsUi.createMarginParamsDip(this, 10));
        settingsCard.addView(appSettingsButton, SettingsUi.createMarginParamsDip(this, 10));
        settingsCard.addView(settingsMessage, SettingsUi.createMarginParamsDip(this, 8));

        LinearLayout.LayoutParams settingsCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        settingsCardParams.topMargin = SettingsUi.dipToPx(this, 24);
        root.addView(settingsCard, settingsCardParams);

        BooleanRef vpnAllowed = new BooleanRef();
        BooleanRef notificationsAllowed = new BooleanRef();
        BooleanRef batteryExempt = new BooleanRef();

        ObjectRef lockdownRef = new ObjectRef();
        ObjectRef statusRef = new ObjectRef();

        vpnSettingsButton.setOnClickListener(
                new SettingsClickListener(this, settingsMessage, 1)
        );

        notificationsButton.setOnClickListener(
                new SettingsClickListener(this, settingsMessage, 2)
        );

        appSettingsButton.setOnClickListener(
                new SettingsClickListener(this, settingsMessage, 3)
        );

        // Draws the status list once with the flags still at their defaults (false and null). The
        // two checks stored below redraw it when onResume and refreshUi pass in real values.
        SettingsUi.renderStatusList(
                vpnAllowed,
                notificationsAllowed,
                this,
                batteryExempt,
                lockdownRef,
                isKnownOem,
                statusRef,
                settingsTitleView,
                statusContainer
        );

        PermissionCheck vpnSettings = new PermissionCheck(
                vpnAllowed,
                notificationsAllowed,
                this,
                batteryExempt,
                lockdownRef,
                isKnownOem,
                statusRef,
                settingsTitleView,
                statusContainer
        );

        PermissionCheck lockdownChecks = new PermissionCheck(
                lockdownRef,
                vpnAllowed,
                notificationsAllowed,
                batteryExempt,
                isKnownOem,
                statusRef,
                settingsTitleView,
                statusContainer,
                this
        );

        // The first check receives the VPN-consent flag from onResume, and the second receives the
        // lockdown flag from refreshUi.
        this.vpnSettingsChecks = new ValuePair(vpnSettings, lockdownChecks);

        LinearLayout checkCard = new LinearLayout(this);
        checkCard.setOrientation(LinearLayout.VERTICAL);
        checkCard.setPadding(
                SettingsUi.dpToPixels(this, 16),
                SettingsUi.dpToPixels(this, 14),
                SettingsUi.dpToPixels(this, 16),
                SettingsUi.dpToPixels(this, 14)
        );

        GradientDrawable checkCardBg = new GradientDrawable();
        checkCardBg.setCornerRadius(SettingsUi.dpToPixels(this, 16));
        checkCardBg.setColor(-15590610);
        checkCardBg.setStroke(SettingsUi.dpToPixels(this, 1), -14208177);
        checkCard.setBackground(checkCardBg);

        Button checkButton = new Button(this);
        checkButton.setText("Zkontrolovat nastavení");
        checkButton.setAllCaps(false);
        checkButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        checkButton.setMinHeight(SettingsUi.dpToPixels(this, 52));
        checkButton.setTextColor(-1511688);

        GradientDrawable checkButtonDrawable = new GradientDrawable();
        checkButtonDrawable.setCornerRadius(SettingsUi.dpToPixels(this, 14));
        checkButtonDrawable.setColor(0);
        checkButtonDrawable.setStroke(SettingsUi.dpToPixels(this, 1), -10851441);
        checkButton.setBackground(checkButtonDrawable);

        TextView checkTitle = SettingsUi.createLabel(this, "", 15f, -1511688, true);
        TextView checkDetails = SettingsUi.createLabel(this, "", 14f, -5654836, false);
        TextView checkNote = SettingsUi.createLabel(this, "Kontrola ukazuje nastavení v tuto chvíli, ne skutečný provoz. I se zapnutým blokováním může část provozu krátce odejít mimo VPN a Liberty Shield sám hledá adresu serveru mimo tunel. Hotspot a další uživatelé telefonu tato VPN nechrání.", 13f, -5654836, false);

        checkCard.addView(SettingsUi.createLabel(this, "Kontrola nastavení ochrany", 17f, -1511688, true));
        checkCard.addView(checkButton, SettingsUi.createMarginParamsPx(this, 12));
        checkCard.addView(checkTitle, SettingsUi.createMarginParamsPx(this, 12));
        checkCard.addView(checkDetails, SettingsUi.createMarginParamsPx(this, 6));
        checkCard.addView(checkNote, SettingsUi.createMarginParamsPx(this, 8));

        LinearLayout.LayoutParams checkCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkCardParams.topMargin = SettingsUi.dpToPixels(this, 24);
        root.addView(checkCard, checkCardParams);

        // Check state shared between the click listener and the two protection callbacks, so a
        // running or finished check shows up in all of them.
        ObjectRef checkTaskRef = new ObjectRef();
        LongRef checkStartedRef = new LongRef();
        ObjectRef checkResultRef = new ObjectRef();
        LongRef checkTimeRef = new LongRef();

        checkButton.setOnClickListener(
                new CheckClickListener(
                        checkTaskRef,
                        checkStartedRef,
                        checkButton,
                        this,
                        checkResultRef,
                        checkTimeRef,
                        checkTitle,
                        checkDetails,
                        checkNote
                )
        );

        // Draws the empty result with no check recorded yet.
        SettingsUi.showCheckResult(
                checkResultRef,
                checkTimeRef,
                checkTitle,
                checkDetails,
                checkNote,
                null
        );

        ProtectionRefresh protectionRefresh = new ProtectionRefresh(
                checkTimeRef,
                checkResultRef,
                checkStartedRef,
                checkTaskRef,
                checkButton,
                checkTitle,
                checkDetails,
                checkNote
        );

        ProtectionHide protectionHide = new ProtectionHide(
                checkStartedRef,
                checkButton,
                checkResultRef,
                checkTimeRef,
                checkTitle,
                checkDetails,
                checkNote
        );

        // The refresh callback runs at the start of each refreshUi, and the hide callback runs on
        // every resume.
        this.protectionPoller = new CallbackPair(protectionRefresh, protectionHide, 0);

        SharedPreferences batteryPref = this.getSharedPreferences("battery_help", MODE_PRIVATE);

        String batteryManufacturer = manufacturer == null ? "" : manufacturer;

        if (brand == null) brand = "";

        String batteryManufacturerKey = StringsKt.trim(batteryManufacturer).toString();
        String batteryManufacturerLower = batteryManufacturerKey.toLowerCase(rootLocale);

        // Repeats the OEM lookup above. The first element of the tips is the intro caption and the
        // second is a list of lines, each added as its own caption.
        ValuePair batteryTips = !oemSet.contains(batteryManufacturerLower)
                ? !oemSet.contains(StringsKt.trim(brand).toString().toLowerCase(rootLocale))
                ? OemTips.defaultTips
                : OemTips.oemTips
                : OemTips.oemTips;

        LinearLayout batteryLayout = new LinearLayout(this);
        batteryLayout.setOrientation(LinearLayout.VERTICAL);
        batteryLayout.setPadding(
                SettingsUi.dpToPx(this, 16),
                SettingsUi.dpToPx(this, 14),
                SettingsUi.dpToPx(this, 16),
                SettingsUi.dpToPx(this, 14)
        );

        GradientDrawable batteryCardBg = new GradientDrawable();
        batteryCardBg.setCornerRadius(SettingsUi.dpToPx(this, 16));
        batteryCardBg.setColor(-15590610);
        batteryCardBg.setStroke(SettingsUi.dpToPx(this, 1), -14208177);
        batteryLayout.setBackground(batteryCardBg);

        TextView batteryStatus = SettingsUi.createCaption(this, "");
        TextView batteryMessage = SettingsUi.createCaption(this, "");
        View btnOpenSettings = SettingsUi.createButton(this, "Otevřít nastavení aplikace", true);
        View btnDone = SettingsUi.createButton(this, "Hotovo, skrýt", false);

        TextView batteryTitle = new TextView(this);
        batteryTitle.setText("Běh na pozadí");
        batteryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        batteryTitle.setTextColor(-1511688);
        batteryTitle.setTypeface(Typeface.DEFAULT_BOLD);

        batteryLayout.addView(batteryTitle);
        batteryLayout.addView(SettingsUi.createCaption(this, (String) batteryTips.first), SettingsUi.createMarginParams(this, 4));

        for (String s : (List<String>) batteryTips.second) {
            batteryLayout.addView(SettingsUi.createCaption(this, s), SettingsUi.createMarginParams(this, 4));
        }

        batteryLayout.addView(batteryStatus, SettingsUi.createMarginParams(this, 8));
        batteryLayout.addView(btnOpenSettings, SettingsUi.createMarginParams(this, 12));
        batteryLayout.addView(btnDone, SettingsUi.createMarginParams(this, 10));
        batteryLayout.addView(batteryMessage, SettingsUi.createMarginParams(this, 8));

        LinearLayout.LayoutParams batteryLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        batteryLayoutParams.topMargin = SettingsUi.dpToPx(this, 24);
        root.addView(batteryLayout, batteryLayoutParams);

        btnOpenSettings.setOnClickListener(new SettingsClickListener(this, batteryMessage, 0));
        // Dismissal is recorded in the "battery_help" preferences, which refreshBatteryCard reads
        // to decide how the card is shown.
        btnDone.setOnClickListener(new BatteryDismissListener(this, batteryPref, batteryLayout, batteryStatus, batteryMessage));

        // Renders the battery card now; batteryPoller repeats the same refresh on each resume.
        SettingsUi.refreshBatteryCard(
                this,
                batteryPref,
                batteryLayout,
                batteryStatus,
                batteryMessage
        );

        RefreshAction refreshAction = new RefreshAction(this, batteryPref, batteryLayout, batteryStatus, batteryMessage);
        this.batteryPoller = new TaggedValue(refreshAction);

        TextView errorTextBottom = makeText("", 14f, -758929, false);
        errorTextBottom.setPadding(dp(4), dp(8), dp(4), 0);
        // The bottom message line that onChoiceSelected writes its save errors to.
        messageView = errorTextBottom;
        root.addView(errorTextBottom);

        StatusTextView statusTextView = new StatusTextView(this);
        root.addView(statusTextView);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(-16051680);
        // fillViewport stretches the content to at least the screen height, so the dark background
        // also covers short layouts.
        scrollView.setFillViewport(true);
        scrollView.addView(root);
        setContentView(scrollView);

        // Runs only after every view and poller exists, because refreshUi dereferences them.
        refreshUi();

        Intent prep = VpnService.prepare(this);
        if (prep != null) {
            startActivityForResult(prep, 1);
        } else {
            startVpn();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 2);
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls return the newest one instead of
        // the one that first created the activity.
        setIntent(intent);
    }

    @Override
    public final void onPause() {
        // Stops pending refreshes while the activity is in the background; onResume posts the task
        // again.
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Consent is checked again on each resume, because the user may have revoked it or granted
        // it in system settings.
        boolean vpnPermitted = VpnService.prepare(this) == null;

        if (vpnPermitted) {
            startVpn();
        }

        // The steps after the start request run in order: post the refresh task, update the
        // activation views, redraw the battery card, pass the consent flag to the settings checks,
        // run the protection hide callback, and finally queue the background task.
        handler.post(refreshTask);

        CallbackPair poller = primaryPoller;
        if (poller != null) {
            Function0 update = poller.first;
            if (update != null) update.invoke();
        }

        TaggedValue settingsPoller = batteryPoller;
        if (settingsPoller != null) {
            Function0 refresh = (Function0) settingsPoller.value;
            if (refresh != null) refresh.invoke();
        }

        ValuePair checks = vpnSettingsChecks;
        if (checks != null) {
            Function1 writer = (Function1) checks.first;
            if (writer != null) writer.invoke(vpnPermitted);
        }

        CallbackPair protection = protectionPoller;
        if (protection != null) {
            Function0 hide = protection.second;
            if (hide != null) hide.invoke();
        }

        backgroundExecutor.execute(new ActionRunnable(0, this));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved by name; onCreate matches it back against Forwarder.values() and falls back to
        // NONE for a name it does not know.
        outState.putString("last_mode_write", lastResult.name());
    }
}
