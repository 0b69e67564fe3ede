package com.cytabex.fragments.historique.addoffer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.annotation.Nullable;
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
import com.cytabex.fragments.recapcommande.SIChoixWalletFragment;
import com.cytabex.fragments.recapcommande.SICongratulationsFragment;
import com.cytabex.models.SIBanqueIdeal;
import com.cytabex.models.SIResultFlux;
import com.cytabex.models.SIWallet;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;
import com.cytabex.webservices.SIWebServicesConstantes;
import com.stripe.android.GooglePayConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.stripe.android.view.CardInputWidget;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to an SIMainActivity, whose currentCommande, mainLoadingLayout and
 * mFirebaseAnalytics it reads and drives throughout; every async task is an inner class, so its
 * callbacks write straight into this fragment's fields on the main thread.
 */
public class SIPaiementAddOfferViewFragment extends Fragment {
    /**
     * Host activity, used as the Context for dialogs, preferences and web-service calls, and as
     * the holder of the current order and the shared loading overlay.
     */
    public SIMainActivity activity;
    /**
     * The user's own wallet from GetMyWallet, or null when its credit is below prix; a failed
     * fetch leaves the earlier value in place.
     */
    public SIWallet myWallet;
    /**
     * Wallets from GetWallets whose credit covers prix; rebuilt on each successful fetch and left
     * as it was when the fetch fails, so it is null if no fetch has succeeded yet.
     */
    public ArrayList<SIWallet> arrayOfWallets;
    /**
     * Wallet passed to choixWallet; the type-3 branch of Order reads its id to debit it, so it
     * must be set before that order task starts.
     */
    public SIWallet currentWallet;
    private LinearLayout contentFirstLayout;
    private RelativeLayout cardEtapeLayout;
    private RelativeLayout firstEtapeLayout;
    /**
     * Public flag; within this class it is only ever set to true, by confirmPayment and by the
     * three Confirm tasks, just before a Stripe confirmation step.
     */
    public boolean toAuthenticate;
    /**
     * Server id of the created order, read from the order reply's "id"; sent with a wallet debit
     * and reported as the analytics transaction id. It keeps its previous value (0 at first) if
     * the reply lacks the key.
     */
    private int orderId;
    private EditText nomIdealEditText;
    private ArrayList<SIBanqueIdeal> arrayOfBanques;
    /**
     * iDEAL bank picked in the bank list dialog; null until a pick, and the iDEAL pay button
     * refuses to continue while it is null.
     */
    private SIBanqueIdeal currentBanque;
    private EditText nomEditText;
    /**
     * Read first by the Giropay and iDEAL pay buttons, which do nothing while it is true;
     * onPaymentSheetResult resets it to false.
     */
    private boolean blocked;
    /**
     * Stripe payment method built by the Giropay, iDEAL, Przelewy24 or Google Pay step and
     * consumed later by Confirm or confirmGiro together with clientSecret; null when the Google
     * Pay data can't be parsed.
     */
    private PaymentMethodCreateParams paymentMethodCreateParams;
    /**
     * Set true when the Google Pay sheet is launched; nothing in this class clears it.
     */
    private boolean forGooglePlay;
    private PaymentsClient paymentsClient;
    /**
     * The Fragment-based PaymentSheet constructor registers for an activity result, which Android
     * only allows before the fragment is started, so it is built in initViews during onViewCreated
     * rather than on demand.
     */
    public PaymentSheet paymentSheet;
    /**
     * PaymentIntent client secret from the latest order reply's "stripe_client_secret", null if
     * the key is missing. PaymentSheet and every ConfirmPaymentIntentParams here use it, so the
     * matching order task must have finished first.
     */
    private String clientSecret;
    /**
     * ISO currency code (the type's "local_currency" or the order's getCurrency), not the display
     * symbol; set by Order and passed to the PaymentSheet Google Pay configuration and to
     * analytics.
     */
    private String currency;
    /**
     * Payment method code: 1 card through PaymentSheet, 2 Google Pay, 3 wallet debit, 4 Giropay, 5
     * iDEAL, 6 Przelewy24. Order picks its next step from codes 1 to 3, and paymentOK logs
     * analytics only for codes 1 to 6.
     */
    private int typePaiementForFirebase;
    /**
     * Keeps porteMonnaieAction from opening a second wallet bottom sheet; reset by the sheet's
     * close or continue callback.
     */
    private boolean choixWalletOpen;
    /**
     * Copy of prix taken each time prix is computed, used as the revenue value in paymentOK.
     * initViews takes it before it may zero prix, so the two can differ.
     */
    private double priceFirebase;
    /**
     * Amount to charge in local currency, never negative: base product price plus the selected
     * optional offers, minus any promo, clamped at zero. Recomputed by initViews and by every
     * order task, and compared against wallet credit.
     */
    public double prix;
    /**
     * Shows an animated waiting image loaded from assets; hidden in initViews and again on most
     * result paths.
     */
    private WebView waitWebView;
    /**
     * Stripe client built with the publishable key constant; confirmPayment and confirmGiro run
     * the PaymentIntent confirmation through it, with this fragment as host.
     */
    public Stripe stripe;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Because of the cast, the fragment only works inside SIMainActivity; any other host
        // throws ClassCastException at attach time, before any view exists.
        this.activity = (SIMainActivity) context;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Logs a manual screen_view each time the fragment resumes, so returning from the terms
        // page or a payment sheet counts as another view.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PaiementAddOfferView");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPaiementAddOfferViewViewController");
        this.activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Creates the order on the server for the card, Google Pay and wallet paths. It then uses the
     * typePaiementForFirebase code set beforehand to either finish a free order or continue to the
     * chosen payment.
     */
    public class Order extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the background thread; resultFlux stays null if the call returns nothing,
            // and onPostExecute treats that as an error.
            this.resultFlux = SIWebServices.sendOrder(activity, activity.currentCommande);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Success needs a non-null reply without an error flag; anything else falls to the
            // reset branch at the end.
            if (this.resultFlux != null && !this.resultFlux.isError()) {
                JSONObject object = null;
                JSONArray array = null;
                String string = null;

                // On récupére le clientSecret

                string = null;
                try {
                    // A missing key is swallowed and leaves clientSecret null, so the later
                    // PaymentSheet or Stripe call gets no secret.
                    string= this.resultFlux.getData().getString("stripe_client_secret");
                } catch (JSONException e) {
                }

                clientSecret = string;

                try {
                    // orderId is used later for the wallet debit and as the analytics transaction
                    // id.
                    orderId = resultFlux.getData().getInt("id");
                } catch (JSONException e) {
                }

                // No product type means the order is only add-on offers, so their own amounts are
                // summed. Example: offers of 3.50 and 4.00 with a promo of 10 give 7.50 − 10 =
                // −2.50, which is clamped to 0 and leads to the free path below.
                if(activity.currentCommande.getType() == null){
                    prix = 0;
                    for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                        try {
                            prix += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }
                    }

                    // The promo is subtracted only when positive, so a zero or negative promo
                    // never raises the total.
                    if(activity.currentCommande.getPricePromo() > 0)
                        prix -= activity.currentCommande.getPricePromo();

                    if(prix < 0)
                        prix = 0;
                }
                else {
                    // With a product type, prices come from the type's optional_offers catalogue
                    // rather than from the selected offers themselves; if that list can't be read,
                    // prix keeps its current value.
                    try {
                        array = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                    }
                    catch (JSONException e) {
                    }

                    if (array != null) {
                        double price = 0;

                        // Walks the catalogue, not the selection, so the order of catalogue
                        // entries decides nothing but the summing order.
                        for (int i = 0 ; i < array.length() ; ++i) {
                            object = null;
                            try {
                                object = (JSONObject) array.get(i);
                            }
                            catch (JSONException e) {
                            }

                            if (object != null) {
                                // For each catalogue entry, look for a selected offer with the
                                // same id. The break makes each catalogue entry count at most once
                                // even if the same id is selected twice, and selected ids absent
                                // from the catalogue add nothing.
                                for (JSONObject object1 : activity.currentCommande.getAdditionalOffers()) {

                                    boolean sameId = true;

                                    try {
                                        if (object1.getInt("id") != object.getInt("id"))
                                            sameId = false;
                                    }
                                    catch (JSONException e) {
                                        // An unreadable id on either side counts as no match.
                                        sameId = false;
                                    }

                                    if(sameId){

                                        try {
                                            price += object.getDouble("amount_in_local_currency");
                                        }
                                        catch (JSONException e) {
                                        }

                                        break;

                                    }

                                }
                            }
                        }

                        // The base product price is added after the options. Example: catalogue
                        // {3: 2.00, 7: 5.00}, selected id 7, base 15.00 and promo 4 give 5 + 15 −
                        // 4 = 16.00.
                        try {
                            price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                        }
                        catch (JSONException e) {
                        }

                        if(activity.currentCommande.getPricePromo() > 0)
                            price -= activity.currentCommande.getPricePromo();

                        // Clamp so a promo larger than the total yields exactly 0, which triggers
                        // the free path.
                        if(price < 0)
                            price = 0;

                        prix = price;
                    }
                }

