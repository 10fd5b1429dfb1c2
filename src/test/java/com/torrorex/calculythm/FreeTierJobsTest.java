/*
 * Tests the limits on free conversions, exchange-rate conversions and locked saved items, and the
 * dialog that offers rewarded ads to lift them. Each test starts the app without its database,
 * drives the screens by taps, and reads the counters and expiry times that MainActivity exposes
 * statically. Time moves only through the shadow system clock, which advance sets before idling,
 * so windows and ad access can be stepped to exact boundaries. Ads come from RewardedAd's
 * armNextAd calls; with none armed the dialog finds no ad and its watch buttons stay disabled.
 */
package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.converter.ConverterFragment;
import com.torrorex.calculythm.converter.ExchangeRatesFragment;
import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.editor.RewardedAdManager;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** The free tier, the unlock dialog and rewarded ads. App code is instrumented so its clock is the looper's. */
@Config(instrumentedPackages = "com.torrorex.calculythm")
public class FreeTierJobsTest extends AppTestBase {

    /**
     * These are the watch-button texts when one item is locked: 1, 3 and 6 hours for 1, 2 and 3
     * ads. Two locked items get shorter offers, as the variable test shows.
     */
    private static final String[] HOURS_1_3_6 = {"Watch 1 ad for 1 hour of access",
            "Watch 2 ads for 3 hours of access", "Watch 3 ads for 6 hours of access"};

