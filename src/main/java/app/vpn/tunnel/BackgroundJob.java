/*
 * Packs several small background actions into one Function0 object: kind chooses the action, and
 * first and second hold its captured inputs. invoke dispatches on kind. Kinds 0, 1 and 3 run side
 * effects through execute and return Unit. Kind 2 answers whether a coroutine scope is still
 * active while the service is RUNNING. Kinds 4, 5 and higher produce a BaseState through
 * computeResult. Kind 4 redeems an activation code against a ServiceContext under that context's
 * monitor, and kind 5 takes the same monitor before touching the key store, so the two never
 * interleave on one context.
 */
package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;

import app.activation.BaseState;
import app.activation.ConfigResult;
import app.activation.DeviceConfig;
import app.activation.DeviceKeyStoreState;
import app.activation.ErrorType;
import app.activation.InstanceHolder;
import app.activation.KeyFileStore;
import app.activation.NamedTimestamp;
import app.activation.Outcome;
import app.activation.PairHolder;
import app.activation.ReadyState;
import app.activation.ResultFailure;
import app.activation.SaveResult;
import app.activation.ServiceContext;
import app.activation.TunnelConfigFile;
import app.wiring.BoundCallback;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;

import com.pelmevik.agent.vpn.ShieldVpnService;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.Lambda;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;


