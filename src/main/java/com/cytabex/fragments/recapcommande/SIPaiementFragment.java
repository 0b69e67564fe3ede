/*
 * Runs the checkout screen for the order held in SIMainActivity.currentCommande. It computes the
 * amount due, registers the order with the back end and lets the user pay by card, Google Pay, a
 * stored wallet, giropay, iDEAL or Przelewy24. Opening the view already runs Order. Its result
 * stores the Stripe client secret and order id in shared fields, then shows the card step, opens
 * Google Pay, debits a wallet, or closes a zero-amount order as free. The card step chains
 * GetWallets into GetMyWallet to list wallets with enough credit, and picking one re-runs Order
 * with typePaiementForFirebase set to 3. The giropay, iDEAL and Przelewy24 paths use their own
 * order tasks and fill paymentMethodCreateParams; paymentOK and paymentKO close the flow, and
 * paymentOK logs the purchase under the code in typePaiementForFirebase.
 */
package com.cytabex.fragments.recapcommande;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.breuhteam.apprate.AppRate;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.cgv.SICGVUFragment;
import com.cytabex.fragments.historique.SIHistoriqueFragment;
import com.cytabex.models.SIBanqueIdeal;
import com.cytabex.models.SIResultFlux;
import com.cytabex.models.SIWallet;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;
import com.cytabex.webservices.SIWebServicesConstantes;
import com.stripe.android.GooglePayConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.view.CardInputWidget;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All payment state lives in fields shared by the inner tasks and the click listeners. Each
 * SIAsyncTask subclass below only stores its web-service response in doInBackground, and applies
 * it to fields and views in onPostExecute. A later task therefore sees whatever an earlier one
 * left behind, such as clientSecret, orderId or prix.
 */
public class SIPaiementFragment extends Fragment {

	/**
	 * Sequence 1 :
	 * 
	 * 1) onViewCreated

	 * 2) Order
	 * 
	 * 3) loadUICarteBancaire
	 * 
	 * 4) GetWallets
	 * 
	 * 5) GetMyWallet
	 * 
	 * Sequence 2 :
	 * 
	 * 1) OrderGiropay / OrderIdeal / OrderPrzelewy
	 * 
	 * 2) ConfirmGiropay / ConfirmIdeal / ConfirmPrzelewy
	 * 
	 * Sequence 3 :
	 * 
	 * 1) Confirm
	 * 
	 */

	private SIMainActivity activity;

	/**
	 * Set to true just before a Stripe confirmation starts, and by the giropay, iDEAL and
	 * Przelewy24 confirm tasks. Nothing in this class sets it back to false.
	 */
	public boolean toAuthenticate;

	/**
	 * Page showing an animated waiting image and message. It is hidden right after loading, and
	 * the failure paths and GetMyWallet keep setting it to GONE.
	 */
	private WebView waitWebView;

	/**
	 * Card step container, made visible by Order when the code is 1 and the amount is not zero.
	 */
	private RelativeLayout cardEtapeLayout;

	/**
	 * Method picker step; it is hidden whenever the card, giropay or iDEAL step takes its place.
	 */
	private RelativeLayout firstEtapeLayout;

	/**
	 * Parent into which GetMyWallet appends one row for each wallet that can cover prix.
	 */
	private LinearLayout contentFirstLayout;

	/**
	 * Google Pay client built in initViews against the production environment. It serves both the
	 * readiness check and the payment sheet.
	 */
	private PaymentsClient paymentsClient;

	/**
	 * Server id taken from the last successful order response. It is reused as the analytics
	 * transaction id and as the order that DebitPorteMonnaie charges, and it stays 0 if no
	 * response has carried an integer id.
	 */
	private int orderId;

	/**
	 * Amount due in the order's local currency, after any promo and floored at zero. Each order
	 * task recomputes it, and it feeds the button labels, the wallet filters and the Google Pay
	 * total.
	 */
	public double prix;

	/**
	 * Amount reported as revenue by paymentOK. initViews copies it from prix before prix may be
	 * forced to zero for a type without optional offers.
	 */
	private double priceFirebase;

	/**
	 * Read by the confirm buttons, which return at once while it is true. The paymentKO dialog
	 * resets it to false.
	 */
	private boolean blocked;

	/**
	 * Stripe PaymentIntent secret from the order response, always paired with
	 * paymentMethodCreateParams at confirmation. It keeps its previous value when a response lacks
	 * the key.
	 */
	private String clientSecret;

	/**
	 * Stripe client built in initViews with the publishable key. confirmPayment and confirmGiro
	 * confirm through it, with this fragment as host.
	 */
	public Stripe stripe;

	/**
	 * The user's own wallet as parsed by GetMyWallet. It is set back to null when its credit is
	 * below prix, so no row is offered for it.
	 */
	private SIWallet myWallet;

	/**
	 * Other wallets returned by GetWallets, keeping only those with credit >= prix. With prix
	 * 14.90, a wallet holding 10.00 is dropped and one holding 20.00 is kept.
	 */
	private ArrayList<SIWallet> arrayOfWallets;

	/**
	 * Wallet chosen in a row's confirmation dialog. Order reads it when the code is 3 to give
	 * DebitPorteMonnaie its id, so it must be set before Order is restarted.
	 */
	private SIWallet currentWallet;

	/**
	 * Fixed iDEAL bank list filled in initViews; each entry pairs a display name with the
	 * identifier sent to Stripe.
	 */
	private ArrayList<SIBanqueIdeal> arrayOfBanques;

	/**
	 * Bank picked from the iDEAL dialog. The iDEAL confirm button refuses to go on while it is
	 * null.
	 */
	private SIBanqueIdeal currentBanque;

	/**
	 * iDEAL account holder name, prefilled from the stored client name.
	 */
	private EditText nomIdealEditText;

	/**
	 * Giropay account holder name, prefilled from the stored client name.
	 */
	private EditText nomEditText;

	/**
	 * Stripe payment method description built for the chosen method: the Google Pay result, iDEAL,
	 * giropay or Przelewy24. It is consumed together with clientSecret at confirmation, and stays
	 * null when the Google Pay data cannot be parsed.
	 */
	private PaymentMethodCreateParams paymentMethodCreateParams;

	/**
	 * Set to true just before Order opens the Google Pay sheet.
	 */
	private boolean forGooglePlay;

	// 1 : Carte bancaire
	// 2 : Google Pay
	// 3 : Porte monnaie
	// 4 : Giropay
	// 5 : Ideal
	// 6 : Przelewy
	private int typePaiementForFirebase;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be SIMainActivity, or this cast throws ClassCastException. Every other
		// member relies on activity being set here before any view exists.
		activity = (SIMainActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs a Firebase screen_view on every resume, so each return to this screen counts again.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Paiement");
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS,
				"SIPaiementViewController");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,
				bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation only. All lookups and listener wiring wait for onViewCreated, where getView()
		// is no longer null.
		View view = inflater.inflate(R.layout.fragment_paiment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after super so that getView() already returns the inflated layout that initViews
		// searches.
		initViews();
	}

	/**
	 * Builds the bank list, Stripe setup, listeners and waiting page, then computes prix. It ends
	 * by starting Order with code 1, so just opening the screen registers an order with the back
	 * end and leads to the card step. It must run after the view exists, because every lookup goes
	 * through getView().
	 */
	public void initViews() {

		ImageView backImageView = getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

		RelativeLayout progressContentLayout = getView().findViewById(R.id.progressContentLayout);

		// Usable width in pixels: the screen width minus 40 dp of side margins.
		int screenWidth = SIUtils.getScreenWidth(activity)
				- SIUtils.getValueInDP(activity, 40);

		// Integer division truncates first, so the width becomes a multiple of 6. A usable width
		// of 1040 px gives 1040 / 6 = 173, then 173 * 6 = 1038 px.
		int progressValue = screenWidth / 6 * 6;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				progressValue, SIUtils.getValueInDP(activity, 2));
		progressContentLayout.setLayoutParams(layoutParams);

		// Display names and Stripe bank identifiers for the iDEAL picker. The order here is the
		// order shown in the dialog, and the index the dialog returns maps straight back into this
		// list.
		arrayOfBanques = new ArrayList<SIBanqueIdeal>();

		SIBanqueIdeal banque = new SIBanqueIdeal();
		banque.setParamBanque("abn_amro");
		banque.setNomBanque("ABN AMRO");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("asn_bank");
		banque.setNomBanque("ASN Bank");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("bunq");
		banque.setNomBanque("Bunq");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("handelsbanken");
		banque.setNomBanque("Handelsbanken");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("ing");
		banque.setNomBanque("ING");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("knab");
		banque.setNomBanque("Knab");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("moneyou");
		banque.setNomBanque("Moneyou");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("rabobank");
		banque.setNomBanque("Rabobank");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("regiobank");
		banque.setNomBanque("RegioBank");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("sns_bank");
		banque.setNomBanque("SNS Bank");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("triodos_bank");
		banque.setNomBanque("Triodos Bank");
		arrayOfBanques.add(banque);

		banque = new SIBanqueIdeal();
		banque.setParamBanque("van_lanschot");
		banque.setNomBanque("Van Lanschot");
		arrayOfBanques.add(banque);

		CardInputWidget widget = getView().findViewById(R.id.card_input_widget);
		// Turns off the postal code field, so the card widget asks only for number, expiry and
		// CVC.
		widget.setPostalCodeEnabled(false);

		stripe = new Stripe(activity, SIWebServicesConstantes.kKeyStripe);

