package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torrorex.calculythm.converter.AboutFragment;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.converter.ConverterFragment;
import com.torrorex.calculythm.converter.SettingsFragment;
import com.torrorex.calculythm.converter.TermsFragment;
import com.torrorex.calculythm.converter.TermsFragment2;
import com.torrorex.calculythm.converter.TutorialFragment;
import com.torrorex.calculythm.db.Db_Main;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AppScreensJobsTest extends AppTestBase {

    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String str(int id) {
        return context().getString(id);
    }

    /** Presses a button as long as it is enabled, as a user can; returns the presses. */
    private int pressWhileEnabled(int id) {
        View v = view(id);
        int n = 0;
        while (v.isEnabled() && n < 30) {
            v.performClick();
            n++;
        }
        return n;
    }

    private void press(int id, int times) {
        for (int i = 0; i < times; i++) {
            assertTrue(view(id).isEnabled());
            view(id).performClick();
        }
    }

    private void toolbar(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private void keys(int... ids) {
        for (int id : ids) {
            tap(id);
        }
    }

    private String display() {
        return text(R.id.activeCalcTV);
    }

    private void openCalculator() {
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
    }

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    private void relaunch() {
        controller.pause().stop().destroy();
        start(true);
        openCalculator();
    }

    private static android.app.Dialog shownDialog(int withId) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(withId) != null ? d : null;
    }

    private void menu(int button) {
        toolbar(R.id.homeIV);
        waitUntil("main menu", () -> shownDialog(R.id.shareButtonTV) != null);
        if (button != 0) {
            assertTrue(dialogView(button).performClick());
            idle();
        }
    }

    private static void later(int seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
        idle();
    }

    private static java.util.Map<String, Object> firestore(String collection, String uid) {
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Calendar.getInstance(
                java.util.TimeZone.getTimeZone("UTC")).getTime());
        return com.google.firebase.firestore.FirebaseFirestore.getInstance().collection(collection).document("1.0")
                .collection(day).document(uid).get().getResult().getData();
    }

    private static String uid() {
        return com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void settingsChangeWithinRangeApplyAfterOkAndSurviveRestart() {
        start(true);
        openCalculator();
        toolbar(R.id.settingsIV);
        waitUntil("settings", () -> screen() instanceof SettingsFragment);

        assertEquals(5, pressWhileEnabled(R.id.roundingCalcMinusButtonTV));
        assertEquals("0", text(R.id.roundingCalcValueTV));
        assertEquals(20, pressWhileEnabled(R.id.roundingCalcPlusButtonTV));
        assertEquals("20", text(R.id.roundingCalcValueTV));
        press(R.id.roundingCalcMinusButtonTV, 18);
        assertEquals(10, pressWhileEnabled(R.id.scientificHighPlusButtonTV));
        assertEquals("1E20", text(R.id.scientificHighValueTV));
        assertEquals(19, pressWhileEnabled(R.id.scientificHighMinusButtonTV));
        press(R.id.scientificHighPlusButtonTV, 2);
        assertEquals(4, pressWhileEnabled(R.id.scientificLowPlusButtonTV));
        assertEquals("1E-1", text(R.id.scientificLowValueTV));
        assertEquals(14, pressWhileEnabled(R.id.scientificLowMinusButtonTV));
        assertEquals("1E-15", text(R.id.scientificLowValueTV));
        assertEquals(6, pressWhileEnabled(R.id.maxHistoryMinusButtonTV));
        assertEquals(14, pressWhileEnabled(R.id.maxHistoryPlusButtonTV));
        assertEquals("75", text(R.id.maxHistoryValueTV));
        press(R.id.maxHistoryMinusButtonTV, 14);
        for (int id : new int[] {R.id.calcModeButtonTV, R.id.significanceButtonTV, R.id.decimalSeparatorButtonTV,
                R.id.keepScreenOnButtonTV, R.id.autoBracketsButtonTV}) {
            tap(id);
        }
        assertEquals(str(R.string.settings_GRAD_text), text(R.id.calcModeValueTV));
        assertEquals(View.VISIBLE, view(R.id.applyChangesInfoTV).getVisibility());
        SharedPreferences s = prefs("SharedPrefs_Settings_Key");
        assertEquals(2, s.getInt("Round_Calc_Key", -1));
        assertEquals(3, s.getInt("Scientific_High_Key", -1));
        assertEquals(15, s.getInt("Scientific_Low_Key", -1));
        assertEquals(5, s.getInt("Max_History_Setting_Key", -1));
        assertEquals("GRAD_Key", s.getString("CalcMode_Key", ""));
        assertTrue(s.getBoolean("Display_Significance_Key", false) && s.getBoolean("Decimal_Separator_Key", false)
                && s.getBoolean("Keep_Screen_On_Key", false) && !s.getBoolean("AutoBrackets_Key", true));

        tap(R.id.okButtonTV);
        openCalculator();
        assertEquals(str(R.string.settings_GRAD_text), ((TextView) activity.findViewById(R.id.radDegTV)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(",", text(R.id.digitTV));
        keys(R.id.oneTV, R.id.digitTV, R.id.zeroTV, R.id.zeroTV, R.id.fourTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
        waitUntil("rounded result", () -> display().equals("2,00"));
        keys(R.id.twoTV, R.id.zeroTV, R.id.zeroTV, R.id.zeroTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
        waitUntil("scientific result", () -> display().equals("2,0E3"));
        for (int i = 0; i < 4; i++) {
            keys(R.id.oneTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
            waitUntil("result", () -> display().equals("2"));
        }
        Db_Main db = Db_Main.getInstance(context());
        waitUntil("history trimmed to 5", () -> background(() -> db.getVariableDao().getAllNow().length) == 5);
        tap(R.id.bracketsTV);
        View left = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.bracketLeftTV);
        left.performClick();
        keys(R.id.oneTV, R.id.plusTV, R.id.twoTV, R.id.resultTV);
        waitUntil("bracket error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // a restart (statics gone) reads the saved settings
        controller.pause().stop().destroy();
        MainActivity.setCalcMode("DEG_Key");
        MainActivity.setRoundCalc(5);
        MainActivity.setDecimalSeparator(false);
        start(true);
        openCalculator();
        assertEquals(str(R.string.settings_GRAD_text), ((TextView) activity.findViewById(R.id.radDegTV)).getText().toString());
        assertEquals(",", text(R.id.digitTV));
        toolbar(R.id.settingsIV);
        waitUntil("settings", () -> screen() instanceof SettingsFragment);
        assertEquals("2", text(R.id.roundingCalcValueTV));
        assertEquals(str(R.string.settings_comma_text), text(R.id.decimalSeparatorValueTV));
    }

    @Test
    public void tutorialPagesThroughWithDotsAndRegionsOpenInfo() {
        start(true);
        openCalculator();
        menu(R.id.tutorialButtonTV);
        waitUntil("tutorial", () -> screen() instanceof TutorialFragment);
        RecyclerView pages = view(R.id.tutorialRV);
        android.view.ViewGroup dots = view(R.id.dotsLL);
        assertEquals(3, dots.getChildCount());
        int dark = context().getColor(R.color.textColor_grey_dark);
        for (int page = 0; page < 3; page++) {
            pages.smoothScrollToPosition(page);
            later(2);
            for (int d = 0; d < 3; d++) {
                assertEquals("page " + page + " dot " + d, d == page,
                        ((TextView) dots.getChildAt(d)).getCurrentTextColor() == dark);
            }
        }
        pages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.calcSettingsLL).performClick();
        idle();
        assertEquals(str(R.string.tut_info_main_calc_settings), ((TextView) dialogView(R.id.main_messageTV)).getText().toString());
        pages.smoothScrollToPosition(0);
        later(2);
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.historyLabelTV).performClick();
        idle();
        assertEquals(str(R.string.tut_info_main_history), ((TextView) dialogView(R.id.main_messageTV)).getText().toString());
    }

    @Test
    public void firstStartTermsListAllButSubscriptionAndViewerShowsDocuments() {
        start(false);
        waitUntil("accept-terms screen", () -> screen() instanceof TermsFragment);
        tap(R.id.infoTermsTV);
        for (int id : new int[] {R.id.disclaimerButtonTV, R.id.eulaButtonTV, R.id.privacyPolicyButtonTV, R.id.termsOfUseButtonTV}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.subscriptionTermsButtonTV).getVisibility());
        tap(R.id.disclaimerButtonTV);
        waitUntil("document viewer", () -> screen() instanceof TermsFragment2);
        assertEquals(View.VISIBLE, view(R.id.disclaimerTV).getVisibility());
        assertTrue(text(R.id.disclaimerTV).startsWith("Disclaimer"));
        tap(R.id.backButtonTV);
        waitUntil("accept-terms screen", () -> screen() instanceof TermsFragment);
        online(false);
        tap(R.id.termsOfUseButtonTV);
        waitUntil("document viewer", () -> screen() instanceof TermsFragment2);
        assertEquals(View.VISIBLE, view(R.id.noConnectionTV).getVisibility());
        assertEquals(str(R.string.linkinfo_terms_of_use), text(R.id.weblinkInfoTV));
        assertEquals(str(R.string.link_terms_of_use), text(R.id.weblinkTV));
        assertEquals(View.GONE, view(R.id.webView).getVisibility());
        online(true);
        tap(R.id.backButtonTV);
        waitUntil("accept-terms screen", () -> screen() instanceof TermsFragment);
        tap(R.id.skipTutorialButtonTV);
        openCalculator();
        assertTrue(prefs("SharedPrefs_Application_Key").getLong("Terms_Accepted_Key", 0) > 0);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void updatedPoliciesShowOnlyTheNamedDocumentsAndContinueStoresTheTime() {
        prefs("SharedPrefs_Application_Key").edit().putLong("Terms_Accepted_Key", 1000)
                .putString("Updated_Policies_Key", "eula privacy").commit();
        start(false);
        waitUntil("accept-terms screen", () -> screen() instanceof TermsFragment);
        assertEquals(str(R.string.message_updated_terms), text(R.id.introTV));
        assertEquals(View.GONE, view(R.id.viewTutorialButtonTV).getVisibility());
        tap(R.id.infoTermsTV);
        for (int id : new int[] {R.id.disclaimerButtonTV, R.id.eulaButtonTV, R.id.privacyPolicyButtonTV,
                R.id.termsOfUseButtonTV, R.id.subscriptionTermsButtonTV}) {
            boolean named = id == R.id.eulaButtonTV || id == R.id.privacyPolicyButtonTV;
            assertEquals(named ? View.VISIBLE : View.GONE, view(id).getVisibility());
        }
        assertEquals(str(R.string.continue_text), text(R.id.skipTutorialButtonTV));
        tap(R.id.skipTutorialButtonTV);
        openCalculator();
        assertTrue(prefs("SharedPrefs_Application_Key").getLong("Terms_Accepted_Key", 0) > 1000);
        assertEquals("", prefs("SharedPrefs_Application_Key").getString("Updated_Policies_Key", null));
    }

    @Test
    public void mainMenuOpensEachScreenHidingItsOwnAndSharesTheApp() {
        start(true);
        openCalculator();
        int[] own = {R.id.calculatorButtonTV, R.id.settingsButtonTV, R.id.aboutButtonTV, R.id.tutorialButtonTV, R.id.convertersButtonTV};
        Class<?>[] screens = {SettingsFragment.class, AboutFragment.class, TutorialFragment.class, ConverterFragment.class, CalculatorFragment.class};
        for (int i = 0; i < own.length; i++) {
            int next = own[(i + 1) % own.length];
            menu(0);
            assertEquals(View.GONE, dialogView(own[i]).getVisibility());
            assertEquals(View.VISIBLE, dialogView(next).getVisibility());
            dialogView(next).performClick();
            Class<?> expected = screens[i];
            waitUntil(expected.getSimpleName(), () -> expected.isInstance(screen()));
        }
        menu(R.id.shareButtonTV);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.torrorex.calculythm"));
    }

    @Test
    public void aboutFeedbackIsUploadedOrKeptOfflineAndSentAtNextSignIn() {
        start(true);
        openCalculator();
        assertEquals(2, com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("free_tier_conv"));
        assertEquals(35, com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("max_history_items"));
        menu(R.id.aboutButtonTV);
        waitUntil("about", () -> screen() instanceof AboutFragment);
        tap(R.id.feedbackButtonTV);
        EditText entry = (EditText) dialogView(R.id.feedbackET);
        entry.setText(new String(new char[600]).replace('\0', 'x'));
        assertEquals(500, entry.getText().length());
        assertEquals("500/500", ((TextView) dialogView(R.id.numberCharTV)).getText().toString());
        entry.setText("Great app");
        assertEquals("9/500", ((TextView) dialogView(R.id.numberCharTV)).getText().toString());
        dialogView(R.id.sendButtonTV).performClick();
        idle();
        assertEquals("Great app", firestore("Feedback", uid()).get("Feedback_1"));

        online(false);
        tap(R.id.feedbackButtonTV);
        ((EditText) dialogView(R.id.feedbackET)).setText("Sent later");
        dialogView(R.id.sendButtonTV).performClick();
        idle();
        assertTrue(prefs("SharedPrefs_Application_Key").getBoolean("Unsent_Feedback_Rating_Key", false));
        controller.pause().stop().destroy();
        start(true);
        waitUntil("network warning", () -> shownDialog(R.id.tryAgainButtonTV) != null);
        online(true);
        dialogView(R.id.tryAgainButtonTV).performClick();
        later(11);
        waitUntil("delayed report", () -> firestore("Delayed_reports", uid()) != null);
        assertEquals("Sent later", firestore("Delayed_reports", uid()).get("Feedback_2"));
        assertTrue(!prefs("SharedPrefs_Application_Key").getBoolean("Unsent_Feedback_Rating_Key", true));
    }

    private android.app.Dialog rate(float stars) {
        tap(R.id.ratingButtonTV);
        android.app.Dialog intro = shownDialog(R.id.ratingBar);
        assertNotNull("star dialog", intro);
        assertTrue(!intro.findViewById(R.id.okButtonTV).isEnabled());
        ((android.widget.RatingBar) intro.findViewById(R.id.ratingBar)).setRating(stars);
        intro.findViewById(R.id.okButtonTV).performClick();
        idle();
        android.app.Dialog response = shownDialog(R.id.responseTV);
        assertNotNull("response dialog", response);
        return response;
    }

    private static String textIn(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void ratingPromptRespondsToLowMiddleAndHighRatings() {
        start(true);
        openCalculator();
        menu(R.id.aboutButtonTV);
        waitUntil("about", () -> screen() instanceof AboutFragment);
        android.app.Dialog high = rate(5);
        assertEquals(str(R.string.rating_pos_response), textIn(high, R.id.responseTV));
        assertEquals(View.VISIBLE, high.findViewById(R.id.toStoreLL).getVisibility());
        high.findViewById(R.id.rateStoreButtonTV).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.torrorex.calculythm", store.getDataString());
        assertEquals(5f, ((Number) firestore("Rating", uid()).get("Rating_1")).floatValue(), 0);

        android.app.Dialog middle = rate(3);
        assertEquals(str(R.string.rating_neutral_response), textIn(middle, R.id.responseTV));
        assertEquals(View.GONE, middle.findViewById(R.id.toStoreLL).getVisibility());
        assertTrue(!middle.findViewById(R.id.sendButtonTV).isEnabled());
        ((EditText) middle.findViewById(R.id.feedbackET)).setText("More units");
        assertEquals("10/500", textIn(middle, R.id.numberCharTV));
        middle.findViewById(R.id.sendButtonTV).performClick();
        idle();
        assertEquals("More units", firestore("Feedback", uid()).get("Feedback_1"));
        tap(R.id.ratingButtonTV);
        assertNull("no prompt after an unfavourable rating", shownDialog(R.id.ratingBar));

        prefs("SharedPrefs_Rating_Key").edit().clear().commit();
        android.app.Dialog low = rate(1);
        assertEquals(str(R.string.rating_neg_response), textIn(low, R.id.responseTV));
        assertEquals(View.VISIBLE, low.findViewById(R.id.onlyFeedbackLL).getVisibility());
    }

    @Test
    public void ratingPromptWaitsForFiveLaunchesAndItsDelayAndNoBannerForcesIt() {
        long fourDaysAgo = System.currentTimeMillis() - 4L * 24 * 3600 * 1000;
        prefs("SharedPrefs_Rating_Key").edit().putString("Last_Version_Key", "1.0").putInt("App_LaunchCount_Key", 3)
                .putLong("First_LaunchDate_Key", fourDaysAgo).putLong("Date_Last_Rating_Key", fourDaysAgo).commit();
        start(true);
        openCalculator();
        later(10);
        assertNull("4th launch", shownDialog(R.id.ratingBar));
        relaunch();
        assertNull("before the 10 s wait", shownDialog(R.id.ratingBar));
        later(10);
        assertNotNull("5th launch", shownDialog(R.id.ratingBar));
        dialogView(R.id.remindButtonTV).performClick();
        relaunch();
        later(10);
        assertNull("within 3 days of the last prompt", shownDialog(R.id.ratingBar));
        tap(R.id.noBannerTV);
        assertNotNull("forced from the no-banner text", shownDialog(R.id.ratingBar));
    }
}
