package com.pelmevik.agent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.security.Security;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.timer.ExitMode;

import stubs.ActivationServer;
import stubs.KeystoreProvider;

/**
 * The start: the app under Robolectric, with the host's part played here and no more. It starts
 * the stand-ins of stubs/, grants the VPN consent as the user would, launches LauncherActivity,
 * hands each intent the app sends to ShieldVpnService on to the service, lets the main looper run
 * and prints what the screen shows, with a screenshot in target/start-screen.png.
 * -Dcode=X starts the activation stand-in accepting the code X; -Dseconds=N runs N seconds (10).
 * -Dmode=server then chooses "VPN přes server" and -DstopServerAfter=S stops the stand-in S seconds
 * into the run; each shield state is printed as it appears.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Security.addProvider(new KeystoreProvider());
        String code = System.getProperty("code", "");
        ActivationServer server = new ActivationServer(code.isEmpty() ? Map.of() : Map.of(code, 1), 3);
        server.useInApp();
        AppHost.grantConsent();
        AppHost.giveInternet();

        LauncherActivity activity = AppHost.launch().get();
        AppHost.run(2000);
        if (!code.isEmpty()) {
            // The user types the code into the activation card and taps the button.
            ((EditText) AppHost.byText(activity, "Aktivační kód")).setText(code);
            AppHost.byText(activity, "Aktivovat").performClick();
        }
        if ("server".equals(System.getProperty("mode"))) {
            // The server row is offered once the activation has been read.
            View serverRow = activity.choiceViews.get(ExitMode.EXIT_ALL_IPV4).row;
            for (int i = 0; i < 50 && !serverRow.isEnabled(); i++) {
                AppHost.run(100);
            }
            serverRow.performClick();
        }
        long started = System.currentTimeMillis();
        Long stopServerAfter = Long.getLong("stopServerAfter");
        long stopServerAt = stopServerAfter == null ? Long.MAX_VALUE : started + 1000L * stopServerAfter;
        long end = started + 1000L * Long.getLong("seconds", 10);
        String shown = "";
        do {
            if (System.currentTimeMillis() >= stopServerAt) {
                server.stop();
                stopServerAt = Long.MAX_VALUE;
                System.out.println((System.currentTimeMillis() - started) / 1000 + " s: the activation stand-in stopped");
            }
            AppHost.run(200);
            String state = activity.titleView.getText() + " · " + activity.statusView.getText();
            if (!state.equals(shown)) {
                System.out.println((System.currentTimeMillis() - started) / 1000 + " s: " + state);
                shown = state;
            }
        } while (System.currentTimeMillis() < end);

        System.out.println("=== screen ===");
        for (String text : AppHost.texts(activity)) {
            System.out.println(text);
        }
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View page = ((ViewGroup) content).getChildAt(0);
        page.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(page.getMeasuredWidth(), page.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF0B1220);
        page.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/start-screen.png ===");
        AppHost.stopService();
        server.stop();
    }
}
