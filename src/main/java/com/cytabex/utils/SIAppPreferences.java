package com.cytabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Variables de l'application (session, langue, pays, messages d'anomalies...), sur un seul fichier
 * SharedPreferences : les formes statiques (Context, cle) et celles de l'instance lisent et ecrivent le meme.
 * Enregistrer null supprime la variable ; une variable absente se lit null.
 */
public class SIAppPreferences {

    private static final String kPreferencesName = "SIAppPreferences";

    private final SharedPreferences preferences;

    public SIAppPreferences(Context context) {
        preferences = getPreferences(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
    }

    public static String getVariable(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveVariable(Context context, String key, String value) {
        new SIAppPreferences(context).saveVariable(key, value);
    }

    public String getVariable(String key) {
        return preferences.getString(key, null);
    }

    public void saveVariable(String key, String value) {
        // putString(key, null) vaut remove(key)
        preferences.edit().putString(key, value).apply();
    }
}
