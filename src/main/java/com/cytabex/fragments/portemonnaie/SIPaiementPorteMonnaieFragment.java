/*
 * Runs the wallet top-up payment screen for the amount in prix and the price identifiers priceId
 * and priceIdPack, which must be set before the view is created. Each payment button starts one of
 * three background tasks that ask the app's web service for a Stripe client secret; the card task
 * hands that secret to a Stripe PaymentSheet, while the giropay and Przelewy tasks prepare further
 * state. Google Pay is shown only after an isReadyToPay check succeeds, and its result returns to
 * the activity under LOAD_PAYMENT_DATA_REQUEST_CODE, with onGooglePayResult and googlePayCancelled
 * as the entry points back. While a request runs, the fragment registers itself in
 * activity.paiementPorteMonnaieFragment and shows the activity's loading overlay; paymentOK and
 * paymentKO clear both.
 */
package com.cytabex.fragments.portemonnaie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.models.SIResultFlux;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPaiementPorteMonnaieFragment extends Fragment {

    /**
     * Host captured in onAttach; every handler uses it for the loading overlay, analytics, the
     * drawer and navigation.
     */
    private SIMainActivity activity;

    /**
     * Passed unchanged to each chargeWallet call; prix also feeds the button title and the Google
     * Pay totalPrice, so all three must be set before onViewCreated runs initViews.
     */
    public int priceId;
    public int priceIdPack;
    public double prix;
    /**
     * Set to true when confirmPayment starts and when the giropay task builds its payment method.
     */
    public boolean toAuthenticate;

    /**
     * Label appended to the button title only; currencyCode is what goes to the web service and to
     * Google Pay.
     */
    public String currency;

    /**
     * Set on the first tap of the Valider button so that later taps return at once instead of
     * starting a second charge request.
     */
    private boolean blocked;

    /**
     * Built in initViews; its results are delivered to onPaymentSheetResult.
     */
    PaymentSheet paymentSheet;
    PaymentSheet.CustomerConfiguration customerConfig;
    /**
     * Written by whichever background task last got a reply; on a JSON error it keeps its earlier
     * value rather than being cleared.
     */
    private String clientSecret;
    private String secretId;
    public String currencyCode;

    // Nom du client
    private String nom;
    /**
     * True only after a Google Pay tap; the giropay and Przelewy buttons reset it to false, and
     * their tasks pick the Google Pay confirmation path when it is true.
     */
    private boolean forGooglePlay;
    /**
     * Filled either from Google Pay data in onGooglePayResult or from giropay billing details;
     * stays null if the Google Pay JSON cannot be parsed.
     */
    private PaymentMethodCreateParams paymentMethodCreateParams;

    /**
     * Google Pay client created in initViews and used for both the readiness check and the payment
     * sheet request.
     */
    private PaymentsClient paymentsClient;

    /**
     * Built with the same publishable key that PaymentConfiguration.init receives, and used by
     * confirmPayment.
     */
    public Stripe stripe;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // GOOGLE ANALYTICS
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PaiementPorteMonnaie");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPaiementPorteMonnaieViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_paiement_porte_monnaie, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews relies on getView(), which returns null until onCreateView has returned, so it
        // runs here and not earlier.
        initViews();
    }

    public void initViews() {
        // PaymentSheet registers for an activity result, so it must be created before the fragment
        // is started; onViewCreated runs early enough for that.
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);

        CardInputWidget cardView = getView().findViewById(R.id.card_input_widget);
        cardView.setPostalCodeEnabled(false);

        stripe = new Stripe(activity, SIWebServicesConstantes.kKeyStripe);

        // PaymentSheet and GooglePayConfig read the publishable key from PaymentConfiguration, so
        // this init must run before presentPaymentSheet or createPaymentDataRequest.
        PaymentConfiguration.init(activity, SIWebServicesConstantes.kKeyStripe);

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        TextView contentTextView = getView().findViewById(R.id.contentTextView);
        contentTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // Titre bouton valider
        String titreValiderTextView = "";
        // The title is built as text, space, amount, space, currency; for prix 12.5 and currency
        // EUR the amount part is "12.50 EUR", or "12,50 EUR" in a comma locale, because
        // String.format uses the default locale.
        titreValiderTextView = titreValiderTextView + getString(R.string.J_ACHETE);
        titreValiderTextView = titreValiderTextView + " ";
        titreValiderTextView = titreValiderTextView + String.format("%.2f", prix);
        titreValiderTextView = titreValiderTextView + " ";
        titreValiderTextView = titreValiderTextView + currency;

        // Giropay
        RelativeLayout giropayLayout = getView().findViewById(R.id.giropayLayout);
        giropayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The customer name is required by the giropay billing details built in
                // CommandeInputGiropay.
                SIAppPreferences appPreferences = new SIAppPreferences(activity);

                // Question du nom client
                if (appPreferences.getVariable(SIConstantes.kKeyClientNom) == null) {

                    final EditText input;
                    input = new EditText(activity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

                    AlertDialog.Builder builders = new AlertDialog.Builder(activity);
                    final AlertDialog alert = builders.setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String inputText = input.getText().toString();
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                            // An empty entry shows a message and starts nothing, so the user has
                            // to tap giropay again to retry.
                            if (inputText.toString().length() == 0) {
                                AlertDialog.Builder builders = new AlertDialog.Builder(activity);
                                builders.setCancelable(false);
                                builders.setMessage(getString(R.string.Vous_devez_renseigner_votre_nom));
                                builders.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builders.create().show();
                            } else {
                                // The name is saved before the task starts, so it is read back
                                // into nom and reused on every later giropay tap.
                                appPreferences.saveVariable(SIConstantes.kKeyClientNom, inputText);
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                forGooglePlay = false;

                                nom = appPreferences.getVariable(SIConstantes.kKeyClientNom);

                                // The fragment is registered before the request so the activity
                                // can reach it while the payment flow runs.
                                activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;

                                new CommandeInputGiropay().startTask();
                            }
                        }
                    }).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setMessage(getString(R.string.Vous_devez_renseigner_votre_nom)).create();
                    alert.setView(input);
                    alert.show();
                    return;
                }

                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                forGooglePlay = false;

                nom = appPreferences.getVariable(SIConstantes.kKeyClientNom);

                activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;

                new CommandeInputGiropay().startTask();

            }
        });
        // Giropay is offered only when the stored country is exactly "DE"; a missing country hides
        // it.
        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null && SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("DE")) {
            giropayLayout.setVisibility(View.VISIBLE);
        } else {
            giropayLayout.setVisibility(View.GONE);
        }

        // Przelywy
        RelativeLayout przelywyLayout = getView().findViewById(R.id.przelewyLayout);
        przelywyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike giropay, this path needs no customer name and goes straight to the
                // Przelewy request.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                forGooglePlay = false;

                activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;

                new CommandeInputPrzelewy().startTask();
            }
        });
        // Shown only for the stored country "PL", following the same rule as the giropay option.
        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null && SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("PL")) {
            przelywyLayout.setVisibility(View.VISIBLE);
        } else {
            przelywyLayout.setVisibility(View.GONE);
        }

        // Bouton Valider
        TextView validerTextView = getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        validerTextView.setText(titreValiderTextView);
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because blocked is checked before anything else, a second tap does not show the
                // overlay or start a second CommandeInput.
                if (blocked) return;
                blocked = true;
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;
                new CommandeInput().startTask();
            }
        });

        // Google Pay
        RelativeLayout googlePayLayout = getView().findViewById(R.id.googlePayLayout);
        // Hidden by default; isReadyToPay makes it visible only when the Google Pay readiness task
        // succeeds.
        googlePayLayout.setVisibility(View.GONE);
        googlePayLayout.setOnClickListener(new View. OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                CardInputWidget card_input_widget = getView().findViewById(R.id.card_input_widget);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                // The keyboard is closed using the card widget's window token before the Google
                // Pay sheet opens over the screen.
                imm.hideSoftInputFromWindow(card_input_widget.getWindowToken(), 0);
                forGooglePlay = true;

                // The request is built only when the 2000 ms delay ends, so prix and currencyCode
                // are read at that moment rather than at the tap; the Handler posts to the looper
                // of the thread that handled the click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Task<PaymentData> task = paymentsClient.loadPaymentData(createPaymentDataRequest());
                        // Code de requête Google Pay
                        AutoResolveHelper.resolveTask(task, activity, SIMainActivity.LOAD_PAYMENT_DATA_REQUEST_CODE);
                    }
                }, 2000);

            }
        });

        // Production environment, so the sheet works with real cards rather than test data.
        paymentsClient = Wallet.getPaymentsClient(activity, new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build());

        isReadyToPay();

    }

    /**
     * Only hides the overlay; the fragment stays registered on the activity.
     */
    public void googlePayCancelled() {
        activity.mainLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Converts the Google Pay result into Stripe payment method params, then starts the same
     * CommandeInput request as the Valider button. A null PaymentData returns at once, leaving the
     * overlay as it is.
     */
    public void onGooglePayResult(Intent data) {

        PaymentData paymentData = PaymentData.getFromIntent(data);
        if (paymentData == null) {
            return;
        }

        paymentMethodCreateParams = null;
        try {
            // The whole PaymentData JSON is parsed; on a JSONException the params stay null and
            // the request still starts.
            paymentMethodCreateParams = PaymentMethodCreateParams.createFromGooglePay(new JSONObject(paymentData.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;

        new CommandeInput().startTask();
    }

    /**
     * Asks Google Pay whether it can be used on this device and reveals the Google Pay button when
     * the task succeeds; if the request JSON cannot be built, the button stays hidden.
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
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        // This runs asynchronously, after initViews has returned, so it reads the
                        // view again through getView().
                        RelativeLayout googlePayLayout = getView().findViewById(R.id.googlePayLayout);
                        googlePayLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Uses two auth methods and five card networks; createPaymentDataRequest repeats the same
     * lists, so the two must be changed together.
     */
    private IsReadyToPayRequest createIsReadyToPayRequest() throws JSONException {
        JSONArray allowedAuthMethods = new JSONArray();
        allowedAuthMethods.put("PAN_ONLY");
        allowedAuthMethods.put("CRYPTOGRAM_3DS");

        JSONArray allowedCardNetworks = new JSONArray();
        allowedCardNetworks.put("AMEX");
        allowedCardNetworks.put("DISCOVER");
        allowedCardNetworks.put("JCB");
        allowedCardNetworks.put("MASTERCARD");
        allowedCardNetworks.put("VISA");

        JSONObject isReadyToPayRequestJson = new JSONObject();
        isReadyToPayRequestJson.put("allowedAuthMethods", allowedAuthMethods);
        isReadyToPayRequestJson.put("allowedCardNetworks", allowedCardNetworks);

        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayRequestJson.toString());
        return request;
    }

    /**
     * Builds the Google Pay request JSON from Stripe's tokenization specification, a single CARD
     * method and the transaction amount, and returns null when the tokenization specification
     * cannot be built.
     */
    private PaymentDataRequest createPaymentDataRequest() {
        PaymentDataRequest request = null;

        JSONObject tokenizationSpecification = null;
        try {
            // GooglePayConfig reads the publishable key set by PaymentConfiguration.init in
            // initViews.
            tokenizationSpecification = new GooglePayConfig(activity).getTokenizationSpecification();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (tokenizationSpecification != null) {
            JSONObject cardPaymentMethod = null;
            try {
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

                                        // Billing address not required
                                        .put("billingAddressRequired", false)
                                        .put(
                                                "billingAddressParameters",
                                                new JSONObject()
                                                        // Full billing address format
                                                        .put("format", "FULL")

                                                        // Phone number not required
                                                        .put("phoneNumberRequired", false)))
                        .put("tokenizationSpecification", tokenizationSpecification);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            JSONObject paymentDataRequest = null;
            try {
                // Google Pay API version 2.0; the amount comes from Double.toString, so prix 12.5
                // becomes "12.5" and prix 10 becomes "10.0", with status FINAL.
                paymentDataRequest = new JSONObject()
                        .put("apiVersion", 2)
                        .put("apiVersionMinor", 0)
                        .put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod))
                        .put("transactionInfo",
                                new JSONObject()
                                        .put("totalPrice", ""+prix)
                                        .put("totalPriceStatus", "FINAL")
                                        .put("currencyCode", currencyCode))
                        .put("merchantInfo",
                                new JSONObject()
                                        .put("merchantName", "Example Merchant"))
                        .put("emailRequired", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request = PaymentDataRequest.fromJson(paymentDataRequest.toString());

        }
        return request;
    }

    /**
     * Launches Stripe's confirmation from this fragment for the given intent params, after marking
     * toAuthenticate and registering the fragment on the activity.
     */
    public void confirmPayment(ConfirmPaymentIntentParams params) {

        toAuthenticate = true;
        activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;
        stripe.confirmPayment(this, params);
    }

    /**
     * Success path: hides the overlay, unregisters the fragment, and on OK replaces the screen
     * with the home fragment.
     */
    public void paymentOK() {
        activity.mainLoadingLayout.setVisibility(View.GONE);
        activity.paiementPorteMonnaieFragment = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.paiement_porte_monnaie_text1))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SIAccueilFragment fragment = new SIAccueilFragment();
                        activity.setFragment(fragment, false);
                    } });

        AlertDialog dialog = builder.show();
    }

    /**
     * Failure path: same clean-up as paymentOK, but the dialog only closes and the user stays on
     * this screen to try again.
     */
    public void paymentKO() {
        activity.paiementPorteMonnaieFragment = null;
        activity.mainLoadingLayout.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.error_message))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });

        AlertDialog dialog = builder.show();
    }

    /**
     * Opens the PaymentSheet on the clientSecret just stored by CommandeInput;
     * allowsDelayedPaymentMethods lets the sheet offer methods whose outcome is not known at once.
     */
    private void presentPaymentSheet() {
        // Present Payment Sheet
        PaymentSheet.Configuration configuration = (new PaymentSheet.Configuration.Builder("Example Merchant"))
                .allowsDelayedPaymentMethods(true)
                .build();

        paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
    }

    private void onPaymentSheetResult(PaymentSheetResult paymentSheetResult) {
        if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
        } else if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
        }
    }

    public void authenticatePayment() {

    }

    /**
     * Card and Google Pay path: asks the web service to create a wallet charge, then opens the
     * PaymentSheet with the returned client secret.
     */
    public class CommandeInput extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // The same prix, priceId, priceIdPack and currencyCode fields are sent by all three
            // tasks; only the web service call differs.
            resultFlux = SIWebServices.chargeWallet(activity, prix, priceId, priceIdPack, currencyCode);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A missing reply or an error flag hides the overlay and shows the generic error
            // message.
            if (resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                AlertDialog dialog = builder.show();
            } else {

                try {
                    // getString throws when the key is missing, and the catch leaves clientSecret
                    // at whatever an earlier task stored.
                    clientSecret = resultFlux.getData().getString("stripe_client_secret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                secretId = clientSecret;

                // A null secret is treated like a service error, with the overlay hidden and the
                // generic message shown.
                if (clientSecret != null) {
                    presentPaymentSheet();
                } else {
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_message))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                    AlertDialog dialog = builder.show();
                }

            }
        }
    }

    /**
     * giropay path: same request and error handling as CommandeInput, but through
     * chargeWalletGiropay, then branches on forGooglePlay.
     */
    public class CommandeInputGiropay extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = SIWebServices.chargeWalletGiropay(activity, prix, priceId, priceIdPack, currencyCode);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                AlertDialog dialog = builder.show();
            } else {

                try {
                    clientSecret = resultFlux.getData().getString("stripe_client_secret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                secretId = clientSecret;

                if (clientSecret != null) {

                    // With forGooglePlay true, the params parsed in onGooglePayResult are
                    // confirmed against the new client secret through confirmPayment.
                    if (forGooglePlay) {
                        confirmPayment(ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(paymentMethodCreateParams, clientSecret));
                    } else {

                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;

                        // Paramètres de paiement Giropay
                        PaymentMethod.BillingDetails billingDetails = new PaymentMethod.BillingDetails.Builder()
                                .setName(nom)
                                .build();

                        paymentMethodCreateParams = PaymentMethodCreateParams
                                .createGiropay(billingDetails);

                        toAuthenticate = true;
                    }

                } else {
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_message))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                    AlertDialog dialog = builder.show();
                }

            }
        }
    }

    /**
     * Przelewy path: same request and error handling as the other tasks, through
     * chargeWalletPrzelewy.
     */
    public class CommandeInputPrzelewy extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = SIWebServices.chargeWalletPrzelewy(activity, prix, priceId, priceIdPack, currencyCode);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                AlertDialog dialog = builder.show();
            } else {

                try {
                    clientSecret = resultFlux.getData().getString("stripe_client_secret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                secretId = clientSecret;

                if (clientSecret != null) {

                    // The Google Pay branch is the same as in CommandeInputGiropay; the other
                    // branch keeps the overlay shown and the fragment registered.
                    if (forGooglePlay) {
                        confirmPayment(ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(paymentMethodCreateParams, clientSecret));
                    } else {

                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        activity.paiementPorteMonnaieFragment = SIPaiementPorteMonnaieFragment.this;

                    }

                } else {
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_message))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                    AlertDialog dialog = builder.show();
                }

            }
        }
    }

}
