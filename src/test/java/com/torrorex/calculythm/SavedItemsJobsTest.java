package com.torrorex.calculythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torrorex.calculythm.converter.CalculatorFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SavedItemsJobsTest extends AppTestBase {

    @Test
    public void explore() {
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        tap(R.id.twoTV); tap(R.id.multiplyTV); tap(R.id.threeTV); tap(R.id.resultTV);
        RecyclerView rv = view(R.id.historyRV);
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000);
        System.out.println("HIST count " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d == null ? "" : d.isShowing()));
    }
}
