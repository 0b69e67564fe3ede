/*
 * Shows the generated boards for the current order and lets the user either pick one to receive by
 * post or skip that postal option. After the view is created, initView shows a waiting animation
 * and starts GetPlanches. Its background step asks the web service for the boards. Its
 * post-execute step retries while generation is still in progress, then decodes the base64 images
 * into bitmaps and builds one selectable row per board. Row taps and the plus and minus controls
 * update SIPlanche models and the order held by the activity, and the skip and payment buttons
 * write their choice to that order before pushing the next screen.
 */
package com.cytabex.fragments.chooseorder.paidorfree;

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

public class SIPlanPaidFreeChoosePrintFragment extends Fragment {

    /**
     * Host activity captured in onAttach. It holds currentCommande, which every step here reads
     * and writes, and it also supplies analytics and fragment navigation.
     */
    private SIMainActivity activity;

    /**
     * mainScrollView and waitWebView are toggled opposite each other: the web view shows while a
     * request is pending, and the scroll view shows once the boards are built.
     */
    private ScrollView mainScrollView;
    private WebView waitWebView;

    /**
     * Decoded board bitmaps. Each stays null when its JSON entry is missing or its bytes cannot be
     * decoded, and a board with a null bitmap gets no row.
     */
    private Bitmap plancheImage;
    private Bitmap plancheAddImage;
    private Bitmap plancheePhotoImage;