    /** Text of a visible view in the latest dialog, null when hidden. */
    private static String dtext(int id) {
        // The cast assumes the id names a TextView; assertNull on the result checks that a label
        // is hidden.
        View v = dialogView(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private static void tapDialog(int id) {
        // performClick returns false when no click listener is set, so the assert fails on a
        // button that does nothing; idle then lets the click's follow-up work run.
        assertTrue(dialogView(id).performClick());
        idle();
    }

    /** True while the latest dialog is showing and holds the given view. */
    private static boolean showing(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checking for the view id tells apart the main menu, the unlock dialog and the
        // ad-finished popup, since each holds its own views.
        return d != null && d.isShowing() && d.findViewById(id) != null;
    }

    private static void advance(Duration d) {
        // The idle after moving the clock lets work that waited for the new time run before the
        // test checks the screen.
        ShadowSystemClock.advanceBy(d);
        idle();
    }

    private void startApp() {
        // The app's database is removed before start, so no rows are left over from earlier tests
        // in the same JVM.
        context().deleteDatabase("Database_Main");
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // Waits until the remote-config defaults are loaded, checked by single_item_1ad reading
        // 60, so no test reaches an unlock dialog before them.
        waitUntil("remote-config defaults", () -> FirebaseRemoteConfig.getInstance().getLong("single_item_1ad") == 60);
    }

    private void menu(int button) {
        // homeIV opens the main menu dialog; the wait lasts until that dialog holds the requested
        // button.
        activity.findViewById(R.id.homeIV).performClick();
        waitUntil("main menu", () -> showing(button));
        tapDialog(button);
    }

    private void openConverter() {
        menu(R.id.convertersButtonTV);
        waitUntil("converter", () -> screen() instanceof ConverterFragment);
        // The category list opens in a dialog while the unit lists sit on the converter screen,
        // hence dialogView for one and view for the others.
        tap(R.id.initialCategoryButtonTV);
        pick((RecyclerView) dialogView(R.id.categoriesRV), "Length");
        pick(view(R.id.fromUnitRV), "Kilometre");
        pick(view(R.id.toUnitRV), "Metre");
    }

    /** Converts a one-digit number of km; true when its metres are shown. */
    private boolean convert(int key, String metres) {
        // Clear comes first so each call converts only its own digit: oneTV then "=" turns 1 km
        // into "1000".
        tap(R.id.clearTV);
        tap(key);
        tap(R.id.resultTV);
        // A conversion blocked by the free tier leaves toUnitTV without the expected metres, so
        // false means the unlock dialog took over.
        return text(R.id.toUnitTV).equals(metres);
    }

    /** On the calculator: multiplies the shown value by a km-to-m conversion and taps "=". */
    private void calculateWithConversion() {
        // The inserted km-to-m conversion acts as the factor 1000: 5 × it gives 5000, and 5000 ×
        // it gives 5000000, as the tests below expect.
        tap(R.id.multiplyTV);
        tap(R.id.insertIV);
        tapDialog(R.id.convertersButtonTV);
        pick((RecyclerView) dialogView(R.id.categoriesRV), "Length");
        pick((RecyclerView) dialogView(R.id.fromUnitRV), "Kilometre");
        pick((RecyclerView) dialogView(R.id.toUnitRV), "Metre");
        tapDialog(R.id.insertButtonTV);
        tap(R.id.resultTV);
    }

    private static void assertWatchButtons(String[] texts, boolean enabled) {
        int[] ids = {R.id.watchAd1TV, R.id.watchAd2TV, R.id.watchAd3TV};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], dtext(ids[i]));
            assertEquals(enabled, dialogView(ids[i]).isEnabled());
            // Enabled and disabled buttons must each show their own text colour, so the look is
            // checked along with the enabled flag.
            assertEquals(enabled ? 0xFF1565C0 : 0xFF8A8A8A, ((TextView) dialogView(ids[i])).getCurrentTextColor());
        }
    }

    @Test
    public void twoConversionsPerWindowAreFreeAndTheCountResetsAtTheNextBoundaryNotBefore() {
        startApp();
        openConverter();
        // The first element of getAdAccessWindow is used as the time the current free window ends
        // and the count resets.
        long boundary = RewardedAdManager.getAdAccessWindow(activity)[0];
        // Two conversions are free per window: 1 km and 2 km convert, while the third (3 km) does
        // not and brings up the unlock dialog.
        assertTrue(convert(R.id.oneTV, "1000"));
        assertTrue(convert(R.id.twoTV, "2000"));
        assertFalse(convert(R.id.threeTV, "3000"));
        assertTrue(showing(R.id.getAccessTV));
        tapDialog(R.id.cancelButtonTV);

        // Moves the clock to one minute before the boundary: with now at t it advances boundary −
        // 60000 − t ms, and the third conversion must still be blocked there.
        advance(Duration.ofMillis(boundary - 60000 - ShadowSystem.currentTimeMillis()));
        assertFalse(convert(R.id.threeTV, "3000"));
        assertTrue(showing(R.id.getAccessTV));
        tapDialog(R.id.cancelButtonTV);

        // One more minute lands exactly on the boundary and resets the count. The 3 km conversion
        // runs, one free conversion is left, and the next window ends 12 hours later, at boundary
        // + 43200000 ms.
        advance(Duration.ofMinutes(1));
        assertTrue(convert(R.id.threeTV, "3000"));
        assertEquals(1, MainActivity.getConvLeft());
        assertEquals(boundary + 12 * 3600000L, MainActivity.getExpiryConv());
    }

    @Test
    public void thirdExchangeConversionOpensTheUnlockDialogAndWithNoFillNothingUnlocks() {
        startApp();
        // Opens the exchange-rate screen through the activity's record-saved callback instead of
        // through the menu.
        activity.onRecordSaved("fragment_Exch_Rate_key", "Add_Fragment", "", true);
        waitUntil("exchange rates", () -> screen() instanceof ExchangeRatesFragment);
        pick(view(R.id.fromUnitRV), "EUR");
        pick(view(R.id.toUnitRV), "USD");
        tap(R.id.oneTV);
        // Both "=" taps on 1 EUR count as free exchange conversions and show a dollar amount
        // starting "$ 1.1".
        for (int i = 0; i < 2; i++) {
            tap(R.id.resultTV);
            assertTrue(text(R.id.toUnitTV).startsWith("$ 1.1"));
        }
        // The third conversion, 2 EUR, goes past the free tier. No ad is armed, so the dialog
        // shows its loading text, all watch buttons are disabled and only the exchange labels are
        // visible.
        tap(R.id.clearTV);
        tap(R.id.twoTV);
        tap(R.id.resultTV);
        assertTrue(showing(R.id.getAccessTV));
        assertEquals(activity.getString(R.string.get_unl1_exch), dtext(R.id.getAccessTV));
        assertEquals("This calculation includes 1 conversion.", dtext(R.id.exchRequestTV));
        assertEquals("0 free conversions left", dtext(R.id.exchLeftTV));
        assertNull(dtext(R.id.convLabelTV));
        assertNull(dtext(R.id.calcLabelTV));
        assertNull(dtext(R.id.varLabelTV));
        assertWatchButtons(HOURS_1_3_6, false);
        assertTrue(showing(R.id.loadingTV));
        tapDialog(R.id.cancelButtonTV);

        // Cancelling unlocks nothing: no exchange conversions are left, the exchange expiry equals
        // the window boundary, no ads are collected and no "$ 2" result appears.
        assertEquals(0, MainActivity.getExchLeft());
        long boundary = RewardedAdManager.getAdAccessWindow(activity)[0];
        assertEquals(boundary, MainActivity.getExpiryExch());
        assertEquals(0, MainActivity.getCollected());
        assertFalse(text(R.id.toUnitTV).startsWith("$ 2"));

        // At the boundary the count resets, so the same "=" now shows "$ 2…" and leaves one free
        // exchange conversion.
        advance(Duration.ofMillis(boundary - ShadowSystem.currentTimeMillis()));
        tap(R.id.resultTV);
        assertTrue(text(R.id.toUnitTV).startsWith("$ 2"));
        assertEquals(1, MainActivity.getExchLeft());
    }

    @Test
    public void watchedAdUnlocksConversionsForItsMinutesAndAnAdClosedEarlyPaysNothing() {
        startApp();
        openConverter();
        convert(R.id.oneTV, "1000");
        convert(R.id.twoTV, "2000");
        // Arms one ad that pays its reward, so the watch buttons are enabled and watchAd1TV below
        // completes.
        RewardedAd.armNextAd("Creds", 10);
        assertFalse(convert(R.id.threeTV, "3000"));
        assertWatchButtons(HOURS_1_3_6, true);
        long now = ShadowSystem.currentTimeMillis();
        tapDialog(R.id.watchAd1TV);
        assertTrue(showing(R.id.introTV));
        assertEquals("Thank you for watching the ad.", dtext(R.id.introTV));
        assertEquals("Access is unlocked for 1 hour.", dtext(R.id.messageTV));
        assertEquals(0, MainActivity.getCollected());
        // One watched ad gives an hour from the tap, within a 2 s tolerance. The ad counter
        // returns to 0 once access is granted, and the conversion allowance jumps above 1000.
        assertEquals(now + 3600000L, MainActivity.getExpiryConv(), 2000);
        assertTrue(MainActivity.getConvLeft() > 1000);
        tapDialog(R.id.okButtonTV);
        // Closing the popup runs the conversion that was blocked, so 3000 appears without another
        // "=" tap.
        assertEquals("3000", text(R.id.toUnitTV));
        assertTrue(convert(R.id.fourTV, "4000"));

        // After 61 minutes the hour of access has run out, so the 5 km conversion is blocked again
        // with no free ones left.
        advance(Duration.ofMinutes(61));
        // This ad closes before its reward: nothing is collected, nothing is unlocked, and the
        // dialog still asks for one more ad.
        RewardedAd.armNextAdClosedBeforeReward();
        assertFalse(convert(R.id.fiveTV, "5000"));
        assertEquals("0 free conversions left", dtext(R.id.convLeftTV));
        tapDialog(R.id.watchAd1TV);
        assertEquals(0, MainActivity.getCollected());
        assertEquals(0, MainActivity.getConvLeft());
        assertEquals("1 more ad to watch", dtext(R.id.remainingTV));
        tapDialog(R.id.cancelButtonTV);
        assertFalse(text(R.id.toUnitTV).equals("5000"));
    }

    @Test
    public void calculationWithAConversionPastTheFreeTierRunsAfterTwoAdsAndThenForTheirMinutes() {
        startApp();
        openConverter();
        convert(R.id.oneTV, "1000");
        convert(R.id.twoTV, "2000");
        menu(R.id.calculatorButtonTV);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // Two rewarded ads are armed, one for each ad the 3-hour button needs.
        RewardedAd.armNextAd("Creds", 10);
        RewardedAd.armNextAd("Creds", 10);
        // The calculation is 5 × km-to-m; its conversion is the third of the window, so the unlock
        // dialog opens on "=".
        tap(R.id.fiveTV);
        calculateWithConversion();
        assertEquals(activity.getString(R.string.get_unl1_conv), dtext(R.id.getAccessTV));
        assertEquals("This calculation includes 1 conversion.", dtext(R.id.convRequestTV));

        dialogView(R.id.watchAd2TV).performClick();
        // Only the main looper is idled here, so the state after the first ad can be seen: one ad
        // collected and one more to watch. The full idle that follows completes the second ad.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainActivity.getCollected());
        assertEquals("1 more ad to watch", dtext(R.id.remainingTV));
        idle();
        assertEquals("Access is unlocked for 3 hours.", dtext(R.id.messageTV));
        // After the second ad the counter resets to 0 and the popup reports 3 hours.
        assertEquals(0, MainActivity.getCollected());
        assertTrue(MainActivity.getConvLeft() > 1000);
        tapDialog(R.id.okButtonTV);
        // Closing the popup runs the blocked calculation: 5 km in metres, 5000.
        waitUntil("5 km in m", () -> text(R.id.activeCalcTV).equals("5000"));

        // Within the unlocked hours a second conversion goes through with no dialog: 5000 × 1000 =
        // 5000000.
        calculateWithConversion();
        waitUntil("5000 km in m", () -> text(R.id.activeCalcTV).equals("5000000"));
    }

    @Test
    public void lockedVariableAndConversionAskForTwoItemsAndOneAdUnlocksBothForItsMinutes() {
        startApp();
        Db_Main db = Db_Main.getInstance(context());
        // Ten variables fill the free tier, so the next one saved, v11, is locked.
        for (int i = 1; i <= 10; i++) {
            String name = "v" + i;
            background(() -> db.getVariableDao().insert(new VariableEntity(name, "1")));
        }
        openConverter();
        convert(R.id.oneTV, "1000");
        convert(R.id.twoTV, "2000");
        menu(R.id.calculatorButtonTV);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // 2 × 3 = 6 is saved from the result as v11 and then inserted by value into a new
        // calculation.
        tap(R.id.twoTV);
        tap(R.id.multiplyTV);
        tap(R.id.threeTV);
        tap(R.id.resultTV);
        tap(R.id.activeCalcTV);
        tapDialog(R.id.saveResultButtonTV);
        ((EditText) dialogView(R.id.saveNameET)).setText("v11");
        tapDialog(R.id.saveButtonTV);
        tap(R.id.clearTV);
        tap(R.id.insertIV);
        tapDialog(R.id.variablesButtonTV);
        pick((RecyclerView) dialogView(R.id.savedItemsRV), "v11");
        tapDialog(R.id.insertValueTV);
        RewardedAd.armNextAd("Creds", 10);
        // The calculation now holds a locked variable and a conversion past the free tier. The
        // dialog therefore asks for two items and offers 30 minutes, 1 hour and 3 hours for 1, 2
        // and 3 ads.
        calculateWithConversion();
        assertEquals(activity.getString(R.string.get_unl2_conv_var), dtext(R.id.getAccessTV));
        assertEquals(activity.getString(R.string.inserted_locked_var), dtext(R.id.varMessageTV));
        assertEquals("0 free conversions left", dtext(R.id.convLeftTV));
        assertNull(dtext(R.id.exchLabelTV));
        assertWatchButtons(new String[] {"Watch 1 ad for 30 minutes of access",
                "Watch 2 ads for 1 hour of access", "Watch 3 ads for 3 hours of access"}, true);

        long now = ShadowSystem.currentTimeMillis();
        tapDialog(R.id.watchAd1TV);
        // One ad unlocks both: variables and conversions share one expiry, 30 minutes from the tap
        // within 2 s.
        assertEquals(now + 1800000L, MainActivity.getExpiryVars(), 2000);
        assertEquals(MainActivity.getExpiryVars(), MainActivity.getExpiryConv());
        tapDialog(R.id.okButtonTV);
        // v11 holds 6, so 6 × km-to-m gives 6000 once the popup closes.
        waitUntil("6 km in m", () -> text(R.id.activeCalcTV).equals("6000"));
    }

    @Test
    public void sharedCalculationPastTheFreeTierIsCalculatedWhenTheActivityIsRecreatedBetweenItsAds() {
        startApp();
        // Two conversions use up the free tier: 5 km gives 5000, then 5000 × km-to-m gives
        // 5000000.
        tap(R.id.fiveTV);
        calculateWithConversion();
        waitUntil("5 km in m", () -> text(R.id.activeCalcTV).equals("5000"));
        calculateWithConversion();
        waitUntil("5000 km in m", () -> text(R.id.activeCalcTV).equals("5000000"));
        Db_Main db = Db_Main.getInstance(context());
        // The latest history entry, the 5000000 calculation, is copied with all its fields into
        // the saved calculations as "km".
        com.torrorex.calculythm.db.model.Session[] history = background(() -> db.getHistoryDao().getAllNow());
        com.torrorex.calculythm.db.model.Session s = history[history.length - 1];
        background(() -> db.getCalculationDao().insert(new com.torrorex.calculythm.db.model.Formula("km", s.getItems(),
                s.getName(), s.getSubtitle(), s.getSummary(), s.getIcon(), s.getColor(), s.isExpanded(), s.isLocked())));
        menu(R.id.savedCalcsButtonTV);
        pick((RecyclerView) dialogView(R.id.savedItemsRV), "km");
        RewardedAd.armNextAd("Creds", 10);
        // Sharing its result is the third conversion of the window, so the unlock dialog opens.
        // The 3-hour option is taken, and after the first ad one more is still needed.
        tapDialog(R.id.shareCalcResultButtonTV);
        tapDialog(R.id.shareResultButtonTV);
        waitUntil("unlock dialog", () -> showing(R.id.getAccessTV));
        tapDialog(R.id.watchAd2TV);
        assertEquals("1 more ad to watch", dtext(R.id.remainingTV));

        // The second ad is armed before the activity is recreated; the pending share must survive
        // the recreation.
        RewardedAd.armNextAd("Creds", 10);
        recreate();
        // The recreated activity completes the second ad and shows the 3-hour popup.
        waitUntil("ad finished popup", () -> showing(R.id.messageTV));
        assertEquals("Access is unlocked for 3 hours.", dtext(R.id.messageTV));
        tapDialog(R.id.okButtonTV);
        // Closing the popup performs the share: the chooser intent wraps a send intent whose text
        // is the result 5000000.
        waitUntil("shared", () -> shadowOf(activity).peekNextStartedActivity() != null);
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("5000000", send.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }
}
