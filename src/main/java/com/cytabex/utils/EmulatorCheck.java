/*
 * Returns true as soon as any one Build field matches a known emulator pattern. The tests are
 * joined with OR, so the first match skips the rest, and false requires every test to miss. The
 * context argument is not consulted.
 */
package com.cytabex.utils;

import android.content.Context;
import android.os.Build;

/**
 * Detection d'un emulateur (SIMainActivity se ferme dessus) d'apres les valeurs Build
 * des emulateurs Android (goldfish, ranchu, sdk_gphone...) et de Genymotion.
 */
public class EmulatorCheck {

    public static boolean isRunningOnEmulator(Context context) {
        // The BRAND and DEVICE pair counts only when both start with "generic". The other tests
        // each decide alone, and their prefix or substring matches are case-sensitive.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox86")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator");
    }
}
