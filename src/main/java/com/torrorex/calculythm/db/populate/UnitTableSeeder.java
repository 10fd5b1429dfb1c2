/*
 * Seeds the unit-conversion database with its starting data: 27 category tags, one block of
 * conversion presets per category, and a set of exchange-rate settings. populateDatabase runs
 * three steps in a fixed order. It saves the tags through VariableDao, then looks each tag up by
 * name to get the id that every preset of that category carries and saves the presets through
 * ConversionDao, and finally inserts the rates through ExchRateDao. Each step returns a success
 * flag, and a step runs only if the one before it succeeded. The steps share the static
 * errorMessage field, which each step clears on entry and sets on failure. getTableCount and
 * getRowCount rebuild the same arrays only to report how many tags and rows a full seed writes.
 */
package com.torrorex.calculythm.db.populate;

import com.torrorex.calculythm.db.dao.ConversionDao;
import com.torrorex.calculythm.db.dao.ExchRateDao;
import com.torrorex.calculythm.db.dao.VariableDao;
import com.torrorex.calculythm.db.model.Preset;
import com.torrorex.calculythm.db.model.Setting;
import com.torrorex.calculythm.db.model.Tag;

import java.util.Calendar;

/**
 * Every member is static, so the class is used without an instance, and concurrent calls share one
 * errorMessage.
 */
public class UnitTableSeeder {

    /**
     * Text of the most recent failure. populateDatabase sets it to an empty string and so does
     * each step it calls, so after a run it describes only the last step that failed. After a
     * fully successful run it is left empty, because populateExchangeRates clears it and then
     * succeeds.
     */
    private static String errorMessage;

    /**
     * Builds the volume presets for the given category id. The id is passed in rather than looked
     * up here, so the same builder serves both the real seed (with the id read back from the saved
     * tag) and getRowCount (with a placeholder id).
     */
    private static Preset[] volumeTable(int categoryId){
        // 53 rows, each built from the category id, the table name, a unit key and a factor
        // written as a decimal string. Litre and cubic_decimetre both hold 1 and the other values
        // line up against them: cubic_metre is 1000, millilitre and cubic_centimetre are both
        // 0.001, and gallon_imperial 4.54609 is 8 × pint_imperial 0.56826125. Worked example:
        // cubic_foot 28.316846592 is 1000 × 0.3048³, where 0.3048 is the foot_internat factor in
        // lengthTable.
        Preset volumePresetArray[] = {
                new Preset(categoryId,"table_volume","volume_barrel_imperial","163.65924"),
                new Preset(categoryId,"table_volume","volume_barrel_petroleum","158.9872949"),
                new Preset(categoryId,"table_volume","volume_barrel_us_dry","115.627124072727"),
                new Preset(categoryId,"table_volume","volume_barrel_us_fluid","119.240471196"),
                new Preset(categoryId,"table_volume","volume_cubic_centimetre","0.001"),
                new Preset(categoryId,"table_volume","volume_centilitre","0.01"),
                new Preset(categoryId,"table_volume","volume_cubic_decimetre","1"),
                new Preset(categoryId,"table_volume","volume_cubic_foot","28.316846592"),
                new Preset(categoryId,"table_volume","volume_cubic_inch","0.016387064"),
                new Preset(categoryId,"table_volume","volume_cubic_km","1000000000000"),
                new Preset(categoryId,"table_volume","volume_cubic_millimetre","0.000001"),
                new Preset(categoryId,"table_volume","volume_cubic_metre","1000"),
                new Preset(categoryId,"table_volume","volume_cubic_mile","4168181825440.58"),
                new Preset(categoryId,"table_volume","volume_cubic_yard","764.554857984"),
                new Preset(categoryId,"table_volume","volume_cup_canadian","0.2273045"),
                new Preset(categoryId,"table_volume","volume_cup_metric","0.25"),
                new Preset(categoryId,"table_volume","volume_cup_us_customary","0.2365882365"),
                new Preset(categoryId,"table_volume","volume_cup_us_fda","0.24"),
                new Preset(categoryId,"table_volume","volume_decilitre","0.1"),
                new Preset(categoryId,"table_volume","volume_fluid_drachm_imperial","0.0035516328125"),
                new Preset(categoryId,"table_volume","volume_fluid_dram_us","0.0036966911953125"),
                new Preset(categoryId,"table_volume","volume_gallon_imperial","4.54609"),
                new Preset(categoryId,"table_volume","volume_gallon_us_dry","4.40488377086"),
                new Preset(categoryId,"table_volume","volume_gallon_us_fluid","3.785411784"),
                new Preset(categoryId,"table_volume","volume_gill_imperial","0.1420653125"),
                new Preset(categoryId,"table_volume","volume_gill_us","0.11829411825"),
                new Preset(categoryId,"table_volume","volume_hectolitre","100"),
                new Preset(categoryId,"table_volume","volume_litre","1"),
                new Preset(categoryId,"table_volume","volume_microlitre","0.000001"),
                new Preset(categoryId,"table_volume","volume_millilitre","0.001"),
                new Preset(categoryId,"table_volume","volume_ounce_fluid_imperial","0.0284130742"),
                new Preset(categoryId,"table_volume","volume_ounce_fluid_us","0.0295735296"),
                new Preset(categoryId,"table_volume","volume_ounce_fluid_us_fda","0.03"),
                new Preset(categoryId,"table_volume","volume_pint_imperial","0.56826125"),
                new Preset(categoryId,"table_volume","volume_pint_us_dry","0.5506104713575"),
                new Preset(categoryId,"table_volume","volume_pint_us_fluid","0.473176473"),
                new Preset(categoryId,"table_volume","volume_quart_imperial","1.1365225"),
                new Preset(categoryId,"table_volume","volume_quart_us_dry","1.101220942715"),
                new Preset(categoryId,"table_volume","volume_quart_us_fluid","0.946352946"),
                new Preset(categoryId,"table_volume","volume_tablespoon_australian","0.02"),
                new Preset(categoryId,"table_volume","volume_tablespoon_canadian","0.01420653125"),
                new Preset(categoryId,"table_volume","volume_tablespoon_imperial","0.0177581640625"),
                new Preset(categoryId,"table_volume","volume_tablespoon_metric","0.015"),
                new Preset(categoryId,"table_volume","volume_tablespoon_us_customary","0.01478676478125"),
                new Preset(categoryId,"table_volume","volume_tablespoon_us_fda","0.015"),
                new Preset(categoryId,"table_volume","volume_teaspoon_canadian","0.004735510416"),
                new Preset(categoryId,"table_volume","volume_teaspoon_imperial","0.00591938802083"),
                new Preset(categoryId,"table_volume","volume_teaspoon_metric","0.005"),
                new Preset(categoryId,"table_volume","volume_teaspoon_us_customary","0.004928922"),
                new Preset(categoryId,"table_volume","volume_teaspoon_us_fda","0.005"),
                new Preset(categoryId,"table_volume","volume_ton_displacement","991.08963072"),
                new Preset(categoryId,"table_volume","volume_ton_freight","1132.67386368"),
                new Preset(categoryId,"table_volume","volume_ton_water","1018.32416")
        };

        // A new array is built on every call, so callers may keep or pass on the result without it
        // being shared with another call.
        return volumePresetArray;
    }

