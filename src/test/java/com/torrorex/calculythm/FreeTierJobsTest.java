package com.torrorex.calculythm;

import android.widget.TextView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torrorex.calculythm.converter.CalculatorFragment;
import com.torrorex.calculythm.converter.ExchangeRatesFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FreeTierJobsTest extends AppTestBase {

    @Test
    public void explore() {
        start(true);
        waitUntil("calculator", () -> screen() instanceof CalculatorFragment);
        waitUntil("remote config", () -> FirebaseRemoteConfig.getInstance().getLong("single_item_1ad") == 60);
        System.out.println("NOW " + System.currentTimeMillis() + " expConv " + MainActivity.getExpiryConv() + " convLeft " + MainActivity.getConvLeft());
        activity.onRecordSaved("fragment_Exch_Rate_key", "Add_Fragment", "", true);
        waitUntil("exch", () -> screen() instanceof ExchangeRatesFragment);
        tap(R.id.fiveTV);
        tap(R.id.resultTV);
        System.out.println("FROM " + ((TextView) view(R.id.fromUnitTV)).getText() + " TO " + ((TextView) view(R.id.toUnitTV)).getText() + " exchLeft " + MainActivity.getExchLeft());
        tap(R.id.resultTV);
        tap(R.id.resultTV);
        System.out.println("exchLeft " + MainActivity.getExchLeft() + " dialog " + ShadowDialog.getLatestDialog());
        System.out.println("title " + ((TextView) dialogView(R.id.getAccessTV)).getText() + " | " + ((TextView) dialogView(R.id.watchAd1TV)).getText());
    }
}
