/*
 * Runs the app under Robolectric against a replacement server to check a signed-in client's orders
 * end to end: history paging, the detail screen, download and share, deletion, fixing a rejected
 * photo, signature or address, buying extra services, ordering prints and sharing invoices. Each
 * test first calls connecter, which signs up a fresh client, stores the session and uploads a
 * generated photo whose uid every commander call reuses. commander creates orders through the
 * web-service layer, then has the replacement server pay them and set their status. The tests then
 * drive the UI through the drawer menu and lists, and re-read the server afterwards to check what
 * was saved.
 */
package com.cytabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytabex.activities.SISignatureActivity;
import com.cytabex.fragments.appareilphoto.SIAppareilPhotoFragment;
import com.cytabex.fragments.coordonnees.SIDonneesPostalesFragment;
import com.cytabex.fragments.factures.SIFacturesFragment;
import com.cytabex.fragments.historique.SIDetailV2Fragment;
import com.cytabex.fragments.historique.SIHistoriqueFragment;
import com.cytabex.fragments.historique.SIUpdateDonneesPostalesFragment;
import com.cytabex.fragments.historique.SIUpdatePhotoFragment;
import com.cytabex.fragments.historique.addoffer.SIAddOfferChoosePrintFragment;
import com.cytabex.fragments.historique.addoffer.SIPaiementAddOfferViewFragment;
import com.cytabex.fragments.impression.SIImprimerFragment;
import com.cytabex.fragments.recapcommande.SICongratulationsFragment;
import com.cytabex.fragments.signature.SISignatureFragment;
import com.cytabex.models.SICommande;
import com.cytabex.server.SIServeurRemplacement;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;
import com.cytabex.webservices.SIWebServices;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

// commandes d'un client connecte : historique, detail, photos, suppression, refus, services en plus, impression, factures
public class SIOrdersJobsTest extends SIAppTestBase {

    // prix du catalogue du serveur (origine US, la langue de Robolectric) : passeport US et ses offres, recharge de 10 $,
    // photo numerique US et sa signature gratuite
    private static final int PASSEPORT = 6610, VERIFICATION = 6611, TIRAGES = 6612, PORTE_MONNAIE = 6000, RECHARGE_10 = 6001,
            PHOTO_NUMERIQUE = 6640, SIGNATURE = 6642;

    /**
     * The application context, used for preferences and direct web-service calls; UI lookups go
     * through the activity from the base class instead.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by connecter and read by commander, so connecter has to run first in each test.
     */
    private String uidPhoto;

