/*
 * Lets the user pick a basic plan (1) or a best-choice plan (2), then prepares the order in the
 * host activity and moves on to the next screen. initView shows the price of the first optional
 * offer whose product needs verification and wires the two choice cards, the continue button and
 * the detail bottom sheet. nextAction writes the choice and at most one additional offer into
 * activity.currentCommande, then starts GetFileWithUid. Its onPostExecute either pushes the print
 * screen, when an optional offer needs sending by post, or starts GetPlanches. GetPlanches fetches
 * the boards, retrying while generation is in progress, then stores one board on the order and
 * pushes the recap screen.
 */
package com.cytabex.fragments.chooseorder.paidorfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.recapcommande.SIRecapCommandeFragment;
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

public class SIPlanPaidFreeChooseFragment extends Fragment {

    /**
     * Set in onAttach, so the host must be an SIMainActivity. Every later step reads and writes
     * the shared order through its currentCommande.
     */
    private SIMainActivity activity;

    private ScrollView mainScrollView;

    /**
     * 0 means nothing picked yet, 1 the basic plan and 2 the best choice. nextAction does nothing
     * while it is 0, and GetPlanches uses it to choose the resized or the detoured request.
     */
    public int typeSelected;

    /**
     * Stops a second detail bottom sheet from opening while one is shown. The sheet's listener
     * callbacks clear it.
     */
    private boolean planPaidBottomOpen;

    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";

    /**
     * Decoded from the latest GetPlanches response and set back to null at the start of each
     * response, so boards from an earlier response are never reused.
     */
    private Bitmap plancheImage;
    private Bitmap plancheAddImage;

    /**
     * When present, this board is stored on the order in place of the main board.
     */
    private Bitmap plancheePhotoImage;

