package com.cytabex.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Detection d'un telephone roote (SIMainActivity se ferme dessus) : systeme signe avec les cles de test,
 * ou binaire su / Superuser.apk a l'un des emplacements Android habituels.
 */
public class RootDetector {

    private static final String[] kSuPaths = {
            "/system/app/Superuser.apk",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su"
    };

    public static boolean isDeviceRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : kSuPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
