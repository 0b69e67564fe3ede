/*
 * Shows the print-sheet choice step of an order and lets the user pick at most one sheet before
 * continuing. initView shows a waiting animation and starts two background tasks at once:
 * GetPlanches fetches the rendered sheets and builds the selectable rows, and GetFileWithUid
 * downloads the order's image and stores it on the order. Both tasks and every click handler read
 * and write the shared activity.currentCommande, which carries the chosen sheet, the optional
 * postal offer and the address flag to the next screen. The payment button continues to the postal
 * details screen, and the skip button goes straight to the order recap.
 */
package com.cytabex.fragments.chooseorder.free;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPlanFreeChoosePrintFragment extends Fragment
{
    /**
     * Set in onAttach by casting the context, so this fragment can only be attached to an
     * SIMainActivity; any other host throws ClassCastException.
     */
    private SIMainActivity activity;
    private ScrollView mainScrollView;
    /**
     * Decoded from the "board" entry of the sheets response; it backs the classic row and is the
     * sheet set on the order when no ephoto sheet comes back.
     */
    private Bitmap plancheImage;
    private Bitmap plancheAddImage;
    /**
     * Decoded from "boardEphoto"; when non-null it puts an extra row first and replaces the
     * classic sheet as the order's sheet.
     */
    private Bitmap plancheePhotoImage;
    private WebView waitWebView;
    /**
     * Counts "in_progress" retries; it lives on the fragment, not on a task, so the count carries
     * over from one GetPlanches instance to the next.
     */
    private int nbTentative = 0;
    /**
     * Rebuilt on each completed GetPlanches pass and read by all row click handlers, which reset
     * every entry's quantity and selection to keep a single choice.
     */
    private ArrayList<SIPlanche> arrayOfPlanches;
    /**
     * Holds only rows that were actually inflated, that is, sheets with a non-null image, so its
     * indices need not match arrayOfPlanches when the classic image failed to decode.
     */
    private ArrayList<RelativeLayout> arrayOfPlanchesLayout;
    private ArrayList<TextView> arrayOfPlanchesQuantityTextView;
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for the whole fragment lifetime; every task and click handler below reaches the
        // order and analytics through it.
        activity = (SIMainActivity)context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_plan_free_choose_print, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // initView calls getView(), so it must run here, after the view exists, and not in
        // onCreateView.
        initView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Log - Firebase
        Bundle bundle = new Bundle();
        // Runs on every resume, so returning to this screen from the back stack logs another
        // screen view.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PlanFreeChoosePrint");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPlanFreeChoosePrintViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Wires the back arrow, sizes the progress bar, shows the waiting animation and then starts
     * both network tasks; neither task waits for the other, so their results may arrive in either
     * order.
     */
    public void initView()
    {
        //Back
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activity.back(true);
            }
        });

        //Progress content layout
        RelativeLayout progressContentLayout = getView().findViewById(R.id.progressContentLayout);
        // Bar width is four sixths of the screen width minus the 40 value, using integer division:
        // with a width of 1080 and 105 returned for 40, 975 / 6 = 162, and 162 * 4 = 648.
        RelativeLayout.LayoutParams progressContentLayoutParams = new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) / 6 * 4, SIUtils.getValueInDP(activity, 2));
        progressContentLayout.setLayoutParams(progressContentLayoutParams);

        //MainScrollView
        mainScrollView = (ScrollView)getView().findViewById(R.id.mainScrollView);

        //Wait webview
        waitWebView = (WebView)getView().findViewById(R.id.waitWebView);
        // The asset base URL lets the relative src "waiting.gif" resolve inside the app's assets
        // folder; the animation stays up until the first sheets response arrives.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center><img height=\"100px\" src=\"waiting.gif\" /></center></body></html>", "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        // Script and plugin settings are set after loadDataWithBaseURL, but the WebView loads
        // asynchronously, so they are still in place when the page is parsed.
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        //Get planches
        new GetPlanches().startTask();

        //Get file with uid
        GetFileWithUid getFileWithUid = new GetFileWithUid();
        // The download uses the resized image uid, while GetPlanches uses the resize-optimized uid
        // of the same order.
        getFileWithUid.imageUid = activity.currentCommande.getImageUidResized();
        getFileWithUid.startTask();
    }

    /**
     * Fetches the generated sheets for the order's image in the background, polls again while the
     * server reports generation in progress, and then builds the sheet rows, the price and the two
     * navigation buttons.
     */
    public class GetPlanches extends SIAsyncTask
    {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Stays 0 when the order type has no integer "id", and the request is still sent with
            // that 0.
            int uid = 0;
            try
            {
                JSONObject type = activity.currentCommande.getType().getContentDict();
                uid = type.getInt("id");
            }
            catch (JSONException e)
            {

            }

            //Get planches photos
            String uidPhoto = activity.currentCommande.getImageUidResizeOptimized();
            // Result is kept in a field because onPostExecute, not doInBackground, reads it to
            // drive the UI.
            resultFlux = SIWebServices.getPlanchesV2Resized(activity, uidPhoto, activity.currentCommande.getUidSignature(), uid, activity.currentCommande.getCountryCodeForPurpose());

            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            // The view is gone if the user left the screen during the request, and every later
            // step looks views up through getView(), so the task stops here.
            if(getView() == null)
            {
                return;
            }

            // The content is shown before the status check; the retry branch below hides it again
            // and brings the animation back.
            mainScrollView.setVisibility(View.VISIBLE);
            waitWebView.setVisibility(View.GONE);

            if(resultFlux != null)
            {
                if(resultFlux.getData() != null)
                {
                    //Status
                    String status = null;
                    try
                    {
                        status = resultFlux.getData().getString("Generation");
                    }
                    catch (JSONException jsonException) { }
                    if(status != null)
                    {
                        //Generation still running: retry later, at most 3 times
                        if (status.equals("in_progress") && nbTentative < 3)
                        {
                            // Trace: responses 1 to 3 with "in_progress" raise the count to 1, 2
                            // and 3 and each schedules a new request; a fourth "in_progress" fails
                            // 3 < 3 and falls through, so the partial data is rendered. At most
                            // four requests are made.
                            nbTentative += 1;

                            mainScrollView.setVisibility(View.GONE);
                            waitWebView.setVisibility(View.VISIBLE);

                            // The Handler is created inside onPostExecute, so the delayed retry
                            // runs on that thread's looper two seconds later; a new task instance
                            // is used because one task runs once.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // If the view is gone by the time this fires, the new task's
                                    // own getView() check stops it before it touches the UI.
                                    new GetPlanches().startTask();
                                }
                            }, 2000);

                            return;
                        }
                    }
                }
            }

            //Get image
            if(resultFlux != null && resultFlux.getData() != null)
            {
                try
                {
                    // A missing "board" or "base64" key throws JSONException, which is swallowed,
                    // leaving plancheImage at its previous value; BitmapFactory returns null for
                    // bytes it cannot decode.
                    String base64 = resultFlux.getData().getJSONObject("board").getString("base64");
                    byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                    plancheImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                }
                catch (JSONException jsonException) { }

                try
                {
                    String base64 = resultFlux.getData().getJSONObject("boardAdd").getString("base64");
                    if(base64 != null)
                    {
                        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                        plancheAddImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                }
                catch (JSONException jsonException) { }

                try
                {
                    // Same pattern as the classic sheet; the ephoto entry is optional, so a
                    // missing key simply leaves plancheePhotoImage null and no ephoto row is
                    // shown.
                    String base64 = resultFlux.getData().getJSONObject("boardEphoto").getString("base64");
                    if(base64 != null)
                    {
                        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                        plancheePhotoImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                }
                catch (JSONException jsonException) { }
            }

            TextView titleTextView = getView().findViewById(R.id.titleTextView);
            titleTextView.setTypeface(SIFonts.getGeoramaBold(activity));

            //Button paiement
            Button paiementButton = (Button)getView().findViewById(R.id.paiementButton);

            //Planches
            arrayOfPlanches = new ArrayList();

            //Let's check if we need to show ephoto
            if(plancheePhotoImage != null)
            {
                // Added before the classic sheet so the ephoto row is inflated at the top of the
                // list.
                SIPlanche ephoto = new SIPlanche();
                ephoto.setImage(plancheePhotoImage);
                ephoto.setParamFlux("boardEphoto");
                arrayOfPlanches.add(ephoto);

                //La planche à imprimer sera obligatoirement celle ephoto
                activity.currentCommande.setPlanche(plancheePhotoImage);
            }
            else
            {
                //La planche à imprimer sera obligatoirement celle classique
                activity.currentCommande.setPlanche(plancheImage);
            }
            // The classic entry is always added to the list, even with a null image; the row loop
            // below skips it in that case.
            SIPlanche plancheClassic = new SIPlanche();
            plancheClassic .setImage(plancheImage);
            plancheClassic .setParamFlux("board");
            arrayOfPlanches.add(plancheClassic);

            //Prices
            TextView price1TextView = getView().findViewById(R.id.price1TextView);
            price1TextView.setTypeface(SIFonts.getGeoramaBold(activity));
            TextView price2TextView = getView().findViewById(R.id.price2TextView);
            price2TextView.setTypeface(SIFonts.getGeoramaBold(activity));
            // Stays empty when no postal offer is found; the payment button label then ends with
            // just a trailing space.
            String price = "";

            JSONArray optional_offers = null;
            try
            {
                optional_offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
            }
            catch (JSONException jsonException) { }

            // Picks the last offer whose product has send_by_post_needed true: for offers A
            // (false), B (true) and C (true), optional_offer ends up as C. Offers without a
            // product or without that flag are passed over.
            if(optional_offers != null && optional_offers.length() > 0)
            {
                JSONObject optional_offer = null;
                for(int i = 0; i < optional_offers.length(); i++)
                {
                    JSONObject o = null;
                    try
                    {
                        o = (JSONObject) optional_offers.get(i);
                    }
                    catch (JSONException jsonException) { }

                    JSONObject product = null;
                    try
                    {
                        product = o.getJSONObject("product");
                    }
                    catch (JSONException jsonException) { }

                    if(product != null)
                    {
                        boolean send_by_post_needed = false;
                        try
                        {
                            send_by_post_needed = product.getBoolean("send_by_post_needed");
                            if(send_by_post_needed == true)
                            {
                                optional_offer = o;
                            }
                        }
                        catch (JSONException e) { }
                    }
                }
                if(optional_offer != null)
                {
                    try
                    {
                        // String.format with no locale uses the device default, so an amount of
                        // 4.9 is shown as "4.90" or "4,90" depending on the locale, then a space
                        // and the currency symbol.
                        price += String.format("%.2f", optional_offer.getDouble("amount_in_local_currency"));
                        price += " ";
                        price += optional_offer.getString("local_currency_symbol");
                    }
                    catch (JSONException e) { }

                    // price1TextView is left with its layout text when no postal offer exists;
                    // price2TextView gets a font but no text here.
                    price1TextView.setText(price);
                }
            }

            //Checks
            TextView checkGreen1TextView = getView().findViewById(R.id.checkGreen1TextView);
            checkGreen1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            TextView checkGreen2TextView = getView().findViewById(R.id.checkGreen2TextView);
            checkGreen2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            TextView checkGreen3TextView = getView().findViewById(R.id.checkGreen3TextView);
            checkGreen3TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            //Insert rows
            LinearLayout planchesLayout = (LinearLayout)getView().findViewById(R.id.planchesLayout);
            // Fresh lists on each pass, so the reset loops in the handlers only touch rows built
            // in this pass.
            arrayOfPlanchesLayout = new ArrayList();
            arrayOfPlanchesQuantityTextView= new ArrayList();
            for(SIPlanche planche : arrayOfPlanches)
            {
                final SIPlanche plancheTmp = planche;

                // A sheet whose image is null gets no row, so nothing can select it.
                if(planche.getImage() == null)
                {
                    continue;
                }

                // Inflating with a null parent means the row root's layout_ attributes are not
                // applied when the row is added to planchesLayout.
                View planche_row = activity.getLayoutInflater().inflate(R.layout.row_planche, null);

                ImageView plancheImageView = (ImageView)planche_row.findViewById(R.id.plancheImageView);
                plancheImageView.setImageBitmap(planche.getImage());

                final RelativeLayout plancheBackgroundLayout = (RelativeLayout)planche_row.findViewById(R.id.plancheBackgroundLayout);
                arrayOfPlanchesLayout.add(plancheBackgroundLayout);

                final TextView numTextView = (TextView)planche_row.findViewById(R.id.numTextView);
                numTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                numTextView.setText(""+planche.getQuantity());
                arrayOfPlanchesQuantityTextView.add(numTextView);

                View moinsNumView = planche_row.findViewById(R.id.moinsNumView);
                View plusNumView = planche_row.findViewById(R.id.plusNumView);

                // Minus never goes below 0: at 1 a tap gives 0 and deselects the row; at 0 the tap
                // gives -1, which is clamped back to 0.
                moinsNumView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        plancheTmp.setQuantity(plancheTmp.getQuantity() - 1);
                        if(plancheTmp.getQuantity() < 0)
                        {
                            plancheTmp.setQuantity(0);
                        }
                        //S'il n'y a plus de quantité, on désactive le background visuellement
                        if(plancheTmp.getQuantity() == 0)
                        {
                            plancheTmp.setSelected(false);
                            plancheBackgroundLayout.setBackgroundResource(0);
                        }
                        numTextView.setText(""+plancheTmp.getQuantity());
                        // Hidden on any minus tap, even if the count is still above zero; only a
                        // plus tap or an image tap shows the button again.
                        paiementButton.setVisibility(View.GONE);
                    }
                });

                // Plus tap selects this sheet and records its flux key on the order, keeping the
                // displayed count for this row at 1.
                plusNumView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Trace from 1: the count becomes 2, which passes the > 1 test, so all
                        // entries are reset to 0 and unselected and this one goes back to 1. From
                        // 0 the count becomes 1 and the model reset is skipped.
                        plancheTmp.setQuantity(plancheTmp.getQuantity() + 1);

                        //On partage le type choisi par l'utilisateur à l'activité
                        activity.currentCommande.setParamPlancheFlux(plancheTmp.getParamFlux());

                        //Pour chaque planche, on met à zero toutes les quantités pour éviter de pouvoir en choisir deux
                        if(plancheTmp.getQuantity() > 1)
                        {
                            for(SIPlanche planche : arrayOfPlanches)
                            {
                                planche.setQuantity(0);
                                planche.setSelected(false);
                            }
                            plancheTmp.setQuantity(1);
                        }
                        // For any positive count, every row's displayed counter and highlight is
                        // cleared before this row is highlighted again, so only one row looks
                        // selected.
                        if(plancheTmp.getQuantity() > 0)
                        {
                            for(TextView textView : arrayOfPlanchesQuantityTextView)
                            {
                                textView.setText("0");
                            }
                            for(RelativeLayout relativeLayout : arrayOfPlanchesLayout)
                            {
                                relativeLayout.setBackgroundResource(0);
                            }
                        }

                        // Selection and highlight are set after the reset loops; in the other
                        // order the loops would wipe this row's state too.
                        plancheTmp.setSelected(true);
                        plancheBackgroundLayout.setBackgroundResource(R.drawable.background_search_on_layout);
                        paiementButton.setVisibility(View.VISIBLE);

                        numTextView.setText(""+plancheTmp.getQuantity());
                    }
                });


                // Tapping the image toggles the row: a selected row is cleared to 0 and hides the
                // payment button; otherwise every sheet is reset and this one becomes the single
                // selection with quantity 1.
                plancheImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The flux key is recorded even when the tap deselects the row, so the
                        // order keeps the last tapped sheet's key.
                        activity.currentCommande.setParamPlancheFlux(plancheTmp.getParamFlux());

                        if(plancheTmp.isSelected() == true)
                        {
                            plancheTmp.setSelected(false);
                            numTextView.setText("0");
                            plancheTmp.setQuantity(0);
                            plancheBackgroundLayout.setBackgroundResource(0);
                            paiementButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            //On met toutes les quantités à zéro
                            for(SIPlanche planche : arrayOfPlanches)
                            {
                                planche.setQuantity(0);
                                planche.setSelected(false);
                            }
                            //On remet les quantités affichées et le background à zéro
                            for(TextView textView : arrayOfPlanchesQuantityTextView)
                            {
                                textView.setText("0");
                            }
                            for(RelativeLayout relativeLayout : arrayOfPlanchesLayout)
                            {
                                relativeLayout.setBackgroundResource(0);
                            }

                            plancheTmp.setSelected(true);
                            plancheTmp.setQuantity(1);
                            numTextView.setText("1");
                            paiementButton.setVisibility(View.VISIBLE);

                            plancheBackgroundLayout.setBackgroundResource(R.drawable.background_search_on_layout);
                        }
                    }
                });

                // Rows are appended, so their order on screen follows arrayOfPlanches: ephoto
                // first when present, then classic.
                planchesLayout.addView(planche_row);
            }
            //Skip button
            Button skipButton = (Button)getView().findViewById(R.id.skipButton);
            skipButton.setTypeface(SIFonts.getGeoramaBold(activity));
            // Skip continues without the postal offer, but only when the order type lists an offer
            // whose product needs sending by post; without one, the tap does nothing.
            skipButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    JSONArray optional_offers = null;
                    try
                    {
                        optional_offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                    }
                    catch (JSONException jsonException) { }

                    // Same selection as the price lookup: the last offer whose product has
                    // send_by_post_needed true wins.
                    if(optional_offers != null && optional_offers.length() > 0)
                    {
                        JSONObject optional_offer = null;
                        for(int i = 0; i < optional_offers.length(); i++)
                        {
                            //ADDITIONAL OFFERS - LOGS
                            JSONObject o = null;
                            try
                            {
                                o = (JSONObject) optional_offers.get(i);
                            }
                            catch (JSONException jsonException) { }

                            JSONObject product = null;
                            try
                            {
                                product = o.getJSONObject("product");
                            }
                            catch (JSONException jsonException) { }

                            if(product != null)
                            {
                                boolean send_by_post_needed = false;
                                try
                                {
                                    send_by_post_needed = product.getBoolean("send_by_post_needed");
                                    if(send_by_post_needed == true)
                                    {
                                        optional_offer = o;
                                    }
                                }
                                catch (JSONException e) { }
                            }
                        }
                        if(optional_offer != null)
                        {
                            ArrayList<JSONObject> additionalOffers = new ArrayList<>();
                            additionalOffers.add(optional_offer);

                            //LOG
                            Bundle bundle = new Bundle();
                            // Stays false when the type has no "purpose" object or the flag is
                            // missing, because the empty JSONObject created first throws on every
                            // getBoolean.
                            boolean isPostal = false;
                            JSONObject purpose = new JSONObject();
                            try
                            {
                                purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                            }
                            catch (JSONException e) { }
                            try
                            {
                                purpose.getBoolean("signature_needed");
                            }
                            catch (JSONException e)
                            {

                            }
                            // isPostal here comes from the purpose, not from the offer; it both
                            // gates the option logging below and becomes the order's address flag.
                            try
                            {
                                boolean send_by_post_needed = purpose.getBoolean("send_by_post_needed");
                                if(send_by_post_needed == true)
                                {
                                    isPostal = true;
                                }
                            }
                            catch (JSONException e) { }

                            //Options are only logged when the purpose itself is not postal
                            if(!isPostal && additionalOffers.size() > 0)
                            {
                                for(JSONObject add : additionalOffers)
                                {
                                    JSONObject productDict = null;
                                    try
                                    {
                                        productDict = add.getJSONObject("product");
                                    }
                                    catch (JSONException jsonException) { }

                                    try
                                    {
                                        if(productDict != null)
                                        {
                                            boolean ec = productDict.getBoolean("send_by_post_needed");
                                            if(ec == true)
                                            {
                                                String id = add.getInt("id") + "";
                                                bundle.putString("option_" + id, "non");
                                            }
                                        }
                                    }
                                    catch (JSONException jsonException) { }
                                }
                            }

                            //Avoid the add offer
                            activity.currentCommande.setAdditionalOffers(new ArrayList<JSONObject>());

                            // The event carries one "option_<id>" = "non" entry for each postal
                            // offer in the list, but only when the purpose is not postal;
                            // otherwise the bundle is empty.
                            activity.mFirebaseAnalytics.logEvent("choix_poste", bundle);

                            //PUSH
                            activity.currentCommande.setAdressNeeded(isPostal);
                            // The address flag follows the purpose, so a postal purpose still asks
                            // for an address on the recap path even though the postal offer was
                            // dropped.
                            SIRecapCommandeFragment recapCommandeViewController = new SIRecapCommandeFragment();
                            activity.pushFragment(recapCommandeViewController, true);
                        }
                    }
                }
            });

            paiementButton.setTypeface(SIFonts.getGeoramaBold(activity));
            // The label is built once, when the rows are built, from the price worked out above.
            paiementButton.setText(getString(R.string.Continuer_paiement) + " " + price);

            //Paiement
            paiementButton.setOnClickListener(new View.OnClickListener()
            {
                // Payment attaches the postal offer to the order and always flags the address as
                // needed before opening the postal details screen; the sheet itself is already set
                // on the order.
                @Override
                public void onClick(View v)
                {
                    JSONArray optional_offers = null;
                    try
                    {
                        optional_offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                    }
                    catch (JSONException jsonException) { }

                    if(optional_offers != null && optional_offers.length() > 0)
                    {
                        JSONObject optional_offer = null;
                        for(int i = 0; i < optional_offers.length(); i++)
                        {
                            //ADDITIONAL OFFERS - LOGS
                            JSONObject o = null;
                            try
                            {
                                o = (JSONObject) optional_offers.get(i);
                            }
                            catch (JSONException jsonException) { }

                            JSONObject product = null;
                            try
                            {
                                product = o.getJSONObject("product");
                            }
                            catch (JSONException jsonException) { }

                            if(product != null)
                            {
                                boolean send_by_post_needed = false;
                                try
                                {
                                    send_by_post_needed = product.getBoolean("send_by_post_needed");
                                    if(send_by_post_needed == true)
                                    {
                                        optional_offer = o;
                                    }
                                }
                                catch (JSONException e) { }
                            }
                        }
                        // Without a matching postal offer this tap does nothing: no offer is
                        // attached and no screen is pushed.
                        if(optional_offer != null)
                        {
                            ArrayList<JSONObject> additionalOffers = new ArrayList<>();
                            additionalOffers.add(optional_offer);
                            // Replaces any offers already on the order with a one-entry list,
                            // where skip sets an empty list.
                            activity.currentCommande.setAdditionalOffers(additionalOffers);

                            //LOG
                            Bundle bundle = new Bundle();
                            JSONObject purpose = new JSONObject();
                            try
                            {
                                purpose = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
                            }
                            catch (JSONException e) { }
                            boolean signature_needed = false;
                            try
                            {
                                signature_needed = purpose.getBoolean("signature_needed");
                            }
                            catch (JSONException e) { }
                            boolean send_by_post_needed = false;
                            try
                            {
                                send_by_post_needed = purpose.getBoolean("send_by_post_needed");
                            }
                            catch (JSONException e) { }

                            if(additionalOffers.size() > 0)
                            {
                                for(JSONObject add : additionalOffers)
                                {
                                    JSONObject productDict = null;
                                    try
                                    {
                                        productDict = add.getJSONObject("product");
                                    }
                                    catch (JSONException jsonException) { }

                                    try
                                    {
                                        if(!signature_needed && productDict != null)
                                        {
                                            productDict.getBoolean("signature_needed");
                                        }
                                    }
                                    catch (JSONException jsonException)
                                    {

                                    }

                                    try
                                    {
                                        if (!send_by_post_needed && productDict != null)
                                        {
                                            boolean ec = productDict.getBoolean("send_by_post_needed");
                                            if (ec == true)
                                            {
                                                String id = add.getInt("id") + "";
                                                bundle.putString("option_" + id, "oui");
                                            }
                                        }
                                    }
                                    catch (JSONException jsonException) { }
                                }
                            }

                            // The "confirm_print" event is sent with this fresh, empty bundle.
                            Bundle bundle2 = new Bundle();
                            activity.mFirebaseAnalytics.logEvent("confirm_print", bundle2);

                            //PUSH
                            activity.currentCommande.setAdressNeeded(true);
                            // Pushed on top of this fragment with the same flag the recap push
                            // uses.
                            SIDonneesPostalesFragment donneesPostalesViewController = new SIDonneesPostalesFragment();
                            activity.pushFragment(donneesPostalesViewController, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Downloads the order's image by uid in the background and, on success, stores the decoded
     * bitmap on the order; the UI never waits on it.
     */
    public class GetFileWithUid extends SIAsyncTask
    {
        /**
         * Must be set before startTask; initView fills it from the order's resized image uid.
         */
        public String imageUid;
        public InputStream inputStream;
        /**
         * Set only when the web service returns no stream; it is never reset, so each download
         * needs a new instance.
         */
        public boolean error;
        public Bitmap bitmapToSave;

        @Override
        protected Void doInBackground(Void... voids)
        {
            //Recup de l'image avec l'id
            inputStream = SIWebServices.getFileAnonymously(activity, imageUid);
            if(inputStream != null)
            {
                // BitmapFactory.decodeStream returns null for data it cannot decode, and error
                // stays false in that case.
                bitmapToSave = BitmapFactory.decodeStream(inputStream);
            }
            else
            {
                error = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            // Runs after doInBackground, so bitmapToSave and error are already set; a null bitmap
            // from a failed decode is stored as is.
            if(!error)
            {
                //Save image
                activity.currentCommande.setImageRecadree(bitmapToSave);
            }
        }
    }
}
