/*
 * Shows the detail screen of one order held in the public field commande, which must be set before
 * the view is created, inside a host that is an SIMainActivity. initView fills the title and
 * navigation, then either calls loadUI at once or, when the order has photo boards, first
 * downloads the first board with GetFile and calls loadUI from its onPostExecute. loadUI fills
 * progress, postal data, status-specific messages and actions, and one row per optional offer.
 * Tapping an offer row goes through offersAction, which toggles it in selectOptionalOffers,
 * rebuilds the rows and calls refreshPrice. achatAction then builds a new SICommande from the
 * selection, stores it in activity.currentCommande and pushes the signature, postal-data or
 * payment screen.
 */
package com.cytabex.fragments.historique;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.breuhteam.apprate.AppRate;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.coordonnees.SIDonneesPostalesFragment;
import com.cytabex.fragments.recapcommande.SIPaiementFragment;
import com.cytabex.fragments.signature.SISignatureFragment;
import com.cytabex.models.SICommande;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIDetailFragment extends Fragment {

    /**
     * Order shown by this screen; also read by the nested tasks and the action methods. initView
     * returns early while it is null, so the layout stays empty.
     */
    public SICommande commande;

    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";
    /**
     * Set by the cast in onAttach. Every method dereferences it for fonts, loading overlay and
     * navigation, so attaching to any other activity type fails with a ClassCastException.
     */
    private SIMainActivity activity;

    /**
     * Created in loadUI only when the order has at least one optional offer; offersAction empties
     * and refills it on every tap.
     */
    private LinearLayout contentOffersView;
    /**
     * Found in loadUI only when optional offers exist; refreshPrice writes the total into it and
     * toggles its visibility.
     */
    private TextView achatTextView;
    /**
     * Selected offers in the order they were tapped, matched to available offers by their "id".
     * Its first element supplies the currency symbol in refreshPrice and the currency fields in
     * achatAction.
     */
    private ArrayList<JSONObject> selectOptionalOffers;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-SIMainActivity context throws here, before any view is built.
        activity = (SIMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Recreated with each new view, so any earlier offer selection is cleared when the view is
        // rebuilt.
        selectOptionalOffers = new ArrayList<>();

        // Called here rather than in onCreateView because initView reads everything through
        // getView(), which is null until onCreateView has returned.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a "screen_view" analytics event through the activity's Firebase instance every time
        // the fragment resumes, not only on first display.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "Detail");
        bundle.putString("screen_class", "SIDetailViewController");
        activity.mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void initView() {

        // Guards against calls made while no view exists.
        if (getView() == null)
            return;

        if (commande == null)
            return;

        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));
        // The order id is followed by a literal "C"; for an id of 123 the text is the Photo_n_
        // string followed by "123C".
        titreTextView.setText(getString(R.string.Photo_n_)+commande.getIdOrder()+"C");


        ImageView menuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        // Chooses when loadUI runs. With photo boards, the loading overlay is shown and loadUI
        // waits until GetFile's onPostExecute. With none, it runs immediately.
        if (commande.getPhotoBoards() != null && commande.getPhotoBoards().length() > 0) {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            GetFile getFile = new GetFile();
            try {
                // Only the first board's "uid" is used. If reading it fails, uid stays null and
                // the task still starts. GetFile still calls loadUI when the download returns
                // nothing.
                getFile.uid = ((JSONObject)commande.getPhotoBoards().get(0)).getString("uid");
            } catch (JSONException ignored) {}
            getFile.startTask();
        }else{
            loadUI();
        }
    }

    public void loadUI() {

        // Triggers the rating prompt only for orders whose status is "fulfilled".
        if (commande.getStatus() != null && commande.getStatus().equals("fulfilled"))
            AppRate.app_launched(activity, activity.getPackageName());

        VideoView videoview = getView().findViewById(R.id.videoview);
        // The controller is tied to the VideoView in both directions so that its play and seek
        // buttons drive that view.
        MediaController mediaController = new MediaController(activity);
        mediaController.setMediaPlayer(videoview);
        videoview.setMediaController(mediaController);
        AppRate.app_launched(activity, activity.getPackageName());

        TextView avancementTextView = (TextView)getView().findViewById(R.id.avancementTextView);
        avancementTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView progressTextView = (TextView)getView().findViewById(R.id.progressTextView);
        progressTextView.setTypeface(SIFonts.getLatoItalic(activity));
        progressTextView.setText(commande.getMessageProgress());

        TextView progressValueTextView = (TextView)getView().findViewById(R.id.progressValueTextView);
        progressValueTextView.setTypeface(SIFonts.getLatoBold(activity));
        progressValueTextView.setText(commande.getValueProgress()+"% ");

        // The bar width is twice the percentage in dp, converted to pixels by
        // SIUtils.getValueInDP. For example, 40 % gives 80 dp, and 100 % gives 200 dp.
        int width = commande.getValueProgress()*2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, width), RelativeLayout.LayoutParams.MATCH_PARENT);
        progressValueTextView.setLayoutParams(layoutParams);
        // At 0 % the computed width would be 0 and the "0% " text would be invisible. It gets a
        // fixed 50 dp width, no background and black text instead.
        if (commande.getValueProgress() == 0) {
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, 50), RelativeLayout.LayoutParams.MATCH_PARENT);
            progressValueTextView.setLayoutParams(layoutParams1);
            progressValueTextView.setBackgroundColor(Color.TRANSPARENT);
            progressValueTextView.setTextColor(Color.BLACK);
        }

        TextView typeTextView = (TextView)getView().findViewById(R.id.typeTextView);
        typeTextView.setTypeface(SIFonts.getLatoBold(activity));
        typeTextView.setText(commande.getLibelle());

        TextView dateTextView = (TextView)getView().findViewById(R.id.dateTextView);
        dateTextView.setTypeface(SIFonts.getLatoRegular(activity));
        dateTextView.setText(getString(R.string.Date_)+" "+commande.getDate());

        TextView nomTextView = (TextView)getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView adresseTextView = (TextView)getView().findViewById(R.id.adresseTextView);
        adresseTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView cpTextView = (TextView)getView().findViewById(R.id.cpTextView);
        cpTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView villeTextView = (TextView)getView().findViewById(R.id.villeTextView);
        villeTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView paysTextView = (TextView)getView().findViewById(R.id.paysTextView);
        paysTextView.setTypeface(SIFonts.getLatoRegular(activity));

        // Each postal field is hidden when it is null, empty or the literal text "null". Otherwise
        // its label string is prefixed to the value.
        if (commande.getNom() != null && commande.getNom().length() > 0 && !commande.getNom().equals("null"))
            nomTextView.setText(getString(R.string.Nom_)+" "+commande.getNom());
        else
            nomTextView.setVisibility(View.GONE);

        if (commande.getAdresse() != null && commande.getAdresse().length() > 0 && !commande.getAdresse().equals("null"))
            adresseTextView.setText(getString(R.string.Adresse_)+" "+commande.getAdresse());
        else
            adresseTextView.setVisibility(View.GONE);

        if (commande.getCodePostal() != null && commande.getCodePostal().length() > 0 && !commande.getCodePostal().equals("null"))
            cpTextView.setText(getString(R.string.Code_postal_)+" "+commande.getCodePostal());
        else
            cpTextView.setVisibility(View.GONE);

        if (commande.getVille() != null && commande.getVille().length() > 0 && !commande.getVille().equals("null"))
            villeTextView.setText(getString(R.string.Ville_)+" "+commande.getVille());
        else
            villeTextView.setVisibility(View.GONE);

        if (commande.getPays() != null && commande.getPays().length() > 0 && !commande.getPays().equals("null"))
            paysTextView.setText(getString(R.string.Pays_)+" "+commande.getPays());
        else
            paysTextView.setVisibility(View.GONE);

        TextView statusTextView = (TextView)getView().findViewById(R.id.statusTextView);
        statusTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView rejectTextView = (TextView)getView().findViewById(R.id.rejectTextView);
        rejectTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView actionTextView = (TextView)getView().findViewById(R.id.actionTextView);
        actionTextView.setTypeface(SIFonts.getLatoRegular(activity));

        // in progress
        if ("in_progress".equals(commande.getStatus()))
            statusTextView.setText(getString(R.string.Votre_commande_est_en_cours_de_traitement));

        //rejected photo
        if ("rejected_photo".equals(commande.getStatus())) {

            // For a rejected photo, the rejected image is shown and loaded asynchronously by
            // GetPhoto into this ImageView, which also stores the bitmap in commande.
            ImageView photoRefusImageView = (ImageView) getView().findViewById(R.id.photoRefusImageView);
            photoRefusImageView.setVisibility(View.VISIBLE);

            GetPhoto getPhoto = new GetPhoto();
            getPhoto.commande = commande;
            getPhoto.uid = commande.getUidPhoto();
            getPhoto.photoImageView = photoRefusImageView;
            getPhoto.startTask();

            statusTextView.setText(getString(R.string.Nous_avons_detecte_le_ou_les_problemes_suivant_sur_votre_photo));
            // Overrides the message just set when the order's code is "C".
            if (commande.getCodeAB() != null && commande.getCodeAB().equals("C"))
                statusTextView.setText(getString(R.string.Nous_avons_detecte_le_refus));

            rejectTextView.setVisibility(View.VISIBLE);

            LinearLayout rejectLayout = (LinearLayout) getView().findViewById(R.id.rejectLayout);
            rejectLayout.setVisibility(View.VISIBLE);
            if (commande.getRejectReasons() != null) {
                // Adds one row per reject reason, showing a bullet and the reason's "long_text".
                // If an entry or its text can't be read, a row with empty text is still added.
                for (int i = 0; i < commande.getRejectReasons().length(); i++) {

                    JSONObject rejectReason = null;
                    try {
                        rejectReason = (JSONObject)commande.getRejectReasons().get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String text = "";
                    if (rejectReason != null) {
                        try {
                            text = "\u2022 " + rejectReason.getString("long_text");
                        } catch (JSONException ignored) {
                        }
                        try {
                            rejectReason.getString("video");
                        } catch (JSONException ignored) {}
                    }

                    // Inflated without a parent; the row only joins the layout through addView
                    // below.
                    View rowView = activity.getLayoutInflater().inflate(R.layout.row_reject, null);
                    TextView rejectDetailTextView = (TextView) rowView.findViewById(R.id.rejectDetailTextView);
                    rejectDetailTextView.setTypeface(SIFonts.getLatoBold(activity));
                    rejectDetailTextView.setVisibility(View.VISIBLE);
                    rejectDetailTextView.setText(text);
                    rejectLayout.addView(rowView);
                }
            }

            actionTextView.setVisibility(View.VISIBLE);
            actionTextView.setText(getString(R.string.REPRENDRE_LA_PHOTO));
            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the photo update screen for this same order.
                    photoAction();
                }
            });

            TextView action2TextView = (TextView)getView().findViewById(R.id.action2TextView);
            action2TextView.setTypeface(SIFonts.getLatoRegular(activity));
            action2TextView.setVisibility(View.VISIBLE);
            action2TextView.setText(getString(R.string.CONTINUER));
            action2TextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading overlay stays up until SendForTraitement's onPostExecute hides
                    // it and goes to the history.
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    SendForTraitement sendForTraitement = new SendForTraitement();
                    sendForTraitement.startTask();
                }
            });
        }

        //rejected signature
        if ("rejected_signature".equals(commande.getStatus())) {
            // Red text marks statuses that need user action; the button reopens the signature for
            // this order.
            statusTextView.setTextColor(Color.RED);
            statusTextView.setText(getString(R.string.Votre_signature_n_est_pas_valide_merci_de_la_refaire));
            actionTextView.setVisibility(View.VISIBLE);
            actionTextView.setText(getString(R.string.REFAIRE_LA_SIGNATURE));
            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signatureAction();
                }
            });
        }

        //address error
        if ("rejected_address".equals(commande.getStatus())) {
            // Same pattern as the signature case, leading to the postal-address update screen.
            statusTextView.setTextColor(Color.RED);
            statusTextView.setText(getString(R.string.Votre_adresse_postale_n_est_pas_valide_merci_de_saisir_a_nouveau_votre_adresse));
            actionTextView.setVisibility(View.VISIBLE);
            actionTextView.setText(getString(R.string.SAISIR_MON_ADRESSE));
            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adresseAction();
                }
            });
        }

		// pending_payment
		if ("pending_payment".equals(commande.getStatus())) {
			// Pending payment only changes the message and offers no action.
			statusTextView.setText(getString(R.string.waiting_payment));
		}
		
		// payment_failed
		if ("payment_failed".equals(commande.getStatus())) {
			// A failed payment shows a red message and offers no action.
			statusTextView.setTextColor(Color.RED);
			statusTextView.setText(getString(R.string.refused_payment));
		}
		

        LinearLayout servicesLayout = (LinearLayout)getView().findViewById(R.id.servicesLayout);
        TextView servicesTextView = (TextView)getView().findViewById(R.id.servicesTextView);
        servicesTextView.setTypeface(SIFonts.getLatoBold(activity));

        // The offers section and the buy button are only set up when the order lists at least one
        // optional offer. With none, contentOffersView and achatTextView stay null.
        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();
        if (optionalOffersAvailable != null) {
            if (optionalOffersAvailable.length() > 0) {

                //achatTextView
                achatTextView = (TextView) getView().findViewById(R.id.achatTextView);
                achatTextView.setTypeface(SIFonts.getLatoBold(activity));
                achatTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        achatAction();
                    }
                });

                servicesLayout.setVisibility(View.VISIBLE);

                // Row container built in code with a 10 dp top margin, so offersAction can clear
                // and refill it without touching the rest of servicesLayout.
                contentOffersView = new LinearLayout(activity);
                contentOffersView.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, SIUtils.getValueInDP(activity, 10), 0, 0);
                contentOffersView.setLayoutParams(params);
                servicesLayout.addView(contentOffersView);

                // 1-based count of rows actually added. offersAction subtracts 1 to turn it back
                // into an index into optionalOffersAvailable.
                int cptOffers = 1;
                for (int i = 0; i < optionalOffersAvailable.length(); i++) {

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject)optionalOffersAvailable.get(i);
                    } catch (JSONException ignored) {}

                    if (jsonObject != null) {

                        String label = "";
                        try {
                            // Each part of the label is optional: a missing product label, amount
                            // or symbol just leaves that part out while the spaces stay.
                            label += jsonObject.getJSONObject("product").getString("label");
                        } catch (JSONException ignored) {}
                        label += " ";

                        try {
                            // Puts the amount on its own line with two decimals in the default
                            // locale. A label "Envoi", amount 4.5 and symbol "€" give "Envoi
                            // \n4.50 €", possibly with a comma as the separator.
                            label += String.format("\n%.2f", jsonObject.getDouble("amount_in_local_currency"));
                        } catch (JSONException ignored) {}
                        label += " ";

                        try {
                            label += jsonObject.getString("local_currency_symbol");
                        } catch (JSONException ignored) {}

                        View rowView = activity.getLayoutInflater().inflate(R.layout.row_offer, null);
                        TextView offerTextView = (TextView) rowView.findViewById(R.id.offerTextView);
                        offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
                        offerTextView.setText(label);

                        contentOffersView.addView(rowView);

                        // Final copy so each click listener keeps the number of its own row
                        // instead of the loop's last value.
                        final int cptOffersFinal = cptOffers;
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                offersAction(cptOffersFinal);
                            }
                        });

                        cptOffers++;
                    }
                }
            }
        }
    }

    public void offersAction(int index) {

        // The whole list is rebuilt on each tap so that borders and icons reflect the new
        // selection.
        contentOffersView.removeAllViews();

        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();

        int indexOffers = index-1;
        JSONObject offerJsonObject = null;

        boolean offerAlreadySelectBoolean = false;
        int offersSelectDeleteIndex = 0;
        // Looks for a selected offer with the same "id" as the tapped one. offersSelectDeleteIndex
        // counts the entries passed over, so at the break it is the position to remove; selected
        // entries without an id are skipped.
        for (JSONObject offersSelectJsonObject : selectOptionalOffers) {
            try {
                if (offersSelectJsonObject.getInt("id") != ((JSONObject)optionalOffersAvailable.get(indexOffers)).getInt("id")) {
                    offersSelectDeleteIndex++;
                    continue;
                }
            }catch (JSONException e) {
                offersSelectDeleteIndex++;
                continue;
            }

            offerAlreadySelectBoolean = true;
            break;
        }
        // Toggles the offer. With selection [id 7], tapping the row of id 7 empties it, and
        // tapping id 9 gives [id 7, id 9].
        if (offerAlreadySelectBoolean)
            selectOptionalOffers.remove(offersSelectDeleteIndex);
        else {
            try {
                offerJsonObject = (JSONObject)optionalOffersAvailable.get(indexOffers);
                selectOptionalOffers.add(offerJsonObject);
            } catch (JSONException ignored) {}
        }

        // Row building repeats loadUI's, but entries that can't be read are skipped with continue
        // and each row also shows its selection state.
        int cptOffers = 1;
        for (int i = 0; i < optionalOffersAvailable.length(); i++) {

            JSONObject jsonObject = null;
            try {
                jsonObject = (JSONObject)optionalOffersAvailable.get(i);
            } catch (JSONException ignored) {}

            if (jsonObject == null)
                continue;

            String label = "";
            try {
                label += jsonObject.getJSONObject("product").getString("label");
            } catch (JSONException ignored) {}
            label += " ";

            try {
                label += String.format("\n%.2f", jsonObject.getDouble("amount_in_local_currency"));
            } catch (JSONException ignored) {}
            label += " ";

            try {
                label += jsonObject.getString("local_currency_symbol");
            } catch (JSONException ignored) {}

            // A row counts as selected when any selected offer has the same "id"; comparison is by
            // id, not by object identity.
            boolean offerAlreadySelectBoolean2 = false;
            for (JSONObject offersSelectJsonObject : selectOptionalOffers) {
                try {
                    if (offersSelectJsonObject.getInt("id") != jsonObject.getInt("id"))
                        continue;
                }catch (JSONException ignored) {
                    continue;
                }

                offerAlreadySelectBoolean2 = true;
                break;
            }

            View rowView = activity.getLayoutInflater().inflate(R.layout.row_offer, null);
            TextView offerTextView = (TextView) rowView.findViewById(R.id.offerTextView);
            offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
            offerTextView.setText(label);

            ImageView offerImageView = (ImageView) rowView.findViewById(R.id.add1ImageView);

            // Selected rows get the highlighted border and a remove icon; others get the plain
            // border and an add icon.
            if (offerAlreadySelectBoolean2) {
                offerTextView.setBackgroundResource(R.drawable.border_offer_select);
                offerImageView.setImageResource(R.drawable.btn_remove);
            } else {
                offerTextView.setBackgroundResource(R.drawable.border_offer);
                offerImageView.setImageResource(R.drawable.btn_add);
            }

            contentOffersView.addView(rowView);

            final int cptOffersFinal = cptOffers;
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    offersAction(cptOffersFinal);
                }
            });

            cptOffers++;
        }

        // Recomputes the total and the buy button after the selection changed.
        refreshPrice();

        ScrollView scrollView = getView().findViewById(R.id.detailScrollView);
        // Posted so that the scroll runs after the new rows have been laid out; calling fullScroll
        // directly would use the old content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Adds the amount of each available offer whose id matches a selected offer. The inner break
     * counts each available offer once even if two selections share its id, and a negative sum is
     * clamped to 0.
     */
    public void refreshPrice() {

        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();
        if (optionalOffersAvailable != null) {

            double total = 0;
            for (int i = 0; i < optionalOffersAvailable.length(); i++) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = (JSONObject)optionalOffersAvailable.get(i);
                } catch (JSONException ignored) {}

                if (jsonObject == null)
                    continue;

                for (JSONObject offersSelectJsonObject : selectOptionalOffers) {
                    try {
                        if (offersSelectJsonObject.getInt("id") != jsonObject.getInt("id"))
                            continue;
                    }catch (JSONException ignored) {
                        continue;
                    }

                    try {
                        total += jsonObject.getDouble("amount_in_local_currency");
                    } catch (JSONException ignored) {}
                    break;
                }
            }

            if (total < 0)
                total = 0;

            String achat = "";
            // A zero total shows the free-order label. A total of 9.9 shows J_ACHETE, a space,
            // "9.90" and then the first selected offer's symbol with no space before it.
            if (total == 0)
                achat += getString(R.string.JE_COMMANDE_GRATUITEMENT);
            else {
                achat += getString(R.string.J_ACHETE);
                achat += " ";
                achat += String.format("%.2f", total);

                try {
                    achat += selectOptionalOffers.get(0).getString("local_currency_symbol");
                } catch (JSONException ignored) {}
            }

            achatTextView.setText(achat);

            // The buy button is visible exactly while at least one offer is selected, even when
            // the selected offers are free.
            if (selectOptionalOffers.size() > 0)
                achatTextView.setVisibility(View.VISIBLE);
            else
                achatTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Decides the next screen: signatureNeeded or sendByPostNeeded becomes true if any selected
     * product has that flag set to true. A missing product or flag counts as false.
     */
    public void achatAction() {

        boolean signatureNeeded = false;
        if (selectOptionalOffers.size() > 0) {
            for (JSONObject object : selectOptionalOffers) {

                JSONObject product = null;
                try {
                    product = object.getJSONObject("product");
                }catch (JSONException ignored) {}

                if (product != null) {
                    try {
                        if (product.getBoolean("signature_needed"))
                            signatureNeeded = true;
                    } catch (JSONException ignored) {}
                }
            }
        }

        boolean sendByPostNeeded = false;
        if (selectOptionalOffers.size() > 0) {
            for (JSONObject object : selectOptionalOffers) {

                JSONObject product = null;
                try {
                    product = object.getJSONObject("product");
                }catch (JSONException ignored) {}

                if (product != null) {
                    try {
                        if (product.getBoolean("send_by_post_needed"))
                            sendByPostNeeded = true;
                    } catch (JSONException ignored) {}
                }
            }
        }

        // A new order is built for the purchase, so the local name shadows the field and the shown
        // order is read through this.commande. Only the price id and photo uid are copied from it.
        SICommande commande = new SICommande();
        commande.setPriceIdMain(this.commande.getPriceIdMain());
        commande.setUidPhoto(this.commande.getUidPhoto());
        commande.setAdditionalOffers(selectOptionalOffers);
        commande.setAdressNeeded(sendByPostNeeded);
        try {
            // Currency and symbol come from the first selected offer only. A read failure leaves
            // them unset and does not stop navigation.
            commande.setCurrency(selectOptionalOffers.get(0).getString("local_currency"));
        } catch (JSONException ignored) {}
        try {
            commande.setCurrencySymbol(selectOptionalOffers.get(0).getString("local_currency_symbol"));
        } catch (JSONException ignored) {}

        // Stored on the activity so that the signature, postal and payment screens read it there;
        // they receive nothing directly.
        activity.currentCommande = commande;

        // A signature takes precedence over postal data, which takes precedence over going
        // straight to payment.
        if (signatureNeeded) {
            SISignatureFragment signatureViewController = new SISignatureFragment();
            activity.pushFragment(signatureViewController, true);
        }else if (sendByPostNeeded) {
            SIDonneesPostalesFragment donneesPostalesViewController = new SIDonneesPostalesFragment();
            activity.pushFragment(donneesPostalesViewController, true);
        } else {
            SIPaiementFragment paiementViewController = new SIPaiementFragment();
            activity.pushFragment(paiementViewController, true);
        }
    }

    /**
     * Downloads a file by uid off the main thread and shows it as the plaquette; its onPostExecute
     * always hands control back to loadUI while the view still exists.
     */
    public class GetFile extends SIAsyncTask {
        public String uid;
        public InputStream inputStream;

        @Override
        protected Void doInBackground(Void... voids) {
            inputStream = SIWebServices.getFile(activity, uid);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hidden before the view check so that the overlay doesn't stay on screen when the
            // fragment's view is already gone.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // Returns without loadUI if the view was destroyed during the download.
            if (getView() == null)
                return;
            if (inputStream != null) {
                // The decoded bitmap is kept in the order so that the fullscreen viewer and
                // mailAction reuse it without decoding again.
                commande.setPlaquette(BitmapFactory.decodeStream(inputStream));

                ImageView plaquetteImageView = (ImageView)getView().findViewById(R.id.plaquetteImageView);
                plaquetteImageView.setVisibility(View.VISIBLE);
                plaquetteImageView.setImageBitmap(commande.getPlaquette());
                plaquetteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.photoFullscreenLayout.setVisibility(View.VISIBLE);
                        activity.photoFullscreenImageView.setImageBitmap(commande.getPlaquette());
                    }
                });

                TextView mailTextView = (TextView)getView().findViewById(R.id.mailTextView);
                mailTextView.setTypeface(SIFonts.getLatoRegular(activity));
                mailTextView.setVisibility(View.VISIBLE);
                mailTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mailAction();
                    }
                });
            }
            // Runs whether or not the download returned a stream, so the details appear even
            // without a plaquette.
            loadUI();
        }
    }

    /**
     * Downloads the rejected photo by uid and shows it in the given ImageView. Its own commande
     * field shadows the fragment's and is the order that receives the bitmap.
     */
    public class GetPhoto extends SIAsyncTask {
        public SICommande commande;
        public String uid;
        public InputStream inputStream;
        public ImageView photoImageView;

        @Override
        protected Void doInBackground(Void... voids) {
            inputStream = SIWebServices.getFile(activity, uid);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Unlike GetFile, it doesn't check getView(); it writes only to the ImageView it was
            // handed.
            if (inputStream != null) {

                commande.setPhoto(BitmapFactory.decodeStream(inputStream));
                photoImageView.setImageBitmap(commande.getPhoto());
                photoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.photoFullscreenLayout.setVisibility(View.VISIBLE);
                        activity.photoFullscreenImageView.setImageBitmap(commande.getPhoto());
                    }
                });
            }
        }
    }

    /**
     * Sends the order's document id for processing. The call's result isn't read, so the history
     * screen opens in every case once it returns.
     */
    public class SendForTraitement extends SIAsyncTask {

        @Override
        protected Void doInBackground(Void... voids) {
            SIWebServices.sendForTraitement(activity, commande.getDocumentId());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            activity.goToHistorique();
        }
    }

    /**
     * The update screens get the same order instance, so changes they make to it are visible to
     * this fragment.
     */
    public void photoAction() {

        SIUpdatePhotoFragment updatePhotoFragment = new SIUpdatePhotoFragment();
        updatePhotoFragment.commande = commande;
        activity.pushFragment(updatePhotoFragment, true);
    }

    public void signatureAction() {

        SIUpdateSignatureFragment updateSignatureViewController = new SIUpdateSignatureFragment();
        updateSignatureViewController.commande = commande;
        activity.pushFragment(updateSignatureViewController, true);
    }

    public void adresseAction() {

        SIUpdateDonneesPostalesFragment updateDonneesPostalesViewController = new SIUpdateDonneesPostalesFragment();
        updateDonneesPostalesViewController.commande = commande;
        activity.pushFragment(updateDonneesPostalesViewController, true);
    }

    /**
     * Shares the plaquette: it writes the bitmap to "plaquette.png" in the app's files directory,
     * overwriting any earlier copy. Any exception, such as no plaquette being loaded or no app
     * handling the share, is swallowed and nothing is shown to the user.
     */
    public void mailAction() {
        Bitmap bitmap = commande.getPlaquette();
        try {
            File file = new File(activity.getApplicationContext().getFilesDir(), "plaquette.png");
            FileOutputStream fOut = new FileOutputStream(file);

            // Quality 100 is the highest setting of Bitmap.compress.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            Intent target = new Intent(Intent.ACTION_SEND);
            target.setType("image/*");

            Uri fileUri;
            if (Build.VERSION.SDK_INT < 24)
                fileUri = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", file);
            else
                fileUri = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", file);

            // The file is passed as a FileProvider content URI under the
            // "com.cytabex.fileprovider" authority rather than as a file path.
            target.putExtra(Intent.EXTRA_STREAM, fileUri);
            target.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Photos_d_identite));

            // Started directly without a chooser, so the system picks among the apps that handle
            // image sends.
            activity.startActivity(target);

        } catch (Exception ignored) {}
    }
}
