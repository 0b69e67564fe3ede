package com.cytabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.cgv.SICGVUFragment;
import com.cytabex.fragments.contact.SIContactFragment;
import com.cytabex.fragments.guide.SIGuideFragment;
import com.cytabex.fragments.portemonnaie.SIAchatPorteMonnaieFragment;
import com.cytabex.fragments.portemonnaie.SIGestionPorteMonnaieFragment;
import com.cytabex.fragments.sav.SISAVCommandeFragment;
import com.cytabex.fragments.sav.SISAVDetailFragment;
import com.cytabex.fragments.sav.SISAVFragment;
import com.cytabex.fragments.sav.SISAVQuestionFragment;
import com.cytabex.models.SICommande;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;
import com.cytabex.webservices.SIWebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Locale;

import javax.imageio.ImageIO;

// porte-monnaie (solde, utilisateurs partagés, achat de crédit), SAV (tickets), aide (FAQ, CGVU, conseils)
public class SIWalletSavHelpJobsTest extends SIAppTestBase {

    // les clés de session que SISeConnecterFragment enregistre, et les champs de la réponse de userLogin
    private static final String[][] SESSION = {{SIConstantes.kKeyClientId, "id"}, {SIConstantes.kKeyClientEmail, "email"},
        {SIConstantes.kKeyClientNom, "lastName"}, {SIConstantes.kKeyClientPrenom, "firstName"},
        {SIConstantes.kKeyToken, "token"}, {SIConstantes.kKeyRefreshToken, "refresh_token"}};

