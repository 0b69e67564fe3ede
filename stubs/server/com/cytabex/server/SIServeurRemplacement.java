/*
 * Stand-in for the company's Cytabex server (the backend behind SIWebServicesConstantes.kURLHost, ".../api/"), which
 * can't be had. It answers exactly the calls of SIWebServices and SIRecadrageWebServices on the JDK's
 * com.sun.net.httpserver, with its state in memory. The catalogue (countries, purposes, prices, offers, promotion codes,
 * texts) is read from catalogue.json; everything else is computed from what the app sends. Every business answer is
 * HTTP 200 with JSON, as the app expects; a call that needs a Bearer token and has no valid one gets 401.
 *
 * Start: mvn -q test-compile exec:java@server (port: system property cytabex.port, default 8080); tests call start(0).
 * Test hooks (they stand for the company's staff, Stripe and the e-mail service): traiterCommande, payerCommande,
 * codeReinitialisation.
 *
 * Price ids: 1 = additional_offer_main; for the origin country at index o of the catalogue (from 0), (o+1)*1000 is the
 * wallet top-up price and +1.. its packs; (o+1)*1000 + (d+1)*100 + purposeId*10 is the price of a purpose for the
 * destination at index d, and +1.. its offers (purpose ids stay below 10).
 */
package com.cytabex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SIServeurRemplacement {

    private static final Set<String> AVEC_JETON = Set.of("final-customers", "documents", "send-for-treatment", "orders",
            "orders-listing", "order-details", "wallet", "wallets", "wallet-users", "wallet-payment", "invoices", "tickets");
    private static final String[] PROFIL = {"lastName", "firstName", "address", "postalCode", "city", "country", "phone"};
    private static final String[][] ADRESSE = {{"lastName", "last_name"}, {"firstName", "first_name"}, {"address", "address"},
        {"address2", "address2"}, {"attention", "attention"}, {"postalCode", "postal_code"}, {"city", "city"},
        {"country", "country"}, {"region", "region"}, {"phone", "phone"}};
    private static final String[] FLAGS = {"verification_needed", "signature_needed", "send_by_post_needed", "ephoto_needed"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final SecureRandom HASARD = new SecureRandom();

    private static JSONObject catalogue;
    private static final Map<Integer, Prix> PRIX = new LinkedHashMap<>();
    private static final Map<Integer, Utilisateur> UTILISATEURS = new LinkedHashMap<>();
    private static final Map<String, Utilisateur> JETONS = new HashMap<>();
    private static final Map<String, Utilisateur> RAFRAICHISSEMENTS = new HashMap<>();
    private static final Map<String, Fichier> FICHIERS = new HashMap<>();
    private static final Map<Integer, Commande> COMMANDES = new LinkedHashMap<>();
    private static final Map<Integer, PorteMonnaie> PORTE_MONNAIES = new LinkedHashMap<>();
    private static final Map<Integer, Ticket> TICKETS = new LinkedHashMap<>();
    private static int sequence;
    private static HttpServer serveur;

    private SIServeurRemplacement() {
    }

    private static final class Prix {
        int id;
        String genre; // main, offer, add_offer_main, wallet, wallet_pack
        String produit; // key in catalogue "products"
        JSONObject pays; // origin country: currency
        JSONObject destination; // use_in_country
        JSONObject usage; // purpose
        double montant;
        Prix parent;
        final List<Prix> offres = new ArrayList<>();
    }

    private static final class Utilisateur {
        int id;
        String email, motDePasse, codeReinitialisation;
        final Map<String, String> profil = new HashMap<>();
    }

    private static final class Fichier {
        byte[] octets;
        String type, redimensionne, detoure;
        List<String> anomalies;
        boolean retaille;
    }

    private static final class Commande {
        int id;
        Utilisateur client;
        Prix principal;
        final List<Prix> offres = new ArrayList<>();
        Commande parent;
        JSONObject pays, document;
        String statut, moyen, creeLe, paysPourUsage, planche, codePromo;
        double remise, total;
        boolean supprimee;
        final List<String> raisonsRejet = new ArrayList<>();
    }

    private static final class PorteMonnaie {
        int id;
        Utilisateur proprietaire;
        JSONObject pays;
        double solde;
        final List<String> membres = new ArrayList<>();
    }

    private static final class Ticket {
        int id;
        Utilisateur client;
        Commande commande;
        String statut = "open";
        final JSONArray messages = new JSONArray();
    }

    private static final class Reponse {
        final int code;
        final String type;
        final byte[] octets;

        Reponse(int code, String type, byte[] octets) {
            this.code = code;
            this.type = type;
            this.octets = octets;
        }
    }

    private static final class Requete {
        final String methode, lang, hote, type;
        final String[] chemin;
        final Map<String, String> query;
        final byte[] corps;
        final Utilisateur client;

        Requete(HttpExchange echange) throws IOException {
            methode = echange.getRequestMethod();
            chemin = echange.getRequestURI().getPath().substring("/api/".length()).split("/");
            query = paires(echange.getRequestURI().getRawQuery());
            String langue = echange.getRequestHeaders().getFirst("Language");
            lang = langue != null && langue.startsWith("fr") ? "fr" : "en";
            hote = echange.getRequestHeaders().getFirst("Host");
            type = echange.getRequestHeaders().getFirst("Content-Type");
            corps = echange.getRequestBody().readAllBytes();
            String autorisation = echange.getRequestHeaders().getFirst("Authorization");
            client = autorisation != null && autorisation.startsWith("Bearer ") ? JETONS.get(autorisation.substring(7)) : null;
        }

        String seg(int i) {
            return i < chemin.length ? chemin[i] : "";
        }

        JSONObject json() throws JSONException {
            return corps.length == 0 ? new JSONObject() : new JSONObject(new String(corps, StandardCharsets.UTF_8));
        }

        /** application/x-www-form-urlencoded body, values decoded */
        Map<String, String> formulaire() {
            Map<String, String> champs = paires(new String(corps, StandardCharsets.UTF_8));
            champs.replaceAll((nom, valeur) -> URLDecoder.decode(valeur, StandardCharsets.UTF_8));
            return champs;
        }

        /** multipart/form-data parts by name */
        Map<String, byte[]> parties() {
            Map<String, byte[]> parties = new HashMap<>();
            Matcher limite = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (!limite.find()) {
                return parties;
            }
            byte[] separateur = ("--" + limite.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] finEntetes = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int position = chercher(corps, separateur, 0);
            while (position >= 0) {
                int entetes = position + separateur.length;
                int contenu = chercher(corps, finEntetes, entetes);
                int suivant = contenu < 0 ? -1 : chercher(corps, separateur, contenu + 4);
                if (suivant < 0) {
                    break;
                }
                Matcher nom = Pattern.compile("[; ]name=\"([^\"]*)\"")
                        .matcher(new String(corps, entetes, contenu - entetes, StandardCharsets.ISO_8859_1));
                if (nom.find()) {
                    parties.put(nom.group(1), Arrays.copyOfRange(corps, contenu + 4, suivant - 2));
                }
                position = suivant;
            }
            return parties;
        }
    }

    // ---------------------------------------------------------------------------------------------------- start

    /** Starts the server (a fresh state) on the port, 0 = a free one; returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        System.setProperty("java.awt.headless", "true");
        try (InputStream donnees = SIServeurRemplacement.class.getResourceAsStream("/catalogue.json")) {
            catalogue = new JSONObject(new String(donnees.readAllBytes(), StandardCharsets.UTF_8));
            PRIX.clear();
            tarifer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        UTILISATEURS.clear();
        JETONS.clear();
        RAFRAICHISSEMENTS.clear();
        FICHIERS.clear();
        COMMANDES.clear();
        PORTE_MONNAIES.clear();
        TICKETS.clear();
        sequence = 0;
        serveur = HttpServer.create(new InetSocketAddress(port), 0);
        serveur.createContext("/api/", SIServeurRemplacement::repondre);
        serveur.start();
        return serveur.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (serveur != null) {
            serveur.stop(0);
            serveur = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.getInteger("cytabex.port", 8080));
        System.out.println("Cytabex server replacement: http://localhost:" + port + "/api/");
    }

    // ---------------------------------------------------------------------------------------------------- test hooks

    /** The company's staff: sets a paid order to fulfilled, rejected_photo, rejected_signature, rejected_address or
     *  in_progress, or a pending one to payment_failed. */
    public static synchronized boolean traiterCommande(int id, String statut) {
        Commande c = COMMANDES.get(id);
        if (c == null || c.document == null || !catalogue.optJSONObject("statuses").has(statut)
                || statut.equals("pending_payment") || c.statut.equals("pending_payment") != statut.equals("payment_failed")) {
            return false;
        }
        c.statut = statut;
        c.raisonsRejet.clear();
        if (statut.equals("rejected_photo")) {
            Fichier photo = FICHIERS.get(uid(c.document, "photo"));
            c.raisonsRejet.addAll(photo.anomalies == null || photo.anomalies.isEmpty() ? List.of("not_compliant") : photo.anomalies);
        }
        try {
            c.document.put("status", statut.equals("fulfilled") ? "delivered" : statut.startsWith("rejected") ? "rejected" : "pending_verification");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Stripe's payment confirmation: a pending order is paid (a wallet top-up credits the wallet). */
    public static synchronized boolean payerCommande(int id) {
        Commande c = COMMANDES.get(id);
        if (c == null || !c.statut.equals("pending_payment")) {
            return false;
        }
        if (c.principal.genre.equals("wallet")) {
            PorteMonnaie w = porteMonnaie(c.client, c.pays.optString("country_code"));
            w.solde = arrondi(w.solde + c.total);
            c.statut = "fulfilled";
        } else {
            c.statut = "in_progress";
        }
        return true;
    }

    /** The reset code the server would have sent by e-mail (null if none). */
    public static synchronized String codeReinitialisation(String email) {
        Utilisateur u = parEmail(email);
        return u == null ? null : u.codeReinitialisation;
    }

    // ---------------------------------------------------------------------------------------------------- routing

    private static void repondre(HttpExchange echange) throws IOException {
        Reponse reponse;
        try {
            synchronized (SIServeurRemplacement.class) {
                Requete r = new Requete(echange);
                if (AVEC_JETON.contains(r.seg(0)) && r.client == null) {
                    reponse = new Reponse(401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    reponse = router(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reponse = new Reponse(500, "application/json", "{\"error\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
        }
        if (reponse == null) {
            reponse = new Reponse(404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        }
        echange.getResponseHeaders().set("Content-Type", reponse.type);
        echange.sendResponseHeaders(reponse.code, reponse.octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(reponse.octets);
        }
    }

    private static Reponse router(Requete r) throws Exception {
        switch (r.methode + " " + r.seg(0)) {
            case "GET countries": return pays(r);
            case "GET countries-prices": return tarifs(r);
            case "GET icons": return icone(r);
            case "POST login": return connexion(r);
            case "POST token": return rafraichir(r);
            case "POST reset-password": return r.seg(1).equals("commit") ? validerReinitialisation(r) : reinitialiser(r);
            case "POST final-customers": case "DELETE final-customers": return compte(r);
            case "POST upload-photo": return json(obj("uid", stocker(r.parties().get("file"))));
            case "GET files": case "GET files-anonymous": return fichier(r.seg(1));
            case "POST boards": return planches(r, false);
            case "POST v2": return planches(r, r.seg(2).equals("detoured"));
            case "POST recadrage": return r.seg(1).equals("upload") ? recadrer(r) : recadrerOptimise(r);
            case "GET recadrage": return r.seg(1).equals("anomalies") ? anomalies(r) : resultatRecadrage(r);
            case "POST documents": return majDocument(r, false);
            case "GET send-for-treatment": return majDocument(r, true);
            case "GET time-treatment": return texte(String.valueOf(catalogue.getInt("time_treatment_minutes")));
            case "POST orders": return commander(r);
            case "GET orders": case "GET orders-listing": return listeCommandes(r);
            case "GET order-details": return detailCommande(r);
            case "DELETE orders": return supprimerCommande(r);
            case "GET wallet": return porteMonnaie(r);
            case "GET wallets": return porteMonnaiesPartages(r);
            case "GET wallet-users": return membres(r);
            case "POST wallet-payment": return payerParPorteMonnaie(r);
            case "GET invoices": return facture(r);
            case "GET tickets": return r.seg(2).equals("close") ? fermerTicket(r) : tickets(r);
            case "POST tickets": return r.seg(2).equals("message") ? repondreTicket(r) : creerTicket(r);
            case "GET ticket-reasons": return raisonsTicket(r);
            case "GET cgv": case "GET politique": return texte(traduire(catalogue.get(r.seg(0)), r.lang));
            case "GET promotion-check": return verifierPromotion(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------- catalogue

    private static void tarifer() throws JSONException {
        JSONArray pays = catalogue.getJSONArray("countries");
        JSONArray usages = catalogue.getJSONArray("purposes");
        JSONArray packs = catalogue.getJSONArray("wallet_packs");
        prix(1, "add_offer_main", "add_offer", null, null, null, 0, null);
        for (int o = 0; o < pays.length(); o++) {
            JSONObject origine = pays.getJSONObject(o);
            String devise = origine.getString("currency");
            Prix recharge = prix((o + 1) * 1000, "wallet", "wallet", origine, null, null, 0, null);
            for (int k = 0; k < packs.length(); k++) {
                prix(recharge.id + k + 1, "wallet_pack", "wallet_pack", origine, null, null, packs.getDouble(k), recharge);
            }
            for (int d = 0; d < pays.length(); d++) {
                JSONObject destination = pays.getJSONObject(d);
                for (int u = 0; u < usages.length(); u++) {
                    JSONObject usage = usages.getJSONObject(u);
                    if (!contient(usage.getJSONArray("destinations"), destination.getString("country_code"))) {
                        continue;
                    }
                    Prix principal = prix((o + 1) * 1000 + (d + 1) * 100 + usage.getInt("id") * 10, "main", "photo", origine,
                            destination, usage, usage.getJSONObject("amount").getDouble(devise), null);
                    JSONArray offres = usage.getJSONArray("offers");
                    for (int k = 0; k < offres.length(); k++) {
                        double montant = catalogue.getJSONObject("products").getJSONObject(offres.getString(k)).getJSONObject("amount").getDouble(devise);
                        prix(principal.id + k + 1, "offer", offres.getString(k), origine, destination, usage, montant, principal);
                    }
                }
            }
        }
    }

    private static Prix prix(int id, String genre, String produit, JSONObject pays, JSONObject destination, JSONObject usage,
            double montant, Prix parent) {
        Prix p = new Prix();
        p.id = id;
        p.genre = genre;
        p.produit = produit;
        p.pays = pays;
        p.destination = destination;
        p.usage = usage;
        p.montant = montant;
        p.parent = parent;
        if (parent != null) {
            parent.offres.add(p);
        }
        PRIX.put(id, p);
        return p;
    }

    private static JSONObject origine(String code) {
        JSONArray pays = catalogue.optJSONArray("countries");
        for (int i = 0; i < pays.length(); i++) {
            if (pays.optJSONObject(i).optString("country_code").equalsIgnoreCase(code)) {
                return pays.optJSONObject(i);
            }
        }
        return pays.optJSONObject(0);
    }

    private static Reponse pays(Requete r) throws JSONException {
        JSONArray principaux = new JSONArray(), tous = new JSONArray();
        JSONArray pays = catalogue.getJSONArray("countries");
        for (int i = 0; i < pays.length(); i++) {
            JSONObject p = pays.getJSONObject(i);
            JSONObject o = obj("country_name", traduire(p.get("country_name"), r.lang), "country_code", p.getString("country_code"),
                    "send_authorized", p.getBoolean("send_authorized"), "country_merci_facteur", p.getString("country_merci_facteur"),
                    "scarf_authorized", p.getBoolean("scarf_authorized"));
            tous.put(o);
            if (p.getBoolean("primary")) {
                principaux.put(o);
            }
        }
        return json(obj("CountriesPrimary", principaux, "Countries", tous));
    }

    // countries-prices/{origin}/to/{destination}
    private static Reponse tarifs(Requete r) throws JSONException {
        JSONObject origine = origine(r.seg(1));
        JSONArray resultat = new JSONArray();
        for (Prix p : PRIX.values()) {
            if (p.genre.equals("main") && p.pays == origine && p.destination.getString("country_code").equals(r.seg(3))) {
                resultat.put(prixJson(p, r, true));
            }
        }
        return json(obj("result", resultat));
    }

    private static JSONObject prixJson(Prix p, Requete r, boolean avecOffres) throws JSONException {
        JSONObject o = obj("id", p.id, "amount", p.montant, "amount_in_local_currency", p.montant);
        if (p.pays != null) {
            o.put("local_currency", p.pays.getString("currency"));
            o.put("local_currency_symbol", p.pays.getString("symbol"));
        }
        decrire(o, p, r);
        if (p.genre.equals("offer")) {
            o.put("parent_price", decrire(obj("id", p.parent.id), p.parent, r));
        }
        if (avecOffres && !p.offres.isEmpty()) {
            JSONArray offres = new JSONArray();
            for (Prix offre : p.offres) {
                offres.put(prixJson(offre, r, false));
            }
            o.put("optional_offers", offres);
        }
        return o;
    }

    private static JSONObject decrire(JSONObject o, Prix p, Requete r) throws JSONException {
        JSONObject def = catalogue.getJSONObject("products").getJSONObject(p.produit);
        JSONObject produit = obj("label", traduire(def.get("label"), r.lang), "product_type", def.getString("product_type"));
        for (String flag : FLAGS) {
            produit.put(flag, def.optBoolean(flag));
        }
        o.put("product", produit);
        if (p.genre.equals("main")) {
            JSONObject u = p.usage, icone = u.getJSONObject("icon"), niveau = u.getJSONObject("level");
            JSONObject usage = obj("id", u.getInt("id"), "label", traduire(u.get("label"), r.lang),
                    "icon", obj("id", icone.getInt("id"), "url", "http://" + r.hote + "/api/icons/" + icone.getInt("id")),
                    "photo_background_color", u.getString("photo_background_color"),
                    "photo_board_description", traduire(u.get("photo_board_description"), r.lang),
                    "photo_description", traduire(u.get("photo_description"), r.lang),
                    "only_back_camera", u.getBoolean("only_back_camera"),
                    "level", obj("id", niveau.getInt("id"), "label", traduire(niveau.get("label"), r.lang)),
                    "replaced", u.getBoolean("replaced"));
            for (String flag : FLAGS) {
                usage.put(flag, u.getBoolean(flag));
            }
            o.put("purpose", usage);
        }
        if (p.destination != null) {
            o.put("use_in_country", obj("country_code", p.destination.getString("country_code"),
                    "country_name", traduire(p.destination.get("country_name"), r.lang)));
        }
        return o;
    }

    private static boolean ephoto(Prix p) throws JSONException {
        return p != null && (p.usage != null && p.usage.getBoolean("ephoto_needed")
                || catalogue.getJSONObject("products").getJSONObject(p.produit).optBoolean("ephoto_needed"));
    }

    private static Reponse icone(Requete r) throws JSONException {
        JSONArray usages = catalogue.getJSONArray("purposes");
        for (int i = 0; i < usages.length(); i++) {
            JSONObject icone = usages.getJSONObject(i).getJSONObject("icon");
            if (String.valueOf(icone.getInt("id")).equals(r.seg(1))) {
                return new Reponse(200, "image/png", SIServeurImages.icone(Color.decode(icone.getString("color"))));
            }
        }
        return null;
    }

    private static JSONObject promotion(String code, JSONObject pays) throws JSONException {
        JSONArray promotions = catalogue.getJSONArray("promotions");
        for (int i = 0; i < promotions.length(); i++) {
            JSONObject p = promotions.getJSONObject(i);
            if (p.getString("code").equalsIgnoreCase(code) && contient(p.getJSONArray("origins"), pays.getString("country_code"))) {
                return p;
            }
        }
        return null;
    }

    // promotion-check/{code}/for/{origin}
    private static Reponse verifierPromotion(Requete r) throws JSONException {
        JSONObject pays = origine(r.seg(3));
        JSONObject p = promotion(r.seg(1), pays);
        if (p == null) {
            return json(obj("error", "invalid"));
        }
        return json(obj("code", p.getString("code"), "amount_in_local_currency", p.getDouble("amount"),
                "local_currency", pays.getString("currency"), "local_currency_symbol", pays.getString("symbol")));
    }

    private static Reponse raisonsTicket(Requete r) throws JSONException {
        JSONArray raisons = catalogue.getJSONArray("ticket_reasons"), resultat = new JSONArray();
        for (int i = 0; i < raisons.length(); i++) {
            JSONObject raison = raisons.getJSONObject(i);
            resultat.put(obj("id", raison.getInt("id"), "label", traduire(raison.get("label"), r.lang),
                    "auto_reply", traduire(raison.get("auto_reply"), r.lang)));
        }
        return json(obj("tickets", resultat));
    }

    // ---------------------------------------------------------------------------------------------------- accounts

    private static Reponse connexion(Requete r) throws JSONException {
        Map<String, String> f = r.formulaire();
        String email = f.get("username"), confirmation = f.get("username2"), motDePasse = f.get("password");
        if (email == null || email.isEmpty()) {
            return erreur(1);
        }
        Utilisateur u = parEmail(email);
        if (motDePasse == null) {
            // e-mail only: the account of an unregistered customer
            if (u == null) {
                u = nouvelUtilisateur(email, null);
            } else if (u.motDePasse != null) {
                return erreur(2);
            }
        } else if (confirmation != null) {
            // sign-up (an e-mail-only account gets its password)
            if (!confirmation.equals(email)) {
                return erreur(1);
            }
            if (u == null) {
                u = nouvelUtilisateur(email, motDePasse);
            } else if (u.motDePasse == null) {
                u.motDePasse = motDePasse;
            } else {
                return erreur(2);
            }
        } else if (u == null || !motDePasse.equals(u.motDePasse)) {
            return erreur(1);
        }
        JSONObject o = utilisateurJson(u);
        jetons(u, o);
        return json(o);
    }

    private static Reponse rafraichir(Requete r) throws JSONException {
        Utilisateur u = RAFRAICHISSEMENTS.remove(r.json().optString("refresh_token"));
        if (u == null) {
            return erreur(1);
        }
        JSONObject o = new JSONObject();
        jetons(u, o);
        return json(o);
    }

    private static Reponse reinitialiser(Requete r) throws JSONException {
        Utilisateur u = parEmail(r.formulaire().get("email"));
        if (u == null) {
            return erreur(3);
        }
        u.codeReinitialisation = String.format("%06d", HASARD.nextInt(1000000));
        return json(obj("success", true));
    }

    private static Reponse validerReinitialisation(Requete r) throws JSONException {
        Map<String, String> f = r.formulaire();
        Utilisateur u = parEmail(f.get("email"));
        if (u == null) {
            return erreur(3);
        }
        String motDePasse = f.get("newPassword");
        if (u.codeReinitialisation == null || !u.codeReinitialisation.equals(f.get("tempCode")) || motDePasse == null || motDePasse.isEmpty()) {
            return erreur(4);
        }
        u.motDePasse = motDePasse;
        u.codeReinitialisation = null;
        return json(obj("error", 0, "success", true));
    }

    // final-customers/{id}: empty body = read, newPassword = password, other fields = profile; DELETE = account deletion
    private static Reponse compte(Requete r) throws JSONException {
        Utilisateur u = r.client;
        if (!r.seg(1).equals(String.valueOf(u.id))) {
            return erreur(1);
        }
        if (r.methode.equals("DELETE")) {
            UTILISATEURS.remove(u.id);
            JETONS.values().removeIf(v -> v == u);
            RAFRAICHISSEMENTS.values().removeIf(v -> v == u);
            PORTE_MONNAIES.values().removeIf(w -> w.proprietaire == u);
            return json(obj("success", true));
        }
        Map<String, String> f = r.formulaire();
        String email = f.get("email");
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            if (parEmail(email) != null) {
                return erreur(2);
            }
            u.email = email;
        }
        if (f.containsKey("newPassword")) {
            u.motDePasse = f.get("newPassword");
        }
        for (String cle : PROFIL) {
            if (f.containsKey(cle)) {
                u.profil.put(cle, f.get(cle));
            }
        }
        return json(utilisateurJson(u));
    }

    private static Utilisateur nouvelUtilisateur(String email, String motDePasse) {
        Utilisateur u = new Utilisateur();
        u.id = ++sequence;
        u.email = email;
        u.motDePasse = motDePasse;
        UTILISATEURS.put(u.id, u);
        return u;
    }

    private static Utilisateur parEmail(String email) {
        for (Utilisateur u : UTILISATEURS.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject utilisateurJson(Utilisateur u) throws JSONException {
        Map<String, String> p = u.profil;
        return obj("id", u.id, "email", u.email,
                "firstName", p.getOrDefault("firstName", ""), "lastName", p.getOrDefault("lastName", ""),
                "first_name", p.getOrDefault("firstName", ""), "last_name", p.getOrDefault("lastName", ""),
                "address", p.getOrDefault("address", ""), "postalCode", p.getOrDefault("postalCode", ""),
                "city", p.getOrDefault("city", ""), "Country", p.getOrDefault("country", ""), "phone", p.getOrDefault("phone", ""));
    }

    private static void jetons(Utilisateur u, JSONObject o) throws JSONException {
        String jeton = aleatoire(), rafraichissement = aleatoire();
        JETONS.put(jeton, u);
        RAFRAICHISSEMENTS.put(rafraichissement, u);
        o.put("token", jeton);
        o.put("refresh_token", rafraichissement);
    }

    // ---------------------------------------------------------------------------------------------------- photos

    private static String stocker(byte[] octets) {
        if (octets == null) {
            return null;
        }
        Fichier f = new Fichier();
        f.octets = octets;
        f.type = octets.length > 1 && octets[0] == (byte) 0x89 && octets[1] == 'P' ? "image/png" : "image/jpeg";
        String uid = aleatoire();
        FICHIERS.put(uid, f);
        return uid;
    }

    private static Reponse fichier(String uid) {
        Fichier f = FICHIERS.get(uid);
        return f == null ? null : new Reponse(200, f.type, f.octets);
    }

    /** The treatment of an uploaded photo: anomalies, crop to 35x45 and cut-out, each stored under its own uid. */
    private static boolean traiter(Fichier f) {
        if (f.redimensionne != null) {
            return true;
        }
        BufferedImage image = SIServeurImages.lire(f.octets);
        if (image == null) {
            return false;
        }
        BufferedImage recadre = SIServeurImages.recadrer(image);
        f.anomalies = SIServeurImages.anomalies(image);
        f.retaille = image.getWidth() != SIServeurImages.LARGEUR || image.getHeight() != SIServeurImages.HAUTEUR;
        f.redimensionne = stocker(SIServeurImages.encoder(recadre, "jpg"));
        f.detoure = stocker(SIServeurImages.encoder(SIServeurImages.detourer(recadre), "jpg"));
        for (String uid : new String[] {f.redimensionne, f.detoure}) {
            Fichier traite = FICHIERS.get(uid);
            traite.redimensionne = uid;
            traite.detoure = f.detoure;
            traite.anomalies = f.anomalies;
        }
        return true;
    }

    private static BufferedImage image(String uid, boolean detouree) {
        Fichier f = FICHIERS.get(uid);
        if (f == null || !traiter(f)) {
            return null;
        }
        return imageStockee(detouree ? f.detoure : f.redimensionne);
    }

    private static BufferedImage imageStockee(String uid) {
        Fichier f = uid == null ? null : FICHIERS.get(uid);
        return f == null ? null : SIServeurImages.lire(f.octets);
    }

    private static Reponse recadrerOptimise(Requete r) throws JSONException {
        String uid = stocker(r.parties().get("file"));
        return json(uid == null ? obj("error", "no file") : obj("uid", uid, "waiting_time_in_second", 1));
    }

    // recadrage/result/{uid}
    private static Reponse resultatRecadrage(Requete r) throws JSONException {
        Fichier f = FICHIERS.get(r.seg(2));
        if (f == null || !traiter(f)) {
            return json(obj("error", "unknown or unreadable photo"));
        }
        JSONArray anomalies = new JSONArray();
        for (String code : f.anomalies) {
            anomalies.put(obj("ai_reference", code));
        }
        return json(obj("data", obj("resized_image_uid", f.redimensionne, "detoured_image_uid", f.detoure, "anomalies", anomalies)));
    }

    // recadrage/upload: the treated photo at once (cut out when paid), its anomalies and their text
    private static Reponse recadrer(Requete r) throws JSONException {
        Map<String, byte[]> parties = r.parties();
        String uid = stocker(parties.get("file"));
        Fichier f = FICHIERS.get(uid);
        if (f == null || !traiter(f)) {
            return json(obj("error", "unknown or unreadable photo"));
        }
        boolean paye = parties.containsKey("paid") && new String(parties.get("paid"), StandardCharsets.UTF_8).equals("1");
        List<String> textes = new ArrayList<>();
        for (String code : f.anomalies) {
            textes.add(traduire(catalogue.getJSONObject("anomalies").get(code), r.lang));
        }
        return json(obj("uid", uid, "image", Base64.getEncoder().encodeToString(FICHIERS.get(paye ? f.detoure : f.redimensionne).octets),
                "anomalies", String.join(",", f.anomalies), "anomalies_translated", String.join("\n", textes), "resizing", f.retaille,
                "resized_image_uid", f.redimensionne, "detoured_image_uid", f.detoure));
    }

    private static Reponse anomalies(Requete r) throws JSONException {
        JSONObject anomalies = catalogue.getJSONObject("anomalies");
        JSONArray resultat = new JSONArray();
        for (Iterator<String> codes = anomalies.keys(); codes.hasNext();) {
            String code = codes.next();
            resultat.put(obj(code, traduire(anomalies.get(code), r.lang)));
        }
        return json(resultat);
    }

    // boards, v2/boards/resized, v2/boards/detoured: {photoUid, signatureUid?, priceId}
    private static Reponse planches(Requete r, boolean detouree) throws JSONException {
        JSONObject b = r.json();
        BufferedImage photo = image(b.optString("photoUid"), detouree);
        if (photo == null) {
            return json(obj("error", "unknown photo"));
        }
        BufferedImage signature = imageStockee(b.optString("signatureUid", null));
        JSONObject o = obj("Generation", "done", "board", obj("base64", base64(SIServeurImages.planche(photo, signature))));
        if (ephoto(PRIX.get(b.optInt("priceId")))) {
            o.put("boardEphoto", obj("base64", base64(SIServeurImages.plancheEphoto(photo))));
        }
        return json(o);
    }

    // ---------------------------------------------------------------------------------------------------- orders

    // orders/, orders/giropay, orders/ideal, orders/p24: a photo order, an add-offer order or a wallet top-up
    private static Reponse commander(Requete r) throws JSONException {
        JSONObject b = r.json();
        JSONArray items = b.optJSONArray("orderItems");
        JSONObject premier = items == null ? null : items.optJSONObject(0);
        Prix principal = premier == null ? null : PRIX.get(premier.optInt("priceId"));
        if (principal == null || principal.genre.equals("offer") || principal.genre.equals("wallet_pack")) {
            return echec();
        }
        Commande c = new Commande();
        c.client = r.client;
        c.principal = principal;
        c.pays = principal.pays;
        c.moyen = r.seg(1).isEmpty() ? "card" : r.seg(1);
        c.creeLe = maintenant();
        for (int i = 1; i < items.length(); i++) {
            Prix offre = PRIX.get(items.getJSONObject(i).optInt("priceId"));
            if (offre == null) {
                return echec();
            }
            c.offres.add(offre);
        }
        double total;
        if (principal.genre.equals("wallet")) {
            if (c.offres.size() > 1 || c.offres.size() == 1 && c.offres.get(0).parent != principal) {
                return echec();
            }
            total = c.offres.isEmpty() ? premier.optDouble("amount", 0) : c.offres.get(0).montant;
            if (!(total > 0)) {
                return echec();
            }
        } else {
            JSONObject d = premier.optJSONObject("document");
            if (d == null || !FICHIERS.containsKey(d.optString("photo"))) {
                return echec();
            }
            if (principal.genre.equals("add_offer_main")) {
                c.parent = commandeParPhoto(r.client, d.getString("photo"));
                if (c.parent == null || c.offres.isEmpty() || !offresDisponibles(c.parent).containsAll(c.offres)) {
                    return echec();
                }
                c.pays = c.parent.pays;
            } else if (!principal.offres.containsAll(c.offres)) {
                return echec();
            }
            total = principal.montant;
            for (Prix offre : c.offres) {
                total += offre.montant;
            }
            if (b.has("promotion")) {
                JSONObject promotion = promotion(b.getString("promotion"), c.pays);
                if (promotion == null) {
                    return echec();
                }
                c.codePromo = promotion.getString("code");
                c.remise = promotion.getDouble("amount");
                total = Math.max(0, total - c.remise);
            }
            c.paysPourUsage = b.optString("origin_country_code_for_purpose", null);
            c.planche = premier.optString("printedBoard", null);
            c.document = obj("id", ++sequence, "status", "pending_verification", "created_at", c.creeLe);
            adresse(d, c.document);
            photos(c, d.getString("photo"), d.optString("photo2", null), d.optString("signature", null));
        }
        c.total = arrondi(total);
        c.statut = c.total == 0 && c.document != null ? "in_progress" : "pending_payment";
        c.id = ++sequence;
        COMMANDES.put(c.id, c);
        return json(obj("success", true, "id", c.id, "stripe_client_secret", "pi_" + c.id + "_secret_" + aleatoire()));
    }

    private static void adresse(JSONObject source, JSONObject document) throws JSONException {
        for (String[] cle : ADRESSE) {
            if (source.has(cle[0])) {
                document.put(cle[1], source.getString(cle[0]));
            }
        }
    }

    /** The document's photos: the photo, its crop for the board and the digital file, the board made from it. */
    private static void photos(Commande c, String photo, String photo2, String signature) throws JSONException {
        JSONObject d = c.document;
        d.put("photo", obj("uid", photo));
        if (photo2 != null && !photo2.isEmpty()) {
            d.put("photo2", obj("uid", photo2));
        }
        if (signature != null) {
            d.put("signature", obj("uid", signature));
        }
        BufferedImage image = image(photo, false);
        if (image != null) {
            String redimensionne = FICHIERS.get(photo).redimensionne;
            d.put("photo_resized_for_board", obj("uid", redimensionne));
            d.put("photo_resized_for_digital", obj("uid", redimensionne));
            BufferedImage planche = "boardEphoto".equals(c.planche) ? SIServeurImages.plancheEphoto(image)
                    : SIServeurImages.planche(image, imageStockee(signature));
            d.put("photo_boards", new JSONArray().put(obj("uid", stocker(SIServeurImages.encoder(planche, "jpg")))));
        }
    }

    /** The main price's offers not yet bought for this order (here or in a paid add-offer order). */
    private static List<Prix> offresDisponibles(Commande c) {
        List<Prix> offres = new ArrayList<>();
        if (!c.principal.genre.equals("main")) {
            return offres;
        }
        offres.addAll(c.principal.offres);
        offres.removeAll(c.offres);
        for (Commande autre : COMMANDES.values()) {
            if (autre.parent == c && !autre.supprimee && !autre.statut.equals("pending_payment") && !autre.statut.equals("payment_failed")) {
                offres.removeAll(autre.offres);
            }
        }
        return offres;
    }

    private static Commande commandeParPhoto(Utilisateur u, String photo) {
        for (Commande c : commandes(u)) {
            if (c.parent == null && c.principal.genre.equals("main") && photo.equals(uid(c.document, "photo"))) {
                return c;
            }
        }
        return null;
    }

    /** The user's orders (wallet top-ups apart), newest first. */
    private static List<Commande> commandes(Utilisateur u) {
        List<Commande> liste = new ArrayList<>();
        for (Commande c : COMMANDES.values()) {
            if (c.client == u && !c.supprimee && c.document != null) {
                liste.add(0, c);
            }
        }
        return liste;
    }

    private static Commande commande(Requete r, String id) {
        Commande c = COMMANDES.get(entier(id));
        return c != null && c.client == r.client && !c.supprimee ? c : null;
    }

    private static JSONObject commandeJson(Commande c, Requete r) throws JSONException {
        JSONObject statut = catalogue.getJSONObject("statuses").getJSONObject(c.statut);
        JSONObject o = obj("id", c.id, "status", c.statut, "message_progress", statut.getString(r.lang),
                "value_progress", statut.getInt("progress"), "created_at", c.creeLe,
                "origin_country_code", c.pays.getString("country_code"), "origin_country_code_for_purpose", c.paysPourUsage,
                "total_amount", c.total, "local_currency", c.pays.getString("currency"), "local_currency_symbol", c.pays.getString("symbol"));
        if (c.codePromo != null) {
            o.put("promotion", obj("code", c.codePromo, "amount", c.remise));
        }
        JSONObject document = new JSONObject(c.document.toString());
        JSONArray raisons = new JSONArray();
        for (String code : c.raisonsRejet) {
            raisons.put(obj("long_text", traduire(catalogue.getJSONObject("anomalies").get(code), r.lang)));
        }
        document.getJSONObject("photo").put("photo_reject_reasons", raisons);
        JSONArray items = new JSONArray().put(obj("quantity", 1, "price", prixJson(c.principal, r, false), "document", document,
                "printed_board", c.planche));
        for (Prix offre : c.offres) {
            items.put(obj("quantity", 1, "price", prixJson(offre, r, false)));
        }
        o.put("order_items", items);
        JSONArray disponibles = new JSONArray();
        for (Prix offre : offresDisponibles(c)) {
            disponibles.put(prixJson(offre, r, false));
        }
        o.put("optional_offers_available", disponibles);
        return o;
    }

    // orders/from/{origin}, orders-listing/{origin}[?limit=&page=]
    private static Reponse listeCommandes(Requete r) throws JSONException {
        List<Commande> liste = commandes(r.client);
        int limite = r.query.containsKey("limit") ? entier(r.query.get("limit")) : liste.size();
        int debut = Math.max(0, (r.query.containsKey("page") ? entier(r.query.get("page")) : 1) - 1) * limite;
        JSONArray resultat = new JSONArray();
        for (int i = debut; i < Math.min(liste.size(), debut + limite); i++) {
            resultat.put(commandeJson(liste.get(i), r));
        }
        return json(obj("result", resultat, "additional_offer_main", prixJson(PRIX.get(1), r, false)));
    }

    // order-details/{id}/for-user/from/{origin}
    private static Reponse detailCommande(Requete r) throws JSONException {
        Commande c = commande(r, r.seg(1));
        if (c == null || c.document == null) {
            return json(obj("error", "unknown order"));
        }
        return json(obj("result", commandeJson(c, r), "additional_offer_main", prixJson(PRIX.get(1), r, false)));
    }

    private static Reponse supprimerCommande(Requete r) throws JSONException {
        Commande c = commande(r, r.seg(1));
        if (c == null) {
            return echec();
        }
        c.supprimee = true;
        return json(obj("success", true));
    }

    // documents/{id} (photo, signature or address after a rejection), send-for-treatment/{id}
    private static Reponse majDocument(Requete r, boolean renvoi) throws JSONException {
        Commande c = null;
        for (Commande candidate : commandes(r.client)) {
            if (String.valueOf(candidate.document.getInt("id")).equals(r.seg(1))) {
                c = candidate;
            }
        }
        if (c == null) {
            return echec();
        }
        if (!renvoi) {
            JSONObject b = r.json(), photo = b.optJSONObject("photo"), signature = b.optJSONObject("signature");
            String photoUid = uid(c.document, "photo"), photo2 = uid(c.document, "photo2"), signatureUid = uid(c.document, "signature");
            if (photo != null) {
                if (!FICHIERS.containsKey(photo.optString("newPhotoUid"))) {
                    return echec();
                }
                photoUid = photo.getString("newPhotoUid");
                photo2 = photo.optString("newPhotoUid2", photo2);
            }
            if (signature != null) {
                if (!FICHIERS.containsKey(signature.optString("newSignatureUid"))) {
                    return echec();
                }
                signatureUid = signature.getString("newSignatureUid");
            }
            adresse(b, c.document);
            photos(c, photoUid, photo2, signatureUid);
        }
        c.document.put("status", "pending_verification");
        c.raisonsRejet.clear();
        if (c.statut.startsWith("rejected")) {
            c.statut = "in_progress";
        }
        return json(obj("success", true));
    }

    private static Reponse facture(Requete r) throws JSONException {
        Commande c = commande(r, r.seg(1));
        if (c == null) {
            return null;
        }
        boolean fr = r.lang.equals("fr");
        String devise = " " + c.pays.getString("symbol");
        List<String> lignes = new ArrayList<>(List.of("Cytabex", "",
                (fr ? "Facture n° " : "Invoice no. ") + c.id + "C " + (fr ? "du " : "of ") + c.creeLe.substring(0, 10),
                (fr ? "Client : " : "Customer: ") + c.client.email, ""));
        List<Prix> items = new ArrayList<>(List.of(c.principal));
        items.addAll(c.offres);
        for (Prix p : items) {
            String libelle = traduire(catalogue.getJSONObject("products").getJSONObject(p.produit).get("label"), r.lang);
            if (p.genre.equals("main")) {
                libelle = traduire(p.usage.get("label"), r.lang) + " - " + traduire(p.destination.get("country_name"), r.lang);
            }
            lignes.add(libelle + " : " + montant(p.genre.equals("wallet") && c.offres.isEmpty() ? c.total : p.montant) + devise);
        }
        if (c.codePromo != null) {
            lignes.add((fr ? "Code promotion " : "Promotion code ") + c.codePromo + " : -" + montant(c.remise) + devise);
        }
        lignes.add("");
        lignes.add((fr ? "Total TTC : " : "Total incl. tax: ") + montant(c.total) + devise);
        lignes.add(catalogue.getJSONObject("statuses").getJSONObject(c.statut).getString(r.lang));
        return new Reponse(200, "application/pdf", SIServeurImages.pdf(lignes));
    }

    // ---------------------------------------------------------------------------------------------------- wallet

    private static PorteMonnaie porteMonnaie(Utilisateur u, String pays) {
        for (PorteMonnaie w : PORTE_MONNAIES.values()) {
            if (w.proprietaire == u) {
                return w;
            }
        }
        PorteMonnaie w = new PorteMonnaie();
        w.id = ++sequence;
        w.proprietaire = u;
        w.pays = origine(pays);
        PORTE_MONNAIES.put(w.id, w);
        return w;
    }

    private static JSONObject porteMonnaieJson(PorteMonnaie w) throws JSONException {
        return obj("id", w.id, "amount_in_local_currency", w.solde, "local_currency", w.pays.getString("currency"),
                "local_currency_symbol", w.pays.getString("symbol"), "owner", obj("email", w.proprietaire.email));
    }

    // wallet/{origin}: the user's wallet and the top-up price with its packs
    private static Reponse porteMonnaie(Requete r) throws JSONException {
        PorteMonnaie w = porteMonnaie(r.client, r.seg(1));
        JSONObject o = porteMonnaieJson(w);
        JSONArray membres = new JSONArray();
        for (String email : w.membres) {
            membres.put(obj("email", email));
        }
        o.put("users", membres);
        Prix recharge = null;
        for (Prix p : PRIX.values()) {
            recharge = p.genre.equals("wallet") && p.pays == origine(r.seg(1)) ? p : recharge;
        }
        return json(obj("wallet", o, "wallet_price", prixJson(recharge, r, true)));
    }

    // wallets/{origin}: the wallets other users share with this one
    private static Reponse porteMonnaiesPartages(Requete r) throws JSONException {
        JSONArray credit = new JSONArray();
        for (PorteMonnaie w : PORTE_MONNAIES.values()) {
            if (membre(w, r.client)) {
                credit.put(porteMonnaieJson(w));
            }
        }
        return json(obj("credit", credit));
    }

    private static boolean membre(PorteMonnaie w, Utilisateur u) {
        return w.membres.stream().anyMatch(email -> email.equalsIgnoreCase(u.email));
    }

    // wallet-users/add/{email}, wallet-users/delete/{email}
    private static Reponse membres(Requete r) throws JSONException {
        PorteMonnaie w = porteMonnaie(r.client, null);
        String email = r.seg(2);
        boolean fait;
        if (r.seg(1).equals("add")) {
            fait = !email.isEmpty() && !email.equalsIgnoreCase(r.client.email) && w.membres.stream().noneMatch(email::equalsIgnoreCase);
            if (fait) {
                w.membres.add(email);
            }
        } else {
            fait = w.membres.removeIf(email::equalsIgnoreCase);
        }
        return json(obj("success", fait));
    }

    // wallet-payment/{walletId} {order}: the owner or a member pays a pending order, within the balance
    private static Reponse payerParPorteMonnaie(Requete r) throws JSONException {
        PorteMonnaie w = PORTE_MONNAIES.get(entier(r.seg(1)));
        Commande c = commande(r, String.valueOf(r.json().optInt("order")));
        if (w == null || c == null || c.document == null || !c.statut.equals("pending_payment")
                || (w.proprietaire != r.client && !membre(w, r.client)) || w.solde < c.total) {
            return echec();
        }
        w.solde = arrondi(w.solde - c.total);
        c.statut = "in_progress";
        c.moyen = "wallet";
        return json(obj("success", true));
    }

    // ---------------------------------------------------------------------------------------------------- tickets

    private static Reponse tickets(Requete r) throws JSONException {
        JSONArray resultat = new JSONArray();
        for (Ticket t : TICKETS.values()) {
            if (t.client == r.client) {
                resultat.put(obj("id", t.id, "status", t.statut, "order", obj("id", t.commande.id), "ticket_messages", t.messages));
            }
        }
        return json(obj("result", resultat));
    }

    private static Reponse creerTicket(Requete r) throws JSONException {
        JSONObject b = r.json();
        Commande c = commande(r, String.valueOf(b.optInt("order")));
        JSONArray messages = b.optJSONArray("ticketMessages");
        if (c == null || messages == null || messages.length() == 0) {
            return echec();
        }
        Ticket t = new Ticket();
        t.id = ++sequence;
        t.client = r.client;
        t.commande = c;
        for (int i = 0; i < messages.length(); i++) {
            message(t, messages.getJSONObject(i).optString("message"));
        }
        TICKETS.put(t.id, t);
        return json(obj("success", true, "id", t.id));
    }

    // tickets/{id}/message
    private static Reponse repondreTicket(Requete r) throws JSONException {
        Ticket t = TICKETS.get(entier(r.seg(1)));
        if (t == null || t.client != r.client || !t.statut.equals("open")) {
            return echec();
        }
        message(t, r.json().optString("message"));
        return json(obj("success", true));
    }

    // tickets/{id}/close
    private static Reponse fermerTicket(Requete r) throws JSONException {
        Ticket t = TICKETS.get(entier(r.seg(1)));
        if (t == null || t.client != r.client) {
            return echec();
        }
        t.statut = "close";
        return json(obj("success", true));
    }

    private static void message(Ticket t, String texte) throws JSONException {
        t.messages.put(obj("id", ++sequence, "message", texte, "is_send_by_me", true, "created_at", maintenant()));
    }

    // ---------------------------------------------------------------------------------------------------- helpers

    private static JSONObject obj(Object... cles) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < cles.length; i += 2) {
            if (cles[i + 1] != null) {
                o.put((String) cles[i], cles[i + 1]);
            }
        }
        return o;
    }

    private static String traduire(Object texte, String lang) {
        return texte instanceof JSONObject ? ((JSONObject) texte).optString(lang) : String.valueOf(texte);
    }

    private static boolean contient(JSONArray liste, String valeur) throws JSONException {
        for (int i = 0; i < liste.length(); i++) {
            if (liste.getString(i).equals(valeur)) {
                return true;
            }
        }
        return false;
    }

    private static String uid(JSONObject document, String cle) {
        JSONObject o = document.optJSONObject(cle);
        return o == null ? null : o.optString("uid", null);
    }

    private static Reponse json(Object o) {
        return new Reponse(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reponse texte(String texte) {
        return new Reponse(200, "text/plain; charset=utf-8", texte.getBytes(StandardCharsets.UTF_8));
    }

    private static Reponse echec() throws JSONException {
        return json(obj("success", false));
    }

    private static Reponse erreur(int numero) throws JSONException {
        return json(obj("error", numero));
    }

    private static String base64(BufferedImage image) {
        return Base64.getEncoder().encodeToString(SIServeurImages.encoder(image, "jpg"));
    }

    private static String aleatoire() {
        return String.format("%016x%016x", HASARD.nextLong(), HASARD.nextLong());
    }

    private static String maintenant() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(DATE);
    }

    private static double arrondi(double montant) {
        return Math.round(montant * 100) / 100.0;
    }

    private static String montant(double montant) {
        return String.format(Locale.ROOT, "%.2f", montant);
    }

    private static int entier(String texte) {
        try {
            return Integer.parseInt(texte);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> paires(String texte) {
        Map<String, String> paires = new HashMap<>();
        for (String paire : texte == null ? new String[0] : texte.split("&")) {
            int egal = paire.indexOf('=');
            if (egal > 0) {
                paires.put(paire.substring(0, egal), paire.substring(egal + 1));
            }
        }
        return paires;
    }

    private static int chercher(byte[] dans, byte[] motif, int depuis) {
        for (int i = Math.max(0, depuis); i <= dans.length - motif.length; i++) {
            int j = 0;
            while (j < motif.length && dans[i + j] == motif[j]) {
                j++;
            }
            if (j == motif.length) {
                return i;
            }
        }
        return -1;
    }
}
