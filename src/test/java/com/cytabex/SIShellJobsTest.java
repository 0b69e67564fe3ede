/*
 * Robolectric tests that drive SIMainActivity through its shell flows: the home screen for a
 * signed-in client, the cookie consent sheet and its preferences, the side menu and sign-out, a
 * deep link, notification intents, and the refusal to run on an emulator or a rooted build. Most
 * tests first prepare server state through SIWebServices, where connecter registers a client and
 * stores its tokens and commande places and processes an order. They then launch the activity and
 * wait for fragments with helpers inherited from SIAppTestBase. The ConsentementAnalytics shadow
 * replaces FirebaseAnalytics.setConsent so the tests can read the last consent map from a static
 * field.
 */
package com.cytabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.countries.SICountriesFragment;
import com.cytabex.fragments.historique.SIDetailV2Fragment;
import com.cytabex.fragments.historique.SIHistoriqueFragment;
import com.cytabex.fragments.sav.SISAVFragment;
import com.cytabex.server.SIServeurRemplacement;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;
import com.cytabex.webservices.SIWebServices;
import com.cytabex.webservices.SIWebServicesConstantes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

// accueil, consentement, menu, deconnexion, lien profond, notification, emulateur / telephone roote
@Config(shadows = SIShellJobsTest.ConsentementAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class SIShellJobsTest extends SIAppTestBase {

    /** Garde le dernier consentement donne a Firebase Analytics (le remplacant ne fait rien). */
    @Implements(FirebaseAnalytics.class)
    public static class ConsentementAnalytics {
        /**
         * Static because the test never holds the shadow instance. The value outlives a test
         * unless it is reset, so choixCookies sets it to null before each click and a stale map
         * cannot pass.
         */
        static Map<ConsentType, ConsentStatus> consentement;

        @Implementation
        protected void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
            // The copy is an EnumMap so equality with the map built by consentement(...) compares
            // entries only. The EnumMap(Map) constructor throws IllegalArgumentException for an
            // empty map that is not itself an EnumMap.
            consentement = new EnumMap<>(consentSettings);
        }
    }

    /**
     * Application context, used for preferences, the package manager and web calls made outside
     * any activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accueilConnecteAnomaliesJetonEtRefus() throws Exception {
        // The client and its refused order are stored before launch, so the home fragment's
        // onResume already sees a saved id and token.
        String email = connecter();
        String ancienJeton = pref(SIConstantes.kKeyToken);
        commande("rejected_photo");
        launch();
        SIAccueilFragment accueil = waitForScreen(SIAccueilFragment.class);

        // onResume : jeton rafraichi puis infos du client ; GetAnomalies : les textes du serveur
        waitUntil(() -> email.equals(pref(SIConstantes.kKeyClientEmail)));
        // A different token shows that onResume refreshed it with the stored refresh token.
        assertNotEquals(ancienJeton, pref(SIConstantes.kKeyToken));
        // The anomaly texts fetched from the server are stored as preferences keyed by anomaly
        // code.
        assertEquals("The photo is too small: come closer or use a better camera.", pref("low_resolution"));
        // l'image du pays du telephone (en-US)
        ImageView image = accueil.getView().findViewById(R.id.homeImageView);
        // getCreatedFromResId names the resource the bitmap was decoded from, which identifies the
        // country image picked for the device locale.
        assertEquals(R.drawable.home_img_us, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());

        // une commande refusee : "suivant" propose d'abord de reprendre la photo ; "non" ouvre les pays, "oui" l'historique
        Field refus = SIAccueilFragment.class.getDeclaredField("popupCommandeRefusPhoto");
        // The flag is private, so reflection reads it. Waiting until it is true ensures the click
        // below happens after the fragment has noticed the refused order.
        refus.setAccessible(true);
        waitUntil(() -> refus.getBoolean(accueil));
        click(R.id.nextButton);
        Dialog feuille = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.popup_accueil_alert_photo),
                ((TextView) feuille.findViewById(R.id.content2TextView)).getText().toString());
        cliquerDialogue(R.id.nonTextView);
        waitForScreen(SICountriesFragment.class);
        // Back from the countries screen returns to the home screen, where the next button must
        // ask again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitForScreen(SIAccueilFragment.class);
        click(R.id.nextButton);
        // A new dialog instance is expected rather than the first one shown again.
        assertNotEquals(feuille, ShadowDialog.getLatestDialog());
        cliquerDialogue(R.id.ouiTextView);
        waitForScreen(SIHistoriqueFragment.class);
    }

    @Test
    public void cookiesPolitiquePuisPreferences() throws Exception {
        // Without a stored consent the home screen opens the cookie sheet, which attendreFeuille
        // waits for.
        launch();
        SIAccueilFragment accueil = waitForScreen(SIAccueilFragment.class);
        attendreFeuille();

        // le lien du texte : la politique de confidentialite du serveur ; retour : la feuille revient
        cliquerLien(ShadowDialog.getLatestDialog().findViewById(R.id.tv_consent_popup_principal));
        TextView politique = accueil.getView().findViewById(R.id.privacyTextView);
        waitUntil(() -> politique.getText().toString().startsWith("Privacy policy"));
        assertTrue(politique.isShown());
        Dialog premiere = ShadowDialog.getLatestDialog();
        click(R.id.backPolitiqueImageView);
        // After leaving the policy, a fresh sheet must be showing, not the first dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != premiere && ShadowDialog.getLatestDialog().isShowing());

        // preferences (leur lien : la politique, puis retour aux preferences) : audience refusee, marketing accepte
        cliquerDialogue(R.id.view_preference_cookie_bottom_sheet);
        View preferences = accueil.getView().findViewById(R.id.preferencesLayout);
        assertTrue(preferences.isShown());
        cliquerLien(accueil.getView().findViewById(R.id.tv_description_preference));
        // The link in the preferences text swaps the preferences panel for the policy; back must
        // restore the panel.
        assertTrue(politique.isShown() && !preferences.isShown());
        click(R.id.backPolitiqueImageView);
        assertTrue(preferences.isShown());
        click(R.id.btn_audience_refuse_preference);
        click(R.id.btn_marketing_allow_preference);
        // Refusing audience denies ANALYTICS_STORAGE, and allowing marketing grants the three ad
        // types, as built by consentement(...).
        assertEquals(consentement(ConsentStatus.DENIED, ConsentStatus.GRANTED), ConsentementAnalytics.consentement);
        assertTrue(accueil.getView().findViewById(R.id.nextButton).isShown());
        // The stored "OK" marks the consent as answered.
        assertEquals("OK", pref("consent_mode_popup"));
    }

    @Test
    public void cookiesToutRefuser() throws Exception {
        // Rejecting everything denies all four consent types.
        assertEquals(consentement(ConsentStatus.DENIED, ConsentStatus.DENIED), choixCookies(R.id.tv_reject_all_cookie_bottom_sheet));
    }

    @Test
    public void cookiesToutAccepter() throws Exception {
        assertEquals(consentement(ConsentStatus.GRANTED, ConsentStatus.GRANTED), choixCookies(R.id.view_accept_all_cookie_bottom_sheet));
    }

    // rotation avec la feuille ouverte : une seule feuille reste, et son choix est enregistre
    @Test
    public void cookiesApresRotation() throws Exception {
        launch();
        waitForScreen(SIAccueilFragment.class);
        attendreFeuille();
        // Recreating the activity while the sheet is open must not leave two sheets.
        recreate();
        waitForScreen(SIAccueilFragment.class);
        attendreFeuille();
        // Counts, among every dialog shown by both activity instances, those still showing;
        // exactly one is expected.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        cliquerDialogue(R.id.tv_reject_all_cookie_bottom_sheet);
        assertEquals("OK", pref("consent_mode_popup"));
    }

    @Test
    public void menuConnecteEtDeconnexion() throws Exception {
        connecter();
        launch();
        waitForScreen(SIAccueilFragment.class);
        ouvrirMenu();
        clickText(activity.getString(R.string.Menu_Aide));
        View menu = activity.findViewById(R.id.menuLayout);
        // Each entry reserved for a signed-in client must appear in the menu.
        for (int entree : new int[] {R.string.Menu_imprimer, R.string.Menu_commandes, R.string.Menu_factures,
                R.string.Menu_porte_monnaie, R.string.Menu_compte, R.string.Menu_SAV, R.string.Menu_deconnexion}) {
            assertNotNull(findText(menu, activity.getString(entree)));
        }
        clickText(activity.getString(R.string.Menu_commandes));
        waitForScreen(SIHistoriqueFragment.class);

        // Deconnexion : plus de client, retour a l'accueil, le menu d'un visiteur
        ouvrirMenu();
        clickText(activity.getString(R.string.Menu_deconnexion));
        waitForScreen(SIAccueilFragment.class);
        // Sign-out must also close the drawer before the stored id and token are checked.
        waitUntil(() -> !activity.drawerLayout.isDrawerOpen(activity.menuLayout));
        assertNull(pref(SIConstantes.kKeyClientId));
        assertNull(pref(SIConstantes.kKeyToken));
        ouvrirMenu();
        assertNotNull(findText(menu, activity.getString(R.string.Connexion)));
        // A visitor's menu offers sign-in and lacks the printing entry.
        assertNull(findText(menu, activity.getString(R.string.Menu_imprimer)));
    }

    @Test
    public void lienProfondOuvreLaCommande() throws Exception {
        connecter();
        int id = commande("fulfilled");
        // A second order exists, so opening the detail of the first proves the id is read from the
        // link and not from the latest order.
        commande("fulfilled");
        Intent lien = new Intent(Intent.ACTION_VIEW, Uri.parse("cytabex://action=commande&id=" + id));
        // le manifeste confie le lien a SIMainActivity
        assertEquals(SIMainActivity.class.getName(),
                context.getPackageManager().resolveActivity(lien, 0).activityInfo.name);
        lancer(lien);
        assertEquals(id, waitForScreen(SIDetailV2Fragment.class).commande.getIdOrder());
    }

    @Test
    public void notificationOuvreSavPuisCommande() throws Exception {
        connecter();
        int id = commande("rejected_photo");
        // Launches through the package's launcher intent, as the home screen icon does.
        lancer(context.getPackageManager().getLaunchIntentForPackage("com.cytabex"));
        waitForScreen(SIAccueilFragment.class);

        // newIntent reaches the running activity the way a tapped notification would; the order id
        // travels as a string extra.
        controller.newIntent(new Intent().putExtra("id_commande", "" + id).putExtra("type", "sav"));
        waitForScreen(SISAVFragment.class);

        // action "ok" : le message d'abord, puis le detail de la commande
        controller.newIntent(new Intent().putExtra("id_commande", "" + id).putExtra("action", "ok")
                .putExtra("message", "Votre photo a ete refusee"));
        // The "ok" action first shows an alert carrying the message; only after OK is tapped does
        // the order detail open.
        Dialog alerte = ShadowDialog.getLatestDialog();
        assertNotNull(findText(alerte.getWindow().getDecorView(), "Votre photo a ete refusee"));
        clickText(activity.getString(R.string.OK));
        assertEquals(id, waitForScreen(SIDetailV2Fragment.class).commande.getIdOrder());
    }

    @Test
    public void emulateurFermeLApplication() {
        // Build properties are set as an emulator reports them; the activity must be finishing
        // right after launch.
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64xa:14/UE1A.230829.036/10845293:user/release-keys");
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setProduct("sdk_gphone64_x86_64");
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        assertTrue(launch().isFinishing());
    }

    @Test
    public void telephoneRooteFermeLApplication() {
        // A "test-keys" build tag is treated as rooted, and launch must finish the activity.
        ShadowBuild.setTags("test-keys");
        assertTrue(launch().isFinishing());
    }

    // ------------------------------------------------------------------------------------------------------

    /** Un client inscrit par le serveur (userLogin avec mot de passe), enregistre comme l'app le fait. */
    private String connecter() throws Exception {
        // nanoTime keeps the email unique, so each call registers a new client on the server.
        String email = "shell" + System.nanoTime() + "@test.fr";
        JSONObject client = SIWebServices.userLogin(context, email, email, "secret").getData();
        // The id and both tokens are saved under the same keys the app reads on start.
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyClientId, client.getString("id"));
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyToken, client.getString("token"));
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyRefreshToken, client.getString("refresh_token"));
        return email;
    }

    /** Une commande gratuite du client (photo numerique, origine et destination US : prix 6640), puis traitee. */
    private int commande(String statut) throws Exception {
        // Writes a blank 300 by 400 JPEG at the upload path, creating the folders first, then
        // uploads it; the returned uid goes into the order body.
        File photo = new File(SIWebServices.IMAGE_PATH + "currentImage.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        String uid = SIWebServices.uploadFile(context, "photo").getData().getString("uid");
        String corps = "{\"orderItems\":[{\"quantity\":1,\"priceId\":6640,\"document\":{\"photo\":\"" + uid + "\"}}]}";
        int id = new JSONObject(SIWebServices.callHttpWithPostBodyToken(SIWebServicesConstantes.kURLHost
                + SIWebServicesConstantes.kFluxOrder, corps, pref(SIConstantes.kKeyToken), context)).getInt("id");
        // The replacement server moves the order to the requested status; a false result fails the
        // test here.
        assertTrue(SIServeurRemplacement.traiterCommande(id, statut));
        return id;
    }

    /** SIMainActivity lancee par cet intent, jusqu'a onResume. */
    private void lancer(Intent intent) {
        // Creates the app data folder before the activity starts.
        new File("/data/data/com.cytabex").mkdirs();
        // setup runs create, start and resume, so the activity is interactive on return;
        // controller and activity are reused by the inherited helpers.
        controller = Robolectric.buildActivity(SIMainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Premier lancement : le choix de la feuille des cookies la ferme, est enregistre ; le consentement donne. */
    private Map<ConsentType, ConsentStatus> choixCookies(int choix) throws Exception {
        launch();
        waitForScreen(SIAccueilFragment.class);
        attendreFeuille();
        // Cleared after the sheet appears, so any earlier consent is ignored and a null result
        // means the click set none.
        ConsentementAnalytics.consentement = null;
        cliquerDialogue(choix);
        // The choice must close the sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("OK", pref("consent_mode_popup"));
        return ConsentementAnalytics.consentement;
    }

    private void attendreFeuille() throws Exception {
        // The latest dialog can be null before any dialog is shown, hence the null check.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    private void ouvrirMenu() throws Exception {
        click(R.id.btnMenuImageView);
        waitUntil(() -> activity.drawerLayout.isDrawerOpen(activity.menuLayout));
    }

    private void cliquerDialogue(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Idling the main looper runs the work posted by the click before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cliquerLien(TextView texte) {
        ((Spanned) texte.getText()).getSpans(0, texte.length(), ClickableSpan.class)[0].onClick(texte);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pref(String cle) {
        // Returns null for a missing key, as the sign-out test relies on.
        return SIAppPreferences.getVariable(context, cle);
    }

    /**
     * Builds the expected Firebase consent map: the audience status goes to analytics storage and
     * the marketing status to the three ad types.
     */
    private static Map<ConsentType, ConsentStatus> consentement(ConsentStatus audience, ConsentStatus marketing) {
        Map<ConsentType, ConsentStatus> attendu = new EnumMap<>(ConsentType.class);
        attendu.put(ConsentType.ANALYTICS_STORAGE, audience);
        attendu.put(ConsentType.AD_STORAGE, marketing);
        attendu.put(ConsentType.AD_USER_DATA, marketing);
        attendu.put(ConsentType.AD_PERSONALIZATION, marketing);
        return attendu;
    }
}
