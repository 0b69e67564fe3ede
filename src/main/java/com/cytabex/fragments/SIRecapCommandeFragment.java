/*
 * Shows the order recap screen: the chosen country and flag, the document type, the total price
 * and an optional promo code, then sends the user to the next step of the order. Every total is
 * computed the same way: the type's base amount plus the amounts of the selected optional offers,
 * minus any positive promo amount, with negative results clamped to zero. The host SIMainActivity
 * holds the state the methods share, mainly currentCommande, plus the drawer, loading overlay and
 * fragment stack. initView builds the screen once and branches on whether the total is zero;
 * offersAction and refreshPrice keep the selection and price text up to date. achatAction is the
 * exit point: it checks a typed promo code first through PromotionCheck (which calls back into
 * achatAction), requires a logged-in client, and then picks the next fragment.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the order recap step; it must be attached to an SIMainActivity because onAttach
 * casts the context to that class.
 */
public class SIRecapCommandeFragment extends Fragment{

    /**
     * Host activity saved in onAttach; nearly every method reads the current order and shared
     * views through it, so none of them may run before attachment.
     */
    private SIMainActivity activity;
    /**
     * Container that offersAction empties and refills with one inflated row per optional offer.
     */
    private LinearLayout contentOffersView;
    /**
     * Optional offers the user has selected, compared by their integer "id". It is recreated empty
     * in onActivityCreated and reassigned in achatAction from the order's additional offers.
     */
    private ArrayList<JSONObject> selectOptionalOffers;

