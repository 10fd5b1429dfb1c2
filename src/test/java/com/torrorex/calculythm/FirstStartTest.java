/*
 * Drives the app through a first launch and a later launch and checks which screen each one lands
 * on. A first start shows the accept-terms screen after seeding categories and exchange rates.
 * Tapping a tutorial button records acceptance, and leaving the tutorial returns to the
 * calculator. A later start goes straight to the calculator.
 */
package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.converter.TermsFragment;
import com.torrorex.calculythm.converter.TutorialFragment;
import com.torrorex.calculythm.db.Db_Main;
import org.junit.Test;

public class FirstStartTest extends AppTestBase {

    @Test
    public void firstStartSeedsAcceptsTermsThenTutorialLeadsToCalculator() {
        start(false);
        waitUntil("accept-terms screen", () -> screen() instanceof TermsFragment);
        Db_Main db = Db_Main.getInstance(context());
        // The seeded rows are counted off the main thread: 27 unit categories and 33 currencies.
        assertEquals(27, (int) background(() -> db.getCategoryDao().count()));
        assertEquals(33, (int) background(() -> db.getExchRateDao().count()));

        tap(R.id.viewTutorialButtonTV);
        waitUntil("tutorial", () -> screen() instanceof TutorialFragment);
        // Acceptance is stored as a positive long under Terms_Accepted_Key; the default 0 means it
        // was never accepted.
        assertTrue(context().getSharedPreferences("SharedPrefs_Application_Key", Context.MODE_PRIVATE)
                .getLong("Terms_Accepted_Key", 0) > 0);

        tap(R.id.backStartButtonTV);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // Leaving the tutorial must leave exactly one back-stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void acceptTermsScreenSurvivesRecreation() {
        start(false);
        waitUntil("accept-terms screen", () -> screen() instanceof TermsFragment);
        // The terms screen must come back after recreation, and its skip button must still lead on
        // to the calculator.
        recreate();
        waitUntil("accept-terms screen again", () -> screen() instanceof TermsFragment);
        tap(R.id.skipTutorialButtonTV);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
    }

    @Test
    public void laterStartOpensTheCalculator() {
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        // radDegTV must hold some text, which shows that the calculator's views were filled in.
        assertTrue(((TextView) activity.findViewById(R.id.radDegTV)).getText().length() > 0);
    }
}
