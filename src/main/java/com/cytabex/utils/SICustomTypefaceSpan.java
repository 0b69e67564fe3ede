/*
 * Span that forces one Typeface onto the text it covers, both when measuring and when drawing, so
 * line breaks and rendering use the same font; the family name only reaches TypefaceSpan.
 */
package com.cytabex.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span qui applique une police (Typeface) a une partie d'un texte.
 */
public class SICustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public SICustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
