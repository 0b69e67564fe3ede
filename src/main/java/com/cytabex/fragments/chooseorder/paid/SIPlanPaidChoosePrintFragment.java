/*
 * Lets the user choose which generated board image of the current order to print and whether to
 * add postal delivery, after fetching the boards from a web service. initView wires the back
 * button, sizes a progress bar, shows a waiting animation and starts GetPlanches. Its background
 * step requests the boards for the order's resized image uid, signature uid, photo type id and
 * country code. Its post step either retries while generation reports "in_progress" or decodes the
 * Base64 images and builds one selectable row per board, sharing row lists so that selecting a
 * board can reset every other row. The payment button stores the postal offer and opens the
 * postal-details screen, while the skip button clears additional offers and opens the order recap.
 */
package com.cytabex.fragments.chooseorder.paid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.coordonnees.SIDonneesPostalesFragment;
import com.cytabex.fragments.recapcommande.SIRecapCommandeFragment;
import com.cytabex.models.SIPlanche;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Can only be attached to SIMainActivity: onAttach casts the context, so any other host activity
 * throws ClassCastException.
 */
public class SIPlanPaidChoosePrintFragment extends Fragment {
    /**
     * Set in onAttach and used for the current order, analytics, layout inflation and navigation,
     * so every later method assumes the fragment is attached.
     */
    private SIMainActivity activity;

    /**
     * mainScrollView and waitWebView are shown one at a time: the wait view during each request
     * and retry, the scroll view once boards are built.
     */
    private ScrollView mainScrollView;
    private WebView waitWebView;

    /**
     * Board bitmaps decoded from the response; they stay null when their JSON key is missing, and
     * a null image makes its row be skipped.
     */
    private Bitmap plancheImage;
    private Bitmap plancheAddImage;
    private Bitmap plancheePhotoImage;
    /**
     * Board models in display order: the e-photo board first when it was decoded, then the
     * standard board.
     */
    private ArrayList<SIPlanche> arrayOfPlanches;
    /**
     * Filled in step with the displayed rows so any click handler can clear every row's highlight
     * and quantity text; rows whose image is null are not added.
     */
    private ArrayList<RelativeLayout> arrayOfPlanchesLayout;
    private ArrayList<TextView> arrayOfPlanchesQuantityTextView;

