package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.converter.SettingsFragment;
import com.torrorex.calculythm.converter.TermsFragment;
import com.torrorex.calculythm.converter.TermsFragment2;
import com.torrorex.calculythm.converter.TutorialFragment;
import com.torrorex.calculythm.db.Db_Main;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AppScreensJobsTest extends AppTestBase {

    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String str(int id) {
        return context().getString(id);
    }

    /** Presses a button as long as it is enabled, as a user can; returns the presses. */
    private int pressWhileEnabled(int id) {
        View v = view(id);
        int n = 0;
        while (v.isEnabled() && n < 30) {
            v.performClick();
            n++;
        }
        return n;
    }

    private void press(int id, int times) {
        for (int i = 0; i < times; i++) {
            assertTrue(view(id).isEnabled());
            view(id).performClick();
        }
    }

    private void toolbar(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private void keys(int... ids) {
        for (int id : ids) {
            tap(id);
        }
    }

    private String display() {
        return text(R.id.activeCalcTV);
    }

    private void openCalculator() {
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
    }

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void settingsChangeWithinRangeApplyAfterOkAndSurviveRestart() {
        start(true);
        openCalculator();
        toolbar(R.id.settingsIV);
        waitUntil("settings", () -> screen() instanceof SettingsFragment);

        assertEquals(5, pressWhileEnabled(R.id.roundingCalcMinusButtonTV));
        assertEquals("0", text(R.id.roundingCalcValueTV));
        assertEquals(20, pressWhileEnabled(R.id.roundingCalcPlusButtonTV));
        assertEquals("20", text(R.id.roundingCalcValueTV));
        press(R.id.roundingCalcMinusButtonTV, 18);
        assertEquals(10, pressWhileEnabled(R.id.scientificHighPlusButtonTV));
        assertEquals("1E20", text(R.id.scientificHighValueTV));
        assertEquals(19, pressWhileEnabled(R.id.scientificHighMinusButtonTV));
        press(R.id.scientificHighPlusButtonTV, 2);
        assertEquals(4, pressWhileEnabled(R.id.scientificLowPlusButtonTV));
        assertEquals("1E-1", text(R.id.scientificLowValueTV));
        assertEquals(14, pressWhileEnabled(R.id.scientificLowMinusButtonTV));
        assertEquals("1E-15", text(R.id.scientificLowValueTV));
        assertEquals(6, pressWhileEnabled(R.id.maxHistoryMinusButtonTV));
        assertEquals(14, pressWhileEnabled(R.id.maxHistoryPlusButtonTV));
        assertEquals("75", text(R.id.maxHistoryValueTV));
        press(R.id.maxHistoryMinusButtonTV, 14);
        for (int id : new int[] {R.id.calcModeButtonTV, R.id.significanceButtonTV, R.id.decimalSeparatorButtonTV,
                R.id.keepScreenOnButtonTV, R.id.autoBracketsButtonTV}) {
            tap(id);
        }
        assertEquals(str(R.string.settings_GRAD_text), text(R.id.calcModeValueTV));
        assertEquals(View.VISIBLE, view(R.id.applyChangesInfoTV).getVisibility());
        SharedPreferences s = prefs("SharedPrefs_Settings_Key");
        assertEquals(2, s.getInt("Round_Calc_Key", -1));
        assertEquals(3, s.getInt("Scientific_High_Key", -1));
        assertEquals(15, s.getInt("Scientific_Low_Key", -1));
        assertEquals(5, s.getInt("Max_History_Setting_Key", -1));
        assertEquals("GRAD_Key", s.getString("CalcMode_Key", ""));
        assertTrue(s.getBoolean("Display_Significance_Key", false) && s.getBoolean("Decimal_Separator_Key", false)
                && s.getBoolean("Keep_Screen_On_Key", false) && !s.getBoolean("AutoBrackets_Key", true));

        tap(R.id.okButtonTV);
        openCalculator();
        assertEquals(str(R.string.settings_GRAD_text), ((TextView) activity.findViewById(R.id.radDegTV)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(",", text(R.id.digitTV));
        keys(R.id.oneTV, R.id.digitTV, R.id.zeroTV, R.id.zeroTV, R.id.fourTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
        waitUntil("rounded result", () -> display().equals("2,00"));
        keys(R.id.twoTV, R.id.zeroTV, R.id.zeroTV, R.id.zeroTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
        waitUntil("scientific result", () -> display().equals("2,0E3"));
        for (int i = 0; i < 4; i++) {
            keys(R.id.oneTV, R.id.plusTV, R.id.oneTV, R.id.resultTV);
            waitUntil("result", () -> display().equals("2"));
        }
        Db_Main db = Db_Main.getInstance(context());
        waitUntil("history trimmed to 5", () -> background(() -> db.getVariableDao().getAllNow().length) == 5);
        tap(R.id.bracketsTV);
        View left = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.bracketLeftTV);
        left.performClick();
        keys(R.id.oneTV, R.id.plusTV, R.id.twoTV, R.id.resultTV);
        waitUntil("bracket error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // a restart (statics gone) reads the saved settings
        controller.pause().stop().destroy();
        MainActivity.setCalcMode("DEG_Key");
        MainActivity.setRoundCalc(5);
        MainActivity.setDecimalSeparator(false);
        start(true);
        openCalculator();
        assertEquals(str(R.string.settings_GRAD_text), ((TextView) activity.findViewById(R.id.radDegTV)).getText().toString());
        assertEquals(",", text(R.id.digitTV));
        toolbar(R.id.settingsIV);
        waitUntil("settings", () -> screen() instanceof SettingsFragment);
        assertEquals("2", text(R.id.roundingCalcValueTV));
        assertEquals(str(R.string.settings_comma_text), text(R.id.decimalSeparatorValueTV));
    }
}
