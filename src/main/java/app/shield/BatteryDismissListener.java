/*
 * Handles a click on the battery card's dismiss control. It records in preferences that the card
 * was dismissed and whether the system was already exempting this package from battery
 * optimizations, then redraws the card from those same preferences. refreshBatteryCard uses that
 * stored flag to bring the card back if the exemption is later lost.
 */
package app.shield;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class BatteryDismissListener implements View.OnClickListener {
    public final SharedPreferences prefs;
    public final Activity activity;
    public final TextView optimization;
    public final LinearLayout card;
    public final TextView note;

    public BatteryDismissListener(Activity activity, SharedPreferences sharedPreferences, LinearLayout card, TextView optimization, TextView note) {
        this.activity = activity;
        this.prefs = sharedPreferences;
        this.optimization = optimization;
        this.card = card;
        this.note = note;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        TextView optimization = this.optimization;
        Intrinsics.checkNotNullParameter(optimization, "$optimization");
        LinearLayout card = this.card;
        Intrinsics.checkNotNullParameter(card, "$card");
        TextView note = this.note;
        Intrinsics.checkNotNullParameter(note, "$note");
        SharedPreferences prefs = this.prefs;
        SharedPreferences.Editor edit = prefs.edit();
        PowerManager powerManager = activity.getSystemService(PowerManager.class);
        // Starts true and drops to false when no PowerManager comes back or the package is not
        // exempt, so a missing service counts as not ignoring.
        boolean ignoring = true;
        if (powerManager == null || !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            ignoring = false;
        }
        // Mode 0 makes the accessor write booleans into this editor.
        PrefsAccessor builder = new PrefsAccessor(0, edit);
        builder.invoke("dismissed", Boolean.TRUE);
        builder.invoke("ignoring_at_dismiss", ignoring);
        // This must run before the refresh below, which reads both keys back. apply updates the
        // in-memory preferences at once and writes to disk later.
        edit.apply();
        SettingsUi.refreshBatteryCard(activity, prefs, card, optimization, note);
    }
}
