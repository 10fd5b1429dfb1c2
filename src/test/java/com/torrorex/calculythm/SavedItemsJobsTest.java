/*
 * Exercises saving, renaming, changing, deleting, inserting, sharing and copying saved
 * calculations and variables, and the locking of those past the free tier. Each test runs the
 * calculator with the app's AsyncTask work sent to a single-thread executor. Each step ends in
 * settle, which drains that executor and the main looper, so database writes and the dialogs they
 * lead to are done before the next check. Results are read straight from the database, and saved
 * rows and history are wiped before and after each test.
 */
package com.torrorex.calculythm;

import static com.torrorex.calculythm.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.adapters.SavedCalculationAdapter;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.Session;
import com.torrorex.calculythm.db.model.VariableEntity;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SavedItemsJobsTest extends AppTestBase {
    /**
     * One thread runs tasks in the order they are queued, which settle relies on: an empty task it
     * submits finishes only after every earlier one.
     */
    private static final ExecutorService tasks = Executors.newSingleThreadExecutor();

    @Test
    public void saveCalculationFromHistoryWarnsAndOverwrites() {
        calculator();
        keys(twoTV, multiplyTV, threeTV, resultTV);
        saveFromHistory(saveCalcButtonTV);
        // The "(" in "a(b" is refused, and save stays disabled; the 2 × 3 = 6 calculation is then
        // saved as tax.
        name("a(b");
        warns(R.string.warning_illegal_char, false);
        saveAs("tax");
        assertEquals("6", calc("tax").getResult());

        // Saving 4 + 5 = 9 under the same name is allowed but asks to overwrite, and yes replaces
        // 6 with 9.
        keys(fourTV, plusTV, fiveTV, resultTV);
        saveFromHistory(saveCalcButtonTV);
        name("tax");
        warns(R.string.warning_identical_name_calc, true);
        press(saveButtonTV);
        assertEquals(context().getString(R.string.warning_overwrite_calculation), text(dialogView(introTV)));
        press(yesButtonTV);
        assertEquals("9", calc("tax").getResult());

        // 1 + tax refers to tax, so it cannot be saved as tax
        withTax(oneTV, plusTV);
        saveFromHistory(saveCalcButtonTV);
        // "Tax" differs from tax only in case and still raises the circular warning.
        name("Tax");
        warns(R.string.warning_circular_ref, false);
    }

    @Test
    public void saveResultAsVariableThenOverwriteIt() {
        calculator();
        keys(twoTV, multiplyTV, threeTV, resultTV);
        // Tapping the shown result offers to save it as a variable; 6 is saved as rate.
        keys(activeCalcTV);
        press(saveResultButtonTV);
        saveAs("rate");
        assertEquals("6", var("rate").getValue());

        keys(clearTV, fourTV, plusTV, fiveTV, resultTV);
        saveFromHistory(saveResultButtonTV);
        name("rate");
        warns(R.string.warning_identical_name_var, true);
        // The first save asks to overwrite and no declines it; the second save asks again, and
        // only yes replaces 6 with 9.
        press(saveButtonTV, noButtonTV, saveButtonTV);
        assertEquals(context().getString(R.string.warning_overwrite_variable), text(dialogView(introTV)));
        press(yesButtonTV);
        assertEquals("9", var("rate").getValue());
    }

    @Test
    public void insertSavedItemsInFullOrAsReferenceAndEvaluate() {
        calculator();
        keys(oneTV, plusTV, twoTV, resultTV);
        // tax holds 1 + 2 = 3 and rate holds 4; each case below types 2 × and inserts one of them.
        seedCalc("tax");
        seedVar("rate", "4");
        // {menu, insert button, brackets answer (0: none), 2 × item}
        int[][] cases = {{savedCalcsButtonTV, insertFullCalcTV, yesButtonTV, 6}, {savedCalcsButtonTV, insertFullCalcTV, noButtonTV, 4},
                {savedCalcsButtonTV, insertReferenceTV, 0, 6}, {variablesButtonTV, insertValueTV, 0, 8}, {variablesButtonTV, insertReferenceTV, 0, 8}};
        // tax in full with brackets gives 2 × (1 + 2) = 6, without brackets 2 × 1 + 2 = 4, and as
        // a reference 6. rate by value or by reference gives 2 × 4 = 8. The result is read as the
        // newest history entry's name.
        for (int[] c : cases) {
            keys(twoTV, multiplyTV);
            insert(c[0], c[0] == savedCalcsButtonTV ? "tax" : "rate", c[1]);
            // Only inserting a calculation in full asks about brackets; 0 marks the cases with no
            // such question.
            if (c[2] != 0) press(c[2]);
            keys(resultTV);
            assertEquals(String.valueOf(c[3]), last().getName());
        }
        // After the variable-reference case, the newest entry's items carry the
        // #VARIABLE_INCLUDED_ marker.
        assertTrue(last().getItems().toString().contains("#VARIABLE_INCLUDED_"));
    }

    @Test
    public void renameAndDeleteCalculationRewriteItsReferences() throws Exception {
        calculator();
        keys(oneTV, plusTV, twoTV, resultTV);
        seedCalc("tax");
        // 10 + a reference to tax is saved as net, which is 13 while tax is 3.
        withTax(oneTV, zeroTV, plusTV);
        seedCalc("net");

        menuOverview(savedCalcsButtonTV);
        // A right swipe starts a rename of a saved calculation.
        swipe("net", ItemTouchHelper.RIGHT);
        name("tax"); // net refers to tax, so it cannot take its name
        warns(R.string.warning_circular_ref, false);

        menuOverview(savedCalcsButtonTV);
        swipe("tax", ItemTouchHelper.RIGHT);
        // Renaming tax to vat shows a confirmation naming tax. Confirming removes tax and rewrites
        // net's reference to vat between U+2329 and U+232A, and net still evaluates to 13.
        saveAs("vat");
        assertTrue(text(dialogView(introTV)).contains("tax"));
        press(confirmButtonTV);
        assertNull(calc("tax"));
        assertTrue(calc("net").getTokens().toString().contains("\u2329vat\u232a"));
        assertEquals("13", evaluate("net"));

        menuOverview(savedCalcsButtonTV);
        // A left swipe deletes. After includeButtonTV, vat is gone and net holds no #SUBROUTINE
        // token yet still evaluates to 13.
        swipe("vat", ItemTouchHelper.LEFT);
        press(includeButtonTV);
        assertNull(calc("vat"));
        assertFalse(calc("net").getTokens().toString().contains("#SUBROUTINE"));
        assertEquals("13", evaluate("net"));
    }

    @Test
    public void renameChangeAndDeleteVariableRewriteItsReferences() throws Exception {
        calculator();
        seedVar("rate", "4");
        keys(twoTV, multiplyTV);
        // 2 × a reference to rate (4) gives 8, saved as double.
        insert(variablesButtonTV, "rate", insertReferenceTV);
        keys(resultTV);
        seedCalc("double");

        menuOverview(savedVarsButtonTV);
        swipe("rate", ItemTouchHelper.RIGHT);
        // Renaming rate to pct rewrites double's reference to pct with U+2217 on both sides.
        press(editNameButtonTV);
        saveAs("pct");
        press(confirmButtonTV);
        assertEquals("4", var("pct").getValue());
        assertTrue(calc("double").getTokens().toString().contains("\u2217pct\u2217"));

        menuOverview(savedVarsButtonTV);
        swipe("pct", ItemTouchHelper.RIGHT);
        // The value editor is cleared, set to 5 and saved; double then evaluates to 2 × 5 = 10.
        press(editValueButtonTV, clearTV, fiveTV, saveButtonTV, confirmButtonTV);
        assertEquals("5", var("pct").getValue());
        assertEquals("10", evaluate("double"));

        menuOverview(savedVarsButtonTV);
        swipe("pct", ItemTouchHelper.LEFT);
        // Deleting pct with includeButtonTV keeps double at 10.
        press(includeButtonTV);
        assertNull(var("pct"));
        assertEquals("10", evaluate("double"));
    }

    @Test
    public void overviewsShareAndCopyEachFormatWithAndWithoutName() {
        calculator();
        keys(twoTV, multiplyTV, threeTV, resultTV);
        seedCalc("tax");
        seedVar("rate", "4");
        int[] share = {shareCalcButtonTV, shareAllCalcButtonTV, shareResultButtonTV};
        int[] copy = {copyCalcButtonTV, copyAllCalcButtonTV, copyResultButtonTV};
        // tax is 2 × 3 = 6: its calculation, whole line and result are each shared and copied,
        // once without and once with the "tax: " prefix the name checkbox adds.
        String[] expected = {"2 × 3", "2 × 3 = 6", "6"};
        for (int i = 0; i < 3; i++) {
            for (boolean named : new boolean[]{false, true}) {
                String want = (named ? "tax: " : "") + expected[i];
                overview(savedCalcsButtonTV, "tax", named, shareCalcResultButtonTV, share[i]);
                assertEquals(want, shared());
                overview(savedCalcsButtonTV, "tax", named, copyCalcResultButtonTV, copy[i]);
                assertEquals(want, clip());
            }
        }
        // a calculation with a reference is recomputed before it is shared or copied
        withTax(oneTV, plusTV);
        seedCalc("net");
        overview(savedCalcsButtonTV, "net", true, shareCalcResultButtonTV, shareAllCalcButtonTV);
        // With tax at 6, net is shared as "net: 1 + 〈tax〉 = 7", and its copied result is 7.
        assertEquals("net: 1 + \u2329tax\u232a = 7", shared());
        overview(savedCalcsButtonTV, "net", false, copyCalcResultButtonTV, copyResultButtonTV);
        assertEquals("7", clip());
        // A variable is shared or copied as its value 4, or as "rate: 4" with the name ticked.
        for (boolean named : new boolean[]{false, true}) {
            for (int button : new int[]{shareVariableButtonTV, copyVariableButtonTV}) {
                overview(savedVarsButtonTV, "rate", named, button);
                assertEquals(named ? "rate: 4" : "4", button == copyVariableButtonTV ? clip() : shared());
            }
        }
    }

    @Test
    public void itemsPastFreeTierAreLockedAndStayLockedWithoutAd() {
        calculator();
        keys(twoTV, multiplyTV, threeTV, resultTV);
        // Twelve calculations and eleven variables are seeded; c12 must show the lock while c1
        // does not.
        for (int i = 1; i <= 12; i++) seedCalc("c" + i);
        for (int i = 1; i <= 11; i++) seedVar("v" + i, "" + i);
        keys(insertIV);
        press(savedCalcsButtonTV);
        assertLocked("c12", "c1");
        press(cancelButtonTV);
        keys(activeCalcTV);
        press(saveResultButtonTV);
        saveAs("v12");
        // Saving v12 as the twelfth variable must put its id into Blacklist_Variables_Key of the
        // features preferences.
        String locks = context().getSharedPreferences("SharedPrefs_Features_Key", 0).getString("Blacklist_Variables_Key", "");
        assertTrue(locks, locks.contains(String.valueOf(var("v12").getId())));

        keys(clearTV, twoTV, multiplyTV, insertIV);
        press(variablesButtonTV);
        assertLocked("v12", "v1");
        click(row("v12"));
        press(insertValueTV);
        // The history length is taken before "=", so an unchanged count after cancel shows the
        // locked calculation was not run.
        int entries = history().length;
        keys(resultTV);
        // the unlock dialog: no ad to watch (no fill), so cancel leaves it locked and uncalculated
        assertEquals(View.VISIBLE, dialogView(varMessageTV).getVisibility());
        assertFalse(dialogView(watchAd1TV).isEnabled());
        press(cancelButtonTV);
        assertEquals(entries, history().length);
    }

    private void calculator() {
        // Overriding the AsyncTask executor before start routes the app's AsyncTask work to tasks,
        // which settle can drain.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // Rows from earlier tests are wiped and older dialogs forgotten, so getLatestDialog only
        // sees this test's dialogs.
        clear();
        ShadowDialog.reset();
    }

    // Saved items and history outlive a test in this JVM.
    @After
    public void clear() {
        // The deletes run off the main thread; calculations and variables are deleted from their
        // full lists, and history through its own clear.
        background(() -> {
            db().getCalculationDao().deleteAll(db().getCalculationDao().getAll());
            for (VariableEntity v : db().getVariableDao().getAll()) db().getVariableDao().delete(v);
            db().getHistoryDao().clear();
            return null;
        });
    }

    private void keys(int... ids) {
        for (int id : ids) click(view(id));
    }

    // The keys, then the saved calculation tax as a reference, then "=".
    private void withTax(int... ids) {
        keys(ids);
        insert(savedCalcsButtonTV, "tax", insertReferenceTV);
        keys(resultTV);
    }

    private static void warns(int warning, boolean saveEnabled) {
        assertEquals(context().getString(warning), text(dialogView(warningTV)));
        assertEquals(saveEnabled, dialogView(saveButtonTV).isEnabled());
    }

    private void saveFromHistory(int button) {
        RecyclerView rv = view(historyRV);
        // Measuring and laying out the list at 1000 × 4000 creates its view holders; without that,
        // findViewHolderForAdapterPosition finds none. The last position is the latest history
        // entry.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        click(rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView);
        press(saveCalcResultButtonTV, button);
    }

    private void insert(int menuButton, String name, int button) {
        keys(insertIV);
        press(menuButton);
        click(row(name));
        press(button);
    }

    // The saved calculation inserted in full, no brackets: its result.
    private String evaluate(String name) {
        keys(clearTV);
        insert(savedCalcsButtonTV, name, insertFullCalcTV);
        press(noButtonTV);
        keys(resultTV);
        return last().getName();
    }

    private void menuOverview(int button) {
        click(activity.findViewById(homeIV));
        press(button);
    }

    private void overview(int menuButton, String name, boolean named, int... buttons) {
        menuOverview(menuButton);
        click(row(name));
        // Ticking the name checkbox prefixes the shared or copied text with "name: ".
        if (named) dialogView(nameCheckBox).performClick();
        press(buttons);
    }

    private static View row(String name) {
        RecyclerView rv = (RecyclerView) dialogView(savedItemsRV);
        // Both the calculation and the variable lists are read through SavedCalculationAdapter's
        // items.
        List<ListItem> items = ((SavedCalculationAdapter) rv.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(name)) {
                // Scrolling and a fresh layout give the row a view holder even when it was off
                // screen; a name not in the list fails with an AssertionError.
                rv.scrollToPosition(i);
                rv.measure(0, 0);
                rv.layout(0, 0, 1000, 4000);
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void assertLocked(String locked, String free) {
        ImageView lock = row(locked).findViewById(lockedIV);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // A locked row must show the red lock drawable, while a free row keeps its lock view
        // INVISIBLE.
        assertEquals(R.drawable.ic_lock_red_24dp, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row(free).findViewById(lockedIV).getVisibility());
    }

    // A swipe's end: onSwiped of the list's ItemTouchHelper callback.
    private static void swipe(String name, int direction) throws Exception {
        View item = row(name);
        RecyclerView rv = (RecyclerView) dialogView(savedItemsRV);
        // mCallback is a private field of ItemTouchHelper read by reflection. The helper is taken
        // as the list's first item decoration, since ItemTouchHelper attaches itself as one.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ((ItemTouchHelper.Callback) field.get(rv.getItemDecorationAt(0))).onSwiped(rv.getChildViewHolder(item), direction);
        settle();
    }

    private static void saveAs(String name) {
        name(name);
        press(saveButtonTV);
    }

    private static void name(String name) {
        ((EditText) dialogView(saveNameET)).setText(name);
        settle();
    }

    private static void press(int... ids) {
        for (int id : ids) click(dialogView(id));
    }

    private static void click(View v) {
        // Fails on a disabled or listener-less view instead of letting the click silently do
        // nothing.
        assertTrue(v.isEnabled() && v.performClick());
        settle();
    }

    // Runs the app's database tasks and the steps they chain to the end.
    private static void settle() {
        // Eight rounds cover chains where a task posts to the main thread, which queues another
        // task. Each round waits for an empty task behind all queued ones, then idles the main
        // looper.
        for (int i = 0; i < 8; i++) {
            background(() -> tasks.submit(() -> { }).get());
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String shared() {
        // getNextStartedActivity consumes the chooser intent, so each call reads the next share;
        // the text sits on the send intent inside EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private String clip() {
        // Reads the text of the first item in the clipboard's primary clip.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Db_Main db() {
        return Db_Main.getInstance(context());
    }

    private static Formula calc(String name) {
        return background(() -> db().getCalculationDao().getByName(name));
    }

    private static VariableEntity var(String name) {
        return background(() -> db().getVariableDao().findByName(name));
    }

    private static Session[] history() {
        return background(() -> db().getHistoryDao().getAllNow());
    }

    private static Session last() {
        Session[] all = history();
        // Throws when history is empty; the tests treat the last entry as the latest calculation.
        return all[all.length - 1];
    }

    // The last history entry, saved under name as the save dialog does.
    private static void seedCalc(String name) {
        Session s = last();
        // Every field, the lock flag included, is copied from the entry.
        background(() -> db().getCalculationDao().insert(new Formula(name, s.getItems(), s.getName(), s.getSubtitle(),
                s.getSummary(), s.getIcon(), s.getColor(), s.isExpanded(), s.isLocked())));
    }

    private static void seedVar(String name, String value) {
        // The variable goes straight into the database, bypassing the save dialog.
        background(() -> db().getVariableDao().insert(new VariableEntity(name, value)));
    }
}
