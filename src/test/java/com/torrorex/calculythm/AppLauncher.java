/*
 * Runs MainActivity once under Robolectric against a local ExchangeRateServer, whose URL reaches
 * the app through the exchange.rates.url system property. That property must therefore be set
 * before the activity is built. The main method runs the launch test through JUnit; the test
 * advances the main looper, then hands the window's decor view to dump and to a bitmap render.
 */
package com.torrorex.calculythm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import stubs.ExchangeRateServer;

/**
 * Starts the app under Robolectric as the launcher would, outside the normal suite (Surefire's
 * default includes skip this name): mvn test -Dtest=AppLauncher
 * It serves the exchange rates from the stand-in server, builds MainActivity, runs the main looper
 * for ten seconds of app time, prints the visible view tree with its texts and
 * writes a screenshot (launch.png, or -Dlaunch.shot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Sets robolectric.usePreinstrumentedJars to false only when the caller gave no value. It then
     * prints each failure's stack trace and exits with 0 on success or 1 on any failure.
     */
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = JUnitCore.runClasses(AppLauncher.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        ExchangeRateServer server = ExchangeRateServer.start(0);
        System.setProperty("exchange.rates.url", server.getUrl());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 100 rounds of 50 ms real sleep and 100 ms of looper time give 10 s of app time in about
        // 5 s of wall time. The sleeps let work on other threads progress while the looper clock
        // moves ahead.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        dump(decor, "");
        // The bitmap takes the decor view's laid-out width and height, so it is created only after
        // the looper has run.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("launch.shot", "launch.png"));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot -> " + out.getAbsolutePath());
        server.stop();
    }

    /**
     * A hidden view is skipped together with its whole subtree. Each depth adds two spaces, views
     * with an id get "#" plus their resource entry name, and text views get their text in quotes.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
