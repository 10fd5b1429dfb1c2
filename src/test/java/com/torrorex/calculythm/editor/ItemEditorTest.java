/*
 * Runs ItemEditor's rename and delete of a saved calculation against the app database from
 * Db_Main.getInstance, inside a Robolectric activity. setUp inserts a calculation "tax", a
 * calculation "net" that references it, and a history entry that references it. Each test drives
 * the editor's dialogs and reads the rows back. All database work, including any AsyncTask the
 * code under test starts, runs on one single-thread executor, so the test's reads queue behind
 * that work. settle drains that executor and the main looper in turn.
 */
package com.torrorex.calculythm.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.adapters.SavedCalculationAdapter;
import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ItemEditorTest {
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private FragmentActivity activity;
    private Db_Main db;
    private int tax, net, history;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity is built, so any AsyncTask started later runs on the
        // executor that settle waits on.
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        db = Db_Main.getInstance(activity);
        // "net" = 10 + tax, and a history entry 1 - (-tax)
        tax = insert(new Formula("tax", tokens("2", "*", "3"), "6", "", "2 * 3", "", "", false, false));
        // A reference token is the prefix, the referenced row's id, then the name between U+2329
        // and U+232A. For tax id 5 that gives "#SUBROUTINE_INCLUDED_5", then "tax" in those
        // brackets.
        String reference = "#SUBROUTINE_INCLUDED_" + tax + "\u2329tax\u232a";
        // The comma-wrapped ",id," list records which calculations net uses. The delete test
        // expects it to become "" once the reference is pasted out.
        net = insert(new Formula("net", tokens("10", "+", reference), "16", "", "10 + " + reference, "," + tax + ",", "", false, false));
        // The reference sits inside a prefixed history token, so renaming or deleting must also
        // rewrite text that follows "ID_PosMin_".
        Session entry = new Session(tokens("1", "-", "ID_PosMin_" + reference), "7", "", "", "," + tax + ",", "", false, false);
        // insert returns a boxed long id; unboxing to long and then narrowing to int gives the key
        // that session() matches against getPosition.
        history = (int) (long) background.submit(() -> db.getHistoryDao().insert(entry)).get();
    }

    // The database outlives the test, so the rows it added go.
    @After
    public void tearDown() throws Exception {
        // Cleanup runs on the same executor, so it queues behind any work still pending. getById
        // can give null because the delete test has already removed tax.
        background.submit(() -> {
            for (int id : new int[]{tax, net}) {
                Formula formula = db.getCalculationDao().getById(id);
                if (formula != null) db.getCalculationDao().delete(formula);
            }
            for (Session session : db.getHistoryDao().getAllNow()) {
                if (session.getPosition() == history) db.getHistoryDao().delete(session);
            }
        }).get();
        // Shut down only after get() returns, so the cleanup has finished.
        background.shutdown();
    }

    @Test
    public void renameRewritesTheReferencesToTheNewName() throws Exception {
        ItemEditor editor = edit("Edit_Name_No_Overwrite_Key", "vat");
        // Confirming the warning applies the rename. The expected results show that ids in the
        // references stay the same and only the name between the brackets changes.
        editor.dialog.findViewById(R.id.confirmButtonTV).performClick();
        settle();

        String reference = "#SUBROUTINE_INCLUDED_" + tax + "\u2329vat\u232a";
        assertEquals("vat", calculation(tax).getName());
        assertEquals(tokens("10", "+", reference), calculation(net).getTokens());
        assertEquals("10 + " + reference, calculation(net).getRawDisplay());
        assertEquals(tokens("1", "-", "ID_PosMin_" + reference), session().getItems());
    }

    @Test
    public void deletePastesTheContentInPlaceOfTheReferences() throws Exception {
        ItemEditor editor = edit("Delete_Key", "");
        // This button replaces each reference with the deleted calculation's tokens in
        // parentheses. In the history token the prefix attaches to the opening parenthesis, giving
        // "ID_PosMin_(".
        editor.dialog.findViewById(R.id.includeButtonTV).performClick();
        settle();

        assertNull(calculation(tax));
        assertEquals(tokens("10", "+", "(", "2", "*", "3", ")"), calculation(net).getTokens());
        assertEquals("", calculation(net).getCalculationIds());
        assertEquals(tokens("1", "-", "ID_PosMin_(", "2", "*", "3", ")"), session().getItems());
        assertEquals("", session().getIcon());
    }

    @Test
    public void validateNameRefusesIllegalCharactersAndCircularReferences() {
        List<ListItem> calcs = Arrays.asList(item(1, "tax", ""), item(2, "net", ",1,"));
        List<ListItem> vars = Arrays.asList(new ListItem(7, "ID_Variable", "rate", "", "", "2", "", "", false, false));
        // Runs on net's list ",2," before the static checks below.
        new ItemEditor().buildReferencePath(calcs, ",2,", false);

        // The list starts with id 2 and then adds id 1, which calculation 2 references.
        assertEquals(Arrays.asList(2, 1), ItemEditor.parseIdList(calcs, ",2,"));
        assertEquals("Contains_Illegal_Characters", ItemEditor.validateName(calcs, vars, true, "a(b"));
        // "Tax" differs from "tax" only in case and is still refused as circular.
        assertEquals("Circular_Reference", ItemEditor.validateName(calcs, vars, true, "Tax"));
        assertEquals("Identical_Name_As_Variable", ItemEditor.validateName(calcs, vars, true, "rate"));
        // With the flag false, a name already taken gives the name-clash result instead.
        assertEquals("Identical_Name_As_Calculation", ItemEditor.validateName(calcs, vars, false, "net"));
        assertEquals("", ItemEditor.validateName(calcs, vars, true, "total"));
    }

    // Starts the edit of "tax" and waits for the impact warning.
    private ItemEditor edit(String action, String newName) throws Exception {
        // A snapshot of every calculation at this point, passed to initChange.
        List<Formula> calculations = Arrays.asList(background.submit(() -> db.getCalculationDao().getAll()).get());
        Dialog listDialog = new Dialog(activity);
        SavedCalculationAdapter adapter = new SavedCalculationAdapter(activity, "ID_Subroutine", -1);
        ItemEditor editor = new ItemEditor();
        editor.initChange(action, newName, activity, adapter, listDialog, 0, new RecyclerView(activity), calculations, item(tax, "tax", ""));
        // Waits until the impact warning is up, so the returned editor's dialog field is that
        // warning.
        settle();
        return editor;
    }

    private ListItem item(int id, String name, String calcIds) {
        return new ListItem(id, "ID_Subroutine", name, "", "", "6", calcIds, "", false, false);
    }

    private int insert(Formula formula) throws Exception {
        return (int) (long) background.submit(() -> db.getCalculationDao().insert(formula)).get();
    }

    private Formula calculation(int id) throws Exception {
        return background.submit(() -> db.getCalculationDao().getById(id)).get();
    }

    private Session session() throws Exception {
        for (Session session : background.submit(() -> db.getHistoryDao().getAllNow()).get()) {
            if (session.getPosition() == history) return session;
        }
        return null;
    }

    private static ArrayList<String> tokens(String... tokens) {
        // Builds a fresh ArrayList. List.equals compares element by element, so it matches any
        // list the DAO returns with the same tokens.
        return new ArrayList<>(Arrays.asList(tokens));
    }

    // Lets the background tasks and the main-thread callbacks they post run to the end.
    private void settle() throws Exception {
        // Each round waits for all queued background tasks, then runs the main-thread callbacks,
        // which may queue more background work. Twenty rounds bound the number of hand-offs; a
        // longer chain would leave work unfinished.
        for (int i = 0; i < 20; i++) {
            background.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void styledTextWithAnUnclosedCalculationNameIsShownPlain() {
        // An opening bracket with no closing one gives unstyled text, with no character dropped.
        assertEquals("1 + \u2329tax", TextFormatter.buildStyledText(activity, "1 + \u2329tax", 0).toString());
    }
}
