/*
 * Registers broadcast receivers on releases before API 33, where the export flags cannot be passed
 * on. A request for a not-exported receiver without its own permission becomes a
 * permission-protected registration, but only once the app's own permission and any app op
 * attached to it check out; otherwise the method throws. Every other request goes to the
 * flag-taking call. A second method starts a foreground service by plain delegation.
 */
package app.compat;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;

import java.util.Objects;


/** Receiver registration for releases before API 33. */
public abstract class ReceiverRegistrar {
    /**
     * Registers a receiver. A not exported receiver without a broadcast permission is
     * guarded by the app's own DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, which the app
     * must hold.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // Both conditions are needed: a caller that supplies its own broadcast permission, or that
        // asks for an exported receiver, skips the own-permission path.
        if ((flags & Context.RECEIVER_NOT_EXPORTED) != 0 && broadcastPermission == null) {
            String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            int pid = android.os.Process.myPid();
            int uid = android.os.Process.myUid();
            String pkg = context.getPackageName();
            checked: {
                // A denied permission falls through to the exception.
                if (context.checkPermission(permission, pid, uid) != PackageManager.PERMISSION_DENIED) {
                    // A permission with no app op attached is fully decided by the permission
                    // check above, so registration proceeds at once.
                    String opStr = AppOpsManager.permissionToOp(permission);
                    if (opStr == null) {
                        return context.registerReceiver(receiver, filter, permission, scheduler);
                    }

                    // If no package name is known, the first package sharing this uid is used
                    // instead; a uid with no packages ends in the exception.
                    if (pkg == null) {
                        String[] packages = context.getPackageManager().getPackagesForUid(uid);
                        if (packages == null || packages.length <= 0) {
                            break checked;
                        }
                        pkg = packages[0];
                    }

                    int currentUid = android.os.Process.myUid();
                    String ownPackage = context.getPackageName();
                    int mode;
                    // For this app's own uid and package, both the calling uid and the own op
                    // package must be allowed; any other pairing is checked as a proxy operation.
                    if (currentUid == uid && Objects.equals(ownPackage, pkg)) {
                        AppOpsManager manager = context.getSystemService(AppOpsManager.class);
                        mode = manager.checkOpNoThrow(opStr, Binder.getCallingUid(), pkg);
                        if (mode == AppOpsManager.MODE_ALLOWED) {
                            mode = manager.checkOpNoThrow(opStr, uid, context.getOpPackageName());
                        }
                    } else {
                        mode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(opStr, pkg);
                    }

                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        return context.registerReceiver(receiver, filter, permission, scheduler);
                    }
                }
            }

            // Reached when the permission is denied, no package is found, or the app op mode is
            // anything other than MODE_ALLOWED.
            throw new RuntimeException("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest");
        }

        // Only RECEIVER_VISIBLE_TO_INSTANT_APPS is forwarded, so the export bits never reach this
        // older call.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }

    /**
     * Delegates straight to Context.startForegroundService, with no version check of its own.
     */
    public static ComponentName startForegroundCompat(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
