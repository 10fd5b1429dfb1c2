/*
 * Span that sets a given typeface on the paint both when text is measured and when it is drawn, so
 * the laid-out width matches the drawn glyphs.
 */
package com.torrorex.calculythm.editor;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    private void applyTypeface(Paint p) {

        Typeface old = p.getTypeface();
        int oldStyle = old != null ? old.getStyle() : 0;
        // Styles the paint's previous typeface had but the new one lacks are imitated: fake bold
        // for bold and a -0.25 skew for italic. A bold-italic old face replaced by a plain one
        // gets both. These flags are only ever set here, never cleared.
        int fakeStyle = oldStyle & ~typeface.getStyle();

        if ((fakeStyle & Typeface.BOLD) != 0) {
            p.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            p.setTextSkewX(-0.25f);
        }

        p.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }
}
