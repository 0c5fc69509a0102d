/*
 * Bundles eleven no-argument actions behind one Function0. The kind passed at construction picks
 * the action and the type the bound receiver is cast to. invoke() sends kinds 0 and 1 to
 * isLocalOnly, kinds 5 and 6 to resolveState and kinds 2, 3, 9 and 10 to render, and each of these
 * switches on kind again; kinds 4, 7 and 8 are handled inline. The launcher checks and the status
 * text read the process-wide flags and labels in VpnGlobalState, while delete and forget serialise
 * on their ServiceContext. A receiver of the wrong type for its kind fails with ClassCastException
 * only when invoke() runs.
 */
package app.wiring;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelmevik.agent.LauncherActivity;
import com.pelmevik.agent.vpn.ShieldVpnService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.text.StringsKt;

import app.timer.ExitMode;
import app.timer.ModeChoice;
import app.timer.VpnAction;

import app.exitmode.ExitModeParser;

import app.vpn.tunnel.VpnEventTask;
import app.vpn.tunnel.VpnGlobalState;
import app.vpn.tunnel.VpnServiceRef;

import app.activation.BaseState;
import app.activation.DeviceInfo;
import app.activation.DeviceKeyStoreState;
import app.activation.ErrorType;
import app.activation.IdentifierChecker;
import app.activation.InstanceHolder;
import app.activation.KeyFileStore;
import app.activation.NamedTimestamp;
import app.activation.Outcome;
import app.activation.PairHolder;
import app.activation.ResultNames;
import app.activation.SaveResult;
import app.activation.ServiceContext;
import app.activation.StateHolder;
import app.activation.StatusTextView;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.jvm.functions.Function0;


/**
 * Dispatches on kind to one of eleven callbacks; this.receiver is cast to the class the constructor lists
 * for the same kind.
 */
public final class BoundCallback extends FunctionReferenceImpl implements Function0 {
    /**
     * Fixed for the life of the object and read by every switch below, so one instance always
     * performs the same action.
     */
    public final int kind;

