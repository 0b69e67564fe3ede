/*
 * Shows a wallet top-up screen: it adds one row per pack in arrayOfPacks, each with a price
 * button, plus a field for a free amount. Both paths end in achat, which fills a
 * SIPaiementPorteMonnaieFragment with the pack id, priceIdWallet, the price and the currency, then
 * hands it to the activity's pushFragment. arrayOfPacks and priceIdWallet are public fields set
 * from outside, and they must be set before the view is built, because initViews loops over
 * arrayOfPacks and achat reads it again.
 */
package com.cytabex.fragments;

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
import com.cytabex.utils.SIFonts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIAchatPorteMonnaieFragment extends Fragment {

    /**
     * The activity.
     */
    private SIMainActivity activity;

    /**
     * The wallet price id.
     */
    public int priceIdWallet;

    /**
     * The arrays of packs.
     */
    public JSONArray arrayOfPacks;

    /**
     * The montant edit text.
     */
    private EditText montantEditText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SIMainActivity or this cast throws; every later method reaches fonts,
        // analytics, the drawer and navigation through this field.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_achat_porte_monnaie, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews is called here rather than in onCreateView because it looks up views through
        // getView(), which only returns the layout once onCreateView has returned it.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();


        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIAchatPorteMonnaieViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIAchatPorteMonnaieViewController");
        // Runs on every resume, not just the first display, so returning to this screen logs
        // another screen view; it needs mFirebaseAnalytics to be set up on the activity already.
        this.activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);


    }

    /**
     * Init the view.
     */
    public void initViews() {

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoRegular(activity));

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView message1TextView = (TextView) getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(SIFonts.getLatoRegular(activity));


        LinearLayout packLayout = (LinearLayout) getView().findViewById(R.id.packLayout);

        // Ends up holding the symbol of the last pack that has one, and feeds the amount hint
        // after the loop; if no pack has a symbol, the hint gets no suffix.
        String currencySymbol = "";

        for(int i = 0; i < arrayOfPacks.length(); i++) {

            JSONObject packDict = null;

            try {
                packDict = (JSONObject) arrayOfPacks.get(i);
            }catch(JSONException e) {

            }


            // A row is added only for entries read as objects, but the label below uses the loop
            // index, so a skipped entry leaves a gap in the numbering.
            if (packDict != null) {

                View packView = activity.getLayoutInflater().inflate(R.layout.row_pack, null);

                TextView photo1TextView = (TextView) packView.findViewById(R.id.photo1TextView);
                photo1TextView.setTypeface(SIFonts.getLatoRegular(activity));
                // The label is the Forfait string plus a 1-based position, e.g. i = 2 gives a
                // label ending in " 3".
                photo1TextView.setText(getString(R.string.Forfait) + " " + (i + 1));


                try {
                    currencySymbol = packDict.getString("local_currency_symbol");
                } catch (JSONException e) {

                }


                String priceString = "";

                try {
                    // Formats with two decimals in the default locale, e.g. 9.5 becomes "9.50"
                    // and, with the space and symbol added below, the button reads "9.50 " plus
                    // the symbol; a missing amount leaves the text starting with the space.
                    priceString += String.format("%.2f", packDict.getDouble("amount_in_local_currency"));
                } catch (JSONException e) {

                }
                priceString += " ";

                try {
                    priceString += packDict.getString("local_currency_symbol");
                } catch (JSONException e) {

                }

                TextView photo1ButtonTextView = (TextView) packView.findViewById(R.id.photo1ButtonTextView);
                photo1ButtonTextView.setTypeface(SIFonts.getLatoRegular(activity));
                photo1ButtonTextView.setText(priceString);

                // packDict is assigned more than once, so the listener below captures this final
                // copy instead.
                final JSONObject packDictFinal = packDict;

                photo1ButtonTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The amount 0 is a placeholder, because achat takes the price from the
                        // pack when one is given.
                        achat(packDictFinal, 0);
                    }
                });

                packLayout.addView(packView);
            }

        }


        TextView message2TextView = (TextView) getView().findViewById(R.id.message2TextView);
        message2TextView.setTypeface(SIFonts.getLatoRegular(activity));


        montantEditText = (EditText) getView().findViewById(R.id.montantEditText);
        montantEditText.setTypeface(SIFonts.getLatoRegular(activity));
        montantEditText.setHint(getString(R.string.Montant_en_) + currencySymbol);


        TextView validerMontantButtonTextView = (TextView) getView().findViewById(R.id.validerMontantButtonTextView);
        validerMontantButtonTextView.setTypeface(SIFonts.getLatoRegular(activity));
        validerMontantButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty field only shows an alert whose OK button just closes it, and no
                // purchase starts.
                if (montantEditText.getText().toString().length() == 0) {

                    new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setMessage(getString(R.string.Merci_de_saisir_un_montant))
                            .create()
                            .show();

                } else {

                    // The typed text is parsed as a decimal, e.g. "12.5" becomes 12.5, and it is
                    // passed with no pack, which sends achat down the free-amount branch.
                    achat(null, Double.parseDouble(montantEditText.getText().toString()));

                }

            }
        });
    }

    /**
     * Make the purchase.
     */
    public void achat(JSONObject packDict, double montant) {

        SIPaiementPorteMonnaieFragment fragment = new SIPaiementPorteMonnaieFragment();


        // A null pack means a free amount: the pack id is 0, the price is the typed amount, and
        // the currency symbol and code are read from the first entry of arrayOfPacks.
        if (packDict == null) {

            JSONObject pack = null;
            try {
                pack = (JSONObject) arrayOfPacks.get(0);
            } catch (JSONException e) {

            }
            fragment.priceIdPack =  0;
            fragment.priceId = priceIdWallet;

            fragment.prix = montant;
            try {
                fragment.currency = pack.getString("local_currency_symbol");
            } catch (JSONException e) {

            }
            try {
                fragment.currencyCode = pack.getString("local_currency");
            } catch (JSONException e) {

            }

        } else {

            try {
                // With a pack, the pack's own id, price and currency are copied; a missing key
                // leaves that field of the payment fragment at whatever value it already had.
                fragment.priceIdPack = packDict.getInt("id");
            } catch (JSONException e) {

            }
            // The wallet price id is passed the same way on both branches.
            fragment.priceId = priceIdWallet;

            try {
                fragment.prix = packDict.getDouble("amount_in_local_currency");
            } catch (JSONException e) {

            }

            try {
                fragment.currency = packDict.getString("local_currency_symbol");
            } catch (JSONException e) {

            }
            try {
                fragment.currencyCode = packDict.getString("local_currency");
            } catch (JSONException e) {

            }

        }



        // Only navigates once every field is filled in; the payment fragment reads these values
        // after it has been pushed.
        activity.pushFragment(fragment, true);

    }
}
