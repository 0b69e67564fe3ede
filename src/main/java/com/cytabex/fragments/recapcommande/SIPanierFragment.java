/*
 * Shows the basket screen for the current order: it lists the order type's optional offers as
 * tappable rows, shows a running total, checks a promo code over the network and moves on to the
 * recap step on purchase. onAttach stores the host activity, and onViewCreated resets the
 * selection list and then calls initView, which builds the rows and wires the buttons. Tapping a
 * row goes to offersAction, which toggles that offer in selectOptionalOffers, rebuilds every row
 * and calls refreshPrice. A valid promo code sets the order's promo price, which refreshPrice
 * subtracts; achatAction hands the selection to the order and pushes SIRecapPhotoFragment.
 */
package com.cytabex.fragments.recapcommande;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPanierFragment extends Fragment {

    /**
     * Host activity cast in onAttach; every method reads the order, analytics, loading overlay and
     * drawer through it, so nothing here works before attachment.
     */
    private SIMainActivity activity;
    /**
     * Offers the user has ticked, kept in the order they were ticked; entries are matched to the
     * optional_offers array by their "id" field rather than by reference.
     */
    private ArrayList<JSONObject> selectOptionalOffers;
    /**
     * Container for the offer rows, created by initView only when optional_offers is non-empty;
     * offersAction clears and refills it.
     */
    private LinearLayout contentOffersView;
    /**
     * Total label, written by initView with the base price and rewritten by refreshPrice after
     * each change.
     */
    private TextView panierTextView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_panier, container, false);
    }

    @Override
    public void onResume() {
        // A screen-view event is logged on every resume, so returning to this screen from the back
        // stack counts again.
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Panier");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPanierViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The selection is recreated with each view, so ticked offers do not survive a view
        // rebuild; this must happen before initView, whose row clicks read the list.
        selectOptionalOffers = new ArrayList<>();
        initView();
    }

    public void initView() {
        // Clears any discount and code left on the order, so the total starts from the base price
        // and refreshPrice subtracts nothing until a new code is validated.
        activity.currentCommande.setPricePromo(0);
        activity.currentCommande.setCodePromo(null);

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView servicesTextView = getView().findViewById(R.id.servicesTextView);
        servicesTextView.setTypeface(SIFonts.getLatoBold(activity));

        panierTextView = getView().findViewById(R.id.panierTextView);
        panierTextView.setTypeface(SIFonts.getLatoBold(activity));

        //--------------
        // Actions
        ImageView burgerImageView = getView().findViewById(R.id.btnMenuImageView);
        burgerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
        //--------------

        LinearLayout servicesLayout = getView().findViewById(R.id.servicesLayout);

        // Optional offers
        JSONArray optionalOffers = null;
        // If the order type has no "optional_offers" key, the JSONException is swallowed and
        // optionalOffers stays null, so no offer section is built.
        try {
            optionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        } catch (JSONException e) {

        }



        if (optionalOffers != null) {
            if (optionalOffers.length() > 0) {
                contentOffersView = new LinearLayout(activity);
                contentOffersView.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // The 10 dp top margin is converted to pixels for the current screen density.
                lp.setMargins(0, SIUtils.getValueInDP(activity, 10), 0, 0);
                contentOffersView.setLayoutParams(lp);
                servicesLayout.addView(contentOffersView);

                // 1-based row position handed to offersAction, which subtracts one to index
                // optional_offers; it only advances when a row is built.
                int cptOffers = 1;
                for (int i=0; i < optionalOffers.length(); i++) {
                    JSONObject offer = null;
                    try {
                        offer = (JSONObject) optionalOffers.get(i);
                    } catch (JSONException e) {

                    }
                    if (offer != null) {
                        // Label, amount and symbol are each added only if present, but the spaces
                        // are always added: label "Frame", amount 4.5 and symbol "€" give "Frame
                        // \n4.50 €".
                        String offerText = "";
                        try {
                            JSONObject product = offer.getJSONObject("product");
                            String label = product.getString("label");
                            offerText += label;
                        } catch (JSONException e) {

                        }

                        offerText += " ";
                        try {
                            double amount = offer.getDouble("amount_in_local_currency");
                            // %.2f follows the default locale, so the amount may show with a
                            // comma, e.g. "4,50".
                            offerText += String.format("\n%.2f", amount);
                        } catch (JSONException e) {

                        }

                        offerText += " ";
                        try {
                            String currency = offer.getString("local_currency_symbol");
                            offerText += currency;
                        } catch (JSONException e) {

                        }

                        View rowView = activity.getLayoutInflater().inflate(R.layout.row_offer, null);

                        TextView offerTextView = rowView.findViewById(R.id.offerTextView);
                        offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
                        offerTextView.setText(offerText);

                        contentOffersView.addView(rowView);

                        final int cptOffersFinal = cptOffers;
                        // Each row captures its own position in a final copy, because the loop
                        // counter keeps changing after the listener is created.
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                offersAction(cptOffersFinal);
                            }
                        });

                        cptOffers++;
                    }
                }
            }
        }




        // Panier
        double priceProduct = 0;
        try {
            priceProduct = activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
        } catch (JSONException e) {

        }

        // Built as the "Mon panier" string, a space, the price with two decimals and the symbol
        // with no space before it, e.g. "… 19.90€"; either part is skipped if its key is missing.
        String monPanierText = "";
        monPanierText += getString(R.string.Mon_panier);
        monPanierText += " ";
        try {
            double prix = activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
            monPanierText += String.format("%.2f", prix);
        } catch (JSONException e) {

        }

        try {
            String devise = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
            monPanierText += devise;
        } catch (JSONException e) {

        }
        panierTextView.setText(monPanierText);

        TextView achatTextView = getView().findViewById(R.id.achatTextView);
        achatTextView.setTypeface(SIFonts.getLatoBold(activity));
        achatTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                achatAction();
            }
        });

        //-------------
        // Code promo
        final TextView codePromoTextView = getView().findViewById(R.id.codePromoTextView);
        codePromoTextView.setTypeface(SIFonts.getLatoBold(activity));
        final EditText codePromoEditText = getView().findViewById(R.id.codePromoEditText);
        codePromoEditText.setTypeface(SIFonts.getLatoRegular(activity));
        // Tapping the label focuses the field and forces the soft keyboard open, since the field
        // alone may not be tapped.
        codePromoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codePromoEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        codePromoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done key triggers validation; returning false lets the system still run
                // its default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validerPromoAction();
                }
                return false;
            }
        });
    }

    /**
     * Toggles the offer at 1-based position x: if an entry with the same id is already selected it
     * is removed, otherwise the array's object is appended. All rows are then rebuilt with
     * selected or unselected styling and the total is recomputed. Example: with offers ids 7 and 9
     * and nothing selected, offersAction(2) adds id 9; calling it again removes it.
     */
    public void offersAction(int x) {
        // Old rows are removed first so the rebuild does not duplicate them.
        contentOffersView.removeAllViews();

        JSONArray optionalOffers = null;
        try {
            optionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        } catch (JSONException e) {

        }

        boolean findOffer = false;

        // cpt counts the entries checked; when the loop breaks it is the index of the matching
        // selected offer, which remove(cpt) then uses.
        int cpt = 0;
        for (JSONObject offer : selectOptionalOffers) {
            try {
                if (offer.getInt("id") == ((JSONObject)optionalOffers.get(x-1)).getInt("id")) {
                    findOffer = true;
                    break;
                }
            } catch (JSONException e) {

            }

            cpt++;
        }

        if (findOffer) {
            selectOptionalOffers.remove(cpt);
        } else {
            try {
                // The stored object is the one read from optional_offers, so later id matches
                // against the array always succeed.
                selectOptionalOffers.add((JSONObject)optionalOffers.get(x-1));
            } catch (JSONException e) {

            }
        }

        int cptOffers = 1;
        for (int i=0; i < optionalOffers.length(); i++) {
            JSONObject offer = null;
            try {
                offer = (JSONObject) optionalOffers.get(i);
            } catch (JSONException e) {

            }
            if (offer != null) {
                String offerText = "";
                try {
                    JSONObject product = offer.getJSONObject("product");
                    String label = product.getString("label");
                    offerText += label;
                } catch (JSONException e) {

                }

                offerText += " ";
                try {
                    double amount = offer.getDouble("amount_in_local_currency");
                    offerText += String.format("\n%.2f", amount);
                } catch (JSONException e) {

                }

                offerText += " ";
                try {
                    String currency = offer.getString("local_currency_symbol");
                    offerText += currency;
                } catch (JSONException e) {

                }

                // Find offer select or not select
                boolean isSelect = false;
                for (JSONObject offer2 : selectOptionalOffers) {
                    try {
                        if (offer2.getInt("id") == offer.getInt("id")) {
                            isSelect = true;
                            break;
                        }
                    } catch (JSONException e) {

                    }
                }

                View rowView = activity.getLayoutInflater().inflate(R.layout.row_offer, null);

                TextView offerTextView = rowView.findViewById(R.id.offerTextView);
                offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
                offerTextView.setText(offerText);

                ImageView add1ImageView = rowView.findViewById(R.id.add1ImageView);

                // Selected rows get the highlighted border and a remove icon, unselected rows the
                // plain border and an add icon.
                if (isSelect) {
                    offerTextView.setBackgroundResource(R.drawable.border_offer_select);
                    add1ImageView.setImageResource(R.drawable.btn_remove);
                } else {
                    offerTextView.setBackgroundResource(R.drawable.border_offer);
                    add1ImageView.setImageResource(R.drawable.btn_add);
                }

                contentOffersView.addView(rowView);

                final int cptOffersFinal = cptOffers;
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offersAction(cptOffersFinal);
                    }
                });

                cptOffers++;
            }
        }

        // Refresh prix
        refreshPrice();
    }

    /**
     * Total = base amount + amounts of selected offers − promo, floored at zero. It walks
     * optional_offers, not the selection, so each selected offer is counted once and only if it is
     * still in the array. Example: base 20.00, selected offers 5.00 and 3.50, promo 30.00 → 28.50
     * − 30.00 = −1.50, shown as 0.00.
     */
    public void refreshPrice() {
        JSONArray optionalOffers = null;
        try {
            optionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        } catch (JSONException e) {
            // With no offers key the loop adds nothing, but the base price and promo are still
            // applied and shown.
            optionalOffers = new JSONArray();
        }

        if (optionalOffers != null) {
            double prix = 0;
            for (int i = 0; i < optionalOffers.length(); i++) {
                JSONObject offer = null;
                try {
                    offer = (JSONObject) optionalOffers.get(i);
                } catch (JSONException e) {
                }
                if (offer != null) {
                    boolean findOffer = false;
                    for (JSONObject offerSelect : selectOptionalOffers) {
                        try {
                            if (offerSelect.getInt("id") == offer.getInt("id")) {
                                findOffer = true;
                                break;
                            }
                        } catch (JSONException e) {

                        }
                    }

                    if (findOffer) {
                        try {
                            prix += offer.getDouble("amount_in_local_currency");
                        } catch (JSONException e) {

                        }
                    }
                }
            }

            try {
                prix += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
            } catch (JSONException e) {

            }

            // Only a positive promo amount is subtracted; zero, the reset value from initView,
            // leaves the total unchanged.
            if (activity.currentCommande.getPricePromo() > 0) {
                prix -= activity.currentCommande.getPricePromo();
            }

            // Keeps a discount larger than the basket from showing a negative total.
            if (prix < 0) {
                prix = 0;
            }

            String monPanierText = "";
            monPanierText += getString(R.string.Mon_panier);
            monPanierText += " ";
            monPanierText += String.format("%.2f", prix);

            try {
                String devise = activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
                monPanierText += devise;
            } catch (JSONException e) {

            }
            panierTextView.setText(monPanierText);
        }
    }

    /**
     * Hides the keyboard, shows the shared loading overlay and starts PromotionCheck with the
     * typed text; the overlay is hidden again in onPostExecute.
     */
    public void validerPromoAction() {
        final EditText codePromoEditText = getView().findViewById(R.id.codePromoEditText);

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codePromoEditText.getWindowToken(), 0);

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        PromotionCheck promotionCheck = new PromotionCheck();
        promotionCheck.code = codePromoEditText.getText().toString();
        promotionCheck.startTask();
    }

    public void achatAction() {
        // The selection is put on the order before navigating, so the next screen sees the offers
        // ticked here.
        activity.currentCommande.setAdditionalOffers(selectOptionalOffers);

        Bundle dataOffers = new Bundle();

        JSONArray optionalOffers = null;
        try {
            optionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        } catch (JSONException e) {

        }

        if (optionalOffers != null) {
            if (optionalOffers.length() > 0) {
                for (int i=0; i < optionalOffers.length(); i++) {
                    boolean selected = false;
                    for (JSONObject offer : selectOptionalOffers) {
                        try {
                            if (offer.getInt("id") == ((JSONObject)optionalOffers.get(i)).getInt("id")) {
                                selected = true;
                                break;
                            }
                        } catch (JSONException e) {

                        }
                    }

                    if (selected) {
                        try {
                            dataOffers.putString("option_" + ((JSONObject)optionalOffers.get(i)).getInt("id"), "oui");
                        } catch (JSONException e) {

                        }
                    } else {
                        try {
                            dataOffers.putString("option_" + ((JSONObject)optionalOffers.get(i)).getInt("id"), "non");
                        } catch (JSONException e) {

                        }
                    }
                }
            }
        }
        SIRecapPhotoFragment recapPhotoFragment = new SIRecapPhotoFragment();
        activity.pushFragment(recapPhotoFragment, true);
    }

    /**
     * Proceeds straight to the purchase flow, the same as tapping the buy button.
     */
    public void userConnected() {
        achatAction();
    }

    /**
     * Checks a promo code: code must be set before startTask, doInBackground stores the web
     * service result in resultFlux, and onPostExecute reads it to update the screen and the order.
     */
    public class PromotionCheck extends SIAsyncTask {

        public String code;
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SIWebServices.promotionCheck(activity, code);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The overlay belongs to the activity, so it is hidden before the view check and still
            // goes away if this fragment's view was destroyed meanwhile.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // getView() is null once the view is gone; touching views or getString-based UI after
            // that would fail, so the result is dropped.
            if (getView() == null) {
                return;
            }

            // A null result or an error result both fall through to the "invalid code" dialog.
            if (resultFlux != null && !resultFlux.isError()) {
                final EditText codePromoEditText = getView().findViewById(R.id.codePromoEditText);
                // On success the field is hidden, so no second code can be entered while this view
                // lives.
                codePromoEditText.setVisibility(View.GONE);

                String text = getString(R.string.Vous_beneficiez_d_une_remise_de) + " ";

                try {
                    double prix = resultFlux.getData().getDouble("amount_in_local_currency");
                    text += String.format("%.2f", prix);
                } catch (JSONException e) {

                }

                text += " ";
                try {
                    String currency = resultFlux.getData().getString("local_currency_symbol");
                    text += currency;
                } catch (JSONException e) {

                }

                try {
                    // If the response lacks the amount, the exception is swallowed and the order's
                    // promo price keeps its current value, normally 0 from initView.
                    activity.currentCommande.setPricePromo(resultFlux.getData().getDouble("amount_in_local_currency"));
                } catch (JSONException e) {

                }

                TextView codePromoTextView = getView().findViewById(R.id.codePromoTextView);
                codePromoTextView.setText(text);
                // The code is still read from the hidden field, whose text is kept after it is
                // hidden.
                activity.currentCommande.setCodePromo(codePromoEditText.getText().toString());

                // Recomputes the total now that the order carries a promo price.
                refreshPrice();
            } else {
                // The OK handler does nothing extra; the dialog closes on its own when the button
                // is pressed.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.Le_code_n_est_pas_valide))
                        .setPositiveButton(R.string.OK,  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }

    }

}
