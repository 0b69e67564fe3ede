/*
 * Drives the order-summary step of checkout for the order in activity.currentCommande: it shows
 * the product, plan, country, photo and price lines, takes a promo code, and starts payment.
 * initView wires the views and payment SDKs, computes a first total and calls loadRecap, then
 * chains GetWallets and GetMyWallet, whose results call loadRecap again so the wallet button can
 * appear. Each pay action (free, card, Google Pay, wallet) sets typePaiementForFirebase and starts
 * the Order task. Order posts the order, keeps the Stripe client secret and order id, and
 * recomputes prix. It then either finishes a free order or opens the path that matches that code.
 * Successful payments end in paymentOK or onPaymentSheetResult, which log purchase analytics and
 * open the congratulations screen, while prix, blocked, verrouCarteAction and choixWalletOpen hold
 * the total and stop repeated taps across these callbacks.
 */
package com.cytabex.fragments.recapcommande;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.breuhteam.apprate.AppRate;
import com.bumptech.glide.Glide;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.compte.SISeConnecterFragment;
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
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIRecapCommandeFragment extends Fragment {

    /**
     * Payment path chosen before Order starts. 1 is set by gratuitAction and achatAction (free
     * order or card), 2 by the Google Pay button and 3 by choixWallet (wallet).
     * Order.onPostExecute branches on it to open the matching payment UI, and paymentOK and
     * onPaymentSheetResult use it to pick which analytics block runs.
     */
    private int typePaiementForFirebase;

    /**
     * Set in onAttach by casting the context, so this fragment can only be attached to a
     * SIMainActivity; otherwise onAttach throws ClassCastException. Almost every method reaches
     * the order, the loading overlay, analytics and navigation through it.
     */
    public SIMainActivity activity;
    /**
     * Container that offersAction clears and then refills with one row per optional offer of the
     * order type.
     */
    private LinearLayout contentOffersView;

    /**
     * Set to true by confirmPayment just before the Stripe confirmation flow is launched; it is
     * not reset anywhere in this class.
     */
    public boolean toAuthenticate;

    /**
     * Built in initView with the same publishable key given to PaymentConfiguration;
     * confirmPayment uses it to confirm the Google Pay payment intent against this fragment.
     */
    public Stripe stripe;

    /**
     * Created in initView and bound to this fragment with onPaymentSheetResult as its result
     * callback; presentPaymentSheet shows it for the card path once Order has supplied
     * clientSecret.
     */
    public PaymentSheet paymentSheet;

    /**
     * Amount to charge, never below zero. initView sets it before promo, loadRecap resets it with
     * the promo applied, and Order.onPostExecute recomputes it from the selected offers.
     * GetWallets, GetMyWallet and loadRecap compare wallet credit against it, and
     * createPaymentDataRequest sends it as the Google Pay total.
     */
    public double prix;
    /**
     * Currency code (the "local_currency" value, not the symbol) captured in initView;
     * presentPaymentSheet passes it to the PaymentSheet Google Pay configuration.
     */
    private String currency;

    /**
     * Set by achatAction right before it starts Order on the card path so a second tap cannot post
     * another order; only onPaymentSheetResult resets it to false, on any sheet outcome.
     */
    private boolean blocked;

    /**
     * Wallets returned by GetWallets whose credit is at least prix at fetch time; a non-empty list
     * makes loadRecap show the wallet button. It stays null until GetWallets succeeds.
     */
    public ArrayList<SIWallet> arrayOfWallets;
    /**
     * The user's own wallet as read by GetMyWallet, kept only when its credit covers prix and set
     * to null otherwise; loadRecap also uses it to decide whether to show the wallet button.
     */
    public SIWallet myWallet;
    /**
     * True while the wallet chooser sheet is open; porteMonnaieAction returns early while it is
     * set, and both chooser listener callbacks clear it.
     */
    private boolean choixWalletOpen;

    /**
     * Google Pay client in the production environment, created in initView; isReadyToPay queries
     * it and Order's Google Pay branch calls loadPaymentData on it.
     */
    private PaymentsClient paymentsClient;
    /**
     * Stripe payment-method parameters built from the Google Pay result in onGooglePayResult;
     * Confirm pairs them with clientSecret to confirm the payment intent.
     */
    private PaymentMethodCreateParams paymentMethodCreateParams;

    /**
     * Value of "stripe_client_secret" from the Order response. Both PaymentSheet and the Google
     * Pay confirmation need it, so neither can run before Order succeeds; it stays null if the key
     * is missing.
     */
    private String clientSecret;

    /**
     * Selected optional offers. onViewCreated starts it empty, offersAction toggles entries by id,
     * and achatAction replaces it with the order's own additional-offer list.
     */
    private ArrayList<JSONObject> selectOptionalOffers;

    /**
     * Server order id from the Order response "id"; it is sent as the analytics transaction id and
     * passed to DebitPorteMonnaie to tell the server which order the wallet pays.
     */
    private int orderId;
    /**
     * Copy of prix taken when Order succeeds; it is the revenue reported in purchase analytics,
     * and a value of 0 switches the app-event name from "paiement" to "free".
     */
    private double priceFirebase;
    /**
     * Three-second lock for achatAction: set when the card action proceeds and cleared by a
     * delayed Handler task, so taps inside that window are ignored.
     */
    private boolean verrouCarteAction;

    /**
     * Set by initView when the plan resolves to basic; every pay action then asks for confirmation
     * first, and answering no sends the user back several screens.
     */
    private boolean isPlanBasic;

    /**
     * Captures the host activity as soon as the fragment is attached, before onViewCreated runs
     * initView, which relies on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity) context;
    }

    /**
     * Wallet picked through choixWallet; Order's wallet branch reads its id to start
     * DebitPorteMonnaie, so it must be set before Order runs with typePaiementForFirebase 3.
     */
    private SIWallet currentWallet;

    /**
     * Only inflates the layout; all wiring happens in onViewCreated and initView because they read
     * views through getView(), which is null until this returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return inflater.inflate(R.layout.fragment_recap, container, false); }

    /**
     * Logs a screen_view on every resume, not only the first display, so returning from login or
     * from a payment screen counts as another view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override public void onResume() {
        super.onResume();

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "RecapCommande");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIRecapCommandeViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be created before initView, which walks this list to decide whether the e-photo
        // line is shown.
        selectOptionalOffers = new ArrayList<>();

        initView();
    }

    /**
     * Builds the whole screen: it logs begin_checkout, wires the back button, payment SDKs and
     * promo field, fills the static order views, computes an initial total into prix and currency,
     * calls loadRecap, and finally starts GetWallets behind the loading overlay. It reads
     * currentCommande throughout, so that order must be set before the view is created.
     */
    public void initView() {

        // Without an order nothing is wired and no wallet fetch starts; the screen stays as
        // inflated.
        if(activity.currentCommande == null) return;

        // The rating prompt is triggered only when both the stored language and the stored country
        // differ from "fr"; either one being "fr" skips it.
        if(!SIAppPreferences.getVariable(activity, SIConstantes.kKeyLanguage).toLowerCase().equals("fr") && !SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).toLowerCase().equals("fr")) {
            AppRate.app_launched(activity, activity.getPackageName());
        }

        // Analytics currency: orders without a main type carry their own currency, otherwise it is
        // the type's "local_currency"; a missing key leaves it null.
        String currencyLocal = null;
        if(activity.currentCommande.getType() == null) {
            currencyLocal = activity.currentCommande.getCurrency();
        } else {
            try { currencyLocal = activity.currentCommande.getType().getContentDict().getString("local_currency"); } catch (JSONException ignored) { }
        }

        Bundle params = new Bundle();

        // Two passes: the first counts one slot per additional offer plus one for the main type,
        // the second fills them. With 2 offers and a type the array has 3 slots: offers at 0 and
        // 1, product at 2.
        Bundle[] items = null;
        int cpt = 0;
        if(activity.currentCommande.getAdditionalOffers() != null) {
            for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                cpt++;
            }
        }
        if(activity.currentCommande.getType() != null) {
            cpt++;
        }

        items = new Bundle[cpt];
        cpt = 0;
        if(activity.currentCommande.getAdditionalOffers() != null) {
            for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                // An offer whose "id" is missing throws before cpt advances, so later items shift
                // down and the last slot stays null; with offers A (no id) and B plus a type,
                // items is [B, product, null].
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, offer.getInt("id") + "");

                    // A missing amount is reported as price 0 instead of dropping the item.
                    double price = 0;
                    try { price = price + offer.getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                    bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyLocal);
                    bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                    items[cpt] = bundle;

                    cpt++;
                } catch (JSONException ignored) { }
            }
        }

        if(activity.currentCommande.getType() != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.currentCommande.getType().getIdType() + "");

            double price = 0;
            try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

            bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyLocal);
            bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

            items[cpt] = bundle;
        }

        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

        // Logged once per initView call with the items built above, before any view is wired.
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);

        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { activity.back(true); }
        });

        // Registers the sheet with this fragment now, during view setup, so results are delivered
        // to onPaymentSheetResult later.
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);

        stripe = new Stripe(activity, SIWebServicesConstantes.kKeyStripe);

        // Stripe's GooglePayConfig, used in createPaymentDataRequest, reads the publishable key
        // from PaymentConfiguration, so this init must run before any Google Pay request is built.
        PaymentConfiguration.init(
                activity,
                SIWebServicesConstantes.kKeyStripe
        );

        // Production Google Pay environment; the client built here is shared by isReadyToPay and
        // the Google Pay branch of Order.
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .build();
        paymentsClient = Wallet.getPaymentsClient(activity, walletOptions);
        // Asynchronous; its completion listener changes the Google Pay layout visibility after the
        // rest of initView has run.
        isReadyToPay();

        ((RelativeLayout) getView().findViewById(R.id.progressContentLayout)).setLayoutParams(new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) / 6 * 5, SIUtils.getValueInDP(activity, 2)));

        ((TextView) getView().findViewById(R.id.textInfoTextView)).setTypeface(SIFonts.getGeoramaSemiBold(activity));

        ImageView photoUserImageView = (ImageView) getView().findViewById(R.id.photoUserImageView);
        // The cropped user photo is shown with 20px rounded corners only when the order holds one;
        // otherwise the layout's default image stays.
        if(activity.currentCommande.getImageRecadree() != null) {
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), activity.currentCommande.getImageRecadree());
            roundedBitmapDrawable.setCornerRadius(20);
            photoUserImageView.setImageDrawable(roundedBitmapDrawable);
            photoUserImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        ImageView plancheImageView = (ImageView) getView().findViewById(R.id.plancheImageView);
        if(activity.currentCommande.getPlanche() != null) {
            plancheImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            plancheImageView.setImageBitmap(activity.currentCommande.getPlanche());
        }

        TextView paysNameTextView = (TextView) getView().findViewById(R.id.paysNameTextView);
        paysNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        paysNameTextView.setText(activity.currentCommande.getCountry().getNom());
        ImageView drapeauImageView = (ImageView) getView().findViewById(R.id.drapeauImageView);
        drapeauImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Flag image found by the lowercased country code used as a drawable resource name in this
        // package, then drawn with 20px rounded corners as the view background.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(activity.currentCommande.getCountry().getCode().toLowerCase(), "drawable", activity.getPackageName()));
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundedBitmapDrawable.setCornerRadius(20);
        drapeauImageView.setBackground(roundedBitmapDrawable);

        ImageView typeImageView = (ImageView) getView().findViewById(R.id.typeImageView);
        typeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.vide)
                .showImageOnLoading(R.drawable.vide)
                .build();
        // Type image loaded by Glide from the type's image reference; orders without a type leave
        // the view empty.
        if(activity.currentCommande.getType() != null) Glide.with(activity).load(activity.currentCommande.getType().getImage()).into(typeImageView);

        ((TextView) getView().findViewById(R.id.typeNameTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        if(activity.currentCommande.getType() != null) ((TextView) getView().findViewById(R.id.typeNameTextView)).setText(activity.currentCommande.getType().getNom());

        ImageView planImageView = (ImageView) getView().findViewById(R.id.planImageView);
        planImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        TextView planNameTextView = (TextView) getView().findViewById(R.id.planNameTextView);
        planNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        // Maps the order kind to a plan: kind 2 gives best choice (1), kind 1 gives basic (2), and
        // kind 3 follows getBasicOrBestChoice, where 1 means basic. Any other kind leaves 0, so
        // neither branch below runs and isPlanBasic stays false.
        int typePlan = 0;
        if(activity.currentCommande.getTypeCommmande() == 2) typePlan = 1;
        if(activity.currentCommande.getTypeCommmande() == 1) typePlan = 2;
        if(activity.currentCommande.getTypeCommmande() == 3) {
            if(activity.currentCommande.getBasicOrBestChoice() == 1) typePlan = 2;
            else typePlan = 1;
        }

        TextView alertApercuTextView = (TextView) getView().findViewById(R.id.alertApercuTextView);
        alertApercuTextView.setTypeface(SIFonts.getGeoramaItalic(activity));

        // Best choice shows the preview notice; basic hides it and sets isPlanBasic, which adds
        // the confirmation dialog to every pay action.
        if(typePlan == 1) {
            planImageView.setImageResource(R.drawable.recap_best_choice);
            planNameTextView.setText(getString(R.string.Meilleur_choix));
            alertApercuTextView.setVisibility(View.VISIBLE);
        } else if(typePlan == 2) {
            isPlanBasic = true;
            planImageView.setImageResource(R.drawable.basic_plan);
            planNameTextView.setText(getString(R.string.Basic));
            alertApercuTextView.setVisibility(View.GONE);
        }

        ((TextView) getView().findViewById(R.id.digitalTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));

        LinearLayout printLayout = (LinearLayout) getView().findViewById(R.id.printLayout);
        // The print line is shown only for orders that need a postal address; otherwise the
        // layout's own visibility is kept.
        if(activity.currentCommande.isAdressNeeded()) {
            printLayout.setVisibility(VISIBLE);
            ((TextView) getView().findViewById(R.id.printTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        }

        LinearLayout ephotoLayout = (LinearLayout) getView().findViewById(R.id.ephotoLayout);
        // The e-photo line is needed when the type's "purpose" says so or when any selected
        // optional offer's product does. In the onViewCreated path the list was just created
        // empty, so only the type's purpose decides.
        JSONObject jsonPurpose = null;
        try { if(activity.currentCommande.getType() != null) jsonPurpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose"); } catch (JSONException ignored) { }
        boolean ephotoNeeded = false;
        try { if(jsonPurpose != null) ephotoNeeded = jsonPurpose.getBoolean("ephoto_needed"); } catch (JSONException ignored) { }

        // Check offres
        if(selectOptionalOffers != null && selectOptionalOffers.size() > 0) {
            for(int i = 0 ; i < selectOptionalOffers.size() ; i++) {
                JSONObject offer = selectOptionalOffers.get(i);
                if(offer == null) continue;

                JSONObject product = null;
                try { product = offer.getJSONObject("product"); } catch (JSONException ignored) { }
                if(product == null) continue;

                try { if(product.getBoolean("ephoto_needed")) ephotoNeeded = true; } catch (JSONException ignored) { }
            }
        }

        if(ephotoNeeded) {
            ephotoLayout.setVisibility(View.VISIBLE);
            TextView ephotoTextView = (TextView) getView().findViewById(R.id.ephotoTextView);
            ephotoTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            if(activity.currentCommande.getType() != null) ephotoTextView.setText(activity.currentCommande.getType().getPhotoDescription());
        }

        EditText promoEditText = (EditText) getView().findViewById(R.id.promoEditText);
        promoEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        // Focus swaps the field background and hint colour: grey hint while editing, black hint
        // when focus leaves.
        promoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    promoEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    promoEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    promoEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    promoEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        // Done, Send and Next on the keyboard all submit the code and consume the event; other
        // actions fall through to the default handling.
        promoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT) {
                    validerPromoAction();
                    return true;
                }
                return false;
            }
        });

        Button appliquerButton = (Button) getView().findViewById(R.id.appliquerButton);
        appliquerButton.setTypeface(SIFonts.getGeoramaBold(activity));
        appliquerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { validerPromoAction(); }
        });

        // Starting subtotal is the type's amount. When that is zero (no type or no amount), it
        // sums the additional offers that need verification only, with no post, signature or
        // e-photo. With such offers at 9.90 and 5.00 plus an e-photo offer at 4.00, priceHT is
        // 14.90.
        double priceHT = 0;
        try { if(activity.currentCommande.getType() != null) priceHT += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }
        if(priceHT == 0 && activity.currentCommande.getAdditionalOffers() != null) {
            for(int i = 0 ; i < activity.currentCommande.getAdditionalOffers().size() ; i++) {
                JSONObject offer = activity.currentCommande.getAdditionalOffers().get(i);

                if(offer.optJSONObject("product").optBoolean("verification_needed") && !offer.optJSONObject("product").optBoolean("send_by_post_needed") && !offer.optJSONObject("product").optBoolean("signature_needed") && !offer.optJSONObject("product").optBoolean("ephoto_needed")) priceHT = priceHT + offer.optDouble("amount_in_local_currency");
            }
        }

        // Adds the printing fee for orders sent by post: the last offer in the type's
        // optional_offers whose product has send_by_post_needed. With a 12.00 subtotal and a 3.50
        // printing offer the total is 15.50.
        double priceTTC = priceHT;
        if(activity.currentCommande.isAdressNeeded()) {
            JSONArray offers = null;
            try { if(activity.currentCommande.getType() != null) offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers"); } catch (JSONException ignored) { }

            if (offers != null && offers.length() > 0) {
                JSONObject offerPrinting = null;
                for (int j = 0; j < offers.length(); j++) {
                    JSONObject offer = null;
                    try {
                        offer = (JSONObject) offers.get(j);
                    } catch (JSONException ignored) { }

                    JSONObject productOffer = null;
                    try {
                        productOffer = offer.getJSONObject("product");
                    } catch (JSONException ignored) { }

                    // Offers without a "product" object cannot be the printing offer and are
                    // skipped.
                    if (productOffer == null) continue;

                    try {
                        if (productOffer.getBoolean("send_by_post_needed")) {
                            offerPrinting = offer;
                        }
                    } catch (JSONException ignored) { }
                }

                if(offerPrinting != null) {
                    try { priceTTC = priceTTC + offerPrinting.getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }
                }
            }
        }
        // Clamped so a negative amount can never reach prix.
        if(priceTTC < 0) priceTTC = 0;

        // Stored before loadRecap, which overwrites prix again with the promo applied; currency is
        // only set here.
        this.currency = currencyLocal;
        this.prix = priceTTC;

        loadRecap();

        // The overlay is hidden by GetWallets on error or by GetMyWallet, which GetWallets always
        // starts next.
        activity.mainLoadingLayout.setVisibility(VISIBLE);
        new GetWallets().startTask();
    }

    /**
     * Recomputes and shows the price lines, sets prix and the order's free flag, and rebinds the
     * pay and wallet buttons. initView, PromotionCheck after a valid code, and GetMyWallet after
     * the wallet lookup all call it, so it must stay safe to run several times.
     */
    public void loadRecap() {

        LinearLayout promoLayout = (LinearLayout) getView().findViewById(R.id.promoLayout);
        ((TextView) getView().findViewById(R.id.digitalSubValueTextView)).setTypeface(SIFonts.getGeoramaMedium(activity));
        TextView digitalSubValueMontantTextView = (TextView) getView().findViewById(R.id.digitalSubValueMontantTextView);
        digitalSubValueMontantTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        // Subtotal and its currency symbol come from the type's content dictionary when available.
        double priceHT = 0;
        String currencyHT = null;
        try { if(activity.currentCommande.getType() != null) priceHT += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }
        try { if(activity.currentCommande.getType() != null) currencyHT = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"); } catch (JSONException ignored) { }

        // Same fallback rule as initView, except each matching offer overwrites priceHT and the
        // symbol, so the last one is shown; with verification-only offers at 5.00 and 7.00, this
        // shows 7.00 where initView adds them to 12.00.
        if(priceHT == 0 && activity.currentCommande.getAdditionalOffers() != null) {
            for(int i = 0 ; i < activity.currentCommande.getAdditionalOffers().size() ; i++) {
                JSONObject offer = activity.currentCommande.getAdditionalOffers().get(i);

                if(offer.optJSONObject("product").optBoolean("verification_needed") && !offer.optJSONObject("product").optBoolean("send_by_post_needed") && !offer.optJSONObject("product").optBoolean("signature_needed") && !offer.optJSONObject("product").optBoolean("ephoto_needed")) {
                    priceHT = offer.optDouble("amount_in_local_currency");
                    currencyHT = offer.optString("local_currency_symbol");
                }
            }
        }
        // Formatted with the default locale, so the decimal separator follows the device, for
        // example "12,50" on a French device.
        digitalSubValueMontantTextView.setText(String.format("%.2f", priceHT) + " " + currencyHT);

        double priceTTC = priceHT;

        LinearLayout postPriceLayout = (LinearLayout) getView().findViewById(R.id.postPriceLayout);
        // The postage line and its amount appear only for orders needing an address; the fee is
        // the last send_by_post_needed offer from the type's optional_offers.
        if(activity.currentCommande.isAdressNeeded()) {
            postPriceLayout.setVisibility(VISIBLE);
            ((TextView) getView().findViewById(R.id.postPriceTextView)).setTypeface(SIFonts.getGeoramaMedium(activity));
            TextView postPriceMontantTextView = (TextView) getView().findViewById(R.id.postPriceMontantTextView);
            postPriceMontantTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            JSONArray offers = null;
            try { if(activity.currentCommande.getType() != null) offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers"); } catch (JSONException ignored) { }

            if(offers != null && offers.length() > 0) {
                JSONObject offerPrinting = null;
                for (int j = 0; j < offers.length(); j++) {
                    JSONObject offer = null;
                    try { offer = (JSONObject) offers.get(j); } catch (JSONException ignored) { }

                    JSONObject productOffer = null;
                    try { productOffer = offer.getJSONObject("product"); } catch (JSONException ignored) { }

                    if (productOffer == null) continue;

                    try {
                        if (productOffer.getBoolean("send_by_post_needed")) {
                            offerPrinting = offer;
                        }
                    } catch (JSONException ignored) { }
                }

                if(offerPrinting != null) {
                    String priceHTPrint = "";
                    // If the amount key is missing, the total is unchanged and the text stays
                    // empty; if only the symbol is missing, the fee is added and the text ends
                    // with a space.
                    try { priceTTC = priceTTC + offerPrinting.getDouble("amount_in_local_currency"); priceHTPrint = priceHTPrint + String.format("%.2f", offerPrinting.getDouble("amount_in_local_currency")); priceHTPrint = priceHTPrint + " "; priceHTPrint = priceHTPrint + offerPrinting.getString("local_currency_symbol"); } catch (JSONException ignored) { }
                    postPriceMontantTextView.setText(priceHTPrint);
                }
            }
        }

        LinearLayout promoPriceLayout = (LinearLayout) getView().findViewById(R.id.promoPriceLayout);
        // An applied promo hides the code entry, shows a "-amount symbol" line and subtracts the
        // discount: 15.50 with a 5.00 code gives 10.50.
        if(activity.currentCommande.getPricePromo() > 0) {
            promoLayout.setVisibility(View.GONE);

            promoPriceLayout.setVisibility(VISIBLE);
            ((TextView) getView().findViewById(R.id.promoPriceTextView)).setTypeface(SIFonts.getGeoramaMedium(activity));
            TextView promoPriceMontantTextView = (TextView) getView().findViewById(R.id.promoPriceMontantTextView);
            promoPriceMontantTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            double prixPromo = activity.currentCommande.getPricePromo();
            String priceStr = "-" + String.format("%.2f", prixPromo);
            priceStr = priceStr + " ";
            try { if(activity.currentCommande.getType() != null) priceStr = priceStr + activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"); } catch (JSONException ignored) { }
            promoPriceMontantTextView.setText(priceStr);

            priceTTC = priceTTC - prixPromo;
        }

        // Clamped to zero, so a discount larger than the total makes the order free instead of
        // negative.
        if(priceTTC < 0) priceTTC = 0;
        prix = priceTTC;

        // The free flag on the order mirrors a zero total, so it always matches the button wired
        // below.
        if(priceTTC == 0) {
            activity.currentCommande.setFree(true);
        } else {
            activity.currentCommande.setFree(false);
        }

        ((TextView) getView().findViewById(R.id.totalPriceTextView)).setTypeface(SIFonts.getGeoramaSemiBold(activity));
        TextView totalPriceMontantTextView = (TextView) getView().findViewById(R.id.totalPriceMontantTextView);
        totalPriceMontantTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
        String priceStr = "" + String.format("%.2f", priceTTC);
        priceStr = priceStr + " ";
        try { if(activity.currentCommande.getType() != null) priceStr = priceStr + activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"); } catch (JSONException ignored) { }
        totalPriceMontantTextView.setText(priceStr);

        // Paiement
        Button cbButton = (Button) getView().findViewById(R.id.cbButton);
        cbButton.setTypeface(SIFonts.getGeoramaBold(activity));
        RelativeLayout googlePayLayout = (RelativeLayout) getView().findViewById(R.id.googlePayLayout1);

        // A zero total turns the main button into the free-order action and hides Google Pay.
        if(priceTTC == 0) {
            cbButton.setText(getString(R.string.Recevoir_ma_photo));
            cbButton.setVisibility(VISIBLE);
            cbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { gratuitAction(); }
            });
            googlePayLayout.setVisibility(View.GONE);
        } else {
            cbButton.setText(getString(R.string.Payer));
            cbButton.setVisibility(VISIBLE);
            cbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { achatAction(); }
            });

            googlePayLayout.setVisibility(View.GONE);
            googlePayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Basic plans must confirm first. Yes starts Order on the Google Pay path; no
                    // logs "change_mind" and pops three screens from the back stack.
                    if(isPlanBasic) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.expert_verification_popup))
                                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        typePaiementForFirebase = 2;
                                        activity.mainLoadingLayout.setVisibility(VISIBLE);
                                        new Order().startTask();
                                    }
                                })
                                .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle params = new Bundle();
                                        activity.mFirebaseAnalytics.logEvent("change_mind", params);

                                        activity.back(false);
                                        activity.back(false);
                                        activity.back(false);
                                    }
                                })
                                .show();
                    } else {
                        typePaiementForFirebase = 2;
                        activity.mainLoadingLayout.setVisibility(VISIBLE);
                        new Order().startTask();
                    }
                }
            });
        }

        // Porte-monnaie
        Button porteMonnaieButton = (Button) getView().findViewById(R.id.porteMonnaieButton);
        porteMonnaieButton.setTypeface(SIFonts.getGeoramaBold(activity));
        // The wallet button needs either a wallet from GetWallets (already filtered on credit ≥
        // prix) or the user's own wallet covering prix, and is shown only when something is left
        // to pay.
        boolean showWallet = false;
        if(arrayOfWallets != null && arrayOfWallets.size() > 0) showWallet = true;
        if(myWallet != null) {
            if(myWallet != null) {
                if(myWallet.getCredit() >= prix) showWallet = true;
            }
        }

        String newdevise = null;
        if(activity.currentCommande.getType() == null) {
            newdevise = activity.currentCommande.getCurrencySymbol();
        } else {
            try { newdevise = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"); } catch (JSONException ignored) { }
        }

        if(showWallet && prix > 0) {
            porteMonnaieButton.setVisibility(VISIBLE);
            porteMonnaieButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { porteMonnaieAction(); }
            });
        } else {
            porteMonnaieButton.setVisibility(View.GONE);
        }
    }

    /**
     * Entry for a chosen wallet: it records the wallet, marks the wallet path (3) and posts the
     * order; when the order is not free, Order then debits this wallet through DebitPorteMonnaie.
     */
    public void choixWallet(SIWallet wallet) {
        typePaiementForFirebase = 3;
        activity.mainLoadingLayout.setVisibility(VISIBLE);
        currentWallet = wallet;
        new Order().startTask();
    }

    /**
     * Opens the wallet chooser unless it is already open. On basic plans a confirmation comes
     * first, and declining leaves the checkout three screens back.
     */
    public void porteMonnaieAction() {

        if(choixWalletOpen) return;

        if(isPlanBasic) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.expert_verification_popup))
                    .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before showing the sheet; the chooser gets a
                            // back-reference to this fragment, and either listener callback clears
                            // the flag so the button works again.
                            choixWalletOpen = true;
                            SIChoixWalletFragment fragm = new SIChoixWalletFragment();
                            fragm.recapCommandeFragment = SIRecapCommandeFragment.this;
                            fragm.show(activity.getSupportFragmentManager(), fragm.getTag());
                            fragm.setChoixWalletFragmentListener(new SIChoixWalletFragment.SIChoixWalletFragmentListener() {
                                @Override
                                public void closeBottomSheet(SIChoixWalletFragment sheet) {
                                    choixWalletOpen = false;
                                }

                                @Override
                                public void continuerActionBottomSheet(SIChoixWalletFragment sheet) {
                                    choixWalletOpen = false;
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                        // Declining logs "change_mind" with an empty bundle and pops three
                        // screens.
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle params = new Bundle();
                            activity.mFirebaseAnalytics.logEvent("change_mind", params);

                            activity.back(false);
                            activity.back(false);
                            activity.back(false);
                        }
                    })
                    .show();
        } else {
            // Same chooser setup as the confirmed branch above, run directly for non-basic plans.
            choixWalletOpen = true;
            SIChoixWalletFragment fragm = new SIChoixWalletFragment();
            fragm.recapCommandeFragment = this;
            fragm.show(activity.getSupportFragmentManager(), fragm.getTag());
            fragm.setChoixWalletFragmentListener(new SIChoixWalletFragment.SIChoixWalletFragmentListener() {
                @Override
                public void closeBottomSheet(SIChoixWalletFragment sheet) {
                    choixWalletOpen = false;
                }

                @Override
                public void continuerActionBottomSheet(SIChoixWalletFragment sheet) {
                    choixWalletOpen = false;
                }
            });
        }
    }

    /**
     * Toggles one optional offer and redraws the offer rows. Rows are numbered from 1, so position
     * − 1 indexes the type's optional_offers. With position 2, entry [1] is removed if an offer
     * with the same id is selected, and added otherwise; refreshPrice then updates the header.
     */
    public void offersAction(int position) {
        contentOffersView.removeAllViews();

        JSONArray offers = null;
        try { offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers"); } catch (JSONException ignored) { }
        int positionOffer = position - 1;

        boolean delete = false;
        int cptOffer = 0;
        // cptOffer counts entries that do not match, so at the first match it equals that entry's
        // index. The break right after remove stops the for-each from touching the list it just
        // changed, which would throw ConcurrentModificationException.
        for(JSONObject offerSelected : selectOptionalOffers) {
            try { if(offerSelected.getInt("id") == ((JSONObject) offers.get(positionOffer)).getInt("id")) delete = true; else cptOffer++; } catch (JSONException ignored) { cptOffer++; }

            if(delete) {
                selectOptionalOffers.remove(cptOffer);
                break;
            }
        }
        // Only offers not found above are appended, so an id is never selected twice.
        if(!delete) {
            try { selectOptionalOffers.add((JSONObject) offers.get(positionOffer)); } catch (JSONException ignored) { }
        }

        // Row numbers start at 1 to match the position − 1 mapping above; each listener captures
        // its own finalPosition, because the loop counter is not effectively final.
        int cptL = 1;
        for(int i = 0 ; i < offers.length() ; i++) {
            JSONObject offer = null;
            try { offer = (JSONObject) offers.get(i); } catch (JSONException ignored) { }
            if(offer == null) continue;

            // Row text is label, space, amount on a new line, space, symbol, for example "Print
            // \n3.50 €"; each missing part is simply left out.
            String price = "";
            try { price = "" + offer.getJSONObject("product").getString("label"); } catch (JSONException ignored) { }
            price = price + " ";
            try { price = price + String.format("\n%.2f", offer.getDouble("amount_in_local_currency")); } catch (JSONException ignored) { }
            price = price + " ";
            try { price = price + offer.getString("local_currency_symbol"); } catch (JSONException ignored) { }

            boolean deja = false;
            for(JSONObject offerSelected : selectOptionalOffers) {
                try { if(offerSelected.getInt("id") == offer.getInt("id")) { deja = true; break; } } catch (JSONException ignored) { }
            }

            View view = activity.getLayoutInflater().inflate(R.layout.row_offer, null);
            TextView offerTextView = (TextView) view.findViewById(R.id.offerTextView);
            offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
            offerTextView.setText(price);
            ImageView add1ImageView = (ImageView) view.findViewById(R.id.add1ImageView);
            // Selected offers get the highlighted border and a remove icon; others get the plain
            // border and an add icon.
            if(deja) {
                offerTextView.setBackgroundResource(R.drawable.border_offer_select);
                add1ImageView.setImageResource(R.drawable.btn_remove);
            } else {
                offerTextView.setBackgroundResource(R.drawable.border_offer);
                add1ImageView.setImageResource(R.drawable.btn_add);
            }
            contentOffersView.addView(view);

            int finalPosition = cptL;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { offersAction(finalPosition); }
            });
            cptL++;
        }

        refreshPrice();
    }

    /**
     * Refreshes only the header sentence, not prix. It sums the selected optional offers and the
     * type's amount, subtracts the promo and clamps at zero. With selected 3.00, type 12.00 and
     * promo 5.00 the sentence shows 10.00.
     */
    public void refreshPrice() {

        JSONArray offers = null;
        try { offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers"); } catch (JSONException ignored) { }

        if(offers != null) {
            double montant = 0;
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = null;
                try { offer = (JSONObject) offers.get(i); } catch (JSONException ignored) { }
                if(offer == null) continue;

                boolean deja = false;
                // An offer counts as selected when any entry in selectOptionalOffers has the same
                // "id".
                for(JSONObject offerSelected : selectOptionalOffers) {
                    try { if(offerSelected.getInt("id") == offer.getInt("id")) { deja = true; break; } } catch (JSONException ignored) { }
                }

                if(deja) {
                    try {
                        montant = montant + offer.getDouble("amount_in_local_currency");
                    } catch (JSONException ignored) { }
                }
            }

            try { montant = montant + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }
            if(activity.currentCommande.getPricePromo() > 0) {
                double prixPromo = activity.currentCommande.getPricePromo();
                montant = montant - prixPromo;
            }

            if(montant < 0) montant = 0;

            String message = "";
            if(montant == 0) {
                getString(R.string.JE_COMMANDE_GRATUITEMENT);
            } else {
                getString(R.string.J_ACHETE);
                String.format("%.2f", montant);
                try { activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"); } catch (JSONException ignored) { }
            }

            // The e-photo wording is used when the type's purpose asks for it. A missing currency
            // symbol throws before either string is assigned, so message stays empty and the
            // header is cleared.
            boolean ephotoNeeded = false;
            JSONObject jsonPurpose = new JSONObject();
            try { jsonPurpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose"); } catch (JSONException ignored) { }
            try { ephotoNeeded = jsonPurpose.getBoolean("ephoto_needed"); } catch (JSONException ignored) { }
            try { if(ephotoNeeded) { message = getString(R.string.phrase_recap_ephoto, String.format("%.2f", montant), activity.currentCommande.getType().getContentDict().getString("local_currency_symbol")); } else { message = getString(R.string.phrase_recap, String.format("%.2f", montant), activity.currentCommande.getType().getContentDict().getString("local_currency_symbol")); } } catch (JSONException ignored) { }

            ((TextView) getView().findViewById(R.id.headerServicesTextView)).setText(message);
        }
    }

    /**
     * Hides the keyboard, shows the overlay and checks the typed code with the server; the text is
     * sent as typed, even empty. PromotionCheck hides the overlay again.
     */
    public void validerPromoAction() {

        EditText codePromoEditText = (EditText) getView().findViewById(R.id.promoEditText);

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codePromoEditText.getWindowToken(), 0);

        activity.mainLoadingLayout.setVisibility(VISIBLE);

        PromotionCheck promotionCheck = new PromotionCheck();
        promotionCheck.code = codePromoEditText.getText().toString();
        promotionCheck.startTask();
    }

    /**
     * Posts a free order with typePaiementForFirebase 1; Order then sees a zero total and goes
     * straight to the congratulations screen. Declining the basic-plan prompt pops two screens,
     * one fewer than the paid actions.
     */
    public void gratuitAction() {
        if(isPlanBasic) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.expert_verification_popup))
                    .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.mainLoadingLayout.setVisibility(VISIBLE);
                            typePaiementForFirebase = 1;
                            new Order().startTask();
                        }
                    })
                    .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle params = new Bundle();
                            activity.mFirebaseAnalytics.logEvent("change_mind", params);

                            activity.back(false);
                            activity.back(false);
                        }
                    })
                    .show();
        } else {
            activity.mainLoadingLayout.setVisibility(VISIBLE);
            typePaiementForFirebase = 1;
            new Order().startTask();
        }
    }

    /**
     * Card checkout. It first checks for a typed but unapplied promo code, then applies a 3-second
     * tap lock and logs "validation_recapitulatif". Without a stored client id it opens login;
     * with one it refreshes the order's address flag and posts the order once. Basic plans run the
     * same steps after a confirmation dialog.
     */
    public void achatAction() {
        if(isPlanBasic) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.expert_verification_popup))
                    .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A typed code not yet applied to the order is validated first and the
                            // purchase stops; the user must tap Pay again after loadRecap shows
                            // the discount.
                            if(((EditText) getView().findViewById(R.id.promoEditText)).getText().toString().length() > 0 && (activity.currentCommande.getCodePromo() == null || activity.currentCommande.getCodePromo().length() == 0)) { validerPromoAction(); return; }
                            if(verrouCarteAction) return;

                            verrouCarteAction = true;
                            // Runs on the main thread's Looper; after 3000 ms the lock opens
                            // again, even if the order is still being sent.
                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() { verrouCarteAction = false; }
                            }, 3000);

                            Bundle logParams = new Bundle();
                            // App-events log of the summary being validated, before the login
                            // check, so it is logged for guests too.
                            AppEventsLogger.newLogger(activity).logEvent("validation_recapitulatif");

                            if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId) != null) {
                                // From here the field and the order share one list object, so
                                // later changes through either one affect both.
                                selectOptionalOffers = activity.currentCommande.getAdditionalOffers();


                                // CONTROLE OK
                                JSONObject jsonPurpose = new JSONObject();
                                try { jsonPurpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose"); } catch (JSONException ignored) { }
                                boolean signatureNeeded = false;
                                // The signature requirement comes from the purpose or from any
                                // selected offer's product.
                                try { signatureNeeded = jsonPurpose.getBoolean("signature_needed"); } catch (JSONException ignored) { }
                                if(!signatureNeeded) {
                                    if(selectOptionalOffers != null && selectOptionalOffers.size() > 0) {
                                        for(JSONObject offer : selectOptionalOffers) {
                                            JSONObject product = null;
                                            try { product = offer.getJSONObject("product"); } catch (JSONException ignored) { }
                                            if(product == null) continue;

                                            try { if(product.getBoolean("signature_needed")) signatureNeeded = true; } catch (JSONException ignored) { }
                                        }
                                    }
                                }

                                boolean printNeeded = false;
                                // The postal requirement, taken from the purpose or from any
                                // selected offer's product, replaces the order's address flag
                                // before the order is posted.
                                try { printNeeded = jsonPurpose.getBoolean("send_by_post_needed"); } catch (JSONException ignored) { }
                                if(!printNeeded) {
                                    if(selectOptionalOffers != null && selectOptionalOffers.size() > 0) {
                                        for(JSONObject offer : selectOptionalOffers) {
                                            JSONObject product = null;
                                            try { product = offer.getJSONObject("product"); } catch (JSONException ignored) { }
                                            if(product == null) continue;

                                            try { if(product.getBoolean("send_by_post_needed")) printNeeded = true; } catch (JSONException ignored) { }
                                        }
                                    }
                                }
                                // This overwrites the value that initView and loadRecap read to
                                // show the print and postage lines.
                                activity.currentCommande.setAdressNeeded(printNeeded);


                                JSONArray offers = null;
                                try { offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers"); } catch (JSONException ignored) { }

                                if(offers != null && offers.length() > 0) {
                                    JSONObject offerPrinting = null;
                                    for (int j = 0; j < offers.length(); j++) {
                                        JSONObject offer = null;
                                        try { offer = (JSONObject) offers.get(j); } catch (JSONException ignored) { }

                                        JSONObject productOffer = null;
                                        try { productOffer = offer.getJSONObject("product"); } catch (JSONException ignored) { }

                                        if (productOffer == null) continue;

                                        try {
                                            if (productOffer.getBoolean("send_by_post_needed")) {
                                                offerPrinting = offer;
                                            }
                                        } catch (JSONException ignored) { }
                                    }

                                    for (int i = 0; i < offers.length(); i++) {
                                        JSONObject offer = null;
                                        try { offer = (JSONObject) offers.get(i); } catch (JSONException ignored) { }
                                        if(offer == null) continue;

                                        if(selectOptionalOffers != null) for(JSONObject offerSelected : selectOptionalOffers) {
                                            try { if(offerSelected.getInt("id") == offer.getInt("id")) { offer.getDouble("amount_in_local_currency"); break; } } catch (JSONException ignored) { }
                                        }
                                    }

                                    double prix = 0;

                                    try { prix = prix + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }
                                    if(activity.currentCommande.getPricePromo() > 0) {
                                        double prixPromo = activity.currentCommande.getPricePromo();
                                        prix -= prixPromo;
                                    }


                                    // Order
                                    if(blocked) return;
                                    blocked = true;
                                    typePaiementForFirebase = 1;
                                    activity.mainLoadingLayout.setVisibility(VISIBLE);
                                    new Order().startTask();
                                } else {
                                    if(blocked) return;
                                    blocked = true;
                                    typePaiementForFirebase = 1;
                                    activity.mainLoadingLayout.setVisibility(VISIBLE);
                                    new Order().startTask();
                                }
                            } else {
                                // Guests go to the login screen in client-checkout mode with a
                                // back-reference here; userConnected re-enters this method.
                                SISeConnecterFragment fragm = new SISeConnecterFragment();
                                fragm.parcoursClient = true;
                                fragm.recapCommandeFragment = SIRecapCommandeFragment.this;
                                activity.pushFragment(fragm, true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                        // Declining logs "change_mind" and pops three screens.
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle params = new Bundle();
                            activity.mFirebaseAnalytics.logEvent("change_mind", params);

                            activity.back(false);
                            activity.back(false);
                            activity.back(false);
                        }
                    })
                    .show();
        } else {
            // Same sequence as the confirmed basic-plan branch above, run directly for other
            // plans.
            if(((EditText) getView().findViewById(R.id.promoEditText)).getText().toString().length() > 0 && (activity.currentCommande.getCodePromo() == null || activity.currentCommande.getCodePromo().length() == 0)) { validerPromoAction(); return; }
            if(verrouCarteAction) return;

            verrouCarteAction = true;
            new Handler().postDelayed(new Runnable() {
                @Override public void run() { verrouCarteAction = false; }
            }, 3000);

            Bundle logParams = new Bundle();
            AppEventsLogger.newLogger(activity).logEvent("validation_recapitulatif");

            // The stored client id is the only sign of a logged-in user checked here.
            if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId) != null) {
                selectOptionalOffers = activity.currentCommande.getAdditionalOffers();


                // CONTROLE OK
                JSONObject jsonPurpose = new JSONObject();
                try { jsonPurpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose"); } catch (JSONException ignored) { }
                boolean signatureNeeded = false;
                try { signatureNeeded = jsonPurpose.getBoolean("signature_needed"); } catch (JSONException ignored) { }
                if(!signatureNeeded) {
                    if(selectOptionalOffers != null && selectOptionalOffers.size() > 0) {
                        for(JSONObject offer : selectOptionalOffers) {
                            JSONObject product = null;
                            try { product = offer.getJSONObject("product"); } catch (JSONException ignored) { }
                            if(product == null) continue;

                            try { if(product.getBoolean("signature_needed")) signatureNeeded = true; } catch (JSONException ignored) { }
                        }
                    }
                }

                boolean printNeeded = false;
                try { printNeeded = jsonPurpose.getBoolean("send_by_post_needed"); } catch (JSONException ignored) { }
                if(!printNeeded) {
                    if(selectOptionalOffers != null && selectOptionalOffers.size() > 0) {
                        for(JSONObject offer : selectOptionalOffers) {
                            JSONObject product = null;
                            try { product = offer.getJSONObject("product"); } catch (JSONException ignored) { }
                            if(product == null) continue;

                            try { if(product.getBoolean("send_by_post_needed")) printNeeded = true; } catch (JSONException ignored) { }
                        }
                    }
                }
                // Same address-flag update as in the basic-plan branch.
                activity.currentCommande.setAdressNeeded(printNeeded);


                JSONArray offers = null;
                try { offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers"); } catch (JSONException ignored) { }

                if(offers != null && offers.length() > 0) {
                    JSONObject offerPrinting = null;
                    for (int j = 0; j < offers.length(); j++) {
                        JSONObject offer = null;
                        try { offer = (JSONObject) offers.get(j); } catch (JSONException ignored) { }

                        JSONObject productOffer = null;
                        try { productOffer = offer.getJSONObject("product"); } catch (JSONException ignored) { }

                        if (productOffer == null) continue;

                        try {
                            if (productOffer.getBoolean("send_by_post_needed")) {
                                offerPrinting = offer;
                            }
                        } catch (JSONException ignored) { }
                    }

                    for (int i = 0; i < offers.length(); i++) {
                        JSONObject offer = null;
                        try { offer = (JSONObject) offers.get(i); } catch (JSONException ignored) { }
                        if(offer == null) continue;

                        if(selectOptionalOffers != null) for(JSONObject offerSelected : selectOptionalOffers) {
                            try { if(offerSelected.getInt("id") == offer.getInt("id")) { offer.getDouble("amount_in_local_currency"); break; } } catch (JSONException ignored) { }
                        }
                    }

                    double prix = 0;

                    try { prix = prix + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }
                    if(activity.currentCommande.getPricePromo() > 0) {
                        double prixPromo = activity.currentCommande.getPricePromo();
                        prix -= prixPromo;
                    }


                    // Order
                    if(blocked) return;
                    blocked = true;
                    typePaiementForFirebase = 1;
                    activity.mainLoadingLayout.setVisibility(VISIBLE);
                    new Order().startTask();
                } else {
                    if(blocked) return;
                    blocked = true;
                    typePaiementForFirebase = 1;
                    activity.mainLoadingLayout.setVisibility(VISIBLE);
                    new Order().startTask();
                }
            } else {
                // Guests are sent to login; the client-checkout flag and back-reference let that
                // screen return to this checkout.
                SISeConnecterFragment fragm = new SISeConnecterFragment();
                fragm.parcoursClient = true;
                fragm.recapCommandeFragment = SIRecapCommandeFragment.this;
                activity.pushFragment(fragm, true);
            }
        }
    }

    /**
     * Resumes checkout after login by running achatAction again, so the promo check, tap lock and
     * basic-plan prompt all apply once more.
     */
    public void userConnected() {
        achatAction();
    }

    /**
     * Asks Google Pay whether the device can pay. A JSON error leaves the request null and skips
     * the check. When the task completes successfully the layout is hidden; isSuccessful means the
     * call completed and does not read the Boolean result.
     */
    private void isReadyToPay() {
        IsReadyToPayRequest request = null;

        try {
            request = createIsReadyToPayRequest();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (request != null) {
            Task<Boolean> task = paymentsClient.isReadyToPay(request);

            task.addOnCompleteListener(
                    new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                ((RelativeLayout) getView().findViewById(R.id.googlePayLayout1)).setVisibility(GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Builds the readiness request from allowed auth methods (PAN_ONLY, CRYPTOGRAM_3DS) and five
     * card networks; the payment request below reuses the same lists.
     */
    private IsReadyToPayRequest createIsReadyToPayRequest() throws JSONException {
        // Arrays of allowed payment method parameters
        JSONArray allowedAuthMethods = new JSONArray()
                .put("PAN_ONLY")
                .put("CRYPTOGRAM_3DS");

        JSONArray allowedCardNetworks = new JSONArray()
                .put("AMEX")
                .put("DISCOVER")
                .put("JCB")
                .put("MASTERCARD")
                .put("VISA");

        JSONObject baseIsReadyToPayRequest =  new JSONObject()
                .put("allowedAuthMethods", allowedAuthMethods)
                .put("allowedCardNetworks",allowedCardNetworks);

        return IsReadyToPayRequest.fromJson(baseIsReadyToPayRequest.toString());
    }

    /**
     * Builds the Google Pay request for the current prix. Stripe's GooglePayConfig supplies the
     * tokenization spec, and the method returns null when it cannot. Cards on the same networks
     * are allowed, no billing address is asked, the total is final, and the payer's email is
     * required.
     */
    private PaymentDataRequest createPaymentDataRequest() {
        JSONObject paymentDataRequestJson = null;

        JSONObject tokenizationSpecification = null;
        try { tokenizationSpecification =  new GooglePayConfig(activity).getTokenizationSpecification(); } catch (JSONException e) { e.printStackTrace(); }
        // Without the Stripe tokenization spec no usable request can be built, so null is returned
        // early.
        if(tokenizationSpecification == null) return null;


        JSONObject cardPaymentMethod = null;
        try {
            cardPaymentMethod = new JSONObject()
                    .put("type", "CARD")
                    .put(
                            "parameters",
                            new JSONObject()
                                    .put("allowedAuthMethods", new JSONArray()
                                            .put("PAN_ONLY")
                                            .put("CRYPTOGRAM_3DS"))
                                    .put("allowedCardNetworks",new JSONArray()
                                            .put("AMEX")
                                            .put("DISCOVER")
                                            .put("JCB")
                                            .put("MASTERCARD")
                                            .put("VISA"))

                                    .put("billingAddressRequired", false)
                                    .put("billingAddressParameters",
                                            new JSONObject()
                                                    .put("format", "FULL")
                                                    .put("phoneNumberRequired", false))
                                    )
                    .put("tokenizationSpecification", tokenizationSpecification);
        } catch (JSONException e) { e.printStackTrace(); }


        // Currency code follows the same rule as initView: the order's own currency without a
        // type, else the type's "local_currency".
        String currencyLocal = "";
        if(activity.currentCommande.getType() == null) {
            currencyLocal = activity.currentCommande.getCurrency();
        } else {
            try { currencyLocal = activity.currentCommande.getType().getContentDict().getString("local_currency"); } catch (JSONException ignored) { }
        }

        try {
            // totalPrice uses Locale.US so the decimal separator is always a dot, as Google Pay
            // expects: prix 15.5 becomes "15.50" even on a device that writes commas.
            paymentDataRequestJson = new JSONObject()
                    .put("apiVersion", 2)
                    .put("apiVersionMinor", 0)
                    .put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod))
                    .put("transactionInfo", new JSONObject()
                            .put("totalPrice", String.format(Locale.US, "%.2f", prix))
                            .put("totalPriceStatus", "FINAL")
                            .put("currencyCode", currencyLocal)
                    )
                    .put("merchantInfo", new JSONObject()
                            .put("merchantName", "Example Photo Store")
                    )
                    .put("emailRequired", true);
        } catch (JSONException e) { e.printStackTrace(); }


        return PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
    }

    /**
     * Handles the Intent returned by Google Pay. Null payment data returns without touching the
     * overlay. Otherwise the token JSON becomes Stripe payment-method params, the overlay is
     * shown, this fragment is stored on the activity, and Confirm starts the Stripe confirmation.
     */
    public void onGooglePayResult(Intent data) {
        PaymentData paymentData = PaymentData.getFromIntent(data);
        if(paymentData == null) return;

        paymentMethodCreateParams = null;
        try { paymentMethodCreateParams = PaymentMethodCreateParams.createFromGooglePay(new JSONObject(paymentData.toJson())); } catch (JSONException e) { e.printStackTrace(); }

        activity.mainLoadingLayout.setVisibility(VISIBLE);

        activity.recapCommandeFragment = this;
        new Confirm().startTask();
    }

    /**
     * Only hides the overlay; the order already posted by Order is left as it is.
     */
    public void googlePayCancelled() {
        activity.mainLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Marks that a Stripe authentication flow is under way, stores this fragment on the activity,
     * then hands the params and this fragment to Stripe to confirm the payment intent.
     */
    public void confirmPayment(ConfirmPaymentIntentParams params) {
        toAuthenticate = true;
        activity.recapCommandeFragment = this;
        stripe.confirmPayment(this, params);
    }

    public void authenticatePayment() {

    }

    /**
     * Clears the activity's payment-fragment reference, hides the overlay and shows the bank
     * error; the order and any chosen payment path are left unchanged.
     */
    public void paymentKO() {
        activity.paiementFragment = null;
        activity.mainLoadingLayout.setVisibility(View.GONE);

        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.error_bank))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } })
                .show();
    }

    /**
     * Finishes a payment confirmed outside the payment sheet. It clears the activity's reference
     * to this fragment, bumps the persistent paid-order counter, logs purchase analytics for the
     * recorded path, then replaces the screen with the congratulations fragment.
     */
    public void paymentOK() {
        activity.recapCommandeFragment = null;

        // Analytics currency, chosen by the same rule as in initView.
        String devise = null;
        if(activity.currentCommande.getType() == null) {
            devise = activity.currentCommande.getCurrency();
        } else {
            try { devise = activity.currentCommande.getType().getContentDict().getString("local_currency"); } catch (JSONException ignored) { }
        }

        // Paid-order counter kept as a string preference: a missing value counts as "0", so "4"
        // becomes 5 and is saved back; newNb is also sent as the "repeat" parameter.
        SIAppPreferences appPreferences = new SIAppPreferences(activity);
        String nb = "0";
        if(appPreferences.getVariable("nb_commandes_paid") != null) nb = appPreferences.getVariable("nb_commandes_paid");
        int newNb = Integer.parseInt(nb) + 1;
        appPreferences.saveVariable("nb_commandes_paid", newNb + "");

        // Branches for codes 1 to 6 build the same payload: the purchase event with value,
        // currency and order id, the Adjust revenue event, and the app event named "paiement" or
        // "free". Any other code logs nothing but still counts the order and navigates.
        if(typePaiementForFirebase == 1) {
            Bundle params = new Bundle();
            params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            params.putString(FirebaseAnalytics.Param.CURRENCY, devise);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            params.putString("repeat", "" + newNb);

            // Items array sized to one slot per additional offer plus one for the main type,
            // filled offers first and product last, as in initView.
            Bundle[] items = null;
            int nbOffer = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    nbOffer++;
                }
            }
            int nbMainProduct = 0;
            if(activity.currentCommande.getType() != null) nbMainProduct = 1;
            items = new Bundle[nbOffer + nbMainProduct];

            int cptBundle = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, offer.getInt("id") + "");

                        double price = 0;
                        try {
                            price = price + offer.getDouble("amount_in_local_currency");
                        } catch (JSONException ignored) { }

                        bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                        bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                        bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        // An offer without an "id" throws before this slot is filled, so the
                        // product moves up and the last slot stays null.
                        items[cptBundle] = bundle;
                        cptBundle++;
                    } catch (JSONException ignored) { }
                }
            }

            if(activity.currentCommande.getType() != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.currentCommande.getType().getIdType() + "");

                double price = 0;
                try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                items[cptBundle] = bundle;
            }

            params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

            activity.mFirebaseAnalytics.logEvent("purchase", params);

            // Adjust revenue event carrying the same amount and currency as the purchase event.
            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            adjustEvent.setRevenue(priceFirebase, devise);
            Adjust.trackEvent(adjustEvent);

            // App event carries the currency and a fixed content type and id; the event name
            // depends on whether priceFirebase is above zero.
            Bundle parameters = new Bundle();
            parameters.putString("fb_currency", devise);
            parameters.putString("fb_content_type", "product");
            parameters.putString("fb_content_id", "photo_identite");
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            if(priceFirebase > 0) logger.logEvent("paiement", priceFirebase, parameters);
            else logger.logEvent("free", priceFirebase, parameters);
        } else if(typePaiementForFirebase == 2) { // Google Pay
            // Google Pay path: same payload as the card branch above.
            Bundle params = new Bundle();
            params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            params.putString(FirebaseAnalytics.Param.CURRENCY, devise);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            params.putString("repeat", "" + newNb);

            Bundle[] items = null;
            int nbOffer = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    nbOffer++;
                }
            }
            int nbMainProduct = 0;
            if(activity.currentCommande.getType() != null) nbMainProduct = 1;
            // Same offer-plus-product sizing as the card branch.
            items = new Bundle[nbOffer + nbMainProduct];

            int cptBundle = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, offer.getInt("id") + "");

                        double price = 0;
                        try {
                            price = price + offer.getDouble("amount_in_local_currency");
                        } catch (JSONException ignored) { }

                        bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                        bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                        bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        items[cptBundle] = bundle;
                        cptBundle++;
                    } catch (JSONException ignored) { }
                }
            }

            if(activity.currentCommande.getType() != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.currentCommande.getType().getIdType() + "");

                double price = 0;
                try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                items[cptBundle] = bundle;
            }

            params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

            // Purchase event for the Google Pay path, sent with the shared order id and counter.
            activity.mFirebaseAnalytics.logEvent("purchase", params);

            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            adjustEvent.setRevenue(priceFirebase, devise);
            Adjust.trackEvent(adjustEvent);

            Bundle parameters = new Bundle();
            parameters.putString("fb_currency", devise);
            parameters.putString("fb_content_type", "product");
            parameters.putString("fb_content_id", "photo_identite");
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            if(priceFirebase > 0) logger.logEvent("paiement", priceFirebase, parameters);
            else logger.logEvent("free", priceFirebase, parameters);
        } else if(typePaiementForFirebase == 3) { // Portemonnaie
            // Wallet path: same payload again; DebitPorteMonnaie calls paymentOK after a
            // successful debit, so this branch runs then.
            Bundle params = new Bundle();
            params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            params.putString(FirebaseAnalytics.Param.CURRENCY, devise);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            params.putString("repeat", "" + newNb);

            Bundle[] items = null;
            int nbOffer = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    nbOffer++;
                }
            }
            int nbMainProduct = 0;
            if(activity.currentCommande.getType() != null) nbMainProduct = 1;
            // Same offer-plus-product sizing.
            items = new Bundle[nbOffer + nbMainProduct];

            int cptBundle = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, offer.getInt("id") + "");

                        double price = 0;
                        try {
                            price = price + offer.getDouble("amount_in_local_currency");
                        } catch (JSONException ignored) { }

                        bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                        bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                        bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        items[cptBundle] = bundle;
                        cptBundle++;
                    } catch (JSONException ignored) { }
                }
            }

            if(activity.currentCommande.getType() != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.currentCommande.getType().getIdType() + "");

                double price = 0;
                try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                items[cptBundle] = bundle;
            }

            params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

            // Purchase event for the wallet path.
            activity.mFirebaseAnalytics.logEvent("purchase", params);

            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            adjustEvent.setRevenue(priceFirebase, devise);
            Adjust.trackEvent(adjustEvent);

            Bundle parameters = new Bundle();
            parameters.putString("fb_currency", devise);
            parameters.putString("fb_content_type", "product");
            parameters.putString("fb_content_id", "photo_identite");
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            if(priceFirebase > 0) logger.logEvent("paiement", priceFirebase, parameters);
            else logger.logEvent("free", priceFirebase, parameters);
        } else if(typePaiementForFirebase == 4) {
            // Code 4: same payload as the branches above.
            Bundle params = new Bundle();
            params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            params.putString(FirebaseAnalytics.Param.CURRENCY, devise);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            params.putString("repeat", "" + newNb);

            Bundle[] items = null;
            int nbOffer = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    nbOffer++;
                }
            }
            int nbMainProduct = 0;
            if(activity.currentCommande.getType() != null) nbMainProduct = 1;
            items = new Bundle[nbOffer + nbMainProduct];

            int cptBundle = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, offer.getInt("id") + "");

                        double price = 0;
                        try {
                            price = price + offer.getDouble("amount_in_local_currency");
                        } catch (JSONException ignored) { }

                        bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                        bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                        bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        items[cptBundle] = bundle;
                        cptBundle++;
                    } catch (JSONException ignored) { }
                }
            }

            if(activity.currentCommande.getType() != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.currentCommande.getType().getIdType() + "");

                double price = 0;
                try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                items[cptBundle] = bundle;
            }

            params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

            // Purchase event for code 4.
            activity.mFirebaseAnalytics.logEvent("purchase", params);

            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            adjustEvent.setRevenue(priceFirebase, devise);
            Adjust.trackEvent(adjustEvent);

            Bundle parameters = new Bundle();
            parameters.putString("fb_currency", devise);
            parameters.putString("fb_content_type", "product");
            parameters.putString("fb_content_id", "photo_identite");
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            if(priceFirebase > 0) logger.logEvent("paiement", priceFirebase, parameters);
            else logger.logEvent("free", priceFirebase, parameters);
        } else if(typePaiementForFirebase == 5) {
            // Code 5: same payload as the branches above.
            Bundle params = new Bundle();
            params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            params.putString(FirebaseAnalytics.Param.CURRENCY, devise);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            params.putString("repeat", "" + newNb);

            Bundle[] items = null;
            int nbOffer = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    nbOffer++;
                }
            }
            int nbMainProduct = 0;
            if(activity.currentCommande.getType() != null) nbMainProduct = 1;
            items = new Bundle[nbOffer + nbMainProduct];

            int cptBundle = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, offer.getInt("id") + "");

                        double price = 0;
                        try {
                            price = price + offer.getDouble("amount_in_local_currency");
                        } catch (JSONException ignored) { }

                        bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                        bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                        bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        items[cptBundle] = bundle;
                        cptBundle++;
                    } catch (JSONException ignored) { }
                }
            }

            if(activity.currentCommande.getType() != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.currentCommande.getType().getIdType() + "");

                double price = 0;
                try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                items[cptBundle] = bundle;
            }

            params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

            // Purchase event for code 5.
            activity.mFirebaseAnalytics.logEvent("purchase", params);

            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            adjustEvent.setRevenue(priceFirebase, devise);
            Adjust.trackEvent(adjustEvent);

            Bundle parameters = new Bundle();
            parameters.putString("fb_currency", devise);
            parameters.putString("fb_content_type", "product");
            parameters.putString("fb_content_id", "photo_identite");
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            if(priceFirebase > 0) logger.logEvent("paiement", priceFirebase, parameters);
            else logger.logEvent("free", priceFirebase, parameters);
        } else if(typePaiementForFirebase == 6) {
            // Code 6: same payload as the branches above.
            Bundle params = new Bundle();
            params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            params.putString(FirebaseAnalytics.Param.CURRENCY, devise);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            params.putString("repeat", "" + newNb);

            Bundle[] items = null;
            int nbOffer = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    nbOffer++;
                }
            }
            int nbMainProduct = 0;
            if(activity.currentCommande.getType() != null) nbMainProduct = 1;
            items = new Bundle[nbOffer + nbMainProduct];

            int cptBundle = 0;
            if(activity.currentCommande.getAdditionalOffers() != null) {
                for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, offer.getInt("id") + "");

                        double price = 0;
                        try {
                            price = price + offer.getDouble("amount_in_local_currency");
                        } catch (JSONException ignored) { }

                        bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                        bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                        bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        items[cptBundle] = bundle;
                        cptBundle++;
                    } catch (JSONException ignored) { }
                }
            }

            if(activity.currentCommande.getType() != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.currentCommande.getType().getIdType() + "");

                double price = 0;
                try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                items[cptBundle] = bundle;
            }

            params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

            // Purchase event for code 6.
            activity.mFirebaseAnalytics.logEvent("purchase", params);

            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            adjustEvent.setRevenue(priceFirebase, devise);
            Adjust.trackEvent(adjustEvent);

            Bundle parameters = new Bundle();
            parameters.putString("fb_currency", devise);
            parameters.putString("fb_content_type", "product");
            parameters.putString("fb_content_id", "photo_identite");
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            if(priceFirebase > 0) logger.logEvent("paiement", priceFirebase, parameters);
            else logger.logEvent("free", priceFirebase, parameters);
        }

        // Navigation happens for every code, including codes outside 1 to 6.
        SICongratulationsFragment fragment = new SICongratulationsFragment();
        activity.setFragment(fragment, false);
    }

    /**
     * Shows Stripe's PaymentSheet for the intent whose clientSecret Order stored. Google Pay
     * inside the sheet uses production, country "FR" and the currency saved by initView. When a
     * client email is stored it prefills the billing details; otherwise the same configuration is
     * used without them.
     */
    private void presentPaymentSheet() {

        // Configure the PaymentSheet
        PaymentSheet.GooglePayConfiguration googlePay = new PaymentSheet.GooglePayConfiguration(
                PaymentSheet.GooglePayConfiguration.Environment.Production,
                "FR",
                currency
        );
        if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail) != null) {
            PaymentSheet.BillingDetails billingDetails = new PaymentSheet.BillingDetails.Builder()
                    .email(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail))
                    .build();
            PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("Example Photo Store")
                    .allowsDelayedPaymentMethods(true)
                    .defaultBillingDetails(billingDetails)
                    .googlePay(googlePay)
                    .build();

            paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
        } else {
            PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("Example Photo Store")
                    .allowsDelayedPaymentMethods(true)
                    .googlePay(googlePay)
                    .build();

            paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
        }
    }

    /**
     * Receives the sheet result. blocked is cleared first so the user can try again after any
     * outcome. Cancel does nothing more, failure shows an error, and completion counts the order,
     * logs purchase analytics for the card path and opens the congratulations screen.
     */
    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        blocked = false;

        if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {

        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } })
                    .show();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            // Currency for the completion analytics, chosen by the same rule as paymentOK.
            String devise = null;
            if(activity.currentCommande.getType() == null) {
                devise = activity.currentCommande.getCurrency();
            } else {
                try { devise = activity.currentCommande.getType().getContentDict().getString("local_currency"); } catch (JSONException ignored) { }
            }

            // Same persistent counter update as paymentOK, so a sheet payment also raises
            // "nb_commandes_paid".
            SIAppPreferences appPreferences = new SIAppPreferences(activity);
            String nb = "0";
            if(appPreferences.getVariable("nb_commandes_paid") != null) nb = appPreferences.getVariable("nb_commandes_paid");
            int newNb = Integer.parseInt(nb) + 1;
            appPreferences.saveVariable("nb_commandes_paid", newNb + "");

            // Only the card code is logged here, since the sheet is opened only on that path; the
            // payload matches paymentOK.
            if(typePaiementForFirebase == 1) {
                Bundle params = new Bundle();
                params.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
                params.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
                params.putString("repeat", "" + newNb);

                Bundle[] items = null;
                int nbOffer = 0;
                if(activity.currentCommande.getAdditionalOffers() != null) {
                    for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                        nbOffer++;
                    }
                }
                int nbMainProduct = 0;
                if(activity.currentCommande.getType() != null) nbMainProduct = 1;
                // Offer-plus-product sizing as elsewhere.
                items = new Bundle[nbOffer + nbMainProduct];

                int cptBundle = 0;
                if(activity.currentCommande.getAdditionalOffers() != null) {
                    for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, offer.getInt("id") + "");

                            double price = 0;
                            try {
                                price = price + offer.getDouble("amount_in_local_currency");
                            } catch (JSONException ignored) { }

                            bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                            bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                            bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                            items[cptBundle] = bundle;
                            cptBundle++;
                        } catch (JSONException ignored) { }
                    }
                }

                if(activity.currentCommande.getType() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.currentCommande.getType().getIdType() + "");

                    double price = 0;
                    try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                    bundle.putString(FirebaseAnalytics.Param.PRICE, price + "");
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                    bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                    items[cptBundle] = bundle;
                }

                params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

                // Purchase event for a completed sheet payment.
                activity.mFirebaseAnalytics.logEvent("purchase", params);

                // Adjust revenue for the sheet payment.
                AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                adjustEvent.setRevenue(priceFirebase, devise);
                Adjust.trackEvent(adjustEvent);

                Bundle parameters = new Bundle();
                parameters.putString("fb_currency", devise);
                parameters.putString("fb_content_type", "product");
                parameters.putString("fb_content_id", "photo_identite");

                // The app-event name depends on priceFirebase, as in paymentOK.
                AppEventsLogger logger = AppEventsLogger.newLogger(activity);

                if(priceFirebase > 0) logger.logEvent("paiement", priceFirebase, parameters);
                else logger.logEvent("free", priceFirebase, parameters);
            }

            // Unlike paymentOK, activity.recapCommandeFragment is not cleared before leaving.
            SICongratulationsFragment fragment = new SICongratulationsFragment();
            activity.setFragment(fragment, false);
        }
    }

    /**
     * Posts currentCommande to the server off the main thread. On success it keeps the client
     * secret and order id, recomputes prix from the order, then either ends a free order at once
     * or opens the payment path named by typePaiementForFirebase.
     */
    public class Order extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = SIWebServices.sendOrder(activity, activity.currentCommande);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null or error response shows the error; its OK button clears every stored client
            // field and both tokens, reloads the menu and goes back two screens, which signs the
            // user out.
            if(resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);

                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientId, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientEmail, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientNom, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPrenom, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientAdresse, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientCodePostal, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientVille, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPays, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientTelephone, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyToken, null);
                                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyRefreshToken, null);
                                activity.loadMenu();
                                activity.back(true);
                                activity.back(true);
                            }
                        })
                        .show();
            } else {

                // A missing secret or id leaves the previous value, so fields from an earlier
                // order can remain.
                try { clientSecret = resultFlux.getData().getString("stripe_client_secret"); } catch (JSONException ignored) { }
                try { orderId = resultFlux.getData().getInt("id"); } catch (JSONException ignored) { }

                // Orders without a type are priced as the sum of all additional offers minus the
                // promo, clamped at zero: 4.00 + 6.00 − 3.00 = 7.00.
                if(activity.currentCommande.getType() == null) {
                    double price = 0;
                    for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                        try {
                            price = price + offer.getDouble("amount_in_local_currency");
                        } catch (JSONException ignored) { }
                    }

                    if(activity.currentCommande.getPricePromo() > 0) {
                        double prixPromo = activity.currentCommande.getPricePromo();
                        price = price - prixPromo;
                    }

                    if(price < 0) price = 0;
                    prix = price;
                } else {
                    // With a type, only additional offers whose id appears in the type's
                    // optional_offers count, plus the type's amount, minus the promo. If
                    // optional_offers is missing, prix keeps its value from loadRecap.
                    JSONArray offers = null;
                    try { offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers"); } catch (JSONException ignored) { }

                    if (offers != null) {
                        double price = 0;

                        for (int i = 0; i < offers.length(); i++) {
                            JSONObject offer = null;
                            try { offer = (JSONObject) offers.get(i); } catch (JSONException ignored) { }
                            if(offer == null) continue;

                            if(activity.currentCommande.getAdditionalOffers() != null) {
                                for(JSONObject offerSelected : activity.currentCommande.getAdditionalOffers()) {
                                    // Each optional offer is added at most once, because the inner
                                    // loop breaks at the first matching selection.
                                    try { if(offerSelected.getInt("id") == offer.getInt("id")) { price = price + offer.getDouble("amount_in_local_currency"); break; } } catch (JSONException ignored) { }
                                }
                            }
                        }

                        try { price = price + activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"); } catch (JSONException ignored) { }

                        if(activity.currentCommande.getPricePromo() > 0) {
                            double prixPromo = activity.currentCommande.getPricePromo();
                            price = price - prixPromo;
                        }

                        if(price < 0) price = 0;
                        prix = price;
                    }
                }
                // Snapshot used later as the reported revenue in paymentOK and
                // onPaymentSheetResult.
                priceFirebase = prix;

                // A free order needs no payment: it records zero revenue with Adjust, logs the
                // "free" app event, hides the overlay and opens the congratulations screen.
                // paymentOK is not called, so the paid-order counter stays unchanged.
                if(prix == 0) {
                    String devise = null;
                    if(activity.currentCommande.getType() == null) {
                        devise = activity.currentCommande.getCurrency();
                    } else {
                        try { devise = activity.currentCommande.getType().getContentDict().getString("local_currency"); } catch (JSONException ignored) { }
                    }

                    Bundle params = new Bundle();
                    params.putDouble(FirebaseAnalytics.Param.VALUE, 0);
                    params.putString(FirebaseAnalytics.Param.CURRENCY, devise);
                    params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId + "");

                    Bundle[] items = null;
                    int nbOffer = 0;
                    if(activity.currentCommande.getAdditionalOffers() != null) {
                        for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                            nbOffer++;
                        }
                    }
                    int nbMainProduct = 0;
                    if(activity.currentCommande.getType() != null) nbMainProduct = 1;
                    items = new Bundle[nbOffer + nbMainProduct];

                    // Item bundles here carry only a name, with the same offers-then-product order
                    // as elsewhere.
                    int cptBundle = 0;
                    if(activity.currentCommande.getAdditionalOffers() != null) {
                        for(JSONObject offer : activity.currentCommande.getAdditionalOffers()) {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + offer.getInt("id"));
                                items[cptBundle] = bundle;
                                cptBundle++;
                            } catch (JSONException ignored) { }
                        }
                    }

                    if(activity.currentCommande.getType() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                        items[cptBundle] = bundle;
                    }

                    params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);

                    AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                    adjustEvent.setRevenue(0.0, devise);
                    Adjust.trackEvent(adjustEvent);

                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);

                    Bundle parameters = new Bundle();
                    parameters.putString("fb_currency", devise);
                    parameters.putString("fb_content_type", "product");
                    parameters.putString("fb_content_id", "photo_identite");

                    logger.logEvent("free", 0, parameters);

                    activity.mainLoadingLayout.setVisibility(View.GONE);

                    SICongratulationsFragment fragment = new SICongratulationsFragment();
                    activity.setFragment(fragment, false);
                } else {

                    // Paid orders continue by path: 1 opens the PaymentSheet, 2 starts Google Pay,
                    // 3 debits the chosen wallet. The overlay is hidden first and shown again for
                    // 2 and 3.
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    if(typePaiementForFirebase == 1) {
                        presentPaymentSheet();
                    } else if(typePaiementForFirebase == 2) {
                        // The fragment is stored on the activity before Google Pay opens, then
                        // after 2000 ms the payment data request is resolved through the activity
                        // with its request code.
                        activity.recapCommandeFragment = SIRecapCommandeFragment.this;
                        activity.mainLoadingLayout.setVisibility(VISIBLE);
                        typePaiementForFirebase = 2;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                Task<PaymentData> futurePaymentData = paymentsClient.loadPaymentData(createPaymentDataRequest());
                                AutoResolveHelper.resolveTask(futurePaymentData, activity, SIMainActivity.LOAD_PAYMENT_DATA_REQUEST_CODE);
                            }
                        }, 2000);
                    } else if(typePaiementForFirebase == 3) {
                        // The wallet debit uses currentWallet, so choixWallet must have set it
                        // before this order was posted.
                        activity.mainLoadingLayout.setVisibility(VISIBLE);
                        typePaiementForFirebase = 3;
                        DebitPorteMonnaie debitPorteMonnaie = new DebitPorteMonnaie();
                        debitPorteMonnaie.walletId = currentWallet.getWalletId();
                        debitPorteMonnaie.startTask();
                    }
                }
            }
        }
    }

    /**
     * Does no background work; onPostExecute confirms the Google Pay payment with the stored
     * Stripe params and client secret. It therefore needs onGooglePayResult and Order to have set
     * both fields.
     */
    public class Confirm extends SIAsyncTask {

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            confirmPayment(ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(paymentMethodCreateParams, clientSecret));
        }
    }

    /**
     * Asks the server to pay order orderId from wallet walletId. It hides the overlay either way
     * and calls paymentOK only on success.
     */
    public class DebitPorteMonnaie extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public int walletId;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = SIWebServices.achatPorteMonnaie(activity, walletId, orderId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(resultFlux == null || resultFlux.isError()) {
                // Both error branches show the same generic message, whether or not the server
                // returned a positive error code.
                if (resultFlux != null && resultFlux.getCode() > 0) {
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_message))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } })
                            .show();
                } else {
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_message))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } })
                            .show();
                }
            } else {
                paymentOK();
            }
        }
    }

    /**
     * Loads the wallets available to the user, keeps those whose credit covers prix, then always
     * starts GetMyWallet, even after an error, so loadRecap still runs.
     */
    public class GetWallets extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = SIWebServices.getWallets(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } })
                        .show();
            } else {
                // Wallets come from the response's "credit" array; without it the list is set to
                // empty.
                JSONArray wallets = null;
                try { wallets = resultFlux.getData().getJSONArray("credit"); } catch (JSONException ignored) { }

                arrayOfWallets = new ArrayList<>();

                if (wallets != null) {
                    // Any index whose get fails leaves wallet null and is skipped by continue.
                    for (int i = 0; i <= wallets.length(); i++) {
                        JSONObject wallet = null;
                        try {
                            wallet = (JSONObject) wallets.get(i);
                        } catch (JSONException ignored) { }
                        if (wallet == null) continue;

                        // Missing fields leave the wallet's defaults; credit then decides whether
                        // it is kept.
                        SIWallet myWalletTmp = new SIWallet();
                        try {
                            myWalletTmp.setCredit(wallet.getDouble("amount_in_local_currency"));
                        } catch (JSONException ignored) { }
                        try {
                            myWalletTmp.setCurrency(wallet.getString("local_currency_symbol"));
                        } catch (JSONException ignored) { }
                        try {
                            myWalletTmp.setWalletId(wallet.getInt("id"));
                        } catch (JSONException ignored) { }
                        try {
                            myWalletTmp.setEmail(wallet.getJSONObject("owner").getString("email"));
                        } catch (JSONException ignored) { }

                        // Compared with prix as set by loadRecap before this task ran, so a promo
                        // already applied counts; a later promo does not re-filter this list.
                        if(myWalletTmp.getCredit() >= prix) {
                            arrayOfWallets.add(myWalletTmp);
                        }
                    }
                }
            }

            new GetMyWallet().startTask();
        }
    }

    /**
     * Checks a promo code with the server. On success it hides the code field, stores the discount
     * and code on the order, and calls loadRecap, which shows the discount line and may make the
     * order free: 15.50 with 20.00 off becomes 0.00 and the free button.
     */
    public class PromotionCheck extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public String code;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = SIWebServices.promotionCheck(activity, code);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The fragment may have left the screen while the request ran; without a view nothing
            // is updated.
            if(getView() == null) return;

            // A null or error response means the code was refused; the order keeps its previous
            // promo state.
            if(resultFlux == null || resultFlux.isError()) {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.Le_code_n_est_pas_valide))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } })
                        .show();
            } else {
                ((EditText) getView().findViewById(R.id.promoEditText)).setVisibility(GONE);

                String message_ = getString(R.string.Vous_beneficiez_d_une_remise_de);

                message_ = message_ + " ";
                try { message_ = message_ + String.format("%.2f", resultFlux.getData().getDouble("amount_in_local_currency")); } catch (JSONException ignored) { }
                message_ = message_ + " ";
                try { message_ = message_ + resultFlux.getData().getString("local_currency_symbol"); } catch (JSONException ignored) { }

                try {
                    // A missing amount leaves the earlier promo price while the code is still
                    // recorded, so achatAction no longer treats the text as unapplied.
                    activity.currentCommande.setPricePromo(resultFlux.getData().getDouble("amount_in_local_currency"));
                } catch (JSONException ignored) { }
                activity.currentCommande.setCodePromo(code);

                loadRecap();
            }
        }
    }

    /**
     * Reads the user's own wallet, hides the overlay and calls loadRecap in every case, so the
     * wallet button reflects the result. An error shows a dialog and keeps the previous myWallet.
     */
    public class GetMyWallet extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = SIWebServices.getWallet(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(resultFlux == null || resultFlux.isError()) {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } })
                        .show();
            } else {

                JSONObject wallet = null;
                try { wallet = resultFlux.getData().getJSONObject("wallet"); } catch (JSONException ignored) { }
                // A response without a "wallet" object refreshes the summary and stops, leaving
                // myWallet as it was.
                if(wallet == null) { loadRecap(); return; }

                myWallet = new SIWallet();
                try { myWallet.setCredit(wallet.getDouble("amount_in_local_currency")); } catch (JSONException ignored) { }
                try { myWallet.setCurrency(wallet.getString("local_currency_symbol")); } catch (JSONException ignored) { }
                try { myWallet.setWalletId(wallet.getInt("id")); } catch (JSONException ignored) { }
                try { myWallet.setEmail(wallet.getJSONObject("owner").getString("email")); } catch (JSONException ignored) { }

                // A wallet that cannot cover prix is dropped, so loadRecap does not offer it.
                if(myWallet.getCredit() < prix) myWallet = null;
            }

            loadRecap();
        }
    }
}
