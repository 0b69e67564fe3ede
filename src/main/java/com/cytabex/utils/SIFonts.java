package com.cytabex.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Polices de l'application. Les fichiers Georama, Lato et Arial Black ne sont pas dans les sources :
 * des polices systeme (famille et style proches) les remplacent, les memes pour Lato que pour Georama.
 */
public class SIFonts {

    public static Typeface getGeoramaRegular(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getGeoramaMedium(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getGeoramaSemiBold(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.BOLD);
    }

    public static Typeface getGeoramaBold(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static Typeface getGeoramaItalic(Context context) {
        return Typeface.create("sans-serif", Typeface.ITALIC);
    }

    public static Typeface getLatoRegular(Context context) {
        return getGeoramaRegular(context);
    }

    public static Typeface getLatoBold(Context context) {
        return getGeoramaBold(context);
    }

    public static Typeface getLatoItalic(Context context) {
        return getGeoramaItalic(context);
    }

    public static Typeface getArialBlack(Context context) {
        return Typeface.create("sans-serif-black", Typeface.NORMAL);
    }
}
