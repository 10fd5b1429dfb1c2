package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.db.Db_Main;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The calculator screen's jobs, tapped through from MainActivity. */
public class CalculatorJobsTest extends AppTestBase {

    private void open(Object... settings) {
        android.content.SharedPreferences.Editor e = context().getSharedPreferences("SharedPrefs_Settings_Key", Context.MODE_PRIVATE).edit();
        // Settings are given as key, value pairs. A Boolean value is stored as a boolean, and any
        // other value must be an Integer.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else e.putInt((String) settings[i], (Integer) settings[i + 1]);
        }
        e.commit();
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String display() {
        return text(view(R.id.activeCalcTV));
    }

    private void keys(int... ids) {
        for (int id : ids) tap(id);
    }

    /** Taps the keys, then "=", and waits for the result to land in the history. */
    private String calc(int... ids) {
        int before = history();
        keys(ids);
        tap(R.id.resultTV);
        // At the history limit a new result drops an old one and the count stays the same, so
        // reaching the limit also ends the wait.
        waitUntil("result saved", () -> history() != before || history() == MainActivity.getMaxHistory());
        return display();
    }

    private RecyclerView historyList() {
        return view(R.id.historyRV);
    }

    private int history() {
        return historyList().getAdapter().getItemCount();
    }

    private int storedHistory() {
        return background(() -> Db_Main.getInstance(context()).getHistoryDao().getAllNow().length);
    }

    private void press(View v) {
        // performClick() runs the listener even on a disabled view, so being enabled is asserted
        // first.
        assertTrue(v.isEnabled());
        assertTrue(v.performClick());
        idle();
    }

