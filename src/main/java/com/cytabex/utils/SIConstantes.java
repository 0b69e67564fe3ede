/*
 * Names the keys under which SIAppPreferences saves the language, the country, the client's
 * profile fields and the two tokens. Each value repeats its constant's name, so changing a value
 * would leave anything already saved under the old key unread. kKeyToken and kKeyLanguage feed the
 * Authorization and Language headers of the web requests.
 */
package com.cytabex.utils;

/**
 * Cles des variables enregistrees par SIAppPreferences.
 */
public class SIConstantes {

    public static final String kKeyLanguage = "kKeyLanguage";
    public static final String kKeyPays = "kKeyPays";

    public static final String kKeyClientId = "kKeyClientId";
    public static final String kKeyClientEmail = "kKeyClientEmail";
    public static final String kKeyClientNom = "kKeyClientNom";
    public static final String kKeyClientPrenom = "kKeyClientPrenom";
    public static final String kKeyClientAdresse = "kKeyClientAdresse";
    public static final String kKeyClientCodePostal = "kKeyClientCodePostal";
    public static final String kKeyClientVille = "kKeyClientVille";
    public static final String kKeyClientPays = "kKeyClientPays";
    public static final String kKeyClientTelephone = "kKeyClientTelephone";

    public static final String kKeyToken = "kKeyToken";
    public static final String kKeyRefreshToken = "kKeyRefreshToken";
}
