/*
 * Lets the user top up a wallet, either by picking one of the packs in arrayOfPacks or by typing a
 * free amount. initViews builds one row per pack and wires the free-amount button, and both paths
 * end in achat. achat copies the chosen price, pack id and currency into the public fields, shows
 * the activity's loading layout and starts CommandeInput. That task sends those fields to
 * SIWebServices.chargeWallet, reads stripe_client_secret from the reply and opens the Stripe
 * PaymentSheet, whose outcome arrives in onPaymentSheetResult. The blocked flag is shared by
 * achat, the task and the result callback so that only one purchase runs at a time.
 */
package com.cytabex.fragments.portemonnaie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIAchatPorteMonnaieFragment extends Fragment {

    /**
     * Set in onAttach; the host must be an SIMainActivity, or the cast there throws
     * ClassCastException.
     */
    private SIMainActivity activity;

    /**
     * Sent to chargeWallet; both purchase paths copy priceIdWallet into it.
     */
    public int priceId;
    /**
     * The "id" of the chosen pack, or 0 when the user typed a free amount.
     */
    public int priceIdPack;
    public int priceIdWallet;
    /**
     * Amount in local currency sent to the server: the pack's amount_in_local_currency, or the
     * typed value.
     */
    public double prix;
    /**
     * Currency symbol from the pack; presentPaymentSheet also passes it to the Google Pay
     * configuration.
     */
    public String currency;
    /**
     * The pack's "local_currency" value, sent to the server with the charge.
     */
    public String currencyCode;

    /**
     * Must be assigned before the view is created, because initViews reads its length. Entries
     * carry id, amount_in_local_currency, local_currency_symbol and local_currency, and the first
     * entry supplies the currency for a typed amount.
     */
    public JSONArray arrayOfPacks;

    /**
     * True from achat until the task fails, the secret is missing, or the payment sheet returns
     * any result; while true, further purchase taps are ignored.
     */
    private boolean blocked;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_achat_porte_monnaie, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen_view event with fixed screen name and class on every resume, not only on
        // first display.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "AchatPorteMonnaie");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIAchatPorteMonnaieViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void initViews() {
        // Built during view setup, before the fragment starts, because PaymentSheet registers for
        // an activity result when constructed.
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);
        stripe = new Stripe(activity, SIWebServicesConstantes.kKeyStripe);
        // Registers the publishable key that the PaymentSheet uses later.
        PaymentConfiguration.init(activity, SIWebServicesConstantes.kKeyStripe);
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });
        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView message1TextView = getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        LinearLayout packLayout = getView().findViewById(R.id.packLayout);
        // Ends up holding the currency symbol of the last pack that has one; it stays empty when
        // there are no packs, and it is used only for the amount hint.
        String val = "";
        // Each pack gets one inflated row_pack labelled "Forfait N", where N is the index plus
        // one, so the third pack reads "Forfait 3".
        for (int i = 0; i < arrayOfPacks.length(); i++) {
            JSONObject packDict = null;
            try {
                packDict = (JSONObject) arrayOfPacks.get(i);
            } catch (JSONException ignored) {
            }
            if (packDict != null) {
                View view = activity.getLayoutInflater().inflate(R.layout.row_pack, null);
                TextView photo1TextView = view.findViewById(R.id.photo1TextView);
                photo1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                photo1TextView.setText(getString(R.string.Forfait) + " " + (i + 1));
                String valueprice = "";
                try {
                    val = packDict.getString("local_currency_symbol");
                } catch (JSONException ignored) {
                }
                try {
                    // %.2f follows the default locale, so an amount of 9.5 with symbol "$" gives a
                    // label of "9.50 $" or "9,50 $"; a missing amount leaves only the space and
                    // the symbol.
                    valueprice = valueprice + String.format("%.2f", packDict.getDouble("amount_in_local_currency"));
                } catch (JSONException ignored) {
                }
                valueprice = valueprice + " ";
                try {
                    valueprice = valueprice + packDict.getString("local_currency_symbol");
                } catch (JSONException ignored) {
                }
                TextView photo1ButtonTextView = view.findViewById(R.id.photo1ButtonTextView);
                photo1ButtonTextView.setTypeface(SIFonts.getGeoramaBold(activity));
                photo1ButtonTextView.setText(valueprice);
                // A final copy so the anonymous click listener can capture this row's pack.
                JSONObject packDictFinal = packDict;
                photo1ButtonTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The 0 is ignored on this path, because achat takes the price from the
                        // pack itself.
                        achat(packDictFinal, 0D);
                    }
                });
                packLayout.addView(view);
            }
        }

        TextView message2TextView = getView().findViewById(R.id.message2TextView);
        message2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        montantEditText = getView().findViewById(R.id.montantEditText);
        montantEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        montantEditText.setHint(getString(R.string.Montant_en_) + val);
        TextView validerMontantButtonTextView = getView().findViewById(R.id.validerMontantButtonTextView);
        validerMontantButtonTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        validerMontantButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows an alert; no request is made.
                if (montantEditText.getText().toString().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setMessage(getString(R.string.Merci_de_saisir_un_montant)).create();
                    alertDialog.show();
                } else {
                    double montant;
                    try {
                        // Commas are turned into dots so that "12,5" parses as 12.5; any text that
                        // still fails to parse shows the same alert and stops.
                        montant = Double.parseDouble(montantEditText.getText().toString().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setMessage(getString(R.string.Merci_de_saisir_un_montant)).create().show();
                        return;
                    }
                    // A null pack tells achat to use the typed amount and the first pack's
                    // currency.
                    achat(null, montant);
                }
            }
        });
    }

    private EditText montantEditText;

    /**
     * Fills priceId, priceIdPack, prix, currency and currencyCode for the chosen pack or typed
     * amount, then starts CommandeInput, which reads those fields. A JSON key that is missing
     * leaves the matching field at whatever value it held before.
     */
    public void achat(JSONObject packDict, double value) {
        if (blocked) {
            return;
        }
        blocked = true;
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        if (packDict == null) {
            JSONObject mainPackDict = null;
            try {
                // For a typed amount, only the first pack's currency fields are used; its price
                // and id are not.
                mainPackDict = (JSONObject) arrayOfPacks.get(0);
            } catch (JSONException ignored) {
            }
            // 0 marks a charge that is not tied to a pack.
            priceIdPack = 0;
            priceId = priceIdWallet;
            prix = value;
            try {
                currency = mainPackDict.getString("local_currency_symbol");
            } catch (JSONException ignored) {
            }
            try {
                currencyCode = mainPackDict.getString("local_currency");
            } catch (JSONException ignored) {
            }
        } else {
            try {
                priceIdPack = packDict.getInt("id");
            } catch (JSONException ignored) {
            }
            priceId = priceIdWallet;
            try {
                prix = packDict.getDouble("amount_in_local_currency");
            } catch (JSONException ignored) {
            }
            try {
                currency = packDict.getString("local_currency_symbol");
            } catch (JSONException ignored) {
            }
            try {
                currencyCode = packDict.getString("local_currency");
            } catch (JSONException ignored) {
            }
        }
        // The task starts after every field is set, because doInBackground reads them directly.
        CommandeInput commandeInput = new CommandeInput();
        commandeInput.startTask();
    }

    /**
     * Filled from the server reply in CommandeInput and consumed by presentPaymentSheet.
     */
    private String clientSecret;
    public Stripe stripe;
    public PaymentSheet paymentSheet;

    private void presentPaymentSheet() {
        // Google Pay runs in the production environment with country "FR" and the stored currency
        // value.
        PaymentSheet.GooglePayConfiguration googlePayConfiguration = new PaymentSheet.GooglePayConfiguration(PaymentSheet.GooglePayConfiguration.Environment.Production, "FR", currency);
        // A stored client email prefills the billing details; without one, the sheet opens with no
        // default billing data.
        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail) != null) {
            PaymentSheet.BillingDetails billingDetails = new PaymentSheet.BillingDetails.Builder().email(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail)).build();
            // Both branches show the same merchant name and allow delayed payment methods; they
            // differ only in the billing details.
            PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("Smartphone iD").allowsDelayedPaymentMethods(true).defaultBillingDetails(billingDetails).googlePay(googlePayConfiguration).build();
            paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
        } else {
            PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder("Smartphone iD").allowsDelayedPaymentMethods(true).googlePay(googlePayConfiguration).build();
            paymentSheet.presentWithPaymentIntent(clientSecret, configuration);
        }
    }

    /**
     * Every outcome clears blocked, so a cancelled or failed payment lets the user try again.
     */
    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        blocked = false;
        if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            // Nothing to show when the user cancels
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            new AlertDialog.Builder(activity).setMessage(getString(R.string.paiement_porte_monnaie_text1)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only after a completed payment and a tap on OK does the app go to the home
                    // fragment.
                    SIAccueilFragment fragment = new SIAccueilFragment();
                    activity.setFragment(fragment, false);
                }
            }).show();
        }
    }

    /**
     * Runs the wallet charge request off the main thread and then hands its result to the payment
     * sheet.
     */
    public class CommandeInput extends SIAsyncTask<Void, Void, Void> {  // Params, Progress,Result

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... values) {
            // Uses the amount, ids and currency code that achat set just before the task started.
            resultFlux = SIWebServices.chargeWallet(activity, prix, priceId, priceIdPack, currencyCode);
            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            // The loading layout is hidden before the result is checked, so it is gone in every
            // branch below.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // A null result or an error flag clears blocked and shows the generic error, so the
            // user can retry.
            if (resultFlux == null || resultFlux.isError()) {
                blocked = false;
                activity.mainLoadingLayout.setVisibility(View.GONE);
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            } else {
                try {
                    // A reply with no stripe_client_secret only logs the stack trace here and is
                    // handled by the null check below.
                    clientSecret = resultFlux.getData().getString("stripe_client_secret");
                } catch (JSONException ignored) {
                    ignored.printStackTrace();
                }
                if (clientSecret != null) {
                    // blocked stays true while the sheet is open and is cleared in
                    // onPaymentSheetResult.
                    presentPaymentSheet();
                } else {
                    // Reached when the reply has no secret: unblock and show the generic error
                    // instead of opening an empty sheet.
                    blocked = false;
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }
        }
    }
}