    /** Un client inscrit par le serveur (userLogin), sa session enregistrée comme le fait l'app ; avec une commande
     *  (upload + sendOrder) si demandé : renvoie l'id de la commande, sinon 0. */
    private int connecter(boolean avecCommande) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyLanguage, "en");
        String email = "client" + System.nanoTime() + "@example.com";
        JSONObject client = SIWebServices.userLogin(context, email, email, "secret").getData();
        for (String[] cle : SESSION) {
            SIAppPreferences.saveVariable(context, cle[0], client.getString(cle[1]));
        }
        if (!avecCommande) {
            return 0;
        }
        new File(SIWebServices.IMAGE_PATH).mkdirs();
        ImageIO.write(new BufferedImage(350, 450, BufferedImage.TYPE_INT_RGB), "jpg", new File(SIWebServices.IMAGE_PATH + "currentImage.jpg"));
        SICommande commande = new SICommande();
        commande.setUidPhoto(SIWebServices.uploadFile(context, "photo").getData().getString("uid"));
        commande.setPriceIdMain(6610); // passeport, origine et destination US (ids du serveur)
        return SIWebServices.sendOrder(context, commande).getData().getInt("id");
    }

    /** Lance l'app et suit les entrées du menu. */
    private void menu(int... entrees) throws Exception {
        launch();
        tiroir(entrees);
    }

    private void tiroir(int... entrees) throws Exception {
        click(R.id.btnMenuImageView);
        waitUntil(() -> activity.drawerLayout.isDrawerOpen(activity.menuLayout));
        for (int entree : entrees) {
            clickText(activity.getString(entree));
        }
    }

    /** Menu Porte-monnaie, jusqu'au solde (vide) affiché. */
    private View porteMonnaie() throws Exception {
        tiroir(R.string.Menu_porte_monnaie);
        View vue = waitForScreen(SIGestionPorteMonnaieFragment.class).getView();
        waitUntil(() -> findText(vue, "0.0 $") != null);
        return vue;
    }

    /** Aide > SAV, puis la première ligne de la liste (les tickets, ou les commandes après "J'ai une question"). */
    private void premiereLigne(Class<? extends Fragment> ecran, int liste, boolean question) throws Exception {
        menu(R.string.Menu_Aide, R.string.Menu_SAV);
        waitForScreen(SISAVFragment.class);
        if (question) {
            click(R.id.questionButtonTextView);
        }
        ListView lignes = waitForScreen(ecran).getView().findViewById(liste);
        waitUntil(() -> lignes.getChildCount() == 1);
        lignes.performItemClick(lignes.getChildAt(0), 0, 0);
    }

    /** Écrit le message, l'envoie, valide le remerciement ; renvoie la liste SAV qui suit. */
    private View envoyer(String message) throws Exception {
        View question = waitForScreen(SISAVQuestionFragment.class).getView();
        ((EditText) question.findViewById(R.id.questionEditText)).setText(message);
        click(R.id.envoyerButtonTextView);
        waitUntil(() -> activity.getString(R.string.Merci_pour_votre_message).equals(dialogMessage()));
        clickText(activity.getString(R.string.OK));
        View sav = waitForScreen(SISAVFragment.class).getView();
        waitUntil(() -> findText(sav, message) != null);
        return sav;
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private void saisirEmail(String email) throws Exception {
        ajouterEmail(email);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Le dialogue d'ajout, l'e-mail saisi, "ok" touché ; son clic est le prochain message de l'app. */
    private void ajouterEmail(String email) throws Exception {
        click(R.id.addUserButtonTextView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private JSONArray utilisateursServeur() throws Exception {
        return SIWebServices.getWallet(activity).getData().getJSONObject("wallet").getJSONArray("users");
    }

    private JSONObject ticketServeur() throws Exception {
        return SIWebServices.getTickets(activity).getData().getJSONArray("result").optJSONObject(0);
    }

    // solde et utilisateurs partagés ; ajout puis suppression, gardés par le serveur (l'écran rouvert les relit)
    @Test
    public void walletShowsBalanceAndManagesSharedUsers() throws Exception {
        connecter(false);
        launch();
        View ajout = porteMonnaie();
        String ami = "ami" + System.nanoTime() + "@example.com";
        saisirEmail(ami);
        waitUntil(() -> findText(ajout, ami) != null);

        View vue = porteMonnaie();
        waitUntil(() -> findText(vue, ami) != null);
        assertEquals(ami, utilisateursServeur().getJSONObject(0).getString("email"));
        vue.findViewById(R.id.deleteImageView).performClick();
        clickText(activity.getString(R.string.OUI));
        waitUntil(() -> findText(vue, ami) == null);
        assertEquals(0, utilisateursServeur().length());
    }

    // la touche retour (l'app se ferme) avant la réponse à l'ajout : pas de plantage, le serveur a l'utilisateur
    @Test
    public void walletLeftBeforeTheAnswer() throws Exception {
        connecter(false);
        launch();
        porteMonnaie();
        String ami = "ami" + System.nanoTime() + "@example.com";
        ajouterEmail(ami);
        shadowOf(Looper.getMainLooper()).runOneTask(); // le clic : la requête part
        back();
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.INVISIBLE);
        assertEquals(ami, utilisateursServeur().getJSONObject(0).getString("email"));
    }

    // erreurs : e-mail vide, e-mail mal formé ; rien n'est envoyé
    @Test
    public void walletAddUserMistakes() throws Exception {
        connecter(false);
        launch();
        TextView erreur = porteMonnaie().findViewById(R.id.errorTextView);

        saisirEmail("");
        assertEquals(activity.getString(R.string.L_adresse_email_est_obligatoire), erreur.getText().toString());
        saisirEmail("pas-un-email");
        assertEquals(activity.getString(R.string.L_adresse_email_n_est_pas_valide), erreur.getText().toString());
        assertEquals(0, utilisateursServeur().length());
    }

    // montant vide refusé ; un montant saisi avec une virgule, puis un forfait, passent par Stripe, qui ne paie pas : message d'erreur, le solde reste
    @Test
    public void buyCreditUnpaidKeepsBalance() throws Exception {
        connecter(false);
        launch();
        porteMonnaie();
        click(R.id.choisirMontantButtonTextView);
        waitForScreen(SIAchatPorteMonnaieFragment.class);

        click(R.id.validerMontantButtonTextView);
        assertEquals(activity.getString(R.string.Merci_de_saisir_un_montant), dialogMessage());
        clickText(activity.getString(R.string.OK));

        ((EditText) currentFragment().getView().findViewById(R.id.montantEditText)).setText("12,50");
        click(R.id.validerMontantButtonTextView);
        waitUntil(() -> activity.getString(R.string.error_message).equals(dialogMessage()));
        clickText(activity.getString(R.string.OK));

        clickText("10.00 $");
        waitUntil(() -> activity.getString(R.string.error_message).equals(dialogMessage()));
        assertTrue(currentFragment() instanceof SIAchatPorteMonnaieFragment);
        assertEquals(0.0, SIWebServices.getWallet(activity).getData().getJSONObject("wallet").getDouble("amount_in_local_currency"), 0);
    }

    // "J'ai une question" -> choix de la commande -> question -> le ticket est listé
    @Test
    public void savNewTicketIsListed() throws Exception {
        int commande = connecter(true);
        premiereLigne(SISAVCommandeFragment.class, R.id.commandesListView, true);
        View sav = envoyer("Where are my photos?");
        assertNotNull(findText(sav, activity.getString(R.string.Commande_n_) + " " + commande + "C"));
    }

    // erreurs : message vide ; le serveur en panne à l'envoi (l'erreur, la question reste) ; aucun ticket créé
    @Test
    public void savQuestionEmptyOrNotSent() throws Exception {
        connecter(true);
        premiereLigne(SISAVCommandeFragment.class, R.id.commandesListView, true);
        View question = waitForScreen(SISAVQuestionFragment.class).getView();
        click(R.id.envoyerButtonTextView);
        assertEquals(activity.getString(R.string.Votre_message_est_vide), dialogMessage());
        clickText(activity.getString(R.string.OK));

        serveurEnPanne();
        ((EditText) question.findViewById(R.id.questionEditText)).setText("Hello?");
        click(R.id.envoyerButtonTextView);
        waitUntil(() -> activity.getString(R.string.error_message).equals(dialogMessage()));
        assertTrue(currentFragment() instanceof SISAVQuestionFragment);
        pointToServer();
        assertNull(ticketServeur());
    }

    // la liste des commandes quittée (retour) avant son affichage, 2 s après leur arrivée : pas de plantage
    @Test
    public void savOrdersLeftBeforeTheirList() throws Exception {
        connecter(true);
        menu(R.string.Menu_Aide, R.string.Menu_SAV);
        waitForScreen(SISAVFragment.class);
        click(R.id.questionButtonTextView);
        View liste = waitForScreen(SISAVCommandeFragment.class).getView();
        waitUntil(() -> liste.findViewById(R.id.waitWebView).getVisibility() == View.GONE);
        back();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForScreen(SISAVFragment.class);
        assertEquals(View.GONE, activity.mainLoadingLayout.getVisibility());
    }

    // ouvrir un ticket, répondre ; le serveur a le nouveau message
    @Test
    public void savReplyToTicket() throws Exception {
        SIWebServices.createTicket(RuntimeEnvironment.getApplication(), connecter(true), "First question");
        premiereLigne(SISAVFragment.class, R.id.savListView, false);
        assertNotNull(findText(waitForScreen(SISAVDetailFragment.class).getView(), "First question"));
        click(R.id.envoyerMessagButton);
        envoyer("Any news?");
        assertEquals(2, ticketServeur().getJSONArray("ticket_messages").length());
    }

    // le fil d'un ticket recréé par le système (rotation) : l'app revient à l'accueil, sans plantage
    @Test
    public void savTicketRecreatedGoesBackHome() throws Exception {
        SIWebServices.createTicket(RuntimeEnvironment.getApplication(), connecter(true), "Rotated");
        premiereLigne(SISAVFragment.class, R.id.savListView, false);
        waitForScreen(SISAVDetailFragment.class);
        recreate();
        waitForScreen(SIAccueilFragment.class);
    }

    // fermer un ticket depuis son fil ; il quitte la liste et le serveur le ferme
    @Test
    public void savCloseTicket() throws Exception {
        SIWebServices.createTicket(RuntimeEnvironment.getApplication(), connecter(true), "To close");
        premiereLigne(SISAVFragment.class, R.id.savListView, false);
        waitForScreen(SISAVDetailFragment.class);
        click(R.id.btnDeleteImageView);
        assertEquals(activity.getString(R.string.Souhaitez_vous_supprimer_cette_discussion), dialogMessage());
        clickText(activity.getString(R.string.OUI));
        ListView apres = waitForScreen(SISAVFragment.class).getView().findViewById(R.id.savListView);
        waitUntil(() -> apres.getAdapter() != null);
        assertEquals(0, apres.getAdapter().getCount());
        assertEquals("close", ticketServeur().getString("status"));
    }

    // FAQ, les questions et réponses du serveur
    @Test
    public void faqShowsServerQuestions() throws Exception {
        menu(R.string.Menu_Aide, R.string.Menu_FAQ);
        View faq = waitForScreen(SIContactFragment.class).getView();
        waitUntil(() -> findText(faq, "My photo was rejected") != null);
        assertNotNull(findText(faq, "Prints arrive within 3 to 5 working days."));
    }

    // CGVU, le texte du serveur dans la langue de l'app (français ici)
    @Test
    public void cgvuShowsServerTextForLanguage() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            menu(R.string.Menu_Aide, R.string.Menu_CGVU);
        } finally {
            Locale.setDefault(locale);
        }
        TextView texte = waitForScreen(SICGVUFragment.class).getView().findViewById(R.id.cgvuTextView);
        waitUntil(() -> texte.getText().toString().startsWith("Conditions générales de vente et d'utilisation"));
    }

    // conseils photo, les 8 conseils depuis le menu
    @Test
    public void guideShowsTips() throws Exception {
        menu(R.string.Menu_Aide, R.string.Menu_conseils);
        View guide = waitForScreen(SIGuideFragment.class).getView();
        for (int i = 1; i <= 8; i++) {
            String titre = activity.getString(activity.getResources().getIdentifier("tip_" + i + "_title", "string", activity.getPackageName()));
            assertNotNull(titre, findText(guide, titre));
        }
    }
}
