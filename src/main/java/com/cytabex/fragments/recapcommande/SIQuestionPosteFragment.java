/*
 * Shows the question of whether the current order should also be sent by post, with its price, and
 * records the user's answer before moving on in the order flow. When the view is created, initView
 * looks through the document type's optional offers for one whose product needs sending by post,
 * and only if one is found are the question text and the yes/no links set up. Each answer stores
 * the chosen offers and the address flag on the activity's shared currentCommande, logs a
 * "choix_poste" analytics event, then pushes the signature, postal-details or payment screen. The
 * host must be an SIMainActivity, since its order, analytics instance, drawer and navigation are
 * used directly.
 */
package com.cytabex.fragments.recapcommande;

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
import com.cytabex.fragments.coordonnees.SIDonneesPostalesFragment;
import com.cytabex.fragments.signature.SISignatureFragment;
import com.cytabex.utils.SIFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIQuestionPosteFragment extends Fragment{

    /**
     * Host activity, set in onAttach; every view method and click handler below reads the order,
     * analytics and navigation from it, so none of them may run before the fragment is attached.
     */
    private SIMainActivity activity;

    private String uid;
    private WebView waitWebView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (SIMainActivity) context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the widgets are looked up later in initView
        // through getView().
        View view = inflater.inflate(R.layout.fragment_question, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "QuestionPoste");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIQuestionPosteViewController");
        // Logged on every resume, so coming back to this screen from a later step counts as
        // another screen view.
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }


    //**********************************************//
    //              CYCLE DE VIE VUE                //
    //**********************************************//

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView is called here rather than in onCreateView because it relies on getView(),
        // which only returns the view once onCreateView has returned it.
        initView();
    }

    //**********************************************//
    //              METHODES VUE                    //
    //**********************************************//

    public void initView() {

        //Titre
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(activity));

        //Btns top
        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        //Récupération des options selon le type de document
        JSONArray optionsSelect = null;
        try {
            // A missing "optional_offers" key is swallowed and leaves optionsSelect null, so the
            // screen still opens with only its title and top buttons working.
            optionsSelect = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        } catch (JSONException e) {

        }
        // With no offers, nothing below runs: the question and yes/no texts keep whatever the
        // layout gives them and get no click handlers.
        if (optionsSelect != null && optionsSelect.length() > 0) {
            //Récupération option poste
            JSONObject optionalSelectFinal = null;
            // The loop does not stop at a match, so when several offers need sending by post the
            // last one in the array is the one offered. An offer whose product lacks
            // send_by_post_needed, or has it false, is passed over.
            for (int i = 0; i < optionsSelect.length(); i++) {
                JSONObject optionSelect = null;
                try {
                    optionSelect = (JSONObject) optionsSelect.get(i);
                } catch (JSONException e) {
                }

                JSONObject product = null;
                try {
                    product = optionSelect.getJSONObject("product");
                } catch (JSONException e) {
                }

                boolean argent = false;
                if (product != null) {
                    try {
                        argent  = product.getBoolean("send_by_post_needed");
                    } catch (JSONException e) {
                    }
                    if (argent) {
                        optionalSelectFinal = optionSelect;
                    }
                }
            }

            //Si option poste calcul du libellé question à afficher
            if (optionalSelectFinal != null) {
                // The text is the question, a blank line, the tariff label, the amount with two
                // decimals and the currency symbol; an amount of 4.5 with symbol € ends in "4.50
                // €". String.format uses the device's default locale, so the decimal separator may
                // be a comma. If the amount is missing the catch leaves only the question and a
                // trailing newline; if only the symbol is missing the price shows without it.
                String questionPoste = getString(R.string.question_post) + "\n";
                try {
                    questionPoste += "\n" + getString(R.string.Tarif_) +
                            String.format("%.2f", optionalSelectFinal.getDouble("amount_in_local_currency"));
                    questionPoste += " ";
                    questionPoste += optionalSelectFinal.getString("local_currency_symbol");

                } catch (JSONException e) {
                }

                //Question
                TextView questionTextView = (TextView) getView().findViewById(R.id.questionTextView);
                questionTextView.setTypeface(SIFonts.getLatoBold(activity));
                questionTextView.setText(questionPoste);

                //Oui Non
                TextView ouiTextView = (TextView) getView().findViewById(R.id.ouiTextView);
                ouiTextView.setTypeface(SIFonts.getLatoRegular(activity));
                TextView nonTextView = (TextView) getView().findViewById(R.id.nonTextView);
                nonTextView.setTypeface(SIFonts.getLatoRegular(activity));

                // Final copy so the anonymous click listeners can capture the selected offer.
                final JSONObject optionPoste = optionalSelectFinal;

                //Action lien oui
                ouiTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Ajout de l'option poste
                        ArrayList<JSONObject> optionsSelect = new ArrayList<JSONObject>();
                        optionsSelect.add(optionPoste);
                        // Replaces the order's additional offers with just the post offer, so any
                        // other offers stored on the order before are dropped.
                        activity.currentCommande.setAdditionalOffers(optionsSelect);
                        //Log
                        Bundle bundle = new Bundle();
                        //Trouver si signature et ou poste
                        boolean signature = false;
                        boolean post = false;
                        //Signature via objet purpose, sinon via les options
                        JSONObject purpose = null;
                        try {
                            // Signature is read first from the type's purpose; only when that is
                            // false or absent are the chosen offers' products checked for
                            // signature_needed.
                            purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                        } catch (JSONException e) {
                        }
                        try {
                            signature  = purpose != null && purpose.getBoolean("signature_needed");
                        } catch (JSONException e) {
                        }
                        if (!signature) {
                            for (JSONObject optionSelect : optionsSelect) {
                                JSONObject product = null;
                                try {
                                    product = optionSelect.getJSONObject("product");
                                } catch (JSONException ee) {
                                }
                                if (product != null) {
                                    try {
                                        boolean signOption = product.getBoolean("signature_needed");
                                        if (signOption) {
                                            signature = true;
                                        }
                                    } catch (JSONException ee) {
                                    }
                                }
                            }
                        }
                        //Poste via objet purpose, sinon via les options
                        try {
                            // post always ends up true in this handler: if purpose does not set
                            // it, the loop finds optionPoste, which was chosen because its product
                            // has send_by_post_needed true. The option key is only added inside
                            // that loop, so when purpose already requires post the event carries
                            // no option key.
                            post  = purpose != null && purpose.getBoolean("send_by_post_needed");
                        } catch (JSONException e) {
                        }
                        if (!post) {
                            for (JSONObject optionSelect : optionsSelect) {
                                JSONObject product = null;
                                try {
                                    product = optionSelect.getJSONObject("product");
                                } catch (JSONException ee) {
                                }
                                if (product != null) {
                                    try {
                                        boolean signOption = product.getBoolean("send_by_post_needed");
                                        if (signOption) {
                                            try {
                                                // The key is built from the offer's integer id, so
                                                // id 12 gives option_12; if id is missing the key is
                                                // skipped but post is still set true.
                                                bundle.putString("option_"+optionSelect.getInt("id"), "oui");
                                            } catch (JSONException ee) {
                                            }
                                            post = true;
                                        }
                                    } catch (JSONException ee) {
                                    }
                                }
                            }
                        }

                        //Envoie log
                        activity.mFirebaseAnalytics.logEvent("choix_poste", bundle);

                        //Prévoir adresse (étape suivante)
                        activity.currentCommande.setAdressNeeded(true);
                        //Prochaine étape selon poste et signature (toujours 2 dernieres etapes, peu importe quel produit)
                        if (signature) {
                            //Vers signature
                            SISignatureFragment signatureFragment = new SISignatureFragment();
                            // Signature is checked before post, so a document needing both goes to
                            // the signature screen first; after a yes, the postal-data screen is
                            // reached directly only when no signature is needed.
                            activity.pushFragment(signatureFragment, true);
                        } else {
                            if (post) {
                                //Vers poste
                                SIDonneesPostalesFragment donneesPostalesFragment = new SIDonneesPostalesFragment();
                                activity.pushFragment(donneesPostalesFragment, true);

                            } else {
                                //Vers paiement
                                SIPaiementFragment paiementFragment = new SIPaiementFragment();
                                activity.pushFragment(paiementFragment, true);

                            }
                        }
                    }
                });

                //Action lien non
                nonTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // This list holds only the declined post offer and is used just to find
                        // its id for the analytics event; it is never stored on the order.
                        ArrayList<JSONObject> optionsSelect = new ArrayList<JSONObject>();
                        optionsSelect.add(optionPoste);
                        //Log
                        Bundle bundle = new Bundle();
                        //Trouver si signature et ou poste
                        boolean signature = false;
                        boolean post = false;
                        //Signature via objet purpose
                        JSONObject purpose = null;
                        try {
                            purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                        } catch (JSONException e) {
                        }
                        try {
                            // Unlike the yes handler, signature comes from purpose alone, since
                            // the declined offer is not kept on the order.
                            signature  = purpose != null && purpose.getBoolean("signature_needed");
                        } catch (JSONException e) {
                        }
                        //Poste via objet purpose
                        try {
                            post  = purpose != null && purpose.getBoolean("send_by_post_needed");
                        } catch (JSONException e) {
                        }
                        // When purpose already requires post no option key is logged; otherwise
                        // the declined offer's id is logged with "non", for example option_12 set
                        // to "non".
                        if (!post) {
                            for (JSONObject optionSelect : optionsSelect) {
                                JSONObject product = null;
                                try {
                                    product = optionSelect.getJSONObject("product");
                                } catch (JSONException ee) {
                                }
                                try {
                                    if (product != null && product.getBoolean("send_by_post_needed")) {
                                        bundle.putString("option_"+optionSelect.getInt("id"), "non");
                                    }
                                } catch (JSONException ee) {
                                }
                            }
                        }
                        //Suppression de l'option poste
                        activity.currentCommande.setAdditionalOffers(new ArrayList<JSONObject>());
                        //Envoie log
                        activity.mFirebaseAnalytics.logEvent("choix_poste", bundle);
                        //Prévoir adresse (étape suivante)
                        activity.currentCommande.setAdressNeeded(post);
                        //Prochaine étape selon poste et signature (toujours 2 dernieres etapes, peu importe quel produit)
                        if (signature) {
                            //Vers signature
                            SISignatureFragment signatureFragment = new SISignatureFragment();
                            // By this point the additional offers are emptied and the address flag
                            // follows purpose alone, so declining on a type whose purpose needs
                            // post still leads to the postal-data screen when no signature is
                            // required; with neither, the flow goes straight to payment.
                            activity.pushFragment(signatureFragment, true);
                        } else {
                            if (post) {
                                //Vers poste
                                SIDonneesPostalesFragment donneesPostalesFragment = new SIDonneesPostalesFragment();
                                activity.pushFragment(donneesPostalesFragment, true);

                            } else {
                                //Vers paiement
                                SIPaiementFragment paiementFragment = new SIPaiementFragment();
                                // SIPaiementFragment sits in this same package, which is why it is
                                // used without an import.
                                activity.pushFragment(paiementFragment, true);

                            }
                        }

                    }
                });

            }
        }
    }
}
