/*
 * Bundles callbacks that the VPN service hands to other components, selected by kind. Kind 0
 * records an error and asks the restarter to restart. Kinds 1 to 3 pass a socket number to
 * VpnService.protect and return whether it succeeded. The remaining kind loads the encrypted
 * device key, runs the supplied block on it, and wraps the block's result or a failure reason in a
 * KeyResult.
 */
package app.vpn.tunnel;

import android.net.VpnService;

import app.activation.KeyFailure;
import app.activation.KeyFileStore;
import app.activation.KeyFiles;
import app.activation.KeyResult;
import app.activation.ObjectValue;
import app.activation.ParseFailure;
import app.activation.RawBytes;
import app.activation.UnreadableResult;
import app.compat.LoadResult;
import com.pelmevik.agent.vpn.ShieldVpnService;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.IOException;

/**
 * Service callbacks chosen by {@code kind}: 0 handles a reader start failure,
 * 1 to 3 protect a socket, any other kind runs a block on the stored device key.
 */
public final class TunnelCallbacks extends Lambda implements PrivateKeyRunner {
    public final int kind;
    public final ShieldVpnService service;

    public TunnelCallbacks(ShieldVpnService service, int kind) {
        super(1);
        this.kind = kind;
        this.service = service;
    }

    /**
     * The boolean is the platform's answer; false means the socket could not be protected.
     */
    public final Boolean protectSocket(int socket) {
        VpnService vpnService = this.service;
        return Boolean.valueOf(vpnService.protect(socket));
    }

    @Override
    public final Object invoke(Object obj) {
        ShieldVpnService shieldVpnService = this.service;
        switch (this.kind) {
            case 0: {
                Exception e = (Exception) obj;
                // The error is recorded before the restart is requested.
                shieldVpnService.recordError("READER_START_FAILED", e);
                shieldVpnService.restarter.restart();
                return Unit.INSTANCE;
            }
            case 1:
                return protectSocket(((Number) obj).intValue());
            case 2:
                return protectSocket(((Number) obj).intValue());
            case 3:
                return protectSocket(((Number) obj).intValue());
            default: {
                Function1 block = (Function1) obj;
                KeyFileStore keyFileStore = KeyFiles.INSTANCE.getDeviceKey(shieldVpnService);
                KeyResult keyResult;
                // The existence check, directory sync, load and block call all happen while
                // KeyFileStore.LOCK is held. No other holder of that lock can act on the key in
                // between, and the block must not wait on anything that needs the same lock.
                synchronized (KeyFileStore.LOCK) {
                    if (!keyFileStore.file.exists()) {
                        // With no key file, an existing file at the mark writer's target gives
                        // KEY_LOST; otherwise the result is NO_KEY.
                        keyResult = new UnreadableResult(keyFileStore.markWriter.target.isFile() ? KeyFailure.KEY_LOST : KeyFailure.NO_KEY);
                    } else {
                        try {
                            // Sync the key's directory and its parent before reading.
                            File parentFile = keyFileStore.file.getAbsoluteFile().getParentFile();
                            KeyFiles fileOps = (KeyFiles) keyFileStore.fileOps;
                            fileOps.fsyncDirectory(parentFile);
                            File grandParentFile = parentFile.getParentFile();
                            if (grandParentFile != null) {
                                fileOps.fsyncDirectory(grandParentFile);
                            }
                        } catch (IOException e) {
                            // A failed directory sync returns STORE_FAILED directly, and no load
                            // is attempted.
                            return new UnreadableResult(KeyFailure.STORE_FAILED);
                        }
                        LoadResult loadEncrypted = keyFileStore.loadEncrypted();
                        if (loadEncrypted instanceof RawBytes) {
                            byte[] keyBytes = ((RawBytes) loadEncrypted).bytes;
                            ObjectValue value;
                            try {
                                // Only a 32-byte key reaches the block; any other length is
                                // BAD_FILE. The array is zeroed on every path, including a
                                // throwing block, so the block holds the array only during its
                                // call.
                                if (keyBytes.length != 32) {
                                    return new UnreadableResult(KeyFailure.BAD_FILE);
                                }
                                // The block's return value is wrapped as ObjectValue, so a caller
                                // tells success from failure by the KeyResult subtype rather than
                                // by the value itself.
                                value = new ObjectValue(block.invoke(keyBytes));
                            } finally {
                                ArraysKt.fill(keyBytes, (byte) 0, 0, keyBytes.length);
                            }
                            keyResult = value;
                        } else {
                            // Any LoadResult other than RawBytes or ParseFailure throws
                            // NoWhenBranchMatchedException.
                            if (!(loadEncrypted instanceof ParseFailure)) {
                                throw new NoWhenBranchMatchedException();
                            }
                            // The loader's own failure reason is passed through unchanged.
                            keyResult = new UnreadableResult(((ParseFailure) loadEncrypted).reason);
                        }
                    }
                }
                return keyResult;
            }
        }
    }
}
