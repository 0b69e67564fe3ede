/*
 * Shows the detail screen for one order held in the public commande field, and lets the user act
 * on it. initView runs once the host activity exists. If the order has photo boards, it first
 * downloads the first board's image through GetFile, then builds the rest of the screen with
 * loadUI. Otherwise it calls loadUI directly. loadUI fills in the progress bar, the address lines
 * and a status message with an action button for each rejection status, and lists any optional
 * offers. Tapping an offer goes through offersAction, which rebuilds the list and calls
 * refreshPrice. achatAction then copies the selection into a new order on the activity and opens
 * the signature, address or payment screen.
 */
package com.cytabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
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

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.breuhteam.apprate.AppRate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SICommande;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on its host being SIMainActivity: onAttach casts the context, and the drawer, loading
 * overlay, fullscreen viewer, analytics and navigation all go through that activity.
 */
public class SIDetailFragment extends Fragment {
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";
    /**
     * Must be set before onActivityCreated runs, because initView returns and draws nothing while
     * it is null. The nested tasks and the update screens read or replace its photo and board
     * bitmaps.
     */
    public SICommande commande;
    private TextView achatTextView;
    private LinearLayout contentOffersView;
    /**
     * Set in onAttach. Any other host activity makes the cast throw ClassCastException.
     */
    private SIMainActivity activity;
    /**
     * Offers the user has toggled on, kept in the order they were picked. They are matched to the
     * available offers by their integer "id" field and not by reference. onActivityCreated creates
     * it again, so the selection starts empty each time the view is rebuilt.
     */
    private ArrayList<JSONObject> selectOptionalOffers;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // This cast is the only place activity is assigned. Every later call into the drawer,
        // overlays or navigation relies on it.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Has to exist before initView runs, because loadUI can build offer rows whose clicks read
        // this list.
        selectOptionalOffers = new ArrayList<>();

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen-view event each time the fragment resumes, so returning from a pushed
        // screen counts as a new view.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIDetailViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIDetailViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,bundle);
    }

    /**
     * Starting point for drawing the screen. It is safe to call early, since it does nothing
     * without a view or an order. When the order has photo boards, loadUI is deferred until
     * GetFile finishes, and the loading overlay stays up until then.
     */
    public void initView() {
        if (getView() == null) {
            return;
        }

        if (commande == null) {
            return;
        }

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));
        // The title joins the localized label, the order id and a trailing "C". With id 1234 it
        // ends in "1234C".
        titreTextView.setText(getString(R.string.Photo_n_) + commande.getIdOrder() + "C");

        ImageView imageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        imageView = (ImageView) getView().findViewById(R.id.backImageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        // Only the first board (index 0) is fetched. A missing or empty array skips the download
        // and builds the UI straight away.
        if (commande.getPhotoBoards() != null && commande.getPhotoBoards().length() > 0) {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            GetFile getFile = new GetFile();

            try {
                // If the first entry has no "uid" string, the error is swallowed and uid stays
                // null. The task still starts, and its onPostExecute still hides the overlay and
                // calls loadUI.
                getFile.uid = ((JSONObject) commande.getPhotoBoards().get(0)).getString("uid");
            } catch (JSONException ignored) {
            }

            getFile.startTask();
        }else{
            loadUI();
        }
    }

    /**
     * Builds everything below the title from commande. The status checks are separate if blocks on
     * one status string, so at most one of them matches. Any other status leaves statusTextView
     * with its layout default. It is called either from initView or at the end of
     * GetFile.onPostExecute, so it must only run while getView() is not null.
     */
    public void loadUI() {
        if (commande.getStatus() != null && commande.getStatus().equals("fulfilled")) {
            AppRate.app_launched(activity, activity.getPackageName());
        }

        // The single VideoView and its MediaController are shared by every reject-reason row
        // created below. Each row's click handler points this view at its own video.
        final VideoView videoView = (VideoView) getView().findViewById(R.id.videoview);
        MediaController mediaController = new
                MediaController(activity);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);


        AppRate.app_launched(activity,activity.getPackageName());


        TextView avancementTextView = (TextView) getView().findViewById(R.id.avancementTextView);
        avancementTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView progressTextView = (TextView) getView().findViewById(R.id.progressTextView);
        progressTextView.setTypeface(SIFonts.getLatoItalic(activity));
        progressTextView.setText(commande.getMessageProgress());

        TextView progressValueTextView = (TextView) getView().findViewById(R.id.progressValueTextView);
        progressValueTextView.setTypeface(SIFonts.getLatoBold(activity));
        progressValueTextView.setText(commande.getValueProgress() + "% ");

        // The bar width is two dp per percent, so 40% gives 80 dp and 100% gives 200 dp. The width
        // is converted to pixels by SIUtils.getValueInDP.
        int aux = commande.getValueProgress() * 2;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, aux), ViewGroup.LayoutParams.MATCH_PARENT);

        // width, height in dp
        progressValueTextView.setLayoutParams(params);

        // At 0% the doubled width would be zero. So the label gets a fixed 50 dp, a transparent
        // background and black text, which keeps "0% " readable without a coloured bar.
        if (commande.getValueProgress() == 0) {
            params = new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, 50), ViewGroup.LayoutParams.MATCH_PARENT);
            progressValueTextView.setLayoutParams(params);
            progressValueTextView.setBackgroundColor(Color.TRANSPARENT);
            progressValueTextView.setTextColor(Color.BLACK);
        }

        TextView typeTextView = (TextView) getView().findViewById(R.id.typeTextView);
        typeTextView.setTypeface(SIFonts.getLatoBold(activity));
        typeTextView.setText(commande.getLibelle());

        TextView dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
        dateTextView.setTypeface(SIFonts.getLatoRegular(activity));
        dateTextView.setText(getString(R.string.Date_) + " " + commande.getDate());

        TextView nomTextView = (TextView) getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView adresseTextView = (TextView) getView().findViewById(R.id.adresseTextView);
        adresseTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView cpTextView = (TextView) getView().findViewById(R.id.cpTextView);
        cpTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView villeTextView = (TextView) getView().findViewById(R.id.villeTextView);
        villeTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView paysTextView = (TextView) getView().findViewById(R.id.paysTextView);
        paysTextView.setTypeface(SIFonts.getLatoRegular(activity));

        // Each address line is shown only when its value is non-null, non-empty and not the
        // literal text "null". Otherwise the view is set to GONE, so missing fields leave no blank
        // lines.
        if(commande.getNom() != null && commande.getNom().length() > 0 && !commande.getNom().equals("null")){
            nomTextView.setText(getString(R.string.Nom_) + " " + commande.getNom());
        }else{
            nomTextView.setVisibility(View.GONE);
        }

        if(commande.getAdresse() != null && commande.getAdresse().length() > 0 && !commande.getAdresse().equals("null")){
            adresseTextView.setText(getString(R.string.Adresse_) + " " + commande.getAdresse());
        }else{
            adresseTextView.setVisibility(View.GONE);
        }

        if(commande.getCodePostal() != null && commande.getCodePostal().length() > 0 && !commande.getCodePostal().equals("null")){
            cpTextView.setText(getString(R.string.Code_postal_) + " " + commande.getCodePostal());
        }else{
            cpTextView.setVisibility(View.GONE);
        }

        if(commande.getVille() != null && commande.getVille().length() > 0 && !commande.getVille().equals("null")){
            villeTextView.setText(getString(R.string.Ville_) + " " + commande.getVille());
        }else{
            villeTextView.setVisibility(View.GONE);
        }

        if(commande.getPays() != null && commande.getPays().length() > 0 && !commande.getPays().equals("null")){
            paysTextView.setText(getString(R.string.Pays_) + " " + commande.getPays());
        }else{
            paysTextView.setVisibility(View.GONE);
        }

        TextView statusTextView = (TextView) getView().findViewById(R.id.statusTextView);
        statusTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView rejectTextView = (TextView) getView().findViewById(R.id.rejectTextView);
        rejectTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView actionTextView = (TextView) getView().findViewById(R.id.actionTextView);
        actionTextView.setTypeface(SIFonts.getLatoRegular(activity));

        // in_progress and pending_payment only change the message. rejected_signature,
        // rejected_address and payment_failed also turn it red, and the rejection statuses add an
        // action button.
        if ("in_progress".equals(commande.getStatus())) {
            statusTextView.setText(getString(R.string.Votre_commande_est_en_cours_de_traitement));
        }

        // A rejected photo gets the most UI: the rejected photo loaded in the background, one row
        // per rejection reason with an optional explanatory video, a retake button, and a continue
        // button that sends the document for processing as it is.
        if ("rejected_photo".equals(commande.getStatus())) {
            ImageView photoRefusImageView = (ImageView) getView().findViewById(R.id.photoRefusImageView);
            photoRefusImageView.setVisibility(View.VISIBLE);

            // The task gets the shared order and the target ImageView. When the download succeeds,
            // onPostExecute stores the bitmap on commande and makes the thumbnail open the
            // fullscreen viewer.
            GetPhoto getPhoto = new GetPhoto();
            getPhoto.commande = commande;
            getPhoto.uid = commande.getUidPhoto();
            getPhoto.photoImageView = photoRefusImageView;
            getPhoto.startTask();

            statusTextView.setText(getString(R.string.Nous_avons_detecte_le_ou_les_problemes_suivant_sur_votre_photo));

            // A codeAB of "C" replaces the generic problems message just set with the refusal
            // message. Any other value, or null, keeps the generic text.
            if(commande.getCodeAB() != null && commande.getCodeAB().equals("C")){
                statusTextView.setText(getString(R.string.Nous_avons_detecte_le_refus));
            }

            rejectTextView.setVisibility(View.VISIBLE);

            LinearLayout rejectLayout = (LinearLayout) getView().findViewById(R.id.rejectLayout);
            rejectLayout.setVisibility(View.VISIBLE);

            // Each entry becomes one inflated row_reject view added to rejectLayout, in array
            // order. A null rejectReasons array adds no rows, but the reject header and layout are
            // still shown.
            if (commande.getRejectReasons() != null) {
                for (int i = 0; i < commande.getRejectReasons().length(); i++) {
                    JSONObject data = null;

                    try {
                        data = (JSONObject) commande.getRejectReasons().get(i);
                    } catch (JSONException ignored) {
                        ignored.printStackTrace();
                    }

                    // Both strings default to empty, so an entry that is not an object, or lacks
                    // "label", gives a blank row. The video link is hidden when "video" is
                    // missing.
                    String reason = "";
                    String explication = "";

                    if (data != null) {
                        try {
                            reason = "\u2022 " + data.getString("label");
                        } catch (JSONException ignored) {
                        }
                        try {
                            explication = data.getString("video");
                        } catch (JSONException ignored) {
                        }
                    }

                    // Inflated with a null parent, so the row's root layout params are not taken
                    // from rejectLayout.
                    View viewReject = activity.getLayoutInflater().inflate(R.layout.row_reject, null);

                    TextView rejectDetailTextView = (TextView) viewReject.findViewById(R.id.rejectDetailTextView);
                    rejectDetailTextView.setTypeface(SIFonts.getLatoBold(activity));
                    rejectDetailTextView.setVisibility(View.VISIBLE);
                    rejectDetailTextView.setText(reason);

                    TextView explicationDetailTextView = (TextView) viewReject.findViewById(R.id.explicationDetailTextView);
                    explicationDetailTextView.setTypeface(SIFonts.getLatoRegular(activity));

                    // A non-empty "video" value makes the explanation text a link that plays that
                    // URI in the shared VideoView overlay.
                    if (explication != null && explication.length() > 0) {
                        explicationDetailTextView.setVisibility(View.VISIBLE);
                        final String videoFinal = explication;
                        explicationDetailTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Every click assigns the URI and all the listeners again. The
                                // last tapped reason decides what plays, and the listeners capture
                                // that row's video string.
                                Uri resId = Uri.parse(videoFinal);
                                videoView.setVideoURI(resId);
                                videoView.setVisibility(View.VISIBLE);

                                RelativeLayout videoLayout = (RelativeLayout)getView().findViewById(R.id.videoLayout);
                                videoLayout.setVisibility(View.VISIBLE);

                                // The close button stops playback and hides the video, the close
                                // icon and the overlay. The next tapped reason can then reopen all
                                // three.
                                final ImageView closeVideoView = (ImageView) getView().findViewById(R.id.closevideoview);
                                closeVideoView.setVisibility(View.VISIBLE);

                                closeVideoView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        videoView.stopPlayback();
                                        videoView.setVisibility(View.GONE);
                                        closeVideoView.setVisibility(View.GONE);
                                        videoLayout.setVisibility(View.GONE);
                                    }
                                });

                                // Once the player is prepared, it seeks to 1 ms and starts
                                // playback without waiting for the user to press play.
                                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        videoView.seekTo(1);
                                        videoView.start();
                                    }
                                });

                                // Returning true marks the error as handled. The VideoView
                                // therefore shows no default error dialog and the completion
                                // listener is not called. The failure only goes to standard output
                                // with the what and extra codes and the URI.
                                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        System.out.println("LOGCLEM onError " + what + " " + extra + " "+videoFinal);
                                        return true;
                                    }

                                });

                                // After playback ends, the video is rewound to the start so the
                                // user can play it again from the controller.
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        videoView.seekTo(0);
                                    }
                                });
                            }
                        });

                    } else {
                        explicationDetailTextView.setVisibility(View.GONE);
                    }

                    rejectLayout.addView(viewReject);
                }
            }

            // Retake opens SIUpdatePhotoFragment for this order through photoAction.
            actionTextView.setVisibility(View.VISIBLE);
            actionTextView.setText(getString(R.string.REPRENDRE_LA_PHOTO));
            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoAction();
                }
            });

            TextView action2TextView = (TextView) getView().findViewById(R.id.action2TextView);
            action2TextView.setTypeface(SIFonts.getLatoRegular(activity));
            action2TextView.setVisibility(View.VISIBLE);
            action2TextView.setText(getString(R.string.CONTINUER));
            // Continue keeps the current photo. The overlay stays up until SendForTraitement
            // finishes, and its onPostExecute hides it and navigates to the order history.
            action2TextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    SendForTraitement sendForTraitement = new SendForTraitement();
                    sendForTraitement.startTask();
                }
            });
        }

        // A rejected signature or address gets a red message and a single button that opens the
        // matching update screen for this same order.
        if ("rejected_signature".equals(commande.getStatus())) {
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

        if ("rejected_address".equals(commande.getStatus())) {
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

        // Payment statuses only set a message. payment_failed turns it red, and no action button
        // is added for either one.
        if ("pending_payment".equals(commande.getStatus())) {
            statusTextView.setText(getString(R.string.waiting_payment));
        }

        if ("payment_failed".equals(commande.getStatus())) {
            statusTextView.setTextColor(Color.RED);
            statusTextView.setText(getString(R.string.refused_payment));
        }

        LinearLayout servicesLayout = (LinearLayout) getView().findViewById(R.id.servicesLayout);

        TextView servicesTextView = (TextView) getView().findViewById(R.id.servicesTextView);
        servicesTextView.setTypeface(SIFonts.getLatoBold(activity));

        // The services block stays in its layout state unless the order has at least one optional
        // offer. achatTextView and contentOffersView are only assigned inside this branch, and
        // offersAction and refreshPrice use both of them.
        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();
        if (optionalOffersAvailable != null && optionalOffersAvailable.length() > 0) {
            achatTextView = (TextView) getView().findViewById(R.id.achatTextView);
            achatTextView.setTypeface(SIFonts.getLatoBold(activity));
            achatTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    achatAction();
                }
            });

            servicesLayout.setVisibility(View.VISIBLE);

            // The offer rows go into a container created here, 10 dp below the section header.
            // offersAction can then clear it and rebuild it in place.
            contentOffersView = new LinearLayout(activity);
            contentOffersView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, SIUtils.getValueInDP(activity, 10), 0, 0);
            contentOffersView.setLayoutParams(params);

            servicesLayout.addView(contentOffersView);

            JSONObject data;
            // The counter is a 1-based position that only advances for entries that are JSON
            // objects. Each row's click passes its value, and offersAction reads it back as index
            // nb - 1.
            int cptOffers = 1;
            for (int i = 0; i < optionalOffersAvailable.length(); i++) {
                data = null;

                try {
                    data = (JSONObject) optionalOffersAvailable.get(i);
                } catch (JSONException ignored) {
                }

                if (data != null) {
                    String name = "";
                    try {
                        name = data.getJSONObject("product").getString("label");
                    } catch (JSONException ignored) {
                    }

                    // The row text is label, a space, the amount on a new line with two decimals,
                    // a space, then the symbol. A label "Express", an amount of 4.5 and "€" give
                    // "Express \n4.50 €". String.format without a Locale uses the device's default
                    // locale, so the decimal separator may be a comma.
                    name = name + " ";

                    try {
                        // If amount_in_local_currency is missing or not numeric, the price line is
                        // left out and the label keeps its trailing spaces.
                        double amount = data.getDouble("amount_in_local_currency");
                        name = name + String.format("\n%.2f", amount);
                    } catch (JSONException ignored) {
                    }

                    name = name + " ";
                    String currencySymbol = "";

                    try {
                        currencySymbol = data.getString("local_currency_symbol");
                    } catch (JSONException ignored) {
                    }

                    name = name + currencySymbol;

                    View view = activity.getLayoutInflater().inflate(R.layout.row_offer, null);

                    TextView offerTextView = (TextView) view.findViewById(R.id.offerTextView);
                    offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
                    offerTextView.setText(name);

                    contentOffersView.addView(view);

                    // A final copy lets the anonymous listener capture the value for this row,
                    // since cptOffers keeps changing in the loop.
                    final int cptOffersFinal = cptOffers;
                    view.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Toggles the offer at 1-based position nb and redraws the whole list with selected and
     * unselected styling. It then updates the buy button and scrolls to the bottom. It is only
     * reached from rows built when getOptionalOffersAvailable() was non-empty, so
     * contentOffersView is already set.
     */
    public void offersAction(int nb) {
        // Every row is removed and inflated again on each tap, so the container never holds
        // duplicate rows.
        contentOffersView.removeAllViews();

        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();

        boolean isSelectOffer = false;
        int index = 0;

        // Finds the list position of the tapped offer in the selection by comparing "id" values.
        // Index counts entries checked before the match. For example, a selection of ids [3, 7]
        // with a tap on the offer whose id is 7 stops at index 1.
        for (JSONObject data : selectOptionalOffers) {
            try {
                if (data.getInt("id") == ((JSONObject) optionalOffersAvailable.get(nb - 1)).getInt("id")) {
                    isSelectOffer = true;
                    break;
                }
            } catch (JSONException ignored) {
            }

            index++;
        }

        // Found means the offer is removed at that index, deselecting it. Not found means the
        // available offer object is appended. A second tap on the same row undoes the first.
        if (isSelectOffer) {
            selectOptionalOffers.remove(index);
        } else {
            try {
                selectOptionalOffers.add((JSONObject) optionalOffersAvailable.get(nb - 1));
            } catch (JSONException ignored) {
            }
        }

        // The rebuild uses the same label format and the same 1-based numbering as loadUI, so each
        // new row's click maps to the same offer.
        int cptOffers = 1;
        for (int i = 0; i < optionalOffersAvailable.length(); i++) {
            JSONObject data = null;

            try {
                data = (JSONObject) optionalOffersAvailable.get(i);
            } catch (JSONException ignored) {
            }

            if (data != null) {
                String name = "";
                try {
                    name = data.getJSONObject("product").getString("label");
                } catch (JSONException ignored) {
                }

                name = name + " ";

                try {
                    double amount = data.getDouble("amount_in_local_currency");
                    name = name + String.format("\n%.2f", amount);
                } catch (JSONException ignored) {
                }

                name = name + " ";
                String currencySymbol = "";

                try {
                    currencySymbol = data.getString("local_currency_symbol");
                } catch (JSONException ignored) {
                }

                name = name + currencySymbol;

                // Selection is decided again by "id" for every row, so the styling always follows
                // selectOptionalOffers rather than the previous rows.
                boolean isSelect = false;
                for (JSONObject x : selectOptionalOffers) {
                    try {
                        if (x.getInt("id") == data.getInt("id")) {
                            isSelect = true;
                            break;
                        }
                    } catch (JSONException ignored) {
                    }
                }

                View view = activity.getLayoutInflater().inflate(R.layout.row_offer, null);

                TextView offerTextView = (TextView) view.findViewById(R.id.offerTextView);
                offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
                offerTextView.setText(name);

                ImageView addImageView = (ImageView) view.findViewById(R.id.add1ImageView);

                // Selected rows get the highlighted border and a remove icon. All other rows get
                // the normal border and an add icon.
                if (isSelect) {
                    offerTextView.setBackgroundResource(R.drawable.border_offer_select);
                    addImageView.setImageResource(R.drawable.btn_remove);
                } else {
                    offerTextView.setBackgroundResource(R.drawable.border_offer);
                    addImageView.setImageResource(R.drawable.btn_add);
                }

                contentOffersView.addView(view);

                final int cptOffersFinal = cptOffers;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offersAction(cptOffersFinal);
                    }
                });

                cptOffers++;
            }
        }

        // The button text and visibility have to be refreshed after the selection changes and
        // before the scroll. Otherwise the total would show the previous selection.
        refreshPrice();

        // Auto scroll
        final ScrollView detailScrollView = (ScrollView) getView().findViewById(R.id.detailScrollView);
        // Posted to the view's queue so the scroll runs after the new rows are laid out. This
        // brings the updated list and buy button into view.
        detailScrollView.post(new Runnable() {
            public void run() {
                detailScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Totals the prices of the selected offers and writes the result into achatTextView. It walks
     * the available list and checks each offer's "id" against the selection, so a selected offer
     * with no matching id adds nothing. Offers without a numeric price count as zero.
     */
    public void refreshPrice() {
        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();

        if (optionalOffersAvailable != null) {
            double amount = 0;

            JSONObject data;
            // For example, with two selected offers priced 4.5 and 8, the loop adds both and
            // amount becomes 12.5.
            for (int i = 0; i < optionalOffersAvailable.length(); i++) {
                data = null;

                try {
                    data = (JSONObject) optionalOffersAvailable.get(i);
                } catch (JSONException ignored) {
                }

                if (data != null) {
                    boolean isSelect = false;
                    for (JSONObject x : selectOptionalOffers) {
                        try {
                            if (x.getInt("id") == data.getInt("id")) {
                                isSelect = true;
                                break;
                            }
                        } catch (JSONException ignored) {
                        }
                    }

                    if (isSelect) {
                        try {
                            amount = amount + data.getDouble("amount_in_local_currency");
                        } catch (JSONException ignored) {
                        }
                    }
                }

            }

            // A negative total, for instance from discount offers, is clamped to zero and gets the
            // free-order label.
            if (amount < 0)
                amount = 0;

            String name = "";
            // A zero total shows the free-order text. Any other total is "buy" text, a space, two
            // decimals, then the symbol with no space. The 12.5 example gives the buy text
            // followed by " 12.50€".
            if (amount == 0) {
                name = name + getString(R.string.JE_COMMANDE_GRATUITEMENT);
            } else {
                name = name + getString(R.string.J_ACHETE);
                name = name + " ";
                name = name + String.format("%.2f", amount);

                String currencySymbol = "";
                try {
                    // The currency symbol comes from the first selected offer. A non-zero total
                    // needs at least one selected offer, so index 0 exists on this branch.
                    currencySymbol = selectOptionalOffers.get(0).getString("local_currency_symbol");
                } catch (JSONException ignored) {
                }

                name = name + currencySymbol;
            }

            achatTextView.setText(name);

            // The button is shown only while at least one offer is selected, even when the total
            // is zero.
            if (selectOptionalOffers.size() > 0) {
                achatTextView.setVisibility(View.VISIBLE);
            } else {
                achatTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the purchase order that the next screens complete, then routes to the first step
     * needed. Signature comes before address, and address before payment. A single selected
     * product that needs a signature or a postal address is enough to set that flag.
     */
    public void achatAction() {
        boolean isSignatureNeeded = false;

        if (selectOptionalOffers.size() > 0) {
            for (JSONObject data : selectOptionalOffers) {
                JSONObject product = null;

                try {
                    product = data.getJSONObject("product");
                } catch (JSONException ignored) {
                }

                if (product != null) {
                    boolean value = false;
                    try {
                        value = product.getBoolean("signature_needed");
                    } catch (JSONException ignored) {
                    }

                    if (value) {
                        isSignatureNeeded = true;
                        break;
                    }
                }
            }
        }

        // The second pass uses the same product lookup but reads send_by_post_needed. A missing
        // product or key counts as false.
        boolean isAddressNeeded = false;

        if (selectOptionalOffers.size() > 0) {
            for (JSONObject data : selectOptionalOffers) {
                JSONObject product = null;

                try {
                    product = data.getJSONObject("product");
                } catch (JSONException ignored) {
                }

                if (product != null) {
                    boolean value = false;
                    try {
                        value = product.getBoolean("send_by_post_needed");
                    } catch (JSONException ignored) {
                    }

                    if (value) {
                        isAddressNeeded = true;
                        break;
                    }
                }
            }
        }

        // This is a new order object. It carries the main price id and the photo uid from the
        // shown order, plus the selected offers and the address flag, so a later step can still
        // ask for the address after the signature.
        SICommande currentCommande = new SICommande();
        currentCommande.setPriceIdMain(commande.getPriceIdMain());
        currentCommande.setUidPhoto(commande.getUidPhoto());
        currentCommande.setAdditionalOffers(selectOptionalOffers);
        currentCommande.setAdressNeeded(isAddressNeeded);

        // The currency code and symbol come from the first selected offer. A missing key leaves
        // that setter uncalled.
        try {
            currentCommande.setCurrency(selectOptionalOffers.get(0).getString("local_currency"));
        } catch (JSONException ignored) {
        }

        try {
            currentCommande.setCurrencySymbol(selectOptionalOffers.get(0).getString("local_currency_symbol"));
        } catch (JSONException ignored) {
        }

        activity.currentCommande = currentCommande;

        // The order is stored on the activity before the push, because the pushed screens read
        // activity.currentCommande.
        if (isSignatureNeeded) {
            SISignatureFragment siSignatureFragment = new SISignatureFragment();
            activity.pushFragment(siSignatureFragment, true);
        } else if (isAddressNeeded) {
            SIDonneesPostalesFragment siDonneesPostalesFragment = new SIDonneesPostalesFragment();
            activity.pushFragment(siDonneesPostalesFragment, true);
        } else {
            SIPaiementFragment siPaiementFragment = new SIPaiementFragment();
            activity.pushFragment(siPaiementFragment, true);
        }
    }

    /**
     * Passes the same commande instance to the update screen. Any change made there is made to the
     * object this fragment shows.
     */
    public void photoAction() {
        SIUpdatePhotoFragment siUpdatePhotoFragment = new SIUpdatePhotoFragment();
        siUpdatePhotoFragment.commande = commande;
        activity.pushFragment(siUpdatePhotoFragment, true);
    }

    public void signatureAction() {
        SIUpdateSignatureFragment siUpdateSignatureFragment = new SIUpdateSignatureFragment();
        siUpdateSignatureFragment.commande = commande;
        activity.pushFragment(siUpdateSignatureFragment, true);
    }

    public void adresseAction() {
        SIUpdateDonneesPostalesFragment siUpdateDonneesPostalesFragment = new SIUpdateDonneesPostalesFragment();
        siUpdateDonneesPostalesFragment.commande = commande;
        activity.pushFragment(siUpdateDonneesPostalesFragment, true);
    }

    /**
     * Writes the downloaded board bitmap to plaquette.png in the app's private files directory at
     * quality 100, then offers it through a share chooser. Only GetFile's onPostExecute wires this
     * up, after a board has been decoded. Any exception, including a null bitmap, is caught and
     * printed, and nothing is shared.
     */
    public void mailAction() {
        Bitmap bitmap = commande.getPlaquette();
        try {
            // The same file name is overwritten on every call, so only the latest shared board is
            // kept on disk.
            File file = new File(activity.getApplicationContext().getFilesDir(), "plaquette.png");
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");

            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", file);
            }

            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Photos_d_identite));
            activity.startActivity(sharingIntent);
        } catch (Exception e) {
            System.out.println("LOGCLEM mailAction" + e.getMessage());
        }
    }

    /**
     * Sends the order's document for processing. Both the click handler that starts it and this
     * task's onPostExecute handle the loading overlay, and the user is moved to the history screen
     * whatever the web service returned.
     */
    public class SendForTraitement extends SIAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            // The result of the call is not inspected, so a failed request still ends in the
            // history navigation below.
            SIWebServices.sendForTraitement(activity, commande.getDocumentId());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            activity.goToHistorique();
        }
    }

    /**
     * Downloads one image by uid for the rejected-photo view. commande, uid and photoImageView
     * must be set before startTask, since the stream is only read in onPostExecute.
     */
    public class GetPhoto extends SIAsyncTask {
        public ImageView photoImageView;
        public String uid;
        public SICommande commande;
        public InputStream inputStream;

        @Override
        protected Void doInBackground(Void... params) {
            inputStream = SIWebServices.getFile(activity, uid);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null stream leaves the ImageView and its click unchanged. The bitmap is stored on
            // the order first, so the fullscreen click shows the same stored image.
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
     * Downloads the first photo board. It decodes the board into commande and shows it along with
     * the share link, then builds the rest of the screen with loadUI.
     */
    public class GetFile extends SIAsyncTask {
        public String uid;
        public InputStream inputStream;

        @Override
        protected Void doInBackground(Void... params) {
            inputStream = SIWebServices.getFile(activity, uid);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The overlay is hidden before the view check, so it does not stay visible when the
            // fragment's view is already gone.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // If the view was destroyed during the download, the result is dropped and loadUI is
            // skipped, because loadUI uses getView() without checking it.
            if (getView() == null) {
                return;
            }

            // Only a successful download shows the board, the fullscreen viewer and the mail link.
            // The mail link is what reaches mailAction.
            if (inputStream != null) {
                commande.setPlaquette(BitmapFactory.decodeStream(inputStream));

                ImageView plaquetteImageView = (ImageView) getView().findViewById(R.id.plaquetteImageView);
                plaquetteImageView.setVisibility(View.VISIBLE);
                plaquetteImageView.setImageBitmap(commande.getPlaquette());
                plaquetteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.photoFullscreenLayout.setVisibility(View.VISIBLE);
                        activity.photoFullscreenImageView.setImageBitmap(commande.getPlaquette());
                    }
                });

                TextView mailTextView = (TextView) getView().findViewById(R.id.mailTextView);
                mailTextView.setTypeface(SIFonts.getLatoRegular(activity));
                mailTextView.setVisibility(View.VISIBLE);
                mailTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mailAction();
                    }
                });
            }

            // Runs whether or not the board arrived, so the screen is always completed once the
            // download finishes.
            loadUI();
        }
    }
}