public final class BackgroundJob extends Lambda implements Function0 {
    /**
     * Selects the action. The runtime types expected in first and second depend on it, and a
     * mismatch fails with ClassCastException when the job runs.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Arity 0 passed to Lambda matches Function0, which takes no arguments.
     */
    public BackgroundJob(int kind, Object first, Object second) {
        super(0);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Kind 0 sets lockdownMode only when the first supplier yields true. Kind 1 sends a datagram. Any
     * other kind, including 3, closes the descriptor and captures any close failure.
     */
    public final void execute() {
        // Any Throwable raised here, including the checked IOException that DatagramSocket.send
        // can throw, is rethrown unchanged through sneakyThrow rather than wrapped.
        try {
            Object obj = this.first;
            switch (this.kind) {
                case 0:
                    Function0 supplier = (Function0) obj;
                    if ((Boolean) supplier.invoke()) {
                        // The second supplier is invoked only after the first returns true, so the
                        // mode value is never computed when the condition fails.
                        VpnGlobalState.lockdownMode.set((KillSwitchMode) ((Function0) this.second).invoke());
                        return;
                    }
                    return;
                case 1:
                    ((DatagramSocket) obj).send((DatagramPacket) this.second);
                    return;
                default:
                    // A null descriptor is skipped, since there is nothing to close.
                    ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) this.second;
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                            return;
                        } catch (Throwable th) {
                            // The close failure is turned into a failure value and not rethrown,
                            // so a failed close still ends execute normally.
                            ResultKt.createFailure(th);
                            return;
                        }
                    }
                    return;
            }
        } catch (Throwable thrown) {
            // sneakyThrow itself throws, so this throw statement is never reached; it only makes
            // the catch block end visibly.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                execute();
                return unit;
            case 1:
                execute();
                return unit;
            case 2:
                // True only while the scope is active and the service state is RUNNING; if either
                // condition fails, the result is false.
                return Boolean.valueOf(CoroutineScopeKt.isActive((CoroutineScope) this.first) && ((ShieldVpnService) this.second).state == ServiceState.RUNNING);
            case 3:
                execute();
                return unit;
            case 4:
                return computeResult();
            case 5:
                return computeResult();
            default:
                return computeResult();
        }
    }

    /**
     * Returns null from the default branch when mayCancel answers false; kinds 4 and 5 always
     * return a state or throw.
     */
    public final BaseState computeResult() {
        BaseState baseState = null;
        switch (this.kind) {
            case 4: {
                ServiceContext serviceContext = (ServiceContext) this.first;
                String code = (String) this.second;
                // The context's monitor is held for the whole redemption. This keeps the load,
                // token save, registration call and final save from interleaving with another
                // redemption or with kind 5 on the same context.
                synchronized (serviceContext) {
                    Intrinsics.checkNotNullParameter(code, "code");
                    // Surrounding whitespace is stripped before the empty check and before the
                    // code is sent, so "  " gives CODE_EMPTY and " ab " is sent as "ab".
                    String trim = StringsKt.trim(code).toString();
                    if (trim.length() == 0) {
                        return ErrorType.CODE_EMPTY;
                    }
                    // With no pins configured, the request is refused before any key or store
                    // access.
                    if (serviceContext.api.pins.isEmpty()) {
                        return ErrorType.NOT_CONFIGURED;
                    }
                    String devicePublicKey = (String) serviceContext.publicKey.invoke();
                    if (devicePublicKey == null) {
                        return ErrorType.KEY_MISSING;
                    }
                    // Each branch below on this load outcome either sets token or returns early.
                    Outcome load = serviceContext.store.load();
                    String token = null;
                    // Set when a new token was stored for this attempt.
                    int createdToken = 0;
                    // With no stored record, a new token is generated and saved. createdToken = 1 marks
                    // it so a failed redemption can remove it.
                    if (Intrinsics.areEqual(load, InstanceHolder.notRegistered)) {
                        String newToken = (String) serviceContext.randomSource.invoke();
                        TunnelConfigFile tunnelConfigFile = serviceContext.store;
                        long now = ((Number) serviceContext.clock.invoke()).longValue();
                        tunnelConfigFile.getClass();
                        Intrinsics.checkNotNullParameter(newToken, "token");
                        // A save ordinal of 0 means success, 1 maps to SAVE_REJECTED, 2 to
                        // SAVE_FAILED, and any other value throws NoWhenBranchMatchedException.
                        int ordinal = tunnelConfigFile.save(null, devicePublicKey, newToken, now).ordinal();
                        if (ordinal == 0) {
                            token = newToken;
                            createdToken = 1;
                        } else if (ordinal != 1) {
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            return ErrorType.SAVE_FAILED;
                        } else {
                            return ErrorType.SAVE_REJECTED;
                        }
                    } else if (load instanceof NamedTimestamp) {
                        // An existing record must name this device. Its stored token is reused and
                        // saved again with the current time.
                        if (!Intrinsics.areEqual(((NamedTimestamp) load).devicePublicKey, devicePublicKey)) {
                            return ErrorType.PENDING_OTHER_KEY;
                        }
                        String storedToken = serviceContext.store.readToken();
                        // A record that names this device but has no readable token is reported as
                        // KEY_MISSING rather than replaced.
                        if (storedToken == null) {
                            return ErrorType.KEY_MISSING;
                        }
                        TunnelConfigFile tunnelConfigFile = serviceContext.store;
                        long now = ((Number) serviceContext.clock.invoke()).longValue();
                        tunnelConfigFile.getClass();
                        int ordinal = tunnelConfigFile.save(null, devicePublicKey, storedToken, now).ordinal();
                        if (ordinal == 0) {
                            token = storedToken;
                        } else if (ordinal != 1) {
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            return ErrorType.SAVE_FAILED;
                        } else {
                            return ErrorType.SAVE_REJECTED;
                        }
                    } else if (load instanceof ResultFailure) {
                        // A ResultFailure load ends the attempt with ALREADY_ACTIVE before any
                        // registration call.
                        return ErrorType.ALREADY_ACTIVE;
                    } else {
                        // storageUnavailable maps to SAVE_REJECTED and unreadable to KEY_MISSING;
                        // any other outcome throws NoWhenBranchMatchedException.
                        if (Intrinsics.areEqual(load, PairHolder.storageUnavailable)) {
                            return ErrorType.SAVE_REJECTED;
                        }
                        if (!Intrinsics.areEqual(load, PairHolder.unreadable)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        return ErrorType.KEY_MISSING;
                    }
                    // Only reached after one of the save paths above succeeded, so token is set
                    // here.
                    BaseState result = serviceContext.api.registerDevice(trim, devicePublicKey, token);
                    // On success the received config is saved with the same key and token and a
                    // timestamp of 0. changed is invoked before the save result is checked, so
                    // listeners are notified even when that save fails.
                    if (result instanceof ConfigResult) {
                        TunnelConfigFile tunnelConfigFile = serviceContext.store;
                        DeviceConfig deviceConfig = ((ConfigResult) result).config;
                        tunnelConfigFile.getClass();
                        Intrinsics.checkNotNullParameter(deviceConfig, "config");
                        SaveResult save = tunnelConfigFile.save(deviceConfig, devicePublicKey, token, 0L);
                        serviceContext.changed.invoke();
                        int ordinal = save.ordinal();
                        if (ordinal != 0) {
                            if (ordinal == 1) {
                                return ErrorType.SAVE_REJECTED;
                            }
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            return ErrorType.SAVE_FAILED;
                        }
                        return result;
                    }
                    // These failures remove only a token created in this call; a token that already
                    // existed is kept.
                    if (Intrinsics.areEqual(result, ErrorType.CODE_INVALID) || (Intrinsics.areEqual(result, ErrorType.CODE_EXPIRED) || (Intrinsics.areEqual(result, ErrorType.CODE_USED) || (Intrinsics.areEqual(result, ErrorType.UNSUPPORTED_VERSION) || Intrinsics.areEqual(result, ErrorType.CODE_REVOKED))))) {
                        if (createdToken != 0) {
                            serviceContext.store.reset();
                        }
                    } else if (Intrinsics.areEqual(result, ErrorType.KEY_CHANGED)) {
                        // KEY_CHANGED clears stored state even when the token already existed.
                        serviceContext.store.reset();
                    }
                    // Any result not listed above is returned as is, with the stored token left in
                    // place.
                    return result;
                }
            }
            case 5: {
                ServiceContext serviceContext = (ServiceContext) this.first;
                KeyFileStore keyFileStore = (KeyFileStore) this.second;
                Intrinsics.checkNotNullParameter(serviceContext, "registration");
                Intrinsics.checkNotNullParameter(keyFileStore, "store");
                // The callback is only built here; it runs only under the context's monitor below.
                BoundCallback replace = new BoundCallback(7, keyFileStore);
                Object value = null;
                synchronized (serviceContext) {
                    // The key store is read only when the load result is an InstanceHolder. Any
                    // other result leaves value null and returns ALREADY_ACTIVE.
                    if (serviceContext.store.load() instanceof InstanceHolder) {
                        value = replace.invoke();
                    }
                }
                // The state type is checked after the monitor is released: ReadyState gives
                // KEY_REPLACED, and any other non-null state gives KEY_MISSING.
                DeviceKeyStoreState state = (DeviceKeyStoreState) value;
                if (state == null) {
                    return ErrorType.ALREADY_ACTIVE;
                }
                if (state instanceof ReadyState) {
                    return ErrorType.KEY_REPLACED;
                }
                return ErrorType.KEY_MISSING;
            }
            default: {
                Function0 mayCancel = (Function0) this.first;
                // delete runs only when mayCancel returns true; otherwise the result stays null.
                BoundCallback delete = new BoundCallback(5, (ServiceContext) this.second);
                Intrinsics.checkNotNullParameter(mayCancel, "mayCancel");
                if ((Boolean) mayCancel.invoke()) {
                    baseState = (BaseState) delete.invoke();
                }
                return baseState;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable T is unchecked and erased, so nothing is checked at
        // runtime and the original throwable propagates as is.
        throw (T) thrown;
    }
}
