/*
 * Checks that string resources exist for the app's seeded data and its error dialogs. Units,
 * categories and currencies are seeded into an in-memory database and read back through their
 * LiveData queries. Each name the screens derive from a row is then looked up by resource name.
 * Every error key passed to DialogUtils.showError must come back as the dialog's text.
 */
package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.room.Room;

import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.model.Preset;
import com.torrorex.calculythm.db.model.Setting;
import com.torrorex.calculythm.db.model.Tag;
import com.torrorex.calculythm.db.populate.UnitTableSeeder;
import com.torrorex.calculythm.dialogs.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /** Text of the string resource with this name, as the screens look it up; "" when it is missing. */
    private String byName(String name) {
        // getIdentifier returns 0 when no string of that name exists, which becomes "" so callers
        // only test for emptiness.
        int id = res.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : res.getString(id);
    }

    private static <T> List<T> read(LiveData<List<T>> live) {
        final List<T> out = new ArrayList<>();
        // Each delivery replaces the list's contents, so out holds only the newest value the
        // LiveData emitted.
        live.observeForever(new Observer<List<T>>() {
            @Override
            public void onChanged(List<T> items) {
                out.clear();
                out.addAll(items);
            }
        });
        // Idling the main looper lets pending deliveries reach the observer before out is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    @Test
    public void everySeededUnitCategoryAndCurrencyHasItsTexts() {
        // allowMainThreadQueries and a query executor that runs each task inline make the LiveData
        // queries finish on the test thread, so a single looper idle is enough to read them.
        Db_Main db = Room.inMemoryDatabaseBuilder(context, Db_Main.class)
                .allowMainThreadQueries()
                .setQueryExecutor(Runnable::run)
                .build();
        UnitTableSeeder.populateDatabase(db.getCategoryDao(), db.getConverterDao(), db.getExchRateDao());

        List<Tag> categories = read(db.getCategoryDao().getAllLive());
        List<Preset> units = read(db.getConverterDao().getAllLive());
        List<Setting> currencies = read(db.getExchRateDao().getAll());
        assertEquals(27, categories.size());
        // Unit rows are expected to number the seeder's row count less 33, the number of currency
        // rows.
        assertEquals(UnitTableSeeder.getRowCount() - 33, units.size());
        assertEquals(33, currencies.size());

        // Missing names are gathered in one list, so a failure reports all of them at once instead
        // of only the first.
        List<String> missing = new ArrayList<>();
        for (Tag category : categories) {
            // A category's name is itself the resource name of its text.
            if (byName(category.getName()).isEmpty()) missing.add(category.getName());
        }
        for (Preset unit : units) {
            // Each unit needs its category's text, plus two texts named from the converter name
            // with _name_main and _symbol_main appended.
            for (String name : new String[]{unit.getCategoryName(), unit.getConverterName() + "_name_main", unit.getConverterName() + "_symbol_main"}) {
                if (byName(name).isEmpty()) missing.add(name);
            }
        }
        for (Setting currency : currencies) {
            for (String suffix : new String[]{"_curr_name", "_curr_abbr", "_curr_symbol"}) {
                // Each currency needs three texts, named from its constant with _curr_name,
                // _curr_abbr and _curr_symbol.
                if (byName(currency.getConstant() + suffix).isEmpty()) missing.add(currency.getConstant() + suffix);
            }
        }
        // The database is closed before the assertion, so a failure does not leave it open.
        db.close();
        // Comparing against "[]" prints every missing name in the failure message.
        assertEquals("[]", missing.toString());
    }

    // The keys DialogUtils.showError maps to a text of the same name.
    private static final String[] ERROR_KEYS = {
            "error_mess_unknown_fail", "error_mess_play_services", "error_mess_insert_calc", "error_mess_insert_var",
            "error_mess_invalid_entry", "error_mess_closing_brackets", "error_mess_uneven_brackets",
            "error_mess_calc_not_possible", "error_mess_first_expr_invalid", "error_mess_oper_req_after_nr",
            "error_mess_nr_brckt_req_after_open", "error_mess_oper_brckt_req_after_close",
            "error_mess_nr_brckt_req_after_oper", "error_mess_unknown_error", "error_mess_unknown_error_with_report",
            "error_mess_div_by_zero", "error_mess_unknown_oper", "error_mess_convert_input_no_nr",
            "error_mess_preceeding_zero", "error_mess_failed_zero_neg", "error_mess_failed_neg_one_over_one",
            "error_mess_oper_unsupported", "error_mess_failed_percentage", "error_mess_failed_negative",
            "error_mess_calc_not_found", "error_mess_var_not_found", "error_mess_ref_not_found",
            "error_mess_invalid_converter_selected", "error_mess_multiple_digits", "error_mess_update_failed",
            "error_mess_no_internet_exch", "error_mess_fail_refactor_calc", "error_mess_out_of_bounds"};

    @Test
    public void everyErrorKeyShowsItsOwnText() {
        // A bare FragmentActivity is enough to host the error dialogs; no app screen is started.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (String key : ERROR_KEYS) {
            DialogUtils.showError(activity, key);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView intro = dialog.findViewById(R.id.introTV);
            // The key is the assertion message, so a failure names the key whose text is blank or
            // differs from what the dialog shows.
            assertFalse(key, byName(key).trim().isEmpty());
            assertEquals(key, byName(key), intro.getText().toString());
            // Each dialog is dismissed before the next key is shown.
            dialog.dismiss();
        }
    }
}