    /** Un client inscrit par le serveur (userLogin), enregistre comme SISeConnecterFragment le fait. */
    private void connecter() throws Exception {
        // Stored before any request; the price ids declared above belong to this US catalog with
        // English text.
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyLanguage, "en");
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyPays, "US");
        // System.nanoTime makes the address unique per call, so each test gets a new account with
        // no orders left over from other tests.
        String email = "client" + System.nanoTime() + "@exemple.com";
        JSONObject client = SIWebServices.userLogin(context, email, email, "secret").getData();
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyClientId, client.getString("id"));
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyClientEmail, client.getString("email"));
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyToken, client.getString("token"));
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyRefreshToken, client.getString("refresh_token"));
        // la photo du client, envoyee comme l'app (upload-photo de currentImage.jpg)
        new File(SIWebServices.IMAGE_PATH).mkdirs();
        // The stream is closed by try-with-resources before uploadFile reads the file, so the
        // whole JPEG is on disk by then.
        try (FileOutputStream sortie = new FileOutputStream(SIWebServices.IMAGE_PATH + "currentImage.jpg")) {
            sortie.write(photo());
        }
        // The returned uid is the reference later attached to every order through setUidPhoto.
        uidPhoto = SIWebServices.uploadFile(context, "photo").getData().getString("uid");
    }

    /** Une photo d'identite en JPEG : un visage clair sur un fond uni (dessinee par le JDK, comme un appareil photo). */
    private static byte[] photo() throws Exception {
        // A 600x800 canvas filled with a pale background, then an oval 200 wide and 280 high at
        // x=200, so its centre lands at x=300, the middle of the width, and y=340.
        BufferedImage photo = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D dessin = photo.createGraphics();
        dessin.setColor(new java.awt.Color(230, 230, 235));
        dessin.fillRect(0, 0, 600, 800);
        dessin.setColor(new java.awt.Color(200, 150, 120));
        dessin.fillOval(200, 200, 200, 280);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The image type has no alpha channel, which the JDK JPEG writer requires.
        ImageIO.write(photo, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Une commande de passeport (sendOrder) avec ses offres, mise au statut par le serveur (Stripe, le personnel). */
    private int commander(String statut, int... offres) throws Exception {
        // Same as the overload below, with the passport as the main price.
        return commander(PASSEPORT, statut, offres);
    }

    private int commander(int principal, String statut, int... offres) throws Exception {
        SICommande commande = new SICommande();
        commande.setPriceIdMain(principal);
        commande.setUidPhoto(uidPhoto);
        ArrayList<JSONObject> additionalOffers = new ArrayList<>();
        // Each extra offer is sent as an object holding only its price id, and duplicate ids are
        // added twice.
        for (int offre : offres) {
            additionalOffers.add(new JSONObject().put("id", offre));
            // Only the prints offer fills in a board parameter and a postal address; the other
            // offers send none.
            if (offre == TIRAGES) {
                commande.setAdressNeeded(true);
                commande.setParamPlancheFlux("board");
                commande.setNom("Martin");
                commande.setAdresse("1 rue de la Paix");
                commande.setCodePostal("75002");
                commande.setVille("Paris");
                commande.setPays("FR");
            }
        }
        commande.setAdditionalOffers(additionalOffers);
        // The server's new order id is kept, and the order is paid before its status is set. An
        // order that skips payerCommande stays in pending_payment, as printsOfAnEarlierPhoto
        // checks on the print order the app creates.
        int id = SIWebServices.sendOrder(context, commande).getData().getInt("id");
        SIServeurRemplacement.payerCommande(id);
        SIServeurRemplacement.traiterCommande(id, statut);
        return id;
    }

    /** La commande telle que le serveur la tient maintenant (null une fois supprimee). */
    private JSONObject serveur(int id) throws Exception {
        // optJSONObject gives null when "result" is missing or not an object, which
        // deleteRemovesOrder uses to prove the order is gone.
        return SIWebServices.getOrder(context, id).getData().optJSONObject("result");
    }

    /** Attend l'alerte qui montre le message, puis touche son bouton. */
    private void alerte(int message, int bouton) throws Exception {
        // Waits for a dialog that is showing and holds this exact message, so a button from an
        // older dialog with the same label is not clicked by mistake.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(message)) != null);
        clickText(activity.getString(bouton));
    }

    private static String document(JSONObject commande, String cle) throws Exception {
        // Reads only the first order item. In these tests the extra offer comes at index 1.
        return commande.getJSONArray("order_items").getJSONObject(0).getJSONObject("document").optString(cle);
    }

    private void menu(int entree) throws Exception {
        // The entry is clicked only once the drawer reports open, so its text view can be found.
        click(R.id.btnMenuImageView);
        waitUntil(() -> activity.drawerLayout.isDrawerOpen(activity.menuLayout));
        clickText(activity.getString(entree));
    }

    private ListView liste(int id) throws Exception {
        // Waits until the adapter holds more rows than its headers, meaning at least one order has
        // loaded. getCount includes the headers, hence the 1 + n counts in the tests.
        ListView liste = currentFragment().getView().findViewById(id);
        waitUntil(() -> liste.getAdapter() != null && liste.getAdapter().getCount() > liste.getHeaderViewsCount());
        return liste;
    }

    /** Touche la ligne de la commande dans une liste de commandes. */
    private void toucher(ListView liste, int id) throws Exception {
        // Scans every adapter position. The instanceof check skips headers and any row that is not
        // an order, and the position is passed as both position and row id with no view.
        for (int i = 0; i < liste.getAdapter().getCount(); i++) {
            Object item = liste.getAdapter().getItem(i);
            if (item instanceof SICommande && ((SICommande) item).getIdOrder() == id) {
                liste.performItemClick(null, i, i);
                return;
            }
        }
        // Reached when the order is not among the loaded rows, for example when it sits on a page
        // not yet fetched.
        throw new AssertionError("commande " + id + " absente de la liste");
    }

    private SIDetailV2Fragment detail(int id) throws Exception {
        // Goes through the real navigation: drawer, history, then a tap on the order's row.
        launch();
        menu(R.string.Menu_commandes);
        waitForScreen(SIHistoriqueFragment.class);
        toucher(liste(R.id.commandesListView), id);
        SIDetailV2Fragment detail = waitForScreen(SIDetailV2Fragment.class);
        // Waits both for the loading overlay to hide and for the order's photo to arrive, since
        // callers read the image views right away.
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() != View.VISIBLE && detail.commande.getPhoto() != null);
        return detail;
    }

    /** L'activite que l'app demande avec cette action (les autres, comme la demande de permission du depart, passees). */
    private Intent demandee(String action) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] demande = new Intent[1];
        waitUntil(() -> {
            // Drains the queue of started activities and drops those with another action. Because
            // the slot is reset on every mismatch, only a matching intent is returned, and the
            // wait continues until one appears.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                demande[0] = action.equals(intent.getAction()) ? intent : null;
                if (demande[0] != null) {
                    return true;
                }
            }
            return false;
        });
        return demande[0];
    }

    /** Le selecteur de document (ACTION_CREATE_DOCUMENT) : rend un fichier a son nom, que l'app remplit. */
    private File repondreDocument(String nom) throws Exception {
        // The requests must arrive in the order the test expects, because the title assertion
        // fails otherwise; the download test expects the board first, then the photo.
        ShadowActivity.IntentForResult demande = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, demande.intent.getAction());
        assertEquals(nom, demande.intent.getStringExtra(Intent.EXTRA_TITLE));
        // An empty file in the cache directory is handed back as a file URI, so the app writes
        // into a file the test can read afterwards.
        File fichier = new File(context.getCacheDir(), nom);
        fichier.createNewFile();
        shadowOf(activity).receiveResult(demande.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fichier)));
        // Running the main looper lets the app finish writing before the caller decodes the file.
        shadowOf(Looper.getMainLooper()).idle();
        return fichier;
    }

    /** Le detail de la commande, "refaire l'adresse" : l'ecran de l'adresse, sa liste des pays recue. */
    private View adresseARefaire(int id) throws Exception {
        // Waits until the loading overlay is GONE, so the country list has arrived before a test
        // opens the country picker.
        detail(id);
        click(R.id.refaireAdresseButton);
        View vue = waitForScreen(SIUpdateDonneesPostalesFragment.class).getView();
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        return vue;
    }

    /**
     * Sets the field text directly, with no key events.
     */
    private static void saisir(View ecran, int champ, String texte) {
        ((EditText) ecran.findViewById(champ)).setText(texte);
    }

    /** Valide le formulaire d'adresse : le bandeau d'erreur montre le message. */
    private void verifier(View ecran, int message) throws Exception {
        // Submits the address form. The banner is read right after the click, so validation must
        // show its error during that click.
        click(R.id.connexionMdpTextView);
        assertEquals(activity.getString(message), ((TextView) ecran.findViewById(R.id.errorTextView)).getText().toString());
    }

    /** Coche l'offre (dans l'ordre du serveur : verification, tirages) des services du detail. */
    private void cocherOffre(View detail, int rang) throws Exception {
        ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.servicesLayout)).getChildAt(0)).getChildAt(rang).performClick();
        // Idles the main looper so the effects of the tap, such as the purchase button label, are
        // applied before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SISignatureActivity, lancee pour resultat (123) : elle rend la signature en PNG dans l'extra "bitmap". */
    private void signer() throws Exception {
        // Expects SISignatureActivity started for result with request code 123, then answers
        // RESULT_OK with a 300x120 PNG in the "bitmap" extra.
        ShadowActivity.IntentForResult signature = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SISignatureActivity.class.getName(), signature.intent.getComponent().getClassName());
        assertEquals(123, signature.requestCode);
        BufferedImage trace = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
        trace.getGraphics().fillRect(0, 0, 300, 120);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(trace, "png", png);
        shadowOf(activity).receiveResult(signature.intent, Activity.RESULT_OK, new Intent().putExtra("bitmap", png.toByteArray()));
    }

    /** Les offres que le serveur propose encore pour la commande. */
    private String offresDisponibles(int id) throws Exception {
        // Returned as JSON text, so callers can search it for an offer id.
        return serveur(id).getJSONArray("optional_offers_available").toString();
    }

    // Commandes -> la liste et les statuts, la page suivante chargee en bout de liste (50 par page)
    @Test
    public void historyListsOrdersAndLoadsNextPage() throws Exception {
        // Creates 51 orders: premiere first, 49 in progress, and derniere last. With 50 orders per
        // page, the first page shows header + 50 rows, and premiere is the one order left for page
        // two.
        connecter();
        int premiere = commander("fulfilled");
        for (int i = 0; i < 49; i++) {
            commander("in_progress");
        }
        int derniere = commander("rejected_photo");
        launch();
        menu(R.string.Menu_commandes);
        waitForScreen(SIHistoriqueFragment.class);
        ListView liste = liste(R.id.commandesListView);
        // Orders are labelled "# <id>C". The rejected photo row also shows the retake text.
        waitUntil(() -> findText(liste, "# " + derniere + "C") != null);
        assertNotNull(findText(liste, activity.getString(R.string.Reprenez_votre_photo)));
        assertEquals(1 + 50, liste.getAdapter().getCount());

        // Selecting the last row triggers the next page, which adds exactly one row (1 + 51).
        liste.setSelection(liste.getAdapter().getCount() - 1);
        waitUntil(() -> liste.getAdapter().getCount() == 1 + 51);
        // Scrolls again so the newly added row becomes a visible child the text search can reach.
        liste.setSelection(liste.getAdapter().getCount() - 1);
        waitUntil(() -> findText(liste, "# " + premiere + "C") != null);
        assertNotNull(findText(liste, activity.getString(R.string.Commande_traitee)));
    }

    // une commande -> son detail : photo, planche et lignes de prix
    @Test
    public void detailShowsPhotoBoardAndPrices() throws Exception {
        connecter();
        int id = commander("in_progress", VERIFICATION, TIRAGES);
        // VERIFICATION and TIRAGES make the detail show a board image as well as the client photo.
        View vue = detail(id).getView();
        assertNotNull(findText(vue, activity.getString(R.string.Commande) + " # " + id + "C"));
        // A drawable on each image view means the board and the photo were both downloaded and
        // shown.
        assertNotNull(((ImageView) vue.findViewById(R.id.plancheImageView)).getDrawable());
        assertNotNull(((ImageView) vue.findViewById(R.id.photoUserImageView)).getDrawable());
        // The price lines below are checked only after this click on the price layout.
        click(R.id.closePriceLayout);
        assertNotNull(findText(vue, activity.getString(R.string.Photo_numerique)));
        assertNotNull(findText(vue, activity.getString(R.string.Impression)));
        assertNotNull(findText(vue, "4.90 $"));
        assertNotNull(findText(vue, "7.40 $")); // passeport gratuit + verification 2.50 + tirages 4.90
    }

    // commande traitee -> telecharger : les deux documents crees (planche JPEG puis photo PNG) recoivent les images
    @Test
    public void downloadWritesBoardAndPhotoToCreatedDocuments() throws Exception {
        connecter();
        // Uses a fulfilled order, the state in which the test expects the download button.
        detail(commander("fulfilled"));
        click(R.id.downloadButton);
        File planche = repondreDocument("plaquette.jpg");
        File photo = repondreDocument("photo_ind.jpg");
        assertNotNull(BitmapFactory.decodeFile(planche.getPath()));
        // The photo file starts with 0x89, the first byte of the PNG signature, even though its
        // name ends in .jpg.
        assertEquals((byte) 0x89, Files.readAllBytes(photo.toPath())[0]); // PNG
        assertNotNull(BitmapFactory.decodeFile(photo.getPath()));
    }

    // commande traitee -> partager : planche et photo en URI du FileProvider dans un ACTION_SEND_MULTIPLE
    @Test
    public void shareSendsBoardAndPhotoThroughFileProvider() throws Exception {
        connecter();
        detail(commander("fulfilled"));
        click(R.id.shareButton);
        // Any other started activities, such as a permission request, are skipped by demandee.
        Intent partage = demandee(Intent.ACTION_SEND_MULTIPLE);
        assertEquals(activity.getString(R.string.Photos_d_identite), partage.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> images = partage.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly two URIs, the board and the photo. Each one is opened through the content
        // resolver to show the provider really serves a decodable image.
        assertEquals(2, images.size());
        for (Uri image : images) {
            assertEquals("com.cytabex.fileprovider", image.getAuthority());
            try (InputStream entree = context.getContentResolver().openInputStream(image)) {
                assertNotNull(BitmapFactory.decodeStream(entree));
            }
        }
    }

    // commande traitee -> corbeille -> OUI : supprimee sur le serveur, l'historique ne la montre plus
    @Test
    public void deleteRemovesOrder() throws Exception {
        connecter();
        // A second order keeps the list non-empty after deletion, so liste() finds a data row and
        // the absence check runs on a loaded list.
        int gardee = commander("in_progress");
        int id = commander("fulfilled");
        detail(id);
        click(R.id.deleteImageView);
        clickText(activity.getString(R.string.OUI));
        waitForScreen(SIHistoriqueFragment.class);
        ListView liste = liste(R.id.commandesListView);
        waitUntil(() -> findText(liste, "# " + gardee + "C") != null);
        assertNull(findText(liste, "# " + id + "C"));
        // serveur returns null once the order no longer exists on the server.
        assertNull(serveur(id));
    }

    // photo refusee -> reprendre -> appareil photo -> photo traitee -> valider : updateDocument, la commande repart
    @Test
    public void rejectedPhotoRetakenGoesBackInProgress() throws Exception {
        connecter();
        int id = commander("rejected_photo");
        // The rejected photo reference is kept so it can be compared with the one the server holds
        // after the retake.
        String refusee = document(serveur(id), "photo");
        View vue = detail(id).getView();
        // The rejection reason appears as a bullet line.
        assertNotNull(findText(vue, "\u2022 The photo does not meet the official standards."));
        // Camera permission is granted beforehand so the retake button goes straight to the
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.reprendreButton);
        waitForScreen(SIAppareilPhotoFragment.class);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app supplies its own output URI in EXTRA_OUTPUT. The test writes a JPEG there and
        // returns an empty result intent, so the photo can only come from that URI.
        try (OutputStream sortie = context.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            sortie.write(photo());
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        SIUpdatePhotoFragment miseAJour = waitForScreen(SIUpdatePhotoFragment.class);
        // Waits until the update screen has built its crop before starting the upload.
        waitUntil(() -> miseAJour.recadrage != null);
        click(R.id.startButton);
        alerte(R.string.La_photo_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement, R.string.OK);
        waitForScreen(SIHistoriqueFragment.class);
        JSONObject commande = serveur(id);
        assertEquals("in_progress", commande.getString("status"));
        // The server now holds a different photo reference than the rejected one.
        assertFalse(refusee.equals(document(commande, "photo")));
    }

    // signature refusee -> refaire : SISignatureActivity (resultat 123, PNG) -> upload -> updateSignature -> en cours
    @Test
    public void rejectedSignatureRedoneGoesBackInProgress() throws Exception {
        connecter();
        int id = commander("rejected_signature");
        detail(id);
        click(R.id.refaireSignatureButton);
        signer();
        alerte(R.string.La_signature_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement, R.string.OK);
        waitForScreen(SIHistoriqueFragment.class);
        JSONObject commande = serveur(id);
        assertEquals("in_progress", commande.getString("status"));
        // After the redo, the order's signature field holds a reference containing an uploaded
        // file uid.
        assertTrue(document(commande, "signature").contains("uid"));
    }

    // adresse refusee -> corriger (nom, adresse sans @, code postal, ville, pays obligatoires) -> updateAdresse -> en cours
    @Test
    public void rejectedAddressFixedWithItsChecks() throws Exception {
        connecter();
        // Ordered with prints so that it carries an address to fix.
        int id = commander("rejected_address", TIRAGES);
        View vue = adresseARefaire(id);
        // Each submit shows the error for the first field still wrong, in this order: name,
        // address, postal code, city, country.
        verifier(vue, R.string.Le_nom_est_obligatoire);
        saisir(vue, R.id.nomEditText, "Durand");
        verifier(vue, R.string.L_adresse_est_obligatoire);
        // An address containing an @ is rejected with its own error, even though the field is
        // filled.
        saisir(vue, R.id.adresseEditText, "durand@exemple.com");
        verifier(vue, R.string.error_saisie_adresse);
        saisir(vue, R.id.adresseEditText, "8 avenue Foch");
        verifier(vue, R.string.Le_code_postal_est_obligatoire);
        saisir(vue, R.id.codePostalEditText, "75116");
        verifier(vue, R.string.La_ville_est_obligatoire);
        saisir(vue, R.id.villeEditText, "Paris");
        verifier(vue, R.string.Le_pays_est_obligatoire);
        click(R.id.paysEditText);
        // Item 0 of the country picker is France, and the server stores the country in upper case,
        // as checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("France", ((EditText) vue.findViewById(R.id.paysEditText)).getText().toString());
        click(R.id.connexionMdpTextView);
        alerte(R.string.Vos_modifications_ont_bien_ete_prises_en_compte, R.string.OK);
        waitForScreen(SIHistoriqueFragment.class);
        JSONObject commande = serveur(id);
        assertEquals("in_progress", commande.getString("status"));
        assertEquals("8 avenue Foch", document(commande, "address"));
        assertEquals("FRANCE", document(commande, "country"));
    }

    // adresse refusee, corrigee, la touche retour avant la reponse : la confirmation, l'historique ; le serveur l'a
    @Test
    public void rejectedAddressLeftBeforeTheAnswer() throws Exception {
        connecter();
        int id = commander("rejected_address", TIRAGES);
        View vue = adresseARefaire(id);
        saisir(vue, R.id.nomEditText, "Durand");
        saisir(vue, R.id.adresseEditText, "8 avenue Foch");
        saisir(vue, R.id.codePostalEditText, "75116");
        saisir(vue, R.id.villeEditText, "Paris");
        click(R.id.paysEditText);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // performClick is used so the form is sent without waiting, and back() is pressed while
        // the request is still pending.
        vue.findViewById(R.id.connexionMdpTextView).performClick();
        back();
        // The confirmation still appears after leaving, and dismissing it leads to the history.
        alerte(R.string.Vos_modifications_ont_bien_ete_prises_en_compte, R.string.OK);
        waitForScreen(SIHistoriqueFragment.class);
        assertEquals("8 avenue Foch", document(serveur(id), "address"));
    }

    // service en plus paye par le porte-monnaie qui le couvre -> debite, l'offre achetee, felicitations
    @Test
    public void extraServicePaidByWallet() throws Exception {
        connecter();
        // Tops up the wallet by 10 $ and has it paid. Buying the 2.50 verification should leave 10
        // - 2.50 = 7.50, as checked below.
        int recharge = SIWebServices.chargeWallet(context, 0, PORTE_MONNAIE, RECHARGE_10, "USD").getData().getInt("id");
        SIServeurRemplacement.payerCommande(recharge);
        int id = commander("fulfilled");
        View vue = detail(id).getView();
        cocherOffre(vue, 0);
        // The button label has no space before "$", while the buy button on the payment screen has
        // one.
        assertEquals(activity.getString(R.string.J_ACHETE) + " 2.50$", ((TextView) vue.findViewById(R.id.achatButton)).getText().toString());
        click(R.id.achatButton);
        waitForScreen(SIPaiementAddOfferViewFragment.class);
        // The wallet question is asked twice: when the payment screen opens and again after the
        // buy button.
        alerte(R.string.Souhaitez_vous_utiliser_votre_porte_monnaie_pour_payer_, R.string.OUI);
        clickText(activity.getString(R.string.ACHETER_POUR) + " 2.50 $");
        alerte(R.string.Souhaitez_vous_utiliser_votre_porte_monnaie_pour_payer_, R.string.OUI);
        waitForScreen(SICongratulationsFragment.class);
        assertEquals(7.5, SIWebServices.getWallet(context).getData().getJSONObject("wallet").getDouble("amount_in_local_currency"), 0.001);
        // Once bought, the verification offer is no longer offered for this order.
        assertFalse(offresDisponibles(id).contains("\"id\":" + VERIFICATION));
    }

    // service en plus par carte : le Stripe de remplacement ne paie pas -> erreur, l'offre reste a acheter
    @Test
    public void extraServiceByCardIsNotPaid() throws Exception {
        // No wallet top-up here, so the app goes straight to card payment.
        connecter();
        int id = commander("in_progress");
        View vue = detail(id).getView();
        cocherOffre(vue, 0);
        click(R.id.achatButton);
        waitForScreen(SIPaiementAddOfferViewFragment.class);
        // The replacement server does not complete card payments, so the error alert shows and the
        // offer stays available.
        alerte(R.string.error_message, R.string.OK);
        assertTrue(offresDisponibles(id).contains("\"id\":" + VERIFICATION));
    }

    // service en plus gratuit avec signature : photo numerique -> signature cochee -> SISignatureActivity -> upload ->
    // commande du service a 0 : l'alerte, l'historique ; le serveur tient la signature sur la commande
    @Test
    public void freeExtraServiceWithSignatureEndsAtOnce() throws Exception {
        connecter();
        // The digital photo order's second offer (rank 1) is the free signature, which turns the
        // button into the free-order label.
        int id = commander(PHOTO_NUMERIQUE, "in_progress");
        View vue = detail(id).getView();
        cocherOffre(vue, 1);
        assertEquals(activity.getString(R.string.JE_COMMANDE_GRATUITEMENT), ((TextView) vue.findViewById(R.id.achatButton)).getText().toString());
        click(R.id.achatButton);
        waitForScreen(SISignatureFragment.class);
        signer();
        alerte(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement, R.string.OK);
        waitForScreen(SIHistoriqueFragment.class);
        assertFalse(offresDisponibles(id).contains("\"id\":" + SIGNATURE));
        // The test expects the new service order at index 0 of the orders list. It is a separate
        // order whose second item is the signature price.
        JSONObject service = SIWebServices.getCommandes(context).getData().getJSONArray("result").getJSONObject(0);
        assertEquals("in_progress", service.getString("status"));
        assertEquals(SIGNATURE, service.getJSONArray("order_items").getJSONObject(1).getJSONObject("price").getInt("id"));
        assertTrue(document(service, "signature").contains("uid"));
    }

    // Imprimer -> une photo deja commandee -> une planche -> l'adresse -> le paiement (la commande de tirages chez le serveur)
    @Test
    public void printsOfAnEarlierPhoto() throws Exception {
        connecter();
        // This earlier order already has prints, so the print list leaves it out and shows only
        // header + the plain order.
        commander("fulfilled", TIRAGES); // tirages deja achetes : pas dans la liste
        int id = commander("fulfilled");
        launch();
        menu(R.string.Menu_imprimer);
        waitForScreen(SIImprimerFragment.class);
        ListView liste = liste(R.id.commandesListView);
        assertEquals(1 + 1, liste.getAdapter().getCount());
        toucher(liste, id);
        SIAddOfferChoosePrintFragment planches = waitForScreen(SIAddOfferChoosePrintFragment.class);
        ViewGroup rangees = planches.getView().findViewById(R.id.planchesLayout);
        waitUntil(() -> rangees.getChildCount() > 0);
        // Picks the first board before going on to payment.
        rangees.getChildAt(0).findViewById(R.id.plancheImageView).performClick();
        click(R.id.paiementButton);
        View adresse = waitForScreen(SIDonneesPostalesFragment.class).getView();
        saisir(adresse, R.id.nomEditText, "Durand");
        saisir(adresse, R.id.adresseEditText, "8 avenue Foch");
        saisir(adresse, R.id.codePostalEditText, "75116");
        saisir(adresse, R.id.villeEditText, "Paris");
        // Waits for loading to finish before opening the country picker, so its list is filled.
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        click(R.id.paysEditText);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(R.id.connexionMdpTextView);
        // Confirms the address before going to payment.
        clickText(activity.getString(R.string.OUI));
        waitForScreen(SIPaiementAddOfferViewFragment.class);
        // Card payment fails, but the print order has already been created on the server.
        alerte(R.string.error_message, R.string.OK);
        JSONObject tirages = SIWebServices.getCommandes(context).getData().getJSONArray("result").getJSONObject(0);
        // It was never paid, so it stays pending_payment, holding the prints price as its second
        // item and the address typed in above.
        assertEquals("pending_payment", tirages.getString("status"));
        assertEquals(TIRAGES, tirages.getJSONArray("order_items").getJSONObject(1).getJSONObject("price").getInt("id"));
        assertEquals("8 avenue Foch", document(tirages, "address"));
    }

    // Factures -> une commande -> la facture PDF du serveur partagee par le FileProvider (ACTION_SEND)
    @Test
    public void invoicePdfSharedThroughFileProvider() throws Exception {
        connecter();
        int id = commander("fulfilled");
        launch();
        menu(R.string.Menu_factures);
        waitForScreen(SIFacturesFragment.class);
        toucher(liste(R.id.commandesListView), id);
        // Tapping an order on the invoices screen shares its PDF directly.
        Intent partage = demandee(Intent.ACTION_SEND);
        assertEquals("application/pdf", partage.getType());
        Uri facture = partage.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cytabex.fileprovider", facture.getAuthority());
        try (InputStream entree = context.getContentResolver().openInputStream(facture)) {
            // ISO-8859-1 maps each byte to exactly one character, so the binary PDF survives the
            // conversion for the text checks.
            String pdf = new String(entree.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF"));
            // The invoice text carries the order label "<id>C".
            assertTrue(pdf.contains("Invoice no. " + id + "C"));
        }
    }
}
