package com.torrorex.calculythm;

// Temporary check by helper "values" (deleted after use).
import android.content.res.Resources;
import android.text.Annotation;
import android.text.Html;
import android.text.SpannedString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValuesTmpCheck {
    @Test
    public void show() throws Exception {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        SpannedString s = (SpannedString) r.getText(R.string.message_accept_terms_implied);
        for (Annotation a : s.getSpans(0, s.length(), Annotation.class))
            System.out.println("ANN " + a.getKey() + "=" + a.getValue() + " [" + s.subSequence(s.getSpanStart(a), s.getSpanEnd(a)) + "]");
        System.out.println("HTML " + Html.fromHtml(r.getString(R.string.arcsinus).replace("!", "<").replace("@", ">")));
        System.out.println("NROOT " + Html.fromHtml(r.getString(R.string.nth_root_buttonText)) + " len " + Html.fromHtml(r.getString(R.string.nth_root_buttonText)).length());
        System.out.println("DISC " + Html.fromHtml(r.getString(R.string.disclaimerDoc_no_sub).replace("!", "<").replace("@", ">")));
        System.out.println("PL " + r.getQuantityString(R.plurals.info_free_conv_only, 3, 2, 3) + " | " + r.getQuantityString(R.plurals.access_minutes, 1, 1) + " | " + r.getString(R.string.assess_modify_warning, "abc") + " | " + r.getString(R.string.area_square_metre_symbol_main)+ " | " + r.getString(R.string.settings_scientific_specification, "-5"));
        System.out.println("FONT " + androidx.core.content.res.ResourcesCompat.getFont(RuntimeEnvironment.getApplication(), R.font.josefin_sans_semibold_italic));
        System.out.println("DIM " + r.getDimensionPixelSize(R.dimen.textSize_swipe_recyclerview) + " bool " + r.getBoolean(R.bool.isTablet));
    }
}
