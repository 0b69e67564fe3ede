/*
 * Shows the detail screen of one order held in the public commande field, which the caller must
 * set before the view is created. Once the view exists, initView shows the activity's loading
 * overlay and starts a chain of downloads. GetFile fetches the first board image when the order
 * has one and then starts GetPhoto. GetPhoto stores the photo, hides the overlay and calls loadUI,
 * which fills every section from the order's getters and its raw JSON dictionary. loadUI runs
 * again whenever the price panel is opened or closed. Offer rows call offersAction, which edits
 * selectOptionalOffers and calls refreshPrice, and achatAction then starts the add-offer flow.
 */
package com.cytabex.fragments.historique;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.breuhteam.apprate.AppRate;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.historique.addoffer.SIAddOfferChoosePrintFragment;
import com.cytabex.fragments.historique.addoffer.SIPaiementAddOfferViewFragment;
import com.cytabex.fragments.signature.SISignatureFragment;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SICustomTypefaceSpan;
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

public class SIDetailV2Fragment extends Fragment {

    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";

    /**
     * Set in onAttach by casting the context, so the host must be an SIMainActivity or onAttach
     * throws ClassCastException. The fragment uses its shared loading overlay, drawer, fullscreen
     * photo views, analytics and navigation methods.
     */
    private SIMainActivity activity;
    /**
     * Created by loadUI only when the order has optional offers. offersAction empties and refills
     * this container, so it relies on loadUI having built it first.
     */
    private LinearLayout contentOffersView;
    /**
     * Offers the user has ticked, compared by their "id" values. It is recreated empty in
     * onViewCreated, so a new view starts with no selection. The first element supplies the
     * currency used by achatAction and refreshPrice.
     */
    private ArrayList<JSONObject> selectOptionalOffers;
    /**
     * Whether the price panel shows the detailed rows (true) or only the total (false). It is a
     * field so that the state survives each loadUI rebuild. The click handlers flip it and then
     * call loadUI.
     */
    private boolean priceMenuOpen;

    /**
     * Order shown by this screen. Its photo and board bitmaps are filled in by the download tasks
     * and read later by loadUI and the share handlers.
     */
    public SICommande commande;

