/*
 * Builds and updates the views of a settings and status screen. Small factories create buttons,
 * text views and full-width layout params, all sized through the same dp-to-pixel rounding.
 * showCheckResult fills three text views from a SessionConfig and stamps when it was shown.
 * refreshBatteryCard combines the live battery-optimization exemption with the dismissal keys
 * stored by BatteryDismissListener to decide whether the battery card and its note appear.
 * renderStatusList turns four permission and setting checks into a summary line and a colored
 * list, and it skips the rebuild when the messages match the last render held in the caller's Ref
 * holder.
 */
package app.shield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activation.ButtonColors;

import app.timer.KeyPairSource;

import app.vpn.tunnel.SessionConfig;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class SettingsUi {

    /**
     * Stores the result and the current time first, even for null, then shows the three views only
     * when a result exists.
     */
    public static final void showCheckResult(Ref.ObjectRef shown, Ref.LongRef shownAtMs, TextView headline, TextView details, TextView footer, SessionConfig result) {
        shown.element = result;
        shownAtMs.element = SystemClock.elapsedRealtime();
        // All three views share one visibility here; details may be hidden again at the end if its
        // joined text is empty.
        Iterator it = CollectionsKt.listOf(new TextView[]{headline, details, footer}).iterator();
        while (it.hasNext()) {
            ((TextView) it.next()).setVisibility(result != null ? View.VISIBLE : View.GONE);
        }
        if (result == null) {
            return;
        }
        headline.setText(result.summary);
        // Level ordinals 0, 1 and 2 each map to one text color; any other ordinal throws
        // NoWhenBranchMatchedException, so adding a level needs a new branch here.
        headline.setTextColor(switch (result.level.ordinal()) {
            case 0 -> -13314386;
            case 1 -> -674492;
            case 2 -> -758929;
            default -> throw new NoWhenBranchMatchedException();
        });
        // The optional label goes first, followed by the result's lines.
        Collection prefix;
        if (result.notChecked != null) {
            prefix = CollectionsKt.listOf(result.notChecked);
        } else {
            prefix = CollectionsKt.emptyList();
        }
        Collection lines = result.details;
        ArrayList combined = new ArrayList<>(prefix.size() + lines.size());
        combined.addAll(prefix);
        combined.addAll(lines);
        // Joins with newlines and limit -1, so nothing is cut short to "...". For example,
        // notChecked "A" with details ["b", "c"] gives "A\nb\nc".
        details.setText(CollectionsKt.joinToString(combined, "\n", "", "", -1, "...", null));
        CharSequence text = details.getText();
        Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
        // With no notChecked label and an empty details list the text is empty, so the details
        // view hides even though a result exists.
        details.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a rounded button; when primary is false it uses the same three color values as
     * createOutlinedButton.
     */
    public static final Button createButton(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        // Scaled pixels, so the size follows the user's font scale.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        button.setMinHeight(dpToPx(context, 52));
        // ButtonColors holds text, fill and stroke colors in that order, as the reads below show;
        // the primary variant uses one value for both fill and stroke.
        ButtonColors colors = primary ? new ButtonColors(-1, -13670696, -13670696) : new ButtonColors(-1511688, 0, -10851441);
        button.setTextColor(colors.textColor);
        GradientDrawable drawable = new GradientDrawable();
        // The 14 dp radius and 1 dp stroke are converted to pixels so the shape scales with screen
        // density.
        drawable.setCornerRadius(dpToPx(context, 14));
        drawable.setColor(colors.fillColor);
        drawable.setStroke(dpToPx(context, 1), colors.strokeColor);
        button.setBackground(drawable);
        return button;
    }

    public static final LinearLayout.LayoutParams createMarginParams(Context context, int dp) {
        // Full width, natural height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the top margin is set, so each stacked view gets spacing above it.
        params.topMargin = dpToPx(context, dp);
        return params;
    }

    public static final TextView createCaption(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        label.setTextColor(-5654836);
        return label;
    }

    /**
     * Converts dp to pixels with the display density and adds 0.5 before the int cast, so
     * nonnegative results round to the nearest pixel. For example, 5 dp at density 1.5 gives 7.5 +
     * 0.5 = 8.0, which becomes 8. dpToPx and dipToPx compute the same value.
     */
    public static final int dpToPixels(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // For negative input the cast truncates toward zero: -1 dp at density 2.0 gives -2.0 + 0.5
        // = -1.5, which becomes -1.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Gives the same result as createMarginParams and createMarginParamsDip; only the conversion
     * helper it calls differs.
     */
    public static final LinearLayout.LayoutParams createMarginParamsPx(Context context, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPixels(context, dp);
        return params;
    }

    /**
     * When bold is true the view switches to the default bold typeface; otherwise it keeps the
     * TextView default.
     */
    public static final TextView createTitle(Context context, String text, float sizeSp, int color, boolean bold) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        label.setTextColor(color);
        if (bold) {
            label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        return label;
    }

    /**
     * Builds the same view as createTitle for the same arguments.
     */
    public static final TextView createLabel(Context context, String text, float sizeSp, int color, boolean bold) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        label.setTextColor(color);
        if (bold) {
            label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        return label;
    }

    public static final int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * renderStatusList uses this for the 4 dp gap above each status row.
     */
    public static final LinearLayout.LayoutParams createMarginParamsDip(Context context, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dipToPx(context, dp);
        return params;
    }

    /**
     * Hides the note on success, so an earlier failure message disappears once a later launch
     * works.
     */
    public static final void launchSettings(Activity activity, TextView note, Intent intent) {
        try {
            activity.startActivity(intent);
            note.setVisibility(View.GONE);
        } catch (RuntimeException e) {
            note.setText("Nastavení se nepodařilo otevřít. Otevřete ho ručně v Nastavení telefonu.");
            note.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rereads the live exemption on every call, together with the two keys written by
     * BatteryDismissListener.
     */
    public static final void refreshBatteryCard(Activity activity, SharedPreferences prefs, LinearLayout card, TextView optimization, TextView note) {
        PowerManager powerManager = activity.getSystemService(PowerManager.class);
        // A null PowerManager counts as not ignoring, matching BatteryDismissListener, so the
        // stored and live values compare consistently.
        boolean ignoring = powerManager != null && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
        KeyPairSource tips = OemTips.oemTips;
        optimization.setText(ignoring ? "Android hlásí: omezení baterie je vypnuté ✓" : "Android hlásí: omezení baterie je zapnuté");
        optimization.setTextColor(ignoring ? -13314386 : -5654836);
        // Mode 1 reads from prefs with false as the default, so before any dismissal both keys are
        // false, the card shows and the note stays empty.
        PrefsAccessor accessor = new PrefsAccessor(1, prefs);
        Boolean defaultValue = Boolean.FALSE;
        boolean dismissed = ((Boolean) accessor.invoke("dismissed", defaultValue)).booleanValue();
        boolean ignoringAtDismiss = ((Boolean) accessor.invoke("ignoring_at_dismiss", defaultValue)).booleanValue();
        // Hidden when dismissed and either optimization was on at dismissal or is still off
        // now. Example: dismissed while ignoring was true, and now false, so the card shows.
        card.setVisibility(dismissed && (!dismissed || !ignoringAtDismiss || ignoring) ? View.GONE : View.VISIBLE);
        // The warning is set only when the card reappears after a dismissal: the package was
        // exempt when dismissed and is not exempt now.
        note.setText(dismissed && ignoringAtDismiss && !ignoring ? "Android znovu hlásí zapnuté omezení baterie. Zkontrolujte prosím nastavení." : "");
        CharSequence text = note.getText();
        Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
        // An empty note is hidden rather than left as blank space inside the card.
        note.setVisibility(text.length() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the four flags from the caller's Ref holders and builds one CheckResult per step. It
     * redraws tvShieldStatus and llStatusList only when some message differs from lastRendered.
     */
    public static final void renderStatusList(Ref.BooleanRef isVpnConsentGranted, Ref.BooleanRef isPostNotificationsGranted, Activity activity, Ref.BooleanRef isIgnoringBatteryOptimizations, Ref.ObjectRef isAlwaysOnVpn, boolean isMiui, Ref.ObjectRef lastRendered, TextView tvShieldStatus, LinearLayout llStatusList) {
        boolean vpnConsent = isVpnConsentGranted.element;
        boolean notifications = isPostNotificationsGranted.element;
        // alwaysOn is a nullable Boolean; TRUE, FALSE and null each get their own message below.
        Boolean alwaysOn = (Boolean) isAlwaysOnVpn.element;
        boolean ignoringBattery = isIgnoringBatteryOptimizations.element;
        String alwaysOnText;
        if (Intrinsics.areEqual(alwaysOn, Boolean.TRUE)) {
            alwaysOnText = "Vždy zapnutá VPN a blokování bez VPN: zapnuté ✓";
        } else if (Intrinsics.areEqual(alwaysOn, Boolean.FALSE)) {
            alwaysOnText = "Blokovat připojení bez VPN: vypnuté ✗ – zapněte „Vždy zapnutou VPN“ i „Blokovat připojení bez VPN“ v „Nastavení VPN“ u Liberty Shield.";
        } else {
            if (alwaysOn != null) {
                throw new NoWhenBranchMatchedException();
            }
            alwaysOnText = "Vždy zapnutá VPN: aplikace to pozná, až ochrana poběží.";
        }
        // When isMiui is true, the battery check gets a null granted value and a fixed message
        // whatever ignoringBattery is, so it can never fail the summary.
        CheckResult[] checks = {new CheckResult(ConsentStep.VPN_CONSENT, Boolean.valueOf(vpnConsent), vpnConsent ? "Svolení k VPN: uděleno ✓" : "Svolení k VPN: chybí ✗ – zavřete aplikaci, otevřete ji znovu a svolení potvrďte."), new CheckResult(ConsentStep.NOTIFICATIONS, Boolean.valueOf(notifications), notifications ? "Oznámení: povolená ✓" : "Oznámení: vypnutá ✗ – jinak se nedozvíte, že ochrana neběží. Klepněte na „Oznámení“."), new CheckResult(ConsentStep.ALWAYS_ON, alwaysOn, alwaysOnText), isMiui ? new CheckResult(ConsentStep.BATTERY, null, "Omezení baterie podle Androidu: na tomto telefonu nespolehlivé, řiďte se větou výše.") : new CheckResult(ConsentStep.BATTERY, Boolean.valueOf(ignoringBattery), ignoringBattery ? "Omezení baterie podle Androidu: vypnuté ✓" : "Omezení baterie podle Androidu: zapnuté ✗ – v „Otevřít nastavení aplikace“ zvolte u baterie „Bez omezení“.")};
        List results = CollectionsKt.listOf(checks);
        // Everything counts as set unless some check explicitly failed.
        boolean allPassed = true;
        if (!results.isEmpty()) {
            Iterator iterator = results.iterator();
            while (iterator.hasNext()) {
                // For example, with vpnConsent true and notifications false, the second check
                // stops the loop with allPassed false.
                if (Intrinsics.areEqual(((CheckResult) iterator.next()).granted, Boolean.FALSE)) {
                    allPassed = false;
                    break;
                }
            }
        }
        String summary = allPassed ? "Vše nastavené ✓" : "Zkontrolujte nastavení";
        ShieldContent current = new ShieldContent(results, allPassed, summary);
        ShieldContent previous = (ShieldContent) lastRendered.element;
        // On the first call lastRendered is null, so the list is always drawn at least once.
        if (previous != null) {
            // Skip re-rendering when the messages have not changed.
            Iterable previousChecks = previous.checks;
            int previousSize = CollectionsKt.collectionSizeOrDefault(previousChecks, 10);
            ArrayList<String> previousMessages = new ArrayList<>(previousSize);
            for (CheckResult r : (Iterable<CheckResult>) previousChecks) {
                previousMessages.add(r.message);
            }
            int currentSize = CollectionsKt.collectionSizeOrDefault(results, 10);
            ArrayList<String> currentMessages = new ArrayList<>(currentSize);
            for (CheckResult r : (List<CheckResult>) results) {
                currentMessages.add(r.message);
            }
            // Only messages are compared. Each message already changes with its own flag, except
            // the fixed isMiui battery line, whose granted value is always null.
            if (Intrinsics.areEqual(previousMessages, currentMessages)) {
                return;
            }
        }
        // This is stored only when a redraw happens, so the next comparison is against what is
        // actually on screen.
        lastRendered.element = current;
        tvShieldStatus.setText(current.summary);
        tvShieldStatus.setTextColor(current.allPassed ? -13314386 : -674492);
        // Old rows are removed first so that repeated redraws never duplicate lines.
        llStatusList.removeAllViews();
        for (CheckResult t : (List<CheckResult>) results) {
            Boolean passed = t.granted;
            int color;
            // Each of TRUE, FALSE and null gets its own color value; TRUE uses the same value as a
            // passing summary in tvShieldStatus.
            if (Intrinsics.areEqual(passed, Boolean.TRUE)) {
                color = -13314386;
            } else if (Intrinsics.areEqual(passed, Boolean.FALSE)) {
                color = -758929;
            } else if (passed == null) {
                color = -5654836;
            } else {
                throw new NoWhenBranchMatchedException();
            }
            llStatusList.addView(createTitle(activity, t.message, 14.0f, color, false), createMarginParamsDip(activity, 4));
        }
    }

    public static final int dipToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Matches createButton with primary false: the same text size, minimum height, corner radius,
     * stroke width and three color values.
     */
    public static final Button createOutlinedButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        button.setMinHeight(dipToPx(context, 52));
        button.setTextColor(-1511688);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dipToPx(context, 14));
        drawable.setColor(0);
        drawable.setStroke(dipToPx(context, 1), -10851441);
        button.setBackground(drawable);
        return button;
    }
}