		// Must run before createPaymentDataRequest builds a GooglePayConfig, which reads the
		// publishable key from this configuration.
		PaymentConfiguration.init(activity,  SIWebServicesConstantes.kKeyStripe);

		cardEtapeLayout = getView().findViewById(R.id.cardEtapeLayout);

		firstEtapeLayout = getView().findViewById(R.id.firstEtapeLayout);

		contentFirstLayout = getView().findViewById(R.id.contentFirstLayout);

		TextView modeTextView = getView().findViewById(R.id.modeTextView);
		modeTextView.setTypeface(SIFonts.getLatoBold(activity));

		TextView carteBancaireTextView = getView().findViewById(R.id.carteBancaireTextView);
		carteBancaireTextView.setTypeface(SIFonts.getLatoRegular(activity));
		carteBancaireTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Card choice re-runs Order with code 1, so the response leads back to the card
				// step with fresh order data.
				typePaiementForFirebase = 1;
				activity.mainLoadingLayout.setVisibility(View.VISIBLE);
				new Order().startTask();
			}
		});

		RelativeLayout googlePayLayout = getView().findViewById(R.id.googlePayLayout1);
		// Stays hidden until isReadyToPay sees a successful readiness check.
		googlePayLayout.setVisibility(View.GONE);
		googlePayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Google Pay choice: Order with code 2 opens the Google Pay sheet once the order
				// exists on the server.
				typePaiementForFirebase = 2;
				activity.mainLoadingLayout.setVisibility(View.VISIBLE);
				new Order().startTask();
			}
		});

		TextView paiementDetail1TextView = getView().findViewById(R.id.paiementDetail1TextView);
		TextView paiementDetail2TextView = getView().findViewById(R.id.paiementDetail2TextView);
		TextView paiementDetail3TextView = getView().findViewById(R.id.paiementDetail3TextView);

		paiementDetail1TextView.setTypeface(SIFonts.getLatoRegular(activity));
		paiementDetail2TextView.setTypeface(SIFonts.getLatoRegular(activity));
		paiementDetail3TextView.setTypeface(SIFonts.getLatoRegular(activity));

		RelativeLayout giropayLayout = getView().findViewById(R.id.giropayLayout);
		giropayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Giropay registers its order through its own task. Its analytics code 4 is set
				// only later, when its confirm button passes validation.
				activity.mainLoadingLayout.setVisibility(View.VISIBLE);
				new OrderGiropay().startTask();
			}
		});
		// Each local method is shown for one stored country code only: DE for giropay, NL for
		// iDEAL and PL for Przelewy24. With no stored country all three stay hidden, and each
		// check re-reads the preference.
		if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null && SIAppPreferences
				.getVariable(activity, SIConstantes.kKeyPays).equals("DE")) {
			giropayLayout.setVisibility(View.VISIBLE);
		} else {
			giropayLayout.setVisibility(View.GONE);
		}

		RelativeLayout idealLayout = getView().findViewById(R.id.idealLayout);
		idealLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// iDEAL has its own order task as well; code 5 is set only once its form is
				// confirmed.
				activity.mainLoadingLayout.setVisibility(View.VISIBLE);
				new OrderIdeal().startTask();
			}
		});
		if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null && SIAppPreferences
				.getVariable(activity, SIConstantes.kKeyPays).equals("NL")) {
			idealLayout.setVisibility(View.VISIBLE);
		} else {
			idealLayout.setVisibility(View.GONE);
		}

		RelativeLayout przelewyLayout = getView().findViewById(R.id.przelewyLayout);
		przelewyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Przelewy24 has no form. Its order task builds the payment method and confirms at
				// once with code 6.
				activity.mainLoadingLayout.setVisibility(View.VISIBLE);
				new OrderPrzelewy().startTask();
			}
		});
		if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null && SIAppPreferences
				.getVariable(activity, SIConstantes.kKeyPays).equals("PL")) {
			przelewyLayout.setVisibility(View.VISIBLE);
		} else {
			przelewyLayout.setVisibility(View.GONE);
		}

		// Typeface.NORMAL is 0, so the ternary in the page below picks Lato-Regular and the text
		// is 14 px black.
		int typeFace = Typeface.NORMAL;
		int size = 14;
		String color = "#000000";

		// Inline page for the waiting view. The font file and waiting.gif are relative names that
		// resolve only through the asset base URL passed to loadDataWithBaseURL.
		String html ="<html><head>"
						+"<style type=\"text/css\">"
						+"@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: "
						+color
						+"; padding:0px;font-size:"
						+size
						+"px;font-family:"
						+(typeFace == 0 ? "Lato-Regular" : "Lato-Bold")
						+"; text-align: justify;} img {border:0px;} strong {font-size:"
						+size
						+"px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">"
						+ "<center><img height=\"150px\" src=\"waiting.gif\" /></center>"
						+"<center>"+getString(R.string.Patientez_nous_travaillons_pour_vous)+"</center>";
		String result =html + "</body></html>";

		// Waiting
		waitWebView = getView().findViewById(R.id.waitWebView);
		waitWebView.loadDataWithBaseURL("file:///android_asset/", result,
				"text/html", "UTF-8", null);
		waitWebView.setFocusable(false);
		waitWebView.setHorizontalScrollBarEnabled(false);
		// Zoom, scroll bars and focus are switched off so the page acts as a static indicator,
		// while JavaScript and the plugin state are enabled.
		waitWebView.getSettings().setSupportZoom(false);
		waitWebView.getSettings().setBuiltInZoomControls(false);
		waitWebView.getSettings().setJavaScriptEnabled(true);
		waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		waitWebView.setVisibility(View.GONE);

		// 1. Create a PaymentsClient instance
		paymentsClient = Wallet.getPaymentsClient(activity,
				new Wallet.WalletOptions.Builder()
						.setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
						.build());

		// The check is asynchronous: the Google Pay row appears later if it succeeds, while the
		// rest of initViews carries on.
		isReadyToPay();

		// Without optional offers the displayed price falls back to zero
		boolean sansOffres = false;

		// Without a product type, the total is the sum of the additional offers' amounts, minus
		// any positive promo, floored at zero. Offers of 4.50 and 3.00 with a 2.00 promo give
		// 5.50; a 9.00 promo would give -1.50, clamped to 0.
		if (activity.currentCommande.getType() == null) {
			// Prestations complémentaires

			prix = 0.0;

			for (JSONObject dico : activity.currentCommande.getAdditionalOffers()) {
				try {
					// An offer without a numeric amount adds nothing, since its JSONException is
					// swallowed.
					prix += dico.getDouble("amount_in_local_currency");
				} catch (JSONException e) {

				}
			}

			if (activity.currentCommande.getPricePromo() > 0) {
				prix -= activity.currentCommande.getPricePromo();
			}

			if (prix < 0) {
				prix = 0;
			}

		} else {
			// optional_offers decides whether the typed price is recomputed. When it is missing,
			// array stays null, sansOffres becomes true and prix keeps its current value here.
			JSONArray array = null;
			try {
				array = activity.currentCommande.getType().getContentDict()
						.getJSONArray("optional_offers");
			} catch (JSONException e1) {

			}

			sansOffres = array == null;

			if (array != null) {

				prix = 0.0;

				// Only catalog options that also appear among the order's additional offers,
				// matched by integer id, are charged, and the amount is the catalog's. Catalog
				// options 7 at 2.00 and 9 at 5.00, with additional offer id 9 selected, add 5.00.
				for (int i = 0; i < array.length(); i++) {

					JSONObject offre = null;

					try {
						offre = (JSONObject) array.get(i);
					} catch (JSONException e) {

					}

					if (offre != null) {

						// The inner loop stops at the first matching id, so each catalog option is
						// charged at most once even if its id repeats among the additional offers.
						for (JSONObject dico : activity.currentCommande
								.getAdditionalOffers()) {

							try {
								int id1 = dico.getInt("id");

								int id2 = offre.getInt("id");

								// A pair where either side lacks an integer id is skipped without
								// adding anything.
								if (id1 != id2) {
									continue;
								}
							} catch (JSONException e) {
								continue;
							}

							try {
								prix += offre.getDouble("amount_in_local_currency");
								break;
							} catch (JSONException e) {

							}
						}
					}
				}

				// The product type's base amount is added after the options. With a base of 12.90,
				// the example above reaches 17.90 before the promo.
				try {
					prix += activity.currentCommande.getType().getContentDict()
							.getDouble("amount_in_local_currency");
				} catch (JSONException e) {

				}

				// A promo counts only when positive: 17.90 - 3.00 = 14.90, and the floor below
				// keeps the result at zero or more.
				if (activity.currentCommande.getPricePromo() > 0) {
					prix -= activity.currentCommande.getPricePromo();
				}

				if (prix < 0) {
					prix = 0;
				}
			}
		}

		// priceFirebase keeps the computed amount even when sansOffres forces the displayed prix
		// to 0 just below.
		priceFirebase = prix;

		if (sansOffres) {
			prix = 0;
		}

		typePaiementForFirebase = 1;
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		// Starts the flow with an order for the card path. The loader stays visible until Order's
		// result arrives.
		new Order().startTask();
	}

	/**
	 * Fills the card step after Order succeeds with code 1: the button label with the amount, the
	 * terms link and the fonts. It then starts GetWallets, whose completion chains into
	 * GetMyWallet to add the wallet rows.
	 */
	public void loadUICarteBancaire() {
		TextView validerTextView = getView().findViewById(R.id.validerTextView);
		validerTextView.setTypeface(SIFonts.getGeoramaBold(activity));

		String symbol = null;

		// The currency symbol comes from the order itself when there is no type, otherwise from
		// the type's content. A JSON error leaves it null.
		if (activity.currentCommande.getType() == null) {
			symbol = activity.currentCommande.getCurrencySymbol();
		} else {
			try {
				symbol = activity.currentCommande.getType().getContentDict()
						.getString("local_currency_symbol");
			} catch (JSONException e) {

			}
		}

		// The amount uses two decimals in the default locale. prix 14.9 with symbol € prints
		// 14.90€, or 14,90€ where the locale writes a decimal comma.
		String text = getString(R.string.JE_COMMANDE) + " "
				+ String.format("%.2f",prix) + symbol;

		validerTextView.setText(text);

		TextView contentTextView = getView().findViewById(R.id.contentTextView);
		contentTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

		TextView content2TextView = getView().findViewById(R.id.content2TextView);
		content2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

		String sourceString = "<u>"
				+ getString(R.string.En_payant_ma_commande) + "</u>";

		content2TextView.setText(Html.fromHtml(sourceString));
		// The underlined terms text opens SICGVUFragment with back set, pushed on top of this
		// screen.
		content2TextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					SICGVUFragment sicgvuFragment = new SICGVUFragment();
					sicgvuFragment.back = true;
					activity.pushFragment(sicgvuFragment, true);
			}
		});

		validerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (blocked) {
					return;
				}
			}
		});

		TextView paiementDetail1TextView = getView().findViewById(R.id.paiementDetailBis1TextView);
		TextView paiementDetail2TextView = getView().findViewById(R.id.paiementDetailBis2TextView);
		TextView paiementDetail3TextView = getView().findViewById(R.id.paiementDetailBis3TextView);

		paiementDetail1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
		paiementDetail2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
		paiementDetail3TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

		// Wallet rows rely on prix already being final here, since both wallet tasks filter on it.
		new GetWallets().startTask();
	}

	/**
	 * Registers activity.currentCommande with the back end and, on success, branches on the amount
	 * and on typePaiementForFirebase. It runs when the screen opens, on the card and Google Pay
	 * choices, and after a wallet is confirmed.
	 */
	public class Order extends SIAsyncTask {

		public SIResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			// Only the response is stored here; all field and view changes wait for onPostExecute.
			resultFlux = SIWebServices.sendOrder(activity,
					activity.currentCommande);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null result and an error flag both take the failure branch at the end.
			if (resultFlux != null && !resultFlux.isError()) {

				try {
					// The secret and the id are read independently, and a missing key leaves the
					// earlier value in place.
					clientSecret = resultFlux.getData().getString(
							"stripe_client_secret");
				} catch (JSONException e) {

				}

				try {
					orderId = resultFlux.getData().getInt("id");
				} catch (JSONException e) {

				}

				// Same price rule as initViews, recomputed from the current order. Type-less
				// orders sum their additional offers; typed orders add matched catalog options to
				// the base price. Both subtract a positive promo and floor at zero.
				if (activity.currentCommande.getType() == null) {
					// Prestations complémentaires

					prix = 0.0;

					for (JSONObject dico : activity.currentCommande
							.getAdditionalOffers()) {
						try {
							prix += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}
					}

					if (activity.currentCommande.getPricePromo() > 0) {
						prix -= activity.currentCommande.getPricePromo();
					}

					if (prix < 0) {
						prix = 0;
					}

				} else {
					// Autres prestations

					JSONArray array = null;

					try {
						array = activity.currentCommande.getType()
								.getContentDict()
								.getJSONArray("optional_offers");
					} catch (JSONException e1) {

					}

					// A type without optional_offers leaves prix untouched here; unlike initViews,
					// nothing forces it to zero in this task.
					if (array != null) {

						prix = 0.0;

						for (int i = 0; i < array.length(); i++) {

							JSONObject offre = null;

							try {
								offre = (JSONObject) array.get(i);
							} catch (JSONException e) {

							}

							if (offre != null) {

								for (JSONObject dico : activity.currentCommande
										.getAdditionalOffers()) {

									try {
										int id1 = dico.getInt("id");

										int id2 = offre.getInt("id");

										if (id1 != id2) {
											continue;
										}
									} catch (JSONException e) {
										continue;
									}

									try {
										prix += offre
												.getDouble("amount_in_local_currency");
										break;
									} catch (JSONException e) {

									}
								}
							}
						}

						try {
							prix += activity
									.currentCommande
									.getType()
									.getContentDict()
									.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						if (activity.currentCommande.getPricePromo() > 0) {
							prix -= activity.currentCommande.getPricePromo();
						}

						if (prix < 0) {
							prix = 0;
						}
					}
				}

				// priceFirebase follows the recomputed prix, and this is the value paymentOK later
				// reports.
				priceFirebase = prix;

				// A zero amount leaves nothing to charge. The order is confirmed to the user,
				// tracked as free and followed by the history screen, and every payment method is
				// skipped.
				if (prix == 0) {

					String currency = null;

					// The currency code follows the same source rule as the symbol: the order's
					// field without a type, the type's local_currency otherwise.
					if (activity.currentCommande.getType() == null) {
						currency = activity.currentCommande.getCurrency();
					} else {
						try {
							currency = activity.currentCommande.getType()
									.getContentDict().getString("local_currency");
						} catch (JSONException e) {

						}
					}

					Bundle params = new Bundle();
					params.putDouble(FirebaseAnalytics.Param.VALUE, 0.0);
					params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
					params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, ""
							+ orderId);

					// Two passes build the items: the first counts the additional offers, plus one
					// for the type, to size the array, and the second fills it. Two offers and a
					// type give length 3, with slots 0 and 1 for options and slot 2 for the
					// product.
					int gIdx = 0;

					if (activity.currentCommande.getAdditionalOffers() != null) {
						for (JSONObject dico : activity.currentCommande
								.getAdditionalOffers()) {
							gIdx++;
						}
					}

					if (activity.currentCommande.getType() != null) {
						gIdx++;
					}

					Bundle[] bundles = new Bundle[gIdx];

					gIdx = 0;

					if (activity.currentCommande.getAdditionalOffers() != null) {
						for (JSONObject dico : activity.currentCommande
								.getAdditionalOffers()) {
							// An offer without an integer id leaves gIdx unchanged, so the next
							// bundle reuses that slot and the last slot stays null.
							try {
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
										"option_" + dico.getInt("id"));
								bundles[gIdx] = bundle;
								gIdx++;
							} catch (JSONException e) {

							}
						}
					}

					if (activity.currentCommande.getType() != null) {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_"
								+ activity.currentCommande.getType().getIdType());
						bundles[gIdx] = bundle;
					}

					params.putParcelableArray("items", bundles);

					// Adjust revenue event with 0.0 in the order currency.
					AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
					event.setRevenue(0.0, currency);
					Adjust.trackEvent(event);

					Bundle params2 = new Bundle();
					params2.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

					AppEventsLogger logger = AppEventsLogger.newLogger(activity);

					// Facebook app event named free, with value 0.0 and the currency and content
					// tags set just above.
					logger.logEvent("free", 0.0, params2);

					// Both loaders are hidden before the dialog so the confirmation message is
					// readable.
					activity.mainLoadingLayout.setVisibility(View.GONE);
					waitWebView.setVisibility(View.GONE);

					new AlertDialog.Builder(activity)
					.setMessage(getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Calls AppRate.app_launched with the package name, then
									// pushes the order history.
									AppRate.app_launched(activity, activity.getPackageName());

									SIHistoriqueFragment historiqueFragment = new SIHistoriqueFragment();
									activity.pushFragment(historiqueFragment, true);
								}
							}).show();

					// Returns so that none of the payment method branches below run for a free
					// order.
					return;
				}

				activity.mainLoadingLayout.setVisibility(View.GONE);

				// Dispatch on the method chosen before Order started: 1 shows the card step, 2
				// opens Google Pay and 3 debits the selected wallet. Any other code only hides the
				// loader.
				if (typePaiementForFirebase == 1) {

					firstEtapeLayout.setVisibility(View.GONE);

					LinearLayout contentLayout = getView().findViewById(R.id.contentLayout);
					contentLayout.setVisibility(View.VISIBLE);

					cardEtapeLayout.setVisibility(View.VISIBLE);

					loadUICarteBancaire();
				} else if (typePaiementForFirebase == 2) {

					// Registers this fragment on the activity before the Google Pay sheet is
					// resolved against that activity with LOAD_PAYMENT_DATA_REQUEST_CODE.
					activity.paiementFragment = SIPaiementFragment.this;
					activity.mainLoadingLayout.setVisibility(View.VISIBLE);

					typePaiementForFirebase = 2;
					CardInputWidget widget = (CardInputWidget) getView().findViewById(
							R.id.card_input_widget);
					final InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard first, using the card widget's window token.
					imm.hideSoftInputFromWindow(widget.getWindowToken(), 0);

					forGooglePlay = true;

					Handler mHandler = new Handler();
					// Handler() binds to the calling thread's Looper, and the sheet opens 2000 ms
					// later. The loader stays visible meanwhile, and googlePayCancelled hides it
					// if the user backs out.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The request carries prix as the final total in the order currency,
							// so prix must already be recomputed above.
							Task<PaymentData> task = paymentsClient.loadPaymentData(
									createPaymentDataRequest());
							AutoResolveHelper.resolveTask(task, activity, SIMainActivity.LOAD_PAYMENT_DATA_REQUEST_CODE);
						}
					}, 2000);
				} else if (typePaiementForFirebase == 3) {

					activity.mainLoadingLayout.setVisibility(View.VISIBLE);

					typePaiementForFirebase = 3;

					// Uses the wallet set by the row's confirmation dialog; the debit charges the
					// orderId stored just above.
					DebitPorteMonnaie task = new DebitPorteMonnaie();
					task.walletId = currentWallet.getWalletId();
					task.startTask();
				}


			} else {

				// On failure, the dialog's OK wipes the stored client identity, address, phone and
				// both tokens, rebuilds the menu and calls back twice.
				waitWebView.setVisibility(View.GONE);

			activity.mainLoadingLayout.setVisibility(View.GONE);

				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.error_message))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
																			int which) {
											SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientId, null);
											SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientEmail, null);
											SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientNom, null);
											SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientPrenom, null);
									SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientAdresse, null);
									SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientCodePostal, null);
									SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientVille, null);
									SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientPays, null);
									SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyClientTelephone, null);
									SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyToken, null);
									SIAppPreferences.saveVariable(activity,
												SIConstantes.kKeyRefreshToken, null);

									// The menu is rebuilt after the preferences are cleared, so it
									// reads the emptied values.
									activity.loadMenu();

									activity.back(true);
									activity.back(true);
									}
								}).show();
			}
		}
	}

	/**
	 * Marks a confirmation as pending and registers this fragment on the activity. It then asks
	 * Stripe to confirm the PaymentIntent with this fragment as host, and Stripe may open an
	 * authentication screen.
	 */
	public void confirmPayment(ConfirmPaymentIntentParams params) {
		toAuthenticate = true;

		activity.paiementFragment = SIPaiementFragment.this;
		stripe.confirmPayment(SIPaiementFragment.this, params);
	}

	/**
	 * Pairs paymentMethodCreateParams, set by onGooglePayResult, with the order's clientSecret and
	 * hands them to confirmPayment. The background step does no work, so confirmation starts as
	 * soon as the task completes.
	 */
	public class Confirm extends SIAsyncTask {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {

			final ConfirmPaymentIntentParams confirmPaymentIntentParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
							paymentMethodCreateParams, clientSecret);

			confirmPayment(confirmPaymentIntentParams);
		}
	}

	/**
	 * The background step does no work. Completion only registers this fragment on the activity
	 * and sets toAuthenticate; the giropay params are left in paymentMethodCreateParams.
	 */
	public class ConfirmGiropay extends SIAsyncTask {

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			activity.paiementFragment = SIPaiementFragment.this;
			toAuthenticate = true;
		}
	}

	/**
	 * Same as ConfirmGiropay, for the iDEAL params built by the iDEAL form.
	 */
	public class ConfirmIdeal extends SIAsyncTask {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			activity.paiementFragment = SIPaiementFragment.this;
			toAuthenticate = true;
		}
	}

	/**
	 * Same as ConfirmGiropay, for the Przelewy24 params built in OrderPrzelewy.
	 */
	public class ConfirmPrzelewy extends SIAsyncTask {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			activity.paiementFragment = SIPaiementFragment.this;
			toAuthenticate = true;
		}
	}

	/**
	 * Success end point. It unregisters this fragment, bumps the paid-order counter, logs the
	 * purchase under the current method code and shows SICongratulationsFragment.
	 */
	public void paymentOK() {

		activity.paiementFragment = null;

		String currency = null;

		// Currency source rule: the order's field without a type, the type's local_currency
		// otherwise; a JSON error leaves it null.
		if (activity.currentCommande.getType() == null) {
			currency = activity.currentCommande.getCurrency();
		} else {
			try {
				currency = activity.currentCommande.getType().getContentDict()
						.getString("local_currency");
			} catch (JSONException e) {

			}
		}

		SIAppPreferences app = new SIAppPreferences(activity);

		// The counter is stored as a string, and an absent key means 0, so the first paid order
		// stores 1. A stored value that is not an integer makes parseInt throw
		// NumberFormatException.
		int repeat = app.getVariable("nb_commandes_paid") != null ? Integer
				.parseInt(app.getVariable("nb_commandes_paid")) : 0;

		repeat++;

		app.saveVariable("nb_commandes_paid", "" + repeat);

		// The six branches below build the same payload and differ only in the code that selects
		// them. A code outside 1 to 6 logs nothing, but the congratulations screen still follows.
		if (typePaiementForFirebase == 1) {
			Bundle params = new Bundle();
			params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
			params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
			params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
			params.putString("repeat", "" + repeat);

			// Two passes again: count the offers plus one for the type to size the array, then
			// fill it in the same order.
			int gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {
					gIdx++;
				}
			}

			if (activity.currentCommande.getType() != null) {
				gIdx++;
			}

			Bundle[] bundles = new Bundle[gIdx];

			gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {

					try {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
								"option_" + dico.getInt("id"));
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
								"" + dico.getInt("id"));

						// An item's price defaults to 0 when the offer has no amount, and is
						// stored as a string, so 4.5 becomes "4.5".
						double price = 0;

						try {
							price += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
						bundle.putString(FirebaseAnalytics.Param.CURRENCY,
								currency);
						bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
						bundles[gIdx] = bundle;
						// An offer whose id cannot be read leaves gIdx unchanged, so its slot is
						// reused and the final slot stays null.
						gIdx++;
					} catch (JSONException e) {

					}
				}
			}

			if (activity.currentCommande.getType() != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_"
						+ activity.currentCommande.getType().getIdType());
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ""
						+ activity.currentCommande.getType().getIdType());

				// The product line uses the type's base amount, not prix, so item prices ignore
				// the promo. A base of 12.90 with a 3.00 promo is still listed as 12.9.
				double price = 0;

				try {
					price += activity.currentCommande.getType().getContentDict()
							.getDouble("amount_in_local_currency");
				} catch (JSONException e) {

				}

				bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
				bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
				bundles[gIdx] = bundle;
			}

			// The purchase event gets its items array, and its value field is priceFirebase, which
			// does include the promo.
			params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

			activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE,
					params);

			// Adjust receives the same revenue as the Firebase value field.
			AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
			event.setRevenue(priceFirebase, currency);
			Adjust.trackEvent(event);

			Bundle params2 = new Bundle();
			params2.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

			AppEventsLogger logger = AppEventsLogger.newLogger(activity);

			// The Facebook event name depends on the amount: paiement for a positive
			// priceFirebase, free for zero.
			if (priceFirebase > 0) {
				logger.logEvent("paiement", priceFirebase, params2);
			} else {
				logger.logEvent("free", priceFirebase, params2);
			}
		} else if (typePaiementForFirebase == 2) {
			// Google Pay purchase, same payload as the card branch.
			Bundle params = new Bundle();
			params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
			params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
			params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
			params.putString("repeat", "" + repeat);

			int gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {
					gIdx++;
				}
			}

			if (activity.currentCommande.getType() != null) {
				gIdx++;
			}

			Bundle[] bundles = new Bundle[gIdx];

			gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {

					try {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
								"option_" + dico.getInt("id"));
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
								"" + dico.getInt("id"));

						double price = 0;

						try {
							price += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
						bundle.putString(FirebaseAnalytics.Param.CURRENCY,
								currency);
						bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
						bundles[gIdx] = bundle;
						gIdx++;
					} catch (JSONException e) {

					}
				}
			}

			if (activity.currentCommande.getType() != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_"
						+ activity.currentCommande.getType().getIdType());
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ""
						+ activity.currentCommande.getType().getIdType());

				double price = 0;

				try {
					price += activity.currentCommande.getType().getContentDict()
							.getDouble("amount_in_local_currency");
				} catch (JSONException e) {

				}

				bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
				bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
				bundles[gIdx] = bundle;
			}

			params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

			activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE,
					params);

			AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
			event.setRevenue(priceFirebase, currency);
			Adjust.trackEvent(event);

			Bundle params2 = new Bundle();
			params2.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

			AppEventsLogger logger = AppEventsLogger.newLogger(activity);

			if (priceFirebase > 0) {
				logger.logEvent("paiement", priceFirebase, params2);
			} else {
				logger.logEvent("free", priceFirebase, params2);
			}
		} else if (typePaiementForFirebase == 3) {
			// Wallet purchase, same payload. The amount was already debited by DebitPorteMonnaie
			// before this call.
			Bundle params = new Bundle();
			params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
			params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
			params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
			params.putString("repeat", "" + repeat);

			int gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {
					gIdx++;
				}
			}

			if (activity.currentCommande.getType() != null) {
				gIdx++;
			}

			Bundle[] bundles = new Bundle[gIdx];

			gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {

					try {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
								"option_" + dico.getInt("id"));
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
								"" + dico.getInt("id"));

						double price = 0;

						try {
							price += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
						bundle.putString(FirebaseAnalytics.Param.CURRENCY,
								currency);
						bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
						bundles[gIdx] = bundle;
						gIdx++;
					} catch (JSONException e) {

					}
				}
			}

			if (activity.currentCommande.getType() != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_"
						+ activity.currentCommande.getType().getIdType());
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ""
						+ activity.currentCommande.getType().getIdType());

				double price = 0;

				try {
					price += activity.currentCommande.getType().getContentDict()
							.getDouble("amount_in_local_currency");
				} catch (JSONException e) {

				}

				bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
				bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
				bundles[gIdx] = bundle;
			}

			params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

			activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE,
					params);

			AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
			event.setRevenue(priceFirebase, currency);
			Adjust.trackEvent(event);

			Bundle params2 = new Bundle();
			params2.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

			AppEventsLogger logger = AppEventsLogger.newLogger(activity);

			if (priceFirebase > 0) {
				logger.logEvent("paiement", priceFirebase, params2);
			} else {
				logger.logEvent("free", priceFirebase, params2);
			}
		} else if (typePaiementForFirebase == 4) {
			// Giropay purchase, same payload; code 4 is set by the giropay confirm button.
			Bundle params = new Bundle();
			params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
			params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
			params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
			params.putString("repeat", "" + repeat);

			int gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {
					gIdx++;
				}
			}

			if (activity.currentCommande.getType() != null) {
				gIdx++;
			}

			Bundle[] bundles = new Bundle[gIdx];

			gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {

					try {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
								"option_" + dico.getInt("id"));
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
								"" + dico.getInt("id"));

						double price = 0;

						try {
							price += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
						bundle.putString(FirebaseAnalytics.Param.CURRENCY,
								currency);
						bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
						bundles[gIdx] = bundle;
						gIdx++;
					} catch (JSONException e) {

					}
				}
			}

			if (activity.currentCommande.getType() != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_"
						+ activity.currentCommande.getType().getIdType());
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ""
						+ activity.currentCommande.getType().getIdType());

				double price = 0;

				try {
					price += activity.currentCommande.getType().getContentDict()
							.getDouble("amount_in_local_currency");
				} catch (JSONException e) {

				}

				bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
				bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
				bundles[gIdx] = bundle;
			}

			params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

			activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE,
					params);

			AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
			event.setRevenue(priceFirebase, currency);
			Adjust.trackEvent(event);

			Bundle params2 = new Bundle();
			params2.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

			AppEventsLogger logger = AppEventsLogger.newLogger(activity);

			if (priceFirebase > 0) {
				logger.logEvent("paiement", priceFirebase, params2);
			} else {
				logger.logEvent("free", priceFirebase, params2);
			}
		} else if (typePaiementForFirebase == 5) {
			// iDEAL purchase, same payload; code 5 is set by the iDEAL confirm button.
			Bundle params = new Bundle();
			params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
			params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
			params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
			params.putString("repeat", "" + repeat);

			int gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {
					gIdx++;
				}
			}

			if (activity.currentCommande.getType() != null) {
				gIdx++;
			}

			Bundle[] bundles = new Bundle[gIdx];

			gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {

					try {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
								"option_" + dico.getInt("id"));
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
								"" + dico.getInt("id"));

						double price = 0;

						try {
							price += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
						bundle.putString(FirebaseAnalytics.Param.CURRENCY,
								currency);
						bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
						bundles[gIdx] = bundle;
						gIdx++;
					} catch (JSONException e) {

					}
				}
			}

			if (activity.currentCommande.getType() != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_"
						+ activity.currentCommande.getType().getIdType());
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ""
						+ activity.currentCommande.getType().getIdType());

				double price = 0;

				try {
					price += activity.currentCommande.getType().getContentDict()
							.getDouble("amount_in_local_currency");
				} catch (JSONException e) {

				}

				bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
				bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
				bundles[gIdx] = bundle;
			}

			params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

			activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE,
					params);

			AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
			event.setRevenue(priceFirebase, currency);
			Adjust.trackEvent(event);

			Bundle params2 = new Bundle();
			params2.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

			AppEventsLogger logger = AppEventsLogger.newLogger(activity);

			if (priceFirebase > 0) {
				logger.logEvent("paiement", priceFirebase, params2);
			} else {
				logger.logEvent("free", priceFirebase, params2);
			}
		} else if (typePaiementForFirebase == 6) {
			// Przelewy24 purchase, same payload; code 6 is set in OrderPrzelewy.
			Bundle params = new Bundle();
			params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
			params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
			params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
			params.putString("repeat", "" + repeat);

			int gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {
					gIdx++;
				}
			}

			if (activity.currentCommande.getType() != null) {
				gIdx++;
			}

			Bundle[] bundles = new Bundle[gIdx];

			gIdx = 0;

			if (activity.currentCommande.getAdditionalOffers() != null) {
				for (JSONObject dico : activity.currentCommande
						.getAdditionalOffers()) {

					try {
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
								"option_" + dico.getInt("id"));
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
								"" + dico.getInt("id"));

						double price = 0;

						try {
							price += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
						bundle.putString(FirebaseAnalytics.Param.CURRENCY,
								currency);
						bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
						bundles[gIdx] = bundle;
						gIdx++;
					} catch (JSONException e) {

					}
				}
			}

			if (activity.currentCommande.getType() != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_"
						+ activity.currentCommande.getType().getIdType());
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ""
						+ activity.currentCommande.getType().getIdType());

				double price = 0;

				try {
					price += activity.currentCommande.getType().getContentDict()
							.getDouble("amount_in_local_currency");
				} catch (JSONException e) {

				}

				bundle.putString(FirebaseAnalytics.Param.PRICE, "" + price);
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
				bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");
				bundles[gIdx] = bundle;
			}

			params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

			activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE,
					params);

			AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
			event.setRevenue(priceFirebase, currency);
			Adjust.trackEvent(event);

			Bundle params2 = new Bundle();
			params2.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			params2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

			AppEventsLogger logger = AppEventsLogger.newLogger(activity);

			if (priceFirebase > 0) {
				logger.logEvent("paiement", priceFirebase, params2);
			} else {
				logger.logEvent("free", priceFirebase, params2);
			}
		}

		SICongratulationsFragment sicongratulationsFragment = new SICongratulationsFragment();
		// Opened with setFragment and false, whereas the terms and history screens are opened with
		// pushFragment.
		activity.setFragment(sicongratulationsFragment, false);
	}

	/**
	 * Failure end point for a confirmation. It unregisters this fragment, hides the loader and
	 * shows the bank error; dismissing the dialog clears blocked so the confirm buttons respond
	 * again.
	 */
	public void paymentKO() {

		activity.paiementFragment = null;

		activity.mainLoadingLayout.setVisibility(View.GONE);

		new AlertDialog.Builder(activity)
				.setMessage(getString(R.string.error_bank))
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								blocked = false;
							}
						}).show();
	}

	public void authenticatePayment() {
	}

	/**
	 * Fetches wallets shared with the user and keeps those that can cover prix. On success or
	 * failure it then starts GetMyWallet, so the wallet rows are always built.
	 */
	public class GetWallets extends SIAsyncTask {

		public SIResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = SIWebServices.getWallets(activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (resultFlux != null && !resultFlux.isError()) {

				JSONArray array = null;

				try {
					// When the credit array is missing, arrayOfWallets below stays an empty list.
					array = resultFlux.getData().getJSONArray("credit");
				} catch (JSONException e1) {

				}

				arrayOfWallets = new ArrayList<SIWallet>();

				if (array != null) {

					// A get that throws, including an index outside the array, leaves dico null
					// and adds nothing.
					for (int i = 0; i <= array.length(); i++) {

						JSONObject dico = null;

						try {
							dico = (JSONObject) array.get(i);
						} catch (JSONException e) {

						}

						if (dico != null) {
							SIWallet wallet = new SIWallet();

							try {
								wallet.setCredit(dico.getDouble("amount_in_local_currency"));
							} catch (JSONException e) {

							}

							try {
								wallet.setCurrency(dico.getString("local_currency_symbol"));
							} catch (JSONException e) {

							}

							try {
								wallet.setWalletId(dico.getInt("id"));
							} catch (JSONException e) {

							}

							try {
								wallet.setEmail(dico.getJSONObject("owner").getString("email"));
							} catch (JSONException e) {

							}

							// Same filter as the field rule: credit 20.00 against prix 14.90 is
							// kept, credit 10.00 is dropped.
							if (wallet.getCredit() >= prix) {
								arrayOfWallets.add(wallet);
							}
						}
					}
				}
			} else {
				// Failure shows a plain error and falls through to GetMyWallet with arrayOfWallets
				// unchanged, which is null on a first run.
				waitWebView.setVisibility(View.GONE);
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.error_message))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}

			new GetMyWallet().startTask();
		}
	}

	/**
	 * Fetches the user's own wallet, then renders the wallet list: the own wallet first, if it can
	 * cover prix, followed by each filtered shared wallet. It ends the card step's loading, so it
	 * hides both loaders first.
	 */
	public class GetMyWallet extends SIAsyncTask {

		public SIResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {

			resultFlux = SIWebServices.getWallet(activity);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			waitWebView.setVisibility(View.GONE);

			if (resultFlux != null && !resultFlux.isError()) {

				JSONObject dico = null;

				try {
					// A response without a wallet object leaves myWallet as it was, so no row is
					// built from this response.
					dico = resultFlux.getData().getJSONObject("wallet");
				} catch (JSONException e) {

				}

				if (dico != null) {
					myWallet = new SIWallet();

					try {
						myWallet.setCredit(dico.getDouble("amount_in_local_currency"));
					} catch (JSONException e) {

					}

					try {
						myWallet.setCurrency(dico.getString("local_currency_symbol"));
					} catch (JSONException e) {

					}

					try {
						myWallet.setWalletId(dico.getInt("id"));
					} catch (JSONException e) {

					}

					try {
						myWallet.setEmail(dico.getJSONObject("owner").getString("email"));
					} catch (JSONException e) {

					}

					// The own wallet is dropped when it cannot pay prix, for example credit 10.00
					// against 14.90.
					if (myWallet.getCredit() < prix) {
						myWallet = null;
					}
				}

			} else {
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.error_message))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}

			final LinearLayout listWalletLayout = contentFirstLayout;

			final TextView messageTextView = getView().findViewById(R.id.contentPorteMonnaieTextView);
			messageTextView.setTypeface(SIFonts.getLatoRegular(activity));

			// found is true when at least one row will be built, from either the shared list or
			// the own wallet.
			boolean found = false;

			if (arrayOfWallets != null && arrayOfWallets.size() > 0) {
				found = true;
			}

			if (myWallet != null && myWallet != null
					&& myWallet.getCredit() >= prix) {
				found = true;
			}

			String symbol = null;

			if (activity.currentCommande.getType() == null) {
				symbol = activity.currentCommande.getCurrencySymbol();
			} else {
				try {
					symbol = activity.currentCommande.getType().getContentDict()
							.getString("local_currency_symbol");
				} catch (JSONException e) {

				}
			}

			// With no usable wallet, messageTextView keeps its layout visibility and no rows are
			// added.
			if (found) {
				messageTextView.setVisibility(View.VISIBLE);

				if (myWallet != null && myWallet != null
						&& myWallet.getCredit() >= prix) {

					LinearLayout view = (LinearLayout) activity.mInflater.inflate(
							R.layout.row_wallet, listWalletLayout, false);

					TextView walletTextView = view
							.findViewById(R.id.walletTextView);
					walletTextView.setTypeface(SIFonts.getLatoRegular(activity));
					// Row text is a label, then the balance to two decimals with the wallet's own
					// symbol, such as 20.00 €.
					String text = getString(R.string.Votre_porte_monnaie)
							+ "\n"
							+ getString(R.string.Solde_)
							+ " "
							+ String.format("%.2f",
									myWallet.getCredit())
							+ " " + myWallet.getCurrency();

					walletTextView.setText(text);

					TextView walletButtonTextView = view
							.findViewById(R.id.walletButtonTextView);
					walletButtonTextView
							.setTypeface(SIFonts.getLatoRegular(activity));
					// The button shows the order amount and the order's symbol, which may differ
					// from the wallet symbol above.
					text = getString(R.string.ACHETER_POUR)
							+ " "
							+ String.format("%.2f",prix)
							+ " " + symbol;
					walletButtonTextView.setText(text);

					walletButtonTextView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									// Confirmation dialog: OUI sets code 3 and currentWallet, then
									// re-runs Order so a fresh order exists before
									// DebitPorteMonnaie charges the wallet. NON just closes it.
									new AlertDialog.Builder(activity)
											.setPositiveButton(R.string.OUI,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {

															typePaiementForFirebase = 3;

															activity.mainLoadingLayout
																	.setVisibility(View.VISIBLE);

															currentWallet = myWallet;

															new Order().startTask();
														}
													})
											.setNegativeButton(R.string.NON,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,
																int which) {

														}
													})
											.setMessage(
													getString(R.string.Souhaitez_vous_utiliser_votre_porte_monnaie_pour_payer_))
											.create().show();

								}
							});

					// Each row is inflated without attaching and added here, so rows appear in
					// creation order.
					listWalletLayout.addView(view);
				}

				// Shared wallets follow the own wallet, in the order the server listed them.
				if (arrayOfWallets != null) {
					for (SIWallet currentWallet1 : arrayOfWallets) {

						LinearLayout view = (LinearLayout) activity.mInflater.inflate(
								R.layout.row_wallet, listWalletLayout, false);

						TextView walletTextView = view
								.findViewById(R.id.walletTextView);
						walletTextView.setTypeface(SIFonts.getLatoRegular(activity));
						String text = getString(R.string.Porte_monnaie_de)
								+ " "
								+ currentWallet1.getEmail()
								+ "\n"
								+ getString(R.string.Solde_)
								+ " "
								+ String.format("%.2f",
										currentWallet1.getCredit())
								+ " " + currentWallet1.getCurrency();
						walletTextView.setText(text);

						TextView walletButtonTextView = view
								.findViewById(R.id.walletButtonTextView);
						walletButtonTextView
								.setTypeface(SIFonts.getLatoRegular(activity));
						text = getString(R.string.ACHETER_POUR)
								+ " "
								+ String.format("%.2f",prix)
								+ " " + symbol;
						walletButtonTextView.setText(text);

						walletButtonTextView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Captures this row's wallet for the dialog callback; the
										// local name shadows the myWallet field.
										final SIWallet myWallet = currentWallet1;

										// The message embeds the owner's email through the format
										// string, so the user sees whose wallet will be charged.
										new AlertDialog.Builder(activity)
												.setPositiveButton(R.string.OUI,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {

																typePaiementForFirebase = 3;

																activity.mainLoadingLayout
																		.setVisibility(View.VISIBLE);

																// Each row's callback selects its own wallet, so the
																// debit uses the row that was tapped.
																currentWallet = myWallet;

																new Order().startTask();
															}
														})
												.setNegativeButton(R.string.NON,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,
																								int which) {

															}
														})
												.setMessage(
														String.format(
																getString(R.string.Souhaitez_vous_utiliser_le_porte_monnaie_de_),
																currentWallet1.getEmail()))
												.create().show();

									}
								});

						listWalletLayout.addView(view);
					}
				}
			}
		}
	}

	/**
	 * Charges wallet walletId for orderId. The caller sets walletId, and the preceding Order must
	 * have stored orderId, both before startTask.
	 */
	public class DebitPorteMonnaie extends SIAsyncTask {

		public int walletId;

		public SIResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {

			resultFlux = SIWebServices.achatPorteMonnaie(activity, walletId,
					orderId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.mainLoadingLayout.setVisibility(View.GONE);

			if (resultFlux != null && !resultFlux.isError()) {
				// Only a successful debit reaches paymentOK and its analytics; the loader is
				// already hidden either way.
				paymentOK();
			} else {
				// Both error paths show the same generic message, whether or not the result
				// carries a positive code.
				if (resultFlux != null && resultFlux.getCode() > 0) {
					new AlertDialog.Builder(activity)
							.setMessage(activity.getString(R.string.error_message))
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {

										}
									}).show();
				} else {
					new AlertDialog.Builder(activity)
							.setMessage(activity.getString(R.string.error_message))
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			}
		}
	}

	/**
	 * Registers the order for iDEAL, recomputes prix as Order does, and swaps the method picker
	 * for the iDEAL form. The form's button builds the iDEAL payment method and starts
	 * ConfirmIdeal; a zero amount gets no special branch here.
	 */
	public class OrderIdeal extends SIAsyncTask {

		public SIResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {

			resultFlux = SIWebServices.sendOrderIdeal(activity, activity.currentCommande);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (resultFlux != null && !resultFlux.isError()) {

				try {
					// Stores the secret and id that the later confirmation pairs with the iDEAL
					// params.
					clientSecret = resultFlux.getData().getString("stripe_client_secret");
				} catch (JSONException e) {

				}

				try {
					orderId = resultFlux.getData().getInt("id");
				} catch (JSONException e) {

				}

				// Same price computation as Order: summed offers without a type, or matched
				// options plus base price with one, then minus a positive promo and floored at
				// zero.
				if (activity.currentCommande.getType() == null) {
					// Prestations complémentaires

					prix = 0.0;

					for (JSONObject dico : activity.currentCommande
							.getAdditionalOffers()) {
						try {
							prix += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}
					}

					if (activity.currentCommande.getPricePromo() > 0) {
						prix -= activity.currentCommande.getPricePromo();
					}

					if (prix < 0) {
						prix = 0;
					}

				} else {
					// Autres prestations

					JSONArray array = null;

					try {
						array = activity.currentCommande.getType()
								.getContentDict()
								.getJSONArray("optional_offers");
					} catch (JSONException e1) {

					}

					if (array != null) {

						prix = 0.0;

						for (int i = 0; i < array.length(); i++) {

							JSONObject offre = null;

							try {
								offre = (JSONObject) array.get(i);
							} catch (JSONException e) {

							}

							if (offre != null) {

								for (JSONObject dico : activity.currentCommande
										.getAdditionalOffers()) {

									try {
										int id1 = dico.getInt("id");

										int id2 = offre.getInt("id");

										if (id1 != id2) {
											continue;
										}
									} catch (JSONException e) {
										continue;
									}

									try {
										prix += offre
												.getDouble("amount_in_local_currency");
										break;
									} catch (JSONException e) {

									}
								}
							}
						}

						try {
							prix += activity
									.currentCommande
									.getType()
									.getContentDict()
									.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						if (activity.currentCommande.getPricePromo() > 0) {
							prix -= activity.currentCommande.getPricePromo();
						}

						if (prix < 0) {
							prix = 0;
						}
					}
				}

				// priceFirebase is fixed here, before the user fills the form, and paymentOK
				// reports it.
				priceFirebase = prix;

				activity.mainLoadingLayout.setVisibility(View.GONE);

				firstEtapeLayout.setVisibility(View.GONE);

				RelativeLayout content3Layout = getView().findViewById(R.id.idealEtapeLayout);
				content3Layout.setVisibility(View.VISIBLE);

				TextView nomTextView = getView().findViewById(R.id.nomIdealTextView);
				nomTextView.setTypeface(SIFonts.getLatoBold(activity));

				TextView nomValeurTextView = getView().findViewById(R.id.nomIdealBanqueTextView);
				nomValeurTextView.setTypeface(SIFonts.getLatoBold(activity));

				final EditText banqueValueTextView = getView().findViewById(R.id.nomIdealBanqueValueTextView);
				banqueValueTextView.setTypeface(SIFonts.getLatoRegular(activity));
				// Removing the key listener makes the field read-only, so taps open the bank list
				// instead of the keyboard.
				banqueValueTextView.setKeyListener(null);
				banqueValueTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);

						builder.setTitle(getString(R.string.Nom_de_votre_banque));

						// add a list
						ArrayList<String> objects = new ArrayList<String>();

						// The dialog items mirror arrayOfBanques index by index, so the chosen
						// index selects the matching bank entry.
						String[] animals = new String[arrayOfBanques.size()];

						int idx = 0;
						for (SIBanqueIdeal promo : arrayOfBanques) {
							animals[idx] = promo.getNomBanque();
							idx++;
						}

						builder.setItems(animals, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
																int which) {

								banqueValueTextView.setText(arrayOfBanques.get(which)
										.getNomBanque());

								// Both the shown name and currentBanque come from the same list
								// entry, so they stay in step.
								currentBanque = arrayOfBanques.get(which);
							}
						});

						builder.create().show();
					}
				});

				nomIdealEditText = getView().findViewById(R.id.nomIdealEditText);
				nomIdealEditText.setTypeface(SIFonts.getLatoRegular(activity));
				// Prefilled from the stored client name. It may be empty, and the button then
				// rejects it.
				nomIdealEditText.setText(SIAppPreferences.getVariable(activity,
						SIConstantes.kKeyClientNom));

				TextView content4TextView = getView().findViewById(R.id.content4TextView);
				content4TextView
						.setTypeface(SIFonts.getLatoRegular(activity));

				String sourceString = "<u>"
						+ getString(R.string.En_payant_ma_commande)
						+ "</u>";

				content4TextView.setText(Html.fromHtml(sourceString));
				content4TextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							SICGVUFragment sicgvuFragment = new SICGVUFragment();
							sicgvuFragment.back = true;
							activity.pushFragment(sicgvuFragment, true);
					}
				});

				TextView validerTextView = getView().findViewById(R.id.validerIdealTextView);
				validerTextView.setTypeface(SIFonts.getLatoRegular(activity));

				String symbol = null;

				if (activity.currentCommande.getType() == null) {
					symbol = activity.currentCommande.getCurrencySymbol();
				} else {
					try {
						symbol = activity.currentCommande.getType()
								.getContentDict()
								.getString("local_currency_symbol");
					} catch (JSONException e) {

					}
				}

				// The label comes from a format resource, with the amount to two decimals and the
				// currency symbol.
				String text = getString(R.string.Acheter_pour_,
						String.format("%.2f", prix), symbol);

				validerTextView.setText(text);
				validerTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (blocked) {
							return;
						}

						// Validation order: name first, then bank. Each failure shows its own
						// message and stops before any loader or payment step.
						if (nomIdealEditText.getText().toString().length() == 0) {
							new AlertDialog.Builder(activity)
									.setMessage(
											getString(R.string.Vous_devez_renseigner_votre_nom))
									.setPositiveButton(R.string.OK,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
																						int which) {

												}
											}).show();
							return;
						}

						if (currentBanque == null) {
							new AlertDialog.Builder(activity)
									.setMessage(
											getString(R.string.Vous_devez_renseigner_le_nom_de_votre_banque))
									.setPositiveButton(R.string.OK,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
																						int which) {

												}
											}).show();
							return;
						}

						activity.mainLoadingLayout.setVisibility(View.VISIBLE);

						// Code 5 is set only after validation passes, so paymentOK runs the iDEAL
						// branch.
						typePaiementForFirebase = 5;

						// Prefill the data
						PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder()
								.setName(nomIdealEditText.getText().toString()).build();

						// iDEAL payment method built from the chosen bank identifier, with the
						// entered holder name as billing name.
						paymentMethodCreateParams = PaymentMethodCreateParams.create(
								new PaymentMethodCreateParams.Ideal(
										currentBanque.getParamBanque()), billingDetails);

						activity.paiementFragment = SIPaiementFragment.this;

						// The params are ready in paymentMethodCreateParams before ConfirmIdeal
						// runs.
						new ConfirmIdeal().startTask();

					}
				});
			} else {
				waitWebView.setVisibility(View.GONE);
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.error_message))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
																		int which) {

									}
								}).show();
			}
		}
	}

	/**
	 * Registers the order for Przelewy24. With no form to fill, it builds a P24 payment method
	 * from the stored email at once and starts ConfirmPrzelewy.
	 */
	public class OrderPrzelewy extends SIAsyncTask {

		public SIResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {

			resultFlux = SIWebServices.sendOrderPrzelewy(activity, activity.currentCommande);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (resultFlux != null && !resultFlux.isError()) {

				try {
					clientSecret = resultFlux.getData().getString("stripe_client_secret");
				} catch (JSONException e) {

				}

				try {
					orderId = resultFlux.getData().getInt("id");
				} catch (JSONException e) {

				}

				// Same price computation as Order and the other order tasks; the result only feeds
				// priceFirebase, since this path shows no amount.
				if (activity.currentCommande.getType() == null) {
					// Prestations complémentaires

					prix = 0.0;

					for (JSONObject dico : activity.currentCommande
							.getAdditionalOffers()) {
						try {
							prix += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}
					}

					if (activity.currentCommande.getPricePromo() > 0) {
						prix -= activity.currentCommande.getPricePromo();
					}

					if (prix < 0) {
						prix = 0;
					}

				} else {
					// Autres prestations

					JSONArray array = null;

					try {
						array = activity.currentCommande.getType()
								.getContentDict()
								.getJSONArray("optional_offers");
					} catch (JSONException e1) {

					}

					if (array != null) {

						prix = 0.0;

						for (int i = 0; i < array.length(); i++) {

							JSONObject offre = null;

							try {
								offre = (JSONObject) array.get(i);
							} catch (JSONException e) {

							}

							if (offre != null) {

								for (JSONObject dico : activity.currentCommande
										.getAdditionalOffers()) {

									try {
										int id1 = dico.getInt("id");

										int id2 = offre.getInt("id");

										if (id1 != id2) {
											continue;
										}
									} catch (JSONException e) {
										continue;
									}

									try {
										prix += offre
												.getDouble("amount_in_local_currency");
										break;
									} catch (JSONException e) {

									}
								}
							}
						}

						try {
							prix += activity
									.currentCommande
									.getType()
									.getContentDict()
									.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						if (activity.currentCommande.getPricePromo() > 0) {
							prix -= activity.currentCommande.getPricePromo();
						}

						if (prix < 0) {
							prix = 0;
						}
					}
				}

				priceFirebase = prix;

				activity.mainLoadingLayout.setVisibility(View.GONE);

				// The loader is hidden and at once shown again, so it stays visible through the
				// confirmation.
				activity.mainLoadingLayout.setVisibility(View.VISIBLE);

				// Code 6 is set here directly, since there is no confirm button for Przelewy24.
				typePaiementForFirebase = 6;

				// Prefill the data
				PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder()
						.setEmail(SIAppPreferences.getVariable(activity,
								SIConstantes.kKeyClientEmail)).build();

				paymentMethodCreateParams = PaymentMethodCreateParams.createP24(
						billingDetails);

				// Registers this fragment on the activity before the confirm task runs, as the
				// other methods do.
				activity.paiementFragment = SIPaiementFragment.this;

				new ConfirmPrzelewy().startTask();

			} else {
				waitWebView.setVisibility(View.GONE);
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.error_message))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
																		int which) {

									}
								}).show();
			}
		}
	}

	/**
	 * Registers the order for giropay, recomputes prix, and swaps the method picker for a form
	 * with only a holder name. Its button builds the giropay method and starts ConfirmGiropay.
	 */
	public class OrderGiropay extends SIAsyncTask {

		public SIResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = SIWebServices.sendOrderGiropay(activity, activity.currentCommande);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (resultFlux != null && !resultFlux.isError()) {

				try {
					clientSecret = resultFlux.getData().getString("stripe_client_secret");
				} catch (JSONException e) {

				}

				try {
					orderId = resultFlux.getData().getInt("id");
				} catch (JSONException e) {

				}

				// Same price computation as Order; the result sets both the button label and
				// priceFirebase.
				if (activity.currentCommande.getType() == null) {
					// Prestations complémentaires

					prix = 0.0;

					for (JSONObject dico : activity.currentCommande
							.getAdditionalOffers()) {
						try {
							prix += dico.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}
					}

					if (activity.currentCommande.getPricePromo() > 0) {
						prix -= activity.currentCommande.getPricePromo();
					}

					if (prix < 0) {
						prix = 0;
					}

				} else {
					// Autres prestations

					JSONArray array = null;

					try {
						array = activity.currentCommande.getType()
								.getContentDict()
								.getJSONArray("optional_offers");
					} catch (JSONException e1) {

					}

					if (array != null) {

						prix = 0.0;

						for (int i = 0; i < array.length(); i++) {

							JSONObject offre = null;

							try {
								offre = (JSONObject) array.get(i);
							} catch (JSONException e) {

							}

							if (offre != null) {

								for (JSONObject dico : activity.currentCommande
										.getAdditionalOffers()) {

									try {
										int id1 = dico.getInt("id");

										int id2 = offre.getInt("id");

										if (id1 != id2) {
											continue;
										}
									} catch (JSONException e) {
										continue;
									}

									try {
										prix += offre
												.getDouble("amount_in_local_currency");
										break;
									} catch (JSONException e) {

									}
								}
							}
						}

						try {
							prix += activity
									.currentCommande
									.getType()
									.getContentDict()
									.getDouble("amount_in_local_currency");
						} catch (JSONException e) {

						}

						if (activity.currentCommande.getPricePromo() > 0) {
							prix -= activity.currentCommande.getPricePromo();
						}

						if (prix < 0) {
							prix = 0;
						}
					}
				}

				priceFirebase = prix;

				activity.mainLoadingLayout.setVisibility(View.GONE);

				firstEtapeLayout.setVisibility(View.GONE);

				RelativeLayout content2Layout = getView().findViewById(R.id.giropayEtapeLayout);
				content2Layout.setVisibility(View.VISIBLE);

				// Prefilled from the stored client name; an empty value is rejected by the button.
				nomEditText = getView().findViewById(R.id.nomEditText);
				nomEditText.setTypeface(SIFonts.getLatoRegular(activity));
				nomEditText.setText(SIAppPreferences.getVariable(activity,
						SIConstantes.kKeyClientNom));

				TextView content2TextView = getView().findViewById(R.id.content3TextView);
				content2TextView
						.setTypeface(SIFonts.getLatoRegular(activity));

				String sourceString = "<u>"
						+ getString(R.string.En_payant_ma_commande)
						+ "</u>";

				content2TextView.setText(Html.fromHtml(sourceString));
				content2TextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							SICGVUFragment sicgvuFragment = new SICGVUFragment();
							sicgvuFragment.back = true;
							activity.pushFragment(sicgvuFragment, true);
					}
				});

				TextView validerTextView = getView().findViewById(R.id.valider3TextView);
				validerTextView.setTypeface(SIFonts.getLatoRegular(activity));

				String symbol = null;

				if (activity.currentCommande.getType() == null) {
					symbol = activity.currentCommande.getCurrencySymbol();
				} else {
					try {
						symbol = activity.currentCommande.getType()
								.getContentDict()
								.getString("local_currency_symbol");
					} catch (JSONException e) {

					}
				}

				// Button label with the amount to two decimals and the order's currency symbol.
				String text = getString(R.string.Acheter_pour_,
						String.format("%.2f", prix), symbol);

				validerTextView.setText(text);
				validerTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (blocked) {
							return;
						}

						// Giropay needs only a holder name, so this is the one check before
						// paying.
						if (nomEditText.getText().toString().length() == 0) {
							new AlertDialog.Builder(activity)
									.setMessage(
											getString(R.string.Vous_devez_renseigner_votre_nom))
									.setPositiveButton(R.string.OK,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {

												}
											}).show();
							return;
						}

						activity.mainLoadingLayout.setVisibility(View.VISIBLE);

						// Code 4 is set once validation passes, so paymentOK runs the giropay
						// branch.
						typePaiementForFirebase = 4;

						// Prefill the data
						PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder()
								.setName(nomEditText.getText().toString()).build();

						// Giropay payment method with the entered name as billing name, left in
						// paymentMethodCreateParams for confirmation.
						paymentMethodCreateParams = PaymentMethodCreateParams.createGiropay(
								billingDetails);

						activity.paiementFragment = SIPaiementFragment.this;

						new ConfirmGiropay().startTask();
					}
				});
			} else {
				waitWebView.setVisibility(View.GONE);
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.error_message))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
																		int which) {

									}
								}).show();
			}
		}
	}

	/**
	 * Only hides the loader; orderId, clientSecret and the other fields keep their values.
	 */
	public void googlePayCancelled() {
		activity.mainLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Turns the Google Pay result into Stripe payment method params and starts Confirm, which
	 * pairs them with clientSecret. Null payment data returns early without hiding the loader, and
	 * a JSON parse failure leaves the params null.
	 */
	public void onGooglePayResult(final Intent data) {

		PaymentData paymentData = PaymentData.getFromIntent(data);
		if (paymentData == null) {
			return;
		}

		paymentMethodCreateParams = null;

		try {
			// The Google Pay payload is re-parsed as JSON because createFromGooglePay reads it in
			// that form.
			JSONObject paymentMethodData = new JSONObject(paymentData.toJson());

			paymentMethodCreateParams = PaymentMethodCreateParams.createFromGooglePay(
					paymentMethodData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		activity.mainLoadingLayout.setVisibility(View.VISIBLE);

		activity.paiementFragment = SIPaiementFragment.this;

		// Confirm must run after this point, since it reads paymentMethodCreateParams.
		new Confirm().startTask();
	}

	public void confirmGiro() {
		// Confirms with the paymentMethodCreateParams and clientSecret left by the last order task
		// and form. Unlike confirmPayment, it neither sets toAuthenticate nor registers this
		// fragment.
		stripe.confirmPayment(SIPaiementFragment.this,
				ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
				paymentMethodCreateParams, clientSecret));
	}

	/**
	 * Determine the device's ability to pay with Google Pay and display
	 * the Google Pay payment button.
	 */
	private void isReadyToPay() {
		IsReadyToPayRequest request;
		try {
			request = createIsReadyToPayRequest();

		} catch (JSONException e) {

			e.printStackTrace();
			request = null;
		}
		// A request that fails to build skips the check, so the Google Pay row stays hidden.
		if (request != null) {
			paymentsClient.isReadyToPay(request)
					.addOnCompleteListener(new OnCompleteListener<Boolean>() {
						@Override
						public void onComplete(@NonNull Task<Boolean> task) {
							// The row is shown when the task completes successfully; otherwise it
							// stays GONE.
							if (task.isSuccessful()) {

								// The view is looked up again inside the callback, since the check
								// finishes after initViews has returned.
								RelativeLayout layout = getView().findViewById(R.id.googlePayLayout1);
								layout.setVisibility(View.VISIBLE);
							}
						}
					});
		}
	}

	/**
	 * Card-only readiness request accepting PAN_ONLY and CRYPTOGRAM_3DS across five card networks.
	 * A JSON error propagates to isReadyToPay, which then skips the check.
	 */
	private IsReadyToPayRequest createIsReadyToPayRequest() throws JSONException {
		// Parameters of the request
		final JSONArray allowedAuthMethods = new JSONArray();
		allowedAuthMethods.put("PAN_ONLY");
		allowedAuthMethods.put("CRYPTOGRAM_3DS");

		final JSONArray allowedCardNetworks = new JSONArray();
		allowedCardNetworks.put("AMEX");
		allowedCardNetworks.put("DISCOVER");
		allowedCardNetworks.put("JCB");
		allowedCardNetworks.put("MASTERCARD");
		allowedCardNetworks.put("VISA");

		JSONObject parameters = new JSONObject();
		parameters.put("allowedAuthMethods", allowedAuthMethods);
		parameters.put("allowedCardNetworks", allowedCardNetworks);

		// Create an IsReadyToPayRequest
		return IsReadyToPayRequest.fromJson(parameters.toString());
	}

	/**
	 * Builds the Google Pay request for the card payment, tokenized through Stripe.
	 */
	private PaymentDataRequest createPaymentDataRequest() {

		JSONObject tokenizationSpecification = null;
		try {
			// GooglePayConfig reads the Stripe key set by PaymentConfiguration.init in initViews,
			// so this method must run after initViews.
			tokenizationSpecification = new GooglePayConfig(activity).getTokenizationSpecification();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PaymentDataRequest request = null;

		// Without a tokenization specification no request is built and null is returned.
		if (tokenizationSpecification != null) {

			JSONObject cardPaymentMethod = null;
			try {
				// Uses the same auth methods and networks as the readiness check, with no billing
				// address or phone required.
				cardPaymentMethod = new JSONObject()
						.put("type", "CARD")
						.put(
								"parameters",
								new JSONObject()
										.put(
												"allowedAuthMethods",
												new JSONArray()
														.put("PAN_ONLY")
														.put("CRYPTOGRAM_3DS"))
										.put(
												"allowedCardNetworks",
												new JSONArray()
														.put("AMEX")
														.put("DISCOVER")
														.put("JCB")
														.put("MASTERCARD")
														.put("VISA"))
										.put("billingAddressRequired", false)
										.put("billingAddressParameters",
												new JSONObject()
														.put("format", "FULL")
														.put("phoneNumberRequired", false)))
						.put("tokenizationSpecification", tokenizationSpecification);
			} catch (JSONException e1) {
				e1.printStackTrace();
				cardPaymentMethod = null;
			}

			String currency = "";

			// Currency source rule as elsewhere; it starts as an empty string when the type lookup
			// fails.
			if (activity.currentCommande.getType() == null) {
				currency = activity.currentCommande.getCurrency();
			} else {
				try {
					currency = activity.currentCommande.getType().getContentDict()
							.getString("local_currency");
				} catch (JSONException e) {

				}
			}

			JSONObject paymentDataRequest = null;
			try {
				// The total uses Locale.US, so the decimal separator is always a point: prix 14.9
				// becomes 14.90 even where the device locale would write 14,90. An email address
				// is also requested.
				paymentDataRequest = new JSONObject()
						.put("apiVersion", 2)
						.put("apiVersionMinor", 0)
						.put("allowedPaymentMethods", new JSONArray()
								.put(cardPaymentMethod))
						.put("transactionInfo", new JSONObject()
								.put("totalPrice", String.format(Locale.US, "%.2f", prix))
								.put("totalPriceStatus", "FINAL")
								.put("currencyCode", currency))
						.put("merchantInfo", new JSONObject()
								.put("merchantName", "Demo Merchant"))
						.put("emailRequired", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Converts the assembled JSON into the Google Pay request object that loadPaymentData
			// expects.
			request = PaymentDataRequest.fromJson(paymentDataRequest.toString());
		}

		return request;
	}
}