    private void bracket(int id) {
        tap(R.id.bracketsTV);
        press(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id));
    }

    private void sci(int id) {
        tap(R.id.scientificIV);
        press(dialogView(id));
    }

    private View lastRow(RecyclerView rv) {
        // The last position holds the newest result.
        return rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView;
    }

    private String errorShown() {
        String shown = text(dialogView(R.id.introTV));
        // Dismissed so that later dialogView() calls don't read this dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return shown;
    }

    private void typeName(String name) {
        ((EditText) dialogView(R.id.saveNameET)).setText(name);
        press(dialogView(R.id.saveButtonTV));
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void keypadEntryEvaluatesAndKeepsHistory() {
        open();
        bracket(R.id.bracketLeftTV);
        // The backspace drops the 9 of 29, leaving 2.5 after the decimal point and 5 are added.
        keys(R.id.oneTV, R.id.twoTV, R.id.digitTV, R.id.fiveTV, R.id.minusTV, R.id.twoTV, R.id.nineTV, R.id.backspaceIV, R.id.digitTV, R.id.fiveTV);
        bracket(R.id.bracketRightTV);
        keys(R.id.multiplyTV, R.id.fiveTV, R.id.zeroTV, R.id.percentTV);
        assertEquals("( 12.5 − 2.5 ) × 50%", display());
        // (12.5 − 2.5) × 50% = 10 × 0.5 = 5.
        assertEquals("5", calc());
        // posmin before 3 makes it -3, so -3 + 5 = 2.
        assertEquals("2", calc(R.id.posminTV, R.id.threeTV, R.id.plusTV, R.id.fiveTV));
        assertEquals("the empty expression continues from 2", "9", calc(R.id.plusTV, R.id.sevenTV));
        // 2/3 is rounded to the default of five decimals.
        assertEquals("0.66667", calc(R.id.twoTV, R.id.divideTV, R.id.threeTV));
        assertEquals(4, storedHistory());

        // "=" with a division by zero shows an error and stores nothing, so the history stays at
        // 4.
        keys(R.id.fiveTV, R.id.divideTV, R.id.zeroTV, R.id.resultTV);
        assertEquals("Division by zero is not possible.", errorShown());
        assertEquals(4, history());
        // The first Clear empties only the expression and turns the key into "clear all"; the
        // second clears the history as well.
        tap(R.id.clearTV);
        assertEquals("", display());
        assertEquals(activity.getString(R.string.clear_all), text(view(R.id.clearTV)));
        tap(R.id.clearTV);
        waitUntil("history cleared", () -> history() == 0);
        assertEquals(0, storedHistory());
    }

    @Test
    public void resultFollowsRoundingSignificanceScientificAndCommaSettings() {
        open("Round_Calc_Key", 2, "Display_Significance_Key", true, "Scientific_High_Key", 3, "Decimal_Separator_Key", true);
        assertEquals(",", text(view(R.id.digitTV)));
        assertEquals("0,67", calc(R.id.twoTV, R.id.divideTV, R.id.threeTV));
        // 1.5001 + 0 at two decimals gives 1,50; the zero stays because Display_Significance_Key
        // is true.
        keys(R.id.oneTV, R.id.digitTV, R.id.fiveTV, R.id.zeroTV, R.id.zeroTV, R.id.oneTV, R.id.plusTV, R.id.zeroTV);
        assertEquals("1,5001 + 0", display());
        assertEquals("1,50", calc());
        // 2000 × 3 = 6000, shown in E notation under Scientific_High_Key=3.
        assertEquals("6,0E3", calc(R.id.twoTV, R.id.zeroTV, R.id.zeroTV, R.id.zeroTV, R.id.multiplyTV, R.id.threeTV));
    }

    @Test
    public void historyIsTrimmedToTheMaxHistorySetting() {
        // 2 is below the settings screen's floor of 5; open() writes the preference directly.
        open("Max_History_Setting_Key", 2);
        calc(R.id.oneTV, R.id.plusTV, R.id.oneTV);
        calc(R.id.twoTV, R.id.plusTV, R.id.twoTV);
        calc(R.id.threeTV, R.id.plusTV, R.id.threeTV);
        waitUntil("trimmed", () -> storedHistory() == 2);
        assertEquals(2, history());
    }

    @Test
    public void angleLabelCyclesAndTrigUsesTheModeShown() {
        open();
        TextView label = activity.findViewById(R.id.radDegTV);
        assertEquals(activity.getString(R.string.settings_DEG_text), label.getText().toString());
        sci(R.id.sineTV);
        // DEG: sin 90° = 1.
        assertEquals("1", calc(R.id.nineTV, R.id.zeroTV));
        label.performClick();
        assertEquals(activity.getString(R.string.settings_GRAD_text), label.getText().toString());
        sci(R.id.sineTV);
        // GRAD: 90 grad = 81°, and sin 81° = 0.98769.
        assertEquals("0.98769", calc(R.id.nineTV, R.id.zeroTV));
        label.performClick();
        assertEquals(activity.getString(R.string.settings_RAD_text), label.getText().toString());
        sci(R.id.sineTV);
        // RAD: sin 90 = 0.893997, rounded to five decimals as 0.89400, shown without trailing
        // zeroes.
        assertEquals("0.894", calc(R.id.nineTV, R.id.zeroTV));
        label.performClick();
        assertEquals(activity.getString(R.string.settings_DEG_text), label.getText().toString());
    }

    @Test
    public void scientificButtonsInsertTheirFunctions() {
        open();
        int[] buttons = {R.id.sqrtTV, R.id.e_to_powerTV, R.id.arcsineTV, R.id.arccosineTV, R.id.arctangentTV, R.id.piNumberTV,
                R.id.log_10TV, R.id.log_naturalTV, R.id.sineTV, R.id.cosineTV, R.id.tangentTV, R.id.eulerNumberTV};
        Set<String> shown = new HashSet<>();
        // Each of the twelve buttons must yield a different display text. The power key stays
        // disabled while the expression is empty.
        for (int id : buttons) {
            tap(R.id.scientificIV);
            assertFalse(dialogView(R.id.powerTV).isEnabled());
            press(dialogView(id));
            shown.add(display());
            tap(R.id.clearTV);
        }
        assertEquals(buttons.length, shown.size());
    }

    @Test
    public void powersRootsAndENotationWithAndWithoutTheLastResult() {
        open();
        keys(R.id.twoTV);
        sci(R.id.powerTV);
        assertEquals("8", calc(R.id.threeTV));
        sci(R.id.powerTV);
        // The power applies to the last result: 8² = 64.
        assertEquals("64", calc(R.id.twoTV));
        keys(R.id.twoTV);
        sci(R.id.n_rootTV);
        assertEquals("8", calc(R.id.sixTV, R.id.fourTV));
        sci(R.id.n_rootTV);
        // The eighth root of 2: 2^(1/8) = 1.0905077, rounded to 1.09051.
        assertEquals("1.09051", calc(R.id.twoTV));
        sci(R.id.sqrtTV);
        assertEquals("4", calc(R.id.oneTV, R.id.sixTV));
        keys(R.id.oneTV, R.id.digitTV, R.id.fiveTV);
        sci(R.id.power10TV);
        assertEquals("1500", calc(R.id.threeTV));
        sci(R.id.power10TV);
        // 1500 × 10² = 150000, again built on the last result.
        assertEquals("150000", calc(R.id.twoTV));
    }

    @Test
    public void memoryStoresRecallsClearsAndNegatesAfterSignToggle() {
        open();
        calc(R.id.posminTV, R.id.fiveTV);
        tap(R.id.memoryTV);
        assertEquals("-5", MainActivity.getMemoryString());
        assertEquals(activity.getString(R.string.memRecall), text(view(R.id.memoryTV)));
        // posmin before the memory key negates the recalled -5, so 3 × 5 = 15.
        assertEquals("15", calc(R.id.threeTV, R.id.multiplyTV, R.id.posminTV, R.id.memoryTV));
        assertEquals("-10", calc(R.id.memoryTV, R.id.multiplyTV, R.id.twoTV));
        // A long click clears memory, and the key turns back to M+.
        assertTrue(view(R.id.memoryTV).performLongClick());
        idle();
        assertEquals("", MainActivity.getMemoryString());
        assertEquals(activity.getString(R.string.memPlus), text(view(R.id.memoryTV)));
        assertEquals(activity.getString(R.string.mem_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyPopupCopiesSharesUsesAndSaves() {
        open();
        calc(R.id.oneTV, R.id.plusTV, R.id.twoTV);
        press(lastRow(historyList()));
        press(dialogView(R.id.copyCalcResultButtonTV));
        press(dialogView(R.id.copyAllCalcButtonTV));
        assertEquals("1 + 2 = 3", clipboard());

        press(lastRow(historyList()));
        press(dialogView(R.id.shareCalcResultButtonTV));
        press(dialogView(R.id.shareResultButtonTV));
        assertEquals("3", sharedText());

        press(lastRow(historyList()));
        press(dialogView(R.id.saveCalcResultButtonTV));
        press(dialogView(R.id.saveResultButtonTV));
        typeName("three");
        waitUntil("variable saved", () -> background(() -> Db_Main.getInstance(context()).getVariableDao().findByName("three")) != null);
        assertEquals("3", background(() -> Db_Main.getInstance(context()).getVariableDao().findByName("three").getValue()));

        press(lastRow(historyList()));
        press(dialogView(R.id.useCalcResultButtonTV));
        press(dialogView(R.id.useResultButtonTV));
        assertEquals("6", calc(R.id.multiplyTV, R.id.twoTV));
    }

    @Test
    public void leftSwipeDeletesThatHistoryEntry() {
        open();
        calc(R.id.oneTV, R.id.plusTV, R.id.oneTV);
        calc(R.id.twoTV, R.id.plusTV, R.id.twoTV);
        RecyclerView rv = historyList();
        View row = lastRow(rv);
        // The swipe runs from 5 px inside the right edge to x = 0 in ten steps of 10 ms, at the
        // row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = rv.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        waitUntil("entry deleted", () -> history() == 1);
        // Swiping the newest row (2 + 2) leaves only the 1 + 1 entry, which is named 2.
        assertEquals("2", background(() -> Db_Main.getInstance(context()).getHistoryDao().getAllNow()[0].getName()));
    }

    @Test
    public void activeResultPopupCopiesSharesAndSavesAVariable() {
        open();
        calc(R.id.fourTV, R.id.plusTV, R.id.threeTV);
        tap(R.id.activeCalcTV);
        press(dialogView(R.id.copyButtonTV));
        assertEquals("7", clipboard());
        tap(R.id.activeCalcTV);
        press(dialogView(R.id.shareButtonTV));
        assertEquals("7", sharedText());
        tap(R.id.activeCalcTV);
        press(dialogView(R.id.saveResultButtonTV));
        typeName("seven");
        waitUntil("variable saved", () -> background(() -> Db_Main.getInstance(context()).getVariableDao().findByName("seven")) != null);
        // The new calculation continues from the active result: 7 × 2 = 14.
        assertEquals("14", calc(R.id.multiplyTV, R.id.twoTV));
    }

    @Test
    public void insertMenuEnablesByLastTokenAndInsertsSavedItems() {
        open();
        tap(R.id.insertIV);
        // With an empty expression there is nothing to attach saved items to, so both are
        // disabled.
        assertFalse(dialogView(R.id.savedCalcsButtonTV).isEnabled());
        assertFalse(dialogView(R.id.variablesButtonTV).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        calc(R.id.oneTV, R.id.plusTV, R.id.twoTV);
        press(lastRow(historyList()));
        press(dialogView(R.id.saveCalcResultButtonTV));
        press(dialogView(R.id.saveCalcButtonTV));
        typeName("sum");
        press(lastRow(historyList()));
        press(dialogView(R.id.saveCalcResultButtonTV));
        press(dialogView(R.id.saveResultButtonTV));
        typeName("three");
        // Lets both saves reach the database before the insert menu lists them.
        idle();

        keys(R.id.fiveTV);
        tap(R.id.insertIV);
        // After a number, saved calculations stay disabled and the info text explains why.
        assertFalse(dialogView(R.id.savedCalcsButtonTV).isEnabled());
        assertEquals(View.VISIBLE, dialogView(R.id.infoDisabledItemsTV).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        keys(R.id.multiplyTV);
        tap(R.id.insertIV);
        press(dialogView(R.id.savedCalcsButtonTV));
        press(lastRow((RecyclerView) dialogView(R.id.savedItemsRV)));
        press(dialogView(R.id.insertFullCalcTV));
        press(dialogView(R.id.yesButtonTV));
        keys(R.id.plusTV);
        tap(R.id.insertIV);
        press(dialogView(R.id.variablesButtonTV));
        press(lastRow((RecyclerView) dialogView(R.id.savedItemsRV)));
        press(dialogView(R.id.insertReferenceTV));
        // 5 × (1 + 2) + three = 15 + 3 = 18. The inserted calculation counts as one term; plain 5
        // × 1 + 2 + 3 would give 10.
        assertEquals("18", calc());
    }

    @Test
    public void noBannerTextShowsAndOpensTheRatingPrompt() {
        open();
        TextView noBanner = view(R.id.noBannerTV);
        waitUntil("no-banner text", () -> noBanner.getVisibility() == View.VISIBLE);
        press(noBanner);
        assertNotNull(dialogView(R.id.ratingBar));
    }
}
