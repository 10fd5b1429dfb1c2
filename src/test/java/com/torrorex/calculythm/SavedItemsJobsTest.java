package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.model.VariableEntity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SavedItemsJobsTest extends AppTestBase {

    @Test
    public void saveCalculationFromHistoryWarnsAndOverwrites() {
        calculator();
        keys(R.id.twoTV, R.id.multiplyTV, R.id.threeTV, R.id.resultTV);
        saveFromHistory(0, R.id.saveCalcButtonTV);
        name("a(b");
        assertFalse(dialogView(R.id.saveButtonTV).isEnabled());
        assertEquals(text(R.string.warning_illegal_char), text(dialogView(R.id.warningTV)));
        name("tax");
        click(dialogView(R.id.saveButtonTV));
        assertEquals(text(R.string.success_save_calc), ShadowToast.getTextOfLatestToast());
        assertEquals("6", calc("tax").getResult());

        keys(R.id.fourTV, R.id.plusTV, R.id.fiveTV, R.id.resultTV);
        saveFromHistory(1, R.id.saveCalcButtonTV);
        name("tax");
        assertEquals(text(R.string.warning_identical_name_calc), text(dialogView(R.id.warningTV)));
        click(dialogView(R.id.saveButtonTV));
        assertEquals(text(R.string.warning_overwrite_calculation), text(dialogView(R.id.introTV)));
        click(dialogView(R.id.yesButtonTV));
        assertEquals("9", calc("tax").getResult());
        assertEquals(1, (int) background(() -> db().getCategoryDao().count()));
    }

    private void calculator() {
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
    }

    private void keys(int... ids) {
        for (int id : ids) tap(id);
    }

    private void saveFromHistory(int row, int button) {
        RecyclerView rv = view(R.id.historyRV);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        View item = rv.findViewHolderForAdapterPosition(row).itemView;
        System.out.println("ROW " + row + " " + text(item.findViewById(R.id.calculationTV)) + " t=" + System.currentTimeMillis());
        click(item);
        click(dialogView(R.id.saveCalcResultButtonTV));
        click(dialogView(button));
    }

    private void name(String name) {
        ((EditText) dialogView(R.id.saveNameET)).setText(name);
        idle();
    }

    private static void click(View v) {
        assertTrue(v.isEnabled() && v.performClick());
        idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(int id) {
        return context().getString(id);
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
}
