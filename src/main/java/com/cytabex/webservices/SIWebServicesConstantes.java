/*
 * Holds the server base URL and the relative paths of each web service. A request URL is kURLHost
 * followed by one of these paths, as in SIRecadrageWebServices, so the paths carry no leading
 * slash because the host already ends with one. kURLHost is read from the cytabex.host system
 * property when the class loads, and falls back to the local default.
 */
package com.cytabex.webservices;

public class SIWebServicesConstantes {

	// Serveur : reglage "cytabex.host" (propriete systeme), par defaut le serveur de remplacement sur cette machine (stubs/server)
	public static String kURLHost = System.getProperty("cytabex.host", "http://localhost:8080/api/");

	// Cle publique Stripe
	public static final String kKeyStripe = "pk_test_cytabex";

	// Pays et tarifs
	public static final String kFluxCountries = "countries";
	public static final String kFluxCountryPost = "country-post";
	public static final String kFluxCountriesPrices = "countries-prices/";

	// Compte
	public static final String kFluxLogin = "login";
	/**
	 * Paths ending with a slash expect an identifier appended right after them.
	 */
	public static final String kFluxRefreshToken = "token/refresh";
	public static final String kFluxResetPassword = "reset-password";
	public static final String kFluxResetPasswordCommit = "reset-password/commit";
	public static final String kFluxFinalCustomer = "final-customers/";

	// Commandes
	public static final String kFluxOrder = "orders/";
	public static final String kFluxListingCommande = "orders-listing/";
	public static final String kFluxDetailCommande = "order-details/";
	/**
	 * Paths with %s hold a placeholder that must be filled with a value before being appended to
	 * the host; sent as is, they would carry a literal %s.
	 */
	public static final String kFluxDocumentUpdate = "documents/%s";
	public static final String kFluxSendForTreatment = "send-for-treatment/";
	public static final String kFluxTimeTreatmant = "time-treatment";
	public static final String kFluxPromotionCheck = "promotion-check/";
	public static final String kFluxFactures = "invoices/%s";

	// Porte-monnaie
	public static final String kFluxWallet = "wallet/";
	public static final String kFluxWallets = "wallets/";
	public static final String kFluxAddUserWallet = "wallet-users/add/";
	public static final String kFluxDeleteUserWallet = "wallet-users/delete/";
	public static final String kFluxWalletPayment = "wallet-payment/";

	// Fichiers et photos
	public static final String kFluxFile = "files/";
	public static final String kFluxFileAnonymously = "files-anonymous/";
	public static final String kFluxFileIconDownload = "icons/";
	public static final String kFluxUploadPhoto = "upload-photo";
	public static final String kFluxUploadPhotoVerification = "upload-photo-verification";
	public static final String kFluxPlanches = "boards";
	public static final String kFluxPlanchesResizedV2 = "v2/boards/resized";
	public static final String kFluxPlanchesDetouredV2 = "v2/boards/detoured";

	// Recadrage (SIRecadrageWebServices)
	public static final String kFluxRecadrageUpload = "recadrage/upload";
	/**
	 * The optimized upload returns only a uid and a wait time; the result is then fetched from the
	 * path below.
	 */
	public static final String kFluxRecadrageUploadOptimized = "recadrage/upload-optimized";
	/**
	 * getReturnUid appends the photo uid after this slash, so uid abc is fetched from kURLHost
	 * followed by recadrage/result/abc.
	 */
	public static final String kFluxRecadrageReturnUid = "recadrage/result/";
	public static final String kFluxRecadrageAnomalies = "recadrage/anomalies";

	// SAV
	public static final String kFluxGetTickets = "tickets";
	/**
	 * Both ticket constants resolve to the same URL, so the request method alone tells listing and
	 * creating apart.
	 */
	public static final String kFluxCreateTicket = "tickets";
	public static final String kFluxTicketReason = "ticket-reasons";

	// Documents legaux
	public static final String kFluxCGV = "cgv";
	public static final String kFluxPolitique = "politique";
}
