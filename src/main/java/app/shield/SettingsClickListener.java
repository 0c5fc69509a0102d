/*
 * Routes a click to a system settings screen chosen by action, using the activity to start it and
 * the note view to report failure. Action 1, action 2 and the default branch go through
 * SettingsUi.launchSettings, which also hides the note on success. Action 0 starts the app details
 * screen itself, so a successful launch leaves the note as it was, and a failure shows a longer
 * message. Every branch first checks the captured activity and note and throws at once if either
 * is null.
 */
package app.shield;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * 0 opens this app's details screen, 1 opens VPN settings, 2 opens this app's notification
     * settings, and any other value also opens the app details screen.
     */
    public final int action;
    public final Activity activity;
    public final TextView note;

    public SettingsClickListener(Activity activity, TextView note, int action) {
        this.action = action;
        this.activity = activity;
        this.note = note;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                TextView note = this.note;
                Intrinsics.checkNotNullParameter(note, "$note");
                // Targets this app's own details page through a package: URI built from
                // getPackageName().
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null));
                try {
                    activity.startActivity(intent);
                    return;
                } catch (RuntimeException e) {
                    note.setText("Nastavení se nepodařilo otevřít. Otevřete ho ručně: Nastavení → Aplikace → Liberty Shield.");
                    note.setVisibility(View.VISIBLE);
                    return;
                }
            }
            case 1: {
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                TextView note = this.note;
                Intrinsics.checkNotNullParameter(note, "$note");
                SettingsUi.launchSettings(activity, note, new Intent("android.settings.VPN_SETTINGS"));
                return;
            }
            case 2: {
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                TextView note = this.note;
                Intrinsics.checkNotNullParameter(note, "$note");
                // The package is passed as the APP_PACKAGE extra so the notification screen is for
                // this app.
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                SettingsUi.launchSettings(activity, note, intent);
                return;
            }
            default: {
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                TextView note = this.note;
                Intrinsics.checkNotNullParameter(note, "$note");
                // Opens the same target as action 0, but through launchSettings, so success hides
                // the note and failure shows the shorter generic message.
                SettingsUi.launchSettings(activity, note, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null)));
                return;
            }
        }
    }
}
