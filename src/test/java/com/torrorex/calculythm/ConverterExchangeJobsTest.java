package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.converter.ConverterFragment;
import com.torrorex.calculythm.converter.ExchangeRatesFragment;
import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.model.Setting;
import com.torrorex.calculythm.editor.HistoryItem;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the converter and exchange-rate screens through their keypads, popups and the database.
 */
public class ConverterExchangeJobsTest extends AppTestBase {

    /**
     * Taps each key in the given order, because the keypad builds its entry one press at a time.
     */
    private void keys(int... ids) {
        for (int id : ids) {
            tap(id);
        }
    }

    /** A view of the latest dialog, once that dialog is showing it. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(int id) {
        // Requiring isShowing keeps a dismissed dialog from an earlier step from satisfying the
        // wait.
        waitUntil("dialog view", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && dialogView(id) != null);
        return (T) dialogView(id);
    }

    private static void tapDialog(int id) {
        // performClick returns true only when a click listener is attached, so a button with no
        // handler fails here.
        assertTrue(shown(id).performClick());
        idle();
    }

    private void openConverter() {
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // The converters button lives in the menu dialog that the home icon opens.
        activity.findViewById(R.id.homeIV).performClick();
        idle();
        tapDialog(R.id.convertersButtonTV);
        waitUntil("converter", () -> screen() instanceof ConverterFragment);
    }

    private void choose(String category, String from, String to) {
        // A fresh converter shows initialCategoryButtonTV; once a category is picked,
        // categoryButtonTV takes over.
        tap(view(R.id.initialCategoryButtonTV).getVisibility() == View.VISIBLE
                ? R.id.initialCategoryButtonTV : R.id.categoryButtonTV);
        pick((RecyclerView) shown(R.id.categoriesRV), category);
        pick(view(R.id.fromUnitRV), from);
        pick(view(R.id.toUnitRV), to);
    }

    @Test
    public void converterKeypadConvertsSwapsAndWarnsOnIdenticalUnits() {
        openConverter();
        choose("Length", "Kilometre", "Metre");
        // The first ± negates the mantissa and the one after ×10 negates the exponent, giving
        // -2.5E-3.
        keys(R.id.twoTV, R.id.posminTV, R.id.digitTV, R.id.fiveTV, R.id.power10TV, R.id.posminTV, R.id.threeTV);
        assertEquals("-2.5E-3", text(R.id.fromUnitTV));
        keys(R.id.backspaceIV, R.id.oneTV, R.id.posminTV);
        assertEquals("-2.5E-1", text(R.id.fromUnitTV));
        // 2.5E-1 km is 0.25 km, which the result key turns into 250 m.
        keys(R.id.clearTV, R.id.twoTV, R.id.digitTV, R.id.fiveTV, R.id.power10TV, R.id.posminTV, R.id.oneTV);
        tap(R.id.resultTV);
        assertEquals("250", text(R.id.toUnitTV));

        // Swapping moves the result into the input and converts back at once: 250 m becomes 0.25
        // km.
        tap(R.id.switchItemsIV);
        assertEquals("250", text(R.id.fromUnitTV));
        assertEquals("0.25", text(R.id.toUnitTV));
        tap(R.id.resultTV);
        assertEquals("0.25", text(R.id.toUnitTV));

        // Metre to Metre is an identical pair, so a warning replaces the value and the result key
        // is disabled.
        pick(view(R.id.toUnitRV), "Metre");
        assertTrue(text(R.id.toUnitTV).contains("m & m"));
        assertFalse(view(R.id.resultTV).isEnabled());
    }

    @Test
    public void temperatureAndFuelUseUnitConverterAndRecentsRestoreTheirUnits() {
        openConverter();
        choose("Temperature", "Degree Celsius", "Degree Fahrenheit");
        // 100 °C becomes 212 °F, which checks the offset as well as the scale factor.
        keys(R.id.oneTV, R.id.zeroTV, R.id.zeroTV, R.id.resultTV);
        assertEquals("212", text(R.id.toUnitTV));
        choose("Fuel consumption", "Litres per 100 kilometres", "Kilometre per litre");
        // 5 L/100 km is 100 / 5 = 20 km/L, a reciprocal rather than a plain factor.
        keys(R.id.clearTV, R.id.fiveTV, R.id.resultTV);
        assertEquals("20", text(R.id.toUnitTV));

        tap(R.id.categoryButtonTV);
        RecyclerView recents = (RecyclerView) shown(R.id.recentRV);
        // One recent entry is kept for each pair converted above.
        assertEquals(2, recents.getAdapter().getItemCount());
        pick(recents, "°C \u25b6 °F");
        assertEquals("Temperature", text(R.id.categoryButtonTV));
        keys(R.id.oneTV, R.id.zeroTV, R.id.zeroTV);
        // Restoring a recent pair also restores distinct units, so the result key is enabled
        // again.
        assertTrue(view(R.id.resultTV).isEnabled());
    }

    @Test
    public void converterResultPopupSavesSharesAndCopiesEachFormat() throws Exception {
        openConverter();
        choose("Length", "Kilometre", "Metre");
        keys(R.id.twoTV, R.id.resultTV);
        // formats and expected are index-aligned, one expected clipboard or share text per format
        // button.
        int[] formats = {R.id.resultOnlyButtonTV, R.id.resultAbbrButtonTV, R.id.fullAbbrButtonTV, R.id.fullDescButtonTV};
        String[] expected = {"2000", "2000 m", "2 km \u25b6 2000 m", "2 km Kilometre \u25b6 2000 m Metre"};
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 0; i < 4; i++) {
            // The popup is reopened for every copy and share.
            tap(R.id.toUnitTV);
            tapDialog(R.id.copyButtonTV);
            tapDialog(formats[i]);
            assertEquals(expected[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            tap(R.id.toUnitTV);
            tapDialog(R.id.shareButtonTV);
            tapDialog(formats[i]);
            // Sharing goes through a chooser, and the actual send intent sits in its EXTRA_INTENT.
            Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(expected[i], share.getStringExtra(Intent.EXTRA_TEXT));
        }
        tap(R.id.toUnitTV);
        tapDialog(R.id.saveResultButtonTV);
        ((EditText) shown(R.id.saveNameET)).setText("dist");
        tapDialog(R.id.saveButtonTV);
        Db_Main db = Db_Main.getInstance(context());
        // Saving runs off the main thread, so the row is awaited before its value is read.
        waitUntil("variable saved", () -> background(() -> db.getVariableDao().findByName("dist")) != null);
        assertEquals("2000", background(() -> db.getVariableDao().findByName("dist")).getValue());

        keys(R.id.clearTV, R.id.insertIV);
        pick((RecyclerView) shown(R.id.savedItemsRV), "dist");
        tapDialog(R.id.insertValueTV);
        waitUntil("variable inserted", () -> text(R.id.fromUnitTV).equals("2000"));
    }

    @Test
    public void converterMemoryStoresRecallsAndClears() {
        openConverter();
        choose("Length", "Kilometre", "Metre");
        keys(R.id.threeTV, R.id.resultTV, R.id.memoryTV);
        // Memory stores the converted value, 3 km = 3000 m, not the typed 3.
        assertEquals("3000", MainActivity.getMemoryString());
        keys(R.id.clearTV, R.id.memoryTV);
        assertEquals("3000", text(R.id.fromUnitTV));
        // A long press on the memory key empties it instead of recalling it.
        assertTrue(view(R.id.memoryTV).performLongClick());
        assertEquals("", MainActivity.getMemoryString());
    }

    @Test
    public void recentConvertersKeepTheNewestThree() {
        start(true);
        for (int i = 1; i <= 4; i++) {
            HistoryItem pair = new HistoryItem("ID_Conversion", 1, "table_length", "Length", i, "", "", "", "", "", 10 + i, "", "", "", "", "", "");
            ConverterFragment.saveRecentConversion(activity, pair);
        }
        java.util.List<HistoryItem> recents = ConverterFragment.loadRecentConversions(activity);
        // Only the newest three are kept, newest first: scales 4, 3, 2, with scale 1 dropped.
        assertEquals(3, recents.size());
        assertEquals(4, recents.get(0).getScale());
        assertEquals(2, recents.get(2).getScale());
    }

    @Test
    public void conversionInsideACalculationEvaluates() {
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // 5 × (1 km in m) should evaluate to 5000.
        keys(R.id.fiveTV, R.id.multiplyTV, R.id.insertIV);
        tapDialog(R.id.convertersButtonTV);
        pick((RecyclerView) shown(R.id.categoriesRV), "Length");
        pick((RecyclerView) shown(R.id.fromUnitRV), "Kilometre");
        pick((RecyclerView) shown(R.id.toUnitRV), "Metre");
        tapDialog(R.id.insertButtonTV);
        tap(R.id.resultTV);
        waitUntil("result", () -> text(R.id.activeCalcTV).equals("5000"));
    }

    private Setting rate(String key) {
        Db_Main db = Db_Main.getInstance(context());
        return background(() -> db.getExchRateDao().findByConstant(key));
    }

    private void openExchangeRates() {
        activity.onRecordSaved("fragment_Exch_Rate_key", "Add_Fragment", "", true);
        waitUntil("exchange rates", () -> screen() instanceof ExchangeRatesFragment);
    }

    private void convert100(String from, String to) {
        pick(view(R.id.fromUnitRV), from);
        pick(view(R.id.toUnitRV), to);
        keys(R.id.clearTV, R.id.oneTV, R.id.zeroTV, R.id.zeroTV, R.id.resultTV);
    }

    @Test
    public void exchangeConvertsWithStoredRatesAndAFailedRefreshKeepsThem() {
        // Must be set before start: the rates URL is pointed at a path that makes the startup
        // refresh fail.
        System.setProperty("exchange.rates.url", server.getUrl().replace("/latest", "/missing"));
        start(true);
        String failed = context().getString(R.string.error_mess_update_failed);
        waitUntil("update-failed error", () -> ShadowDialog.getLatestDialog() != null
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed));
        // After the failed refresh the stored rate of 1.1133 is still in place.
        assertEquals("1.1133", rate("exch_usd").getValue());
        ShadowDialog.getLatestDialog().dismiss();
        openExchangeRates();
        convert100("EUR", "USD");
        // 100 EUR × 1.1133 = 111.33 USD, shown with two decimals after the symbol.
        assertEquals("$ 111.33", text(R.id.toUnitTV));
        tap(R.id.switchItemsIV);
        assertEquals("$ 111.33", text(R.id.fromUnitTV));
        tap(R.id.memoryTV);
        // Memory holds the plain number, without a currency symbol.
        assertEquals("100.00", MainActivity.getMemoryString());
        tap(R.id.resultTV);
        assertEquals("€ 100.00", text(R.id.toUnitTV));
        tap(R.id.toUnitTV);
        tapDialog(R.id.copyButtonTV);
        tapDialog(R.id.fullAbbrButtonTV);
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("USD $ 111.33 ▶ EUR € 100.00", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void signedInOnlineStartRefreshesRatesAndExchangeUsesThem() {
        start(true);
        // An online start replaces the stored 1.1133 with the served 1.1206 and its date.
        waitUntil("rates refreshed", () -> rate("exch_usd") != null && "1.1206".equals(rate("exch_usd").getValue()));
        assertEquals("2020-07-01", rate("exch_usd").getDateModified());
        assertEquals(33, (int) background(() -> Db_Main.getInstance(context()).getExchRateDao().count()));
        openExchangeRates();
        convert100("USD", "EUR");
        // 100 / 1.1206 = 89.2379…, rounded to 89.24.
        assertEquals("€ 89.24", text(R.id.toUnitTV));
    }

    @Test
    public void exchangeResultWithAbbreviationPutsTheCurrencyFirst() {
        start(true);
        waitUntil("rates refreshed", () -> rate("exch_usd") != null && "1.1206".equals(rate("exch_usd").getValue()));
        openExchangeRates();
        convert100("EUR", "USD");
        tap(R.id.toUnitTV);
        tapDialog(R.id.copyButtonTV);
        tapDialog(R.id.resultAbbrButtonTV);
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // The result-with-abbreviation format puts the code and symbol before the value: 100 ×
        // 1.1206 = 112.06.
        assertEquals("USD $ 112.06", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
