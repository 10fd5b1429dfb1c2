/*
 * Exercises the Room database through the app's view models on a Robolectric application. setUp
 * opens the Db_Main singleton before each test, and every test then calls view-model methods whose
 * results arrive as callbacks or LiveData values on the main looper. await hands such a call a
 * collector, awaitLive observes a LiveData, and both rely on waitUntil to keep idling the main
 * looper until a value arrives or 30 seconds pass. The tests cover first-open seeding, the seeded
 * factor strings, and the insert, update, delete and lookup calls of history rows, saved
 * calculations, saved variables and exchange rates.
 */
package com.torrorex.calculythm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.Preset;
import com.torrorex.calculythm.db.model.Session;
import com.torrorex.calculythm.db.model.Setting;
import com.torrorex.calculythm.db.model.Tag;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.db.populate.UnitTableSeeder;
import com.torrorex.calculythm.db.viewmodel.ConstantViewModel;
import com.torrorex.calculythm.db.viewmodel.FormulaViewModel;
import com.torrorex.calculythm.db.viewmodel.FunctionViewModel;
import com.torrorex.calculythm.db.viewmodel.HistoryViewModel;
import com.torrorex.calculythm.db.viewmodel.UnitViewModel;
import com.torrorex.calculythm.db.viewmodel.VariableViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The database as the app uses it: Db_Main.getInstance(context) behind the view models, whose
 * work runs on AsyncTask and Room background threads and reports back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Opens the singleton with the test application before any view model is created; the
        // returned instance isn't kept.
        Db_Main.getInstance(app);
    }

    @Test
    public void firstOpenSeedsEveryCategoryPresetAndRate() {
        UnitViewModel categories = new UnitViewModel(app);
        ConstantViewModel presets = new ConstantViewModel(app);
        FunctionViewModel rates = new FunctionViewModel(app);
        // On a first open, seeding is queued behind this query.
        await(done -> categories.count(done::accept));

        // Read only after the first query has returned, so the counts include the seeded rows.
        int categoryCount = await(done -> categories.count(done::accept));
        int presetCount = await(done -> presets.count(done::accept));
        int rateCount = await(done -> rates.count(done::accept));

        // 27 seeded tables map one to one to categories, and 33 rows are rates; the seeder's row
        // count covers presets and rates together.
        assertEquals(27, UnitTableSeeder.getTableCount());
        assertEquals(UnitTableSeeder.getTableCount(), categoryCount);
        assertEquals(33, rateCount);
        assertEquals(UnitTableSeeder.getRowCount(), presetCount + rateCount);
    }

    @Test
    public void seededFactorsReadBackAsWrittenAndAreNumbers() {
        UnitViewModel categories = new UnitViewModel(app);
        ConstantViewModel presets = new ConstantViewModel(app);
        // While seeding runs the observer may first see an empty or partial list, so the wait
        // holds out until all 27 categories are there.
        List<Tag> tags = awaitLive(categories.getItems(), list -> list.size() == 27);
        int energyId = -1;
        for (Tag tag : tags) {
            if ("table_energy".equals(tag.getName())) {
                energyId = tag.getId();
            }
        }

        // The presets in getResults follow the category passed to selectId, here the energy table.
        presets.selectId(energyId);
        List<Preset> energy = awaitLive(presets.getResults(), list -> !list.isEmpty());
        // Compared as a string, so the electronvolt factor must come back with exactly the digits
        // written and not in E notation.
        assertEquals("0.0000000000000000001602176565", valueOf(energy, "energy_electronvolt"));
        // compareTo ignores scale, so 29.288e9 matches the stored value however the same number is
        // written.
        assertEquals(0, new BigDecimal("29.288e9").compareTo(new BigDecimal(valueOf(energy, "energy_ton_of_coal_equiv"))));
        assertEquals(0, new BigDecimal("41.868e9").compareTo(new BigDecimal(valueOf(energy, "energy_tonne_of_oil_equiv"))));

        // Waits until every non-rate row is present, meaning presets plus the 33 rates equal the
        // seeder's row count.
        List<Preset> all = awaitLive(presets.getItems(), list -> list.size() + 33 == UnitTableSeeder.getRowCount());
        for (Preset preset : all) {
            // Temperature and fuel units hold their own name; UnitConverter converts them.
            if (!preset.getConverterValue().equals(preset.getConverterName())) {
                // The BigDecimal constructor throws NumberFormatException for any other factor
                // that isn't a number, which fails the test.
                new BigDecimal(preset.getConverterValue());
            }
        }
        assertEquals(0, new BigDecimal("2.418884254e-17").compareTo(new BigDecimal(valueOf(all, "time_atomic_unit_of_time"))));
    }

    @Test
    public void historyWritesDoWhatTheirNamesSay() {
        VariableViewModel history = new VariableViewModel(app);
        // Empties the history first, so the order checks below see only the rows this test adds.
        assertTrue(await(done -> history.clear(done::accept)));
        history.insert(entry("1+1", "2"));
        history.insert(entry("2+2", "4"));
        history.insert(entry("3+3", "6"));
        // The inserts aren't awaited, so fetchAll has to see all three rows, in insertion order.
        Session[] rows = await(done -> history.fetchAll(done::accept));
        assertEquals(Arrays.asList("2", "4", "6"), results(rows));

        Session changed = entry("2+2", "5");
        // The update finds its row by position, so the new Session takes the second row's stored
        // position, and its result becomes 5.
        changed.setPosition(rows[1].getPosition());
        history.update(changed);
        history.delete(rows[0]);
        assertEquals(Arrays.asList("5", "6"), results(await(done -> history.fetchAll(done::accept))));

        history.deleteAll(new Session[]{rows[2]});
        assertEquals(Arrays.asList("5"), results(await(done -> history.fetchAll(done::accept))));

        history.insertAll(new Session[]{entry("7+7", "14"), entry("8+8", "16")});
        Session[] more = await(done -> history.fetchAll(done::accept));
        assertEquals(Arrays.asList("5", "14", "16"), results(more));
        // results reads getName, which for rows built by entry holds the result argument, so
        // renaming changes the results read back.
        more[1].setName("15");
        more[2].setName("17");
        history.updateAll(new Session[]{more[1], more[2]});
        assertEquals(Arrays.asList("5", "15", "17"), results(await(done -> history.fetchAll(done::accept))));

        assertTrue(await(done -> history.clear(done::accept)));
        // The cast fixes T for await, which can't be inferred where the call is only used for
        // .length.
        assertEquals(0, ((Session[]) await(done -> history.fetchAll(done::accept))).length);
    }

    @Test
    public void savedCalculationWritesDoWhatTheirNamesSay() {
        FormulaViewModel calculations = new FormulaViewModel(app);
        // Counts are compared with this starting count, so rows already in the table don't matter.
        int before = await(done -> calculations.count(done::accept));
        calculations.insert(formula("calc_a", "1"));
        Formula a = await(done -> calculations.findByName(done::accept, "calc_a"));
        assertEquals("1", a.getResult());

        Formula changed = formula("calc_a", "2");
        // The update matches by id, so the replacement takes a's id.
        changed.setId(a.getId());
        calculations.update(changed);
        calculations.insertAll(new Formula[]{formula("calc_b", "3"), formula("calc_c", "4")});
        assertEquals("2", ((Formula) await(done -> calculations.findByName(done::accept, "calc_a"))).getResult());
        Formula b = await(done -> calculations.findByName(done::accept, "calc_b"));
        Formula c = await(done -> calculations.findByName(done::accept, "calc_c"));
        // Three rows were added in all: calc_a by insert, and calc_b and calc_c by insertAll.
        assertEquals(before + 3, (int) await(done -> calculations.count(done::accept)));

        calculations.remove(a);
        assertNull(await(done -> calculations.findByName(done::accept, "calc_a")));
        calculations.deleteAll(new Formula[]{b, c});
        assertEquals(before, (int) await(done -> calculations.count(done::accept)));
    }

    @Test
    public void savedVariableWritesDoWhatTheirNamesSay() {
        HistoryViewModel variables = new HistoryViewModel(app);
        int before = await(done -> variables.count(done::accept));
        // insertWithId reports the new row's id, which the update needs in order to reach that
        // row.
        long id = await(done -> variables.insertWithId(done::accept, new VariableEntity("x", "1")));
        VariableEntity changed = new VariableEntity("x", "2");
        changed.setId((int) id);
        variables.update(changed);
        VariableEntity stored = await(done -> variables.findByName(done::accept, "x"));
        assertEquals("2", stored.getValue());

        variables.delete(stored);
        assertEquals(before, (int) await(done -> variables.count(done::accept)));
    }

    @Test
    public void insertAllOfRatesReplacesTheStoredRateOfEachCurrency() {
        FunctionViewModel rates = new FunctionViewModel(app);
        int before = await(done -> rates.count(done::accept));

        // Writing a currency that already exists replaces the stored rate: the value becomes 1.5
        // while the count stays the same.
        rates.insertAll(new Setting[]{new Setting("exch_usd", "1.5", "2024-01-02")});
        Setting usd = await(done -> rates.findByName(done::accept, "exch_usd"));

        assertNotNull(usd);
        assertEquals("1.5", usd.getValue());
        assertEquals(before, (int) await(done -> rates.count(done::accept)));
        // A name with no row comes back as null through the callback.
        assertNull(await(done -> rates.findByName(done::accept, "exch_none")));
    }

    private static Session entry(String calculation, String result) {
        // The only token of the row is the calculation text, and the other arguments are null or
        // false.
        return new Session(new ArrayList<>(Arrays.asList(calculation)), result, calculation, calculation, null, null, false, false);
    }

    private static Formula formula(String name, String result) {
        return new Formula(name, new ArrayList<>(Arrays.asList(result)), result, name, null, null, null, false, false);
    }

    private static List<String> results(Session[] rows) {
        List<String> names = new ArrayList<>();
        for (Session row : rows) {
            names.add(row.getName());
        }
        return names;
    }

    private static String valueOf(List<Preset> presets, String unit) {
        for (Preset preset : presets) {
            if (unit.equals(preset.getConverterName())) {
                return preset.getConverterValue();
            }
        }
        // Failing here keeps a missing seeded unit from passing as null into the BigDecimal
        // comparisons.
        throw new AssertionError("no preset " + unit);
    }

    /** Idles the main looper, where callbacks and LiveData values arrive, until done holds. */
    private static void waitUntil(BooleanSupplier done) {
        // The 30-second limit, checked each round, turns a callback that never arrives into a
        // failure instead of a hung test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the pending main-looper work, then sleeps 5 ms so background threads
            // can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static <T> T await(Consumer<Consumer<T>> call) {
        List<T> box = new ArrayList<>();
        call.accept(box::add);
        waitUntil(() -> !box.isEmpty());
        // Only the first value delivered is returned, and waitUntil guarantees that at least one
        // has arrived.
        return box.get(0);
    }

    private static <T> List<T> awaitLive(LiveData<List<T>> live, Predicate<List<T>> ready) {
        List<List<T>> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner, and every emitted value is kept in seen.
        live.observeForever(seen::add);
        // Only the newest non-null value is tested, so an earlier partial list doesn't end the
        // wait.
        waitUntil(() -> !seen.isEmpty() && seen.get(seen.size() - 1) != null && ready.test(seen.get(seen.size() - 1)));
        return seen.get(seen.size() - 1);
    }
}
