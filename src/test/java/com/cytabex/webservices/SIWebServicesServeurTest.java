/*
 * Runs SIWebServices calls by domain (account, orders with promotion, wallet, support tickets) and
 * checks the JSON fields and status values the screens read. Before each test, country FR and
 * language fr are saved. Each test signs up a fresh account through connecter(), whose token the
 * later calls use, so orders, wallet balance and tickets start empty. tarif and impression pick a
 * price and a print offer from the FR price list, commande fills an SICommande after uploading a
 * photo, and commander sends it and returns the new order id.
 */
package com.cytabex.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cytabex.SIAppTestBase;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.models.SIType;
import com.cytabex.server.SIServeurRemplacement;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;

// les appels de SIWebServices contre le serveur de remplacement, par domaine : ils echouent quand l'app et le serveur divergent
public class SIWebServicesServeurTest extends SIAppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so getTypes and the orders always see France and French whatever an
     * earlier test saved.
     */
    @Before
    public void paysFrance() {
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyPays, "FR");
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyLanguage, "fr");
    }

    @Test
    public void inscriptionConnexionMauvaisMotDePasse() throws Exception {
        // nanoTime makes the address unique, so a new account is created even when the server
        // already holds accounts from earlier tests or runs.
        String email = "compte" + System.nanoTime() + "@cytabex.test";
        SIResultFlux inscription = SIWebServices.userLogin(context, email, email, "secret1");
        assertFalse(inscription.isError());
        // les cles que SISeConnecterFragment lit avec getString
        for (String cle : new String[] {"id", "email", "lastName", "firstName", "address", "postalCode", "city", "Country",
                "phone", "token", "refresh_token"}) {
            // getString throws if a key is missing, so the test fails on the first key the server
            // no longer sends.
            inscription.getData().getString(cle);
        }

        // mauvais mot de passe : un numero d'erreur que l'ecran affiche (error_<code>)
        SIResultFlux refus = SIWebServices.userLogin(context, email, "", "mauvais");
        assertTrue(refus.isError());
        assertEquals(1, refus.getCode());
        // getIdentifier returns 0 when no string resource is named error_1, so each error code the
        // server can return needs a matching error_<code> string.
        assertNotEquals(0, context.getResources().getIdentifier("error_" + refus.getCode(), "string", context.getPackageName()));

        SIResultFlux connexion = SIWebServices.userLogin(context, email, "", "secret1");
        // A login with the right password has to return the same account id as the sign-up.
        assertEquals(inscription.getData().getString("id"), connexion.getData().getString("id"));

        // e-mail seul (commander sans compte) : refuse pour un compte avec mot de passe, accepte pour une nouvelle adresse
        assertEquals(2, SIWebServices.userLogin(context, email, email, null).getCode());
        String invite = "invite" + System.nanoTime() + "@cytabex.test";
        // Email only, no password, for an address not yet known: accepted, so an order can be
        // placed without an account.
        SIResultFlux sansCompte = SIWebServices.userLogin(context, invite, "", null);
        assertFalse(sansCompte.isError());
        // l'inscription donne ensuite un mot de passe a ce compte
        assertEquals(sansCompte.getData().getString("id"), SIWebServices.userLogin(context, invite, invite, "secret2").getData().getString("id"));
    }

    @Test
    public void commandeAvecCodePromoDansHistorique() throws Exception {
        connecter();
        JSONObject passeport = tarif(1);
        JSONObject impression = impression(passeport);
        // promotionCheck answers a known code with its amount and an unknown code with an error.
        SIResultFlux promo = SIWebServices.promotionCheck(context, "BIENVENUE");
        assertFalse(promo.isError());
        assertTrue(SIWebServices.promotionCheck(context, "INCONNU").isError());

        SICommande commande = commande(passeport, impression);
        // The discount comes from the promotion's local-currency amount; the recap total is then
        // passport price + print offer − this discount.
        commande.setPricePromo(promo.getData().getDouble("amount_in_local_currency"));
        commande.setCodePromo("BIENVENUE");
        int id = commander(commande);

        // le total que SIRecapCommandeFragment calcule : principal + offres - promotion
        double total = passeport.getDouble("amount_in_local_currency") + impression.getDouble("amount_in_local_currency")
                - commande.getPricePromo();
        // A fresh account holds only this order, so page 1 has exactly one entry and page 2 is
        // empty.
        JSONArray page1 = SIWebServices.getCommandesV2WithPagination(context, 1).getData().getJSONArray("result");
        assertEquals(1, page1.length());
        assertEquals(id, page1.getJSONObject(0).getInt("id"));
        assertEquals(0, SIWebServices.getCommandesV2WithPagination(context, 2).getData().getJSONArray("result").length());

        JSONObject detail = SIWebServices.getOrder(context, id).getData().getJSONObject("result");
        assertEquals("pending_payment", detail.getString("status"));
        // Doubles are compared with a 0.001 tolerance so rounding in the server's sums doesn't
        // fail the test.
        assertEquals(total, detail.getDouble("total_amount"), 0.001);
        assertEquals(commande.getPricePromo(), detail.getJSONObject("promotion").getDouble("amount"), 0.001);
        JSONObject article = detail.getJSONArray("order_items").getJSONObject(0);
        assertEquals(passeport.getInt("id"), article.getJSONObject("price").getInt("id"));
        assertEquals(commande.getUidPhoto(), article.getJSONObject("document").getJSONObject("photo").getString("uid"));
        // Country is the value commande() set for the postal address.
        assertEquals("FRANCE", article.getJSONObject("document").getString("country"));
    }

    @Test
    public void porteMonnaieRefuseAuDelaDuSolde() throws Exception {
        connecter();
        // recharge d'un pack de 10 (SIAchatPorteMonnaieFragment), payee par Stripe
        JSONObject tarifRecharge = SIWebServices.getWallet(context).getData().getJSONObject("wallet_price");
        // The first optional offer of the wallet price is the recharge pack that gets bought.
        JSONObject pack = tarifRecharge.getJSONArray("optional_offers").getJSONObject(0);
        SIResultFlux recharge = SIWebServices.chargeWallet(context, 0, tarifRecharge.getInt("id"), pack.getInt("id"), "EUR");
        // Marks the recharge order paid on the server side, as a completed Stripe payment would;
        // until then the wallet is not credited.
        SIServeurRemplacement.payerCommande(recharge.getData().getInt("id"));
        JSONObject porteMonnaie = SIWebServices.getWallet(context).getData().getJSONObject("wallet");
        // The account is new, so the balance equals exactly the pack amount.
        assertEquals(pack.getDouble("amount_in_local_currency"), porteMonnaie.getDouble("amount_in_local_currency"), 0.001);

        // carte d'identite 4.90 + 3.90 : debite ; puis 4.90 avec 1.20 restant : refuse
        JSONObject carte = tarif(2);
        // Paid from the wallet: the ID card price plus the print offer leave 10 − (4.90 + 3.90) =
        // 1.20.
        int payee = commander(commande(carte, impression(carte)));
        assertFalse(SIWebServices.achatPorteMonnaie(context, porteMonnaie.getInt("id"), payee).isError());
        // Same price without the print offer (4.90) is more than the 1.20 left, so the wallet
        // refuses it.
        int refusee = commander(commande(carte, null));
        assertTrue(SIWebServices.achatPorteMonnaie(context, porteMonnaie.getInt("id"), refusee).isError());

        assertEquals(1.20, SIWebServices.getWallet(context).getData().getJSONObject("wallet").getDouble("amount_in_local_currency"), 0.001);
        // A wallet-paid order moves to in_progress, while the refused one stays pending_payment.
        assertEquals("in_progress", SIWebServices.getOrder(context, payee).getData().getJSONObject("result").getString("status"));
        assertEquals("pending_payment", SIWebServices.getOrder(context, refusee).getData().getJSONObject("result").getString("status"));
    }

    @Test
    public void vieDUnTicket() throws Exception {
        connecter();
        // An order without a print offer is enough to attach a ticket to.
        int commande = commander(commande(tarif(1), null));
        assertFalse(SIWebServices.createTicket(context, commande, "Ma photo ?").isError());

        // The account is new, so its only ticket is the one just created.
        JSONObject ticket = SIWebServices.getTickets(context).getData().getJSONArray("result").getJSONObject(0);
        assertEquals(commande, ticket.getJSONObject("order").getInt("id"));
        assertEquals("open", ticket.getString("status"));
        JSONObject message = ticket.getJSONArray("ticket_messages").getJSONObject(0);
        assertEquals("Ma photo ?", message.getString("message"));
        assertTrue(message.getBoolean("is_send_by_me"));
        // la date que SISAVFragment lit
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(message.getString("created_at"));

        assertFalse(SIWebServices.ajouterMessage(context, ticket.getInt("id"), "Merci").isError());
        JSONArray messages = SIWebServices.getTickets(context).getData().getJSONArray("result").getJSONObject(0).getJSONArray("ticket_messages");
        // New messages go to the end of ticket_messages, so the last entry is the reply.
        assertEquals("Merci", messages.getJSONObject(messages.length() - 1).getString("message"));

        assertFalse(SIWebServices.closeTicket(context, ticket.getInt("id")).isError());
        // A closed ticket reports the status text close.
        assertEquals("close", SIWebServices.getTickets(context).getData().getJSONArray("result").getJSONObject(0).getString("status"));
    }

    /** Un nouveau compte, enregistre comme SISeConnecterFragment.connexionFinished le fait. */
    private void connecter() throws Exception {
        // A unique email makes every test start from an empty account.
        String email = "client" + System.nanoTime() + "@cytabex.test";
        JSONObject client = SIWebServices.userLogin(context, email, email, "secret").getData();
        // Stored under the keys the login screen uses; the later order, wallet and ticket calls
        // take no account argument, so the account they act on comes from these values.
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyClientId, client.getString("id"));
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyClientEmail, client.getString("email"));
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyToken, client.getString("token"));
        SIAppPreferences.saveVariable(context, SIConstantes.kKeyRefreshToken, client.getString("refresh_token"));
    }

    /** Le tarif d'un usage pour la France (SITypesFragment). */
    private JSONObject tarif(int usage) throws Exception {
        // Prices for FR; each entry carries its purpose id, and the tests use 1 for the passport
        // and 2 for the ID card.
        JSONArray tarifs = SIWebServices.getTypes(context, "FR").getData().getJSONArray("result");
        for (int i = 0; i < tarifs.length(); i++) {
            if (tarifs.getJSONObject(i).getJSONObject("purpose").getInt("id") == usage) {
                return tarifs.getJSONObject(i);
            }
        }
        // Fails the test with a message rather than returning null when the server no longer
        // offers that purpose.
        throw new AssertionError("no price for purpose " + usage);
    }

    /** L'offre envoyee par courrier (SIPlanPaidChoosePrintFragment). */
    private JSONObject impression(JSONObject tarif) throws Exception {
        JSONArray offres = tarif.getJSONArray("optional_offers");
        for (int i = 0; i < offres.length(); i++) {
            // Takes the first optional offer whose product must be sent by post, which is the
            // printed board.
            if (offres.getJSONObject(i).getJSONObject("product").getBoolean("send_by_post_needed")) {
                return offres.getJSONObject(i);
            }
        }
        throw new AssertionError("no print offer");
    }

    /** La commande comme les ecrans la remplissent : le tarif (SITypesFragment), la photo passee par le service de
     *  recadrage (SIAppareilPhotoFragment), l'offre d'impression et l'adresse postale (SIDonneesPostalesFragment). */
    private SICommande commande(JSONObject tarif, JSONObject impression) throws Exception {
        // A blank 600×800 RGB picture; its content doesn't matter, only that a JPEG goes up.
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        // ImageIO.write fails when the folder doesn't exist, so it is created first.
        new File(SIRecadrageWebServices.IMAGE_PATH).mkdirs();
        ImageIO.write(image, "jpg", new File(SIRecadrageWebServices.IMAGE_PATH + "currentImage.jpg"));
        SIResultFlux envoi = SIRecadrageWebServices.uploadFileOptimized(context, 1, tarif.getInt("id"), null);
        // The uid from the upload must then be accepted by getReturnUid before an order can refer
        // to it.
        assertFalse(SIRecadrageWebServices.getReturnUid(context, envoi.getPhotouid()).isError());

        SIType type = new SIType();
        // The order's type wraps the raw price JSON from tarif().
        type.setContentDict(tarif);
        SICommande commande = new SICommande();
        commande.setType(type);
        commande.setUidPhoto(envoi.getPhotouid());
        ArrayList<JSONObject> offres = new ArrayList<>();
        // With a print offer the order needs a postal address and the board format; without one,
        // no address is set and the offer list stays empty.
        if (impression != null) {
            offres.add(impression);
            commande.setAdressNeeded(true);
            commande.setParamPlancheFlux("board");
            commande.setNom("Martin");
            commande.setPrenom("Anne");
            commande.setAdresse("1 rue de la Paix");
            commande.setCodePostal("75002");
            commande.setVille("Paris");
            commande.setPays("FRANCE");
        }
        commande.setAdditionalOffers(offres);
        return commande;
    }

    private int commander(SICommande commande) throws Exception {
        SIResultFlux envoi = SIWebServices.sendOrder(context, commande);
        assertFalse(envoi.isError());
        // getString throws when there is no Stripe client secret, so each order has to come back
        // ready for payment.
        envoi.getData().getString("stripe_client_secret");
        return envoi.getData().getInt("id");
    }
}
