package app.shield;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Deferred call to refreshBatteryCard with the views captured at construction. Each invoke() call
 * rereads the battery state and the preferences.
 */
public final class RefreshAction extends FunctionReferenceImpl implements Function0 {
    public final TextView optimizationText;
    public final LinearLayout card;
    public final TextView note;
    public final Activity activity;
    public final SharedPreferences prefs;

    /**
     * optimizationText is the optimization line, in the same order as refreshBatteryCard takes
     * them.
     */
    public RefreshAction(Activity activity, SharedPreferences prefs, LinearLayout card, TextView optimizationText, TextView note) {
        super(0, SettingsUi.class, "refresh", "attach$refresh(Landroid/widget/TextView;Landroid/widget/LinearLayout;Landroid/widget/TextView;Landroid/app/Activity;Landroid/content/SharedPreferences;)V", 0);
        this.optimizationText = optimizationText;
        this.card = card;
        this.note = note;
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public final Object invoke() {
        SettingsUi.refreshBatteryCard(this.activity, this.prefs, this.card, this.optimizationText, this.note);
        return Unit.INSTANCE;
    }
}
