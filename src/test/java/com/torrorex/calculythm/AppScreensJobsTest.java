/*
 * Drives the app's screens end to end on top of the helpers inherited from AppTestBase: start,
 * tap, view, idle, waitUntil, screen and dialogView. Each test launches the activity, moves
 * through screens with toolbar, menu and await, then checks views, SharedPreferences files, the
 * history database or Firestore documents. Dialogs are identified by a view that only they
 * contain, and delays are simulated by moving the main looper clock with later. Relaunch tears
 * down the current activity before starting a new one, so state that survives must come from
 * storage.
 */
package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torrorex.calculythm.converter.AboutFragment;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.converter.ConverterFragment;
import com.torrorex.calculythm.converter.SettingsFragment;
import com.torrorex.calculythm.converter.TermsFragment;
import com.torrorex.calculythm.converter.TermsFragment2;
import com.torrorex.calculythm.converter.TutorialFragment;
import com.torrorex.calculythm.db.Db_Main;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppScreensJobsTest extends AppTestBase {

    private static SharedPreferences prefs(String name) { return context().getSharedPreferences(name, Context.MODE_PRIVATE); }

    private static String str(int id) { return context().getString(id); }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    /**
     * Clicks the same view until it disables itself and returns the number of clicks. The cap of
     * 30 ends the loop for a button that never disables; such a button yields 30, which fails the
     * exact counts asserted below.
     */
    private int pressWhileEnabled(int id) {
        int n = 0;
        for (View v = view(id); v.isEnabled() && n < 30; n++) v.performClick();
        return n;
    }

    private void keys(int... ids) {
        for (int id : ids) tap(id);
    }

    private void toolbar(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private void await(Class<? extends Fragment> type) { waitUntil(type.getSimpleName(), () -> type.isInstance(screen())); }

    private void launch() {
        start(true);
        await(CalculatorFragment.class);
    }

    /**
     * The old controller is paused, stopped and destroyed first, so the next launch starts a fresh
     * activity.
     */
    private void relaunch() {
        controller.pause().stop().destroy();
        launch();
    }

    /**
     * Changes the connection state of the shadowed active network, which the app sees when it
     * checks connectivity.
     */
    private static void online(boolean on) {
        shadowOf(((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
                .setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Moves the main looper clock forward by the given seconds, which runs any tasks posted with
     * delays that fall due, then lets pending work settle.
     */
    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        idle();
    }

    /**
     * Only the most recent dialog is considered. It is returned only when it is showing and
     * contains a view with the given id, otherwise null, so callers can tell which dialog is up by
     * a view unique to it.
     */
    private static Dialog shown(int withId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(withId) != null ? d : null;
    }

    /**
     * Passing 0 only opens the main menu and leaves it showing; any other id clicks that menu
     * entry.
     */
    private void menu(int button) {
        toolbar(R.id.homeIV);
        waitUntil("main menu", () -> shown(R.id.shareButtonTV) != null);
        if (button != 0) {
            assertTrue(dialogView(button).performClick());
            idle();
        }
    }

    private void about() {
        launch();
        menu(R.id.aboutButtonTV);
        await(AboutFragment.class);
    }

    /**
     * Reads the document at collection / "1.0" / today's UTC date / current user's uid and returns
     * its fields.
     */
    private static Map<String, Object> firestore(String collection) {
        return FirebaseFirestore.getInstance().collection(collection).document("1.0").collection(LocalDate.now(ZoneOffset.UTC).toString())
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).get().getResult().getData();
    }

    @Test
    public void settingsStayInRangeApplyAfterOkAndSurviveRestart() {
        launch();
        toolbar(R.id.settingsIV);
        await(SettingsFragment.class);
        // Presses down until the button disables at the floor (5 presses), then up to the ceiling
        // (20), showing a range 20 steps wide.
        assertEquals(5, pressWhileEnabled(R.id.roundingCalcMinusButtonTV));
        assertEquals(20, pressWhileEnabled(R.id.roundingCalcPlusButtonTV));
        // 18 steps down from the top of that range leave the value 2 above the floor, matching
        // Round_Calc_Key=2 asserted below.
        for (int i = 0; i < 18; i++) view(R.id.roundingCalcMinusButtonTV).performClick();
        assertEquals(10, pressWhileEnabled(R.id.scientificHighPlusButtonTV));
        assertEquals(19, pressWhileEnabled(R.id.scientificHighMinusButtonTV));
        assertEquals(4, pressWhileEnabled(R.id.scientificLowPlusButtonTV));
        assertEquals(14, pressWhileEnabled(R.id.scientificLowMinusButtonTV));
        assertEquals(6, pressWhileEnabled(R.id.maxHistoryMinusButtonTV));
        assertEquals(14, pressWhileEnabled(R.id.maxHistoryPlusButtonTV));
        assertEquals(14, pressWhileEnabled(R.id.maxHistoryMinusButtonTV));
        // Two presses up from the scientific-high floor give Scientific_High_Key=3. Each other key
        // toggles a setting once. The preferences already hold these values before OK, while the
        // calculator only shows them after OK.
        keys(R.id.scientificHighPlusButtonTV, R.id.scientificHighPlusButtonTV, R.id.calcModeButtonTV, R.id.significanceButtonTV,
                R.id.decimalSeparatorButtonTV, R.id.keepScreenOnButtonTV, R.id.autoBracketsButtonTV);
        assertEquals("{AutoBrackets_Key=false, CalcMode_Key=GRAD_Key, Decimal_Separator_Key=true, Display_Significance_Key=true, "
                + "Keep_Screen_On_Key=true, Max_History_Changed_Key=true, Max_History_Setting_Key=5, Round_Calc_Key=2, "
                + "Scientific_High_Key=3, Scientific_Low_Key=15}", new java.util.TreeMap<>(prefs("SharedPrefs_Settings_Key").getAll()).toString());

        tap(R.id.okButtonTV);
        await(CalculatorFragment.class);
        assertEquals(str(R.string.settings_GRAD_text), text(activity.findViewById(R.id.radDegTV)));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(",", text(R.id.digitTV));
        // With the comma separator and two-digit rounding, 1,004 + 1 = 2,004 is expected to show
        // as "2,00", keeping the trailing zeros.
        keys(R.id.oneTV, R.id.digitTV, R.id.zeroTV, R.id.zeroTV, R.id.fourTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
        waitUntil("rounded, with zeroes", () -> text(R.id.activeCalcTV).equals("2,00"));
        keys(R.id.twoTV, R.id.zeroTV, R.id.zeroTV, R.id.zeroTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
        // 2000 + 1 = 2001 is expected in exponent form once Scientific_High_Key is 3.
        waitUntil("scientific result", () -> text(R.id.activeCalcTV).equals("2,0E3"));
        // Two earlier results plus these four make six history entries, one more than
        // Max_History_Setting_Key=5, so the database count must drop to 5.
        for (int i = 0; i < 4; i++) {
            keys(R.id.oneTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
            waitUntil("result", () -> text(R.id.activeCalcTV).equals("2"));
        }
        Db_Main db = Db_Main.getInstance(context());
        waitUntil("history trimmed to 5", () -> background(() -> db.getHistoryDao().getAllNow().length) == 5);
        tap(R.id.bracketsTV);
        // Picks the left bracket from the popup, leaving it unclosed. With AutoBrackets off, the
        // result key is expected to show the intro dialog instead of a result.
        shadowOf(activity.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.bracketLeftTV).performClick();
        keys(R.id.oneTV, R.id.plusTV, R.id.twoTV, R.id.resultTV);
        waitUntil("open bracket refused", () -> shown(R.id.introTV) != null);

        // Resetting both statics to other values means the check after relaunch passes only if
        // GRAD and the comma are read back from stored settings.
        MainActivity.setCalcMode("DEG_Key"); // a new process has no statics
        MainActivity.setDecimalSeparator(false);
        relaunch();
        assertEquals(str(R.string.settings_GRAD_text) + ",", text(activity.findViewById(R.id.radDegTV)) + text(R.id.digitTV));
    }

    @Test
    public void tutorialPagesWithDotsAndRegionInfo() {
        launch();
        menu(R.id.tutorialButtonTV);
        await(TutorialFragment.class);
        RecyclerView pages = view(R.id.tutorialRV);
        ViewGroup dots = view(R.id.dotsLL);
        int dark = context().getColor(R.color.textColor_grey_dark);
        // Page 0 is visited again last, so the check covers returning to the first page. Two
        // seconds of looper time let each smooth scroll finish before the dots are read.
        for (int page : new int[] {0, 1, 2, 0}) {
            pages.smoothScrollToPosition(page);
            later(2);
            for (int d = 0; d < 3; d++) assertEquals(d == page, ((TextView) dots.getChildAt(d)).getCurrentTextColor() == dark);
        }
        // Tapping the history label on the first page opens a dialog whose message is the history
        // help text.
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.historyLabelTV).performClick();
        idle();
        assertEquals(str(R.string.tut_info_main_history), text(dialogView(R.id.main_messageTV)));
    }

    /**
     * Builds one character per document button, V when visible and - otherwise, in the order
     * disclaimer, EULA, privacy policy, terms of use, subscription terms. For example, "-VV--"
     * means only the EULA and privacy policy are listed.
     */
    private String documentsListed() {
        tap(R.id.infoTermsTV);
        String listed = "";
        for (int id : new int[] {R.id.disclaimerButtonTV, R.id.eulaButtonTV, R.id.privacyPolicyButtonTV,
                R.id.termsOfUseButtonTV, R.id.subscriptionTermsButtonTV}) listed += view(id).getVisibility() == View.VISIBLE ? "V" : "-";
        return listed;
    }

    @Test
    public void acceptTermsListsAllThenUpdatedDocumentsAndStoresTime() {
        start(false);
        await(TermsFragment.class);
        assertEquals("VVVV-", documentsListed());
        tap(R.id.skipTutorialButtonTV);
        await(CalculatorFragment.class);
        SharedPreferences app = prefs("SharedPrefs_Application_Key");
        long accepted = app.getLong("Terms_Accepted_Key", 0);
        assertTrue(accepted > 0);

        // Marks the EULA and privacy policy as updated, so the next start must show the terms
        // screen again with just those two documents.
        app.edit().putString("Updated_Policies_Key", "eula privacy").commit();
        controller.pause().stop().destroy();
        start(false);
        await(TermsFragment.class);
        assertEquals(str(R.string.message_updated_terms), text(R.id.introTV));
        assertEquals("-VV--", documentsListed());
        tap(R.id.skipTutorialButtonTV);
        await(CalculatorFragment.class);
        assertTrue(app.getLong("Terms_Accepted_Key", 0) > accepted);
        // Acceptance must clear the updated list to an empty string and store a later acceptance
        // time than the first one.
        assertEquals("", app.getString("Updated_Policies_Key", null));
    }

    @Test
    public void documentViewerShowsDisclaimerAndOfflineLinkInfo() {
        about();
        tap(R.id.disclaimerButtonTV);
        await(TermsFragment2.class);
        assertEquals(View.VISIBLE, view(R.id.disclaimerTV).getVisibility());
        assertTrue(text(R.id.disclaimerTV).startsWith("Disclaimer"));
        tap(R.id.backButtonTV);
        await(AboutFragment.class);
        // Going offline before opening terms of use makes the viewer show the no-connection text
        // and the written-out link instead of the page.
        online(false);
        tap(R.id.termsOfUseButtonTV);
        await(TermsFragment2.class);
        assertEquals(View.VISIBLE, view(R.id.noConnectionTV).getVisibility());
        assertEquals(str(R.string.linkinfo_terms_of_use) + str(R.string.link_terms_of_use), text(R.id.weblinkInfoTV) + text(R.id.weblinkTV));
    }

    @Test
    public void documentStaysShownWhenOnlyAnImageOnItFails() {
        about();
        tap(R.id.termsOfUseButtonTV);
        await(TermsFragment2.class);
        WebView page = view(R.id.webView);
        // The proxy answers false to isForMainFrame and null to every other call, so the error
        // reads as a failed sub-resource such as an image.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        // The error is followed by the page-finished callback for the last loaded URL, so the
        // check sees the state after loading completes.
        shadowOf(page).getWebViewClient().onReceivedError(page, image, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, view(R.id.noConnectionTV).getVisibility());
    }

    @Test
    public void mainMenuOpensEachScreenAndSharesTheApp() {
        launch();
        int[] own = {R.id.calculatorButtonTV, R.id.settingsButtonTV, R.id.aboutButtonTV, R.id.tutorialButtonTV, R.id.convertersButtonTV};
        Class<?>[] opens = {SettingsFragment.class, AboutFragment.class, TutorialFragment.class, ConverterFragment.class, CalculatorFragment.class};
        for (int i = 0; i < own.length; i++) {
            // The modulo wraps the last entry to the first. Each round, the menu hides the current
            // screen's own button and shows the next one, and clicking it opens opens[i]:
            // calculator to settings, settings to about, and on until converters go back to the
            // calculator.
            int next = own[(i + 1) % own.length];
            menu(0);
            assertEquals(View.GONE, dialogView(own[i]).getVisibility());
            assertEquals(View.VISIBLE, dialogView(next).getVisibility());
            dialogView(next).performClick();
            await(opens[i].asSubclass(Fragment.class));
        }
        // Sharing is expected to start a chooser wrapping a send intent whose text carries the
        // store link for the app's package.
        menu(R.id.shareButtonTV);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.torrorex.calculythm"));
    }

    // also job 16: sign-in, remote-config defaults, the connection check at start
    @Test
    public void feedbackIsUploadedOrKeptOfflineUntilSignIn() {
        about();
        // Reads 2 from remote config without any fetch in this test, so it checks the value
        // available at start.
        assertEquals(2, FirebaseRemoteConfig.getInstance().getLong("free_tier_conv"));
        tap(R.id.feedbackButtonTV);
        EditText entry = (EditText) dialogView(R.id.feedbackET);
        // 600 characters are typed, but the counter shows "500/500", so the field keeps at most
        // 500.
        entry.setText(new String(new char[600]).replace('\0', 'x'));
        assertEquals("500/500", text(dialogView(R.id.numberCharTV)));
        entry.setText("Great app");
        dialogView(R.id.sendButtonTV).performClick();
        idle();
        assertEquals("Great app", firestore("Feedback").get("Feedback_1"));

        // Offline, sending is expected to keep the feedback and set Unsent_Feedback_Rating_Key
        // instead of uploading.
        online(false);
        tap(R.id.feedbackButtonTV);
        ((EditText) dialogView(R.id.feedbackET)).setText("Sent later");
        dialogView(R.id.sendButtonTV).performClick();
        idle();
        assertTrue(prefs("SharedPrefs_Application_Key").getBoolean("Unsent_Feedback_Rating_Key", false));
        relaunch();
        // After relaunch, the start-up connection check shows the warning with a try-again button.
        // Retrying online uploads the kept text to Delayed_reports as Feedback_2 and clears the
        // flag.
        waitUntil("network warning", () -> shown(R.id.tryAgainButtonTV) != null);
        online(true);
        dialogView(R.id.tryAgainButtonTV).performClick();
        waitUntil("delayed report", () -> firestore("Delayed_reports") != null);
        assertEquals("Sent later", firestore("Delayed_reports").get("Feedback_2"));
        assertTrue(!prefs("SharedPrefs_Application_Key").getBoolean("Unsent_Feedback_Rating_Key", true));
    }

    /**
     * Returns the dialog that shows the response to the chosen stars, or null when no such dialog
     * is showing. It first checks that OK stays disabled until a rating is set.
     */
    private Dialog rate(float stars) {
        tap(R.id.ratingButtonTV);
        Dialog intro = shown(R.id.ratingBar);
        assertTrue("OK waits for stars", !intro.findViewById(R.id.okButtonTV).isEnabled());
        ((RatingBar) intro.findViewById(R.id.ratingBar)).setRating(stars);
        intro.findViewById(R.id.okButtonTV).performClick();
        idle();
        return shown(R.id.responseTV);
    }

    @Test
    public void ratingPromptRespondsToLowMiddleHigh() {
        about();
        Dialog high = rate(5);
        assertEquals(str(R.string.rating_pos_response), text(high.findViewById(R.id.responseTV)));
        // The store button opens the store page for the app's package, and the five stars are
        // uploaded as Rating_1.
        high.findViewById(R.id.rateStoreButtonTV).performClick();
        idle();
        assertEquals("http://play.google.com/store/apps/details?id=com.torrorex.calculythm",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(5f, ((Number) firestore("Rating").get("Rating_1")).floatValue(), 0);

        Dialog middle = rate(3);
        assertEquals(str(R.string.rating_neutral_response), text(middle.findViewById(R.id.responseTV)));
        // After a middle rating the rating button opens no prompt. Clearing SharedPrefs_Rating_Key
        // below makes the prompt available again for the low rating.
        tap(R.id.ratingButtonTV);
        assertNull("none after unfavourable", shown(R.id.ratingBar));

        prefs("SharedPrefs_Rating_Key").edit().clear().commit();
        Dialog low = rate(1);
        assertEquals(str(R.string.rating_neg_response), text(low.findViewById(R.id.responseTV)));
    }

    @Test
    public void ratingPromptScheduleAndNoBannerText() {
        // 4 days in milliseconds: 4 × 24 × 3600 × 1000 = 345,600,000 ms, so both stored dates lie
        // more than 3 days back.
        long fourDaysAgo = System.currentTimeMillis() - 4L * 24 * 3600 * 1000;
        // A stored launch count of 3 makes the next launch the 4th and the relaunch after it the
        // 5th.
        prefs("SharedPrefs_Rating_Key").edit().putString("Last_Version_Key", "1.0").putInt("App_LaunchCount_Key", 3)
                .putLong("First_LaunchDate_Key", fourDaysAgo).putLong("Date_Last_Rating_Key", fourDaysAgo).commit();
        launch();
        later(10);
        assertNull("4th launch", shown(R.id.ratingBar));
        relaunch();
        // On the 5th launch the prompt appears only after 10 s of looper time, not at once.
        assertNull("before the 10 s wait", shown(R.id.ratingBar));
        later(10);
        assertNotNull("5th launch", shown(R.id.ratingBar));
        // Choosing remind means the following launch shows no prompt even after 10 s, since it
        // falls within 3 days of that choice.
        dialogView(R.id.remindButtonTV).performClick();
        relaunch();
        later(10);
        assertNull("within 3 days", shown(R.id.ratingBar));
        // The no-banner text opens the prompt at once, regardless of the launch schedule.
        tap(R.id.noBannerTV);
        assertNotNull("forced from the no-banner text", shown(R.id.ratingBar));
    }

    @Test
    public void recreatedActivityKeepsTheScreenShownBefore() {
        launch();
        toolbar(R.id.settingsIV);
        await(SettingsFragment.class);
        // Recreation must restore the same fragment type each time, including the document viewer
        // reached from the about screen.
        recreate();
        assertTrue(screen() instanceof SettingsFragment);
        activity.onBackPressed();
        menu(R.id.tutorialButtonTV);
        await(TutorialFragment.class);
        recreate();
        assertTrue(screen() instanceof TutorialFragment);
        activity.onBackPressed();
        menu(R.id.aboutButtonTV);
        await(AboutFragment.class);
        tap(R.id.disclaimerButtonTV);
        await(TermsFragment2.class);
        recreate();
        assertTrue(screen() instanceof TermsFragment2);
    }

    @Test
    public void backPopsToTheCalculatorThenLeavesTheApp() {
        launch();
        toolbar(R.id.settingsIV);
        await(SettingsFragment.class);
        activity.onBackPressed();
        await(CalculatorFragment.class);
        // The first back press returns from settings to the calculator without finishing the
        // activity; the second, from the calculator, finishes it.
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
