package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SavedItemsJobsTest extends AppTestBase {

    @Test
    public void saveCalculationFromHistoryWarnsAndOverwrites() {
        calculator();
        keys(R.id.twoTV, R.id.multiplyTV, R.id.threeTV, R.id.resultTV);
        saveFromHistory(R.id.saveCalcButtonTV);
        name("a(b");
        assertFalse(dialogView(R.id.saveButtonTV).isEnabled());
        assertEquals(text(R.string.warning_illegal_char), text(dialogView(R.id.warningTV)));
        name("tax");
        click(dialogView(R.id.saveButtonTV));
        assertEquals(text(R.string.success_save_calc), ShadowToast.getTextOfLatestToast());
        assertEquals("6", calc("tax").getResult());

        keys(R.id.fourTV, R.id.plusTV, R.id.fiveTV, R.id.resultTV);
        saveFromHistory(R.id.saveCalcButtonTV);
        name("tax");
        assertEquals(text(R.string.warning_identical_name_calc), text(dialogView(R.id.warningTV)));
        click(dialogView(R.id.saveButtonTV));
        assertEquals(text(R.string.warning_overwrite_calculation), text(dialogView(R.id.introTV)));
        click(dialogView(R.id.yesButtonTV));
        assertEquals("9", calc("tax").getResult());
        assertEquals(1, (int) background(() -> db().getCategoryDao().count()));

        // 1 + tax refers to tax, so it cannot be saved as tax
        keys(R.id.oneTV, R.id.plusTV);
        insertCalc("tax", R.id.insertReferenceTV);
        keys(R.id.resultTV);
        saveFromHistory(R.id.saveCalcButtonTV);
        name("Tax");
        assertEquals(text(R.string.warning_circular_ref), text(dialogView(R.id.warningTV)));
        assertFalse(dialogView(R.id.saveButtonTV).isEnabled());
    }

    @Test
    public void saveResultAsVariableThenOverwriteIt() {
        calculator();
        keys(R.id.twoTV, R.id.multiplyTV, R.id.threeTV, R.id.resultTV);
        tap(R.id.activeCalcTV);
        click(dialogView(R.id.saveResultButtonTV));
        name("rate");
        click(dialogView(R.id.saveButtonTV));
        assertEquals(text(R.string.success_save_var), ShadowToast.getTextOfLatestToast());
        assertEquals("6", var("rate").getValue());

        keys(R.id.clearTV, R.id.fourTV, R.id.plusTV, R.id.fiveTV, R.id.resultTV);
        saveFromHistory(R.id.saveResultButtonTV);
        name("rate");
        assertEquals(text(R.string.warning_identical_name_var), text(dialogView(R.id.warningTV)));
        click(dialogView(R.id.saveButtonTV));
        assertEquals(text(R.string.warning_overwrite_variable), text(dialogView(R.id.introTV)));
        click(dialogView(R.id.yesButtonTV));
        assertEquals("9", var("rate").getValue());
    }

    @Test
    public void insertSavedItemsInFullOrAsReferenceAndEvaluate() {
        calculator();
        keys(R.id.oneTV, R.id.plusTV, R.id.twoTV, R.id.resultTV);
        seedCalc("tax");
        seedVar("rate", "4");
        int[][] cases = {{R.id.insertFullCalcTV, R.id.yesButtonTV, 6}, {R.id.insertFullCalcTV, R.id.noButtonTV, 4},
                {R.id.insertReferenceTV, 0, 6}, {R.id.insertValueTV, -1, 8}, {R.id.insertReferenceTV, -1, 8}};
        for (int[] c : cases) {
            keys(R.id.twoTV, R.id.multiplyTV);
            if (c[1] >= 0) insertCalc("tax", c[0]); else insertVar("rate", c[0]);
            if (c[1] > 0) click(dialogView(c[1]));
            keys(R.id.resultTV);
            assertEquals(String.valueOf(c[2]), last().getName());
        }
        assertTrue(last().getItems().toString().contains("#VARIABLE_INCLUDED_"));
    }

    @Test
    public void renameAndDeleteSavedCalculationRewriteTheCalculationsReferringToIt() {
        calculator();
        keys(R.id.oneTV, R.id.plusTV, R.id.twoTV, R.id.resultTV);
        seedCalc("tax");
        keys(R.id.oneTV, R.id.zeroTV, R.id.plusTV);
        insertCalc("tax", R.id.insertReferenceTV);
        keys(R.id.resultTV);
        seedCalc("net");

        menuOverview(R.id.savedCalcsButtonTV);
        swipe("tax", ItemTouchHelper.RIGHT);
        ((EditText) dialogView(R.id.saveNameET)).setText("vat");
        click(dialogView(R.id.saveButtonTV));
        assertTrue(text(dialogView(R.id.introTV)).contains("tax"));
        click(dialogView(R.id.confirmButtonTV));
        assertNull(calc("tax"));
        assertTrue(calc("net").getTokens().toString().contains("\u2329vat\u232a"));
        assertEquals("13", evaluate("net"));

        menuOverview(R.id.savedCalcsButtonTV);
        swipe("vat", ItemTouchHelper.LEFT);
        click(dialogView(R.id.includeButtonTV));
        assertNull(calc("vat"));
        assertFalse(calc("net").getTokens().toString().contains("#SUBROUTINE"));
        assertEquals("13", evaluate("net"));
    }

    @Test
    public void renameChangeAndDeleteVariableRewriteTheCalculationsReferringToIt() {
        calculator();
        seedVar("rate", "4");
        keys(R.id.twoTV, R.id.multiplyTV);
        insertVar("rate", R.id.insertReferenceTV);
        keys(R.id.resultTV);
        seedCalc("double");

        menuOverview(R.id.savedVarsButtonTV);
        swipe("rate", ItemTouchHelper.RIGHT);
        click(dialogView(R.id.editNameButtonTV));
        ((EditText) dialogView(R.id.saveNameET)).setText("pct");
        click(dialogView(R.id.saveButtonTV));
        click(dialogView(R.id.confirmButtonTV));
        assertEquals("4", var("pct").getValue());
        assertTrue(calc("double").getTokens().toString().contains("\u2217pct\u2217"));

        menuOverview(R.id.savedVarsButtonTV);
        swipe("pct", ItemTouchHelper.RIGHT);
        click(dialogView(R.id.editValueButtonTV));
        for (int id : new int[]{R.id.clearTV, R.id.fiveTV, R.id.saveButtonTV}) click(dialogView(id));
        click(dialogView(R.id.confirmButtonTV));
        assertEquals("5", var("pct").getValue());
        assertEquals("10", evaluate("double"));

        menuOverview(R.id.savedVarsButtonTV);
        swipe("pct", ItemTouchHelper.LEFT);
        click(dialogView(R.id.includeButtonTV));
        assertNull(var("pct"));
        assertEquals("10", evaluate("double"));
    }

    @Test
    public void overviewsShareAndCopyInEachFormatWithAndWithoutTheName() {
        calculator();
        keys(R.id.twoTV, R.id.multiplyTV, R.id.threeTV, R.id.resultTV);
        seedCalc("tax");
        seedVar("rate", "4");
        int[] share = {R.id.shareCalcButtonTV, R.id.shareAllCalcButtonTV, R.id.shareResultButtonTV};
        int[] copy = {R.id.copyCalcButtonTV, R.id.copyAllCalcButtonTV, R.id.copyResultButtonTV};
        String[] expected = {"2 × 3", "2 × 3 = 6", "6"};
        for (int i = 0; i < 3; i++) {
            for (boolean named : new boolean[]{false, true}) {
                String want = (named ? "tax: " : "") + expected[i];
                calcOverview(named, R.id.shareCalcResultButtonTV, share[i]);
                assertEquals(want, shared());
                calcOverview(named, R.id.copyCalcResultButtonTV, copy[i]);
                assertEquals(want, clip());
            }
        }
        for (boolean named : new boolean[]{false, true}) {
            for (int button : new int[]{R.id.shareVariableButtonTV, R.id.copyVariableButtonTV}) {
                menuOverview(R.id.savedVarsButtonTV);
                pick("rate");
                if (named) dialogView(R.id.nameCheckBox).performClick();
                click(dialogView(button));
                assertEquals(named ? "rate: 4" : "4", button == R.id.copyVariableButtonTV ? clip() : shared());
            }
        }
    }

    @Test
    public void itemsPastTheFreeTierAreLockedAndStayLockedWithoutAnAd() {
        calculator();
        for (int i = 1; i <= 11; i++) seedVar("v" + i, String.valueOf(i));
        keys(R.id.twoTV, R.id.multiplyTV, R.id.threeTV, R.id.resultTV);
        tap(R.id.activeCalcTV);
        click(dialogView(R.id.saveResultButtonTV));
        name("v12");
        click(dialogView(R.id.saveButtonTV));
        String blacklist = context().getSharedPreferences("SharedPrefs_Features_Key", Context.MODE_PRIVATE)
                .getString("Blacklist_Variables_Key", "");
        assertTrue(blacklist, blacklist.contains(String.valueOf(var("v12").getId())));

        keys(R.id.clearTV, R.id.twoTV, R.id.multiplyTV);
        tap(R.id.insertIV);
        click(dialogView(R.id.variablesButtonTV));
        RecyclerView rv = (RecyclerView) dialogView(R.id.savedItemsRV);
        ImageView lock = row(rv, "v12").findViewById(R.id.lockedIV);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(R.drawable.ic_lock_red_24dp, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row(rv, "v1").findViewById(R.id.lockedIV).getVisibility());
        click(row(rv, "v12"));
        click(dialogView(R.id.insertValueTV));
        int entries = history().size();
        keys(R.id.resultTV);
        assertEquals(View.VISIBLE, dialogView(R.id.varMessageTV).getVisibility());
        assertFalse(dialogView(R.id.watchAd1TV).isEnabled());
        click(dialogView(R.id.cancelButtonTV));
        assertEquals(entries, history().size());
    }

    // --- helpers ---

    private void calculator() {
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // The saved items and history outlive a test in this JVM: start from none, with no dialog.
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
        for (int id : ids) tap(id);
    }

    private void saveFromHistory(int button) {
        RecyclerView rv = view(R.id.historyRV);
        layout(rv);
        click(rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView);
        click(dialogView(R.id.saveCalcResultButtonTV));
        click(dialogView(button));
    }

    private void insertCalc(String name, int button) {
        tap(R.id.insertIV);
        click(dialogView(R.id.savedCalcsButtonTV));
        pick(name);
        click(dialogView(button));
    }

    private void insertVar(String name, int button) {
        tap(R.id.insertIV);
        click(dialogView(R.id.variablesButtonTV));
        pick(name);
        click(dialogView(button));
    }

    /** Inserts the saved calculation in full, without brackets, and returns the result of "=". */
    private String evaluate(String name) {
        tap(R.id.clearTV);
        insertCalc(name, R.id.insertFullCalcTV);
        click(dialogView(R.id.noButtonTV));
        tap(R.id.resultTV);
        return last().getName();
    }

    private void menuOverview(int button) {
        click(activity.findViewById(R.id.homeIV));
        click(dialogView(button));
    }

    private void calcOverview(boolean named, int mode, int button) {
        menuOverview(R.id.savedCalcsButtonTV);
        pick("tax");
        if (named) dialogView(R.id.nameCheckBox).performClick();
        click(dialogView(mode));
        click(dialogView(button));
    }

    private static void pick(String name) {
        click(row((RecyclerView) dialogView(R.id.savedItemsRV), name));
    }

    private static View row(RecyclerView rv, String name) {
        layout(rv);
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

    private static void swipe(String name, int direction) {
        RecyclerView rv = (RecyclerView) dialogView(R.id.savedItemsRV);
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(row(rv, name));
        try {
            ItemTouchHelper helper = (ItemTouchHelper) rv.getItemDecorationAt(0);
            Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
            field.setAccessible(true);
            ((ItemTouchHelper.Callback) field.get(helper)).onSwiped(holder, direction);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
    }

    private void name(String name) {
        ((EditText) dialogView(R.id.saveNameET)).setText(name);
        idle();
    }

    private static void click(View v) {
        if (v == null) dump(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
        assertTrue(v.isEnabled() && v.performClick());
        idle();
    }

    private static void dump(View v, String ind) {
        String n = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + n + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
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
        return java.util.Arrays.asList(background(() -> db().getVariableDao().getAllNow()));
    }

    private static Session last() {
        List<Session> all = history();
        return all.get(all.size() - 1);
    }

    /** Saves the last history entry under name, as the save dialog stores it. */
    private static void seedCalc(String name) {
        Session s = last();
        background(() -> db().getCategoryDao().insert(new Formula(name, s.getItems(), s.getName(), s.getSubtitle(),
                s.getSummary(), s.getIcon(), s.getColor(), s.isExpanded(), s.isLocked())));
    }

    private static void seedVar(String name, String value) {
        background(() -> db().getHistoryDao().insert(new VariableEntity(name, value)));
    }
}