                // Snapshot used later as the reported revenue.
                priceFirebase = prix;

                string = null;
                if(activity.currentCommande.getType() == null){
                    string = activity.currentCommande.getCurrency();
                }
                else
                {
                    try {
                        // ISO code for the payment, distinct from the display symbol used on
                        // buttons.
                        string = activity.currentCommande.getType().getContentDict().getString("local_currency");
                    }
                    catch (JSONException e) {
                    }
                }

                currency = string;

                // An exact zero, whether from a zero total or from the clamp, skips payment
                // entirely: sendOrder has already created the order, so only analytics and a
                // confirmation follow.
                if(prix == 0) {

                    // Paiement réussi

                    string = null;
                    if(activity.currentCommande.getType() == null){
                        string = activity.currentCommande.getCurrency();
                    }
                    else
                    {
                        try {
                            string = activity.currentCommande.getType().getContentDict().getString("local_currency");
                        }
                        catch (JSONException e) {
                        }
                    }

                    currency = string;

                    Bundle bundle = new Bundle();
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, 0);
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                    bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);

                    // Création des items

                    int nb = 0;

                    if(activity.currentCommande.getAdditionalOffers() != null){
                        for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                            ++nb;
                        }
                    }

                    if(activity.currentCommande.getType() != null){
                        ++nb;
                    }

                    // Sized to the number of offers plus one for the product; an offer whose id
                    // can't be read is skipped, leaving a null slot at the end of the array.
                    Bundle[] bundles = new Bundle[nb];

                    nb = 0;
                    if(activity.currentCommande.getAdditionalOffers() != null){
                        for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                            Bundle bundleItem = new Bundle();
                            try {
                                bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + object1.getInt("id"));

                                bundles[nb] = bundleItem;

                                ++nb;
                            } catch (JSONException e) {
                            }
                        }
                    }

                    if(activity.currentCommande.getType() != null){
                        Bundle bundleItem = new Bundle();
                        // The product item name is the type id with a prefix, matching the
                        // "option_" prefix used for offers.
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());

                        bundles[nb] = bundleItem;

                        ++nb;
                    }

                    bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

                    // Adjust revenue event with a zero amount in the order's currency, so free
                    // orders are still counted.
                    AdjustEvent adjustEvent = new AdjustEvent("ctdfxf");
                    adjustEvent.setRevenue(0, currency);
                    Adjust.trackEvent(adjustEvent);

                    // Faceboook

                    Bundle bundleFace = new Bundle();
                    bundleFace.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
                    bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                    bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

                    // Facebook gets a custom "free" event with value 0.
                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                    logger.logEvent("free", 0, bundleFace);

                    // Both waiting indicators are hidden because no payment UI follows.
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    waitWebView.setVisibility(View.GONE);

                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // On OK, calls the app rating helper with the package name,
                                    // then pushes the order history screen onto the back stack.
                                    AppRate.app_launched(activity, activity.getPackageName());

                                    SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                                    activity.pushFragment(fragment, true);
                                }
                            }).show();

                    // Returning here keeps a free order out of the payment dispatch below.
                    return;

                }

                // Paid order: hide the loader, then route by the method code chosen before the
                // order was sent; codes other than 1 to 3 do nothing here.
                activity.mainLoadingLayout.setVisibility(View.GONE);

                if(typePaiementForFirebase == 1){
                    // Card path: the secret from this reply opens the PaymentSheet, whose result
                    // comes back to onPaymentSheetResult.
                    presentPaymentSheet();
                }
                else if(typePaiementForFirebase == 2){

                    // Stored on the activity before Google Pay is launched, because
                    // AutoResolveHelper delivers the result to the activity rather than to this
                    // fragment.
                    activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    typePaiementForFirebase = 2;

                    CardInputWidget card_input_widget = getView().findViewById(R.id.card_input_widget);
                    InputMethodManager im = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                    // Uses the card widget's window token to close the soft keyboard before the
                    // Google Pay sheet appears.
                    im.hideSoftInputFromWindow(card_input_widget.getWindowToken(), 0);

                    forGooglePlay = true;

                    // Wait

                    Handler handler = new Handler();
                    // Google Pay is launched after a fixed 2000 ms delay through a Handler on the
                    // main thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // createPaymentDataRequest prices the sheet from prix as recomputed
                            // above; AutoResolveHelper then shows the Google Pay UI and returns
                            // the outcome to the activity under LOAD_PAYMENT_DATA_REQUEST_CODE.
                            Task<PaymentData> task = paymentsClient.loadPaymentData(createPaymentDataRequest());

                            AutoResolveHelper.resolveTask(task, activity, SIMainActivity.LOAD_PAYMENT_DATA_REQUEST_CODE);
                        }
                    }, 2000);

                }
                else if(typePaiementForFirebase == 3){
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    typePaiementForFirebase = 3;

                    // Wallet path: now that orderId exists, debit currentWallet; the loader stays
                    // visible until DebitPorteMonnaie finishes.
                    DebitPorteMonnaie debit = new DebitPorteMonnaie();
                    debit.walletId = currentWallet.getWalletId();
                    debit.startTask();
                }
            }
            else {

                // Any failure of the order call, including a null reply, ends here.
                waitWebView.setVisibility(View.GONE);
                activity.mainLoadingLayout.setVisibility(View.GONE);

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // On réinitialise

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

                                // After the stored client identity, address and both tokens are
                                // wiped, the menu is rebuilt and two back steps leave the checkout
                                // screens.
                                activity.loadMenu();
                                activity.back(true);
                                activity.back(true);
                            }
                        }).show();
            }
        }
    }

    /**
     * The background step is empty, so this only moves to the main thread two things: registering
     * this fragment on the activity and setting toAuthenticate. The iDEAL params stay in
     * paymentMethodCreateParams.
     */
    public class ConfirmIdeal extends SIAsyncTask {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

            toAuthenticate = true;
        }
    }

    /**
     * Same empty background step as ConfirmIdeal, used after the Przelewy24 params have been
     * built; it only registers the fragment and raises toAuthenticate.
     */
    public class ConfirmPrzelewy extends SIAsyncTask {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

            toAuthenticate = true;
        }
    }

    /**
     * Giropay counterpart of ConfirmIdeal; nothing runs in the background, and onPostExecute only
     * sets the activity link and the flag.
     */
    public class ConfirmGiropay extends SIAsyncTask {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

            toAuthenticate = true;
        }
    }

    /**
     * Debits the chosen wallet for the already created order; walletId must be set before
     * startTask, and orderId must already hold the id from Order's reply.
     */
    public class DebitPorteMonnaie extends SIAsyncTask {
        public int walletId;
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends both the wallet id and the order id, so the order must exist before the debit
            // starts.
            this.resultFlux = SIWebServices.achatPorteMonnaie(activity, this.walletId, orderId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The loader is hidden on every outcome.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Success runs paymentOK, which logs analytics under code 3 and opens the
            // congratulations screen. Both failure branches show the same generic error and leave
            // the user on this screen.
            if (this.resultFlux != null && !this.resultFlux.isError()) {
                paymentOK();
            }
            else if(resultFlux != null && resultFlux.getCode() > 0) {

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
            else {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Fetches the wallets offered for payment, keeps those whose credit covers prix, and then
     * chains into GetMyWallet whether or not the fetch succeeded.
     */
    public class GetWallets extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            this.resultFlux = SIWebServices.getWallets(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (this.resultFlux != null && !this.resultFlux.isError()) {
                JSONObject object = null;
                JSONArray array = null;
                try {
                    // Wallets are read from the "credit" array; if it is missing, arrayOfWallets
                    // stays empty.
                    array = this.resultFlux.getData().getJSONArray("credit");
                } catch (JSONException e) {
                }

                arrayOfWallets = new ArrayList<>();

                if(array != null){
                    for (int i = 0 ; i <= array.length() ; ++i) {
                        object = null;
                        try {
                            object = (JSONObject) array.get(i);
                        } catch (JSONException e) {
                        }

                        // Any index whose read fails yields null and is skipped.
                        if(object == null){
                            continue;
                        }

                        SIWallet wallet = new SIWallet();

                        try {
                            // Each field is read in its own try, so a missing key leaves only that
                            // field at its default.
                            wallet.setCredit(object.getDouble("amount_in_local_currency"));
                        } catch (JSONException e) {
                        }
                        try {
                            wallet.setCurrency(object.getString("local_currency_symbol"));
                        }
                        catch (JSONException e) {
                        }
                        try {
                            wallet.setWalletId(object.getInt("id"));
                        } catch (JSONException e) {
                        }
                        try {
                            wallet.setEmail(object.getJSONObject("owner").getString("email"));
                        } catch (JSONException e) {
                        }

                        // Wallets that can't cover the whole price are dropped. Example: with prix
                        // 16.00, a wallet holding 12.00 is left out and one holding exactly 16.00
                        // is kept.
                        if(wallet.getCredit() >= prix)
                            arrayOfWallets.add(wallet);
                    }
                }
            }
            else {
                // On failure only the waiting animation is hidden here; GetMyWallet, started
                // below, hides the main loader.
                waitWebView.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }

            // Started on both branches, so the wallet check always ends in either the wallet
            // dialog or an order.
            new GetMyWallet().startTask();
        }
    }

    /**
     * Fetches the user's own wallet, then decides whether to offer wallet payment or start the
     * card order straight away.
     */
    public class GetMyWallet extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            this.resultFlux = SIWebServices.getWallet(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Both loaders are hidden first; whichever branch starts an order turns the main
            // loader back on.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            waitWebView.setVisibility(View.GONE);

            if (this.resultFlux != null && !this.resultFlux.isError()) {
                JSONObject object = null;
                try {
                    // The wallet sits under "wallet" in the reply; if it is missing, myWallet
                    // keeps its earlier value.
                    object = this.resultFlux.getData().getJSONObject("wallet");
                } catch (JSONException e) {
                }

                if (object != null)
                {

                    myWallet = new SIWallet();

                    try {
                        myWallet.setCredit(object.getDouble("amount_in_local_currency"));
                    } catch (JSONException e) {
                    }
                    try {
                        myWallet.setCurrency(object.getString("local_currency_symbol"));
                    }
                    catch (JSONException e) {
                    }
                    try {
                        myWallet.setWalletId(object.getInt("id"));
                    } catch (JSONException e) {
                    }
                    try {
                        myWallet.setEmail(object.getJSONObject("owner").getString("email"));
                    } catch (JSONException e) {
                    }

                    // A wallet that falls short of the full price is discarded, so only full
                    // payment from a wallet is offered.
                    if(myWallet.getCredit() < prix)
                        myWallet = null;

                }

            }
            else {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            }

            boolean displayPorteMonnaie = false;

            // Wallet payment is offered when at least one wallet from GetWallets, or the user's
            // own wallet, covers prix.
            if(arrayOfWallets != null && arrayOfWallets.size() > 0)
                displayPorteMonnaie = true;

            if(myWallet != null)
            {
                if(myWallet != null && myWallet.getCredit() >= prix)
                    displayPorteMonnaie = true;
            }

            String currency = null;

            if(activity.currentCommande.getType() == null) {
                currency = activity.currentCommande.getCurrencySymbol();
            }
            else {
                try {
                    currency = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
                } catch (JSONException e) {
                }
            }

            currency = null;

            if(activity.currentCommande.getType() == null) {
                currency = activity.currentCommande.getCurrencySymbol();
            }
            else {
                try {
                    currency = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
                } catch (JSONException e) {
                }
            }


            // Requiring prix > 0 keeps a free order from prompting for a wallet; it goes straight
            // to Order, which takes the free path.
            if(displayPorteMonnaie && prix > 0){
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Yes opens the wallet picker and sends no order here; the order
                                // starts in choixWallet once a wallet is passed in.
                                porteMonnaieAction();

                            }
                        })
                        .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                // No falls back to the card path: code 1 makes Order present the
                                // PaymentSheet.
                                typePaiementForFirebase = 1;

                                new SIPaiementAddOfferViewFragment.Order().startTask();

                            }
                        })
                        .setMessage(activity.getString(R.string.Souhaitez_vous_utiliser_votre_porte_monnaie_pour_payer_))
                        .create();
                alertDialog.show();

            }
            else{

                // With no wallet able to cover the price, the card order starts as soon as the
                // checks finish, with no prompt.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                typePaiementForFirebase = 1;

                new SIPaiementAddOfferViewFragment.Order().startTask();

            }

        }
    }

    /**
     * Creates a Giropay order and recomputes prix under the same rules as Order. It then swaps the
     * first step for the Giropay form, whose button builds the payment method.
     */
    public class OrderGiropay extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // As with Order, a null reply is treated as an error.
            this.resultFlux = SIWebServices.sendOrderGiropay(activity, activity.currentCommande);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (this.resultFlux != null && !this.resultFlux.isError()) {
                JSONObject object = null;
                JSONArray array = null;
                String string = null;

                // On récupére le clientSecret

                string = null;
                try {
                    string= this.resultFlux.getData().getString("stripe_client_secret");
                } catch (JSONException e) {
                }

                // The client secret is stored for confirmGiro, which pairs it with the Giropay
                // params built on the button tap.
                clientSecret = string;

                try {
                    orderId = resultFlux.getData().getInt("id");
                } catch (JSONException e) {
                }

                // Same total as in Order; the five copies of this calculation (initViews and the
                // four order tasks) must be changed together.
                if(activity.currentCommande.getType() == null){
                    prix = 0;
                    for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                        try {
                            prix += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }
                    }

                    if(activity.currentCommande.getPricePromo() > 0)
                        prix -= activity.currentCommande.getPricePromo();

                    if(prix < 0)
                        prix = 0;
                }
                else {
                    try {
                        array = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                    }
                    catch (JSONException e) {
                    }

                    if (array != null) {
                        double price = 0;

                        // An empty optional_offers list still sets prix to the base price minus
                        // the promo, clamped at zero.
                        for (int i = 0 ; i < array.length() ; ++i) {
                            object = null;
                            try {
                                object = (JSONObject) array.get(i);
                            }
                            catch (JSONException e) {
                            }

                            if (object != null) {
                                for (JSONObject object1 : activity.currentCommande.getAdditionalOffers()) {

                                    boolean sameId = true;

                                    try {
                                        if (object1.getInt("id") != object.getInt("id"))
                                            sameId = false;
                                    }
                                    catch (JSONException e) {
                                        sameId = false;
                                    }

                                    if(sameId){

                                        try {
                                            price += object.getDouble("amount_in_local_currency");
                                        }
                                        catch (JSONException e) {
                                        }

                                        break;

                                    }

                                }
                            }
                        }

                        try {
                            price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                        }
                        catch (JSONException e) {
                        }

                        if(activity.currentCommande.getPricePromo() > 0)
                            price -= activity.currentCommande.getPricePromo();

                        if(price < 0)
                            price = 0;

                        prix = price;
                    }
                }

                // Revenue snapshot for this payment; paymentOK reports it under code 4.
                priceFirebase = prix;

                activity.mainLoadingLayout.setVisibility(View.GONE);

                // getView() must be non-null when the task finishes, or these lookups throw
                // NullPointerException.
                firstEtapeLayout.setVisibility(View.GONE);
                RelativeLayout giropayEtapeLayout = getView().findViewById(R.id.giropayEtapeLayout);
                giropayEtapeLayout.setVisibility(View.VISIBLE);

                // nomEditText

                nomEditText = getView().findViewById(R.id.nomEditText);
                nomEditText.setTypeface(SIFonts.getLatoRegular(activity));
                // Prefilled with the stored kKeyClientNom value; if the field is empty, payment
                // stops below.
                nomEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientNom));

                TextView content3TextView = getView().findViewById(R.id.content3TextView);
                content3TextView.setTypeface(SIFonts.getLatoRegular(activity));
                // Underlined link text built with Html.fromHtml; a tap pushes SICGVUFragment with
                // back set to true.
                content3TextView.setText(Html.fromHtml("<u>" + getString(R.string.En_payant_ma_commande) + "</u>"));

                content3TextView.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        SICGVUFragment fragment = new SICGVUFragment();
                        fragment.back = true;
                        activity.pushFragment(fragment, true);

                    }
                });

                // valider3TextView

                TextView valider3TextView = getView().findViewById(R.id.valider3TextView);
                valider3TextView.setTypeface(SIFonts.getLatoRegular(activity));

                string = null;
                if(activity.currentCommande.getType() == null){
                    string = activity.currentCommande.getCurrencySymbol();
                }
                else {
                    try {
                        string = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
                    }
                    catch (JSONException e) {
                    }
                }

                // Label comes from a format resource with the amount and the currency symbol. %.2f
                // uses the default locale, so 16 shows as 16.00 or 16,00 depending on the device.
                valider3TextView.setText(getString(R.string.Acheter_pour_, String.format("%.2f", prix), string));

                valider3TextView.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        // Ignored while blocked is true.
                        if(blocked)
                            return;

                        // With an empty name, a message is shown and the tap stops; the dialog's
                        // own return does nothing further.
                        if(nomEditText.getText().toString().length() == 0){

                            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                    .setMessage(getString(R.string.Vous_devez_renseigner_votre_nom))
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            return;

                                        }
                                    }).show();

                            return;
                        }

                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                        // Code 4 must be set before paymentOK runs, since it logs Giropay
                        // purchases under that code.
                        typePaiementForFirebase = 4;

                        // Stripe Giropay payment method carrying only the entered name as billing
                        // detail.
                        PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder().setName(nomEditText.getText().toString()).build();
                        paymentMethodCreateParams = PaymentMethodCreateParams.createGiropay(billingDetails);

                        activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

                        // The params stay in paymentMethodCreateParams for confirmGiro, which
                        // pairs them with clientSecret.
                        new ConfirmGiropay().startTask();
                    }
                });

            }
            else {

                // On failure the waiting animation is hidden and a generic error is shown.
                waitWebView.setVisibility(View.GONE);

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Creates an iDEAL order, recomputes prix, and shows the iDEAL form, where the user enters a
     * name and picks a bank before the payment method is built.
     */
    public class OrderIdeal extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends currentCommande through the iDEAL order endpoint; a null reply counts as
            // failure.
            this.resultFlux = SIWebServices.sendOrderIdeal(activity, activity.currentCommande);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (this.resultFlux != null && !this.resultFlux.isError()) {
                JSONObject object = null;
                JSONArray array = null;
                String string = null;

                // On récupére le clientSecret

                string = null;
                try {
                    string= this.resultFlux.getData().getString("stripe_client_secret");
                } catch (JSONException e) {
                }

                clientSecret = string;

                try {
                    orderId = resultFlux.getData().getInt("id");
                } catch (JSONException e) {
                }

                // Fifth of the five price copies; a pricing change must be mirrored in initViews,
                // Order, OrderGiropay and OrderPrzelewy.
                if(activity.currentCommande.getType() == null){
                    prix = 0;
                    for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                        try {
                            prix += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }
                    }

                    if(activity.currentCommande.getPricePromo() > 0)
                        prix -= activity.currentCommande.getPricePromo();

                    if(prix < 0)
                        prix = 0;
                }
                else {
                    try {
                        array = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                    }
                    catch (JSONException e) {
                    }

                    if (array != null) {
                        double price = 0;

                        for (int i = 0 ; i < array.length() ; ++i) {
                            object = null;
                            try {
                                object = (JSONObject) array.get(i);
                            }
                            catch (JSONException e) {
                            }

                            if (object != null) {
                                for (JSONObject object1 : activity.currentCommande.getAdditionalOffers()) {

                                    boolean sameId = true;

                                    try {
                                        if (object1.getInt("id") != object.getInt("id"))
                                            sameId = false;
                                    }
                                    catch (JSONException e) {
                                        sameId = false;
                                    }

                                    if(sameId){

                                        try {
                                            price += object.getDouble("amount_in_local_currency");
                                        }
                                        catch (JSONException e) {
                                        }

                                        break;

                                    }

                                }
                            }
                        }

                        try {
                            price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                        }
                        catch (JSONException e) {
                        }

                        if(activity.currentCommande.getPricePromo() > 0)
                            price -= activity.currentCommande.getPricePromo();

                        if(price < 0)
                            price = 0;

                        prix = price;
                    }
                }

                // Revenue snapshot reported by paymentOK under code 5.
                priceFirebase = prix;

                activity.mainLoadingLayout.setVisibility(View.GONE);

                firstEtapeLayout.setVisibility(View.GONE);
                RelativeLayout idealEtapeLayout = getView().findViewById(R.id.idealEtapeLayout);
                // The iDEAL step replaces the method list; both layouts live in the same inflated
                // view.
                idealEtapeLayout.setVisibility(View.VISIBLE);

                TextView nomIdealTextView = getView().findViewById(R.id.nomIdealTextView);
                nomIdealTextView.setTypeface(SIFonts.getLatoBold(activity));

                TextView nomIdealBanqueTextView = getView().findViewById(R.id.nomIdealBanqueTextView);
                nomIdealBanqueTextView.setTypeface(SIFonts.getLatoBold(activity));

                final EditText nomIdealBanqueValueTextView = getView().findViewById(R.id.nomIdealBanqueValueTextView);
                nomIdealBanqueValueTextView.setTypeface(SIFonts.getLatoRegular(activity));
                // With setKeyListener(null) the field accepts no typing, so only the bank dialog
                // can fill it.
                nomIdealBanqueValueTextView.setKeyListener(null);
                nomIdealBanqueValueTextView.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getString(R.string.Nom_de_votre_banque));

                        ArrayList<String> arrayList = new ArrayList<>();

                        // Dialog items are the display names in list order, so the selected index
                        // maps straight back into arrayOfBanques.
                        String[] items = new String[arrayOfBanques.size()];

                        int i = 0;
                        for(SIBanqueIdeal banqueIdeal : arrayOfBanques){

                            items[i] = banqueIdeal.getNomBanque();

                            ++i;
                        }

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                nomIdealBanqueValueTextView.setText(arrayOfBanques.get(which).getNomBanque());

                                // The whole entry is kept so its Stripe bank code can be read at
                                // payment time.
                                currentBanque = arrayOfBanques.get(which);

                            }
                        });

                        AlertDialog dialog1 = builder.create();
                        dialog1.show();
                    }
                });

                // nomIdealEditText

                nomIdealEditText = getView().findViewById(R.id.nomIdealEditText);
                nomIdealEditText.setTypeface(SIFonts.getLatoRegular(activity));
                // Prefilled from the stored kKeyClientNom value, like the Giropay form.
                nomIdealEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientNom));

                TextView content4TextView = getView().findViewById(R.id.content4TextView);
                content4TextView.setTypeface(SIFonts.getLatoRegular(activity));
                content4TextView.setText(Html.fromHtml("<u>" + getString(R.string.En_payant_ma_commande) + "</u>"));

                content4TextView.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        SICGVUFragment fragment = new SICGVUFragment();
                        fragment.back = true;
                        activity.pushFragment(fragment, true);

                    }
                });

                // validerIdealTextView

                TextView validerIdealTextView = getView().findViewById(R.id.validerIdealTextView);
                validerIdealTextView.setTypeface(SIFonts.getLatoRegular(activity));

                string = null;
                if(activity.currentCommande.getType() == null){
                    string = activity.currentCommande.getCurrencySymbol();
                }
                else {
                    try {
                        string = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
                    }
                    catch (JSONException e) {
                    }
                }

                // Same locale-dependent %.2f formatting as the Giropay button.
                validerIdealTextView.setText(getString(R.string.Acheter_pour_, String.format("%.2f", prix), string));

                validerIdealTextView.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        if(blocked)
                            return;

                        if(nomIdealEditText.getText().toString().length() == 0){

                            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                    .setMessage(getString(R.string.Vous_devez_renseigner_votre_nom))
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            return;

                                        }
                                    }).show();

                            return;
                        }

                        // Name and bank are both required; each missing one gets its own message.
                        if(currentBanque == null)
                        {

                            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                    .setMessage(getString(R.string.Vous_devez_renseigner_le_nom_de_votre_banque))
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            return;

                                        }
                                    }).show();

                            return;
                        }

                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                        // Code 5 is what paymentOK matches for iDEAL.
                        typePaiementForFirebase = 5;

                        PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder().setName(nomIdealEditText.getText().toString()).build();
                        // iDEAL params use the chosen entry's bank code, for example "ing" for
                        // ING, not its display name.
                        paymentMethodCreateParams = PaymentMethodCreateParams.create(new PaymentMethodCreateParams.Ideal(currentBanque.getParamBanque()), billingDetails);

                        activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

                        new ConfirmIdeal().startTask();
                    }
                });

            }
            else {

                // On failure the waiting animation is hidden and a generic error is shown; the
                // iDEAL form is never shown.
                waitWebView.setVisibility(View.GONE);

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Creates a Przelewy24 order and, since there is no extra form, builds the payment method
     * right away from the stored client email.
     */
    public class OrderPrzelewy extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends currentCommande through the Przelewy24 order endpoint.
            this.resultFlux = SIWebServices.sendOrderPrzelewy(activity, activity.currentCommande);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (this.resultFlux != null && !this.resultFlux.isError()) {
                JSONObject object = null;
                JSONArray array = null;
                String string = null;

                // On récupére le clientSecret

                string = null;
                try {
                    string= this.resultFlux.getData().getString("stripe_client_secret");
                } catch (JSONException e) {
                }

                clientSecret = string;

                try {
                    orderId = resultFlux.getData().getInt("id");
                } catch (JSONException e) {
                }

                // Same price rules as the other order tasks; Przelewy24 uses prix only for the
                // analytics snapshot below.
                if(activity.currentCommande.getType() == null){
                    prix = 0;
                    for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                        try {
                            prix += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }
                    }

                    if(activity.currentCommande.getPricePromo() > 0)
                        prix -= activity.currentCommande.getPricePromo();

                    if(prix < 0)
                        prix = 0;
                }
                else {
                    try {
                        array = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                    }
                    catch (JSONException e) {
                    }

                    if (array != null) {
                        double price = 0;

                        for (int i = 0 ; i < array.length() ; ++i) {
                            object = null;
                            try {
                                object = (JSONObject) array.get(i);
                            }
                            catch (JSONException e) {
                            }

                            if (object != null) {
                                for (JSONObject object1 : activity.currentCommande.getAdditionalOffers()) {

                                    boolean sameId = true;

                                    try {
                                        if (object1.getInt("id") != object.getInt("id"))
                                            sameId = false;
                                    }
                                    catch (JSONException e) {
                                        sameId = false;
                                    }

                                    if(sameId){

                                        try {
                                            price += object.getDouble("amount_in_local_currency");
                                        }
                                        catch (JSONException e) {
                                        }

                                        break;

                                    }

                                }
                            }
                        }

                        try {
                            price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                        }
                        catch (JSONException e) {
                        }

                        if(activity.currentCommande.getPricePromo() > 0)
                            price -= activity.currentCommande.getPricePromo();

                        if(price < 0)
                            price = 0;

                        prix = price;
                    }
                }

                // Revenue snapshot reported by paymentOK under code 6.
                priceFirebase = prix;

                // Hidden and shown again straight away, so the loader ends up visible while the
                // confirmation step runs.
                activity.mainLoadingLayout.setVisibility(View.GONE);

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                // Code 6 is what paymentOK matches for Przelewy24.
                typePaiementForFirebase = 6;

                // P24 billing details carry only the stored client email.
                PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder().setEmail(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail)).build();
                paymentMethodCreateParams = PaymentMethodCreateParams.createP24(billingDetails);

                activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

                // Registration happens both here and in ConfirmPrzelewy's onPostExecute; the
                // params wait in paymentMethodCreateParams.
                new ConfirmPrzelewy().startTask();

            }
            else {

                waitWebView.setVisibility(View.GONE);

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to container
        // itself.
        return inflater.inflate(R.layout.fragment_paiement_add_offer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All setup runs here, after the view exists, because initViews reads views through
        // getView().
        initViews();
    }

    /**
     * Wires every payment option, builds the iDEAL bank list, sets up Stripe and Google Pay,
     * computes prix and starts the wallet check that leads to the first order. Because it starts
     * that network chain, a second call can send another order.
     */
    public void initViews(){

        ImageView retourImageView = getView().findViewById(R.id.backImageView);
        retourImageView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                // The back arrow leaves the checkout through the activity's own back handling.
                activity.back(true);

            }
        });

        // On initialise la liste des banques

        arrayOfBanques = new ArrayList<>();

        // Each entry pairs the code passed to Stripe's iDEAL params with the name shown in the
        // picker; the order of additions is the picker order.
        SIBanqueIdeal banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("abn_amro");
        banqueIdeal.setNomBanque("ABN AMRO");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("asn_bank");
        banqueIdeal.setNomBanque("ASN Bank");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("bunq");
        banqueIdeal.setNomBanque("Bunq");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("handelsbanken");
        banqueIdeal.setNomBanque("Handelsbanken");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("ing");
        banqueIdeal.setNomBanque("ING");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("knab");
        banqueIdeal.setNomBanque("Knab");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("moneyou");
        banqueIdeal.setNomBanque("Moneyou");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("rabobank");
        banqueIdeal.setNomBanque("Rabobank");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("regiobank");
        banqueIdeal.setNomBanque("RegioBank");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("sns_bank");
        banqueIdeal.setNomBanque("SNS Bank");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("triodos_bank");
        banqueIdeal.setNomBanque("Triodos Bank");
        arrayOfBanques.add(banqueIdeal);

        banqueIdeal = new SIBanqueIdeal();
        banqueIdeal.setParamBanque("van_lanschot");
        banqueIdeal.setNomBanque("Van Lanschot");
        arrayOfBanques.add(banqueIdeal);

        CardInputWidget cardInputWidget = getView().findViewById(R.id.card_input_widget);
        // The card widget is configured without a postal code field.
        cardInputWidget.setPostalCodeEnabled(false);

        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);

        // The Stripe client and the global PaymentConfiguration use the same publishable key.
        // PaymentSheet and GooglePayConfig read the key from PaymentConfiguration, so init must
        // run before either is used.
        stripe = new Stripe(activity, SIWebServicesConstantes.kKeyStripe);

        PaymentConfiguration.init(activity, SIWebServicesConstantes.kKeyStripe);

        cardEtapeLayout = getView().findViewById(R.id.cardEtapeLayout);
        firstEtapeLayout = getView().findViewById(R.id.firstEtapeLayout);
        // Kept as fields so the order tasks can hide the first step when they show a method form.
        contentFirstLayout = getView().findViewById(R.id.contentFirstLayout);

        // modeTextView

        TextView modeTextView = getView().findViewById(R.id.modeTextView);
        modeTextView.setTypeface(SIFonts.getLatoBold(activity));

        // carteBancaireTextView

        TextView carteBancaireTextView = getView().findViewById(R.id.carteBancaireTextView);
        carteBancaireTextView.setTypeface(SIFonts.getLatoRegular(activity));
        carteBancaireTextView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                // Card option: code 1, then Order, which opens the PaymentSheet once the order
                // exists.
                typePaiementForFirebase = 1;

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                new SIPaiementAddOfferViewFragment.Order().startTask();

            }
        });

        // googlePayLayout

        RelativeLayout googlePayLayout = getView().findViewById(R.id.googlePayLayout1);
        // Hidden until isReadyToPay reports a successful readiness check or loadUICarteBancaire
        // shows it.
        googlePayLayout.setVisibility(View.GONE);
        googlePayLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                // Google Pay option: code 2 makes Order launch the Google Pay sheet after the
                // order is created.
                typePaiementForFirebase = 2;

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                new SIPaiementAddOfferViewFragment.Order().startTask();

            }
        });

        // paiementDetail

        TextView paiementDetail1TextView = getView().findViewById(R.id.paiementDetail1TextView);
        TextView paiementDetail2TextView = getView().findViewById(R.id.paiementDetail2TextView);
        TextView paiementDetail3TextView = getView().findViewById(R.id.paiementDetail3TextView);

        paiementDetail1TextView.setTypeface(SIFonts.getLatoRegular(activity));
        paiementDetail2TextView.setTypeface(SIFonts.getLatoRegular(activity));
        paiementDetail3TextView.setTypeface(SIFonts.getLatoRegular(activity));

        // Giropay

        RelativeLayout giropayLayout = getView().findViewById(R.id.giropayLayout);
        giropayLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                // Giropay runs its own order task, which sets code 4 only when its pay button is
                // tapped.
                new OrderGiropay().startTask();

            }
        });

        // Giropay is offered only when the stored country is "DE"; the null check avoids calling
        // equals on a missing value.
        if((SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null) && (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("DE")))
            giropayLayout.setVisibility(View.VISIBLE);
        else
            giropayLayout.setVisibility(View.GONE);

        // Ideal

        RelativeLayout idealLayout = getView().findViewById(R.id.idealLayout);
        idealLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                // iDEAL has its own order task, which sets code 5 on its pay button.
                new OrderIdeal().startTask();

            }
        });

        // iDEAL is offered only for the stored country "NL".
        if((SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null) && (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("NL")))
            idealLayout.setVisibility(View.VISIBLE);
        else
            idealLayout.setVisibility(View.GONE);

        // Przelewy 24

        RelativeLayout przelewyLayout = getView().findViewById(R.id.przelewyLayout);
        przelewyLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                // Przelewy24 has its own order task, which sets code 6 as soon as the order
                // succeeds.
                new OrderPrzelewy().startTask();

            }
        });

        // Przelewy24 is offered only for the stored country "PL".
        if((SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null) && (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("PL")))
            przelewyLayout.setVisibility(View.VISIBLE);
        else
            przelewyLayout.setVisibility(View.GONE);

        waitWebView = getView().findViewById(R.id.waitWebView);
        // Local HTML with an asset base URL, so the relative waiting.gif resolves inside the app's
        // assets folder.
        waitWebView.loadDataWithBaseURL("file:///android_asset/",
                "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center><img height=\"150px\" src=\"waiting.gif\" /></center></body></html>",
                "text/html",
                "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Hidden until a step needs it; the order and wallet tasks hide it again when they finish.
        waitWebView.setVisibility(View.GONE);

        // Google Pay

        this.paymentsClient = Wallet.getPaymentsClient(this.activity,  new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build());
        // Asynchronous; the Google Pay button appears only if the readiness task succeeds.
        isReadyToPay();

        // On calcule le nouveau prix

        JSONArray array = null;

        // First computation, made before any order exists; the order tasks later recompute the
        // same value from the same currentCommande.
        if(activity.currentCommande.getType() == null){
            prix = 0;
            for(JSONObject object : activity.currentCommande.getAdditionalOffers()){
                try {
                    prix += object.getDouble("amount_in_local_currency");
                } catch (JSONException exception) {
                }
            }

            if(activity.currentCommande.getPricePromo() > 0)
                prix -= activity.currentCommande.getPricePromo();

            if(prix < 0)
                prix = 0;
        }
        else {
            try {
                array = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
            }
            catch (JSONException e) {
            }

            if (array != null) {
                double price = 0;

                for (int i = 0 ; i < array.length() ; ++i) {
                    JSONObject object = null;
                    try {
                        object = (JSONObject) array.get(i);
                    }
                    catch (JSONException e) {
                    }

                    if (object != null) {
                        // Matches selected offers to catalogue entries by id, with the same
                        // at-most-once rule as in Order.
                        for (JSONObject object1 : activity.currentCommande.getAdditionalOffers()) {

                            boolean sameId = true;

                            try {
                                if (object1.getInt("id") != object.getInt("id"))
                                    sameId = false;
                            }
                            catch (JSONException e) {
                                sameId = false;
                            }

                            if(sameId){

                                try {
                                    price += object.getDouble("amount_in_local_currency");
                                }
                                catch (JSONException e) {
                                }

                                break;

                            }

                        }
                    }
                }

                try {
                    // The base price is read from the type's "amount_in_local_currency"; if it is
                    // missing, only the options are counted.
                    price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                }
                catch (JSONException e) {
                }

                if(activity.currentCommande.getPricePromo() > 0)
                    price -= activity.currentCommande.getPricePromo();

                if(price < 0)
                    price = 0;

                prix = price;
            }
        }

        // Taken before the adjustment below, so analytics keeps the earlier value even when prix
        // is then zeroed.
        priceFirebase = prix;

        // Without the offer list the previous price is kept for analytics only
        if(activity.currentCommande.getType() != null && array == null)
            prix = 0;

        // On commande

        typePaiementForFirebase = 1;

        // The loader stays on through GetWallets and GetMyWallet; GetMyWallet hides it before
        // deciding.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        // Starts the chain that ends either in the wallet dialog or in a card Order.
        new GetWallets().startTask();

    }

    /**
     * Sets up the card step's labels, terms link and Google Pay button, then re-runs the wallet
     * check. The main button's click handler is empty.
     */
    public void loadUICarteBancaire(){

        // Bouton

        TextView validerTextView = getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(SIFonts.getGeoramaBold(activity));

        String string = null;
        if(activity.currentCommande.getType() == null){
            string = activity.currentCommande.getCurrencySymbol();
        }
        else {
            try {
                string = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
            }
            catch (JSONException e) {
            }
        }

        // Label built by concatenation: with prix 16 and a symbol of €, it is the button text, a
        // space and 16.00€, with the decimal separator taken from the default locale.
        validerTextView.setText(getString(R.string.JE_COMMANDE) + " " + String.format("%.2f", prix) + string);

        // Content

        TextView contentTextView = getView().findViewById(R.id.contentTextView);
        contentTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView content2TextView = getView().findViewById(R.id.content2TextView);
        content2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        // Terms link, as on the Giropay and iDEAL forms, pushes SICGVUFragment with back set to
        // true.
        content2TextView.setText(Html.fromHtml("<u>" + getString(R.string.En_payant_ma_commande) + "</u>"));

        content2TextView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                SICGVUFragment fragment = new SICGVUFragment();
                fragment.back = true;
                activity.pushFragment(fragment, true);

            }
        });

        // L'action

        validerTextView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            }
        });


        TextView paiementDetailBis1TextView = getView().findViewById(R.id.paiementDetailBis1TextView);
        TextView paiementDetailBis2TextView = getView().findViewById(R.id.paiementDetailBis2TextView);
        TextView paiementDetailBis3TextView = getView().findViewById(R.id.paiementDetailBis3TextView);

        paiementDetailBis1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        paiementDetailBis2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        paiementDetailBis3TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        RelativeLayout googlePayLayout = getView().findViewById(R.id.googlePayLayout1);
        // Shown here whatever the readiness check returned; a tap starts a code-2 Order.
        googlePayLayout.setVisibility(View.VISIBLE);
        googlePayLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                typePaiementForFirebase = 2;

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                new SIPaiementAddOfferViewFragment.Order().startTask();

            }
        });

        // Re-running GetWallets also ends in GetMyWallet, which may start a new Order.
        new GetWallets().startTask();

    }

    /**
     * Entry point for a picked wallet. It sets code 3 and currentWallet before Order, whose
     * success branch starts DebitPorteMonnaie for that wallet with the new orderId.
     */
    public void choixWallet(SIWallet wallet){

        typePaiementForFirebase = 3;

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        currentWallet = wallet;

        new SIPaiementAddOfferViewFragment.Order().startTask();
    }

    /**
     * Shows the wallet picker as a bottom sheet and gives it a reference to this fragment;
     * choixWalletOpen stops repeated taps from stacking sheets.
     */
    public void porteMonnaieAction(){

        if(choixWalletOpen)
            return;

        choixWalletOpen = true;

        SIChoixWalletFragment fragment = new SIChoixWalletFragment();
        fragment.paiementAddOfferViewFragment = SIPaiementAddOfferViewFragment.this;
        fragment.show(activity.getSupportFragmentManager(), fragment.getTag());

        // Both callbacks only reset the guard flag.
        fragment.setChoixWalletFragmentListener(new SIChoixWalletFragment.SIChoixWalletFragmentListener(){
            public void closeBottomSheet(SIChoixWalletFragment viewController) {

                choixWalletOpen = false;
            }

            public void continuerActionBottomSheet(SIChoixWalletFragment viewController) {

                choixWalletOpen = false;

            }
        });

    }

    // Google Pay

    public void onGooglePayResult(final Intent data) {

        // Parses the Google Pay result from the intent; a null PaymentData returns at once.
        PaymentData paymentData = PaymentData.getFromIntent(data);

        if (paymentData == null) {
            return;
        }

        paymentMethodCreateParams = null;
        try {
            // Turns the Google Pay token JSON into Stripe params; a JSON error leaves them null.
            paymentMethodCreateParams = PaymentMethodCreateParams.createFromGooglePay(new JSONObject(paymentData.toJson()));

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        // Registered again so the activity still has this fragment while the Stripe confirmation
        // runs.
        activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

        // Confirm runs an empty background step and then, on the main thread, confirms the
        // PaymentIntent with these params and clientSecret.
        new Confirm().startTask();
    }

    /**
     * Only hides the main loader; nothing here cancels the order already created.
     */
    public void googlePayCancelled(){

        activity.mainLoadingLayout.setVisibility(View.GONE);

    }

    public class Confirm extends SIAsyncTask {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

           // Builds confirmation params from the stored payment method and secret, then goes
           // through confirmPayment so the flag and activity link are set first.
           confirmPayment(ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(paymentMethodCreateParams, clientSecret));

        }
    }

    /**
     * Confirms the PaymentIntent with whatever params the last Giropay, iDEAL, P24 or Google Pay
     * step stored. Unlike confirmPayment, it neither sets toAuthenticate nor registers the
     * fragment.
     */
    public void confirmGiro(){

        stripe.confirmPayment(this, ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(paymentMethodCreateParams, clientSecret));

    }

    /**
     * Asks Google Pay whether the device can pay; if building the request fails, request is null
     * and the button stays hidden.
     */
    private void isReadyToPay() {

        IsReadyToPayRequest request = null;
        try {
            request = createIsReadyToPayRequest();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if(request != null) {
            this.paymentsClient.isReadyToPay(request).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    // On a successful task the button is shown; the getView() lookup needs the
                    // view to still exist when the callback runs.
                    if (task.isSuccessful()) {
                        RelativeLayout googlePayLayout = getView().findViewById(R.id.googlePayLayout1);
                        googlePayLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Lists the same auth methods and card networks as createPaymentDataRequest, so the readiness
     * check matches what the payment sheet accepts.
     */
    private IsReadyToPayRequest createIsReadyToPayRequest() throws JSONException {
        return IsReadyToPayRequest.fromJson(new JSONObject()
                .put("allowedAuthMethods", new JSONArray()
                        .put("PAN_ONLY")
                        .put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", new JSONArray()
                        .put("AMEX")
                        .put("DISCOVER")
                        .put("JCB")
                        .put("MASTERCARD")
                        .put("VISA"))
                .toString());
    }

    /**
     * Builds a Google Pay API version 2 request: a CARD method whose tokenization spec comes from
     * Stripe's GooglePayConfig, and a FINAL total of prix. Returns null if the Stripe spec can't
     * be built.
     */
    private PaymentDataRequest createPaymentDataRequest() {
        JSONObject object1 = null;
        JSONObject object2 = null;
        try {
            // GooglePayConfig reads the Stripe key set through PaymentConfiguration.init, so
            // initViews must have run first.
            object1 = new GooglePayConfig(activity).getTokenizationSpecification();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(object1 != null) {

            JSONObject cardPaymentMethod = null;
            try {
                cardPaymentMethod = new JSONObject()
                        .put("type", "CARD")
                        .put("parameters", new JSONObject()
                                .put("allowedAuthMethods", new JSONArray()
                                        .put("PAN_ONLY")
                                        .put("CRYPTOGRAM_3DS"))
                                .put("allowedCardNetworks", new JSONArray()
                                        .put("AMEX")
                                        .put("DISCOVER")
                                        .put("JCB")
                                        .put("MASTERCARD")
                                        .put("VISA"))
                                .put("billingAddressRequired", false)
                                .put("billingAddressParameters", new JSONObject()
                                        .put("format", "FULL")
                                        .put("phoneNumberRequired", false)
                                )
                        )
                        .put("tokenizationSpecification", object1);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // ISO currency code, the same rule Order uses; stays empty if the type has no
            // local_currency.
            String currency = "";
            if(activity.currentCommande.getType() == null){
                currency = activity.currentCommande.getCurrency();
            }
            else {
                try {
                    currency = activity.currentCommande.getType().getContentDict().getString("local_currency");
                } catch (JSONException e) {
                }
            }

            try {
                // No billing address or phone is requested, but an email is, and the merchant name
                // shown comes from the literal below.
                object2 = new JSONObject()
                        .put("apiVersion", 2)
                        .put("apiVersionMinor", 0)
                        .put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod))
                        .put("transactionInfo", new JSONObject()
                                .put("totalPrice", String.format(Locale.US, "%.2f", prix))
                                .put("totalPriceStatus", "FINAL")
                                .put("currencyCode", currency))
                        .put("merchantInfo", new JSONObject()
                                .put("merchantName", "Smartphone iD"))
                        .put("emailRequired", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return PaymentDataRequest.fromJson(object2.toString());
        }
        else
            return null;
    }

    /**
     * Sets toAuthenticate, registers this fragment on the activity, then starts the Stripe
     * confirmation with this fragment as host; the outcome comes back through the activity-result
     * mechanism, not as a return value.
     */
    public void confirmPayment(ConfirmPaymentIntentParams confirmPaymentIntentParams){

        this.toAuthenticate = true;

        this.activity.paiementAddOfferFragment = SIPaiementAddOfferViewFragment.this;

        stripe.confirmPayment(this, confirmPaymentIntentParams);
    }

    public void authenticatePayment(){

    }

    /**
     * Final success handler for every method. It clears the activity link, bumps the stored
     * paid-order counter, logs the purchase for the code in typePaiementForFirebase, and replaces
     * the screen with SICongratulationsFragment.
     */
    public void paymentOK(){

        // Cleared so the activity no longer holds this fragment once payment is done.
        activity.paiementAddOfferFragment = null;

        String string = null;
        if(activity.currentCommande.getType() == null){
            string = activity.currentCommande.getCurrency();
        }
        else {
            try {
                string = activity.currentCommande.getType().getContentDict().getString("local_currency");
            } catch (JSONException e) {
            }
        }

        // The ISO code goes to every analytics call below.
        String currency = string;

        SIAppPreferences appPreferences = new SIAppPreferences(activity);

        // The counter is kept as a string preference and must parse as an int, or parseInt throws.
        // Example: a stored "2" becomes 3, is saved, and is sent as repeat.
        int repeat = 0;
        if(appPreferences.getVariable("nb_commandes_paid") != null)
            repeat = Integer.parseInt(appPreferences.getVariable("nb_commandes_paid"));

        ++repeat;

        appPreferences.saveVariable("nb_commandes_paid", "" + repeat);

        // The six branches below differ only in the code they match, so the logged data does not
        // depend on the method; a code outside 1 to 6 logs nothing but still navigates.
        if(typePaiementForFirebase == 1){

            Bundle bundle = new Bundle();
            // Revenue is priceFirebase, the snapshot taken after promo and clamp.
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            bundle.putString("repeat", "" + repeat);

            // Création des items

            int nb = 0;

            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    ++nb;
                }
            }

            if(activity.currentCommande.getType() != null){
                ++nb;
            }

            // One slot per offer plus one for the product; an offer with an unreadable id leaves a
            // null at the end.
            Bundle[] bundles = new Bundle[nb];

            nb = 0;
            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    Bundle bundleItem = new Bundle();
                    try {
                        // Each option is reported with its own listed amount and quantity 1, so
                        // item prices ignore the promo while VALUE includes it. Example: option
                        // 5.00, base 15.00 and promo 4 give items 5.0 and 15.0 but VALUE 16.0.
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + object1.getInt("id"));
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + object1.getInt("id"));

                        double price = 0;

                        try {
                            price += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }

                        // Price is a string built by concatenation, so 5.0 is sent as "5.0".
                        bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                        bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                        bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        bundles[nb] = bundleItem;

                        ++nb;
                    } catch (JSONException e) {
                    }
                }
            }

            if(activity.currentCommande.getType() != null){
                Bundle bundleItem = new Bundle();
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                // ITEM_ID carries the bare type id, and ITEM_NAME the same id with the "produit_"
                // prefix.
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + activity.currentCommande.getType().getIdType());

                double price = 0;

                try {
                    price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                }
                catch (JSONException e) {
                }

                bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                // The product always takes the slot after the offers that were read; no increment
                // follows because it is the last item.
                bundles[nb] = bundleItem;
            }

            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

            // Firebase purchase event carrying value, currency, transaction id, repeat count and
            // items.
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

            AdjustEvent adjustEvent = new AdjustEvent("ctdfxf");
            // Adjust revenue uses priceFirebase with the ISO currency under the same event token
            // as the free path.
            adjustEvent.setRevenue(priceFirebase, currency);
            Adjust.trackEvent(adjustEvent);

            // Faceboook

            Bundle bundleFace = new Bundle();
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

            AppEventsLogger logger = AppEventsLogger.newLogger(activity);

            // Facebook gets "paiement" for a positive value and "free" otherwise; a zero-priced
            // order reaching here is still logged as free.
            if(priceFirebase > 0)
                logger.logEvent("paiement", priceFirebase, bundleFace);
            else
                logger.logEvent("free", priceFirebase, bundleFace);

        }
        else if(typePaiementForFirebase == 2){

            // Google Pay purchases (code 2); same payload as the card branch.
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            bundle.putString("repeat", "" + repeat);

            // Création des items

            int nb = 0;

            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    ++nb;
                }
            }

            if(activity.currentCommande.getType() != null){
                ++nb;
            }

            Bundle[] bundles = new Bundle[nb];

            nb = 0;
            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    Bundle bundleItem = new Bundle();
                    try {
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + object1.getInt("id"));
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + object1.getInt("id"));

                        double price = 0;

                        try {
                            price += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }

                        bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                        bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                        bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        bundles[nb] = bundleItem;

                        ++nb;
                    } catch (JSONException e) {
                    }
                }
            }

            if(activity.currentCommande.getType() != null){
                Bundle bundleItem = new Bundle();
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + activity.currentCommande.getType().getIdType());

                double price = 0;

                try {
                    price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                }
                catch (JSONException e) {
                }

                bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                bundles[nb] = bundleItem;
            }

            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

            // Logged with the same purchase event name as every other method.
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

            AdjustEvent adjustEvent = new AdjustEvent("ctdfxf");
            adjustEvent.setRevenue(priceFirebase, currency);
            Adjust.trackEvent(adjustEvent);

            // Faceboook

            Bundle bundleFace = new Bundle();
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

            AppEventsLogger logger = AppEventsLogger.newLogger(activity);

            if(priceFirebase > 0)
                logger.logEvent("paiement", priceFirebase, bundleFace);
            else
                logger.logEvent("free", priceFirebase, bundleFace);

        }
        else if(typePaiementForFirebase == 3){
            // Wallet purchases (code 3), reached from DebitPorteMonnaie; same payload as the card
            // branch.
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            bundle.putString("repeat", "" + repeat);

            // Création des items

            int nb = 0;

            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    ++nb;
                }
            }

            if(activity.currentCommande.getType() != null){
                ++nb;
            }

            Bundle[] bundles = new Bundle[nb];

            nb = 0;
            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    Bundle bundleItem = new Bundle();
                    try {
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + object1.getInt("id"));
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + object1.getInt("id"));

                        double price = 0;

                        try {
                            price += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }

                        bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                        bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                        bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        bundles[nb] = bundleItem;

                        ++nb;
                    } catch (JSONException e) {
                    }
                }
            }

            if(activity.currentCommande.getType() != null){
                Bundle bundleItem = new Bundle();
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + activity.currentCommande.getType().getIdType());

                double price = 0;

                try {
                    price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                }
                catch (JSONException e) {
                }

                bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                bundles[nb] = bundleItem;
            }

            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

            // Wallet revenue is still reported from priceFirebase, not from the wallet's credit.
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

            AdjustEvent adjustEvent = new AdjustEvent("ctdfxf");
            adjustEvent.setRevenue(priceFirebase, currency);
            Adjust.trackEvent(adjustEvent);

            // Faceboook

            Bundle bundleFace = new Bundle();
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

            AppEventsLogger logger = AppEventsLogger.newLogger(activity);

            if(priceFirebase > 0)
                logger.logEvent("paiement", priceFirebase, bundleFace);
            else
                logger.logEvent("free", priceFirebase, bundleFace);

        }
        else if(typePaiementForFirebase == 4){
            // Giropay purchases (code 4); same payload as the card branch.
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            bundle.putString("repeat", "" + repeat);

            // Création des items

            int nb = 0;

            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    ++nb;
                }
            }

            if(activity.currentCommande.getType() != null){
                ++nb;
            }

            Bundle[] bundles = new Bundle[nb];

            nb = 0;
            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    Bundle bundleItem = new Bundle();
                    try {
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + object1.getInt("id"));
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + object1.getInt("id"));

                        double price = 0;

                        try {
                            price += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }

                        bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                        bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                        bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        bundles[nb] = bundleItem;

                        ++nb;
                    } catch (JSONException e) {
                    }
                }
            }

            if(activity.currentCommande.getType() != null){
                Bundle bundleItem = new Bundle();
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + activity.currentCommande.getType().getIdType());

                double price = 0;

                try {
                    price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                }
                catch (JSONException e) {
                }

                bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                bundles[nb] = bundleItem;
            }

            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

            // The transaction id is the orderId from OrderGiropay's reply.
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

            AdjustEvent adjustEvent = new AdjustEvent("ctdfxf");
            adjustEvent.setRevenue(priceFirebase, currency);
            Adjust.trackEvent(adjustEvent);

            // Faceboook

            Bundle bundleFace = new Bundle();
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

            AppEventsLogger logger = AppEventsLogger.newLogger(activity);

            if(priceFirebase > 0)
                logger.logEvent("paiement", priceFirebase, bundleFace);
            else
                logger.logEvent("free", priceFirebase, bundleFace);

        }
        else if(typePaiementForFirebase == 5){

            // iDEAL purchases (code 5); same payload as the card branch.
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            bundle.putString("repeat", "" + repeat);

            // Création des items

            int nb = 0;

            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    ++nb;
                }
            }

            if(activity.currentCommande.getType() != null){
                ++nb;
            }

            Bundle[] bundles = new Bundle[nb];

            nb = 0;
            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    Bundle bundleItem = new Bundle();
                    try {
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + object1.getInt("id"));
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + object1.getInt("id"));

                        double price = 0;

                        try {
                            price += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }

                        bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                        bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                        bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        bundles[nb] = bundleItem;

                        ++nb;
                    } catch (JSONException e) {
                    }
                }
            }

            if(activity.currentCommande.getType() != null){
                Bundle bundleItem = new Bundle();
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + activity.currentCommande.getType().getIdType());

                double price = 0;

                try {
                    price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                }
                catch (JSONException e) {
                }

                bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                bundles[nb] = bundleItem;
            }

            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

            // The transaction id is the orderId from OrderIdeal's reply.
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

            AdjustEvent adjustEvent = new AdjustEvent("ctdfxf");
            adjustEvent.setRevenue(priceFirebase, currency);
            Adjust.trackEvent(adjustEvent);

            // Faceboook

            Bundle bundleFace = new Bundle();
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

            AppEventsLogger logger = AppEventsLogger.newLogger(activity);

            if(priceFirebase > 0)
                logger.logEvent("paiement", priceFirebase, bundleFace);
            else
                logger.logEvent("free", priceFirebase, bundleFace);

        }
        else if(typePaiementForFirebase == 6){

            // Przelewy24 purchases (code 6); same payload as the card branch.
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, priceFirebase);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, "" + orderId);
            bundle.putString("repeat", "" + repeat);

            // Création des items

            int nb = 0;

            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    ++nb;
                }
            }

            if(activity.currentCommande.getType() != null){
                ++nb;
            }

            Bundle[] bundles = new Bundle[nb];

            nb = 0;
            if(activity.currentCommande.getAdditionalOffers() != null){
                for(JSONObject object1 : activity.currentCommande.getAdditionalOffers()){
                    Bundle bundleItem = new Bundle();
                    try {
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "option_" + object1.getInt("id"));
                        bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + object1.getInt("id"));

                        double price = 0;

                        try {
                            price += object1.getDouble("amount_in_local_currency");
                        } catch (JSONException exception) {
                        }

                        bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                        bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                        bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                        bundles[nb] = bundleItem;

                        ++nb;
                    } catch (JSONException e) {
                    }
                }
            }

            if(activity.currentCommande.getType() != null){
                Bundle bundleItem = new Bundle();
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "produit_" + activity.currentCommande.getType().getIdType());
                bundleItem.putString(FirebaseAnalytics.Param.ITEM_ID, "" + activity.currentCommande.getType().getIdType());

                double price = 0;

                try {
                    price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                }
                catch (JSONException e) {
                }

                bundleItem.putString(FirebaseAnalytics.Param.PRICE, "" + price);
                bundleItem.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                bundleItem.putString(FirebaseAnalytics.Param.QUANTITY, "1");

                bundles[nb] = bundleItem;
            }

            bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, bundles);

            // The transaction id is the orderId from OrderPrzelewy's reply.
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

            AdjustEvent adjustEvent = new AdjustEvent("ctdfxf");
            adjustEvent.setRevenue(priceFirebase, currency);
            Adjust.trackEvent(adjustEvent);

            // Faceboook

            Bundle bundleFace = new Bundle();
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundleFace.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "photo_identite");

            AppEventsLogger logger = AppEventsLogger.newLogger(activity);

            if(priceFirebase > 0)
                logger.logEvent("paiement", priceFirebase, bundleFace);
            else
                logger.logEvent("free", priceFirebase, bundleFace);

        }

        SICongratulationsFragment fragment = new SICongratulationsFragment();
        // The screen changes through setFragment with false, not pushFragment.
        activity.setFragment(fragment, false);

    }

    /**
     * Failure handler: clears the activity link, hides the loader and shows the bank error message
     * while the checkout screen stays in place.
     */
    public void paymentKO(){

        activity.paiementAddOfferFragment = null;

        activity.mainLoadingLayout.setVisibility(View.GONE);
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.error_bank))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Opens Stripe's PaymentSheet for the PaymentIntent behind clientSecret, with Google Pay in
     * production mode for country "FR" and the order's ISO currency, and with delayed payment
     * methods allowed.
     */
    private void presentPaymentSheet() {

        PaymentSheet.GooglePayConfiguration googlePayConfiguration =
                new PaymentSheet.GooglePayConfiguration(
                        PaymentSheet.GooglePayConfiguration.Environment.Production,
                        "FR",
                        currency
                );

        // The two configurations differ only in defaultBillingDetails, which prefills the stored
        // client email when one exists.
        if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail) != null) {

            PaymentSheet.BillingDetails billingDetails = new PaymentSheet.BillingDetails.Builder()
                    .email(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail))
                    .build();

            final PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("Smartphone iD")
                    .allowsDelayedPaymentMethods(true)
                    .defaultBillingDetails(billingDetails)
                    .googlePay(googlePayConfiguration)
                    .build();

            // The result reaches onPaymentSheetResult, the callback given to the PaymentSheet
            // constructor.
            this.paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
        }
        else {
            final PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("Smartphone iD")
                    .allowsDelayedPaymentMethods(true)
                    .googlePay(googlePayConfiguration)
                    .build();

            this.paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
        }
    }

    /**
     * Canceled sends the user to order history through setFragment, Failed shows a generic error
     * and keeps this screen, and Completed runs paymentOK, which logs under code 1.
     */
    private void onPaymentSheetResult(PaymentSheetResult result) {

        // Reset on every outcome, so the Giropay and iDEAL buttons respond again.
        this.blocked = false;

        if (result instanceof PaymentSheetResult.Canceled) {
            SIHistoriqueFragment fragment = new SIHistoriqueFragment();
            activity.setFragment(fragment, false);
        } else if (result instanceof PaymentSheetResult.Failed) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else if (result instanceof PaymentSheetResult.Completed) {

            paymentOK();

        }
    }

}
