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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Saved calculations and variables (issue 9), through the calculator, its popups and the main menu. */
public class SavedItemsJobsTest extends AppTestBase {
    private static final ExecutorService tasks = Executors.newSingleThreadExecutor();

    @Test
    public void saveCalculationFromHistoryWarnsAndOverwrites() {
        calculator();
        keys(twoTV, multiplyTV, threeTV, resultTV);
        saveFromHistory(saveCalcButtonTV);
        name("a(b");
        assertFalse(dialogView(saveButtonTV).isEnabled());
        assertEquals(text(R.string.warning_illegal_char), text(dialogView(warningTV)));
        name("tax");
        click(dialogView(saveButtonTV));
        assertEquals(text(R.string.success_save_calc), ShadowToast.getTextOfLatestToast());
        assertEquals("6", calc("tax").getResult());

        keys(fourTV, plusTV, fiveTV, resultTV);
        saveFromHistory(saveCalcButtonTV);
        name("tax");
        assertEquals(text(R.string.warning_identical_name_calc), text(dialogView(warningTV)));
        click(dialogView(saveButtonTV));
        assertEquals(text(R.string.warning_overwrite_calculation), text(dialogView(introTV)));
        click(dialogView(yesButtonTV));
        assertEquals("9", calc("tax").getResult());
        assertEquals(1, (int) background(() -> db().getCategoryDao().count()));

        // 1 + tax refers to tax, so it cannot be saved as tax
        keys(oneTV, plusTV);
        insert(savedCalcsButtonTV, "tax", insertReferenceTV);
        keys(resultTV);
        saveFromHistory(saveCalcButtonTV);
        name("Tax");
        assertEquals(text(R.string.warning_circular_ref), text(dialogView(warningTV)));
        assertFalse(dialogView(saveButtonTV).isEnabled());
    }

    @Test
    public void saveResultAsVariableThenOverwriteIt() {
        calculator();
        keys(twoTV, multiplyTV, threeTV, resultTV);
        click(view(activeCalcTV));
        click(dialogView(saveResultButtonTV));
        name("rate");
        click(dialogView(saveButtonTV));
        assertEquals(text(R.string.success_save_var), ShadowToast.getTextOfLatestToast());
        assertEquals("6", var("rate").getValue());

        keys(clearTV, fourTV, plusTV, fiveTV, resultTV);
        saveFromHistory(saveResultButtonTV);
        name("rate");
        assertEquals(text(R.string.warning_identical_name_var), text(dialogView(warningTV)));
        click(dialogView(saveButtonTV));
        click(dialogView(noButtonTV)); // no: back to the save dialog, nothing changed
        assertEquals("6", var("rate").getValue());
        click(dialogView(saveButtonTV));
        assertEquals(text(R.string.warning_overwrite_variable), text(dialogView(introTV)));
        click(dialogView(yesButtonTV));
        assertEquals("9", var("rate").getValue());
    }

    @Test
    public void insertSavedItemsInFullOrAsReferenceAndEvaluate() {
        calculator();
        keys(oneTV, plusTV, twoTV, resultTV);
        seedCalc("tax");
        seedVar("rate", "4");
        // {menu button, insert button, brackets answer (0: none), result of 2 × item}
        int[][] cases = {{savedCalcsButtonTV, insertFullCalcTV, yesButtonTV, 6}, {savedCalcsButtonTV, insertFullCalcTV, noButtonTV, 4},
                {savedCalcsButtonTV, insertReferenceTV, 0, 6}, {variablesButtonTV, insertValueTV, 0, 8}, {variablesButtonTV, insertReferenceTV, 0, 8}};
        for (int[] c : cases) {
            keys(twoTV, multiplyTV);
            insert(c[0], c[0] == savedCalcsButtonTV ? "tax" : "rate", c[1]);
            if (c[2] != 0) click(dialogView(c[2]));
            keys(resultTV);
            assertEquals(String.valueOf(c[3]), last().getName());
        }
        assertTrue(last().getItems().toString().contains("#VARIABLE_INCLUDED_"));
    }

