/*
 * Launches the app through the launcher path with no stored session, opens the drawer and checks
 * that the menu offers photo, help and login but none of the entries reserved for logged-in
 * clients.
 */
package com.cytabex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cytabex.fragments.accueil.SIAccueilFragment;

import org.junit.Test;

// lance comme Android (intent du lanceur) : l'accueil, et le menu d'un utilisateur non connecte
public class SIStartTest extends SIAppTestBase {

    @Test
    public void launcherShowsHomeAndLoggedOutMenu() throws Exception {
        launch();
        waitForScreen(SIAccueilFragment.class);
        click(R.id.btnMenuImageView);
        waitUntil(() -> activity.drawerLayout.isDrawerOpen(activity.menuLayout));

        android.view.View menu = activity.findViewById(R.id.menuLayout);
        assertNotNull(findText(menu, activity.getString(R.string.Menu_faire_une_photo)));
        assertNotNull(findText(menu, activity.getString(R.string.Menu_Aide)));
        assertNotNull(findText(menu, activity.getString(R.string.Connexion)));
        // Each account-only entry must be absent: findText returns null when no view shows that
        // string.
        for (int entry : new int[] {R.string.Menu_imprimer, R.string.Menu_commandes, R.string.Menu_factures,
                R.string.Menu_porte_monnaie, R.string.Menu_compte, R.string.Menu_deconnexion}) {
            assertNull(findText(menu, activity.getString(entry)));
        }
    }
}