    /**
     * Board models in display order, rebuilt on each post-execute. The click handlers reset
     * quantities and selection through this list.
     */
    private ArrayList<SIPlanche> arrayOfPlanches;
    /**
     * Row backgrounds and quantity labels are appended together for each shown row, so they line
     * up index by index with each other. They do not line up with arrayOfPlanches, because boards
     * without an image get no row.
     */
    private ArrayList<RelativeLayout> arrayOfPlanchesLayout;
    private ArrayList<TextView> arrayOfPlanchesQuantityTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Because of this cast, the fragment can only be attached to an SIMainActivity; any other
        // host throws ClassCastException.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plan_paid_free_choose_print,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, including returns from a pushed fragment, so one visit can
        // produce several screen_view events.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "PlanPaidFreeChoosePrint");
        bundle.putString("screen_class", "SIPlanPaidFreeChoosePrintViewController");
        activity.mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void initView() {

        // initView relies on getView(), which is why it runs from onViewCreated, after inflation.
        // Called before the view exists, these lookups would fail on a null view.
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        RelativeLayout progressContentLayout = (RelativeLayout) getView().findViewById(R.id.progressContentLayout);
        // The progress bar is sized to four sixths of the screen width minus a 40dp margin, with
        // the integer division done before the multiplication. For example, a 1080 px width and a
        // 120 px margin give (960 / 6) * 4 = 640 px, at a height of 2dp.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) / 6) * 4, SIUtils.getValueInDP(activity, 2));
        progressContentLayout.setLayoutParams(lp);

        mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);

        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        // The asset base URL lets the relative waiting.gif resolve inside the app's assets folder.
        // The page is only a centred animated image on a transparent background.
        waitWebView.loadDataWithBaseURL(
                "file:///android_asset/",
                "<html><head>" +
                        "<style type=\"text/css\">" +
                        "@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") " +
                        "{ body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} " +
                        "img {border:0px;} " +
                        "strong {font-size:14px;} " +
                        "a:link {color:#28bdef} " +
                        "</style>" +
                        "<meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/>" +
                        "</head><body  style=\"background-color: transparent;\"><center><img height=\"100px\" src=\"waiting.gif\" />" +
                        "</center></body></html>", "text/html", "UTF-8", null);

        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        // Starts the first fetch; onPostExecute may schedule more after a delay.
        new GetPlanches().startTask();
    }

    /**
     * Counts in-progress retries for the whole fragment instance. It lives outside GetPlanches
     * because each retry creates a new task object, and since it is never reset, the retry budget
     * is shared by all fetches of this instance.
     */
    private int nbTentative = 0;

    /**
     * Fetches the boards in the background step and then builds the selection screen from the
     * result; resultFlux carries the response from doInBackground to onPostExecute.
     */
    public class GetPlanches extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Offer id sent to the service. It is the order type's id by default and is replaced
            // by the additional offer's id only when exactly one additional offer exists; with
            // none or several, the type id stays. A failed getInt keeps the previous value, so 0
            // is sent when both reads fail.
            int acPlusId = 0;
            try {
                acPlusId = activity.currentCommande.getType().getContentDict().getInt("id");
            } catch (JSONException e) {
            }

            if (activity.currentCommande.getAdditionalOffers() != null
                    && activity.currentCommande.getAdditionalOffers().size() == 1) {
                JSONObject acOffer = activity.currentCommande.getAdditionalOffers().get(0);
                try {
                    acPlusId = acOffer.getInt("id");
                } catch (JSONException e) {
                }
            }

            String imageURIResize = activity.currentCommande.getImageUidResizeOptimized();

            // A basic-or-best choice of 1 selects the resized-image endpoint; any other value
            // selects the detoured one, with the same arguments.
            if (activity.currentCommande.getBasicOrBestChoice() == 1) {
                resultFlux = SIWebServices.getPlanchesV2Resized(activity,
                        imageURIResize,
                        activity.currentCommande.getUidSignature(),
                        acPlusId,
                        activity.currentCommande.getCountryCodeForPurpose());

            } else {
                resultFlux = SIWebServices.getPlanchesV2Detoured(activity,
                        imageURIResize,
                        activity.currentCommande.getUidSignature(),
                        acPlusId,
                        activity.currentCommande.getCountryCodeForPurpose());
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {

            // The view can be gone when the task finishes, for example after the user navigates
            // back. Returning here avoids calling findViewById on a null view.
            if (getView() == null)
                return;

            mainScrollView.setVisibility(View.VISIBLE);
            waitWebView.setVisibility(View.GONE);

            String generationStatus = null;

            // With a null result or no data, decoding is skipped and the bitmaps keep their
            // earlier values. On a first failed fetch they are all null, so the screen shows no
            // board rows and the order's board is set to null.
            if (resultFlux != null && resultFlux.getData() != null) {

                try {
                    generationStatus = resultFlux.getData().getString("Generation");
                } catch (JSONException e) {
                }

                // Boards still being generated: retry after a delay, at most 3 times
                if (generationStatus != null &&
                        generationStatus.equals("in_progress") &&
                        nbTentative < 3) {
                    // Three retries at most: with nbTentative at 0, 1 and 2, a new task is
                    // scheduled 2000 ms later. A fourth in_progress answer falls through to
                    // decoding whatever boards that response carries.
                    nbTentative++;

                    mainScrollView.setVisibility(View.GONE);
                    waitWebView.setVisibility(View.VISIBLE);

                    // The no-argument Handler binds to the looper of the thread running this
                    // post-execute step, so the retry starts on that same thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new GetPlanches().startTask();
                        }
                    }, 2000);
                    return;
                } else {
                    //planche
                    try {
                        // A missing "board" object or "base64" string throws JSONException, which
                        // is caught, so plancheImage keeps its value. decodeByteArray returns null
                        // for bytes it cannot decode.
                        byte[] decodedString = Base64.decode(resultFlux.getData().getJSONObject("board").getString("base64"), Base64.DEFAULT);
                        plancheImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    } catch (JSONException e) {
                    }

                    //plancheAdd
                    try {
                        String imageStr = resultFlux.getData().getJSONObject("boardAdd").getString("base64");

                        if(imageStr!=null) {
                            byte[] decodedStringPhoto = Base64.decode(imageStr, Base64.DEFAULT);
                            plancheAddImage = BitmapFactory.decodeByteArray(decodedStringPhoto, 0, decodedStringPhoto.length);
                        }
                    } catch (JSONException e) {
                    }

                    //plancheePhotoImage
                    try {
                        // Optional e-photo board. When present, it changes which board the order
                        // uses and adds a notice to the other rows.
                        String imageStr = resultFlux.getData().getJSONObject("boardEphoto").getString("base64");
                        if(imageStr!=null) {
                            byte[] decodedStringPhoto = Base64.decode(imageStr, Base64.DEFAULT);
                            plancheePhotoImage = BitmapFactory.decodeByteArray(decodedStringPhoto, 0, decodedStringPhoto.length);
                        }
                    } catch (JSONException e) {
                    }

                }

            }


            TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
            titleTextView.setTypeface(SIFonts.getGeoramaBold(activity));

            arrayOfPlanches = new ArrayList<SIPlanche>();

            // When an e-photo board exists, it is listed first and becomes the order's board.
            // Otherwise the standard board does, even if that bitmap is null.
            if (plancheePhotoImage != null) {
                SIPlanche plancheItem = new SIPlanche();
                plancheItem.setImage(plancheePhotoImage);
                plancheItem.setParamFlux("boardEphoto");
                arrayOfPlanches.add(plancheItem);
                activity.currentCommande.setPlanche(plancheePhotoImage);
            } else {
                activity.currentCommande.setPlanche(plancheImage);
            }

            // The standard board is always added as a model, but its row is skipped later if its
            // image is null.
            SIPlanche plancheItem = new SIPlanche();
            plancheItem.setImage(plancheImage);
            plancheItem.setParamFlux("board");
            arrayOfPlanches.add(plancheItem);

            TextView price1TextView = (TextView) getView().findViewById(R.id.price1TextView);
            price1TextView.setTypeface(SIFonts.getGeoramaBold(activity));
            TextView price2TextView = (TextView) getView().findViewById(R.id.price2TextView);
            price2TextView.setTypeface(SIFonts.getGeoramaBold(activity));


            JSONArray optionalOffers = null;
            try {
                optionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
            } catch (JSONException e) {
            }

            String priceStr = "";

            // Picks the last optional offer whose product has send_by_post_needed true, because
            // the loop does not stop at the first match. The skip and payment handlers repeat the
            // same search.
            if (optionalOffers != null && optionalOffers.length() > 0) {
                JSONObject offerToShow = null;

                for (int i = 0; i < optionalOffers.length(); i++) {

                    JSONObject optionalOffer = null;
                    try {
                        optionalOffer = (JSONObject) optionalOffers.get(i);
                    } catch (JSONException e) {
                    }
                    JSONObject product = null;
                    try {
                        product = optionalOffer.getJSONObject("product");
                    } catch (JSONException e) {
                    }

                    if (product != null) {
                        try {
                            if (product.getBoolean("send_by_post_needed") == true) {
                                offerToShow = optionalOffer;
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

                if (offerToShow != null) {

                    String result = "";
                    try {
                        // The amount is formatted with two decimals in the default locale,
                        // followed by the currency symbol. For example, 4.5 and "€" give "4.50 €",
                        // or "4,50 €" in a French locale. If getDouble throws, the text stays
                        // empty; if only the symbol is missing, it keeps "4.50 ".
                        result = result + String.format("%.2f", offerToShow.getDouble("amount_in_local_currency"));
                        result = result + " ";
                        result = result + offerToShow.getString("local_currency_symbol");

                    } catch (JSONException e) {
                    }
                    // priceStr is kept for the payment button label and stays empty when no postal
                    // offer is found.
                    priceStr = result;
                    price1TextView.setText(result);
                }
            }


            TextView canvas1CheckGreenTextView = (TextView) getView().findViewById(R.id.checkGreen1TextView);
            canvas1CheckGreenTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            TextView canvas2CheckGreenTextView = (TextView) getView().findViewById(R.id.checkGreen2TextView);
            canvas2CheckGreenTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            // Maps the order type to the description block that shows. Type 2 gives 1 and type 1
            // gives 2; type 3 gives 2 for a basic-or-best choice of 1 and 1 otherwise. Any other
            // type leaves 0, and check2Layout then keeps its layout-defined visibility.
            int indexDescriptionCommande = 0;
            if (activity.currentCommande.getTypeCommmande() == 2)
                indexDescriptionCommande = 1;
            if (activity.currentCommande.getTypeCommmande() == 1)
                indexDescriptionCommande = 2;
            if (activity.currentCommande.getTypeCommmande() == 3) {
                if (activity.currentCommande.getBasicOrBestChoice() == 1)
                    indexDescriptionCommande = 2;
                else
                    indexDescriptionCommande = 1;
            }


            LinearLayout check2Layout = (LinearLayout) getView().findViewById(R.id.check2Layout);

            if (indexDescriptionCommande == 1) {
                check2Layout.setVisibility(View.VISIBLE);

            } else if (indexDescriptionCommande == 2) {
                check2Layout.setVisibility(View.GONE);
            }

            TextView canvas3CheckGreenTextView = (TextView) getView().findViewById(R.id.checkGreen3TextView);
            canvas3CheckGreenTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            final LinearLayout planchesLayout = (LinearLayout) getView().findViewById(R.id.planchesLayout);
            final Button paiementButton = (Button) getView().findViewById(R.id.paiementButton);

            arrayOfPlanchesLayout = new ArrayList<RelativeLayout>();
            arrayOfPlanchesQuantityTextView = new ArrayList<TextView>();

            for (final SIPlanche plancheTmp : arrayOfPlanches) {

                // A board whose bitmap is null gets no row, so neither row list gains an entry for
                // it.
                if (plancheTmp.getImage() == null)
                    continue;

                // The row is inflated with no parent and added to planchesLayout at the end of
                // this iteration.
                View plancheView = activity.getLayoutInflater().inflate(R.layout.row_planche, null);

                ImageView plancheImageView = (ImageView) plancheView.findViewById(R.id.plancheImageView);
                plancheImageView.setImageBitmap(plancheTmp.getImage());

                final RelativeLayout plancheBackgroundLayout = (RelativeLayout) plancheView.findViewById(R.id.plancheBackgroundLayout);
                arrayOfPlanchesLayout.add(plancheBackgroundLayout);

                TextView plancheAlertTextView = (TextView) plancheView.findViewById(R.id.plancheAlertTextView);
                plancheAlertTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                // When an e-photo board is present, every other row shows the order type's photo
                // board description as a notice.
                if (plancheePhotoImage != null && !plancheTmp.getImage().equals(plancheePhotoImage)) {
                    plancheAlertTextView.setVisibility(View.VISIBLE);
                    plancheAlertTextView.setText(activity.currentCommande.getType().getPhotoBoardDescription());
                }

                final TextView numTextView = (TextView) plancheView.findViewById(R.id.numTextView);
                numTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                numTextView.setText("" + plancheTmp.getQuantity());
                arrayOfPlanchesQuantityTextView.add(numTextView);

                View moinsNumView = plancheView.findViewById(R.id.moinsNumView);
                View plusNumView = plancheView.findViewById(R.id.plusNumView);

                moinsNumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decrements and clamps at 0, so repeated taps never go negative. Reaching
                        // 0 unselects the board and clears its highlight.
                        plancheTmp.setQuantity(plancheTmp.getQuantity() - 1);
                        if (plancheTmp.getQuantity() < 0)
                            plancheTmp.setQuantity(0);

                        if (plancheTmp.getQuantity() == 0) {
                            plancheTmp.setSelected(false);
                            plancheBackgroundLayout.setBackgroundResource(0);
                        }
                        // The payment button is hidden on every minus tap, even when the quantity
                        // is still above zero.
                        paiementButton.setVisibility(View.GONE);
                        numTextView.setText("" + plancheTmp.getQuantity());
                    }
                });

                plusNumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Records on the order which board it will use, by its flux key ("board"
                        // or "boardEphoto"), before the quantities change.
                        activity.currentCommande.setParamPlancheFlux(plancheTmp.getParamFlux());

                        plancheTmp.setQuantity(plancheTmp.getQuantity() + 1);

                        // Caps the quantity at 1. A second plus on a board already at 1 gives 2,
                        // which resets every model to 0 and unselected and then sets this board
                        // back to 1.
                        if (plancheTmp.getQuantity() > 1) {
                            for (SIPlanche plancheTmp2 : arrayOfPlanches) {
                                plancheTmp2.setQuantity(0);
                                plancheTmp2.setSelected(false);
                            }
                            plancheTmp.setQuantity(1);
                        }

                        // The quantity is positive here whenever it started non-negative. So every
                        // label and highlight is cleared before this row's are set again below.
                        if (plancheTmp.getQuantity() > 0) {
                            for (TextView quantityTextView : arrayOfPlanchesQuantityTextView) {
                                quantityTextView.setText("0");
                            }
                            for (RelativeLayout planchesLayout : arrayOfPlanchesLayout) {
                                planchesLayout.setBackgroundResource(0);
                            }
                        }

                        paiementButton.setVisibility(View.VISIBLE);
                        plancheTmp.setSelected(true);
                        plancheBackgroundLayout.setBackgroundResource(R.drawable.background_search_on_layout);
                        numTextView.setText("" + plancheTmp.getQuantity());
                    }
                });

                // Tapping the image toggles selection. A selected board is cleared and the payment
                // button is hidden. An unselected board first has every model, label and highlight
                // reset, then becomes the only selected model with quantity 1.
                plancheImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.currentCommande.setParamPlancheFlux(plancheTmp.getParamFlux());

                        if (plancheTmp.isSelected()) {

                            plancheTmp.setSelected(false);
                            numTextView.setText("0");
                            plancheTmp.setQuantity(0);
                            plancheBackgroundLayout.setBackgroundResource(0);
                            paiementButton.setVisibility(View.GONE);

                        } else {

                            for (SIPlanche plancheTmp2 : arrayOfPlanches) {
                                plancheTmp2.setQuantity(0);
                                plancheTmp2.setSelected(false);
                            }
                            for (TextView quantityTextView : arrayOfPlanchesQuantityTextView) {
                                quantityTextView.setText("0");
                            }
                            for (RelativeLayout planchesLayout : arrayOfPlanchesLayout) {
                                planchesLayout.setBackgroundResource(0);
                            }

                            plancheTmp.setSelected(true);
                            plancheTmp.setQuantity(1);
                            numTextView.setText("1");
                            paiementButton.setVisibility(View.VISIBLE);
                            plancheBackgroundLayout.setBackgroundResource(R.drawable.background_search_on_layout);
                        }
                    }
                });

                planchesLayout.addView(plancheView);
            }

            // Skip declines the postal option and goes to the order summary. The click does
            // nothing when no optional offer with send_by_post_needed is found.
            final Button skipButton = (Button) getView().findViewById(R.id.skipButton);
            skipButton.setTypeface(SIFonts.getGeoramaBold(activity));

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    JSONArray optionalOffers = null;
                    try {
                        optionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                    } catch (JSONException e) {
                    }

                    if (optionalOffers != null && optionalOffers.length() > 0) {
                        JSONObject offerToShow = null;

                        for (int i = 0; i < optionalOffers.length(); i++) {

                            JSONObject optionalOffer = null;
                            try {
                                optionalOffer = (JSONObject) optionalOffers.get(i);
                            } catch (JSONException e) {
                            }
                            JSONObject product = null;
                            try {
                                product = optionalOffer.getJSONObject("product");
                            } catch (JSONException e) {
                            }

                            if (product != null) {
                                try {
                                    if (product.getBoolean("send_by_post_needed") == true) {
                                        offerToShow = optionalOffer;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }

                        if (offerToShow != null) {

                            ArrayList<JSONObject> selectedOffers = new ArrayList<>();
                            selectedOffers.add(offerToShow);

                            Bundle choixBundle = new Bundle();

                            // purpose falls back to an empty object, whose getBoolean throws, so
                            // adressNeeded stays false when the type has no purpose.
                            JSONObject purpose = new JSONObject();
                            try {
                                purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                            } catch (JSONException e) {
                            }
                            try {
                                purpose.getBoolean("signature_needed");
                            } catch (JSONException e) {
                            }

                            boolean adressNeeded = false;

                            try {
                                if (purpose.getBoolean("send_by_post_needed") == true) {
                                    adressNeeded = true;
                                }
                            } catch (JSONException e) {
                            }

                            // When the purpose does not need a postal address, the declined postal
                            // offer is recorded for analytics; for example, offer id 12 adds
                            // "option_12" = "non".
                            if (!adressNeeded && selectedOffers.size() > 0) {
                                for (JSONObject offer : selectedOffers) {

                                    JSONObject product = null;
                                    try {
                                        product = offer.getJSONObject("product");
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        if (product != null && product.getBoolean("send_by_post_needed") == true) {
                                            choixBundle.putString("option_" + offer.getInt("id"), "non");
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }

                            // Removes the first additional offer whose product needs posting. The
                            // break ends the for-each right after the removal, so the changed list
                            // is not iterated further. Offers without a product throw and are
                            // skipped.
                            if (activity.currentCommande.getAdditionalOffers() != null) {
                                for (JSONObject offer : activity.currentCommande.getAdditionalOffers()) {

                                    try {
                                        if (offer.getJSONObject("product").getBoolean("send_by_post_needed") == true) {
                                            activity.currentCommande.getAdditionalOffers().remove(offer);
                                            break;
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }

                            activity.mFirebaseAnalytics.logEvent("choix_poste", choixBundle);

                            // The address need follows the purpose alone here, because the postal
                            // offer was declined.
                            activity.currentCommande.setAdressNeeded(adressNeeded);
                            SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
                            activity.pushFragment(recapCommandeFragment, true);

                        }
                    }
                }
            });

            paiementButton.setTypeface(SIFonts.getGeoramaBold(activity));
            // The label is the localized continue text plus the price found above, such as "...
            // 4.50 €". When no price was found, it ends with a trailing space.
            paiementButton.setText(getString(R.string.Continuer_paiement)+" "+priceStr);


            // Payment adds the postal offer to the order and opens the postal address screen. Like
            // skip, the click does nothing when no postal offer is found.
            paiementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    JSONArray optionalOffers = null;
                    try {
                        optionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                    } catch (JSONException e) {
                    }

                    if (optionalOffers != null && optionalOffers.length() > 0) {
                        JSONObject offerToShow = null;

                        for (int i = 0; i < optionalOffers.length(); i++) {

                            JSONObject optionalOffer = null;
                            try {
                                optionalOffer = (JSONObject) optionalOffers.get(i);
                            } catch (JSONException e) {
                            }
                            JSONObject product = null;
                            try {
                                product = optionalOffer.getJSONObject("product");
                            } catch (JSONException e) {
                            }

                            if (product != null) {
                                try {
                                    if (product.getBoolean("send_by_post_needed") == true) {
                                        offerToShow = optionalOffer;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }

                        if (offerToShow != null) {
                            // Starts from the order's additional offers when there are any and
                            // adds the postal offer unless contains() already finds it. The list
                            // is then stored back on the order.
                            ArrayList<JSONObject> selectedOffers = new ArrayList<>();

                            if (activity.currentCommande.getAdditionalOffers() != null)
                                selectedOffers = activity.currentCommande.getAdditionalOffers();

                            if (!selectedOffers.contains(offerToShow))
                                selectedOffers.add(offerToShow);
                            activity.currentCommande.setAdditionalOffers(selectedOffers);

                            Bundle choixBundle = new Bundle();

                            JSONObject purpose = new JSONObject();
                            try {
                                purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                            } catch (JSONException e) {
                            }

                            boolean purposeSignatureNeeded = false;
                            try {
                                purposeSignatureNeeded = purpose.getBoolean("signature_needed");
                            } catch (JSONException e) {
                            }
                            if (!purposeSignatureNeeded && selectedOffers.size() > 0) {
                                for (JSONObject offer : selectedOffers) {

                                    JSONObject product = null;
                                    try {
                                        product = offer.getJSONObject("product");
                                    } catch (JSONException e) {
                                    }

                                    if (product != null) {
                                        try {
                                            product.getBoolean("signature_needed");
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            }

                            boolean purposeSendByPostNeeded = false;
                            try {
                                purposeSendByPostNeeded = purpose.getBoolean("send_by_post_needed");
                            } catch (JSONException e) {
                            }
                            if (!purposeSendByPostNeeded && selectedOffers.size() > 0) {
                                for (JSONObject offer : selectedOffers) {

                                    JSONObject product = null;
                                    try {
                                        product = offer.getJSONObject("product");
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        if (product != null && product.getBoolean("send_by_post_needed") == true) {
                                            choixBundle.putString("option_" + offer.getInt("id"), "oui");
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }

                            // Once print by post is chosen, an address is always required,
                            // whatever the purpose says.
                            boolean adressNeeded = true;
                            Bundle choixBundleBis = new Bundle();

                            activity.mFirebaseAnalytics.logEvent("confirm_print", choixBundleBis);

                            activity.currentCommande.setAdressNeeded(adressNeeded);
                            SIDonneesPostalesFragment donneesPostalesFragment = new SIDonneesPostalesFragment();
                            activity.pushFragment(donneesPostalesFragment, true);

                        }
                    }
                }
            });
        }
    }
}