    @Test
    public void renameAndDeleteSavedCalculationRewriteTheCalculationsReferringToIt() {
        calculator();
        keys(oneTV, plusTV, twoTV, resultTV);
        seedCalc("tax");
        keys(oneTV, zeroTV, plusTV);
        insert(savedCalcsButtonTV, "tax", insertReferenceTV);
        keys(resultTV);
        seedCalc("net");

        menuOverview(savedCalcsButtonTV);
        swipe("net", ItemTouchHelper.RIGHT);
        name("tax"); // net refers to tax, so it cannot take its name
        assertEquals(text(R.string.warning_circular_ref), text(dialogView(warningTV)));
        assertFalse(dialogView(saveButtonTV).isEnabled());

        menuOverview(savedCalcsButtonTV);
        swipe("tax", ItemTouchHelper.RIGHT);
        name("vat");
        click(dialogView(saveButtonTV));
        assertTrue(text(dialogView(introTV)).contains("tax"));
        click(dialogView(confirmButtonTV));
        assertNull(calc("tax"));
        assertTrue(calc("net").getTokens().toString().contains("\u2329vat\u232a"));
        assertEquals("13", evaluate("net"));

        menuOverview(savedCalcsButtonTV);
        swipe("vat", ItemTouchHelper.LEFT);
        click(dialogView(includeButtonTV));
        assertNull(calc("vat"));
        assertFalse(calc("net").getTokens().toString().contains("#SUBROUTINE"));
        assertEquals("13", evaluate("net"));
    }

    @Test
    public void renameChangeAndDeleteVariableRewriteTheCalculationsReferringToIt() {
        calculator();
        seedVar("rate", "4");
        keys(twoTV, multiplyTV);
        insert(variablesButtonTV, "rate", insertReferenceTV);
        keys(resultTV);
        seedCalc("double");

        menuOverview(savedVarsButtonTV);
        swipe("rate", ItemTouchHelper.RIGHT);
        click(dialogView(editNameButtonTV));
        name("pct");
        click(dialogView(saveButtonTV));
        click(dialogView(confirmButtonTV));
        assertEquals("4", var("pct").getValue());
        assertTrue(calc("double").getTokens().toString().contains("\u2217pct\u2217"));

        menuOverview(savedVarsButtonTV);
        swipe("pct", ItemTouchHelper.RIGHT);
        for (int id : new int[]{editValueButtonTV, clearTV, fiveTV, saveButtonTV, confirmButtonTV}) click(dialogView(id));
        assertEquals("5", var("pct").getValue());
        assertEquals("10", evaluate("double"));

        menuOverview(savedVarsButtonTV);
        swipe("pct", ItemTouchHelper.LEFT);
        click(dialogView(includeButtonTV));
        assertNull(var("pct"));
        assertEquals("10", evaluate("double"));
    }

    @Test
    public void overviewsShareAndCopyInEachFormatWithAndWithoutTheName() {
        calculator();
        keys(twoTV, multiplyTV, threeTV, resultTV);
        seedCalc("tax");
        seedVar("rate", "4");
        int[] share = {shareCalcButtonTV, shareAllCalcButtonTV, shareResultButtonTV};
        int[] copy = {copyCalcButtonTV, copyAllCalcButtonTV, copyResultButtonTV};
        String[] expected = {"2 × 3", "2 × 3 = 6", "6"};
        for (int i = 0; i < 3; i++) {
            for (boolean named : new boolean[]{false, true}) {
                String want = (named ? "tax: " : "") + expected[i];
                calcOverview("tax", named, shareCalcResultButtonTV, share[i]);
                assertEquals(want, shared());
                calcOverview("tax", named, copyCalcResultButtonTV, copy[i]);
                assertEquals(want, clip());
            }
        }
        // a calculation with a reference is recomputed before it is shared or copied
        keys(oneTV, plusTV);
        insert(savedCalcsButtonTV, "tax", insertReferenceTV);
        keys(resultTV);
        seedCalc("net");
        calcOverview("net", true, shareCalcResultButtonTV, shareAllCalcButtonTV);
        assertEquals("net: 1 + \u2329tax\u232a = 7", shared());
        calcOverview("net", false, copyCalcResultButtonTV, copyResultButtonTV);
        assertEquals("7", clip());
        for (boolean named : new boolean[]{false, true}) {
            for (int button : new int[]{shareVariableButtonTV, copyVariableButtonTV}) {
                menuOverview(savedVarsButtonTV);
                pick("rate");
                if (named) dialogView(nameCheckBox).performClick();
                click(dialogView(button));
                assertEquals(named ? "rate: 4" : "4", button == copyVariableButtonTV ? clip() : shared());
            }
        }
    }

    @Test
    public void itemsPastTheFreeTierAreLockedAndStayLockedWithoutAnAd() {
        calculator();
        keys(twoTV, multiplyTV, threeTV, resultTV);
        for (int i = 1; i <= 11; i++) {
            seedVar("v" + i, String.valueOf(i));
            seedCalc("c" + i);
        }
        saveFromHistory(saveCalcButtonTV);
        name("c12");
        click(dialogView(saveButtonTV));
        click(view(insertIV));
        click(dialogView(savedCalcsButtonTV));
        assertLocked("c12", "c1");
        click(dialogView(cancelButtonTV));
        click(view(activeCalcTV));
        click(dialogView(saveResultButtonTV));
        name("v12");
        click(dialogView(saveButtonTV));
        String blacklist = context().getSharedPreferences("SharedPrefs_Features_Key", Context.MODE_PRIVATE)
                .getString("Blacklist_Variables_Key", "");
        assertTrue(blacklist, blacklist.contains(String.valueOf(var("v12").getId())));

        keys(clearTV, twoTV, multiplyTV);
        click(view(insertIV));
        click(dialogView(variablesButtonTV));
        assertLocked("v12", "v1");
        pick("v12");
        click(dialogView(insertValueTV));
        int entries = history().size();
        keys(resultTV);
        // the unlock dialog: no ad to watch (no fill), so cancel leaves it locked and uncalculated
        assertEquals(View.VISIBLE, dialogView(varMessageTV).getVisibility());
        assertFalse(dialogView(watchAd1TV).isEnabled());
        click(dialogView(cancelButtonTV));
        assertEquals(entries, history().size());
    }