    /**
     * Arity 0 matches Function0, and the receiver is bound here, so invoke() needs no arguments.
     */
    public BoundCallback(int kind, Object receiver) {
        // The three switches name the member that invoke() reaches for that kind and must stay in
        // step with invoke(). Kind 0 takes the default arm, mayCancelActivation.
        super(0,
                receiver,
                switch (kind) {
                    case 1 -> LauncherActivity.class;
                    case 2 -> LauncherActivity.class;
                    case 3 -> LauncherActivity.class;
                    case 4 -> ShieldVpnService.class;
                    case 5 -> ServiceContext.class;
                    case 6 -> ServiceContext.class;
                    case 7 -> KeyFileStore.class;
                    case 8 -> IdentifierChecker.class;
                    case 9 -> StateHolder.class;
                    case 10 -> StatusTextView.class;
                    default -> LauncherActivity.class;
                },
                switch (kind) {
                    case 1 -> "exitRunning";
                    case 2 -> "tapExitFromCard";
                    case 3 -> "refreshExitAvailable";
                    case 4 -> "lockdownStateNow";
                    case 5 -> "delete";
                    case 6 -> "forget";
                    case 7 -> "replace";
                    case 8 -> "current";
                    case 9 -> "changed";
                    case 10 -> "update";
                    default -> "mayCancelActivation";
                },
                switch (kind) {
                    case 1 -> "exitRunning()Z";
                    case 2 -> "tapExitFromCard()V";
                    case 3 -> "refreshExitAvailable()V";
                    case 4 -> "lockdownStateNow()Lcom/pelmevik/agent/vpn/LockdownState;";
                    case 5 -> "delete()Lcom/pelmevik/agent/wg/RegResult;";
                    case 6 -> "forget()Lcom/pelmevik/agent/wg/RegResult;";
                    case 7 -> "replace()Lcom/pelmevik/agent/wg/DeviceKeyStore$State;";
                    case 8 -> "current()Lcom/pelmevik/agent/wg/DeviceInfo;";
                    case 9 -> "changed()V";
                    case 10 -> "update()V";
                    default -> "mayCancelActivation()Z";
                }
                , 0
                );
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 return a Boolean and kinds 4 to 8 return a state or info object. Kinds 2,
        // 3, 9 and 10 only act and return Unit.
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 both land in isLocalOnly, which tells them apart by switching on
                // kind once more.
                return isLocalOnly();
            case 1:
                return isLocalOnly();
            case 2:
                render();
                return Unit.INSTANCE;
            case 3:
                render();
                return Unit.INSTANCE;
            case 4: {
                ShieldVpnService shieldVpnService = (ShieldVpnService) this.receiver;
                // The lockdown state is returned exactly as the service reports it at this moment.
                return shieldVpnService.lockdownStateNow();
            }
            case 5:
                // Kind 5 is the delete path and kind 6 the forget path inside resolveState.
                return resolveState();
            case 6:
                return resolveState();
            case 7: {
                KeyFileStore keyFileStore = (KeyFileStore) this.receiver;
                // getClass() only fails fast with NullPointerException when the receiver is null;
                // its result is unused.
                keyFileStore.getClass();
                DeviceKeyStoreState state;
                // storeKey runs under the class-wide KeyFileStore.LOCK, so replacements made
                // through this path cannot overlap, even across different stores.
                synchronized (KeyFileStore.LOCK) {
                    state = keyFileStore.storeKey();
                }
                return state;
            }
            case 8:
                ((IdentifierChecker) this.receiver).getClass();
                // Kind 8 uses the receiver only for the null check and builds the DeviceInfo from
                // Build fields, widening SDK_INT to long; the last argument is a fixed 10L.
                return new DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                        (long) Build.VERSION.SDK_INT, 10L);
            case 9:
                render();
                return Unit.INSTANCE;
            default:
                render();
                return Unit.INSTANCE;
        }
    }

    /**
     * Kind 0 checks the stored exit mode against the live one, and kind 1 looks only at the live
     * mode. Both read VpnGlobalState at call time and return a boxed Boolean.
     */
    public final Boolean isLocalOnly() {
        boolean localOnly = false;
        switch (this.kind) {
            case 0:
                LauncherActivity launcherActivity = (LauncherActivity) this.receiver;
                SharedPreferences sharedPreferences = launcherActivity.getSharedPreferences("liberty_debug_mode", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                // The stored mode name comes from the "liberty_debug_mode" preferences through a
                // VpnAction getter, not a direct read.
                VpnAction preferenceGetter = new VpnAction(1, sharedPreferences);
                String storedName = (String) preferenceGetter.invoke();
                ExitMode stored = ExitModeParser.parse(storedName);
                if (stored == null) {
                    // When parse returns null, LOCAL_ONLY is assumed, so an unrecognised stored
                    // value still counts as local-only.
                    stored = ExitMode.LOCAL_ONLY;
                }
                boolean vpnRunning = VpnGlobalState.vpnRunning.get();
                // The live mode can parse to null, which fails the comparison with LOCAL_ONLY
                // below. Example: a stored LOCAL_ONLY with the tunnel stopped gives true whatever
                // the label; with the tunnel running and a label for another mode it gives false.
                ExitMode running = ExitModeParser.parse((String) VpnGlobalState.exitModeLabel.get());
                // This check cannot fail, since a null stored mode was already replaced above.
                Intrinsics.checkNotNullParameter(stored, "stored");
                // the stored mode is local-only and, while running, so is the active one
                if (stored == ExitMode.LOCAL_ONLY && (!vpnRunning || running == ExitMode.LOCAL_ONLY)) {
                    localOnly = true;
                }
                return Boolean.valueOf(localOnly);
            default:
                LauncherActivity launcherActivity2 = (LauncherActivity) this.receiver;
                launcherActivity2.getClass();
                // Kind 1 is true only while the tunnel runs and the live label parses to a mode
                // whose viaServer is set. A stopped tunnel or an unparsable label gives false.
                if (VpnGlobalState.vpnRunning.get()) {
                    String liveName = (String) VpnGlobalState.exitModeLabel.get();
                    ExitMode mode = ExitModeParser.parse(liveName);
                    if (mode != null && mode.viaServer) {
                        localOnly = true;
                    }
                }
                return Boolean.valueOf(localOnly);
        }
    }

    /**
     * Both arms hold the ServiceContext monitor for the whole load, decide and reset sequence, so
     * a delete and a forget made here on one context never interleave.
     */
    public final BaseState resolveState() {
        BaseState result;
        switch (this.kind) {
            case 5: {
                ServiceContext serviceContext = (ServiceContext) this.receiver;
                synchronized (serviceContext) {
                    Outcome loaded = serviceContext.store.load();
                    if (Intrinsics.areEqual(loaded, InstanceHolder.notRegistered)) {
                        // Known sentinels map directly: notRegistered to IDLE, unreadable to
                        // KEY_MISSING and storageUnavailable to SAVE_REJECTED. Any other outcome
                        // is treated as a stored registration to delete.
                        result = ErrorType.IDLE;
                    } else if (Intrinsics.areEqual(loaded, PairHolder.unreadable)) {
                        result = ErrorType.KEY_MISSING;
                    } else if (Intrinsics.areEqual(loaded, PairHolder.storageUnavailable)) {
                        result = ErrorType.SAVE_REJECTED;
                    } else {
                        // Only NamedTimestamp outcomes get the 120 s guard, and other
                        // registrations go straight to the token read.
                        if (loaded instanceof NamedTimestamp) {
                            // Example: a start at 1 000 000 ms and a clock at 1 050 000 ms give 50
                            // 000 ms, giving CANCEL_TOO_EARLY. If the clock is behind the start, the
                            // raw clock value is used as the elapsed time.
                            long startedAt = ((NamedTimestamp) loaded).sentElapsed;
                            long now = ((Number) serviceContext.clock.invoke()).longValue();
                            // less than 120 s since the recorded start
                            if ((now >= startedAt ? now - startedAt : now) < 120000L) {
                                // Returning here leaves the synchronized block, so the monitor is
                                // released without touching storage or the api.
                                return ErrorType.CANCEL_TOO_EARLY;
                            }
                        }
                        // Without a token no request is made and the answer is KEY_MISSING.
                        String token = serviceContext.store.readToken();
                        if (token == null) {
                            result = ErrorType.KEY_MISSING;
                        } else {
                            // deleteDevice runs while the monitor is held, so other resolveState
                            // calls on this context wait until it answers.
                            result = serviceContext.api.deleteDevice(token);
                            ErrorType deleted = ErrorType.DELETED;
                            // Only a DELETED answer clears local state and calls the handler.
                            // Other answers from deleteDevice are returned unchanged.
                            if (Intrinsics.areEqual(result, deleted)) {
                                SaveResult cleared = serviceContext.store.reset();
                                // The changed handler runs after every reset, including one that
                                // fails with ordinal 2.
                                serviceContext.changed.invoke();
                                // Ordinals 0, 1 and 2 of SaveResult map to full, partial and
                                // failed local clearing. Others throw NoWhenBranchMatchedException.
                                int ordinal = cleared.ordinal();
                                if (ordinal == 0) {
                                    result = deleted;
                                } else if (ordinal == 1) {
                                    result = ErrorType.DELETED;
                                } else {
                                    if (ordinal != 2) {
                                        throw new NoWhenBranchMatchedException();
                                    }
                                    result = ErrorType.LOCAL_CLEAR_FAILED;
                                }
                            }
                        }
                    }
                }
                return result;
            }
            default: {
                ServiceContext serviceContext = (ServiceContext) this.receiver;
                synchronized (serviceContext) {
                    Outcome loaded = serviceContext.store.load();
                    // Forget clears local state only from the state that delete reports as
                    // KEY_MISSING. The locked state is left untouched.
                    if (Intrinsics.areEqual(loaded, PairHolder.unreadable)) {
                        // This follows the same reset-then-notify order as delete, so the handler
                        // runs even when clearing fails.
                        SaveResult cleared = serviceContext.store.reset();
                        serviceContext.changed.invoke();
                        int ordinal = cleared.ordinal();
                        if (ordinal == 0) {
                            // Ordinals 0 and 1 both give FORGOTTEN, ordinal 2 gives
                            // LOCAL_CLEAR_FAILED and any other throws.
                            result = ErrorType.FORGOTTEN;
                        } else if (ordinal == 1) {
                            result = ErrorType.FORGOTTEN;
                        } else {
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            result = ErrorType.LOCAL_CLEAR_FAILED;
                        }
                    } else {
                        // Every other outcome, a stored registration included, leaves storage
                        // alone: storageUnavailable gives SAVE_REJECTED and the rest give IDLE.
                        result = Intrinsics.areEqual(loaded, PairHolder.storageUnavailable) ? ErrorType.SAVE_REJECTED : ErrorType.IDLE;
                    }
                }
                return result;
            }
        }
    }

    /**
     * Kinds 2, 3, 9 and 10 act only through side effects on their receivers, and invoke() returns
     * Unit after each.
     */
    public final void render() {
        switch (this.kind) {
            case 2:
                LauncherActivity launcherActivity = (LauncherActivity) this.receiver;
                // Kind 2 looks up the view holder for EXIT_ALL_IPV4. When both the holder and its
                // choice exist, it selects that choice as a tap on the card would; otherwise
                // nothing happens.
                EntryViewHolder entryViewHolder = (EntryViewHolder) launcherActivity.choiceViews.get(ExitMode.EXIT_ALL_IPV4);
                if (entryViewHolder != null) {
                    ModeChoice modeChoice = entryViewHolder.choice;
                    if (modeChoice != null) {
                        launcherActivity.onChoiceSelected(modeChoice);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                LauncherActivity launcherActivity2 = (LauncherActivity) this.receiver;
                launcherActivity2.getClass();
                // Kind 3 does no work on the caller's thread; it hands an ActionRunnable of kind 0
                // to the shared background executor.
                LauncherActivity.backgroundExecutor.execute(new ActionRunnable(0, launcherActivity2));
                return;
            case 9:
                ((StateHolder) this.receiver).getClass();
                // Kind 9 does nothing when no service reference is currently held.
                VpnServiceRef vpnServiceRef = (VpnServiceRef) StateHolder.current.get();
                if (vpnServiceRef != null) {
                    ShieldVpnService shieldVpnService = vpnServiceRef.service;
                    Intrinsics.checkNotNullParameter(shieldVpnService, "this$0");
                    // The event task is posted to the service's main handler, so it runs later on
                    // that handler's thread, not inside invoke().
                    shieldVpnService.mainHandler.post(new VpnEventTask(shieldVpnService, 1));
                    return;
                }
                return;
            default: {
                StatusTextView statusTextView = (StatusTextView) this.receiver;
                statusTextView.getClass();
                // The four values are read with separate get() calls, so each comes from the
                // moment of its own read, not from one snapshot.
                boolean vpnRunning = VpnGlobalState.vpnRunning.get();
                String label = (String) VpnGlobalState.stateLabel.get();
                Intrinsics.checkNotNullExpressionValue(label, "get(...)");
                long lastHandshake = VpnGlobalState.lastHandshakeEpochSecValue.get();
                long retryAt = VpnGlobalState.retryAtEpochSecValue.get();
                // The current time in whole seconds, compared against the handshake and retry
                // values read above.
                long nowSec = System.currentTimeMillis() / 1000;
                StringBuilder sb = new StringBuilder("WireGuard: ");
                // A stopped tunnel and the "vypnuto" label both render as "neběží"; only a running
                // tunnel gets the detailed text.
                if (vpnRunning && !Intrinsics.areEqual(label, "vypnuto")) {
                    if (Intrinsics.areEqual(label, "běží")) {
                        // A handshake value of zero or less means none was recorded, which gives
                        // the fixed text without a count.
                        if (lastHandshake <= 0) {
                            label = "běží · spojení se serverem zatím nebylo";
                        } else {
                            // Example: now 1000 and a handshake at 970 give "... před 30 s". A
                            // handshake later than now is shown as 0 s.
                            label = "běží · poslední spojení před " + ((nowSec - lastHandshake) >= 0 ? nowSec - lastHandshake : 0) + " s";
                        }
                    } else if (Intrinsics.areEqual(label, "čeká na server")) {
                        // Example: a retry at 1010 and now 1000 give "... za 10 s". A retry time
                        // at or before now drops the countdown.
                        if (retryAt > nowSec) {
                            label = "čeká na server · další pokus za " + (retryAt - nowSec) + " s";
                        } else {
                            label = "čeká na server";
                        }
                    } else if (label.startsWith("zablokováno: ")) {
                        // Example: "zablokováno: X, čtenář nespuštěn" leaves "X, čtenář nespuštěn"
                        // here and X as the reason below.
                        String stripped = StringsKt.removePrefix(label, "zablokováno: ");
                        String reason = stripped;
                        // drop the 18-character ", čtenář nespuštěn" suffix
                        if (stripped.endsWith(", čtenář nespuštěn")) {
                            reason = stripped.substring(0, stripped.length() - 18);
                            Intrinsics.checkNotNullExpressionValue(reason, "substring(...)");
                        }
                        // Only reasons listed in ResultNames.shownReasons are shown by name. Any
                        // other reason collapses to one generic label.
                        if (!ResultNames.shownReasons.contains(reason)) {
                            // An unlisted reason also loses the suffix, since only the generic
                            // text is kept.
                            label = "zablokováno: jiný důvod";
                        } else if (stripped.endsWith(", čtenář nespuštěn")) {
                            // The suffix is tested on stripped, not on reason, so a listed reason
                            // keeps it as a separate " · čtenář nespuštěn" part.
                            label = "zablokováno: " + reason + " · čtenář nespuštěn";
                        } else {
                            label = "zablokováno: ".concat(reason);
                        }
                    } else {
                        // A running-state label that matches none of the known texts shows as
                        // "neznámý stav".
                        label = "neznámý stav";
                    }
                } else {
                    label = "neběží";
                }
                sb.append(label);
                // The text always starts with "WireGuard: ", followed by the chosen label.
                statusTextView.setText(sb.toString());
                return;
            }
        }
    }
}
