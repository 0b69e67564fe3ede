/*
 * Asks the user whether to add a send-by-post option to the current order, showing that option's
 * price, and routes to the next screen based on the answer. initView reads the "optional_offers"
 * array from the current order type's content dictionary and picks an offer whose product has
 * send_by_post_needed set. Only when such an offer exists does it fill the question text and
 * attach the yes/no listeners. Each answer updates the shared activity.currentCommande (additional
 * offers and address-needed flag), logs a "choix_poste" analytics event with a per-option answer,
 * and pushes the signature, postal-data or payment fragment in that order of priority. The
 * activity reference set in onAttach must exist before onResume and initView, since both read from
 * it.
 */
package com.cytabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.utils.SIFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIQuestionPosteFragment extends Fragment {
    private SIMainActivity activity;
    private WebView waitWebView;
    private String uid;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The cast requires the host to be SIMainActivity, otherwise it throws ClassCastException;
        // the analytics, drawer, current order and fragment navigation used below all come from
        // this reference.
        activity = (SIMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates the layout; views are looked up and wired later in initView, once
        // getView() returns this view.
        View view = inflater.inflate(R.layout.fragment_question, container, false);

        return view;
    }

    @Override
    public void onResume(){

        super.onResume();

        // Logged on every resume, so coming back to this screen from a pushed fragment records
        // another screen view.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIQuestionPosteViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIQuestionPosteViewController");

        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // initView depends on getView(), which is non-null here because onCreateView has already
        // returned the inflated view.
        initView();

    }

    public void initView() {

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);

        btnMenuImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the host activity's navigation drawer on its menu panel.
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = getView().findViewById(R.id.backImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Back navigation is delegated entirely to the host activity.
                activity.back(true);

            }
        });
        // If "optional_offers" is missing, the exception is swallowed and contenuDict stays null,
        // so the question text and yes/no listeners are never set up.
        JSONArray contenuDict = null;
        try{
            contenuDict = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        } catch(JSONException jsonException){

        }
        if(contenuDict != null && contenuDict.length() > 0){
            JSONObject optionalSelectFinal = null;
            // The loop does not stop at the first match, so the last offer needing post wins; for
            // offers [A post=false, B post=true, C post=true], C is selected.
            for(int i=0; i<contenuDict.length(); i++) {
                JSONObject optionalSelect = null;
                try {
                    optionalSelect = (JSONObject) contenuDict.get(i);
                }  catch(JSONException jsonException){
                }
                JSONObject product = null;
                try{
                    product = optionalSelect.getJSONObject("product");
                } catch(JSONException jsonException){

                }
                // A product without the send_by_post_needed key counts as not needing post.
                boolean needsPostOffer = false;
                if(product != null){
                    try {
                        needsPostOffer = product.getBoolean("send_by_post_needed");
                    }  catch(JSONException jsonException){

                    }
                    if(needsPostOffer) {
                        optionalSelectFinal = optionalSelect;
                    }
                }
            }
            if(optionalSelectFinal != null) {
                // Builds the question, a blank line, then the price with two decimals and the
                // currency symbol; an amount of 4.5 with symbol "€" gives "4.50 €". The default
                // locale may render the separator as a comma. If the amount is missing, only the
                // question remains; if only the symbol is missing, the text ends with a trailing
                // space.
                String messageChoix = getString(R.string.question_post) + "\n";
                try {
                    messageChoix += "\n" + getString(R.string.Tarif_) + String.format("%.2f", optionalSelectFinal.getDouble("amount_in_local_currency"));
                    messageChoix += " ";
                    messageChoix = messageChoix + optionalSelectFinal.getString("local_currency_symbol");
                }catch(JSONException jsonException){

                }

                TextView questionTextView = getView().findViewById(R.id.questionTextView);
                questionTextView.setTypeface(SIFonts.getLatoBold(activity));
                questionTextView.setText(messageChoix);

                TextView ouiTextView = getView().findViewById(R.id.ouiTextView);
                ouiTextView.setTypeface(SIFonts.getLatoRegular(activity));

                TextView nonTextView = getView().findViewById(R.id.nonTextView);
                nonTextView.setTypeface(SIFonts.getLatoRegular(activity));

                // Copies the selection into an effectively final local so the anonymous click
                // listeners can capture it.
                JSONObject finalOptionalSelectFinal = optionalSelectFinal;
                ouiTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // On yes, the selected offer becomes the order's only additional offer,
                        // replacing any list set earlier.
                        ArrayList additionalOffers = new ArrayList();

                        additionalOffers.add(finalOptionalSelectFinal);

                        activity.currentCommande.setAdditionalOffers(additionalOffers);


                        Bundle params = new Bundle();

                        // Starting from an empty object means a missing "purpose" leaves both
                        // signature and post flags false instead of failing.
                        JSONObject purpose = new JSONObject();
                        try{
                            purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                        } catch(JSONException jsonException){

                        }
                        boolean signatureNeeded = false;
                        try {
                            signatureNeeded = purpose.getBoolean("signature_needed");
                        } catch(JSONException jsonException){

                        }
                        // A signature is needed when the purpose requires one or when any chosen
                        // offer's product does; with one chosen offer, only that product is
                        // checked.
                        if(signatureNeeded) {
                            signatureNeeded = true;
                        } else {
                            if(additionalOffers.size() > 0) {
                                for (Object obj : additionalOffers) {
                                    JSONObject additionalOffer = (JSONObject) obj;
                                    JSONObject product = null;
                                    try {
                                        product = additionalOffer.getJSONObject("product");
                                    }  catch(JSONException jsonException){

                                    }
                                    if (product != null) {
                                        boolean signatureNeededChoix = false;
                                        try {
                                            signatureNeededChoix = product.getBoolean("signature_needed");
                                        } catch(JSONException jsonException){

                                        }
                                        if (signatureNeededChoix) {
                                            signatureNeeded = true;
                                        }
                                    }
                                }
                            }
                        }

						// When the purpose already requires post, the loop is skipped and no
						// option_ entry is added. Otherwise each chosen offer whose product needs
						// post adds "option_<id>" = "oui" (id 12 gives option_12=oui). The flag is
						// set even if the id is missing. Because the selected offer was picked for
						// send_by_post_needed, this yes path ends with the flag true.
						boolean sendByPostNeeded = false;
                        try {
                            sendByPostNeeded = purpose.getBoolean("send_by_post_needed");
                        } catch(JSONException jsonException){

                        }
                        if(sendByPostNeeded) {
                            sendByPostNeeded = true;
                        } else {
                            if(additionalOffers.size() > 0) {
                                for (Object obj : additionalOffers) {
                                    JSONObject additionalOffer = (JSONObject) obj;
                                    JSONObject product = null;
                                    try {
                                        product = additionalOffer.getJSONObject("product");
                                    }  catch(JSONException jsonException){

                                    }
                                    if (product != null) {
                                        boolean sendByPostNeededChoix = false;
                                        try {
                                            sendByPostNeededChoix = product.getBoolean("send_by_post_needed");
                                        } catch(JSONException jsonException){

                                        }
                                        if (sendByPostNeededChoix) {
                                            try {
                                                Integer indiceId = additionalOffer.getInt("id");
                                                params.putString("option_"+indiceId, "oui");
                                            } catch(JSONException jsonException){

                                            }

                                            sendByPostNeeded = true;

                                        }
                                    }
                                }
                            }
                        }

                        // Params can be empty when the purpose itself requires post, because then
                        // no option_ entry was added.
                        activity.mFirebaseAnalytics.logEvent("choix_poste", params);

                        // Saying yes always marks the postal address as needed, without depending
                        // on the flags computed above.
                        activity.currentCommande.setAdressNeeded(true);

                        // Signature capture takes priority over postal data, and payment is the
                        // fallback when neither is needed.
                        if(signatureNeeded) {

                            SISignatureFragment fragment = new SISignatureFragment();

                            activity.pushFragment(fragment, true);

                        } else if(sendByPostNeeded) {
                            SIDonneesPostalesFragment fragment = new SIDonneesPostalesFragment();

                            activity.pushFragment(fragment, true);

                        } else {
                            SIPaiementFragment fragment = new SIPaiementFragment();

                            activity.pushFragment(fragment, true);
                        }

                    }
                });

                nonTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The declined offer is only listed to build the analytics parameters; it
                        // is not kept on the order (see the reset below).
                        ArrayList additionalOffers = new ArrayList();

                        additionalOffers.add(finalOptionalSelectFinal);

                        Bundle params = new Bundle();

                        JSONObject purpose = new JSONObject();
                        try {
                            purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                        } catch (JSONException e) {

                        }

                        // Unlike the yes path, the signature requirement here comes only from the
                        // purpose, not from the declined offer's product.
                        boolean signatureNeeded = false;
                        try {
                            signatureNeeded = purpose.getBoolean("signature_needed");
                        } catch (JSONException e) {

                        }

                        boolean sendByPostNeeded = false;
                        try {
                            sendByPostNeeded = purpose.getBoolean("send_by_post_needed");
                        } catch (JSONException e) {

                        }
                        // In this branch the loop only records "option_<id>" = "non" for offers
                        // whose product needs post (id 12 gives option_12=non). It never changes
                        // sendByPostNeeded, so that flag reflects the purpose alone.
                        if (sendByPostNeeded) {
                            sendByPostNeeded = true;
                        } else {
                            if (additionalOffers.size() > 0) {
                                for (Object obj : additionalOffers) {
                                    JSONObject additionalOfferChoix = (JSONObject) obj;
                                    JSONObject product = null;
                                    try {
                                        product = additionalOfferChoix.getJSONObject("product");
                                    } catch (JSONException jsonException) {

                                    }
                                    if (product != null) {
                                        boolean sendByPostNeededChoix = false;
                                        try {
                                            sendByPostNeededChoix = product.getBoolean("send_by_post_needed");
                                        } catch(JSONException jsonException){

                                        }
                                        if (sendByPostNeededChoix) {
                                            try {
                                                Integer indiceId = additionalOfferChoix.getInt("id");
                                                params.putString("option_" + indiceId, "non");
                                            } catch (JSONException e) {

                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Clears any additional offers on the order, including one added by an
                        // earlier yes.
                        activity.currentCommande.setAdditionalOffers(new ArrayList<>());

                        activity.mFirebaseAnalytics.logEvent("choix_poste", params);

                        // After a no, an address is required only when the purpose itself asks for
                        // sending by post.
                        activity.currentCommande.setAdressNeeded(sendByPostNeeded);

                        // Same priority as the yes path: signature first, then postal data when
                        // the purpose requires it, otherwise payment.
                        if (signatureNeeded) {
                            SISignatureFragment fragment = new SISignatureFragment();

                            activity.pushFragment(fragment, true);

                        } else if (sendByPostNeeded) {

                            SIDonneesPostalesFragment fragment = new SIDonneesPostalesFragment();

                            activity.pushFragment(fragment, true);

                        } else {


                            SIPaiementFragment fragment = new SIPaiementFragment();

                            activity.pushFragment(fragment, true);
                        }
                    }
                });

            }
        }

    }

}