    /**
     * The framework needs a public no-argument constructor so it can recreate the fragment. State
     * is passed through public fields instead of arguments.
     */
    public SIDetailV2Fragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not an SIMainActivity fails here, before any view exists.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_detail_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before initView, because the offer rows and the price code in loadUI iterate
        // this list.
        selectOptionalOffers = new ArrayList<JSONObject>();

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a "screen_view" event on each resume, so returning to this screen from a pushed
        // fragment counts as another view.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DetailV2");
        bundle.putString("screen_class", "SIDetailV2ViewController");
        activity.mFirebaseAnalytics.logEvent("screen_view", bundle );
    }

    /**
     * Binds the header buttons and starts loading the images. It returns without doing anything if
     * the view is gone or the order is unset. Both branches show the loading overlay, and only
     * GetPhoto.onPostExecute hides it.
     */
    public void initView(){
        if(getView() == null){
            return;
        }

        // Without an order nothing is bound here, not even the menu and back buttons.
        if(commande == null){
            return;
        }

        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        // Only the first board entry is fetched. When a board exists, the photo download waits
        // until GetFile finishes, so both downloads run one after the other.
        if(commande.getPhotoBoards() != null && commande.getPhotoBoards().length() > 0){
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            GetFile getFile = new SIDetailV2Fragment.GetFile();
            try {
                // If the first entry has no "uid", the exception is swallowed and the task runs
                // with a null uid.
                getFile.uid = ((JSONObject) commande.getPhotoBoards().get(0)).getString("uid");
            } catch (JSONException e) {}
            getFile.startTask();
        } else {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            GetPhoto getPhoto = new SIDetailV2Fragment.GetPhoto();
            getPhoto.commande = commande;
            // The digital photo uid is preferred. It is skipped when it is null, empty or the
            // literal text "null", and then the plain photo uid is used.
            if(commande.getUidPhotoDigital() != null && commande.getUidPhotoDigital().length() > 0 &&
                    !commande.getUidPhotoDigital().equals("null")){
                getPhoto.uid = commande.getUidPhotoDigital();
            } else {
                getPhoto.uid = commande.getUidPhoto();
            }
            getPhoto.startTask();
        }
    }

    /**
     * Downloads the board image, stores it on the order and then always starts GetPhoto. A failed
     * board download therefore still leads to the photo and the screen being loaded.
     */
    public class GetFile extends SIAsyncTask {

        public InputStream inputStream;
        public String uid;

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs the network request and keeps the raw stream for onPostExecute to decode.
            inputStream = SIWebServices.getFile(activity, uid);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When the stream is null the board stays unset. loadUI then hides the board section.
            if(inputStream != null){
                commande.setPlaquette(BitmapFactory.decodeStream(inputStream));
            }

            // Uses the same uid rule as initView, so the photo is chosen the same way whether or
            // not a board was fetched first.
            GetPhoto getPhoto = new SIDetailV2Fragment.GetPhoto();
            getPhoto.commande = commande;
            if(commande.getUidPhotoDigital() != null && commande.getUidPhotoDigital().length() > 0 &&
                    !commande.getUidPhotoDigital().equals("null")){
                getPhoto.uid = commande.getUidPhotoDigital();
            } else {
                getPhoto.uid = commande.getUidPhoto();
            }
            getPhoto.startTask();
        }
    }

    /**
     * WS. Get photo
     */
    public class GetPhoto extends SIAsyncTask {

        /**
         * This field hides the fragment's commande inside the task. loadUI reads the fragment's
         * field, so callers must pass that same object, as initView and GetFile both do.
         */
        public SICommande commande;

        public InputStream inputStream;
        public String uid;

        @Override
        protected Void doInBackground(Void... voids) {
            inputStream = SIWebServices.getFile(activity, uid);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The overlay is hidden before the view check so that it never stays on screen when
            // the fragment's view has already been destroyed.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (inputStream != null) {
                commande.setPhoto(BitmapFactory.decodeStream(inputStream));
            }

            // If the view was destroyed during the download, the photo is still stored on the
            // order but no UI is built.
            if (getView() == null) {
                return;
            }

            loadUI();
        }
    }

    /**
     * Rebuilds the whole detail screen from commande and sets every listener. It is called again
     * on each price panel toggle, so containers that receive new rows (detailPriceLayout and
     * servicesLayout) are emptied before they are refilled. From the status icon on, getStatus()
     * is compared without a null check, so a status is required.
     */
    private void loadUI(){
        if(commande.getStatus() != null && commande.getStatus().equals("fulfilled")){
            // Fulfilled orders pass through the app rating library, which decides on its own
            // whether to prompt.
            AppRate.app_launched(activity, activity.getPackageName());
        }

        // One VideoView and controller are shared by all rejection rows. A tap on a row only swaps
        // the URI on this view.
        VideoView videoView = (VideoView) getView().findViewById(R.id.videoview);
        MediaController mediaController = new MediaController(activity);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);

        TextView orderTextView = (TextView) getView().findViewById(R.id.orderTextView);
        orderTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
        // For example, order id 123 shows as the Commande label followed by " # 123C".
        orderTextView.setText(getString(R.string.Commande) + " # " + commande.getIdOrder() + "C");

        TextView progressValueTextView = (TextView) getView().findViewById(R.id.progressValueTextView);
        progressValueTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        progressValueTextView.setText(commande.getValueProgress() + "% ");

        // Bar width available on screen: the screen width minus 40dp of margins, in pixels.
        int widthMax = SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40);

        // Multiplying before dividing keeps integer precision. For example, 60% of 970 px gives
        // 58200 / 100 = 582 px.
        int width = (commande.getValueProgress()*widthMax)/100;

        progressValueTextView.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT));

        // At 0% the computed width is 0, which would hide the text. A fixed 50dp width with a
        // transparent background and green text keeps "0% " readable.
        if(commande.getValueProgress() == 0){
            progressValueTextView.setLayoutParams(new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, 50), RelativeLayout.LayoutParams.MATCH_PARENT));
            progressValueTextView.setBackgroundColor(Color.TRANSPARENT);
            progressValueTextView.setTextColor(Color.rgb(47,201,119));
        }

        ImageView etatImageView = (ImageView) getView().findViewById(R.id.etatImageView);
        // Maps the status to an icon. Fulfilled orders show the ok icon only once the document
        // status is "delivered". All rejection statuses and "payment_failed" use the refusal icon,
        // and other statuses keep the layout's default.
        if(commande.getStatus().equals("in_progress") || commande.getStatus().equals("pending_payment")){
            etatImageView.setImageResource(R.drawable.etat_progress);
        } else if(commande.getStatus().equals("fulfilled")){
            if(commande.getDocumentStatus() != null && commande.getDocumentStatus().equals("delivered")){
                etatImageView.setImageResource(R.drawable.etat_ok);
            } else {
                etatImageView.setImageResource(R.drawable.etat_progress);
            }
        } else if(commande.getStatus().equals("rejected_address")){
            etatImageView.setImageResource(R.drawable.etat_refus);
        } else if(commande.getStatus().equals("rejected_photo")){
            etatImageView.setImageResource(R.drawable.etat_refus);
        } else if(commande.getStatus().equals("rejected")){
            etatImageView.setImageResource(R.drawable.etat_refus);
        } else if(commande.getStatus().equals("rejected_signature")){
            etatImageView.setImageResource(R.drawable.etat_refus);
        } else if(commande.getStatus().equals("payment_failed")){
            etatImageView.setImageResource(R.drawable.etat_refus);
        }

        if(commande.getStatus().equals("payment_failed")){
            etatImageView.setImageResource(R.drawable.etat_refus);
        }

        TextView avancementValueTextView = (TextView) getView().findViewById(R.id.avancementValueTextView);
        avancementValueTextView.setTypeface(SIFonts.getGeoramaMedium(activity));

        // A rejected signature replaces the server progress message with a fixed prompt to sign
        // again.
        if(commande.getStatus().equals("rejected_signature")){
            avancementValueTextView.setText(getString(R.string.Refaites_votre_signature));
        } else {
            avancementValueTextView.setText(commande.getMessageProgress());
        }

        TextView typeTextView = (TextView) getView().findViewById(R.id.typeTextView);
        typeTextView.setTypeface(SIFonts.getGeoramaMedium(activity));
        typeTextView.setText(commande.getLibelle());

        TextView dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
        dateTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        dateTextView.setText(commande.getDate());

        ImageView photoUserImageView = (ImageView) getView().findViewById(R.id.photoUserImageView);
        // The photo may be null if its download failed, in which case the image view is left
        // empty.
        photoUserImageView.setImageBitmap(commande.getPhoto());
        photoUserImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tapping opens the activity's shared fullscreen overlay with the same bitmap.
        photoUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.photoFullscreenLayout.setVisibility(View.VISIBLE);
                activity.photoFullscreenImageView.setImageBitmap(commande.getPhoto());
            }
        });

        ImageView plancheImageView = (ImageView) getView().findViewById(R.id.plancheImageView);
        plancheImageView.setImageBitmap(commande.getPlaquette());

        // Orders without a board image, or whose board download failed, hide the whole board
        // section.
        if(commande.getPlaquette() == null){
            getView().findViewById(R.id.plancheLayout).setVisibility(View.GONE);
        }

        plancheImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.photoFullscreenLayout.setVisibility(View.VISIBLE);
                activity.photoFullscreenImageView.setImageBitmap(commande.getPlaquette());
            }
        });

        ImageView deleteImageView = (ImageView) getView().findViewById(R.id.deleteImageView);

        // Delete icon rules: in progress or pending payment is INVISIBLE (it keeps its space),
        // fulfilled is VISIBLE only when delivered and GONE otherwise, and "payment_failed" is
        // VISIBLE. Other statuses keep the layout's default.
        if(commande.getStatus().equals("in_progress") || commande.getStatus().equals("pending_payment")){
            deleteImageView.setVisibility(View.INVISIBLE);
        } else if(commande.getStatus().equals("fulfilled")){
            if(commande.getDocumentStatus() != null && commande.getDocumentStatus().equals("delivered")){
                deleteImageView.setVisibility(View.VISIBLE);
            } else {
                deleteImageView.setVisibility(View.GONE);
            }
        }

        if(commande.getStatus().equals("payment_failed")){
            deleteImageView.setVisibility(View.VISIBLE);
        }

        deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation. The negative button only closes the dialog, while the
                // positive one starts the delete request.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.delete_commande))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCommande(commande);
                            }
                        })
                        .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        TextView paysNameTextView = (TextView) getView().findViewById(R.id.paysNameTextView);
        paysNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        paysNameTextView.setText(commande.getCountryName());

        ImageView drapeauImageView = (ImageView) getView().findViewById(R.id.drapeauImageView);
        drapeauImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The flag drawable is looked up by name, using the lowercased drapeau value, and drawn as
        // a background with rounded corners of 20 px.
        if(commande.getDrapeau() != null){
            Bitmap src = BitmapFactory.decodeResource(this.getResources(), this.getResources().getIdentifier(commande.getDrapeau().toLowerCase(), "drawable", activity.getPackageName()));
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(this.getResources(), src);
            dr.setCornerRadius(20.0f);

            drapeauImageView.setBackground(dr);
        }

        ImageView typeImageView = (ImageView) getView().findViewById(R.id.typeImageView);
        typeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.vide)
                .showImageOnLoading(R.drawable.vide)
                .build();
        // Glide loads the document icon from whatever model getIconDocument returns and handles
        // caching on its own.
        Glide.with(activity).load(commande.getIconDocument()).into(typeImageView);

        TextView typeNameTextView = (TextView) getView().findViewById(R.id.typeNameTextView);
        typeNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        typeNameTextView.setText(commande.getLibelle());

        ImageView planImageView = (ImageView) getView().findViewById(R.id.planImageView);
        planImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        TextView planNameTextView = (TextView) getView().findViewById(R.id.planNameTextView);
        planNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        // The order's items as raw JSON. They are read below for the plan, the delivery sections
        // and the price rows.
        JSONArray commandeItems = commande.getCommandeDict().optJSONArray("order_items");
        // Best choice plan as soon as an item, or its parent price, needs a verification
        int promo = 2;
        // Example: an item whose price.product has verification_needed true sets promo to 1 and
        // stops the loop. If neither the price nor its parent_price is flagged on any item, promo
        // stays 2.
        if(commandeItems != null) {
            for (int i = 0; i < commandeItems.length(); i++) {
                JSONObject commandeItem = commandeItems.optJSONObject(i);
                if ((commandeItem != null) && (commandeItem.optJSONObject("price") != null)) {
                    JSONObject purpose = commandeItem.optJSONObject("price").optJSONObject("purpose");
                    JSONObject product = commandeItem.optJSONObject("price").optJSONObject("product");
                    if ((purpose != null && purpose.optBoolean("verification_needed"))
                            || (product != null && product.optBoolean("verification_needed"))) {
                        promo = 1;
                        break;
                    }

                    // When the item's own price is not flagged, its parent_price is checked with
                    // the same purpose-or-product rule.
                    JSONObject parentPrice = commandeItem.optJSONObject("price").optJSONObject("parent_price");
                    if (parentPrice != null) {
                        JSONObject parentPurpose = parentPrice.optJSONObject("purpose");
                        JSONObject parentProduct = parentPrice.optJSONObject("product");
                        if ((parentPurpose != null && parentPurpose.optBoolean("verification_needed"))
                                || (parentProduct != null && parentProduct.optBoolean("verification_needed"))) {
                            promo = 1;
                            break;
                        }
                    }
                }
            }
        }

        if (promo == 1) {
            planImageView.setImageResource(R.drawable.recap_best_choice);
            planNameTextView.setText(getString(R.string.Meilleur_choix));
        } else if (promo == 2) {
            planImageView.setImageResource(R.drawable.basic_plan_gray);
            planNameTextView.setText(getString(R.string.Basic));
        }

        TextView digitalTextView = (TextView) getView().findViewById(R.id.digitalTextView);
        digitalTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        boolean printReady = false;
        boolean ephotoReady = false;

        LinearLayout printLayout = (LinearLayout) getView().findViewById(R.id.printLayout);

        // Sets the print and e-photo flags. Items with a "document" read the flags from
        // price.purpose, and the others read them from price.product. This loop does not
        // null-check the item or its price, so each entry must be an object with a "price".
        if (commandeItems != null){

            for(int i=0;i<commandeItems.length();i++){
                JSONObject commandeItem = commandeItems.optJSONObject(i);
                if(commandeItem.optJSONObject("document") != null){
                    JSONObject purpose = commandeItem.optJSONObject("price").optJSONObject("purpose");
                    if(purpose != null) {
                        if (purpose.optBoolean("send_by_post_needed")) {
                            printReady = true;
                        }
                        if (purpose.optBoolean("ephoto_needed")) {
                            ephotoReady = true;
                        }
                    }
                } else {
                    JSONObject product = commandeItem.optJSONObject("price").optJSONObject("product");
                    if(product != null) {
                        if (product.optBoolean("send_by_post_needed")) {
                            printReady = true;
                        }
                        if (product.optBoolean("ephoto_needed")) {
                            ephotoReady = true;
                        }
                    }
                }
            }
        }

        // The print section is shown when any item needs postal delivery and otherwise keeps its
        // layout visibility.
        if (printReady) {
            printLayout.setVisibility(View.VISIBLE);
            TextView printTextView = (TextView) getView().findViewById(R.id.printTextView);
            printTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        }

        LinearLayout ephotoLayout = (LinearLayout) getView().findViewById(R.id.ephotoLayout);
        // Add-offer orders never show the e-photo section, even when an item asks for an e-photo.
        if (ephotoReady && !commande.isAddOffer()) {
            ephotoLayout.setVisibility(View.VISIBLE);
            TextView ephotoTextView = (TextView) getView().findViewById(R.id.ephotoTextView);
            ephotoTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            // The default e-photo text from the layout stays in place unless the order has a
            // non-empty description.
            if ((commande.getPhotoDescription() != null) && (commande.getPhotoDescription().length() > 0)) {
                ephotoTextView.setText(commande.getPhotoDescription());
            }
        }


        LinearLayout digitalLayout = (LinearLayout) getView().findViewById(R.id.digitalLayout);
        // The digital section is always shown.
        digitalLayout.setVisibility(View.VISIBLE);

        Button reprendreButton = (Button) getView().findViewById(R.id.reprendreButton);

        // The photo rejection panel lists one row per reject reason. A row with a video link opens
        // the inline player when tapped.
        if(commande.getStatus().equals("rejected_photo")){
            LinearLayout refusBorderLayout = (LinearLayout) getView().findViewById(R.id.refusBorderLayout);
            refusBorderLayout.setVisibility(View.VISIBLE);

            ImageView refusEtatImageView = (ImageView) getView().findViewById(R.id.refusEtatImageView);
            refusEtatImageView.setVisibility(View.VISIBLE);

            RelativeLayout photoBorderLayout = (RelativeLayout) getView().findViewById(R.id.photoBorderLayout);
            photoBorderLayout.setBackgroundResource(R.drawable.background_photo_refus);

            TextView refusTitleTextView = (TextView) getView().findViewById(R.id.refusTitleTextView);
            refusTitleTextView.setTypeface(SIFonts.getGeoramaMedium(activity));

            LinearLayout rejectLayout = (LinearLayout) getView().findViewById(R.id.rejectLayout);
            rejectLayout.setVisibility(View.VISIBLE);

            // The retake button is shown and bound inside this loop, so it appears only when there
            // is at least one reject reason. Each pass binds the same action again.
            if(commande.getRejectReasons() != null){
                for(int i=0;i<commande.getRejectReasons().length();i++){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject) commande.getRejectReasons().get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String refus = "";
                    String video = "";

                    if(jsonObject != null){
                        try {
                            // A reason without "long_text" leaves refus empty and gives a blank
                            // bullet row. Each reason is prefixed with a bullet character.
                            refus = "\u2022 " + jsonObject.getString("long_text");
                        } catch (JSONException e) {}

                        try {
                            video = jsonObject.getString("video");
                        } catch (JSONException e) {}
                    }

                    View rejectLineLayout = activity.getLayoutInflater().inflate(R.layout.row_reject, null);
                    TextView rejectDetailTextView = (TextView) rejectLineLayout.findViewById(R.id.rejectDetailTextView);
                    rejectDetailTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                    rejectDetailTextView.setVisibility(View.VISIBLE);
                    rejectDetailTextView.setText(refus);

                    ImageView videoImageView = (ImageView) rejectLineLayout.findViewById(R.id.videoImageView);

                    final String videoFinal = video;
                    // The literal text "null" is treated as no video, so the play icon is hidden
                    // for that row.
                    if (video != null && video.length() > 0 && !video.equals("null")) {
                        videoImageView.setVisibility(View.VISIBLE);

                        rejectLineLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps the video into the shared player and shows the player
                                // layout and a spinner. Playback starts only in onPrepared.
                                Uri videoURI = Uri.parse(videoFinal);
                                videoView.setVideoURI(videoURI);
                                videoView.setVisibility(View.VISIBLE);

                                RelativeLayout videoLayout = (RelativeLayout) getView().findViewById(R.id.videoLayout);
                                videoLayout.setVisibility(View.VISIBLE);

                                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.videoProgressBar);
                                progressBar.setVisibility(View.VISIBLE);

                                final ImageView closevideoview = (ImageView) getView().findViewById(R.id.closevideoview);
                                closevideoview.setVisibility(View.VISIBLE);

                                // Closing stops playback and hides the player, the close icon, the
                                // layout and the spinner together.
                                closevideoview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        videoView.stopPlayback();
                                        videoView.setVisibility(View.GONE);
                                        closevideoview.setVisibility(View.GONE);
                                        videoLayout.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    public void onPrepared(MediaPlayer mp) {
                                        // Seeking to 1 ms before start() shows the first frame
                                        // right away. The spinner is hidden only once the media is
                                        // ready.
                                        videoView.seekTo(1);
                                        videoView.start();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        // Returning true marks the error as handled, so VideoView
                                        // shows no error dialog. The spinner stays visible and the
                                        // user must close the player.
                                        return true;
                                    }
                                });
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // Rewinds at the end so the video can be replayed from the
                                        // controller.
                                        videoView.seekTo(0);
                                    }
                                });
                            }
                        });
                    } else {
                        videoImageView.setVisibility(View.GONE);
                    }

                    rejectLayout.addView(rejectLineLayout);

                    reprendreButton.setVisibility(View.VISIBLE);
                    reprendreButton.setTypeface(SIFonts.getGeoramaBold(activity));
                    reprendreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            photoAction();
                        }
                    });
                }
            }
        }

        LinearLayout refusSignatureBorderLayout = (LinearLayout) getView().findViewById(R.id.refusSignatureBorderLayout);
        Button refaireSignatureButton = (Button) getView().findViewById(R.id.refaireSignatureButton);
        // Only a signature rejection shows this panel with a redo button that opens the signature
        // update screen. Every other status hides it.
        if(commande.getStatus().equals("rejected_signature")){
            refusSignatureBorderLayout.setVisibility(View.VISIBLE);

            TextView refusSignatureTitleTextView = (TextView) getView().findViewById(R.id.refusSignatureTitleTextView);
            refusSignatureTitleTextView.setTypeface(SIFonts.getGeoramaMedium(activity));

            refaireSignatureButton.setVisibility(View.VISIBLE);
            refaireSignatureButton.setTypeface(SIFonts.getGeoramaBold(activity));
            refaireSignatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signatureAction();
                }
            });
        } else {
            refusSignatureBorderLayout.setVisibility(View.GONE);
        }

        LinearLayout refusAdresseBorderLayout = (LinearLayout) getView().findViewById(R.id.refusAdresseBorderLayout);
        Button refaireAdresseButton = (Button) getView().findViewById(R.id.refaireAdresseButton);
        // Only an address rejection shows this panel with a redo button that opens the postal data
        // update screen.
        if(commande.getStatus().equals("rejected_address")){
            refusAdresseBorderLayout.setVisibility(View.VISIBLE);

            TextView refusAdresseTitleTextView = (TextView) getView().findViewById(R.id.refusAdresseTitleTextView);
            refusAdresseTitleTextView.setTypeface(SIFonts.getGeoramaMedium(activity));

            refaireAdresseButton.setVisibility(View.VISIBLE);
            refaireAdresseButton.setTypeface(SIFonts.getGeoramaBold(activity));
            refaireAdresseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adresseAction();
                }
            });
        } else {
            refusAdresseBorderLayout.setVisibility(View.GONE);
        }

        LinearLayout priceBorderLayout = (LinearLayout) getView().findViewById(R.id.priceBorderLayout);

        // The price panel is hidden for the three rejection statuses that show their own panels.
        // For any other status it shows the expanded or collapsed view, depending on
        // priceMenuOpen.
        if ((!commande.getStatus().equals("rejected_photo")) && (!commande.getStatus().equals("rejected_signature")) && (!commande.getStatus().equals("rejected_address"))){
            priceBorderLayout.setVisibility(View.VISIBLE);

            final LinearLayout closePriceLayout = (LinearLayout) getView().findViewById(R.id.closePriceLayout);
            final LinearLayout openPriceLayout = (LinearLayout) getView().findViewById(R.id.openPriceLayout);

            if(priceMenuOpen){
                closePriceLayout.setVisibility(View.GONE);
                openPriceLayout.setVisibility(View.VISIBLE);

                TextView paiementTitleTextView = (TextView) getView().findViewById(R.id.paiementTitleTextView);
                paiementTitleTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                // Tapping the open panel collapses it by clearing the flag and rebuilding the
                // whole screen.
                openPriceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        priceMenuOpen = false;
                        loadUI();
                    }
                });

                LinearLayout detailPriceLayout = (LinearLayout) getView().findViewById(R.id.detailPriceLayout);
                // Emptied first because loadUI may run many times on the same view.
                detailPriceLayout.removeAllViews();

                double prixTotal = 0;
                String currencySymbol = "";

                if (commandeItems != null) {

                    for(int i = 0; i < commandeItems.length(); i++) {

                        JSONObject commandeItem = commandeItems.optJSONObject(i);
                        // Items that carry a "document" always get a digital photo row. Their
                        // amount is added as a raw double, so 12.5 shows as "12.5" while the other
                        // rows use two decimals, as in "12.50".
                        if ((commandeItem != null) && (commandeItem.optJSONObject("document") != null)) {

                            JSONObject price = commandeItem.optJSONObject("price");
                            LinearLayout priceLayout1 = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_price, null);
                            TextView price1TextView = (TextView) priceLayout1.findViewById(R.id.price1TextView);
                            price1TextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                            TextView price1ValueTextView = (TextView) priceLayout1.findViewById(R.id.price1ValueTextView);
                            price1ValueTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                            price1TextView.setText(getString(R.string.Photo_numerique));
                            detailPriceLayout.addView(priceLayout1);

                            // optDouble gives NaN when the key is missing, and that NaN then
                            // carries into the total.
                            double amoutOffer = price.optDouble("amount_in_local_currency");
                            String price1String = "";
                            price1String = price1String + amoutOffer;
                            price1String = price1String + " ";
                            price1String = price1String + price.optString("local_currency_symbol");
                            // currencySymbol keeps the symbol of the last priced row and is reused
                            // for the promotion and total rows.
                            currencySymbol = price.optString("local_currency_symbol");
                            price1ValueTextView.setText(price1String);

                            prixTotal += amoutOffer;

                        } else {
                            // Other items are labelled from their product flags, checked in the
                            // order print, then e-photo, then verification. Only the first match
                            // adds a row, so a product flagged for both print and e-photo is
                            // counted once, under print. Items with no product or no flag add
                            // nothing.
                            JSONObject price = commandeItem.optJSONObject("price");
                            JSONObject product = price.optJSONObject("product");

                            if (product != null) {
                                double amoutOffer = 0;
                                if (product.optBoolean("send_by_post_needed")) {
                                    LinearLayout priceLayout1 = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_price, null);
                                    TextView price1TextView = (TextView) priceLayout1.findViewById(R.id.price1TextView);
                                    price1TextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                                    TextView price1ValueTextView = (TextView) priceLayout1.findViewById(R.id.price1ValueTextView);
                                    price1ValueTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                                    price1TextView.setText(getString(R.string.Impression));
                                    detailPriceLayout.addView(priceLayout1);

                                    amoutOffer = price.optDouble("amount_in_local_currency");
                                    String price1String = "";
                                    price1String = price1String + String.format("%.2f", amoutOffer);
                                    price1String = price1String + " ";
                                    price1String = price1String + price.optString("local_currency_symbol");
                                    currencySymbol = price.optString("local_currency_symbol");
                                    price1ValueTextView.setText(price1String);
                                    prixTotal += amoutOffer;
                                }
                                else if (product.optBoolean("ephoto_needed")) {
                                    LinearLayout priceLayout1 = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_price, null);
                                    TextView price1TextView = (TextView) priceLayout1.findViewById(R.id.price1TextView);
                                    price1TextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                                    TextView price1ValueTextView = (TextView) priceLayout1.findViewById(R.id.price1ValueTextView);
                                    price1ValueTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                                    price1TextView.setText(getString(R.string.un_code_ephoto));
                                    detailPriceLayout.addView(priceLayout1);

                                    amoutOffer = price.optDouble("amount_in_local_currency");
                                    String price1String = "";
                                    price1String = price1String + String.format("%.2f", amoutOffer);
                                    price1String = price1String + " ";
                                    price1String = price1String + price.optString("local_currency_symbol");
                                    currencySymbol = price.optString("local_currency_symbol");
                                    price1ValueTextView.setText(price1String);

                                    prixTotal += amoutOffer;
                                }
                                else if (product.optBoolean("verification_needed")) {
                                    LinearLayout priceLayout1 = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_price, null);
                                    TextView price1TextView = (TextView) priceLayout1.findViewById(R.id.price1TextView);
                                    price1TextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                                    TextView price1ValueTextView = (TextView) priceLayout1.findViewById(R.id.price1ValueTextView);
                                    price1ValueTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                                    price1TextView.setText(getString(R.string.Controle_photo_par_un_expert_qualifie));
                                    detailPriceLayout.addView(priceLayout1);

                                    amoutOffer = price.optDouble("amount_in_local_currency");
                                    String price1String = "";
                                    price1String = price1String + String.format("%.2f", amoutOffer);
                                    price1String = price1String + " ";
                                    price1String = price1String + price.optString("local_currency_symbol");
                                    currencySymbol = price.optString("local_currency_symbol");
                                    price1ValueTextView.setText(price1String);
                                    prixTotal += amoutOffer;
                                }
                            }
                        }
                    }
                }

                // A promotion adds a green negative row and subtracts its "amount". For example,
                // items of 10.00 and 5.00 with a 3.00 promo give 12.00.
                final JSONObject promotion = commande.getCommandeDict().optJSONObject("promotion");
                if (promotion != null){
                    LinearLayout priceLayout1 = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_price, null);
                    TextView price1TextView = (TextView) priceLayout1.findViewById(R.id.price1TextView);
                    price1TextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                    TextView price1ValueTextView = (TextView) priceLayout1.findViewById(R.id.price1ValueTextView);
                    price1ValueTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                    price1ValueTextView.setTextColor(Color.rgb(47,201,119));
                    price1TextView.setText(getString(R.string.Code_promo));
                    detailPriceLayout.addView(priceLayout1);

                    double amoutOffer = promotion.optDouble("amount");
                    String price1String = "";
                    // The promo uses the symbol of the last priced item. It stays empty when no
                    // item row was added.
                    price1String = price1String + "-" + String.format("%.2f", amoutOffer);
                    price1String = price1String + " ";
                    price1String = price1String + currencySymbol;
                    price1ValueTextView.setText(price1String);
                    prixTotal -= amoutOffer;
                }

                // The total is clamped so that a promotion larger than the items shows 0.00
                // instead of a negative value.
                if (prixTotal < 0){
                    prixTotal = 0;
                }

                // A 1dp grey separator with 10dp side margins, placed between the detail rows and
                // the total.
                View viewX = new View(activity);
                viewX.setBackgroundColor(Color.rgb(239,239,239));
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 1));
                param.setMargins(SIUtils.getValueInDP(activity, 10), 0, SIUtils.getValueInDP(activity, 10), 0);
                viewX.setLayoutParams(param);
                detailPriceLayout.addView(viewX);

                LinearLayout priceLayoutX = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_price, null);
                TextView priceXTextView = (TextView) priceLayoutX.findViewById(R.id.price1TextView);
                priceXTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
                TextView priceXValueTextView = (TextView) priceLayoutX.findViewById(R.id.price1ValueTextView);
                priceXValueTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
                priceXTextView.setText(getString(R.string.Total));

                String priceTotalString = "";
                priceTotalString = priceTotalString + String.format("%.2f", prixTotal);
                priceTotalString = priceTotalString + " ";
                priceTotalString = priceTotalString + currencySymbol;
                priceXValueTextView.setText(priceTotalString);
                detailPriceLayout.addView(priceLayoutX);

            } else {
                // The collapsed view adds up the same items with the same rules as the expanded
                // view, but builds no rows. It shows only the total line.
                double prixTotal = 0;

                if(commandeItems != null) {

                    for (int i = 0; i < commandeItems.length(); i++) {

                        JSONObject commandeItem = commandeItems.optJSONObject(i);
                        if ((commandeItem != null) && (commandeItem.optJSONObject("document") != null)) {

                            JSONObject price = commandeItem.optJSONObject("price");

                            double amoutOffer = price.optDouble("amount_in_local_currency");
                            String localCurrencySymbol = price.optString("local_currency_symbol");
                            prixTotal += amoutOffer;

                        } else {
                            JSONObject price = commandeItem.optJSONObject("price");
                            JSONObject product = price.optJSONObject("product");

                            if (product != null) {
                                if (product.optBoolean("send_by_post_needed")) {
                                    double amoutOffer = price.optDouble("amount_in_local_currency");
                                    String localCurrencySymbol = price.optString("local_currency_symbol");
                                    prixTotal += amoutOffer;
                                } else if (product.optBoolean("ephoto_needed")) {
                                    double amoutOffer = price.optDouble("amount_in_local_currency");
                                    String localCurrencySymbol = price.optString("local_currency_symbol");
                                    prixTotal += amoutOffer;
                                } else if (product.optBoolean("verification_needed")) {
                                    double amoutOffer = price.optDouble("amount_in_local_currency");
                                    String localCurrencySymbol = price.optString("local_currency_symbol");
                                    prixTotal += amoutOffer;
                                }
                            }
                        }
                    }
                }

                final JSONObject promotion = commande.getCommandeDict().optJSONObject("promotion");
                if (promotion != null){
                    double amoutOffer = promotion.optDouble("amount");
                    prixTotal -= amoutOffer;
                }
                if (prixTotal < 0){
                    prixTotal = 0;
                }

                TextView prixTitleTextView = (TextView) getView().findViewById(R.id.prixTitleTextView);

                // The total text ends with the order's price currency rather than an item symbol.
                // String.format uses the default locale, so the decimal separator follows the
                // device. Example: "Total 12.50  EUR", with the space from the format plus the
                // added space.
                SpannableString ss = new SpannableString(getString(R.string.Total) + " " + String.format("%.2f ", prixTotal) + " " + commande.getPriceCurrency());
                SICustomTypefaceSpan orderMediumSpan = new SICustomTypefaceSpan("", SIFonts.getGeoramaMedium(activity));
                // The label characters get the medium font. The span below covers everything after
                // the label, from the label's length to the end of the text, in semibold.
                ss.setSpan(orderMediumSpan, 0, (getString(R.string.Total)).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                SICustomTypefaceSpan orderSemiboldSpan = new SICustomTypefaceSpan("", SIFonts.getGeoramaSemiBold(activity));
                ss.setSpan(orderSemiboldSpan, (getString(R.string.Total)).length(), ((getString(R.string.Total)).length() + (" " + String.format("%.2f ", prixTotal) + " " + commande.getPriceCurrency()).length()), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                prixTitleTextView.setText(ss);

                closePriceLayout.setVisibility(View.VISIBLE);
                openPriceLayout.setVisibility(View.GONE);
                // Tapping the collapsed panel expands it and rebuilds the screen with the detailed
                // rows.
                closePriceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        priceMenuOpen = true;
                        loadUI();
                    }
                });
            }
        }

        LinearLayout shareButtonLayout = (LinearLayout) getView().findViewById(R.id.shareButtonLayout);
        // Download and share are offered only for fulfilled orders. For all other orders the
        // button bar is hidden.
        if(commande.getStatus().equals("fulfilled")){
            shareButtonLayout.setVisibility(View.VISIBLE);

            Button downloadButton = (Button) getView().findViewById(R.id.downloadButton);
            downloadButton.setTypeface(SIFonts.getGeoramaBold(activity));
            Button shareButton = (Button) getView().findViewById(R.id.shareButton);
            shareButton.setTypeface(SIFonts.getGeoramaBold(activity));

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both bitmaps are placed on activity fields, and the system is asked for a
                    // destination named plaquette.jpg. The activity receives the picker's result
                    // for this request code.
                    Bitmap imageBitmapPlanche = commande.getPlaquette();
                    Bitmap imageBitmapInd = commande.getPhoto();
                    activity.bitmapToDownload = imageBitmapPlanche;
                    activity.bitmapIndToDownload = imageBitmapInd;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/jpg");
                    intent.putExtra(Intent.EXTRA_TITLE, "plaquette.jpg");
                    activity.startActivityForResult(intent, 124353);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Writes the bitmaps as JPEG at quality 100 into the app's private files
                    // directory, then shares them through FileProvider content URIs under the
                    // given authority. Each share overwrites the previous files.
                    try {
                        Bitmap imageBitmapPlanche = commande.getPlaquette();
                        Bitmap imageBitmapInd = commande.getPhoto();

                        File plancheFile = new File(activity.getApplicationContext().getFilesDir(), "plaquette.jpg");

                        FileOutputStream fos = null;

                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("image/jpg");

                        ArrayList<Uri> images = new ArrayList<Uri>();

                        // The board is optional and is added first when it exists. The photo below
                        // is always written.
                        if (imageBitmapPlanche != null) {
                            fos = new FileOutputStream(plancheFile);
                            imageBitmapPlanche.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();

                            Uri uriPlanche = null;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                uriPlanche = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", plancheFile);
                            } else {
                                uriPlanche = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", plancheFile);
                            }

                            images.add(uriPlanche);
                        }

                        File indFile = new File(activity.getApplicationContext().getFilesDir(), "photo_id.jpg");

                        FileOutputStream indFos = null;

                        // If the photo bitmap is null, compress throws here. The catch-all below
                        // then ends the share without any message.
                        indFos = new FileOutputStream(indFile);
                        imageBitmapInd.compress(Bitmap.CompressFormat.JPEG, 100, indFos);
                        indFos.flush();
                        indFos.close();

                        Uri uriInd = null;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            uriInd = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", indFile);
                        } else {
                            uriInd = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", indFile);
                        }
                        images.add(uriInd);

                        // Both URIs go out in one ACTION_SEND_MULTIPLE intent, with a localized
                        // subject.
                        intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, images);
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Photos_d_identite));

                        activity.startActivity(intent);

                    } catch (Exception e) {
                    }
                }
            });
        } else {
            shareButtonLayout.setVisibility(View.GONE);
        }

        LinearLayout servicesLayout = (LinearLayout) getView().findViewById(R.id.servicesLayout);
        // Emptied on each rebuild. The offer container is then created again inside it, so rows
        // are never doubled.
        servicesLayout.removeAllViews();

        TextView servicesTextView = (TextView) getView().findViewById(R.id.servicesTextView);
        servicesTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();
        // With no optional offers, the services section keeps its layout visibility and
        // contentOffersView is not created.
        if(optionalOffersAvailable != null && optionalOffersAvailable.length() > 0){
            Button achatButton = (Button) getView().findViewById(R.id.achatButton);
            achatButton.setTypeface(SIFonts.getGeoramaBold(activity));
            achatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    achatAction();
                }
            });

            servicesLayout.setVisibility(View.VISIBLE);
            servicesTextView.setVisibility(View.VISIBLE);

            // A new container for the offer rows on each rebuild. offersAction later reuses this
            // same instance.
            contentOffersView = new LinearLayout(activity);
            contentOffersView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, SIUtils.getValueInDP(activity, 10), 0, 0);
            contentOffersView.setLayoutParams(param);
            servicesLayout.addView(contentOffersView);

            // A 1-based position that only counts offers that were rendered. offersAction
            // subtracts one and uses the result as an index into optionalOffersAvailable.
            int cptOffers = 1;

            for(int i=0;i<optionalOffersAvailable.length();i++){
                JSONObject offer = null;
                try {
                    offer = (JSONObject) optionalOffersAvailable.get(i);
                } catch (JSONException e) {}

                if(offer != null){
                    // Builds the row as HTML. For example, label "Impression", amount 4.9 and
                    // symbol "€" give "Impression <br/><b>\n4.90 €</b>". The br tag breaks the
                    // line, and fromHtml folds the newline into a space.
                    String offerString = "";
                    try {
                        offerString = offerString + offer.getJSONObject("product").getString("label");
                    } catch (JSONException e) {}
                    offerString = offerString + " <br/><b>";
                    try {
                        offerString = offerString + String.format("\n%.2f", offer.getDouble("amount_in_local_currency"));
                    } catch (JSONException e) {}
                    offerString = offerString + " ";
                    try {
                        offerString = offerString + offer.getString("local_currency_symbol") + "</b>";
                    } catch (JSONException e) {}

                    // An offer is shown as ticked when an entry with the same id is in the
                    // selection. Entries without an id are skipped through the swallowed
                    // exception.
                    boolean offerSelect = false;
                    for (JSONObject offerSelects : selectOptionalOffers){
                        try {
                            if(offerSelects.getInt("id") == offer.getInt("id")){
                                offerSelect = true;
                                break;
                            }
                        } catch (JSONException e) {}
                    }

                    View offerLayout = activity.getLayoutInflater().inflate(R.layout.row_offer, null);

                    LinearLayout offerBorderLayout = (LinearLayout) offerLayout.findViewById(R.id.borderOfferLayout);

                    ImageView add1ImageView = (ImageView) offerLayout.findViewById(R.id.add1ImageView);

                    TextView offerTextView = (TextView) offerLayout.findViewById(R.id.offerTextView);
                    offerTextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                    offerTextView.setText(Html.fromHtml(offerString));

                    if(offerSelect){
                        offerBorderLayout.setBackgroundResource(R.drawable.border_offer_select);
                        add1ImageView.setImageResource(R.drawable.checbox_on);
                    } else {
                        offerBorderLayout.setBackgroundResource(R.drawable.border_offer);
                        add1ImageView.setImageResource(R.drawable.checbox);
                    }

                    contentOffersView.addView(offerLayout);

                    final int cptOffersFinal = cptOffers;

                    offerLayout.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Starts the purchase of the selected extra offers. It builds a new SICommande carrying the
     * current order's main price, photo uid, signature and board resize id, then routes by
     * priority: signature screen if any selected product needs a signature, otherwise the print
     * choice if any needs posting, otherwise payment.
     */
    public void achatAction(){
        boolean opti = false;

        if(selectOptionalOffers.size() > 0){
            for (JSONObject offer : selectOptionalOffers){
                JSONObject product = null;
                try {
                    product = offer.getJSONObject("product");
                } catch (JSONException e) {}

                if(product != null){
                    try {
                        // A product without the flag makes getBoolean throw. The exception is
                        // swallowed, so the flag counts as false.
                        if(product.getBoolean("signature_needed")){
                            opti = true;
                        }
                    } catch (JSONException e) {}
                }
            }
        }

        boolean impr = false;

        if(selectOptionalOffers.size() > 0){
            for (JSONObject offer : selectOptionalOffers){
                JSONObject product = null;
                try {
                    product = offer.getJSONObject("product");
                } catch (JSONException e) {}

                if(product != null){
                    try {
                        if(product.getBoolean("send_by_post_needed")){
                            impr = true;
                        }
                    } catch (JSONException e) {}
                }
            }
        }

        // The new order is marked as an additional offer, and the address is required only when
        // printing was selected.
        SICommande commande_ = new SICommande();
        commande_.setPriceIdMain(commande.getPriceIdMain());
        commande_.setUidPhoto(commande.getUidPhoto());
        commande_.setAdditionalOffers(selectOptionalOffers);
        commande_.setAdressNeeded(impr);
        commande_.setForAdditonnalOffer(true);

        String uidSignature = commande.getUidSignature();
        commande_.setUidSignature(uidSignature);

        String  uidBoardResizeId = commande.getPhotoUidBoardResizeId();
        commande_.setPhotoUidBoardResizeId(uidBoardResizeId);

        // Relies on a non-empty selection: the buy button is shown only when at least one offer is
        // selected. The currency comes from the first selected offer.
        try {
            commande_.setCurrency(selectOptionalOffers.get(0).getString("local_currency"));
        } catch (JSONException e) {}

        try {
            commande_.setCurrencySymbol(selectOptionalOffers.get(0).getString("local_currency_symbol"));
        } catch (JSONException e) {}

        // The new order is kept on the activity, where the pushed fragments can reach it.
        activity.currentCommande = commande_;

        if(opti){
            SISignatureFragment signatureFragment = new SISignatureFragment();
            // The signature screen gets a reference back to this fragment.
            signatureFragment.detailV2Fragment = this;
            activity.pushFragment(signatureFragment, true);
        } else {
            if(impr){
                SIAddOfferChoosePrintFragment addOfferChoosePrintFragment = new SIAddOfferChoosePrintFragment();
                activity.pushFragment(addOfferChoosePrintFragment, true);
            } else {
                SIPaiementAddOfferViewFragment paiementAddOfferViewFragment = new SIPaiementAddOfferViewFragment();
                activity.pushFragment(paiementAddOfferViewFragment, true);
            }
        }
    }

    /**
     * Routes the same way as achatAction but without the signature branch: the print choice if any
     * selected product needs posting, otherwise payment.
     */
    public void signatureOk(){
        if(selectOptionalOffers.size() > 0){
            for (JSONObject offer : selectOptionalOffers){
                JSONObject product = null;
                try {
                    product = offer.getJSONObject("product");
                } catch (JSONException e) {}

                if(product != null){
                    try {
                        product.getBoolean("signature_needed");
                    } catch (JSONException e) {}
                }
            }
        }

        boolean impr = false;
        if(selectOptionalOffers.size() > 0){
            for (JSONObject offer : selectOptionalOffers){
                JSONObject product = null;
                try {
                    product = offer.getJSONObject("product");
                } catch (JSONException e) {}

                if(product != null){
                    try {
                        if(product.getBoolean("send_by_post_needed")){
                            impr = true;
                        }
                    } catch (JSONException e) {}
                }
            }
        }

        if(impr){
            SIAddOfferChoosePrintFragment addOfferChoosePrintFragment = new SIAddOfferChoosePrintFragment();
            activity.pushFragment(addOfferChoosePrintFragment, true);
        } else {
            SIPaiementAddOfferViewFragment paiementAddOfferViewFragment = new SIPaiementAddOfferViewFragment();
            activity.pushFragment(paiementAddOfferViewFragment, true);
        }
    }

    /**
     * Toggles the offer at the given 1-based position. The offer is removed if selected, and added
     * otherwise, after any other e-photo offer has been dropped. Then the rows are rebuilt, the
     * buy button is refreshed and the view scrolls to the bottom. Requires that loadUI has created
     * contentOffersView.
     */
    public void offersAction(final int cptOffersFinal){
        contentOffersView.removeAllViews();

        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();

        // Converts the row position to an array index. cpt tracks the position inside the
        // selection list during the search.
        int cptOffers = cptOffersFinal - 1;
        int cpt = 0;

        boolean itemRemove = false;
        for (JSONObject offerRemove : selectOptionalOffers){
            try {
                if(offerRemove.getInt("id") == ((JSONObject) optionalOffersAvailable.get(cptOffers)).getInt("id")){
                    // Removing from the list during the for-each loop only works because the loop
                    // ends right away with break. Continuing the loop after this would throw
                    // ConcurrentModificationException.
                    selectOptionalOffers.remove(cpt);
                    itemRemove = true;
                    break;
                }
            } catch (JSONException e) {}

            cpt++;
        }

        if(!itemRemove) {
            JSONObject selcetOffer = null;
            try {
                selcetOffer = optionalOffersAvailable.getJSONObject(cptOffers);
            } catch (JSONException e) {}

            if (selcetOffer != null) {
                JSONObject product = null;
                try {
                    product = selcetOffer.getJSONObject("product");
                } catch (JSONException e) {
                }

                // Only one e-photo offer can be selected at a time
                if (product != null && product.optBoolean("ephoto_needed")) {

                    // Matches are collected first and removed after the loop, so the list is not
                    // changed while it is being iterated.
                    ArrayList<JSONObject> objectToRemove = new ArrayList<JSONObject>();

                    for (JSONObject selectOffer : selectOptionalOffers) {
                        JSONObject prod = null;
                        try {
                            prod = selectOffer.getJSONObject("product");
                        } catch (JSONException e) {
                        }

                        if (prod != null && prod.optBoolean("ephoto_needed")) {
                            objectToRemove.add(selectOffer);
                        }
                    }

                    for(JSONObject offerToRemove : objectToRemove){
                        selectOptionalOffers.remove(offerToRemove);
                    }
                }
            }

            try {
                // Example: offers A(id 5, e-photo), B(id 7, e-photo) and C(id 9, print), with [A,
                // C] selected. Tapping B (position 2) removes A and then appends B, giving [C, B].
                selectOptionalOffers.add((JSONObject) optionalOffersAvailable.get(cptOffers));
            } catch (JSONException e) {
            }
        }

        // Rebuilds the rows with the same layout and numbering as loadUI, so each new listener
        // again passes a 1-based position.
        int cpt2 = 1;

        for(int i=0;i<optionalOffersAvailable.length();i++){

            JSONObject offer = null;
            try {
                offer = (JSONObject) optionalOffersAvailable.get(i);
            } catch (JSONException e) {
            }

            if (offer != null) {
                String offerString = "";
                try {
                    offerString = offerString + offer.getJSONObject("product").getString("label");
                } catch (JSONException e) {
                }
                offerString = offerString + " <br/><b>";
                try {
                    offerString = offerString + String.format("\n%.2f", offer.getDouble("amount_in_local_currency"));
                } catch (JSONException e) {
                }
                offerString = offerString + " ";
                try {
                    offerString = offerString + offer.getString("local_currency_symbol") + "</b>";
                } catch (JSONException e) {
                }

                boolean offerSelect = false;

                for(JSONObject offerSelects : selectOptionalOffers){
                    try {
                        if(offerSelects.getInt("id") == offer.getInt("id")){
                            offerSelect = true;
                            break;
                        }
                    } catch (JSONException e) {}
                }

                View offerLayout = activity.getLayoutInflater().inflate(R.layout.row_offer, null);

                LinearLayout offerBorderLayout = (LinearLayout) offerLayout.findViewById(R.id.borderOfferLayout);

                TextView offerTextView = (TextView) offerLayout.findViewById(R.id.offerTextView);
                offerTextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                offerTextView.setText(Html.fromHtml(offerString));

                ImageView add1ImageView = (ImageView) offerLayout.findViewById(R.id.add1ImageView);
                if(offerSelect){
                    offerBorderLayout.setBackgroundResource(R.drawable.border_offer_select);
                    add1ImageView.setImageResource(R.drawable.checbox_on);
                } else {
                    offerBorderLayout.setBackgroundResource(R.drawable.border_offer);
                    add1ImageView.setImageResource(R.drawable.checbox);
                }

                contentOffersView.addView(offerLayout);

                final int cptOffersFinal2 = cpt2;

                offerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offersAction(cptOffersFinal2);
                    }
                });

                cpt2++;
            }
        }

        refreshPrice();

        final ScrollView detailScrollView = (ScrollView) getView().findViewById(R.id.detailScrollView);
        // Posted so the scroll happens after the new rows are laid out. An immediate call would
        // scroll to the old bottom.
        detailScrollView.post(new Runnable() {
            @Override
            public void run() {
                detailScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Sums the amounts of the available offers whose id is selected, in the order of the available
     * list, and writes the result on the buy button. Example: selected offers of 4.90 and 7.60
     * give "J_ACHETE 12.50" followed directly by the symbol. If the order has no offer list, the
     * button is left unchanged.
     */
    public void refreshPrice(){
        JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();

        double totalPrice = 0;

        if(optionalOffersAvailable != null){
            for(int i=0;i<optionalOffersAvailable.length();i++){
                JSONObject offer = null;
                try {
                    offer = (JSONObject) optionalOffersAvailable.get(i);
                } catch (JSONException e) {}

                if(offer != null){
                    for(JSONObject offerSelects : selectOptionalOffers){
                        try {
                            if(offerSelects.getInt("id") == offer.getInt("id")){
                                try {
                                    totalPrice +=  offer.getDouble("amount_in_local_currency");
                                } catch (JSONException e) {}
                                break;
                            }
                        } catch (JSONException e) {}
                    }
                }
            }

            if(totalPrice < 0){
                totalPrice = 0;
            }

            String buttonAchat = "";

            // A total of zero shows the free-order label. With no selection the total is also
            // zero, but the button is hidden further down.
            if(totalPrice == 0){
                buttonAchat = buttonAchat + getString(R.string.JE_COMMANDE_GRATUITEMENT);
            } else {
                buttonAchat = buttonAchat + getString(R.string.J_ACHETE);
                buttonAchat = buttonAchat + " ";
                buttonAchat = buttonAchat + String.format("%.2f", totalPrice);
                try {
                    // A non-zero total can only come from selected offers, so get(0) here always
                    // finds an entry.
                    buttonAchat = buttonAchat + selectOptionalOffers.get(0).getString("local_currency_symbol");
                } catch (JSONException e) {}
            }

            Button achatButton = (Button) getView().findViewById(R.id.achatButton);
            achatButton.setText(buttonAchat);

            // Controls whether the buy button is visible. achatAction relies on it being hidden
            // when nothing is selected.
            if (selectOptionalOffers.size() > 0) {
                achatButton.setVisibility(View.VISIBLE);
            } else {
                achatButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The postal data, signature and photo update screens each receive this same order object.
     */
    public void adresseAction(){
        SIUpdateDonneesPostalesFragment updateDonneesPostalesFragment = new SIUpdateDonneesPostalesFragment();
        updateDonneesPostalesFragment.commande = commande;
        activity.pushFragment(updateDonneesPostalesFragment, true);
    }

    public void signatureAction(){
        SIUpdateSignatureFragment updateSignatureFragment = new SIUpdateSignatureFragment();
        updateSignatureFragment.commande = commande;
        activity.pushFragment(updateSignatureFragment, true);
    }

    public void photoAction(){
        SIUpdatePhotoFragment updatePhotoFragment = new SIUpdatePhotoFragment();
        updatePhotoFragment.commande = commande;
        activity.pushFragment(updatePhotoFragment, true);
    }

    /**
     * Shows the overlay and sends the delete request in a task. The overlay is hidden when that
     * task finishes.
     */
    public void deleteCommande(SICommande currentCommande){
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        DeleteCommande deleteCommande = new SIDetailV2Fragment.DeleteCommande();
        deleteCommande.commande = currentCommande;
        deleteCommande.startTask();
    }

    /**
     * Deletes the order on the server by its id. onPostExecute hides the overlay and returns to
     * the history screen, whatever resultFlux contains.
     */
    public class DeleteCommande extends SIAsyncTask {

        public SICommande commande;
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SIWebServices.suppressionCommande(activity, commande.getIdOrder());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            activity.goToHistorique();
        }
    }
}
