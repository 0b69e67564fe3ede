/*
 * Checks that SIAppPreferences keeps one store for both access styles: a value saved through the
 * static methods taking a Context is read back by an instance built on that same Context, and the
 * reverse. Saving null for a key then removes it.
 */
package com.cytabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// la session ecrite par les formes statiques se lit par l'instance (et l'inverse) ; null la supprime (deconnexion)
@RunWith(RobolectricTestRunner.class)
public class SIAppPreferencesTest {

    @Test
    public void staticAndInstanceShareOneStoreAndNullRemoves() {
        Context context = RuntimeEnvironment.getApplication();
        SIAppPreferences preferences = new SIAppPreferences(context);

        SIAppPreferences.saveVariable(context, SIConstantes.kKeyClientNom, "Dupont");
        assertEquals("Dupont", preferences.getVariable(SIConstantes.kKeyClientNom));
        preferences.saveVariable("flux_token", "01/01/2024 10:00:00");
        assertEquals("01/01/2024 10:00:00", SIAppPreferences.getVariable(context, "flux_token"));

        // Writing null goes through the same static path as any other value, yet the key then
        // reads back as null from the instance rather than as some leftover or empty text.
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyClientNom, null);
        assertNull(preferences.getVariable(SIConstantes.kKeyClientNom));
    }
}