    /**
     * Counts retries while generation is still in progress; it is never reset here, so the limit
     * of three holds for the fragment's whole life.
     */
    private int nbTentative = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast needed because the code reads SIMainActivity members such as currentCommande and
        // mFirebaseAnalytics.
        this.activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plan_plaid_choose_print, container, false);
    }

    /**
     * Runs once the inflated layout exists, so getView() inside initView returns the view instead
     * of null.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initView();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Logged on every resume, so returning from the postal or recap screen records another
        // screen view.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PlanPaidChoosePrint");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPlanPaidChoosePrintViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }


    public void initView()
    {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        RelativeLayout progressContentLayout = (RelativeLayout) getView().findViewById(R.id.progressContentLayout);
        // Bar width is four sixths of the width left after a 40 dp margin; integer division
        // truncates first, e.g. if the screen is 1080 px and the margin gives 105 px, 975 / 6 =
        // 162 and 162 * 4 = 648 px, with a 2 dp height.
        progressContentLayout.setLayoutParams(new RelativeLayout.LayoutParams(((SIUtils.getScreenWidth(this.activity) - SIUtils.getValueInDP(activity, 40)) / 6) * 4, SIUtils.getValueInDP(activity, 2)));

        mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);

        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);

        // The asset base URL lets the relative src resolve to waiting.gif inside the app assets,
        // showing a waiting animation on a transparent background.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center><img height=\"100px\" src=\"waiting.gif\" /></center></body></html>", "text/html",  "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Stays visible until onPostExecute swaps it for the scroll view.
        waitWebView.setVisibility(View.VISIBLE);

        // Boards are fetched only after the wait view is set up, so the user sees the animation
        // during the request.
        new GetPlanches().startTask();
    }

    /**
     * Inner task that reads and writes the fragment's fields; each retry creates a new instance,
     * while nbTentative lives on the fragment and keeps counting.
     */
    public class GetPlanches extends SIAsyncTask {
        /**
         * Remains null when there is no current order, so onPostExecute skips all decoding and
         * builds rows with no images.
         */
        public SIResultFlux resultFlux;


        @Override
        protected Void doInBackground(Void... params) {

            if (activity.currentCommande != null)
            {
                // Defaults to 0 when the order type's content has no integer "id".
                int photoTypeId = 0;

                try { photoTypeId = activity.currentCommande.getType().getContentDict().getInt("id"); } catch (JSONException e) {}

                String uidSignatureResized = activity.currentCommande.getImageUidResizeOptimized();
                resultFlux = SIWebServices.getPlanchesV2Detoured(activity, uidSignatureResized, activity.currentCommande.getUidSignature(), photoTypeId, activity.currentCommande.getCountryCodeForPurpose());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // getView() is null when the fragment's view was destroyed while the request ran; the
            // results are then dropped and no row or listener is built.
            if (getView() != null && activity.currentCommande != null)
            {
                // Shown first so that a finished response reveals the content; the retry branch
                // below flips both views back.
                mainScrollView.setVisibility(View.VISIBLE);
                waitWebView.setVisibility(View.GONE);

                if (resultFlux != null)
                {
                    if (resultFlux.getData() != null)
                    {
                        String generation = null;

                        try { generation = resultFlux.getData().getString("Generation"); } catch (JSONException e) {}

                        // Retries while the server is still generating: attempts 1 to 3 each wait
                        // and re-run the task; a fourth "in_progress" response (nbTentative == 3)
                        // falls through and is built like a finished one.
                        if (generation != null && generation.equals("in_progress") && nbTentative < 3)
                        {
                            nbTentative++;

                            mainScrollView.setVisibility(View.GONE);
                            waitWebView.setVisibility(View.VISIBLE);

                            // Waits 2000 ms before re-requesting; the return leaves the wait view
                            // shown and skips building rows for this response.
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            new GetPlanches().startTask();
                                        }
                                    },
                                    2000);
                            return;
                        }


                        // If "board" or its "base64" key is missing, plancheImage keeps its
                        // previous value (null on the first build) and the standard row is
                        // skipped.
                        try
                        {
                            //Decode image data
                            String encodedImage = resultFlux.getData().getJSONObject("board").getString("base64");
                            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                            plancheImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                        }
                        catch (JSONException e) {}

                        try
                        {
                            // Decoded into plancheAddImage.
                            String encodedAddImage = resultFlux.getData().getJSONObject("boardAdd").getString("base64");

                            if (encodedAddImage != null)
                            {
                                byte[] decodedAddString = Base64.decode(encodedAddImage, Base64.DEFAULT);
                                plancheAddImage = BitmapFactory.decodeByteArray(decodedAddString, 0, decodedAddString.length);
                            }
                        }
                        catch (JSONException e) {}

                        try
                        {
                            // The e-photo board; when present it becomes the first row and the
                            // order's default board.
                            String encodedePhotoImage = resultFlux.getData().getJSONObject("boardEphoto").getString("base64" );

                            if (encodedePhotoImage != null)
                            {
                                byte[] decodedePhotoString = Base64.decode(encodedePhotoImage, Base64.DEFAULT);
                                plancheePhotoImage = BitmapFactory.decodeByteArray(decodedePhotoString, 0, decodedePhotoString.length);
                            }
                        }
                        catch (JSONException e) {}
                    }
                }

                TextView titleTextView = (TextView) getView().findViewById (R.id.titleTextView );
                titleTextView.setTypeface(SIFonts.getGeoramaBold(activity));

                Button paiementButton = (Button) getView().findViewById(R.id.paiementButton);


                // A fresh list per build, so the rows reflect only this response.
                arrayOfPlanches = new ArrayList<SIPlanche>();

                //Premiére si photoe board disponible
                if (plancheePhotoImage != null)
                {
                    SIPlanche planche = new SIPlanche();
                    planche.setImage(plancheePhotoImage);
                    planche.setParamFlux("boardEphoto");
                    arrayOfPlanches.add(planche);

                    activity.currentCommande.setPlanche(plancheePhotoImage);
                }
                else {
                    activity.currentCommande.setPlanche(plancheImage);
                }

                //Ensuite board
                SIPlanche planche = new SIPlanche();
                planche.setImage(plancheImage);
                planche.setParamFlux("board");
                arrayOfPlanches.add(planche);



                // Stays empty unless a postal offer with a readable amount is found, and it is
                // appended to the payment button text.
                String price = "";

                TextView price1TextView = (TextView) getView().findViewById(R.id.price1TextView);
                price1TextView.setTypeface(SIFonts.getGeoramaBold(activity));

                TextView price2TextView = (TextView) getView().findViewById(R.id.price2TextView);
                price2TextView.setTypeface(SIFonts.getGeoramaBold(activity));

                JSONArray optionalOffersArray = null;

                try {
                    optionalOffersArray = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                }
                catch (JSONException e) {}

                // Picks the last offer whose product has send_by_post_needed true, e.g. offers
                // A(false), B(true), C(true) give C; offers without that boolean are ignored.
                if (optionalOffersArray != null && optionalOffersArray.length() > 0)  {
                    JSONObject optionalOffers = null;


                    for (int i = 0; i < optionalOffersArray.length(); i++)
                    {

                        JSONObject optionalOffersTemp = null;

                        try { optionalOffersTemp =   (JSONObject) optionalOffersArray.get(i);   } catch (JSONException e) { }

                        JSONObject product = null;

                        try { product = optionalOffersTemp.getJSONObject("product"); } catch (JSONException e) {}

                        if (product != null)
                        {
                            try
                            {
                                boolean send_by_post_needed = product.getBoolean("send_by_post_needed");
                                if (send_by_post_needed)
                                    optionalOffers = optionalOffersTemp;

                            }
                            catch (JSONException e) {}
                        }

                    }


                    if (optionalOffers != null) {

                        try {
                            double amount = optionalOffers.getDouble("amount_in_local_currency");

                            // String.format uses the default locale, so 4.5 becomes "4.50" or
                            // "4,50"; with symbol "€" the label reads "4.50 €".
                            price +=  String.format("%.2f", amount);
                            price += " ";
                            price += optionalOffers.getString("local_currency_symbol");

                        }
                        catch (JSONException e) {}

                        // Set even if the amount or symbol was missing, in which case it holds
                        // whatever part of the price was built before the exception.
                        price1TextView.setText(price);

                    }
                }


                // Only fonts are applied to these three labels; their text comes from the layout.
                TextView checkGreen1TextView = (TextView) getView().findViewById(R.id.checkGreen1TextView);
                checkGreen1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                TextView checkGreen2TextView = (TextView) getView().findViewById(R.id.checkGreen2TextView);
                checkGreen2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                TextView checkGreen3TextView = (TextView) getView().findViewById(R.id.checkGreen3TextView);
                checkGreen3TextView.setTypeface(SIFonts.getGeoramaRegular(activity));


                LinearLayout planchesLayout = (LinearLayout) getView().findViewById(R.id.planchesLayout);

                arrayOfPlanchesLayout = new ArrayList<RelativeLayout>();
                arrayOfPlanchesQuantityTextView = new ArrayList<TextView>();


                //boucle sur les Planches
                for (final SIPlanche plancheTmp : arrayOfPlanches) {

                    // A board whose bitmap failed to decode or was absent gets no row, and no
                    // entry in the shared row lists.
                    if (plancheTmp.getImage() == null)
                        continue;

                    // Inflated without a parent; the row is attached to planchesLayout at the end
                    // of the iteration.
                    final View rowview = activity.getLayoutInflater().inflate(R.layout.row_planche, null);

                    final ImageView plancheImageView = (ImageView) rowview.findViewById(R.id.plancheImageView);
                    plancheImageView.setImageBitmap(plancheTmp.getImage());

                    final RelativeLayout plancheBackgroundLayout = (RelativeLayout) rowview.findViewById(R.id.plancheBackgroundLayout);
                    arrayOfPlanchesLayout.add(plancheBackgroundLayout);

                    TextView plancheAlertTextView = (TextView) rowview.findViewById(R.id.plancheAlertTextView);
                    plancheAlertTextView.setTypeface(SIFonts.getGeoramaRegular(activity));


                    // The e-photo row holds that same bitmap, so only the other rows show the
                    // type's photo-board description when an e-photo board exists.
                    if (plancheePhotoImage != null && !plancheTmp.getImage().equals(plancheePhotoImage)) {
                        plancheAlertTextView.setVisibility(View.VISIBLE);

                        plancheAlertTextView.setText(activity.currentCommande.getType().getPhotoBoardDescription());

                    }


                    final TextView numTextView = (TextView) rowview.findViewById(R.id.numTextView);
                    numTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                    // Starts from the model's current quantity, which the clicks below keep
                    // between 0 and 1.
                    numTextView.setText(plancheTmp.getQuantity()+ "");
                    arrayOfPlanchesQuantityTextView.add(numTextView);

                    //Gestion moins
                    final View moinsNumView = rowview.findViewById(R.id.moinsNumView);

                    //Gestion plus
                    final View plusNumView = rowview.findViewById(R.id.plusNumView);

                    // Decrements with a floor of zero, e.g. 0 - 1 = -1 is clamped back to 0; at
                    // zero the board is deselected and its highlight removed.
                    moinsNumView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            plancheTmp.setQuantity(plancheTmp.getQuantity() - 1);
                            if (plancheTmp.getQuantity() < 0) {
                                plancheTmp.setQuantity(0);
                            }

                            if (plancheTmp.getQuantity() == 0) {
                                plancheTmp.setSelected(false);
                                plancheBackgroundLayout.setBackgroundResource(0);
                            }
                            numTextView.setText(plancheTmp.getQuantity() + "");

                            // Hidden on any decrement, so payment is reachable only after a new
                            // selection.
                            paiementButton.setVisibility(View.GONE);
                        }
                    });

                    //Bouton +
                    plusNumView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Records which board variant the order uses before the quantity
                            // changes.
                            activity.currentCommande.setParamPlancheFlux(plancheTmp.getParamFlux());

                            plancheTmp.setQuantity(plancheTmp.getQuantity() + 1);
                            // Quantity above one is capped: e.g. 1 + 1 = 2 clears every model's
                            // quantity and selection, then this board is set back to 1. Inside the
                            // loop plancheTmp names each list item, while after it the name again
                            // refers to the clicked row's board.
                            if (plancheTmp.getQuantity() > 1) {
                                //Si plus de 1  on restera a une
                                for (SIPlanche plancheTmp : arrayOfPlanches) {
                                    plancheTmp.setQuantity(0);
                                    plancheTmp.setSelected(false);
                                }
                                plancheTmp.setQuantity(1);
                            }
                            // Clears every row's quantity text and highlight; this row is
                            // re-highlighted and its text rewritten just below. Other boards'
                            // models are cleared only in the branch above.
                            if (plancheTmp.getQuantity() > 0) {
                                //Si quantité a 1 on reset toutes les planches
                                for (TextView numTextViewTemp : arrayOfPlanchesQuantityTextView) {
                                    numTextViewTemp.setText("0");
                                }

                                for (RelativeLayout plancheBackgroundLayoutTemp : arrayOfPlanchesLayout) {
                                    plancheBackgroundLayoutTemp.setBackgroundResource(0);
                                }
                            }

                            plancheTmp.setSelected(true);
                            plancheBackgroundLayout.setBackgroundResource(R.drawable.background_search_on_layout);

                            // Shown whenever a board has just been chosen with the plus button.
                            paiementButton.setVisibility(View.VISIBLE);

                            numTextView.setText(plancheTmp.getQuantity() + "");

                        }
                    });


                    //Clic sur l'image
                    plancheImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Si une planche est deja sélectionnée
                            activity.currentCommande.setParamPlancheFlux(plancheTmp.getParamFlux());


                            // Clicking a selected board toggles it off and hides payment; clicking
                            // another board makes it the only selected one with quantity 1.
                            if (plancheTmp.isSelected()) {

                                //On deselectionne la planche
                                plancheTmp.setSelected(false);
                                numTextView.setText("0");
                                plancheTmp.setQuantity(0);
                                plancheBackgroundLayout.setBackgroundResource(0);
                                paiementButton.setVisibility(View.GONE);
                            } else {

                                //Si planche unique, on deselectionne toutes les autres
                                for (SIPlanche plancheTmp : arrayOfPlanches) {
                                    plancheTmp.setQuantity(0);
                                    plancheTmp.setSelected(false);
                                }

                                for (TextView numTextViewTemp : arrayOfPlanchesQuantityTextView) {
                                    numTextViewTemp.setText("0");
                                }
                                for (RelativeLayout plancheBackgroundLayoutTemp : arrayOfPlanchesLayout) {
                                    plancheBackgroundLayoutTemp.setBackgroundResource(0);
                                }

                                //On selectionne la planche courrante
                                plancheTmp.setSelected(true);
                                plancheTmp.setQuantity(1);
                                numTextView.setText("1");

                                paiementButton.setVisibility(View.VISIBLE);

                                plancheBackgroundLayout.setBackgroundResource(R.drawable.background_search_on_layout);
                            }
                        }
                    });

                    // Rows are added in arrayOfPlanches order, so the e-photo board appears above
                    // the standard board.
                    planchesLayout.addView(rowview);
                }


                //Bouton de skipLayout
                Button skipButton = (Button) getView().findViewById(R.id.skipButton);
                skipButton.setTypeface(SIFonts.getGeoramaBold(activity));
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Same search as above: the last offer whose product needs sending by
                        // post; if none is found the click does nothing.
                        JSONArray optionalOffersArray = null;

                        try {
                            optionalOffersArray = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                        }
                        catch (JSONException e) {}

                        if (optionalOffersArray != null && optionalOffersArray.length() > 0)
                        {
                            JSONObject optionalOffers = null;

                            for (int i = 0; i < optionalOffersArray.length(); i++)
                            {

                                JSONObject optionalOffersTemp = null;

                                try { optionalOffersTemp =   (JSONObject) optionalOffersArray.get(i);   } catch (JSONException e) { }

                                JSONObject product = null;

                                try { product = optionalOffersTemp.getJSONObject("product"); } catch (JSONException e) {}

                                if (product != null)
                                {
                                    try
                                    {
                                        boolean send_by_post_needed = product.getBoolean("send_by_post_needed");
                                        if (send_by_post_needed)
                                            optionalOffers = optionalOffersTemp;

                                    }
                                    catch (JSONException e) {}
                                }

                            }

                            if (optionalOffers != null)
                            {
                                ArrayList<JSONObject> arrayOfJSONObject = new ArrayList<JSONObject>();
                                arrayOfJSONObject.add(optionalOffers);

                                //Firebase event
                                Bundle bundle = new Bundle();

                                //Chekc si confirm print ou paid (open paiement)
                                boolean requireToSign = false;

                                // Defaults to an empty object so the boolean reads below fall back
                                // to false when "purpose" is missing.
                                JSONObject purpose = new JSONObject();

                                try { purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose"); } catch (JSONException e) {}

                                try { requireToSign = purpose.getBoolean("signature_needed"); } catch (JSONException e) {}


                                boolean requireSendPost = false;

                                // When the purpose itself does not require post, each postal offer
                                // is logged as declined, e.g. offer id 12 adds "option_12" =
                                // "non".
                                try { requireSendPost = purpose.getBoolean("send_by_post_needed"); } catch (JSONException e) {}

                                if (!requireSendPost)
                                {
                                    if (arrayOfJSONObject.size() > 0)
                                    {
                                        for (JSONObject additivedOffer: arrayOfJSONObject ) {

                                            JSONObject product = null;

                                            try { product =  additivedOffer.getJSONObject("product"); } catch (JSONException e) {}

                                            try {
                                                if (product != null && product.getBoolean("send_by_post_needed"))
                                                    bundle.putString("option_" + additivedOffer.getInt("id") , "non");
                                            }
                                            catch (JSONException e) {}

                                        }
                                    }
                                }


                                // An empty list is set, so a skipped order carries no additional
                                // offers.
                                activity.currentCommande.setAdditionalOffers(new ArrayList<JSONObject>());


                                activity.mFirebaseAnalytics.logEvent("choix_poste", bundle);

                                // The address is still required when the purpose needs sending by
                                // post, even though the postal option was skipped.
                                activity.currentCommande.setAdressNeeded(requireSendPost);

                                //Recap
                                SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
                                activity.pushFragment(recapCommandeFragment, true);

                            }
                        }

                    }
                });


                //Bouton de paiement
                paiementButton.setTypeface(SIFonts.getGeoramaBold(activity));
                // Text ends with the price built above, e.g. the localized label followed by "
                // 4.50 €"; with no postal offer only a trailing space follows the label.
                paiementButton.setText(getString(R.string.Continuer_paiement) + " " + price);

                // Payment accepts the postal offer and leads to address entry; it acts only when a
                // postal offer exists.
                paiementButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        JSONArray optionalOffersArray = null;

                        try {
                            optionalOffersArray = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                        }
                        catch (JSONException e) {}

                        if (optionalOffersArray != null && optionalOffersArray.length() > 0)
                        {
                            JSONObject optionalOffers = null;

                            for (int i = 0; i < optionalOffersArray.length(); i++)
                            {

                                JSONObject optionalOffersTemp = null;

                                try { optionalOffersTemp =   (JSONObject) optionalOffersArray.get(i);   } catch (JSONException e) { }

                                JSONObject product = null;

                                try { product = optionalOffersTemp.getJSONObject("product"); } catch (JSONException e) {}

                                if (product != null)
                                {
                                    try
                                    {
                                        boolean send_by_post_needed = product.getBoolean("send_by_post_needed");
                                        if (send_by_post_needed)
                                            optionalOffers = optionalOffersTemp;

                                    }
                                    catch (JSONException e) {}
                                }

                            }


                            if (optionalOffers != null)
                            {
                                ArrayList<JSONObject> arrayOfJSONObject = new ArrayList<JSONObject>();
                                arrayOfJSONObject.add(optionalOffers);

                                // The chosen postal offer becomes the order's only additional
                                // offer.
                                activity.currentCommande.setAdditionalOffers(arrayOfJSONObject);

                                //Chekc si confirm print ou paid (open paiement)
                                boolean requireToSign = false;

                                // Defaults to an empty object so the "purpose" flags read below
                                // fall back to false when missing.
                                JSONObject purpose = new JSONObject();

                                try { purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose"); } catch (JSONException e) {}

                                try { requireToSign = purpose.getBoolean("signature_needed"); } catch (JSONException e) {}


                                //Firebase event
                                Bundle bundle = new Bundle();

                                if (!requireToSign)
                                {
                                    if (arrayOfJSONObject.size() > 0)
                                    {
                                        for (JSONObject additivedOffer: arrayOfJSONObject ) {

                                            JSONObject product = null;

                                            try { product =  additivedOffer.getJSONObject("product"); } catch (JSONException e) {}

                                            if (product != null)
                                            {
                                                try { product.getBoolean("signature_needed"); } catch (JSONException e) {}

                                            }
                                        }
                                    }
                                }



                                boolean requireSendPost = false;

                                try { requireSendPost = purpose.getBoolean("send_by_post_needed"); } catch (JSONException e) {}

                                if (!requireSendPost)
                                {
                                    if (arrayOfJSONObject.size() > 0)
                                    {
                                        for (JSONObject additivedOffer : arrayOfJSONObject) {

                                            JSONObject product = null;

                                            try { product =  additivedOffer.getJSONObject("product"); } catch (JSONException e) {}

                                            try {
                                                if (product != null && product.getBoolean("send_by_post_needed"))
                                                    bundle.putString("option_" + additivedOffer.getInt("id") , "oui");
                                            }
                                            catch (JSONException e) {}

                                        }
                                    }
                                }

                                Bundle bundle1 = new Bundle();


                                // Logs the confirm_print event with an empty parameter bundle.
                                activity.mFirebaseAnalytics.logEvent("confirm_print", bundle1);

                                // On this path an address is always required, whatever the purpose
                                // says, because the postal offer was added.
                                activity.currentCommande.setAdressNeeded(true);

                                //Postale
                                SIDonneesPostalesFragment sdonneesPostalesFragment = new SIDonneesPostalesFragment();
                                activity.pushFragment(sdonneesPostalesFragment, true);

                            }
                        }

                    }
                });
            }
        }
    }
}
