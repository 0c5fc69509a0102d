/*
 * Builds and caches, once per process, the device key store and the registration service context,
 * both kept in the app's no-backup directory and sealed under separate Android Keystore aliases.
 * The caches are static, so all the instances share them. It also fsyncs a directory so entry
 * changes in it reach storage.
 */
package app.activation;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.timer.VpnAction;
import app.wiring.BoundCallback;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

public final class KeyFiles implements KeyBackend, WgBackend {
    public static final KeyFiles INSTANCE = new KeyFiles();
    public static final KeyFiles NATIVE = new KeyFiles();

    /**
     * Cached device key store; volatile for the double-checked locking in getDeviceKey.
     */
    public static volatile KeyFileStore deviceKeyStore;

    public static volatile ServiceContext registrationStore;

    /**
     * Expects an application context, which getRegistry passes. The registration file and the
     * device key use different keystore aliases, so neither key can open the other's file.
     */
    public static ServiceContext createRegistry(Context context) {
        File noBackupFilesDir = context.getNoBackupFilesDir();
        File registrationFile = new File(noBackupFilesDir, "wg_registration.bin");
        KeystoreKey tokenKey = new KeystoreKey("liberty_wg_reg_token_v1");
        TunnelConfigFile store = new TunnelConfigFile(registrationFile, tokenKey);
        // Reuses the shared device key store, so the registry and other callers see the same
        // instance.
        KeyFileStore deviceKey = INSTANCE.getDeviceKey(context);
        VpnAction contextAction = new VpnAction(2, context);
        List pins = CertificatePins.pins;
        IdentifierChecker deviceInfo = new IdentifierChecker();
        BoundCallback deviceInfoCallback = new BoundCallback(8, deviceInfo);
        DeviceApi api = new DeviceApi(pins, deviceInfoCallback, contextAction);
        VpnAction deviceKeyAction = new VpnAction(3, deviceKey);
        StateHolder stateHolder = StateHolder.INSTANCE;
        BoundCallback stateCallback = new BoundCallback(9, stateHolder);
        return new ServiceContext(store, api, deviceKeyAction, stateCallback);
    }

    public KeyFileStore getDeviceKey(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        KeyFileStore keyFileStore = deviceKeyStore;
        if (keyFileStore == null) {
            synchronized (KeyFiles.class) {
                keyFileStore = deviceKeyStore;
                if (keyFileStore == null) {
                    // The no-backup directory keeps these files out of Android backups, so keys
                    // are not restored onto another device.
                    File noBackupFilesDir = context.getApplicationContext().getNoBackupFilesDir();
                    Intrinsics.checkNotNullExpressionValue(noBackupFilesDir, "getNoBackupFilesDir(...)");
                    // The key file, its keystore key and the mark file live side by side in one
                    // directory.
                    keyFileStore = new KeyFileStore(new File(noBackupFilesDir, "wg_device_key.bin"), new KeystoreKey("liberty_wg_device_key_v1"), new AtomicFileWriter(new File(noBackupFilesDir, "wg_device_key.mark")));
                    deviceKeyStore = keyFileStore;
                }
            }
        }
        return keyFileStore;
    }

    public ServiceContext getRegistry(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ServiceContext serviceContext = registrationStore;
        if (serviceContext == null) {
            synchronized (KeyFiles.class) {
                serviceContext = registrationStore;
                if (serviceContext == null) {
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // Built at most once; the application context avoids holding an Activity for
                    // the process lifetime.
                    serviceContext = createRegistry(applicationContext);
                    registrationStore = serviceContext;
                }
            }
        }
        return serviceContext;
    }

    /** Creates the directory when it is missing, then fsyncs it so that its entries reach storage. */
    public void createDirectories(File file) throws IOException {
        if (!file.isDirectory() && !file.mkdirs() && !file.isDirectory()) {
            throw new IOException("the key directory cannot be created");
        }
        fsyncDirectory(file);
    }

    public void fsyncDirectory(File file) throws IOException {
        FileDescriptor descriptor;
        try {
            // A directory can be opened read-only and fsynced, which makes created or renamed
            // entries in it durable.
            descriptor = Os.open(file.getPath(), OsConstants.O_RDONLY, 0);
        } catch (ErrnoException e) {
            throw new IOException("open of the key directory failed");
        }
        try {
            Os.fsync(descriptor);
        } catch (ErrnoException e) {
            // Fixed messages drop the errno.
            throw new IOException("fsync of the key directory failed");
        } finally {
            try {
                // Close errors are ignored since the fsync result is already known.
                Os.close(descriptor);
            } catch (ErrnoException e) {
            }
        }
    }
}