    // ---------- lifecycle ----------
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity type.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_recap, container, false);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Logs a Firebase screen_view event on every resume, with the same fixed string as both
        // screen name and screen class.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIRecapCommandeViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIRecapCommandeViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // A new empty list is made each time the activity is created, before initView, which
        // passes it to the order's setAdditionalOffers.
        selectOptionalOffers = new ArrayList<>();
        initView();
    }

    // ---------- initView ----------
    public void initView(){
        // This runs before the price loop below, so the loop reads whatever getAdditionalOffers
        // returns after this list has been set.
        activity.currentCommande.setAdditionalOffers(selectOptionalOffers);

        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(SIFonts.getLatoBold(activity));

        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                activity.back(true);
            }
        });

        ((TextView) getView().findViewById(R.id.titleRecapTextView)).setTypeface(SIFonts.getLatoBold(activity));

        ((TextView) getView().findViewById(R.id.pourPaysTextView)).setTypeface(SIFonts.getLatoRegular(activity));
        ((TextView) getView().findViewById(R.id.pourTypeTextView)).setTypeface(SIFonts.getLatoRegular(activity));

        TextView paysNameTextView = (TextView) getView().findViewById(R.id.paysNameTextView);
        paysNameTextView.setTypeface(SIFonts.getLatoBold(activity));
        paysNameTextView.setText(activity.currentCommande.getCountry().getNom());

        ImageView drapeauImageView = (ImageView) getView().findViewById(R.id.drapeauImageView);
        drapeauImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The flag is looked up as a drawable whose name is the country code in lower case;
        // getIdentifier returns 0 when no such drawable exists.
        int resId = getResources().getIdentifier(activity.currentCommande.getCountry().getCode().toLowerCase(), "drawable", activity.getPackageName());
        drapeauImageView.setImageResource(resId);

        TextView typeNameTextView = (TextView) getView().findViewById(R.id.typeNameTextView);
        typeNameTextView.setTypeface(SIFonts.getLatoBold(activity));
        typeNameTextView.setText(activity.currentCommande.getType().getNom());

        LinearLayout borderRecapLayout = (LinearLayout) getView().findViewById(R.id.borderRecapLayout);

        // Total = sum of the additional offers' "amount_in_local_currency" + the type's base
        // amount − promo (only if positive), clamped at 0. A missing key throws JSONException,
        // which is swallowed, so that amount adds nothing. Example: base 50.0 and offers of 10.0
        // and 5.5 give 65.5; with promo 70 the result is −4.5, clamped to 0.
        double price = 0.0;
        if(activity.currentCommande.getAdditionalOffers() != null){
            for(int i = 0; i < activity.currentCommande.getAdditionalOffers().size(); i++){
                JSONObject offer = activity.currentCommande.getAdditionalOffers().get(i);
                if(offer != null){
                    try{
                        price += offer.getDouble("amount_in_local_currency");
                    }catch(JSONException e){}
                }
            }
        }

        try{
            price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
        }catch(JSONException e){}

        // A promo of zero or less is ignored rather than added back.
        if(activity.currentCommande.getPricePromo() > 0){
            price -= activity.currentCommande.getPricePromo();
        }

        // The clamp keeps the total from going negative and is what lets a large promo reach the
        // free branch below through the exact == 0 test.
        if(price < 0){
            price = 0;
        }

        final TextView codePromoTextView = (TextView) getView().findViewById(R.id.codePromoTextView);
        codePromoTextView.setTypeface(SIFonts.getLatoBold(activity));
        final EditText codePromoEditText = (EditText) getView().findViewById(R.id.codePromoEditText);
        codePromoEditText.setTypeface(SIFonts.getLatoRegular(activity));

        // Free order: the promo field and its label are hidden, and the warning, cancel and
        // validate controls are shown instead. Cancel goes back and validate runs achatAction.
        if(price == 0){
            codePromoTextView.setVisibility(View.GONE);
            codePromoEditText.setVisibility(View.GONE);

            LinearLayout warningLayout = (LinearLayout) getView().findViewById(R.id.warningLayout);
            warningLayout.setVisibility(View.VISIBLE);

            ((TextView) getView().findViewById(R.id.warningTextView)).setTypeface(SIFonts.getLatoRegular(activity));

            LinearLayout cancelLayout = (LinearLayout) getView().findViewById(R.id.cancelLayout);
            cancelLayout.setVisibility(View.VISIBLE);
            cancelLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.back(true);
                }
            });

            LinearLayout validLayout = (LinearLayout) getView().findViewById(R.id.validLayout);
            validLayout.setVisibility(View.VISIBLE);
            validLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    achatAction();
                }
            });

            ((TextView) getView().findViewById(R.id.cancelTextView)).setTypeface(SIFonts.getLatoRegular(activity));
            ((TextView) getView().findViewById(R.id.validTextView)).setTypeface(SIFonts.getLatoRegular(activity));
        }else{
            ((TextView) getView().findViewById(R.id.titrePresentation5TextView)).setTypeface(SIFonts.getLatoRegular(activity));

            // The recap band gets a different background only when both the language and country
            // preferences equal "fr", ignoring case.
            if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyLanguage).toLowerCase().equals("fr")){
                if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).toLowerCase().equals("fr")){
                    LinearLayout colorLayout = (LinearLayout) getView().findViewById(R.id.colorLayout);
                    colorLayout.setBackgroundColor(Color.rgb(37, 66, 144));
                }
            }

            borderRecapLayout.setVisibility(View.VISIBLE);

            // Repeats the total calculation from above with the same inputs and clamp, so it
            // always equals price in this branch; this is the value shown in the recap sentence.
            double price2 = 0.0;
            if(activity.currentCommande.getAdditionalOffers() != null){
                for(int i = 0; i < activity.currentCommande.getAdditionalOffers().size(); i++){
                    JSONObject offer = activity.currentCommande.getAdditionalOffers().get(i);
                    if(offer != null){
                        try{
                            price2 += offer.getDouble("amount_in_local_currency");
                        }catch(JSONException e){}
                    }
                }
            }

            try{
                price2 += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
            }catch(JSONException e){}

            if(activity.currentCommande.getPricePromo() > 0){
                price2 -= activity.currentCommande.getPricePromo();
            }

            if(price2 < 0){
                price2 = 0;
            }

            // Reads the type's "purpose" object; if it is missing, purpose stays null and
            // ephotoNeeded below stays false.
            JSONObject purpose = null;
            try{
                purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
            }catch(JSONException e){}

            String parEmail = getString(R.string._par_email);
            boolean ephotoNeeded = false;
            try{
                ephotoNeeded = purpose != null && purpose.getBoolean("ephoto_needed");
            }catch(JSONException e){}

            // Chooses the e-photo or the standard recap sentence and fills in the total (two
            // decimals, default locale) and the currency symbol. If the symbol key is missing, the
            // exception leaves phraseRecap as an empty string.
            String phraseRecap = "";
            try{
                if(ephotoNeeded){
                    phraseRecap = getString(R.string.phrase_recap_ephoto,
                            String.format("%.2f", price2),
                            activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"));
                }else{
                    phraseRecap = getString(R.string.phrase_recap,
                            String.format("%.2f", price2),
                            activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"));
                }
            }catch(JSONException e){}

            TextView headerServicesTextView = (TextView) getView().findViewById(R.id.headerServicesTextView);
            headerServicesTextView.setTypeface(SIFonts.getLatoRegular(activity));
            headerServicesTextView.setText(phraseRecap);

            TextView achatTextView = (TextView) getView().findViewById(R.id.achatTextView);
            achatTextView.setTypeface(SIFonts.getLatoBold(activity));
            achatTextView.setText(getString(R.string.Je_valide));
            achatTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    achatAction();
                }
            });

            // Tapping the promo label moves focus to the promo field and forces the soft keyboard
            // to open, because the label and the field are separate views.
            codePromoTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    codePromoEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            });

            // Returning false does not consume the editor action, so the keyboard's default action
            // still runs; promo codes are checked only through achatAction.
            codePromoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return false;
                }
            });
        }
    }

    // ---------- offersAction ----------
    public void offersAction(final int pos){
        // Rebuilds every offer row from scratch on each toggle, so rows always reflect the current
        // selection.
        contentOffersView.removeAllViews();

        JSONArray offers = null;
        try{
            offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        }catch(JSONException e){}

        // pos is 1-based: it is the position of an offer in the "optional_offers" array plus one,
        // as passed by the row click handlers below.
        int cpt = 1;
        boolean contain = false;
        int indexInList = 0;
        // Finds the position of the tapped offer in the selection by comparing ids. indexInList
        // stops at the match, so it is only a valid index when contain becomes true.
        for(JSONObject offerItem : selectOptionalOffers){
            try{
                if(offerItem.getInt("id") == ((JSONObject) offers.get(pos - 1)).getInt("id")){
                    contain = true;
                    break;
                }
            }catch(JSONException e){}
            indexInList++;
        }

        // Toggles the selection: an offer that was selected is removed and one that was not is
        // added. Example: tapping the same row twice leaves the selection as it was.
        if(contain){
            selectOptionalOffers.remove(indexInList);
        }else{
            try{
                selectOptionalOffers.add((JSONObject) offers.get(pos - 1));
            }catch(JSONException e){}
        }

        cpt = 1;
        // One row is built per offer that resolves to a JSONObject; entries that throw are skipped
        // without a row.
        for(int i = 0; i < offers.length(); i++){
            JSONObject offer = null;
            try{
                offer = (JSONObject) offers.get(i);
            }catch(JSONException e){}
            if(offer != null){
                String ligneOffer = "";
                try{
                    ligneOffer += offer.getJSONObject("product").getString("label");
                }catch(JSONException e){}

                // The row text is the product label, a space, then the amount on a new line with
                // two decimals, then a space and the currency symbol. Each part that fails to
                // parse is left out, but the spaces are still added.
                ligneOffer += " ";
                try{
                    ligneOffer += String.format("\n%.2f", offer.getDouble("amount_in_local_currency"));
                }catch(JSONException e){}

                ligneOffer += " ";
                try{
                    ligneOffer += offer.getString("local_currency_symbol");
                }catch(JSONException e){}

                // A row is shown as selected when an offer with the same id is in the selection;
                // the matching border and remove/add icon are chosen below.
                boolean isAdd = false;
                for(JSONObject offerItem : selectOptionalOffers){
                    try{
                        if(offerItem.getInt("id") == offer.getInt("id")){
                            isAdd = true;
                            break;
                        }
                    }catch(JSONException e){}
                }

                View viewRow = activity.getLayoutInflater().inflate(R.layout.row_offer, null);

                TextView offerTextView = (TextView) viewRow.findViewById(R.id.offerTextView);
                offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
                offerTextView.setText(ligneOffer);

                ImageView add1ImageView = (ImageView) viewRow.findViewById(R.id.add1ImageView);
                if(isAdd){
                    offerTextView.setBackgroundResource(R.drawable.border_offer_select);
                    add1ImageView.setImageResource(R.drawable.btn_remove);
                }else{
                    offerTextView.setBackgroundResource(R.drawable.border_offer);
                    add1ImageView.setImageResource(R.drawable.btn_add);
                }

                contentOffersView.addView(viewRow);

                // cpt counts only the rows actually built, starting at 1, so each row's click
                // passes its own 1-based position back into offersAction. That matches pos only
                // when every earlier array entry produced a row.
                final int finalCpt = cpt;
                viewRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        offersAction(finalCpt);
                    }
                });
                cpt++;
            }
        }

        // Recalculates the price sentence after the selection changes.
        refreshPrice();
    }

    // ---------- refreshPrice ----------
    public void refreshPrice(){
        // The price is updated only when the type has an "optional_offers" array; otherwise the
        // header text is left unchanged.
        JSONArray offers = null;
        try{
            offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        }catch(JSONException e){}

        if(offers != null){
            double price = 0.0;

            // Only offers that are in the type's array and whose id is selected are counted. Each
            // array entry is added at most once, even if the selection holds the same id twice,
            // and selected ids not in the array add nothing.
            for(int i = 0; i < offers.length(); i++){
                JSONObject offer = null;
                try{
                    offer = (JSONObject) offers.get(i);
                }catch(JSONException e){}

                if(offer != null){
                    boolean ajout = false;
                    for(JSONObject offerItem : selectOptionalOffers){
                        try{
                            if(offerItem.getInt("id") == offer.getInt("id")){
                                ajout = true;
                                break;
                            }
                        }catch(JSONException e){}
                    }

                    if(ajout){
                        try{
                            price += offer.getDouble("amount_in_local_currency");
                        }catch(JSONException e){}
                    }
                }
            }

            try{
                price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
            }catch(JSONException e){}

            if(activity.currentCommande.getPricePromo() > 0){
                price -= activity.currentCommande.getPricePromo();
            }

            if(price < 0){
                price = 0;
            }

            // Same total as initView: selected amounts + base, minus a positive promo, clamped at
            // 0.
            String phraseRecap = "";

            String recap = "";
            if(price == 0){
                recap = getString(R.string.JE_COMMANDE_GRATUITEMENT);
            }else{
                recap += getString(R.string.J_ACHETE);
                recap += " ";
                recap += String.format("%.2f", price);
                recap += " ";
                try{
                    recap += activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
                }catch(JSONException e){}
            }

            JSONObject purpose = null;
            try{
                purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
            }catch(JSONException e){}

            boolean ephotoNeeded;
            try{
                ephotoNeeded = purpose != null && purpose.getBoolean("ephoto_needed");
            }catch(JSONException e){
                ephotoNeeded = false;
            }

            // Updates the recap sentence with the new total, choosing the e-photo or standard
            // wording the same way as initView.
            try{
                if(ephotoNeeded){
                    phraseRecap = getString(R.string.phrase_recap_ephoto,
                            String.format("%.2f", price),
                            activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"));
                }else{
                    phraseRecap = getString(R.string.phrase_recap,
                            String.format("%.2f", price),
                            activity.currentCommande.getType().getContentDict().getString("local_currency_symbol"));
                }
            }catch(JSONException e){}

            ((TextView) getView().findViewById(R.id.headerServicesTextView)).setText(phraseRecap);
        }
    }

    // ---------- PromotionCheck ----------
    public class PromotionCheck extends SIAsyncTask{
        /**
         * Promo code to check; it must be set before startTask is called.
         */
        public String code;
        public SIResultFlux resultFlux;

        /**
         * Runs the web service check off the main thread and keeps the result for onPostExecute.
         */
        protected Void doInBackground(Void... params){
            resultFlux = SIWebServices.promotionCheck(activity, code);
            return null;
        }

        /**
         * The loading overlay is hidden first so it is cleared even when the fragment's view is
         * gone.
         */
        protected void onPostExecute(Void result){
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The view is null when the fragment has lost its view while the request ran; the
            // findViewById calls below would fail without this check.
            if(getView() == null) return;

            // Success means a non-null result without an error flag; a null result, for example,
            // shows the same invalid-code dialog as an error.
            if(resultFlux != null && !resultFlux.isError()){
                EditText codePromoEditText = (EditText) getView().findViewById(R.id.codePromoEditText);
                codePromoEditText.setVisibility(View.GONE);
                String ligneOffer = getString(R.string.Vous_beneficiez_d_une_remise_de);
                ligneOffer += " ";
                try{
                    ligneOffer += String.format("%.2f", resultFlux.getData().getDouble("amount_in_local_currency"));
                }catch(JSONException e){}
                ligneOffer += " ";
                try{
                    ligneOffer += resultFlux.getData().getString("local_currency_symbol");
                }catch(JSONException e){}
                try{
                    // The returned discount becomes the order's promo amount, which every later
                    // total subtracts (only when positive).
                    activity.currentCommande.setPricePromo(resultFlux.getData().getDouble("amount_in_local_currency"));
                }catch(JSONException e){}

                ((TextView) getView().findViewById(R.id.codePromoTextView)).setText(ligneOffer);
                // The code saved on the order is the text still in the promo field. achatAction
                // re-validates only while the order's code is null or empty, so the call below
                // moves on instead of checking again.
                activity.currentCommande.setCodePromo(codePromoEditText.getText().toString());
                refreshPrice();
                // Continues the purchase right after a successful check, so the user does not have
                // to tap validate a second time.
                achatAction();
            }else{
                // An invalid code shows a dialog whose OK button only closes it; the order's code
                // and promo amount are not changed.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.Le_code_n_est_pas_valide))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which){}
                        })
                        .show();
            }
        }
    }

    // ---------- validerPromoAction ----------
    public void validerPromoAction(){
        // Closes the keyboard before showing the loading overlay; the overlay stays until
        // PromotionCheck.onPostExecute hides it.
        final EditText codePromoEditText = (EditText) getView().findViewById(R.id.codePromoEditText);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codePromoEditText.getWindowToken(), 0);

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        PromotionCheck promotionCheck = new PromotionCheck();
        promotionCheck.code = codePromoEditText.getText().toString();
        // The result arrives asynchronously in onPostExecute, which calls achatAction again on
        // success.
        promotionCheck.startTask();
    }

    // ---------- achatAction ----------
    public void achatAction(){
        // Requires the fragment's view, since it reads the promo field directly.
        final EditText codePromoEditText = (EditText) getView().findViewById(R.id.codePromoEditText);
        // A code typed into the field while the order has no stored code is checked first, and the
        // purchase pauses until PromotionCheck finishes. Once a code is stored, any text in the
        // field is ignored here.
        if(codePromoEditText.getText().toString().length() > 0 && (activity.currentCommande.getCodePromo() == null || activity.currentCommande.getCodePromo().length() == 0)){
            validerPromoAction();
        }else{
            // A "validation_recapitulatif" event is logged to both Firebase and the Facebook app
            // events logger each time this branch runs, including after a login or promo round
            // trip.
            Bundle bundle = new Bundle();
            activity.mFirebaseAnalytics.logEvent("validation_recapitulatif", bundle);

            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(activity);
            appEventsLogger.logEvent("validation_recapitulatif");

            // A stored client id counts as logged in; without one, the login screen is pushed (see
            // the else branch below).
            if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId) != null){
                // From here on, the selection used is the one held by the order.
                selectOptionalOffers = activity.currentCommande.getAdditionalOffers();

                JSONObject purpose = null;
                try{
                    purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                }catch(JSONException e){}

                // A signature is needed when the type's purpose requires one or when the product
                // of any selected offer does.
                boolean signatureOk = false;
                boolean signatureNeeded = false;
                try{
                    signatureNeeded = purpose != null && purpose.getBoolean("signature_needed");
                }catch(JSONException e){}

                if(signatureNeeded){
                    signatureOk = true;
                }

                if(selectOptionalOffers.size() > 0){
                    for(JSONObject obj : selectOptionalOffers){
                        JSONObject product = null;
                        try{
                            product = obj.getJSONObject("product");
                        }catch(JSONException e){}
                        if(product != null){
                            boolean signatureNeeded2 = false;
                            try{
                                signatureNeeded2 = product.getBoolean("signature_needed");
                            }catch(JSONException e){}

                            if(signatureNeeded2){
                                signatureOk = true;
                            }
                        }
                    }
                }

                // Postal delivery is needed on the same terms, using "send_by_post_needed" from
                // the purpose or from any selected offer's product. The result is stored on the
                // order.
                boolean adresseOk = false;
                boolean adressNeeded = false;
                try{
                    adressNeeded = purpose != null && purpose.getBoolean("send_by_post_needed");
                }catch(JSONException e){}

                if(adressNeeded){
                    adresseOk = true;
                }

                if(selectOptionalOffers.size() > 0){
                    for(JSONObject obj : selectOptionalOffers){
                        JSONObject product = null;
                        try{
                            product = obj.getJSONObject("product");
                        }catch(JSONException e){}
                        if(product != null){
                            boolean adressNeeded2 = false;
                            try{
                                adressNeeded2 = product.getBoolean("send_by_post_needed");
                            }catch(JSONException e){}

                            if(adressNeeded2){
                                adresseOk = true;
                            }
                        }
                    }
                }

                activity.currentCommande.setAdressNeeded(adresseOk);

                JSONArray offers = null;
                try{
                    offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                }catch(JSONException e){}

                // With optional offers present, productAdresseOk keeps the last offer in the array
                // whose product needs postal delivery, whether or not it is selected.
                if(offers != null && offers.length() > 0){
                    JSONObject productAdresseOk = null;
                    for(int i = 0; i < offers.length(); i++){
                        JSONObject offer = null;
                        try{
                            offer = (JSONObject) offers.get(i);
                        }catch(JSONException e){}

                        JSONObject product = null;
                        try{
                            product = offer.getJSONObject("product");
                        }catch(JSONException e){}
                        if(product != null){
                            boolean adressNeeded2 = false;
                            try{
                                adressNeeded2 = product.getBoolean("send_by_post_needed");
                            }catch(JSONException e){}

                            if(adressNeeded2){
                                productAdresseOk = offer;
                            }
                        }
                    }

                    // Recomputes the total the same way as refreshPrice, so that a free order
                    // skips the postal-delivery question.
                    double price = 0.0;
                    for(int i = 0; i < offers.length(); i++){
                        JSONObject offer = null;
                        try{
                            offer = (JSONObject) offers.get(i);
                        }catch(JSONException e){}
                        if(offer != null){
                            boolean ajout = false;
                            for(JSONObject offerItem : selectOptionalOffers){
                                try{
                                    if(offerItem.getInt("id") == offer.getInt("id")){
                                        ajout = true;
                                        break;
                                    }
                                }catch(JSONException e){}
                            }

                            if(ajout){
                                try{
                                    price += offer.getDouble("amount_in_local_currency");
                                }catch(JSONException e){}
                            }
                        }
                    }

                    try{
                        price += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
                    }catch(JSONException e){}

                    if(activity.currentCommande.getPricePromo() > 0){
                        price -= activity.currentCommande.getPricePromo();
                    }

                    if(price < 0){
                        price = 0;
                    }

                    // If a postal-delivery offer exists and the order is not free, the
                    // postal-delivery question comes first. Otherwise the order goes to signature,
                    // then postal details, then payment, in that priority.
                    if(productAdresseOk != null && price > 0){
                        SIQuestionPosteFragment questionPosteFragment = new SIQuestionPosteFragment();
                        activity.pushFragment(questionPosteFragment, true);
                    }else{
                        if(signatureOk){
                            SISignatureFragment signatureFragment = new SISignatureFragment();
                            activity.pushFragment(signatureFragment, true);
                        }else if(adresseOk){
                            SIDonneesPostalesFragment donneesPostalesFragment = new SIDonneesPostalesFragment();
                            activity.pushFragment(donneesPostalesFragment, true);
                        }else{
                            SIPaiementFragment paiementFragment = new SIPaiementFragment();
                            activity.pushFragment(paiementFragment, true);
                        }
                    }
                }else{
                    // Without optional offers the same order of priority applies: signature first,
                    // then postal address, then payment.
                    if(signatureOk){
                        SISignatureFragment signatureFragment = new SISignatureFragment();
                        activity.pushFragment(signatureFragment, true);
                    }else if(adresseOk){
                        SIDonneesPostalesFragment donneesPostalesFragment = new SIDonneesPostalesFragment();
                        activity.pushFragment(donneesPostalesFragment, true);
                    }else{
                        SIPaiementFragment paiementFragment = new SIPaiementFragment();
                        activity.pushFragment(paiementFragment, true);
                    }
                }
            }else{
                // The login screen gets this fragment as its recap target so that, after login, it
                // can call userConnected and resume here.
                SISeConnecterFragment seConnecterFragment = new SISeConnecterFragment();
                seConnecterFragment.parcoursClient = true;
                seConnecterFragment.recapCommandeFragment = this;
                activity.pushFragment(seConnecterFragment, true);
            }
        }
    }

    // ---------- userConnected ----------
    public void userConnected(){
        // Resumes the purchase after login. achatAction runs again in full, including the
        // promo-field check and the analytics events.
        achatAction();
    }
}