    /**
     * Counts GetPlanches retries while generation is in progress. It is only incremented here, so
     * the limit of three covers all runs of this fragment instance.
     */
    private int nbTentative = 0;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // A host that is not an SIMainActivity throws ClassCastException here.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plan_paid_free_choose, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PlanPaidFreeChoose");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPlanPaidFreeChooseViewController");
        // Relies on activity having been set in onAttach, which runs before onResume.
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void initView()
    {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        RelativeLayout progressContentLayout = getView().findViewById(R.id.progressContentLayout);
        // The bar is four sixths of the screen width minus 40dp, and 2dp tall. Integer division
        // runs before the multiplication: with a 1000px screen and 40dp = 100px, (1000 - 100) / 6
        // * 4 = 150 * 4 = 600px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) / 6 * 4, SIUtils.getValueInDP(activity, 2));
        progressContentLayout.setLayoutParams(layoutParams);

        mainScrollView = getView().findViewById(R.id.mainScrollView);

        TextView titleTextView = getView().findViewById(R.id.titleTextView);
        titleTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        TextView basicTextView = getView().findViewById(R.id.basicTextView);
        basicTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        TextView bestChoiceTextView = getView().findViewById(R.id.bestChoiceTextView);
        bestChoiceTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        TextView paidTextView = getView().findViewById(R.id.paidTextView);
        paidTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        // If the order type has no optional_offers array, the exception is swallowed, the array
        // stays null and the price shown falls back to 0.
        JSONArray optionnalArray = null;

        try {
            optionnalArray = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        } catch (JSONException e) {

        }

        double priceDouble = 0;
        String priceString = "";

        if (optionnalArray != null)
        {
            // Finds the first offer whose product has verification_needed set to true, and the
            // break stops the scan there. An entry without a product or without that flag throws
            // inside its try and is skipped.
            for (int i = 0; i < optionnalArray.length(); i++)
            {
                JSONObject optionnalObject =  null;

                try {
                    optionnalObject = (JSONObject) optionnalArray.get(i);
                } catch (JSONException e) {

                }

                if (optionnalObject != null)
                {

                    JSONObject productObject =  null;

                    try {
                        productObject = optionnalObject.getJSONObject("product");
                    } catch (JSONException e) {

                    }

                    if (productObject != null)
                    {
                        try {
                            if (productObject.getBoolean("verification_needed")) {

                                try {
                                    // The amount is read before the symbol. If only the symbol is
                                    // missing, the amount is kept, the symbol stays empty and the
                                    // loop still stops.
                                    priceDouble = optionnalObject.getDouble("amount_in_local_currency");
                                    priceString = optionnalObject.getString("local_currency_symbol");
                                } catch (JSONException e) {

                                }

                                break;
                            }
                        } catch (JSONException e) {

                        }
                    }

                }
            }
        }

        // For example, 4.9 and "€" give "4.90 €", and no match gives "0.00 " followed by an empty
        // symbol. The default locale formats the number, so the decimal separator may be a comma.
        priceString = String.format("%.2f", priceDouble) + " " + priceString;
        paidTextView.setText(priceString);

        RelativeLayout bestChoiceLayout = getView().findViewById(R.id.bestChoiceLayout);
        RelativeLayout basicLayout = getView().findViewById(R.id.basicLayout);
        Button continuerButton = getView().findViewById(R.id.continuerButton);
        // Each card sets typeSelected, highlights itself, dims the other card and styles the
        // continue button as active. Nothing here restyles the button as inactive again.
        bestChoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSelected = 2;
                bestChoiceLayout.setBackgroundResource(R.drawable.background_paid_free_on);
                basicLayout.setBackgroundResource(R.drawable.background_paid_free);

                continuerButton.setBackgroundResource(R.drawable.border_button_v2);
                continuerButton.setTextColor(Color.WHITE);
            }
        });

        basicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSelected = 1;
                basicLayout.setBackgroundResource(R.drawable.background_paid_free_on);
                bestChoiceLayout.setBackgroundResource(R.drawable.background_paid_free);

                continuerButton.setBackgroundResource(R.drawable.border_button_v2);
                continuerButton.setTextColor(Color.WHITE);
            }
        });

        TextView titleInclusTextView =  getView().findViewById(R.id.inclusTextView);
        titleInclusTextView.setTypeface(SIFonts.getGeoramaMedium(activity));

        TextView option1TextView =  getView().findViewById(R.id.option1TextView);
        option1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView option2TextView =  getView().findViewById(R.id.option2TextView);
        option2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView option3TextView =  getView().findViewById(R.id.option3TextView);
        option3TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView option4TextView =  getView().findViewById(R.id.option4TextView);
        option4TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView voirToutTextView =  getView().findViewById(R.id.voirToutTextView);
        voirToutTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        voirToutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores taps while a sheet opened from here is still showing.
                if (planPaidBottomOpen)
                    return;

                planPaidBottomOpen = true;

                SIPlanPaidFreeChooseDetailFragment planPaidFreeChooseDetailFragment = new SIPlanPaidFreeChooseDetailFragment();
                planPaidFreeChooseDetailFragment.show(activity.getSupportFragmentManager(), planPaidFreeChooseDetailFragment.getTag());
                // The listener is attached after show() and only fires later, from the sheet's
                // close or continue actions.
                planPaidFreeChooseDetailFragment.setPlanPaidFreeChooseDetailFragmentListener(new SIPlanPaidFreeChooseDetailFragment.SIPlanPaidFreeChooseDetailFragmentListener() {
                    @Override
                    public void closeBottomSheet(SIPlanPaidFreeChooseDetailFragment fragment) {
                        planPaidBottomOpen = false;
                    }

                    @Override
                    public void continuerActionBottomSheet(SIPlanPaidFreeChooseDetailFragment fragment) {
                        planPaidBottomOpen = false;
                        nextAction();
                    }
                });
            }
        });

        continuerButton.setTypeface(SIFonts.getGeoramaBold(activity));
        continuerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextAction();
            }
        });

    }

    public void nextAction()
    {

        if (typeSelected == 0)
            return;

        // Starts from an empty list on every call, so choosing the basic plan after the best
        // choice leaves no extra offer on the order.
        activity.currentCommande.setAdditionalOffers(new ArrayList<JSONObject>());

        if (typeSelected == 2)
        {

            JSONArray optionnalArray = null;

            try {
                optionnalArray = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
            } catch (JSONException e) {

            }

            if ((optionnalArray != null) && (optionnalArray.length() > 0))
            {
                JSONObject choosenOffer = null;

                // Unlike the price loop, this one has no break, so the last matching offer wins. A
                // match needs verification_needed true and send_by_post_needed, signature_needed
                // and ephoto_needed all false. optBoolean treats a missing flag as false.
                for (int i = 0; i < optionnalArray.length(); i++)
                {

                    JSONObject optionnalObject =  null;

                    try {
                        optionnalObject = (JSONObject) optionnalArray.get(i);
                    } catch (JSONException e) {

                    }

                    JSONObject productObject =  null;

                    try {
                        productObject = optionnalObject.getJSONObject("product");
                    } catch (JSONException e) {

                    }

                    if (productObject != null)
                    {

                        if (productObject.optBoolean("verification_needed")) {
                            if (!productObject.optBoolean("send_by_post_needed")) {
                                if (!productObject.optBoolean("signature_needed"))
                                {
                                    if (!productObject.optBoolean("ephoto_needed"))
                                    {
                                        choosenOffer = optionnalObject;
                                    }
                                }
                            }
                        }
                    }
                }

                // If no offer matches, the order keeps the empty list and GetPlanches falls back
                // to the package id of the order type.
                if (choosenOffer != null)
                {
                    ArrayList<JSONObject> newOfferArray = new ArrayList<>();
                    newOfferArray.add(choosenOffer);
                    activity.currentCommande.setAdditionalOffers(newOfferArray);
                }
            }
        }

        activity.currentCommande.setBasicOrBestChoice(typeSelected);

        // Both branches show the loading layer and download an image. Only the uid differs: the
        // detoured image for the best choice and the resized image for the basic plan.
        if (typeSelected == 2) {

            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            GetFileWithUid getFileWithUid = new GetFileWithUid();
            getFileWithUid.imageUid = activity.currentCommande.getImageUidDetoured();
            getFileWithUid.startTask();
        }
        else if (typeSelected == 1)
        {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            GetFileWithUid getFileWithUid = new GetFileWithUid();
            getFileWithUid.imageUid = activity.currentCommande.getImageUidResized();
            getFileWithUid.startTask();
        }
    }

    //
    // GetFileWithUid
    // AsyncTask qui récupère l'image correspondant à imageUid
    //
    public class GetFileWithUid extends SIAsyncTask {

        /**
         * Set before startTask. The other three fields are filled by doInBackground and read in
         * onPostExecute.
         */
        public String imageUid;
        public InputStream inputStream;
        public Bitmap bitmapToSave;
        public boolean error;

        @Override
        protected Void doInBackground(Void... params) {

            // A null stream marks an error, and no bitmap is decoded.
            inputStream = SIWebServices.getFileAnonymously(activity, imageUid);

            if (inputStream != null)
                bitmapToSave = BitmapFactory.decodeStream(inputStream);
            else
                error = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On error the order keeps its previous cropped image, but the flow carries on to the
            // next screen all the same.
            if (!error)
                activity.currentCommande.setImageRecadree(bitmapToSave);

            activity.mainLoadingLayout.setVisibility(View.GONE);

            JSONArray optionnalArray = null;

            try {
                optionnalArray = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
            } catch (JSONException e) {

            }

            // Checks every optional offer of the order type, not only the one stored on the order.
            // A single product with send_by_post_needed true sends the user to the print screen.
            boolean needAddressScreen = false;
            if ((optionnalArray != null) && (optionnalArray.length() > 0))
            {

                for (int i = 0; i < optionnalArray.length(); i++)
                {

                    JSONObject optionnalObject =  null;

                    try {
                        optionnalObject = (JSONObject) optionnalArray.get(i);
                    } catch (JSONException e) {

                    }

                    JSONObject productObject =  null;

                    try {
                        productObject = optionnalObject.getJSONObject("product");
                    } catch (JSONException e) {

                    }

                    if (productObject != null)
                    {
                        try {
                            if (productObject.getBoolean("send_by_post_needed")) {
                                needAddressScreen = true;
                                break;
                            }
                        } catch (JSONException e) {

                        }
                    }
                }

            }

            // The loading layer was hidden just above and is shown again here because GetPlanches
            // starts right away.
            if (needAddressScreen)
            {
                SIPlanPaidFreeChoosePrintFragment planPaidFreeChoosePrintFragment = new SIPlanPaidFreeChoosePrintFragment();
                activity.pushFragment(planPaidFreeChoosePrintFragment, true);
            }
            else
            {
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                GetPlanches getPlanches = new GetPlanches();
                getPlanches.startTask();
            }

        }
    }

    //
    // GetPlanches
    // On récupère la ou les planches à afficher en fonction de ImageUidResizeOptimized + uidSignature
    //
    public class GetPlanches extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Takes the order type's id, replaced by the offer's id when exactly one additional
            // offer is stored. If both lookups fail it stays 0.
            int packageID = 0;
            try {
                packageID = activity.currentCommande.getType().getContentDict().getInt("id");
            } catch (JSONException e) {

            }

            if ((activity.currentCommande.getAdditionalOffers() != null) && (activity.currentCommande.getAdditionalOffers().size() == 1))
            {
                JSONObject offerObject = activity.currentCommande.getAdditionalOffers().get(0);

                try {
                    packageID = offerObject.getInt("id");
                } catch (JSONException e) {

                }
            }

            String imageUidResized = activity.currentCommande.getImageUidResizeOptimized();

            // Both requests take the optimised resized uid, the signature uid, the package id and
            // the country code. Only the endpoint depends on the plan.
            if (typeSelected == 1)
                resultFlux = SIWebServices.getPlanchesV2Resized(activity, imageUidResized, activity.currentCommande.getUidSignature(), packageID, activity.currentCommande.getCountryCodeForPurpose());
            else
                resultFlux = SIWebServices.getPlanchesV2Detoured(activity, imageUidResized, activity.currentCommande.getUidSignature(), packageID, activity.currentCommande.getCountryCodeForPurpose());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            plancheImage = null;
            plancheAddImage = null;
            plancheePhotoImage = null;

            if ((resultFlux != null) && (resultFlux.getData() != null))
            {

                String generation = null;

                try {
                    generation = resultFlux.getData().getString("Generation");
                } catch (JSONException e) {

                }

                // While generation is "in_progress", a new GetPlanches is scheduled 2000 ms later
                // and this result is dropped. After three retries, a fourth in-progress answer
                // falls through and is decoded as it is.
                if ((generation != null) && generation.equals("in_progress") && nbTentative < 3)
                {
                    nbTentative++;
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SIPlanPaidFreeChooseFragment.GetPlanches getPlanches = new SIPlanPaidFreeChooseFragment.GetPlanches();
                            getPlanches.startTask();
                        }
                    }, 2000);
                    return;
                }

                String imageString;

                try {
                    // A missing board object or base64 field throws, which leaves plancheImage
                    // null.
                    imageString =  resultFlux.getData().getJSONObject("board").getString("base64");
                    byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
                    plancheImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                } catch (JSONException e) {

                }

                try {
                    imageString =  resultFlux.getData().getJSONObject("boardAdd").getString("base64");
                    // getString throws when the key is missing rather than returning null, so an
                    // absent board ends in the catch.
                    if (imageString != null)
                    {
                        byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
                        plancheAddImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }

                } catch (JSONException e) {

                }

                try {
                    imageString =  resultFlux.getData().getJSONObject("boardEphoto").getString("base64");
                    if (imageString != null)
                    {
                        byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
                        plancheePhotoImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }

                } catch (JSONException e) {

                }

            }

            // The e-photo board is preferred. Otherwise the main board is stored, which is null
            // when the response had no data or no decodable board.
            if (plancheePhotoImage != null)
                activity.currentCommande.setPlanche(plancheePhotoImage);
            else
                activity.currentCommande.setPlanche(plancheImage);

            // Reached after any response that is not being retried, whether or not a board was
            // decoded.
            SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
            activity.pushFragment(recapCommandeFragment, true);

        }

    }
}
