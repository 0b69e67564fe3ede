/*
 * Fetches the printable photo boards for the current order and lets the user pick one before going
 * on to payment. initView shows a waiting animation and starts a GetPlanches task. The task's
 * background step finds the first additional offer that needs sending by post and calls the boards
 * web service. Its onPostExecute decodes the returned Base64 images and builds one selectable row
 * per board with minus and plus controls. The chosen board's flux key is stored on the activity's
 * shared currentCommande, and the payment button opens the postal details screen.
 */
package com.cytabex.fragments.historique.addoffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.coordonnees.SIDonneesPostalesFragment;
import com.cytabex.models.SIPlanche;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SIAddOfferChoosePrintFragment extends Fragment {

    /**
     * Host activity, set in onAttach before any other method runs. It is the source of
     * currentCommande, analytics and navigation for the whole screen.
     */
    private SIMainActivity activity;
    private ScrollView mainScrollView;
    private WebView waitWebView;
    /**
     * Decoded from the "board" key of the web service data. It stays null when the request fails
     * or the image bytes cannot be decoded.
     */
    private Bitmap plancheImage;
    /**
     * Decoded from the "boardAdd" key. It is never turned into a row below.
     */
    private Bitmap plancheAddImage;
    /**
     * Decoded from the "boardEphoto" key. When it is non-null, it becomes the first board and the
     * one stored on the order.
     */
    private Bitmap plancheePhotoImage;
    /**
     * Holds at most two boards, in order: the ephoto board if it exists, then the standard board,
     * whose image may be null.
     */
    private ArrayList<SIPlanche> arrayOfPlanches;
    /**
     * Holds one highlight layout per row actually displayed. Boards with a null image are skipped,
     * so the indexes need not match arrayOfPlanches.
     */
    private ArrayList<RelativeLayout> arrayOfPlanchesLayout;
    /**
     * Holds the quantity labels of the displayed rows, so one selection can reset every other
     * row's counter to "0".
     */
    private ArrayList<TextView> arrayOfPlanchesQuantityTextView;

    /* Préparation et initialisation du controller */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // SIMainActivity.
        this.activity = (SIMainActivity) context;
    }

    /* Création de la View */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_add_offer_choose_print, container, false);
        return view;
    }

    /* La vue est créée, nous pouvons paramétrer certains éléments, etc */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v,savedInstanceState);

        // Must run here or later, because initView looks up its views through getView(), which is
        // null before onCreateView returns.
        initView();
    }

    /* Envoi les informations pour le tracking d'écran */
    @Override
    public void onResume(){
        super.onResume();

        /* Firebase Analytics */
        Bundle bundle_analytics = new Bundle();
        // Sent on every resume, so coming back to this screen logs another screen_view.
        bundle_analytics.putString("screen_name", "AddOfferChoosePrint");
        bundle_analytics.putString("screen_class", "SIAddOfferChoosePrintViewController");
        activity.mFirebaseAnalytics.logEvent("screen_view", bundle_analytics);
    }

    /**
     * Initialisation de la view
     */
    public void initView(){
        /* Le bouton retour */
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        /* Le ScrollView contenant le formulaire */
        mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);

        /* Le WebView "en attente de chargement des planches photos */
        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        // The asset base URL lets the relative "waiting.gif" load from the app's assets folder.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") " +
                "{ body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style>" +
                "<meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center>" +
                "<img height=\"100px\" src=\"waiting.gif\" /></center></body></html>", "text/html", "UTF-8", null);
        // The placeholder is display-only, so focus, scrolling and zoom are switched off.
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The animation stays visible until onPostExecute hides it and reveals mainScrollView.
        waitWebView.setVisibility(View.VISIBLE);

        /* Effectue le chargement des planches */
        GetPlanches task = new GetPlanches();
        // The board request is started only after every field it uses in onPostExecute has been
        // assigned above.
        task.startTask();
    }

    /**
     * Chargement des planches puis mise à jour de la vue
     */
    public class GetPlanches extends SIAsyncTask {
        /**
         * Written by doInBackground and read by onPostExecute. It may be null or carry null data,
         * and both cases are checked.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... strings) {

            // Recherche de l'id de la première offre nécessitant un envoi par la poste
            int productOfferId = 0;
            Iterator<JSONObject> iteratorProductOffres = activity.currentCommande.getAdditionalOffers().iterator();
            while(iteratorProductOffres.hasNext()) {
                JSONObject tmpJsonObject = iteratorProductOffres.next();
                JSONObject productOfferJSONObject = null;
                // Offers with no "product" object are skipped. So are products whose
                // "send_by_post_needed" is missing or false.
                try {
                    productOfferJSONObject = tmpJsonObject.getJSONObject("product");
                } catch (JSONException e) {}
                if(productOfferJSONObject == null){
                    continue;
                }else{
                    try {
                        if(productOfferJSONObject.getBoolean("send_by_post_needed") == false) {
                            continue;
                        }
                    }catch (JSONException e) {
                        continue;
                    }

                    try {
                        // If the matching offer has no "id", productOfferId stays 0, yet the loop
                        // still stops at this offer.
                        productOfferId = tmpJsonObject.getInt("id");
                    } catch (JSONException e) {
                    }
                    // Only the first matching offer is used here. The price loop in onPostExecute
                    // keeps the last match instead.
                    break;
                }
            }

            // Choisi l'identifiant de planche
            String plancheUid = activity.currentCommande.getUidPhoto();
            // The resize id replaces the photo uid only when it is non-null, non-empty and not the
            // literal text "null". For example, "null" keeps getUidPhoto().
            if(activity.currentCommande.getPhotoUidBoardResizeId() != null && activity.currentCommande.getPhotoUidBoardResizeId().length() > 0 && activity.currentCommande.getPhotoUidBoardResizeId().equals("null") == false){
                plancheUid = activity.currentCommande.getPhotoUidBoardResizeId();
            }

            /* Fait appel au web service des planches photos */
            resultFlux = SIWebServices.getPlanches(activity,plancheUid,activity.currentCommande.getUidSignature(), productOfferId);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The fragment's view can be gone by the time the result arrives. Returning early
            // avoids null views in the lookups below.
            if (getView() == null) {
                return;
            }
            // The form is revealed even when the request failed. In that case no board rows get
            // images and none are shown.
            mainScrollView.setVisibility(View.VISIBLE);
            waitWebView.setVisibility(View.GONE);

            if(resultFlux != null && resultFlux.getData() != null){
                try {
                    String strImage = resultFlux.getData().getJSONObject("board").getString("base64");
                    // Flag 0 is Base64.DEFAULT. decodeByteArray returns null when the bytes are
                    // not a decodable image.
                    byte[] data = Base64.decode(strImage, 0);
                    plancheImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (JSONException e) {}

                // A missing "boardAdd" object or "base64" key jumps to the catch, leaving
                // plancheAddImage unchanged.
                try {
                    String strImage = resultFlux.getData().getJSONObject("boardAdd").getString("base64");
                    if (strImage != null) {
                        byte[] data = Base64.decode(strImage, 0);
                        plancheAddImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } catch (JSONException e) {}

                try {
                    String strImage = resultFlux.getData().getJSONObject("boardEphoto").getString("base64");
                    if (strImage != null) {
                        byte[] data = Base64.decode(strImage, 0);
                        plancheePhotoImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } catch (JSONException e) {}
            }

            /* Police du titre */
            TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
            titleTextView.setTypeface(SIFonts.getGeoramaBold(activity));

            /* Création des planches à imprimer */
            final Button paiementButton = (Button) getView().findViewById(R.id.paiementButton);
            arrayOfPlanches = new ArrayList<SIPlanche>();
            // The ephoto board is listed first and stored on the order. Otherwise the standard
            // board image is stored, even if it is null.
            if(plancheePhotoImage != null) {
                SIPlanche planche = new SIPlanche();
                planche.setImage(plancheePhotoImage);
                planche.setParamFlux("boardEphoto");
                arrayOfPlanches.add(planche);
                activity.currentCommande.setPlanche(plancheePhotoImage);
            }else{
                activity.currentCommande.setPlanche(plancheImage);
            }

            // The standard board is always added. A null image only makes the row loop skip it.
            SIPlanche planche1 = new SIPlanche();
            planche1.setImage(plancheImage);
            planche1.setParamFlux("board");
            arrayOfPlanches.add(planche1);

            /* Section "Par la poste" */
            TextView price1TextView = (TextView) getView().findViewById(R.id.price1TextView);
            price1TextView.setTypeface(SIFonts.getGeoramaBold(activity));

            TextView price2TextView = (TextView) getView().findViewById(R.id.price2TextView);
            price2TextView.setTypeface(SIFonts.getGeoramaBold(activity));

            // priceStr stays empty when no offer qualifies, so the button text then ends with just
            // a space.
            String priceStr = "";
            ArrayList<JSONObject> additionalOffers = activity.currentCommande.getAdditionalOffers();
            if(additionalOffers != null && additionalOffers.size() > 0){
                JSONObject currentJSONObject = null;
                // There is no break here, so the price comes from the last offer that needs
                // sending by post.
                for(int i = 0; i < additionalOffers.size(); i++){
                    JSONObject currentObject = additionalOffers.get(i);

                    JSONObject productOfferJSONObject = null;
                    try {
                        productOfferJSONObject = currentObject.getJSONObject("product");
                    } catch (JSONException e) {}
                    if(productOfferJSONObject == null){
                        continue;
                    }else{
                        try {
                            if(productOfferJSONObject.getBoolean("send_by_post_needed") == false) {
                                continue;
                            }
                        }catch (JSONException e) {
                            continue;
                        }

                        currentJSONObject = currentObject;
                    }
                }

                if(currentJSONObject != null){
                    double amountInLocalCurrencyDouble = 0;
                    try {
                        amountInLocalCurrencyDouble = currentJSONObject.getDouble("amount_in_local_currency");
                        // String.format uses the default locale. For example, 4.5 becomes "4.50"
                        // or "4,50", then a space and the offer's currency symbol are appended.
                        priceStr = priceStr + String.format("%.2f",amountInLocalCurrencyDouble);
                        priceStr = priceStr + " ";

                        priceStr = priceStr + currentJSONObject.getString("local_currency_symbol");
                    } catch (JSONException e) {}

                    // Only price1TextView gets a price; price2TextView just gets a font.
                    price1TextView.setText(priceStr);
                }
            }

            TextView checkGreen1TextView = (TextView) getView().findViewById(R.id.checkGreen1TextView);
            checkGreen1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            TextView checkGreen2TextView = (TextView) getView().findViewById(R.id.checkGreen2TextView);
            checkGreen2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            TextView checkGreen3TextView = (TextView) getView().findViewById(R.id.checkGreen3TextView);
            checkGreen3TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            LinearLayout planchesLayout = (LinearLayout) getView().findViewById(R.id.planchesLayout);
            arrayOfPlanchesLayout = new ArrayList<RelativeLayout>();
            arrayOfPlanchesQuantityTextView = new ArrayList<TextView>();

            for (final SIPlanche planche : arrayOfPlanches) {
                // A board whose image failed to decode gets no row, no highlight layout and no
                // quantity label.
                if(planche.getImage() == null){
                    continue;
                }

                LayoutInflater inflater = activity.getLayoutInflater();
                View row = inflater.inflate(R.layout.row_planche,null);
                ImageView plancheImageView = (ImageView) row.findViewById(R.id.plancheImageView);
                plancheImageView.setImageBitmap(planche.getImage());

                final RelativeLayout plancheBackgroundLayout = (RelativeLayout) row.findViewById(R.id.plancheBackgroundLayout);
                arrayOfPlanchesLayout.add(plancheBackgroundLayout);

                final TextView plancheAlertTextView = (TextView) row.findViewById(R.id.plancheAlertTextView);
                plancheAlertTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                // The alert is shown only on rows other than the ephoto one, and only when an
                // ephoto board exists. Its text comes from the order type's board description, or
                // is blank.
                if(plancheePhotoImage != null && planche.getImage().equals(plancheePhotoImage) == false){
                    plancheAlertTextView.setVisibility(View.VISIBLE);
                    if(activity.currentCommande.getType() != null && activity.currentCommande.getType().getPhotoBoardDescription() != null){
                        plancheAlertTextView.setText(activity.currentCommande.getType().getPhotoBoardDescription());
                    }else{
                        plancheAlertTextView.setText("");
                    }
                }

                TextView numTextView = (TextView) row.findViewById(R.id.numTextView);
                numTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                // The counter starts at the quantity SIPlanche holds by default.
                numTextView.setText("" + planche.getQuantity());
                arrayOfPlanchesQuantityTextView.add(numTextView);

                View moinsNumView = row.findViewById(R.id.moinsNumView);
                View plusNumView = row.findViewById(R.id.plusNumView);

                // This final reference is the label the three listeners below update for this row.
                final TextView numTextView2 = numTextView;
                moinsNumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Quantity is clamped at 0. Reaching 0 deselects the board and removes its
                        // highlight.
                        planche.setQuantity(planche.getQuantity()-1);
                        if(planche.getQuantity() < 0){
                            planche.setQuantity(0);
                        }

                        if(planche.getQuantity() == 0){
                            planche.setSelected(false);
                            plancheBackgroundLayout.setBackgroundResource(0);
                        }

                        numTextView2.setText(""+planche.getQuantity());

                        // The payment button is hidden on every minus press. Because plus caps
                        // quantity at 1, a minus press always brings the quantity to 0.
                        paiementButton.setVisibility(View.GONE);
                    }
                });

                plusNumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped board's flux key is recorded on the order before the quantity
                        // changes.
                        activity.currentCommande.setParamPlancheFlux(planche.getParamFlux());
                        planche.setQuantity(planche.getQuantity()+1);

                        // Quantity is capped at 1. Pressing plus at 1 gives 2, which resets every
                        // board to 0 and unselected, then sets this one back to 1.
                        if(planche.getQuantity() > 1){
                            for (SIPlanche planche : arrayOfPlanches) {
                                planche.setQuantity(0);
                                planche.setSelected(false);
                            }

                            planche.setQuantity(1);
                        }

                        // This is always true after the increment, so every row's label and
                        // highlight are cleared before only this row is redrawn as selected.
                        if(planche.getQuantity() > 0){
                            for (TextView textView : arrayOfPlanchesQuantityTextView) {
                                textView.setText("0");
                            }

                            for (RelativeLayout layout : arrayOfPlanchesLayout) {
                                layout.setBackgroundResource(0);
                            }
                        }

                        planche.setSelected(true);
                        plancheBackgroundLayout.setBackgroundResource(R.drawable.background_search_on_layout);

                        // The payment button is shown because one board now has quantity 1.
                        paiementButton.setVisibility(View.VISIBLE);

                        numTextView2.setText(""+planche.getQuantity());
                    }
                });

                // Tapping the image toggles the board. A selected board is cleared to 0. Otherwise
                // it becomes the only selected board, with quantity 1.
                plancheImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flux key is recorded even when this tap deselects the board.
                        activity.currentCommande.setParamPlancheFlux(planche.getParamFlux());

                        if(planche.isSelected() == true){
                            planche.setSelected(false);
                            numTextView2.setText("0");
                            planche.setQuantity(0);
                            plancheBackgroundLayout.setBackgroundResource(0);
                            paiementButton.setVisibility(View.GONE);
                        }else{
                            // All boards are cleared first, so at most one board stays selected
                            // after this tap.
                            for (SIPlanche planche : arrayOfPlanches) {
                                planche.setQuantity(0);
                                planche.setSelected(false);
                            }

                            for (TextView textView : arrayOfPlanchesQuantityTextView) {
                                textView.setText("0");
                            }

                            for (RelativeLayout layout : arrayOfPlanchesLayout) {
                                layout.setBackgroundResource(0);
                            }

                            planche.setSelected(true);
                            planche.setQuantity(1);

                            numTextView2.setText("1");

                            paiementButton.setVisibility(View.VISIBLE);
                            plancheBackgroundLayout.setBackgroundResource(R.drawable.background_search_on_layout);
                        }
                    }
                });

                planchesLayout.addView(row);
            }

            /* Paiement */
            paiementButton.setTypeface(SIFonts.getGeoramaBold(activity));
            // The price found above is appended to the button label.
            paiementButton.setText(getString(R.string.Continuer_paiement) + " " + priceStr);
            paiementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    /* Firebase Analytics */
                    Bundle bundle_analytics = new Bundle();
                    // An empty parameter bundle is logged, so only the event name is recorded.
                    activity.mFirebaseAnalytics.logEvent("confirm_print", bundle_analytics);

                    SIDonneesPostalesFragment fragmentDonneesPostales = new SIDonneesPostalesFragment();
                    // Nothing is passed to the next screen; the chosen board travels through
                    // currentCommande's stored image and flux key.
                    activity.pushFragment(fragmentDonneesPostales, true);
                }
            });
        }
    }
}
