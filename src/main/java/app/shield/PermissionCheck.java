/*
 * Kotlin function-reference callback taking one argument, with two behaviors picked by which
 * constructor built it. With kind 0, the argument is the VPN-consent answer: it is stored, and the
 * notification and battery-optimization states are read again from system services. With kind 1,
 * the argument is the always-on state, which is stored as is. Both paths end by calling
 * SettingsUi.renderStatusList with the same set of shared holder cells. Every later render
 * therefore sees the latest values written by either kind.
 */
package app.shield;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.PowerManager;
import android.widget.LinearLayout;
import android.widget.TextView;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class PermissionCheck extends FunctionReferenceImpl implements Function1 {
    // 0: refresh after a permission answer, 1: always-on state arrived
    public final int kind;

    public final BooleanRef vpnConsent;

    public final BooleanRef notificationsEnabled;

    public final Activity activity;

    public final BooleanRef batteryExempt;

    public final ObjectRef alwaysOn;

    /**
     * Only passed through to renderStatusList; this class neither reads nor writes its contents.
     */
    public final ObjectRef lastRendered;

    public final TextView summary;

    public final LinearLayout list;

    /**
     * Fixed when the callback is built and forwarded unchanged to every render.
     */
    public final boolean isKnownOem;

    public PermissionCheck(BooleanRef vpnConsent, BooleanRef notificationsEnabled, Activity activity, BooleanRef batteryExempt, ObjectRef alwaysOn, boolean isKnownOem, ObjectRef lastRendered, TextView summary, LinearLayout list) {
        // The super arguments give the arity (1), the owner class, the name and the signature of
        // the referenced function, which Kotlin uses for reference equality and display; behavior
        // comes only from invoke.
        super(1, SettingsUi.class, "refresh", "attach$refresh(Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$BooleanRef;Landroid/app/Activity;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$ObjectRef;ZLkotlin/jvm/internal/Ref$ObjectRef;Landroid/widget/TextView;Landroid/widget/LinearLayout;Z)V", 0);
        this.kind = 0;
        this.vpnConsent = vpnConsent;
        this.notificationsEnabled = notificationsEnabled;
        this.activity = activity;
        this.batteryExempt = batteryExempt;
        this.alwaysOn = alwaysOn;
        this.isKnownOem = isKnownOem;
        this.lastRendered = lastRendered;
        this.summary = summary;
        this.list = list;
    }

    /**
     * Takes the same parameter types in a different order; Java picks this overload by that order,
     * and it alone sets kind 1.
     */
    public PermissionCheck(ObjectRef alwaysOn, BooleanRef vpnConsent, BooleanRef notificationsEnabled, BooleanRef batteryExempt, boolean isKnownOem, ObjectRef lastRendered, TextView summary, LinearLayout list, Activity activity) {
        super(1, SettingsUi.class, "showAlwaysOn", "attach$showAlwaysOn(Lkotlin/jvm/internal/Ref$ObjectRef;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$BooleanRef;ZLkotlin/jvm/internal/Ref$ObjectRef;Landroid/widget/TextView;Landroid/widget/LinearLayout;Landroid/app/Activity;Ljava/lang/Boolean;)V", 0);
        this.kind = 1;
        this.alwaysOn = alwaysOn;
        this.vpnConsent = vpnConsent;
        this.notificationsEnabled = notificationsEnabled;
        this.batteryExempt = batteryExempt;
        this.isKnownOem = isKnownOem;
        this.lastRendered = lastRendered;
        this.summary = summary;
        this.list = list;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object answer) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                // Unboxing makes a null answer throw NullPointerException, and a non-Boolean
                // answer throws ClassCastException.
                boolean granted = (Boolean) answer;
                BooleanRef vpnConsent = this.vpnConsent;
                vpnConsent.element = granted;
                Activity activity = this.activity;
                NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                // A missing NotificationManager counts as notifications not allowed, so the flag
                // is never left at a stale value.
                boolean notificationsAllowed = notificationManager != null && notificationManager.areNotificationsEnabled();
                BooleanRef notificationsEnabled = this.notificationsEnabled;
                notificationsEnabled.element = notificationsAllowed;
                PowerManager powerManager = activity.getSystemService(PowerManager.class);
                // Battery exemption is checked for this app's own package; a missing PowerManager
                // counts as not exempt.
                boolean exempt = powerManager != null
                        && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
                BooleanRef batteryExempt = this.batteryExempt;
                batteryExempt.element = exempt;
                // Renders only after all three flags are updated, so the list never mixes fresh
                // and old values from this answer.
                SettingsUi.renderStatusList(vpnConsent, notificationsEnabled, activity, batteryExempt, this.alwaysOn, this.isKnownOem, this.lastRendered, this.summary, this.list);
                return unit;
            }
            // Any kind other than 0 lands here; only the second constructor produces that.
            default: {
                // No unboxing here, so null is stored and the always-on state can stay unknown.
                Boolean alwaysOn = (Boolean) answer;
                this.alwaysOn.element = alwaysOn;
                SettingsUi.renderStatusList(this.vpnConsent, this.notificationsEnabled, this.activity, this.batteryExempt, this.alwaysOn, this.isKnownOem, this.lastRendered, this.summary, this.list);
                return unit;
            }
        }
    }
}