    /**
     * Builds the volume-flow presets. Each volume unit appears three times, per hour, per minute
     * and per second, in that order.
     */
    private static Preset[] volumeFlowTable(int categoryId){
        // 39 rows, 13 volume units times three time bases. The per-second value repeats the unit's
        // factor from volumeTable and the other two divide it by the time span. Example:
        // barrel_imperial_second 163.65924 matches the volume row, the minute row is 163.65924 /
        // 60 = 2.727654, and the hour row is 163.65924 / 3600 = 0.0454609. litre_second holds 1 as
        // the anchor.
        Preset volumeflowPresetArray[] = {
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_imperial_hour","0.0454609"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_imperial_minute","2.727654"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_imperial_second","163.65924"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_petroleum_hour","0.0441631374722222"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_petroleum_minute","2.64978824833333"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_petroleum_second","158.9872949"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_us_dry_hour","0.0321186455757575"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_us_dry_minute","1.92711873454545"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_us_dry_second","115.627124072727"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_us_fluid_hour","0.03312235311"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_us_fluid_minute","1.9873411866"),
                new Preset(categoryId,"table_volumeflow","volumeflow_barrel_us_fluid_second","119.240471196"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_foot_hour","0.00786579072"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_foot_minute","0.4719474432"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_foot_second","28.316846592"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_inch_hour","0.00000455196222222222"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_inch_minute","0.000273117733333333"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_inch_second","0.016387064"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_metre_hour","0.277777777777778"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_metre_minute","16.6666666666667"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_metre_second","1000"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_yard_hour","0.21237634944"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_yard_minute","12.7425809664"),
                new Preset(categoryId,"table_volumeflow","volumeflow_cubic_yard_second","764.554857984"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_us_dry_hour","0.00122357882523889"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_us_dry_minute","0.0734147295143333"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_us_dry_second","4.40488377086"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_us_fluid_hour","0.00105150327333333"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_us_fluid_minute","0.0630901964"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_us_fluid_second","3.785411784"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_imp_fluid_hour","0.00126280277777778"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_imp_fluid_minute","0.0757681666666667"),
                new Preset(categoryId,"table_volumeflow","volumeflow_gallon_imp_fluid_second","4.54609"),
                new Preset(categoryId,"table_volumeflow","volumeflow_litre_hour","0.000277777777777778"),
                new Preset(categoryId,"table_volumeflow","volumeflow_litre_minute","0.0166666666666667"),
                new Preset(categoryId,"table_volumeflow","volumeflow_litre_second","1"),
                new Preset(categoryId,"table_volumeflow","volumeflow_millilitre_hour","0.000000277777777777778"),
                new Preset(categoryId,"table_volumeflow","volumeflow_millilitre_minute","0.0000166666666666667"),
                new Preset(categoryId,"table_volumeflow","volumeflow_millilitre_second","0.001")
        };

        // Rows are returned in the listed order. That order is the order ConversionDao.saveAll
        // receives them.
        return volumeflowPresetArray;
    }

    /**
     * Builds the mass-flow presets. Unlike volumeFlowTable, each unit is listed per second,
     * minute, hour and then day.
     */
    private static Preset[] weightFlowTable(int categoryId){
        // 36 rows, nine mass units times four time bases, with kilogram_second at 1. Each step
        // divides the per-second value by the span in seconds. Example: kilogram_minute is 1 / 60
        // ≈ 0.0166666666666667, and kilogram_day is 1 / 86400 ≈ 0.0000115740740740741.
        // pound_second 0.45359237 repeats the pound_us_imp factor from massWeightTable, so the two
        // tables stay consistent only if both are edited together.
        Preset weightFlow[] = {
                new Preset(categoryId,"table_weightflow","weight_flow_gram_second","0.001"),
                new Preset(categoryId,"table_weightflow","weight_flow_gram_minute","0.0000166666666666667"),
                new Preset(categoryId,"table_weightflow","weight_flow_gram_hour","0.000000277777777777778"),
                new Preset(categoryId,"table_weightflow","weight_flow_gram_day","0.0000000115740740740741"),
                new Preset(categoryId,"table_weightflow","weight_flow_kilogram_second","1"),
                new Preset(categoryId,"table_weightflow","weight_flow_kilogram_minute","0.0166666666666667"),
                new Preset(categoryId,"table_weightflow","weight_flow_kilogram_hour","0.000277777777777778"),
                new Preset(categoryId,"table_weightflow","weight_flow_kilogram_day","0.0000115740740740741"),
                new Preset(categoryId,"table_weightflow","weight_flow_microgram_second","0.000000001"),
                new Preset(categoryId,"table_weightflow","weight_flow_microgram_minute","0.0000000000166666666667"),
                new Preset(categoryId,"table_weightflow","weight_flow_microgram_hour","0.0000000000002777777778"),
                new Preset(categoryId,"table_weightflow","weight_flow_microgram_day","0.0000000000000115740740740741"),
                new Preset(categoryId,"table_weightflow","weight_flow_milligram_second","0.000001"),
                new Preset(categoryId,"table_weightflow","weight_flow_milligram_minute","0.0000000166666666666667"),
                new Preset(categoryId,"table_weightflow","weight_flow_milligram_hour","0.0000000002777777777778"),
                new Preset(categoryId,"table_weightflow","weight_flow_milligram_day","0.0000000000115740740740741"),
                new Preset(categoryId,"table_weightflow","weight_flow_ounce_second","0.028349523125"),
                new Preset(categoryId,"table_weightflow","weight_flow_ounce_minute","0.000472492052083333"),
                new Preset(categoryId,"table_weightflow","weight_flow_ounce_hour","0.00000787486753472222"),
                new Preset(categoryId,"table_weightflow","weight_flow_ounce_day","0.000000328119480613426"),
                new Preset(categoryId,"table_weightflow","weight_flow_pound_second","0.45359237"),
                new Preset(categoryId,"table_weightflow","weight_flow_pound_minute","0.00755987283333333"),
                new Preset(categoryId,"table_weightflow","weight_flow_pound_hour","0.000125997880555556"),
                new Preset(categoryId,"table_weightflow","weight_flow_pound_day","0.00000524991168981482"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_metric_second","1000"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_metric_minute","16.6666666666667"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_metric_hour","0.277777777777778"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_metric_day","0.0115740740740741"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_short_second","907.18474"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_short_minute","15.1197456666667"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_short_hour","0.251995761111111"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_short_day","0.0104998233796296"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_long_second","1016.0469088"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_long_minute","16.9341151466667"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_long_hour","0.282235252444444"),
                new Preset(categoryId,"table_weightflow","weight_flow_ton_long_day","0.0117598021851852")
        };

        // The array holds only values built here, with no database state, so the same result can
        // be counted or saved.
        return weightFlow;
    }

    /**
     * Public entry point. It must receive DAOs that are ready for writes, and it reports no result
     * to the caller itself; the outcome is left in errorMessage. The call order is fixed because
     * the unit-table step reads back the tag ids that the table step saves.
     */
    public static void populateDatabase(VariableDao variableDao, ConversionDao conversionDao, ExchRateDao exchRateDao) {
        // reset the error message before populating
        errorMessage = "";
        // Tags must exist before any preset is saved, because populateUnitTables gets each
        // category id by looking the tag up by name.
        boolean success = createTables(variableDao);
        // Presets are saved only when every tag was saved. Otherwise the lookups could not find
        // their names.
        if (success) {
            // fill the conversion tables
            success = populateUnitTables(variableDao, conversionDao);
        }
        else if (errorMessage.equals("")) {
            // This runs only if createTables failed without leaving a message. Its own catch
            // always sets one, so the shown code does not reach this line through that path.
            errorMessage = "Error creating tables: unknown error";
        }
        // success now reflects the unit-table step, or the table step if the unit tables were
        // skipped. Exchange rates are inserted only when both earlier steps succeeded.
        if (success) {
            // add default exchange rates to database
            success = populateExchangeRates(exchRateDao);
        }
        else if (errorMessage.equals("")) {
            // This also runs when populateUnitTables stopped on a negative category id, because
            // that path returns false without writing a message. So the text names table creation
            // even though the failure came from a lookup.
            errorMessage = "Error creating tables: unknown error";
        }
        // Last fallback, so that a failed run never ends with an empty message.
        // populateExchangeRates sets its own text on failure, so this applies only when no earlier
        // branch filled one in.
        if (!success && errorMessage.equals("")) {
            errorMessage = "Error populating database: unknown error";
        }
    }

    /**
     * Saves all 27 category tags in one saveAll call. It returns false instead of throwing, so
     * populateDatabase can decide whether to continue.
     */
    private static boolean createTables(VariableDao variableDao) {
        // Clears the message left by any earlier run, so a later success does not report an old
        // failure.
        errorMessage = "";
        boolean success;

        try {
            // save tables (descriptors)
            variableDao.saveAll(tableDescriptors());
            // Reached only when saveAll returned without throwing. Any exception, checked or not,
            // goes to the catch below.
            success = true;
        }
        catch (Exception e) {
            // The exception object is dropped here; only this fixed text remains in errorMessage
            // to describe the failure.
            errorMessage = "Error creating tables: logged in try-catch of createTables()";
            success = false;
        }
        // true means every tag was handed to saveAll without an exception; nothing here checks how
        // many rows were actually written.
        return success;
    }

    /**
     * Fills the 27 categories in the same order that tableDescriptors saves them. Each block looks
     * up its tag, saves that category's presets, and updates the shared success flag. Once the
     * flag is false, every later block skips its save and takes its else branch, but it still runs
     * its lookup. The method returns the final flag, and errorMessage holds the text from the
     * first block that threw, or nothing if the failure came from a negative id.
     */
    private static boolean populateUnitTables(VariableDao variableDao, ConversionDao conversionDao) {
        // determine IDs of tables and fill them with data
        // use table ID as bulk insert indicator, i.e. categoryID <= -1 indicates failure
        errorMessage = "";
        // Reused by every block below and overwritten by each lookup, so after an early failure it
        // holds the id of the last category looked up, not of the one that failed.
        int categoryID;
        // Starts false, so the method returns false unless the first block sets it to true.
        boolean success = false;
        // Calls getId directly on the lookup result. The name must therefore match exactly the
        // string saved by tableDescriptors, here "table_length".
        categoryID = variableDao.getByName("table_length").getId();
        // The id is the tag's row id. Anything below 0 is treated as a category that was
        // never created.
        if (categoryID > -1) {
            // Saves all 19 length presets in one call. Each preset carries the id just read, so
            // they all belong to this category.
            try {
                // fill table of length
                conversionDao.saveAll(lengthTable(categoryID));
                // Only this first block sets success to true. Each later block can keep it or
                // clear it, so one failure makes every later block fall through to its else
                // branch.
                success = true;
            }
            catch (Exception e) {
                // Clearing the flag here stops every following block's save, because each later
                // check needs success to be true.
                success = false;
                // The id is added to the text so the message shows which category row the failed
                // save used.
                errorMessage = "Error populating table_length, categoryID is " + categoryID;
            }
        }
        else {
            // A negative id ends the chain without writing errorMessage, so the caller sees an
            // empty message and supplies its own generic text.
            success = false;
        }
        // This lookup runs even when the length block failed; only the save below is guarded. Area
        // has 13 presets, with square_metre at 1 and hectare 10000 = 100 × are.
        categoryID = variableDao.getByName("table_area").getId();
        // An id of 0 passes, because only -1 and below are treated as a category that was never
        // created.
        if (categoryID > -1 && success) {
            // Area presets use square_metre as 1. Example: square_foot 0.09290304 is 0.3048², the
            // foot factor from the length table squared.
            try {
                // fill table of area
                conversionDao.saveAll(areaTable(categoryID));
            }
            catch (Exception e) {
                success = false;
                errorMessage = "Error populating table_area, categoryID is " + categoryID;
            }
        }
        else {
            // Taken both when the id is negative and when an earlier block already failed. In the
            // second case the flag was already false, so nothing changes.
            success = false;
        }
        // Volume is the largest block with 53 presets, and the order matters: volumeFlowTable
        // reuses these factors for its per-second rows.
        categoryID = variableDao.getByName("table_volume").getId();

        // The check uses both conditions, so a valid id alone is not enough once an earlier save
        // has failed.
        if (categoryID > -1 && success) {
            try {
                // fill the table for volume
                conversionDao.saveAll(volumeTable(categoryID));
            }
            catch (Exception e) {
                // Clearing success here also skips all the later blocks, including volume flow,
                // which depends on the same factors.
                success = false;
                // Replaces any earlier text. Since only the first failure can throw, this holds
                // the message of the block that actually broke the chain.
                errorMessage = "Error populating table_volume, categoryID is " + categoryID;
            }
        }
        else {
            // A negative id for table_volume, or an earlier failure, lands here. No message is
            // written on this path.
            success = false;
        }

        // Mass presets: 23 rows with kilogram at 1. Example: ounce_us_imp 0.028349523125 is
        // pound_us_imp 0.45359237 / 16.
        categoryID = variableDao.getByName("table_massweight").getId();
        // Same gate as above: the id must be -1 or higher and every earlier block must have
        // succeeded.
        if (categoryID > -1 && success) {
            try {
                // fill the weight table
                conversionDao.saveAll(massWeightTable(categoryID));
            }
            catch (Exception e) {
                // The catch covers any exception from saveAll. The caught exception is not kept,
                // so only this message records the failure.
                success = false;
                errorMessage = "Error populating table_massweight, categoryID is " + categoryID;
            }
        }
        else {
            // Lookup failures and earlier failures share this branch; neither writes a message
            // here.
            success = false;
        }
        // Density and concentration: 19 presets, with gram_per_millilitre and kilogram_per_litre
        // both at 1 and gram_per_litre equal to kilogram_per_cubic_metre at 0.001.
        categoryID = variableDao.getByName("table_density_conc").getId();
        // Skips the save once any earlier block cleared success, even when this tag's id is valid.
        if (categoryID > -1 && success) {
            try {
                // fill density and concentration table
                conversionDao.saveAll(densityConcTable(categoryID));
            }
            catch (Exception e) {
                // From here on, every later block skips its save and only looks up its tag.
                success = false;
                errorMessage = "Error populating table_density_conc, categoryID is " + categoryID;
            }
        }
        else {
            // Sets a flag that is already false when an earlier block failed; it matters only when
            // this lookup returns a negative id.
            success = false;
        }
        // Data sizes: 23 presets with byte at 1. Binary multiples grow by 1024 (kilobyte_bin 1024,
        // megabyte_bin 1048576), SI multiples by 1000, and the bit rows are one eighth of the byte
        // rows (kilobit_bin 128 = 1024 / 8).
        categoryID = variableDao.getByName("table_data").getId();
        // Same gate as above; the save below runs only while the chain is unbroken.
        if (categoryID > -1 && success) {
            try {
                // fill data table (Bit, Byte...)
                conversionDao.saveAll(dataTable(categoryID));
            }
            catch (Exception e) {
                // The catch also covers conversion of the long numeric strings in this table, as
                // long as the failure surfaces as an exception from saveAll.
                success = false;
                errorMessage = "Error populating table_data, categoryID is " + categoryID;
            }
        }
        else {
            // A negative id here leaves errorMessage empty, and populateDatabase then fills in its
            // generic text.
            success = false;
        }
        // Time: 22 presets with second at 1. Example: year_julian 31557600 is 365.25 × 86400, and
        // month_julian_avg 2629800 is that year / 12.
        categoryID = variableDao.getByName("table_time").getId();
        // Gate as above, checking both the id and the running flag.
        if (categoryID > -1 && success) {
            try {
                // Time rows are saved in the order timeTable lists them, which is not sorted by
                // size.
                conversionDao.saveAll(timeTable(categoryID));
            }
            catch (Exception e) {
                // Clearing the flag here makes the remaining twenty blocks skip their saves.
                success = false;
                errorMessage = "Error populating table_time, categoryID is " + categoryID;
            }
        }
        else {
            // Reached when table_time has a negative id or an earlier block failed.
            success = false;
        }
        // Speed: 25 presets with metre_second at 1. Example: kilometre_hour 0.277777777777778 is
        // 1000 / 3600.
        categoryID = variableDao.getByName("table_speed").getId();
        // Requires the speed tag's id and an unbroken chain.
        if (categoryID > -1 && success) {
            try {
                // fill speed table
                conversionDao.saveAll(speedTable(categoryID));
            }
            catch (Exception e) {
                // The id in the text is the one just read for table_speed.
                success = false;
                errorMessage = "Error populating table_speed, categoryID is " + categoryID;
            }
        }
        else {
            // Leaves errorMessage untouched; the caller's generic text applies if no block has
            // thrown.
            success = false;
        }
        // Volume flow: 39 presets whose per-second values repeat the volume factors, which is why
        // it comes after the volume block in this chain.
        categoryID = variableDao.getByName("table_volumeflow").getId();
        // Same dual check as every other block.
        if (categoryID > -1 && success) {
            try {
                // All 39 rows go to one saveAll call, so the whole category is saved in a single
                // call.
                conversionDao.saveAll(volumeFlowTable(categoryID));
            }
            catch (Exception e) {
                // Marks failure for this and every following block.
                success = false;
                errorMessage = "Error populating table_volumeflow, categoryID is " + categoryID;
            }
        }
        else {
            // A negative id, or an earlier failure, ends up here.
            success = false;
        }
        // Force: 11 presets with newton at 1. Example: gram_force 0.00980665 is kilogram_force
        // 9.80665 / 1000, and tonne_metric_force 9806.65 is 1000 × kilogram_force.
        categoryID = variableDao.getByName("table_force").getId();
        // Gate on id and success, as above.
        if (categoryID > -1 && success) {
            try {
                // fill force table
                conversionDao.saveAll(forceTable(categoryID));
            }
            catch (Exception e) {
                // After this, errorMessage names table_force together with the id just read.
                success = false;
                errorMessage = "Error populating table_force, categoryID is " + categoryID;
            }
        }
        else {
            // No message is written on this path.
            success = false;
        }
        // Pressure: 25 presets with pascal and newton_square_metre both at 1. Example:
        // centimetre_mercury 1333.22368 is 10 × millimetre_mercury 133.322368.
        categoryID = variableDao.getByName("table_pressure").getId();
        // Same gate as above.
        if (categoryID > -1 && success) {
            try {
                // The array ends with a trailing comma inside its initializer, which Java accepts,
                // so the length stays 25.
                conversionDao.saveAll(pressureTable(categoryID));
            }
            catch (Exception e) {
                // The catch stores text only; the stack trace is lost.
                success = false;
                errorMessage = "Error populating table_pressure, categoryID is " + categoryID;
            }
        }
        else {
            // Reached when the pressure tag has a negative id or the chain was already broken.
            success = false;
        }
        // Torque: 22 presets with newton_metre at 1. Example: pound_force_inch 0.112984829027616
        // is pound_force_foot 1.3558179483314 / 12.
        categoryID = variableDao.getByName("table_torque").getId();
        // Gate on id and running flag.
        if (categoryID > -1 && success) {
            try {
                // Saves every torque preset under the id read for table_torque.
                conversionDao.saveAll(torqueTable(categoryID));
            }
            catch (Exception e) {
                // Breaks the chain for the remaining blocks.
                success = false;
                errorMessage = "Error populating table_torque, categoryID is " + categoryID;
            }
        }
        else {
            // Leaves errorMessage as it was.
            success = false;
        }
        // Energy: 20 presets with joule at 1. Example: kilowatt_hour 3600000 is 1000 × watt_hour
        // 3600.
        categoryID = variableDao.getByName("table_energy").getId();
        // Gate as above.
        if (categoryID > -1 && success) {
            try {
                // fill energy table
                conversionDao.saveAll(energyTable(categoryID));
            }
            catch (Exception e) {
                // From here, all later saves are skipped.
                success = false;
                errorMessage = "Error populating table_energy, categoryID is " + categoryID;
            }
        }
        else {
            // A negative id for table_energy lands here without a message.
            success = false;
        }
        // Energy per mass: 36 presets with joule_kg at 1. Example: joule_gram is 1000 and
        // joule_ton is 0.001, because the same energy spread over a smaller mass gives a larger
        // factor.
        categoryID = variableDao.getByName("table_energy_mass").getId();
        // Same dual check.
        if (categoryID > -1 && success) {
            try {
                // fill energy per mass table
                conversionDao.saveAll(energyMassTable(categoryID));
            }
            catch (Exception e) {
                // The failing category and its id are kept in the message.
                success = false;
                errorMessage = "Error populating table_energy_mass, categoryID is " + categoryID;
            }
        }
        else {
            // Reached on a negative id or an earlier failure.
            success = false;
        }
        // Energy per volume: 27 presets with joule_litre at 1 and kilojoule_cubic_metre also at 1
        // (1000 / 1000).
        categoryID = variableDao.getByName("table_energy_volume").getId();
        // Gate as above.
        if (categoryID > -1 && success) {
            try {
                // Saves the 27 rows under this category's id in one call.
                conversionDao.saveAll(energyVolumeTable(categoryID));
            }
            catch (Exception e) {
                // Sets the flag that makes every later block skip its save.
                success = false;
                errorMessage = "Error populating table_energy_volume, categoryID is " + categoryID;
            }
        }
        else {
            // No message is written when the lookup id is negative.
            success = false;
        }

        // Power: 37 presets, where watt, joule_sec and newton_meter_per_second all hold 1.
        // Example: btu_it_hour 0.293071070172222 is btu_it_sec 1055.05585262 / 3600.
        categoryID = variableDao.getByName("table_power").getId();
        // Gate on id and running flag.
        if (categoryID > -1 && success) {
            try {
                // fill power table
                conversionDao.saveAll(powerTable(categoryID));
            }
            catch (Exception e) {
                // The text names table_power and the id it was saved under.
                success = false;
                errorMessage = "Error populating table_power, categoryID is " + categoryID;
            }
        }
        else {
            // Covers a negative id or a chain broken earlier.
            success = false;
        }
        // Electric charge: 6 presets with coulomb at 1 and milliampere_hour 3.6 = ampere_hour 3600
        // / 1000.
        categoryID = variableDao.getByName("table_electric_charge").getId();
        // Gate as above.
        if (categoryID > -1 && success) {
            try {
                // One saveAll for the six rows.
                conversionDao.saveAll(electricChargeTable(categoryID));
            }
            catch (Exception e) {
                // Records the failure; later blocks now only run their lookups.
                success = false;
                errorMessage = "Error populating table_electric_charge, categoryID is " + categoryID;
            }
        }
        else {
            // A negative id here also leaves no message.
            success = false;
        }
        // Voltage: 6 presets with volt at 1, each step a factor of 1000, from microvolt 0.000001
        // to gigavolt 1000000000.
        categoryID = variableDao.getByName("table_voltage").getId();
        // Same dual check.
        if (categoryID > -1 && success) {
            try {
                // Saves the voltage rows under the id just read.
                conversionDao.saveAll(voltageTable(categoryID));
            }
            catch (Exception e) {
                // The text includes the id for table_voltage.
                success = false;
                errorMessage = "Error populating table_voltage, categoryID is " + categoryID;
            }
        }
        else {
            // Reached on a negative id or an earlier failure.
            success = false;
        }
        // Luminance: 6 presets with candela_square_metre at 1 and candela_square_centimetre at
        // 10000.
        categoryID = variableDao.getByName("table_luminance").getId();
        // Gate as above.
        if (categoryID > -1 && success) {
            try {
                // All six rows are saved together.
                conversionDao.saveAll(luminanceTable(categoryID));
            }
            catch (Exception e) {
                // Breaks the chain for the blocks that follow.
                success = false;
                errorMessage = "Error populating table_luminance, categoryID is " + categoryID;
            }
        }
        else {
            // No message is written on this path.
            success = false;
        }
        // Illuminance: 5 presets with lux at 1. The footcandle value 10.7639104167 is 1 /
        // 0.09290304, the square_foot factor from areaTable.
        categoryID = variableDao.getByName("table_illuminance").getId();
        // Gate on id and running flag.
        if (categoryID > -1 && success) {
            try {
                // Saves the five rows under this category's id.
                conversionDao.saveAll(illuminanceTable(categoryID));
            }
            catch (Exception e) {
                // Message names table_illuminance and its id.
                success = false;
                errorMessage = "Error populating table_illuminance, categoryID is " + categoryID;
            }
        }
        else {
            // Reached on a negative id or an earlier failure.
            success = false;
        }
        // Radioactivity: 5 presets with becquerel at 1. millicurie 37000000 is curie 37000000000 /
        // 1000, and megabecquerel and rutherford share 1000000.
        categoryID = variableDao.getByName("table_radioactivity").getId();
        // Same dual check.
        if (categoryID > -1 && success) {
            try {
                // One saveAll for all five rows.
                conversionDao.saveAll(radioactivityTable(categoryID));
            }
            catch (Exception e) {
                // Sets success false for the remaining blocks.
                success = false;
                errorMessage = "Error populating table_radioactivity, categoryID is " + categoryID;
            }
        }
        else {
            // Leaves errorMessage unchanged.
            success = false;
        }
        // Absorbed dose: 3 presets with gray at 1; centigray and rad share 0.01.
        categoryID = variableDao.getByName("table_rad_dose_abs").getId();
        // Gate as above.
        if (categoryID > -1 && success) {
            try {
                // fill absorbed dose table
                conversionDao.saveAll(radDoseAbsTable(categoryID));
            }
            catch (Exception e) {
                // Text includes the id read for table_rad_dose_abs.
                success = false;
                errorMessage = "Error populating table_rad_dose_abs, categoryID is " + categoryID;
            }
        }
        else {
            // A negative id lands here without a message.
            success = false;
        }
        // Equivalent dose: 5 presets with sievert at 1. millirem 0.00001 is rem 0.01 / 1000.
        categoryID = variableDao.getByName("table_rad_dose_equiv").getId();
        // Same dual check.
        if (categoryID > -1 && success) {
            try {
                // fill equivalent dose table
                conversionDao.saveAll(radDoseEquivTable(categoryID));
            }
            catch (Exception e) {
                // Breaks the chain for the last three blocks.
                success = false;
                errorMessage = "Error populating table_rad_dose_equiv, categoryID is " + categoryID;
            }
        }
        else {
            // Reached on a negative id or an earlier failure.
            success = false;
        }
        // Exposure: 2 presets. Here roentgen holds 1 and coulomb_kg holds the larger factor, so
        // this table is anchored on a different unit than most others.
        categoryID = variableDao.getByName("table_rad_expos").getId();
        // Gate as above.
        if (categoryID > -1 && success) {
            try {
                // fill exposure table
                conversionDao.saveAll(radExposureTable(categoryID));
            }
            catch (Exception e) {
                // The id in the text is the one looked up for table_rad_expos.
                success = false;
                errorMessage = "Error populating table_rad_expos, categoryID is " + categoryID;
            }
        }
        else {
            // No message is written on this path.
            success = false;
        }
        // Mass flow: 36 presets listed per second, minute, hour and day, with kilogram_second at
        // 1.
        categoryID = variableDao.getByName("table_weightflow").getId();
        // Same dual check.
        if (categoryID > -1 && success) {
            try {
                // Saves all 36 rows in one call.
                conversionDao.saveAll(weightFlowTable(categoryID));
            }
            catch (Exception e) {
                // Leaves only the last two blocks, and both will skip their saves.
                success = false;
                errorMessage = "Error populating table_weightflow, categoryID is " + categoryID;
            }
        }
        else {
            // Reached on a negative id or an earlier failure.
            success = false;
        }
        // Fuel consumption: 27 presets whose value argument repeats the unit key instead of a
        // number, so these rows carry no numeric factor.
        categoryID = variableDao.getByName("table_fuel_consumption").getId();
        // Gate as above.
        if (categoryID > -1 && success) {
            try {
                // fill fuel consumption table
                conversionDao.saveAll(fuelConsumptionTable(categoryID));
            }
            catch (Exception e) {
                // Message names table_fuel_consumption and its id.
                success = false;
                errorMessage = "Error populating table_fuel_consumption, categoryID is " + categoryID;
            }
        }
        else {
            // No message is written when the id is negative.
            success = false;
        }
        // Temperature is last: 8 presets that, like fuel consumption, pass the unit key as the
        // value.
        categoryID = variableDao.getByName("table_temperature").getId();
        // Same dual check as every earlier block.
        if (categoryID > -1 && success) {
            try {
                // fill temperature table
                conversionDao.saveAll(temperatureTable(categoryID));
            }
            catch (Exception e) {
                // Even a failure in this last block leaves success false, and populateDatabase
                // then skips the exchange rates.
                success = false;
                errorMessage = "Error populating table_temperature, categoryID is " + categoryID;
            }
        }
        else {
            // Reached on a negative id or when any earlier block failed.
            success = false;
        }
        // true only if the first block set it and no later block cleared it, so all 27 categories
        // were saved without an exception.
        return success;
    }

    /**
     * Inserts all 33 rate settings with one insert call. It runs only after every category was
     * filled, and it is the last step of populateDatabase.
     */
    private static boolean populateExchangeRates(ExchRateDao exchRateDao) {
        // Clears any text from earlier steps; those steps succeeded if this method is reached from
        // populateDatabase.
        errorMessage = "";
        boolean success;
        try {
            // fill exchange rates table
            exchRateDao.insert(exchangeRates());
            // Reached only when insert returned without throwing.
            success = true;
        }
        catch (Exception e) {
            success = false;
            // Rates have no category tag, so the message shows a fixed -1 where the other steps
            // show an id.
            errorMessage = "Error populating table_exchange_rates, categoryID is " + -1;
        }
        // The caller uses this flag only to decide whether to fill in its own generic message.
        return success;
    }

    /**
     * Returns the number of tags a seed writes, 27 with the array as written. It builds a fresh
     * array and takes its length, without touching the database.
     */
    public static int getTableCount() {
        // Starts at zero so that more descriptor arrays can be added to the same sum.
        int count = 0;
        // tables descriptors
        count += tableDescriptors().length;
        return count;
    }

    /**
     * Returns how many preset and rate rows a full seed writes, by building every array and adding
     * up the lengths. Tag rows are not included; getTableCount reports those.
     */
    public static int getRowCount() {
        // Every call rebuilds all 28 arrays, including a fresh timestamp string for the rates, so
        // the count costs as much as building the seed data.
        int count = 0;
        // exchange table
        count += exchangeRates().length;
        // conversion tables
        count += lengthTable(1).length;
        // The ids 1 to 27 passed here only satisfy the parameter. Array lengths do not depend on
        // them, and they follow the same order as tableDescriptors, not ids read from the
        // database.
        count += areaTable(2).length;
        // volume table
        count += volumeTable(3).length;
        // mass_weight table
        count += massWeightTable(4).length;
        // Each line must stay in step with a block in populateUnitTables, or the count will not
        // match what is saved.
        count += densityConcTable(5).length;
        // Counts 23 data rows.
        count += dataTable(6).length;
        // Counts 22 time rows.
        count += timeTable(7).length;
        // Counts 25 speed rows.
        count += speedTable(8).length;
        // volume flow table
        count += volumeFlowTable(9).length;
        // Counts 11 force rows.
        count += forceTable(10).length;
        // Counts 25 pressure rows.
        count += pressureTable(11).length;
        // Counts 22 torque rows.
        count += torqueTable(12).length;
        // Counts 20 energy rows.
        count += energyTable(13).length;
        // Counts 36 energy-per-mass rows.
        count += energyMassTable(14).length;
        // Counts 27 energy-per-volume rows.
        count += energyVolumeTable(15).length;
        // Counts 37 power rows.
        count += powerTable(16).length;
        // Counts 6 electric charge rows.
        count += electricChargeTable(17).length;
        // Counts 6 voltage rows.
        count += voltageTable(18).length;
        // Counts 6 luminance rows.
        count += luminanceTable(19).length;
        // Counts 5 illuminance rows.
        count += illuminanceTable(20).length;
        // Counts 5 radioactivity rows.
        count += radioactivityTable(21).length;
        // Counts 3 absorbed-dose rows.
        count += radDoseAbsTable(22).length;
        // Counts 5 equivalent-dose rows.
        count += radDoseEquivTable(23).length;
        // Counts 2 exposure rows.
        count += radExposureTable(24).length;
        // weight flow table
        count += weightFlowTable(25).length;
        // fuel consumption table
        count += fuelConsumptionTable(26).length;
        // temperature table
        count += temperatureTable(27).length;
        // With the arrays as written this is 33 rate rows plus 523 preset rows, 556 in all.
        return count;
    }

    /**
     * Builds the 13 area presets for the given category id.
     */
    private static Preset[] areaTable(int categoryId){
        // square_metre holds 1. Example: square_inch 0.00064516 is 0.0254², the inch factor from
        // lengthTable squared, and square_kilometre 1000000 is 1000².
        Preset areaPresetArray[] = {
                new Preset(categoryId,"table_area","area_acre_intern","4046.8564224"),
                new Preset(categoryId,"table_area","area_are","100"),
                new Preset(categoryId,"table_area","area_hectare","10000"),
                new Preset(categoryId,"table_area","area_square_centimetre","0.0001"),
                new Preset(categoryId,"table_area","area_square_decimetre","0.01"),
                new Preset(categoryId,"table_area","area_square_foot","0.09290304"),
                new Preset(categoryId,"table_area","area_square_inch","0.00064516"),
                new Preset(categoryId,"table_area","area_square_kilometre","1000000"),
                new Preset(categoryId,"table_area","area_square_metre","1"),
                new Preset(categoryId,"table_area","area_square_millimetre","0.000001"),
                new Preset(categoryId,"table_area","area_square_mile","2589988.110336"),
                new Preset(categoryId,"table_area","area_square_yard_internat","0.83612736"),
                new Preset(categoryId,"table_area","area_square_nautical_mile","3429904")
        };
        // Returns the area rows in listed order; nothing here sorts them.
        return areaPresetArray;
    }

    /**
     * Builds the 23 data-size presets, with byte as the unit holding 1.
     */
    private static Preset[] dataTable(int categoryId){
        // Bits are one eighth of bytes (bit 0.125, kilobit_bin 128 = 1024 / 8). The binary rows
        // multiply by 1024 per step and the SI rows by 1000. The largest strings exceed the range
        // of a long, so any later parsing needs a decimal or floating-point type.
        Preset dataPresetArray[] = {
                new Preset(categoryId,"table_data","data_bit","0.125"),
                new Preset(categoryId,"table_data","data_nibble","0.5"),
                new Preset(categoryId,"table_data","data_byte","1"),
                new Preset(categoryId,"table_data","data_kilobit_bin","128"),
                new Preset(categoryId,"table_data","data_megabit_bin","131072"),
                new Preset(categoryId,"table_data","data_gigabit_bin","134217728"),
                new Preset(categoryId,"table_data","data_terabit_bin","137438953472"),
                new Preset(categoryId,"table_data","data_kilobyte_bin","1024"),
                new Preset(categoryId,"table_data","data_megabyte_bin","1048576"),
                new Preset(categoryId,"table_data","data_gigabyte_bin","1073741824"),
                new Preset(categoryId,"table_data","data_terabyte_bin","1099511627776"),
                new Preset(categoryId,"table_data","data_petabyte_bin","1125899906842620"),
                new Preset(categoryId,"table_data","data_exabyte_bin","1152921504606840000"),
                new Preset(categoryId,"table_data","data_zettabyte_bin","1180591620717410000000"),
                new Preset(categoryId,"table_data","data_yottabyte_bin","1208925819614620000000000"),
                new Preset(categoryId,"table_data","data_kilobyte_si","1000"),
                new Preset(categoryId,"table_data","data_megabyte_si","1000000"),
                new Preset(categoryId,"table_data","data_gigabyte_si","1000000000"),
                new Preset(categoryId,"table_data","data_terabyte_si","1000000000000"),
                new Preset(categoryId,"table_data","data_petabyte_si","1000000000000000"),
                new Preset(categoryId,"table_data","data_exabyte_si","1000000000000000000"),
                new Preset(categoryId,"table_data","data_zettabyte_si","1000000000000000000000"),
                new Preset(categoryId,"table_data","data_yottabyte_si","1000000000000000000000000")
        };

        // The same rows are used for saving and for counting.
        return dataPresetArray;
    }

    /**
     * Builds the 19 density and concentration presets.
     */
    private static Preset[] densityConcTable(int categoryId){
        // gram_per_millilitre and kilogram_per_litre both hold 1, and each metric row scales from
        // there. Example: milligram_per_litre 0.000001 is 0.001 g over 1000 ml. The ounce and
        // pound rows follow the same scale: pound_per_cubic_inch 27.67990471 is 16 ×
        // ounce_per_cubic_inch 1.729994044.
        Preset densityPresetArray[] = {
                new Preset(categoryId,"table_density_conc","densityconc_gram_per_millilitre","1"),
                new Preset(categoryId,"table_density_conc","densityconc_gram_per_litre","0.001"),
                new Preset(categoryId,"table_density_conc","densityconc_kilogram_per_cubic_metre","0.001"),
                new Preset(categoryId,"table_density_conc","densityconc_kilogram_per_litre","1"),
                new Preset(categoryId,"table_density_conc","densityconc_microgram_per_microlitre","0.001"),
                new Preset(categoryId,"table_density_conc","densityconc_microgram_per_millilitre","0.000001"),
                new Preset(categoryId,"table_density_conc","densityconc_microgram_per_litre","0.000000001"),
                new Preset(categoryId,"table_density_conc","densityconc_milligram_per_millilitre","0.001"),
                new Preset(categoryId,"table_density_conc","densityconc_milligram_per_litre","0.000001"),
                new Preset(categoryId,"table_density_conc","densityconc_ounce_per_cubic_foot","0.001001153961"),
                new Preset(categoryId,"table_density_conc","densityconc_ounce_per_cubic_inch","1.729994044"),
                new Preset(categoryId,"table_density_conc","densityconc_ounce_per_gallon_imperial","0.006236023291"),
                new Preset(categoryId,"table_density_conc","densityconc_ounce_per_gallon_us_dry","0.00643592989048724"),
                new Preset(categoryId,"table_density_conc","densityconc_ounce_per_gallon_us_fluid","0.007489151707"),
                new Preset(categoryId,"table_density_conc","densityconc_pound_per_cubic_foot","0.01601846337"),
                new Preset(categoryId,"table_density_conc","densityconc_pound_per_cubic_inch","27.67990471"),
                new Preset(categoryId,"table_density_conc","densityconc_pound_per_gallon_imperial","0.09977637266"),
                new Preset(categoryId,"table_density_conc","densityconc_pound_per_gallon_us_dry","0.102974878247796"),
                new Preset(categoryId,"table_density_conc","densityconc_pound_per_gallon_us_fluid","0.1198264273")
        };

        // Returns a new array on each call.
        return densityPresetArray;
    }

    /**
     * Builds the 6 electric charge presets.
     */
    private static Preset[] electricChargeTable(int categoryId){
        // coulomb holds 1. The hour-based rows multiply by 3600, so ampere_hour is 3600 and
        // milliampere_hour is 3.6.
        Preset electricChargePresetArray[] = {
                new Preset(categoryId,"table_electric_charge","electric_charge_abcoulomb","10"),
                new Preset(categoryId,"table_electric_charge","electric_charge_coulomb","1"),
                new Preset(categoryId,"table_electric_charge","electric_charge_faraday","96485.3399"),
                new Preset(categoryId,"table_electric_charge","electric_charge_ampere_hour","3600"),
                new Preset(categoryId,"table_electric_charge","electric_charge_milliampere_hour","3.6"),
                new Preset(categoryId,"table_electric_charge","electric_charge_statcoulomb","0.0000000003335640951982")
        };

        // Returns the six rows in listed order.
        return electricChargePresetArray;
    }

    /**
     * Builds the 20 energy presets, with joule as the unit holding 1.
     */
    private static Preset[] energyTable(int categoryId){
        // Example: kilocalorie_th 4184 is 1000 × calorie_th 4.184, and kilowatt_hour 3600000 is
        // 1000 × watt_hour 3600. calorie_us_fda carries the same 4184 as kilocalorie_th.
        Preset energyPresetArray[] = {
                new Preset(categoryId,"table_energy","energy_barrel_of_oil_equiv_us","6117863200"),
                new Preset(categoryId,"table_energy","energy_btu_th","1054.3499999744"),
                new Preset(categoryId,"table_energy","energy_btu_it","1055.05585262"),
                new Preset(categoryId,"table_energy","energy_btu_mean","1055.86999999999"),
                new Preset(categoryId,"table_energy","energy_calorie_th","4.184"),
                new Preset(categoryId,"table_energy","energy_calorie_it","4.1868"),
                new Preset(categoryId,"table_energy","energy_calorie_mean","4.19002"),
                new Preset(categoryId,"table_energy","energy_calorie_us_fda","4184"),
                new Preset(categoryId,"table_energy","energy_electronvolt","0.0000000000000000001602176565"),
                new Preset(categoryId,"table_energy","energy_joule","1"),
                new Preset(categoryId,"table_energy","energy_kilocalorie_th","4184"),
                new Preset(categoryId,"table_energy","energy_kilocalorie_it","4186.8"),
                new Preset(categoryId,"table_energy","energy_kilocalorie_mean","4190.02"),
                new Preset(categoryId,"table_energy","energy_kilocalorie_large_calorie_food","4186.8"),
                new Preset(categoryId,"table_energy","energy_kilojoule","1000"),
                new Preset(categoryId,"table_energy","energy_kilowatt_hour","3600000"),
                new Preset(categoryId,"table_energy","energy_ton_of_coal_equiv","29288000000"),
                new Preset(categoryId,"table_energy","energy_tonne_of_oil_equiv","41868000000"),
                new Preset(categoryId,"table_energy","energy_ton_of_tnt","4184000000"),
                new Preset(categoryId,"table_energy","energy_watt_hour","3600")
        };

        // Returns the energy rows for saving or counting.
        return energyPresetArray;
    }

    /**
     * Builds the 36 energy-per-mass presets.
     */
    private static Preset[] energyMassTable(int categoryId){
        // joule_kg holds 1. For each energy unit there are gram, kg and ton rows, each 1000 apart.
        // Example: calorie_it_gram 4186.8, calorie_it_kg 4.1868, calorie_it_ton 0.0041868. The kg
        // values repeat the matching energyTable factors.
        Preset energymassPresetArray[] = {
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_it_pound","2326"),
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_it_ton_long_imp","1.03839285714286"),
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_it_ton_short_us","1.163"),
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_mean_pound","2327.79488773144"),
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_mean_ton_long_imp","1.03919414630868"),
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_mean_ton_short_us","1.16389744386572"),
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_th_pound","2324.44386128982"),
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_th_ton_long_imp","1.03769815236153"),
                new Preset(categoryId,"table_energy_mass","energy_mass_btu_th_ton_short_us","1.16222193064491"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_it_gram","4186.8"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_it_kg","4.1868"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_it_ton","0.0041868"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_mean_gram","4190.02"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_mean_kg","4.19002"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_mean_ton","0.00419002"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_th_gram","4184"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_th_kg","4.184"),
                new Preset(categoryId,"table_energy_mass","energy_mass_calorie_th_ton","0.004184"),
                new Preset(categoryId,"table_energy_mass","energy_mass_joule_gram","1000"),
                new Preset(categoryId,"table_energy_mass","energy_mass_joule_kg","1"),
                new Preset(categoryId,"table_energy_mass","energy_mass_joule_ton","0.001"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_it_gram","4186800"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_it_kg","4186.8"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_it_ton","4.1868"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_mean_gram","4190020"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_mean_kg","4190.02"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_mean_ton","4.19002"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_th_gram","4184000"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_th_kg","4184"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilocalorie_th_ton","4.184"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilojoule_gram","1000000"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilojoule_kg","1000"),
                new Preset(categoryId,"table_energy_mass","energy_mass_kilojoule_ton","1"),
                new Preset(categoryId,"table_energy_mass","energy_mass_megajoule_gram","1000000000"),
                new Preset(categoryId,"table_energy_mass","energy_mass_megajoule_kg","1000000"),
                new Preset(categoryId,"table_energy_mass","energy_mass_megajoule_ton","1000")
        };

        // Returns a new array on each call.
        return energymassPresetArray;
    }

    /**
     * Builds the 27 energy-per-volume presets.
     */
    private static Preset[] energyVolumeTable(int categoryId){
        // joule_litre holds 1, and each cubic_metre row is 1/1000 of the matching litre row, e.g.
        // calorie_it_litre 4.1868 against calorie_it_cubic_metre 0.0041868.
        Preset energyVolumePresetArray[] = {
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_it_cubic_foot","37.2589458078313"),
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_it_gallon_us","278.716269939102"),
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_it_gallon_imp","232.079842814375"),
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_mean_cubic_foot","37.2876971512178"),
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_mean_gallon_us","278.931344923395"),
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_mean_gallon_imp","232.258930201556"),
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_th_cubic_foot","37.2340188568974"),
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_th_gallon_us","278.529803397051"),
                new Preset(categoryId,"table_energy_volume","energy_volume_btu_th_gallon_imp","231.924576938512"),
                new Preset(categoryId,"table_energy_volume","energy_volume_calorie_it_litre","4.1868"),
                new Preset(categoryId,"table_energy_volume","energy_volume_calorie_it_cubic_metre","0.0041868"),
                new Preset(categoryId,"table_energy_volume","energy_volume_calorie_mean_litre","4.19002"),
                new Preset(categoryId,"table_energy_volume","energy_volume_calorie_mean_cubic_metre","0.00419002"),
                new Preset(categoryId,"table_energy_volume","energy_volume_calorie_th_litre","4.184"),
                new Preset(categoryId,"table_energy_volume","energy_volume_calorie_th_cubic_metre","0.004184"),
                new Preset(categoryId,"table_energy_volume","energy_volume_joule_litre","1"),
                new Preset(categoryId,"table_energy_volume","energy_volume_joule_cubic_metre","0.001"),
                new Preset(categoryId,"table_energy_volume","energy_volume_kilocalorie_it_litre","4186.8"),
                new Preset(categoryId,"table_energy_volume","energy_volume_kilocalorie_it_cubic_metre","4.1868"),
                new Preset(categoryId,"table_energy_volume","energy_volume_kilocalorie_mean_litre","4190.02"),
                new Preset(categoryId,"table_energy_volume","energy_volume_kilocalorie_mean_cubic_metre","4.19002"),
                new Preset(categoryId,"table_energy_volume","energy_volume_kilocalorie_th_litre","4184"),
                new Preset(categoryId,"table_energy_volume","energy_volume_kilocalorie_th_cubic_metre","4.184"),
                new Preset(categoryId,"table_energy_volume","energy_volume_kilojoule_litre","1000"),
                new Preset(categoryId,"table_energy_volume","energy_volume_kilojoule_cubic_metre","1"),
                new Preset(categoryId,"table_energy_volume","energy_volume_megajoule_litre","1000000"),
                new Preset(categoryId,"table_energy_volume","energy_volume_megajoule_cubic_metre","1000")
        };

        // Returns the rows in listed order.
        return energyVolumePresetArray;
    }

    /**
     * Builds the 33 rate settings, each from a key, a rate string and one shared timestamp string.
     * exch_eur holds 1, so the other rates are stated against it.
     */
    private static Setting[] exchangeRates() {
        // every rate gets the same creation timestamp
        String timestamp = Calendar.getInstance().getTime().toString();
        // Each call creates new Setting objects with a new timestamp, so getRowCount and
        // populateExchangeRates get separate arrays.
        Setting exchangeRates[] = {
                new Setting("exch_aud", "1.5824", timestamp),
                new Setting("exch_bgn", "1.9558", timestamp),
                new Setting("exch_brl", "4.4134", timestamp),
                new Setting("exch_cad", "1.502", timestamp),
                new Setting("exch_chf", "1.1372", timestamp),
                new Setting("exch_cny", "7.4991", timestamp),
                new Setting("exch_czk", "25.705", timestamp),
                new Setting("exch_dkk", "7.4654", timestamp),
                new Setting("exch_gbp", "0.86340", timestamp),
                new Setting("exch_hkd", "8.7337", timestamp),
                new Setting("exch_hrk", "7.4165", timestamp),
                new Setting("exch_huf", "322.11", timestamp),
                new Setting("exch_idr", "15804.41", timestamp),
                new Setting("exch_ils", "4.0457", timestamp),
                new Setting("exch_inr", "77.9495", timestamp),
                new Setting("exch_isk", "136", timestamp),
                new Setting("exch_jpy", "124.45", timestamp),
                new Setting("exch_krw", "1292.46", timestamp),
                new Setting("exch_mxn", "21.2210", timestamp),
                new Setting("exch_myr", "4.6079", timestamp),
                new Setting("exch_nok", "9.6653", timestamp),
                new Setting("exch_nzd", "1.6739", timestamp),
                new Setting("exch_php", "58.074", timestamp),
                new Setting("exch_pln", "4.2878", timestamp),
                new Setting("exch_ron", "4.7597", timestamp),
                new Setting("exch_rub", "72.1131", timestamp),
                new Setting("exch_sek", "10.5738", timestamp),
                new Setting("exch_sgd", "1.5175", timestamp),
                new Setting("exch_thb", "35.614", timestamp),
                new Setting("exch_try", "6.6242", timestamp),
                new Setting("exch_usd", "1.1133", timestamp),
                new Setting("exch_zar", "16.0481", timestamp),
                new Setting("exch_eur", "1", timestamp)
        };

        // The whole array goes to one ExchRateDao.insert call.
        return exchangeRates;
    }

    /**
     * Builds the 11 force presets.
     */
    private static Preset[] forceTable(int categoryId){
        // newton holds 1. Example: kilogram_force 9.80665 and gram_force 0.00980665 differ by
        // 1000, and ounce_force 0.278013850953781 is pound_force 4.4482216152605 / 16.
        Preset forcePresetArray[] = {
                new Preset(categoryId,"table_force","force_atomic_unit_force","0.0000000823872206"),
                new Preset(categoryId,"table_force","force_kilogram_force","9.80665"),
                new Preset(categoryId,"table_force","force_gram_force","0.00980665"),
                new Preset(categoryId,"table_force","force_dyne","0.00001"),
                new Preset(categoryId,"table_force","force_newton","1"),
                new Preset(categoryId,"table_force","force_kilonewton","1000"),
                new Preset(categoryId,"table_force","force_ounce_force","0.278013850953781"),
                new Preset(categoryId,"table_force","force_pound_force","4.4482216152605"),
                new Preset(categoryId,"table_force","force_tonne_metric_force","9806.65"),
                new Preset(categoryId,"table_force","force_ton_short_us_force","8896.443230521"),
                new Preset(categoryId,"table_force","force_ton_long_imp_force","9964.01641818352")
        };

        // Returns the force rows in listed order.
        return forcePresetArray;
    }

    /**
     * Builds the 27 fuel-consumption presets: 9 distance-per-volume keys followed by 18
     * volume-per-distance keys.
     */
    private static Preset[] fuelConsumptionTable(int categoryId){
        // Each row passes its unit key a second time where other tables pass a numeric factor, so
        // nothing in these rows can be read as a number.
        Preset fuelconsumptionPresetArray[] = {
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_km_litre","fuel_dist_km_litre"),
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_km_20litre","fuel_dist_km_20litre"),
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_nautical_mile_litre","fuel_dist_nautical_mile_litre"),
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_km_gallon_us","fuel_dist_km_gallon_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_miles_gallon_us","fuel_dist_miles_gallon_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_nautical_mile_gallon_us","fuel_dist_nautical_mile_gallon_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_km_gallon_uk","fuel_dist_km_gallon_uk"),
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_miles_gallon_uk","fuel_dist_miles_gallon_uk"),
                new Preset(categoryId,"table_fuel_consumption","fuel_dist_nautical_mile_gallon_uk","fuel_dist_nautical_mile_gallon_uk"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_litre_km","fuel_vol_litre_km"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_litre_100km","fuel_vol_litre_100km"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_litre_mile","fuel_vol_litre_mile"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_litre_100miles","fuel_vol_litre_100miles"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_litre_nautical_mile","fuel_vol_litre_nautical_mile"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_litre_100nautical_miles","fuel_vol_litre_100nautical_miles"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_km_us","fuel_vol_gallon_km_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_100km_us","fuel_vol_gallon_100km_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_mile_us","fuel_vol_gallon_mile_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_100miles_us","fuel_vol_gallon_100miles_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_nautical_mile_us","fuel_vol_gallon_nautical_mile_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_100nautical_mile_us","fuel_vol_gallon_100nautical_mile_us"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_km_uk","fuel_vol_gallon_km_uk"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_100km_uk","fuel_vol_gallon_100km_uk"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_mile_uk","fuel_vol_gallon_mile_uk"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_100miles_uk","fuel_vol_gallon_100miles_uk"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_nautical_mile_uk","fuel_vol_gallon_nautical_mile_uk"),
                new Preset(categoryId,"table_fuel_consumption","fuel_vol_gallon_100nautical_mile_uk","fuel_vol_gallon_100nautical_mile_uk")
        };

        // Returns the 27 rows for saving or counting.
        return fuelconsumptionPresetArray;
    }

    /**
     * Builds the 5 illuminance presets.
     */
    private static Preset[] illuminanceTable(int categoryId){
        // lux holds 1. lumen_square_centimetre 10000 reflects 10000 cm² per m², and
        // lumen_square_yard 1.1959900463 is 1 / 0.83612736, the square_yard_internat area factor.
        Preset illuminancePresetArray[] = {
                new Preset(categoryId,"table_illuminance","illuminance_lumen_square_foot_footcandle","10.7639104167"),
                new Preset(categoryId,"table_illuminance","illuminance_lumen_square_inch","1550.003100006"),
                new Preset(categoryId,"table_illuminance","illuminance_lumen_square_centimetre","10000"),
                new Preset(categoryId,"table_illuminance","illuminance_lumen_square_yard","1.1959900463"),
                new Preset(categoryId,"table_illuminance","illuminance_lux","1")
        };


        // The blank lines above have no effect; the method returns the five rows.
        return illuminancePresetArray;
    }

    /**
     * Builds the 19 length presets, with metre as the unit holding 1.
     */
    private static Preset[] lengthTable(int categoryId){
        // Example chain: inch_internat 0.0254 × 12 = foot 0.3048, foot × 3 = yard 0.9144, and yard
        // × 1760 = mile 1609.344. Other tables derive from these factors, such as areaTable's
        // square_foot 0.3048² and volumeTable's cubic_foot.
        Preset lengthPresetArray[] = {
                new Preset(categoryId,"table_length","length_angstrom","0.0000000001"),
                new Preset(categoryId,"table_length","length_astronomical_unit","149597870700"),
                new Preset(categoryId,"table_length","length_bohr","0.000000000052917721067"),
                new Preset(categoryId,"table_length","length_centimetre","0.01"),
                new Preset(categoryId,"table_length","length_decimetre","0.1"),
                new Preset(categoryId,"table_length","length_foot_internat","0.3048"),
                new Preset(categoryId,"table_length","length_hectometre","100"),
                new Preset(categoryId,"table_length","length_inch_internat","0.0254"),
                new Preset(categoryId,"table_length","length_kilometre","1000"),
                new Preset(categoryId,"table_length","length_light_year","9460730472580800"),
                new Preset(categoryId,"table_length","length_metre","1"),
                new Preset(categoryId,"table_length","length_micrometre","0.000001"),
                new Preset(categoryId,"table_length","length_mile_internat","1609.344"),
                new Preset(categoryId,"table_length","length_millimetre","0.001"),
                new Preset(categoryId,"table_length","length_nanometre","0.000000001"),
                new Preset(categoryId,"table_length","length_nmi_intern","1852"),
                new Preset(categoryId,"table_length","length_parsec","30856775814913700"),
                new Preset(categoryId,"table_length","length_picometre","0.000000000001"),
                new Preset(categoryId,"table_length","length_yard_internat","0.9144")
        };

        // Returns the length rows, which are the first category saved.
        return lengthPresetArray;
    }

    /**
     * Builds the 6 luminance presets.
     */
    private static Preset[] luminanceTable(int categoryId){
        // candela_square_metre holds 1. The foot, inch and centimetre rows reuse the same numbers
        // as the matching illuminance rows.
        Preset luminancePresetArray[] = {
                new Preset(categoryId,"table_luminance","luminance_candela_square_foot","10.7639104167"),
                new Preset(categoryId,"table_luminance","luminance_candela_square_inch","1550.003100006"),
                new Preset(categoryId,"table_luminance","luminance_candela_square_centimetre","10000"),
                new Preset(categoryId,"table_luminance","luminance_candela_square_metre","1"),
                new Preset(categoryId,"table_luminance","luminance_footlambert","3.426259099632"),
                new Preset(categoryId,"table_luminance","luminance_lambert","3183.098861838")
        };

        // Returns a new array on each call.
        return luminancePresetArray;
    }

    /**
     * Builds the 23 mass presets, with kilogram as the unit holding 1.
     */
    private static Preset[] massWeightTable(int categoryId){
        // Example: pound_us_imp 0.45359237 × 14 = stone 6.35029318, × 2000 = ton_short_us
        // 907.18474, and × 2240 = ton_long_imp 1016.0469088. The smallest values are written out
        // as long decimal strings rather than in exponent notation.
        Preset weightPresetArray[] = {
                new Preset(categoryId,"table_massweight","massweight_unified_atomic_mass_unit","0.00000000000000000000000000166053904"),
                new Preset(categoryId,"table_massweight","massweight_electron_rest_mass","0.000000000000000000000000000000910938291"),
                new Preset(categoryId,"table_massweight","massweight_dalton","0.000000000000000000000000001660538921"),
                new Preset(categoryId,"table_massweight","massweight_dram_troy","0.0038879346"),
                new Preset(categoryId,"table_massweight","massweight_dram_us_imp","0.0017718452"),
                new Preset(categoryId,"table_massweight","massweight_electronvolt","0.00000000000000000000000000000000000178266184"),
                new Preset(categoryId,"table_massweight","massweight_gram","0.001"),
                new Preset(categoryId,"table_massweight","massweight_grain","0.0000647989"),
                new Preset(categoryId,"table_massweight","massweight_hundredweight_short_us","45.3592370000"),
                new Preset(categoryId,"table_massweight","massweight_hundredweight_long_imp_cwt","50.8023454400"),
                new Preset(categoryId,"table_massweight","massweight_kilogram","1"),
                new Preset(categoryId,"table_massweight","massweight_milligram","0.000001"),
                new Preset(categoryId,"table_massweight","massweight_microgram","0.000000001"),
                new Preset(categoryId,"table_massweight","massweight_ounce_troy","0.0311034768"),
                new Preset(categoryId,"table_massweight","massweight_ounce_us_imp","0.028349523125"),
                new Preset(categoryId,"table_massweight","massweight_ounce_us_fda","0.028"),
                new Preset(categoryId,"table_massweight","massweight_pound_us_imp","0.45359237"),
                new Preset(categoryId,"table_massweight","massweight_pound_metric","0.5"),
                new Preset(categoryId,"table_massweight","massweight_pound_troy","0.3732417216"),
                new Preset(categoryId,"table_massweight","massweight_stone","6.35029318"),
                new Preset(categoryId,"table_massweight","massweight_ton_short_us","907.18474"),
                new Preset(categoryId,"table_massweight","massweight_ton_long_imp","1016.0469088"),
                new Preset(categoryId,"table_massweight","massweight_tonne_metric","1000")
        };

        // Returns the mass rows in listed order.
        return weightPresetArray;
    }

    /**
     * Builds the 37 power presets.
     */
    private static Preset[] powerTable(int categoryId){
        // watt, joule_sec and newton_meter_per_second all hold 1. Each per-minute row is the
        // per-second row / 60 and each per-hour row is / 3600. Example: megajoule_sec 1000000,
        // megajoule_minute 16666.6666666667, megajoule_hour 277.777777777778.
        Preset powerPresetArray[] = {
                new Preset(categoryId,"table_power","power_btu_it_hour","0.293071070172222"),
                new Preset(categoryId,"table_power","power_btu_it_min","17.5842642103333"),
                new Preset(categoryId,"table_power","power_btu_it_sec","1055.05585262"),
                new Preset(categoryId,"table_power","power_calorie_it_per_hour","0.001163"),
                new Preset(categoryId,"table_power","power_calorie_it_per_min","0.06978"),
                new Preset(categoryId,"table_power","power_calorie_it_per_sec","4.1868"),
                new Preset(categoryId,"table_power","power_erg_second","0.0000001"),
                new Preset(categoryId,"table_power","power_ft_pound_force_per_hour","0.000376616096758722"),
                new Preset(categoryId,"table_power","power_ft_pound_force_per_min","0.0225969658055233"),
                new Preset(categoryId,"table_power","power_ft_pound_force_per_sec","1.3558179483314"),
                new Preset(categoryId,"table_power","power_horsepower_550_ftl_bf_per_sec","745.69987158227"),
                new Preset(categoryId,"table_power","power_horsepower_boiler","9810.55407401514"),
                new Preset(categoryId,"table_power","power_horsepower_electrical","746"),
                new Preset(categoryId,"table_power","power_horsepower_mechanical","745.69987158227"),
                new Preset(categoryId,"table_power","power_horsepower_metric","735.49875"),
                new Preset(categoryId,"table_power","power_joule_hour","0.000277777777777778"),
                new Preset(categoryId,"table_power","power_joule_minute","0.0166666666666667"),
                new Preset(categoryId,"table_power","power_joule_sec","1"),
                new Preset(categoryId,"table_power","power_kilojoule_hour","0.277777777777778"),
                new Preset(categoryId,"table_power","power_kilojoule_minute","16.6666666666667"),
                new Preset(categoryId,"table_power","power_kilojoule_sec","1000"),
                new Preset(categoryId,"table_power","power_kg_force_meter_per_hour","0.00272406944444444"),
                new Preset(categoryId,"table_power","power_kg_force_meter_per_min","0.163444166666667"),
                new Preset(categoryId,"table_power","power_kg_force_meter_per_sec","9.80665"),
                new Preset(categoryId,"table_power","power_megajoule_hour","277.777777777778"),
                new Preset(categoryId,"table_power","power_megajoule_minute","16666.6666666667"),
                new Preset(categoryId,"table_power","power_megajoule_sec","1000000"),
                new Preset(categoryId,"table_power","power_newton_meter_per_hour","0.000277777777777778"),
                new Preset(categoryId,"table_power","power_newton_meter_per_minute","0.0166666666666667"),
                new Preset(categoryId,"table_power","power_newton_meter_per_second","1"),
                new Preset(categoryId,"table_power","power_sq_ft_equiv_direct_radiation","70.3370568413333"),
                new Preset(categoryId,"table_power","power_ton_refrigeration","3516.85284206667"),
                new Preset(categoryId,"table_power","power_milliwatt","0.001"),
                new Preset(categoryId,"table_power","power_watt","1"),
                new Preset(categoryId,"table_power","power_kilowatt","1000"),
                new Preset(categoryId,"table_power","power_megawatt","1000000"),
                new Preset(categoryId,"table_power","power_gigawatt","1000000000")
        };

        // Returns the power rows for saving or counting.
        return powerPresetArray;
    }

    /**
     * Builds the 25 pressure presets.
     */
    private static Preset[] pressureTable(int categoryId){
        // pascal and newton_square_metre hold 1. Example: newton_square_centimetre 10000 reflects
        // 10000 cm² per m², and kg_force_square_centimetre 98066.501 is 1000 ×
        // gram_force_square_centimetre 98.066501.
        Preset pressurePresetArray[] = {
                new Preset(categoryId,"table_pressure","pressure_atmosphere_standard","101325"),
                new Preset(categoryId,"table_pressure","pressure_bar","100000"),
                new Preset(categoryId,"table_pressure","pressure_centimetre_mercury","1333.22368"),
                new Preset(categoryId,"table_pressure","pressure_inch_mercury_conventional","3386.388147"),
                new Preset(categoryId,"table_pressure","pressure_gram_force_square_millimetre","9806.6501"),
                new Preset(categoryId,"table_pressure","pressure_gram_force_square_centimetre","98.066501"),
                new Preset(categoryId,"table_pressure","pressure_gram_force_square_metre","0.0098066501"),
                new Preset(categoryId,"table_pressure","pressure_kg_force_square_millimetre","9806650.1"),
                new Preset(categoryId,"table_pressure","pressure_kg_force_square_centimetre","98066.501"),
                new Preset(categoryId,"table_pressure","pressure_kg_force_square_metre","9.8066501"),
                new Preset(categoryId,"table_pressure","pressure_millibar","100"),
                new Preset(categoryId,"table_pressure","pressure_millimetre_mercury","133.322368"),
                new Preset(categoryId,"table_pressure","pressure_newton_square_millimetre","1000000"),
                new Preset(categoryId,"table_pressure","pressure_newton_square_centimetre","10000"),
                new Preset(categoryId,"table_pressure","pressure_newton_square_metre","1"),
                new Preset(categoryId,"table_pressure","pressure_kilonewton_square_millimetre","1000000000"),
                new Preset(categoryId,"table_pressure","pressure_kilonewton_square_centimetre","10000000"),
                new Preset(categoryId,"table_pressure","pressure_kilonewton_square_metre","1000"),
                new Preset(categoryId,"table_pressure","pressure_ounce_square_inch","430.922330823022"),
                new Preset(categoryId,"table_pressure","pressure_ounce_square_foot","2.99251618627099"),
                new Preset(categoryId,"table_pressure","pressure_pascal","1"),
                new Preset(categoryId,"table_pressure","pressure_kilopascal","1000"),
                new Preset(categoryId,"table_pressure","pressure_megapascal","1000000"),
                new Preset(categoryId,"table_pressure","pressure_pound_square_foot","47.88026"),
                new Preset(categoryId,"table_pressure","pressure_pound_square_inch","6894.75729"),
        };

        // The trailing comma in the initializer adds no element, so 25 rows are returned.
        return pressurePresetArray;
    }

    /**
     * Builds the 3 absorbed-dose presets.
     */
    private static Preset[] radDoseAbsTable(int categoryId){
        // gray holds 1; centigray and rad share 0.01.
        Preset radAbsPresetArray[] = {
                new Preset(categoryId,"table_rad_dose_abs","rad_dose_abs_centigray","0.01"),
                new Preset(categoryId,"table_rad_dose_abs","rad_dose_abs_gray","1"),
                new Preset(categoryId,"table_rad_dose_abs","rad_dose_abs_rad","0.01")
        };

        // Returns the three rows.
        return radAbsPresetArray;
    }

    /**
     * Builds the 5 equivalent-dose presets.
     */
    private static Preset[] radDoseEquivTable(int categoryId){
        // sievert holds 1. millisievert is 0.001, and millirem 0.00001 is rem 0.01 / 1000.
        Preset RadEquPresetArray[] = {
                new Preset(categoryId,"table_rad_dose_equiv","rad_dose_equiv_rem","0.01"),
                new Preset(categoryId,"table_rad_dose_equiv","rad_dose_equiv_sievert","1"),
                new Preset(categoryId,"table_rad_dose_equiv","rad_dose_equiv_millisievert","0.001"),
                new Preset(categoryId,"table_rad_dose_equiv","rad_dose_equiv_microsievert","0.000001"),
                new Preset(categoryId,"table_rad_dose_equiv","rad_dose_equiv_millirem","0.00001")
        };

        // Returns the five rows in listed order.
        return RadEquPresetArray;
    }

    /**
     * Builds the 2 exposure presets.
     */
    private static Preset[] radExposureTable(int categoryId){
        // roentgen holds 1 here, so coulomb_kg holds the larger factor.
        Preset RadExpPresetArray[] = {
                new Preset(categoryId,"table_rad_expos","rad_expos_roentgen","1"),
                new Preset(categoryId,"table_rad_expos","rad_expos_coulomb_kg","3875.96899224806")
        };

        // Returns the two rows.
        return RadExpPresetArray;
    }

    /**
     * Builds the 5 radioactivity presets.
     */
    private static Preset[] radioactivityTable(int categoryId){
        // becquerel holds 1. millicurie 37000000 is curie / 1000, and megabecquerel and rutherford
        // share 1000000.
        Preset radioactivityPresetArray[] = {
                new Preset(categoryId,"table_radioactivity","radioactivity_becquerel","1"),
                new Preset(categoryId,"table_radioactivity","radioactivity_megabecquerel","1000000"),
                new Preset(categoryId,"table_radioactivity","radioactivity_curie","37000000000"),
                new Preset(categoryId,"table_radioactivity","radioactivity_millicurie","37000000"),
                new Preset(categoryId,"table_radioactivity","radioactivity_rutherford","1000000")
        };

        // Returns a new array on each call.
        return radioactivityPresetArray;
    }

    /**
     * Builds the 25 speed presets.
     */
    private static Preset[] speedTable(int categoryId){
        // metre_second holds 1, and the hour and minute rows divide the distance factor by 3600
        // and 60. Example: mile_hour 0.44704 is 1609.344 / 3600, and knot_nmi_hour 0.5144444444444
        // is 1852 / 3600.
        Preset speedPresetArray[] = {
                new Preset(categoryId,"table_speed","speed_cm_hour","0.000002777777777778"),
                new Preset(categoryId,"table_speed","speed_cm_minute","0.0001666666666667"),
                new Preset(categoryId,"table_speed","speed_cm_second","0.01"),
                new Preset(categoryId,"table_speed","speed_foot_hour","0.000084666666666667"),
                new Preset(categoryId,"table_speed","speed_foot_minute","0.00508"),
                new Preset(categoryId,"table_speed","speed_foot_second","0.3048"),
                new Preset(categoryId,"table_speed","speed_inch_hour","0.00000705555556"),
                new Preset(categoryId,"table_speed","speed_inch_minute","0.000423333333"),
                new Preset(categoryId,"table_speed","speed_inch_second","0.0254"),
                new Preset(categoryId,"table_speed","speed_kilometre_hour","0.277777777777778"),
                new Preset(categoryId,"table_speed","speed_kilometre_minute","16.6666666666667"),
                new Preset(categoryId,"table_speed","speed_kilometre_second","1000"),
                new Preset(categoryId,"table_speed","speed_knot_nmi_hour","0.5144444444444"),
                new Preset(categoryId,"table_speed","speed_nmi_minute","30.8666666666667"),
                new Preset(categoryId,"table_speed","speed_nmi_second","1852"),
                new Preset(categoryId,"table_speed","speed_metre_hour","0.000277777777777778"),
                new Preset(categoryId,"table_speed","speed_metre_minute","0.0166666666666667"),
                new Preset(categoryId,"table_speed","speed_metre_second","1"),
                new Preset(categoryId,"table_speed","speed_mile_hour","0.44704"),
                new Preset(categoryId,"table_speed","speed_mile_minute","26.8224"),
                new Preset(categoryId,"table_speed","speed_mile_second","1609.344"),
                new Preset(categoryId,"table_speed","speed_light_speed_vacuum","299792458"),
                new Preset(categoryId,"table_speed","speed_yard_hour","0.000254"),
                new Preset(categoryId,"table_speed","speed_yard_minute","0.01524"),
                new Preset(categoryId,"table_speed","speed_yard_second","0.9144")
        };

        // Returns the speed rows in listed order.
        return speedPresetArray;
    }

    /**
     * Builds the 27 category tags from their names alone. Each name must match exactly a string
     * that populateUnitTables passes to getByName and that the presets repeat as their table name.
     */
    private static Tag[] tableDescriptors() {
        // The order here, getRowCount's placeholder ids and populateUnitTables' blocks all follow
        // the same sequence, from table_length to table_temperature.
        Tag categories[] = {
                new Tag( "table_length"),
                new Tag( "table_area"),
                new Tag( "table_volume"),
                new Tag( "table_massweight"),
                new Tag( "table_density_conc"),
                new Tag( "table_data"),
                new Tag( "table_time"),
                new Tag( "table_speed"),
                new Tag( "table_volumeflow"),
                new Tag( "table_force"),
                new Tag( "table_pressure"),
                new Tag( "table_torque"),
                new Tag( "table_energy"),
                new Tag( "table_energy_mass"),
                new Tag( "table_energy_volume"),
                new Tag( "table_power"),
                new Tag( "table_electric_charge"),
                new Tag( "table_voltage"),
                new Tag( "table_luminance"),
                new Tag( "table_illuminance"),
                new Tag( "table_radioactivity"),
                new Tag( "table_rad_dose_abs"),
                new Tag( "table_rad_dose_equiv"),
                new Tag( "table_rad_expos"),
                new Tag( "table_weightflow"),
                new Tag( "table_fuel_consumption"),
                new Tag( "table_temperature")
        };

        // getTableCount counts this array and createTables saves it.
        return categories;
    }


    /**
     * Builds the 8 temperature presets.
     */
    private static Preset[] temperatureTable(int categoryId){
        // As in fuelConsumptionTable, each row repeats its unit key in the value position, so
        // these rows carry no numeric factor.
        Preset temperaturePresetArray[] = {
                new Preset(categoryId,"table_temperature","temp_celsius","temp_celsius"),
                new Preset(categoryId,"table_temperature","temp_delisle","temp_delisle"),
                new Preset(categoryId,"table_temperature","temp_fahrenheit","temp_fahrenheit"),
                new Preset(categoryId,"table_temperature","temp_newton","temp_newton"),
                new Preset(categoryId,"table_temperature","temp_rankine","temp_rankine"),
                new Preset(categoryId,"table_temperature","temp_reaumur","temp_reaumur"),
                new Preset(categoryId,"table_temperature","temp_romer","temp_romer"),
                new Preset(categoryId,"table_temperature","temp_kelvin","temp_kelvin")
        };

        // Returns the eight rows, the last category saved.
        return temperaturePresetArray;
    }


    /**
     * Builds the 22 time presets, with second as the unit holding 1.
     */
    private static Preset[] timeTable(int categoryId){
        // Example: day 86400 = 24 × 3600, week 604800 = 7 days, year_common 31536000 = 365 days,
        // and year_gregorian 31556952 = 365.2425 days, which divided by 12 gives month_greg_avg
        // 2629746.
        Preset timePresetArray[] = {
                new Preset(categoryId,"table_time","time_atomic_unit_of_time","0.00000000000000002418884254"),
                new Preset(categoryId,"table_time","time_century_julian","3155760000"),
                new Preset(categoryId,"table_time","time_day","86400"),
                new Preset(categoryId,"table_time","time_decade_julian","315576000"),
                new Preset(categoryId,"table_time","time_fortnight","1209600"),
                new Preset(categoryId,"table_time","time_hour","3600"),
                new Preset(categoryId,"table_time","time_microsecond","0.000001"),
                new Preset(categoryId,"table_time","time_millennium_julian","31557600000"),
                new Preset(categoryId,"table_time","time_millisecond","0.001"),
                new Preset(categoryId,"table_time","time_minute","60"),
                new Preset(categoryId,"table_time","time_month_full","2592000"),
                new Preset(categoryId,"table_time","time_month_greg_avg","2629746"),
                new Preset(categoryId,"table_time","time_month_julian_avg","2629800"),
                new Preset(categoryId,"table_time","time_nanosecond","0.000000001"),
                new Preset(categoryId,"table_time","time_picosecond","0.000000000001"),
                new Preset(categoryId,"table_time","time_planck_time","0.00000000000000000000000000000000000000000005390559999"),
                new Preset(categoryId,"table_time","time_second","1"),
                new Preset(categoryId,"table_time","time_week","604800"),
                new Preset(categoryId,"table_time","time_year_common","31536000"),
                new Preset(categoryId,"table_time","time_year_gregorian","31556952"),
                new Preset(categoryId,"table_time","time_year_julian","31557600"),
                new Preset(categoryId,"table_time","time_year_leap","31622400")
        };

        // Returns the time rows in listed order.
        return timePresetArray;
    }

    /**
     * Builds the 22 torque presets.
     */
    private static Preset[] torqueTable(int categoryId){
        // newton_metre holds 1, and kilonewton_millimetre also gives 1 because 1000 × 0.001 = 1.
        // kg_force_metre 9.80665 repeats the kilogram_force factor from forceTable.
        Preset torquePresetArray[] = {
                new Preset(categoryId,"table_torque","torque_dyne_centimetre","0.0000001"),
                new Preset(categoryId,"table_torque","torque_dyne_metre","0.00001"),
                new Preset(categoryId,"table_torque","torque_dyne_millimetre","0.00000001"),
                new Preset(categoryId,"table_torque","torque_gram_force_centimetre","0.0000980665"),
                new Preset(categoryId,"table_torque","torque_gram_force_millimetre","0.00000980665"),
                new Preset(categoryId,"table_torque","torque_gram_force_metre","0.00980665"),
                new Preset(categoryId,"table_torque","torque_kg_force_centimetre","0.0980665"),
                new Preset(categoryId,"table_torque","torque_kg_force_millimetre","0.00980665"),
                new Preset(categoryId,"table_torque","torque_kg_force_metre","9.80665"),
                new Preset(categoryId,"table_torque","torque_newton_centimetre","0.01"),
                new Preset(categoryId,"table_torque","torque_newton_metre","1"),
                new Preset(categoryId,"table_torque","torque_newton_millimetre","0.001"),
                new Preset(categoryId,"table_torque","torque_kilonewton_centimetre","10"),
                new Preset(categoryId,"table_torque","torque_kilonewton_metre","1000"),
                new Preset(categoryId,"table_torque","torque_kilonewton_millimetre","1"),
                new Preset(categoryId,"table_torque","torque_ounce_force_foot","0.084738624"),
                new Preset(categoryId,"table_torque","torque_ounce_force_inch","0.007061552"),
                new Preset(categoryId,"table_torque","torque_pound_force_foot","1.3558179483314"),
                new Preset(categoryId,"table_torque","torque_pound_force_inch","0.112984829027616"),
                new Preset(categoryId,"table_torque","torque_tonne_metric_force_meter","9806.65"),
                new Preset(categoryId,"table_torque","torque_ton_short_us_force_yard","8134.9076899884"),
                new Preset(categoryId,"table_torque","torque_ton_long_imp_force_yard","9111.09661278701")
        };

        // Returns a new array on each call.
        return torquePresetArray;
    }

    /**
     * Builds the 6 voltage presets.
     */
    private static Preset[] voltageTable(int categoryId){
        // volt holds 1, and each listed unit is 1000 times the one before it.
        Preset voltagePresetArray[] = {
                new Preset(categoryId,"table_voltage","voltage_microvolt","0.000001"),
                new Preset(categoryId,"table_voltage","voltage_millivolt","0.001"),
                new Preset(categoryId,"table_voltage","voltage_volt","1"),
                new Preset(categoryId,"table_voltage","voltage_kilovolt","1000"),
                new Preset(categoryId,"table_voltage","voltage_megavolt","1000000"),
                new Preset(categoryId,"table_voltage","voltage_gigavolt","1000000000")
        };

        // Returns the voltage rows.
        return voltagePresetArray;
    }


}