    // --- helpers ---

    private void calculator() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // Saved items and history outlive a test in this JVM: start from none, and no dialog.
        background(() -> {
            db().getCategoryDao().deleteAll(db().getCategoryDao().getAll());
            for (VariableEntity v : db().getHistoryDao().getAll()) db().getHistoryDao().delete(v);
            db().getVariableDao().clear();
            return null;
        });
        idle();
        ShadowDialog.reset();
    }

    private void keys(int... ids) {
        for (int id : ids) click(view(id));
    }

    private void saveFromHistory(int button) {
        RecyclerView rv = view(historyRV);
        layout(rv);
        click(rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView);
        click(dialogView(saveCalcResultButtonTV));
        click(dialogView(button));
    }

    private void insert(int menuButton, String name, int button) {
        click(view(insertIV));
        click(dialogView(menuButton));
        pick(name);
        click(dialogView(button));
    }

    // Inserts the saved calculation in full without brackets; the result of "=".
    private String evaluate(String name) {
        click(view(clearTV));
        insert(savedCalcsButtonTV, name, insertFullCalcTV);
        click(dialogView(noButtonTV));
        click(view(resultTV));
        return last().getName();
    }

    private void menuOverview(int button) {
        click(activity.findViewById(homeIV));
        click(dialogView(button));
    }

    private void calcOverview(String name, boolean named, int mode, int button) {
        menuOverview(savedCalcsButtonTV);
        pick(name);
        if (named) dialogView(nameCheckBox).performClick();
        click(dialogView(mode));
        click(dialogView(button));
    }

    private static void pick(String name) {
        click(row(name));
    }

    private static View row(String name) {
        RecyclerView rv = (RecyclerView) dialogView(savedItemsRV);
        List<ListItem> items = ((SavedCalculationAdapter) rv.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(name)) {
                rv.scrollToPosition(i);
                layout(rv);
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void assertLocked(String locked, String free) {
        ImageView lock = row(locked).findViewById(lockedIV);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(R.drawable.ic_lock_red_24dp, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row(free).findViewById(lockedIV).getVisibility());
    }

    // As a swipe ends: the list's ItemTouchHelper callback gets onSwiped for the row.
    private static void swipe(String name, int direction) {
        View item = row(name);
        RecyclerView rv = (RecyclerView) dialogView(savedItemsRV);
        try {
            Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
            field.setAccessible(true);
            ((ItemTouchHelper.Callback) field.get(rv.getItemDecorationAt(0))).onSwiped(rv.getChildViewHolder(item), direction);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
    }

    private static void name(String name) {
        ((EditText) dialogView(saveNameET)).setText(name);
        settle();
    }

    private static void click(View v) {
        assertTrue(v.isEnabled() && v.performClick());
        settle();
    }

    // Lets the app's database tasks and the main-thread steps they chain run to the end.
    private static void settle() {
        for (int i = 0; i < 8; i++) {
            try {
                tasks.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(int id) {
        return context().getString(id);
    }

    private String shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private String clip() {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    private static Db_Main db() {
        return Db_Main.getInstance(context());
    }

    private static Formula calc(String name) {
        return background(() -> db().getCategoryDao().getByName(name));
    }

    private static VariableEntity var(String name) {
        return background(() -> db().getHistoryDao().findByName(name));
    }

    private static List<Session> history() {
        return Arrays.asList(background(() -> db().getVariableDao().getAllNow()));
    }

    private static Session last() {
        List<Session> all = history();
        return all.get(all.size() - 1);
    }

    // Saves the last history entry under name, as the save dialog stores it.
    private static void seedCalc(String name) {
        Session s = last();
        background(() -> db().getCategoryDao().insert(new Formula(name, s.getItems(), s.getName(), s.getSubtitle(),
                s.getSummary(), s.getIcon(), s.getColor(), s.isExpanded(), s.isLocked())));
    }

    private static void seedVar(String name, String value) {
        background(() -> db().getHistoryDao().insert(new VariableEntity(name, value)));
    }
}
