package com.cytabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.compte.SICodeMotDePasseFragment;
import com.cytabex.fragments.compte.SIModifierAdresseFragment;
import com.cytabex.fragments.compte.SIModifierEmailFragment;
import com.cytabex.fragments.compte.SIModifierMotDePasseFragment;
import com.cytabex.fragments.compte.SIModifierTelephoneFragment;
import com.cytabex.fragments.compte.SIMonCompteFragment;
import com.cytabex.fragments.compte.SIMotDePasseOublieFragment;
import com.cytabex.fragments.compte.SISeConnecterFragment;
import com.cytabex.server.SIServeurRemplacement;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;
import com.cytabex.webservices.SIWebServices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

// le compte : connexion, creation, Google, mot de passe oublie, deconnexion, modifications,
// suppression ; puis les erreurs verifiees, un test par ecran
public class SIAccountJobsTest extends SIAppTestBase {

    static final String MDP = "secret1";

    // creation d'un compte : menu Connexion, NON a "deja client ?", e-mail, confirmation, mot de passe
    @Test
    public void signUpFromDrawer() throws Exception {
        String email = "nouveau" + System.nanoTime() + "@exemple.fr";
        launch();
        ouvrirConnexion(R.string.NON);
        saisir(R.id.emailEditText, email);
        saisir(R.id.confirmEmailEditText, email);
        saisir(R.id.passwordEditText, MDP);
        click(R.id.connexionButtonTextView);

        attendreConnecte();
        assertEquals(email, SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail));
        assertConnecte(true);
        // le serveur connait le compte et son mot de passe
        assertFalse(SIWebServices.userLogin(activity, email, null, MDP).isError());
    }

    // connexion d'un client : un mauvais mot de passe donne le message du serveur, le bon connecte
    @Test
    public void logInFromDrawer() throws Exception {
        String email = compte();
        launch();
        ouvrirConnexion(R.string.OUI);
        saisir(R.id.emailEditText, email);
        saisir(R.id.passwordEditText, "mauvais");
        erreurApres(R.id.connexionButtonTextView, R.string.error_1);
        assertConnecte(false);

        saisir(R.id.passwordEditText, MDP);
        click(R.id.connexionButtonTextView);
        attendreConnecte();
        assertEquals(email, SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail));
        assertNotNull(SIAppPreferences.getVariable(activity, SIConstantes.kKeyToken));
        assertConnecte(true);
    }

    // Google : le service refuse, l'ecran montre l'erreur et personne n'est connecte
    @Test
    public void googleSignInRefused() throws Exception {
        launch();
        ouvrirConnexion(R.string.OUI);
        click(R.id.sign_in_button);
        ShadowActivity.IntentForResult demande = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SIMainActivity.GOOGLE_SIGN_IN, demande.requestCode);
        shadowOf(activity).receiveResult(demande.intent, Activity.RESULT_CANCELED, null);

        waitUntil(() -> activity.getString(R.string.error_message).equals(erreur()));
        assertConnecte(false);
    }

    // mot de passe oublie : code envoye par le serveur, nouveau mot de passe, connecte ; l'ancien ne marche plus
    @Test
    public void forgotPassword() throws Exception {
        String email = compte();
        demanderCode(email);
        saisir(R.id.codeEditText, SIServeurRemplacement.codeReinitialisation(email));
        saisir(R.id.nouveauMdpEditText, "nouveau2");
        saisir(R.id.nouveauMdp2EditText, "nouveau2");
        click(R.id.connexionMdpTextView);

        attendreConnecte();
        assertEquals(email, SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail));
        assertTrue(SIWebServices.userLogin(activity, email, null, MDP).isError());
        assertFalse(SIWebServices.userLogin(activity, email, null, "nouveau2").isError());
    }

    // deconnexion par le menu : les donnees du client sont effacees
    @Test
    public void logOutFromDrawer() throws Exception {
        seConnecter(compte(), MDP);
        menu(activity.getString(R.string.Menu_deconnexion));
        waitForScreen(SIAccueilFragment.class);
        assertEquals(null, SIAppPreferences.getVariable(activity, SIConstantes.kKeyToken));
        assertConnecte(false);
    }

    // changer l'e-mail : garde par le serveur, on se reconnecte avec et il est affiche de nouveau
    @Test
    public void changeEmail() throws Exception {
        String email = compte(), nouvel = "change" + System.nanoTime() + "@exemple.fr";
        seConnecter(email, MDP);
        ouvrirCompte(R.string.MODIFIER_EMAIL, SIModifierEmailFragment.class);
        assertEquals(email, texte(R.id.emailEditText));
        saisir(R.id.emailEditText, nouvel);
        valider();

        reconnecter(nouvel, MDP);
        ouvrirCompte(R.string.MODIFIER_EMAIL, SIModifierEmailFragment.class);
        assertEquals(nouvel, texte(R.id.emailEditText));
    }

    // changer le mot de passe : le nouveau connecte, l'ancien non
    @Test
    public void changePassword() throws Exception {
        String email = compte();
        seConnecter(email, MDP);
        ouvrirCompte(R.string.MODIFIER_MOT_DE_PASSE, SIModifierMotDePasseFragment.class);
        saisir(R.id.nouveauMdpEditText, "autre3");
        saisir(R.id.nouveauMdp2EditText, "autre3");
        valider();

        reconnecter(email, "autre3");
        assertTrue(SIWebServices.userLogin(activity, email, null, MDP).isError());
    }

    // changer l'adresse, le pays pris dans la liste du serveur ; affichee de nouveau apres reconnexion
    @Test
    public void changeAddress() throws Exception {
        String email = compte();
        seConnecter(email, MDP);
        ouvrirCompte(R.string.MODIFIER_ADRESSE_POSTALE, SIModifierAdresseFragment.class);
        int[] champs = {R.id.nomEditText, R.id.prenomEditText, R.id.adresseEditText, R.id.codePostalEditText, R.id.villeEditText};
        String[] valeurs = {"Martin", "Claire", "3 rue Haute", "1204", "Geneve"};
        for (int i = 0; i < champs.length; i++) {
            saisir(champs[i], valeurs[i]);
        }
        click(R.id.paysEditText);
        choisir("Switzerland");
        assertEquals("Switzerland", texte(R.id.paysEditText));
        valider();

        reconnecter(email, MDP);
        ouvrirCompte(R.string.MODIFIER_ADRESSE_POSTALE, SIModifierAdresseFragment.class);
        for (int i = 0; i < champs.length; i++) {
            assertEquals(valeurs[i], texte(champs[i]));
        }
        assertEquals("Switzerland", texte(R.id.paysEditText));
    }

    // changer le telephone ; affiche de nouveau apres reconnexion
    @Test
    public void changePhone() throws Exception {
        String email = compte();
        seConnecter(email, MDP);
        ouvrirCompte(R.string.MODIFIER_TELEPHONE, SIModifierTelephoneFragment.class);
        saisir(R.id.telephoneEditText, "+41221234567");
        valider();

        reconnecter(email, MDP);
        ouvrirCompte(R.string.MODIFIER_TELEPHONE, SIModifierTelephoneFragment.class);
        assertEquals("+41221234567", texte(R.id.telephoneEditText));
    }

    // supprimer le compte : NON ne fait rien, OUI : le serveur l'oublie et l'application est deconnectee
    // (s'il echoue : l'erreur, rien n'est efface)
    @Test
    public void deleteAccount() throws Exception {
        String email = compte();
        seConnecter(email, MDP);
        menu(activity.getString(R.string.Menu_compte));
        waitForScreen(SIMonCompteFragment.class);
        clickText(activity.getString(R.string.SUPPRESSION_DU_COMPTE));
        clickText(activity.getString(R.string.NON));
        assertTrue(currentFragment() instanceof SIMonCompteFragment);
        assertFalse(SIWebServices.userLogin(activity, email, null, MDP).isError());

        // le serveur en panne : l'erreur, le client reste connecte
        serveurEnPanne();
        clickText(activity.getString(R.string.SUPPRESSION_DU_COMPTE));
        clickText(activity.getString(R.string.OUI));
        waitUntil(() -> findText(dernierDialogue(), activity.getString(R.string.error_message)) != null);
        assertConnecte(true);

        pointToServer();
        clickText(activity.getString(R.string.OK));
        clickText(activity.getString(R.string.SUPPRESSION_DU_COMPTE));
        clickText(activity.getString(R.string.OUI));
        waitForScreen(SIAccueilFragment.class);
        assertConnecte(false);
        assertTrue(SIWebServices.userLogin(activity, email, null, MDP).isError());
    }

    // la touche retour avant la reponse du serveur : e-mail, mot de passe et telephone changes quand meme, leur
    // confirmation, puis Mon compte
    @Test
    public void changesLeftBeforeTheAnswerAreConfirmed() throws Exception {
        String email = compte(), nouvel = "parti" + System.nanoTime() + "@exemple.fr";
        seConnecter(email, MDP);
        ouvrirCompte(R.string.MODIFIER_EMAIL, SIModifierEmailFragment.class);
        saisir(R.id.emailEditText, nouvel);
        validerPuisRetour();
        assertEquals(nouvel, SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail));
        ouvrirCompte(R.string.MODIFIER_MOT_DE_PASSE, SIModifierMotDePasseFragment.class);
        saisir(R.id.nouveauMdpEditText, "autre3");
        saisir(R.id.nouveauMdp2EditText, "autre3");
        validerPuisRetour();
        ouvrirCompte(R.string.MODIFIER_TELEPHONE, SIModifierTelephoneFragment.class);
        saisir(R.id.telephoneEditText, "+33612345678");
        validerPuisRetour();
        assertEquals("+33612345678", SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientTelephone));
        assertFalse(SIWebServices.userLogin(activity, nouvel, null, "autre3").isError());
    }

    // mot de passe oublie, la touche retour avant la reponse : le message du code envoye, puis l'ecran du code
    @Test
    public void forgotPasswordLeftBeforeTheAnswer() throws Exception {
        motDePasseOublie(compte()).getView().findViewById(R.id.connexionMdpTextView).performClick();
        back();
        waitUntil(() -> findText(dernierDialogue(), activity.getString(R.string.forgot_password_message_ok)) != null);
        clickText(activity.getString(R.string.OK));
        waitForScreen(SICodeMotDePasseFragment.class);
    }

    // sans la liste des pays (serveur en panne), l'ecran de l'adresse la redemande toutes les 2 secondes, tant qu'il est la
    @Test
    public void changeAddressAsksTheCountriesAgainEveryTwoSeconds() throws Exception {
        seConnecter(compte(), MDP);
        menu(activity.getString(R.string.Menu_compte));
        waitForScreen(SIMonCompteFragment.class);
        AtomicInteger requetes = serveurEnPanne();
        clickText(activity.getString(R.string.MODIFIER_ADRESSE_POSTALE));
        waitForScreen(SIModifierAdresseFragment.class);
        redemandeToutesLesDeuxSecondes(requetes);
    }

    // ---------------------------------------------------------------- erreurs verifiees, un test par ecran

    // connexion / creation : e-mail vide ou mal forme, confirmation mal formee ou differente, mot de passe vide,
    // e-mail deja client (message du serveur) ; personne n'est connecte
    @Test
    public void logInScreenMistakes() throws Exception {
        String pris = compte();
        launch();
        ouvrirConnexion(R.string.NON);
        int bouton = R.id.connexionButtonTextView;
        erreurApres(bouton, R.string.L_adresse_email_est_obligatoire);
        saisir(R.id.emailEditText, "pas-un-email");
        erreurApres(bouton, R.string.L_adresse_email_n_est_pas_valide);
        saisir(R.id.emailEditText, pris);
        saisir(R.id.confirmEmailEditText, "autre");
        erreurApres(bouton, R.string.L_adresse_email_de_confirmation_n_est_pas_valide);
        saisir(R.id.confirmEmailEditText, "autre@exemple.fr");
        erreurApres(bouton, R.string.Les_deux_adresses_emails_sont_differentes);
        saisir(R.id.confirmEmailEditText, pris);
        erreurApres(bouton, R.string.Le_mot_de_passe_est_obligatoire);
        saisir(R.id.passwordEditText, MDP);
        erreurApres(bouton, R.string.error_2);
        assertTrue(currentFragment() instanceof SISeConnecterFragment);
        assertConnecte(false);
    }

    // mot de passe oublie : e-mail vide ou mal forme
    @Test
    public void forgotPasswordScreenMistakes() throws Exception {
        launch();
        ouvrirConnexion(R.string.OUI);
        click(R.id.motDePasseOublieTextView);
        waitForScreen(SIMotDePasseOublieFragment.class);
        erreurApres(R.id.connexionMdpTextView, R.string.L_adresse_email_est_obligatoire);
        saisir(R.id.emailEditText, "pas-un-email");
        erreurApres(R.id.connexionMdpTextView, R.string.L_adresse_email_n_est_pas_valide);
        assertTrue(currentFragment() instanceof SIMotDePasseOublieFragment);
    }

    // code de reinitialisation : code vide, nouveau mot de passe vide, confirmation vide ou differente,
    // mauvais code (refuse par le serveur) ; l'ancien mot de passe reste
    @Test
    public void resetCodeScreenMistakes() throws Exception {
        String email = compte();
        demanderCode(email);
        int bouton = R.id.connexionMdpTextView;
        erreurApres(bouton, R.string.Le_code_de_reinitialisation_est_obligatoire);
        saisir(R.id.codeEditText, "faux");
        erreurApres(bouton, R.string.Merci_de_saisir_le_nouveau_mot_de_passe);
        saisir(R.id.nouveauMdpEditText, "neuf4");
        erreurApres(bouton, R.string.Merci_de_saisir_la_confirmation_du_nouveau_mot_de_passe);
        saisir(R.id.nouveauMdp2EditText, "neuf5");
        erreurApres(bouton, R.string.Les_deux_nouveaux_mots_de_passe_sont_differents);
        saisir(R.id.nouveauMdp2EditText, "neuf4");
        erreurApres(bouton, R.string.error_4);
        assertConnecte(false);
        assertFalse(SIWebServices.userLogin(activity, email, null, MDP).isError());
    }

    // modifier l'e-mail : vide, mal forme, celui d'un autre compte (refuse par le serveur)
    @Test
    public void changeEmailScreenMistakes() throws Exception {
        String autre = compte();
        seConnecter(compte(), MDP);
        ouvrirCompte(R.string.MODIFIER_EMAIL, SIModifierEmailFragment.class);
        saisir(R.id.emailEditText, "");
        erreurApres(R.id.connexionMdpTextView, R.string.L_adresse_email_est_obligatoire);
        saisir(R.id.emailEditText, "pas-un-email");
        erreurApres(R.id.connexionMdpTextView, R.string.L_adresse_email_n_est_pas_valide);
        saisir(R.id.emailEditText, autre);
        erreurApres(R.id.connexionMdpTextView, R.string.error_1);
        assertTrue(currentFragment() instanceof SIModifierEmailFragment);
    }

    // modifier le mot de passe : nouveau vide, confirmation vide, les deux differents
    @Test
    public void changePasswordScreenMistakes() throws Exception {
        seConnecter(compte(), MDP);
        ouvrirCompte(R.string.MODIFIER_MOT_DE_PASSE, SIModifierMotDePasseFragment.class);
        erreurApres(R.id.connexionMdpTextView, R.string.Merci_de_saisir_le_nouveau_mot_de_passe);
        saisir(R.id.nouveauMdpEditText, "neuf4");
        erreurApres(R.id.connexionMdpTextView, R.string.Merci_de_saisir_la_confirmation_du_nouveau_mot_de_passe);
        saisir(R.id.nouveauMdp2EditText, "neuf5");
        erreurApres(R.id.connexionMdpTextView, R.string.Les_deux_nouveaux_mots_de_passe_sont_differents);
        assertTrue(currentFragment() instanceof SIModifierMotDePasseFragment);
    }

    // modifier l'adresse : chaque champ vide a son message, dans l'ordre de l'ecran
    @Test
    public void changeAddressScreenMistakes() throws Exception {
        seConnecter(compte(), MDP);
        ouvrirCompte(R.string.MODIFIER_ADRESSE_POSTALE, SIModifierAdresseFragment.class);
        int[][] champs = {{R.id.nomEditText, R.string.Le_nom_est_obligatoire},
            {R.id.prenomEditText, R.string.Le_prenom_est_obligatoire}, {R.id.adresseEditText, R.string.L_adresse_est_obligatoire},
            {R.id.codePostalEditText, R.string.Le_code_postal_est_obligatoire}, {R.id.villeEditText, R.string.La_ville_est_obligatoire},
            {R.id.paysEditText, R.string.Le_pays_est_obligatoire}};
        for (int[] champ : champs) {
            erreurApres(R.id.connexionMdpTextView, champ[1]);
            saisir(champ[0], "x");
        }
        assertTrue(currentFragment() instanceof SIModifierAdresseFragment);
    }

    // modifier le telephone : vide
    @Test
    public void changePhoneScreenMistakes() throws Exception {
        seConnecter(compte(), MDP);
        ouvrirCompte(R.string.MODIFIER_TELEPHONE, SIModifierTelephoneFragment.class);
        erreurApres(R.id.connexionMdpTextView, R.string.Le_telephone_est_obligatoire);
        assertTrue(currentFragment() instanceof SIModifierTelephoneFragment);
    }

    // ---------------------------------------------------------------- aides

    /** Un compte neuf sur le serveur (e-mail unique, mot de passe MDP). */
    static String compte() {
        String email = "client" + System.nanoTime() + "@exemple.fr";
        assertFalse(SIWebServices.userLogin(RuntimeEnvironment.getApplication(), email, email, MDP).isError());
        return email;
    }

    /** Menu Connexion, puis la reponse a "Etes-vous deja client ?". */
    void ouvrirConnexion(int reponse) throws Exception {
        menu(activity.getString(R.string.Connexion));
        waitForScreen(SISeConnecterFragment.class);
        clickText(activity.getString(reponse));
    }

    /** Lance l'application et se connecte par le menu. */
    void seConnecter(String email, String mdp) throws Exception {
        launch();
        waitForScreen(SIAccueilFragment.class);
        connexion(email, mdp);
    }

    /** Deconnexion par le menu, puis connexion. */
    void reconnecter(String email, String mdp) throws Exception {
        menu(activity.getString(R.string.Menu_deconnexion));
        waitForScreen(SIAccueilFragment.class);
        connexion(email, mdp);
    }

    void connexion(String email, String mdp) throws Exception {
        ouvrirConnexion(R.string.OUI);
        saisir(R.id.emailEditText, email);
        saisir(R.id.passwordEditText, mdp);
        click(R.id.connexionButtonTextView);
        attendreConnecte();
    }

    /** Lance l'application, mot de passe oublie depuis l'ecran de connexion, jusqu'a l'ecran du code. */
    void demanderCode(String email) throws Exception {
        motDePasseOublie(email);
        assertEquals(email, texte(R.id.emailEditText));
        click(R.id.connexionMdpTextView);
        waitUntil(() -> findText(dernierDialogue(), activity.getString(R.string.forgot_password_message_ok)) != null);
        assertNotNull(SIServeurRemplacement.codeReinitialisation(email));
        clickText(activity.getString(R.string.OK));
        waitForScreen(SICodeMotDePasseFragment.class);
    }

    /** Lance l'application, l'e-mail saisi a la connexion, puis "mot de passe oublie". */
    SIMotDePasseOublieFragment motDePasseOublie(String email) throws Exception {
        launch();
        ouvrirConnexion(R.string.OUI);
        saisir(R.id.emailEditText, email);
        click(R.id.motDePasseOublieTextView);
        return waitForScreen(SIMotDePasseOublieFragment.class);
    }

    /** Menu Mon compte, puis la ligne donnee ; attend la fin du chargement de l'ecran. */
    <T extends Fragment> T ouvrirCompte(int ligne, Class<T> ecran) throws Exception {
        menu(activity.getString(R.string.Menu_compte));
        waitForScreen(SIMonCompteFragment.class);
        clickText(activity.getString(ligne));
        T fragment = waitForScreen(ecran);
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() != View.VISIBLE);
        return fragment;
    }

    /** Le bouton de validation d'un ecran de modification, l'alerte de confirmation, retour a Mon compte. */
    void valider() throws Exception {
        click(R.id.connexionMdpTextView);
        confirmer();
    }

    /** Le bouton de validation, puis la touche retour sans attendre la reponse ; la confirmation. */
    void validerPuisRetour() throws Exception {
        currentFragment().getView().findViewById(R.id.connexionMdpTextView).performClick();
        back();
        confirmer();
    }

    /** L'alerte de confirmation, OK : retour a Mon compte. */
    void confirmer() throws Exception {
        String ok = activity.getString(R.string.Vos_modifications_ont_bien_ete_prises_en_compte);
        waitUntil(() -> findText(dernierDialogue(), ok) != null);
        clickText(activity.getString(R.string.OK));
        waitForScreen(SIMonCompteFragment.class);
    }

    /** Ouvre le tiroir de l'ecran courant et touche l'entree. */
    void menu(String entree) throws Exception {
        click(R.id.btnMenuImageView);
        waitUntil(() -> activity.drawerLayout.isDrawerOpen(activity.menuLayout));
        clickText(entree);
    }

    void attendreConnecte() throws Exception {
        waitUntil(() -> SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId) != null
                && currentFragment() instanceof SIAccueilFragment && currentFragment().isResumed());
    }

    /** Client en memoire, bouton du tiroir Deconnexion / Connexion, ligne Mon compte dans le menu. */
    void assertConnecte(boolean connecte) {
        assertEquals(connecte, SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId) != null);
        assertEquals(activity.getString(connecte ? R.string.Menu_deconnexion : R.string.Connexion),
                ((TextView) activity.findViewById(R.id.loginButton)).getText().toString());
        ViewGroup lignes = activity.findViewById(R.id.menuContentLayout);
        boolean compte = false;
        for (int i = 0; i < lignes.getChildCount(); i++) {
            TextView titre = lignes.getChildAt(i).findViewById(R.id.rowMenuTextView);
            compte |= titre != null && titre.getText().toString().equals(activity.getString(R.string.Menu_compte));
        }
        assertEquals(connecte, compte);
    }

    /** Touche le bouton et attend le message dans le bandeau d'erreur. */
    void erreurApres(int bouton, int message) throws Exception {
        click(bouton);
        waitUntil(() -> activity.getString(message).equals(erreur()));
    }

    /** Le message du bandeau d'erreur de l'ecran courant. */
    String erreur() {
        View vue = currentFragment().getView();
        return vue == null ? null : ((TextView) vue.findViewById(R.id.errorTextView)).getText().toString();
    }

    void saisir(int id, String valeur) {
        ((EditText) currentFragment().getView().findViewById(id)).setText(valeur);
    }

    String texte(int id) {
        return ((TextView) currentFragment().getView().findViewById(id)).getText().toString();
    }

    /** Touche une ligne de la liste du dernier dialogue (une ligne de liste n'a pas de click listener). */
    void choisir(String ligne) {
        ListView liste = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < liste.getCount(); i++) {
            if (ligne.equals(liste.getItemAtPosition(i).toString())) {
                liste.performItemClick(liste.getChildAt(i), i, liste.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row \"" + ligne + "\"");
    }

    View dernierDialogue() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : new View(activity);
    }
}
