package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import com.torrorex.calculythm.converter.CalculatorFragment;
import org.junit.Test;

public class CalculatorJobsTest extends AppTestBase {

    private String display() {
        return ((TextView) view(R.id.activeCalcTV)).getText().toString();
    }

    private void keys(int... ids) {
        for (int id : ids) {
            tap(id);
        }
    }

    private void open() {
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
    }

    @Test
    public void keypadEvaluates() {
        open();
        keys(R.id.oneTV, R.id.plusTV, R.id.twoTV, R.id.resultTV);
        waitUntil("result", () -> display().equals("3"));
    }
}
