package com.torrorex.calculythm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.torrorex.calculythm.db.Db_Main;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.ExchangeRateServer;

/** Starts MainActivity as the launcher does, with the exchange-rate stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ExchangeRateServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // The lifecycle library keeps its AndroidViewModelFactory, and so the first test's
        // Application and database file, in a static field.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Clearing the static makes the next factory bind to this test's Application.
        factory.set(null, null);
        // Port 0 lets the server take any free port.
        server = ExchangeRateServer.start(0);
        // Points exchange.rates.url at this test's server.
        System.setProperty("exchange.rates.url", server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test never started the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs what the app has posted so far before its database is closed beneath it.
        idle();
        closeDatabase();
        server.stop();
    }

    /** Drops the database singleton, which a late post of an earlier test may have opened. */
    private static void closeDatabase() {
        try {
            Field field = Db_Main.class.getDeclaredField("instance");
            field.setAccessible(true);
            Db_Main db = (Db_Main) field.get(null);
            if (db != null) {
                db.close();
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails every test, instead of leaking one test's database
            // into the next.
            throw new AssertionError(e);
        }
    }

    /** Starts the app; with termsAccepted the first-start flow is behind us and the calculator opens. */
    protected MainActivity start(boolean termsAccepted) {
        // The old database is closed before the new one is opened, so one Db_Main instance never
        // spans two tests.
        closeDatabase();
        // Bound to this test's app now, so a late post of an earlier test can't reopen the old one.
        Db_Main.getInstance(context());
        if (termsAccepted) {
            // commit() writes synchronously, so the activity built below already sees the
            // acceptance time.
            context().getSharedPreferences("SharedPrefs_Application_Key", Context.MODE_PRIVATE).edit()
                    .putLong("Terms_Accepted_Key", System.currentTimeMillis()).commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Lets one second of app time pass on the main looper, and background database work land. */
    protected static void idle() {
        // Ten rounds of 10 ms real sleep and 100 ms of looper time. The sleeps give background
        // threads time to post their results, which the looper then runs.
        for (int i = 0; i < 10; i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Recreates the activity, as a rotation does, and runs what it posts. */
    protected void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        // A 15 second real-time limit. Each round sleeps 20 ms and advances the looper 100 ms, and
        // a final idle() runs after the condition holds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        idle();
    }

    /** Runs a database query off the main thread, as the app's tasks do. */
    protected static <T> T background(java.util.concurrent.Callable<T> query) {
        try {
            // get() blocks until the query ends; any failure, including one thrown by the query
            // itself, becomes an AssertionError.
            return java.util.concurrent.Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the waiting loops end at their time limit instead of
            // hanging.
            Thread.currentThread().interrupt();
        }
    }

    /** The fragment now shown in the screen frame. */
    protected Fragment screen() {
        Fragment shown = null;
        // When more than one fragment is visible, the last one in the manager's list wins. With
        // none visible the result is null, and view() then throws NullPointerException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                shown = f;
            }
        }
        return shown;
    }

    protected <T extends View> T view(int id) {
        return screen().requireView().findViewById(id);
    }

    protected void tap(int id) {
        View v = view(id);
        // performClick() returns false for a view with no click listener; the message names the
        // view's resource.
        assertTrue("not clickable: " + v.getResources().getResourceEntryName(id), v.performClick());
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static boolean hasText(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
            return true;
        }
        // The search recurses through the children and needs an exact match of the whole text.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the row showing label, once the list has it. */
    protected static void pick(RecyclerView rv, String label) {
        waitUntil(label, () -> {
            for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                // Measuring and laying out at a fixed 1000 × 2000 binds the row's view holder
                // without a real window.
                rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 1000, 2000);
                RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(i);
                if (row != null && hasText(row.itemView, label)) {
                    // The click result is returned, so waitUntil keeps trying while the row is
                    // missing or doesn't take the click.
                    return row.itemView.performClick();
                }
            }
            return false;
        });
    }

    protected static View dialogView(int id) {
        // Reads from the most recently shown dialog, even one already dismissed. It fails with
        // NullPointerException when no dialog has been shown.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }
}
