/*
 * Lets the user choose a document type for the country of the activity's current order, and for
 * some types a second country, before moving on to the camera step. initView sets up the static
 * widgets and starts GetTypes, which fetches and parses the types and then lays them out two per
 * row. Tapping a type stores it in currentType and calls loadData, which redraws the screen from
 * currentType and eVisaCountry. The next button calls selectType, which writes the choice into
 * activity.currentCommande, logs analytics events and pushes the camera fragment; on its first
 * call it first shows a looping tutorial video with rotating tips.
 */
package com.cytabex.fragments.typescommandes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.appareilphoto.SIAppareilPhotoFragment;
import com.cytabex.fragments.countries.SICountryTypeHelpBottomSheetFragment;
import com.cytabex.fragments.countries.SISearchCountriesFragment;
import com.cytabex.fragments.validerphoto.SIValiderPhotoFragment;
import com.cytabex.models.SICountry;
import com.cytabex.models.SIRecadrage;
import com.cytabex.models.SIResultFlux;
import com.cytabex.models.SIType;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;
import com.cytabex.webservices.SIWebServicesConstantes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in this fragment's fields and is read back by loadData on every redraw, so any
 * handler that changes currentType or eVisaCountry must call loadData afterwards.
 */
public class SITypesFragment extends Fragment {
    /**
     * Cast from the attached context in onAttach, so the fragment must be hosted by
     * SIMainActivity; it supplies currentCommande, analytics, navigation and the layout inflater.
     */
    private SIMainActivity activity;

    /**
     * Never assigned in this class; it is read when the second-country grid is first built and
     * handed to the search fragment, so it must be set before a type that needs a second country
     * is chosen.
     */
    public ArrayList<SICountry> arrayOfCountries;
    /**
     * Filled by GetTypes in server order, after the codeAB filter; onPostExecute turns this order
     * into the on-screen grid.
     */
    private ArrayList<SIType> arrayOfTypes;
    private Button nextButton;
    private TextView typesTextView,paysTextView;
    private WebView waitWebView;
    private LinearLayout typesLayout, typesContentLayout;
    private RelativeLayout blackVideoView, documentLayout;
    /**
     * Null while the type grid is shown; set by a row tap and cleared by tapping the selected-type
     * block, and selectType reads it to fill the order.
     */
    private SIType currentType;
    /**
     * Keeps a second help sheet from opening while one is shown; reset only through the sheet's
     * close callback.
     */
    private boolean infoOpen =false;
    /**
     * Index, from 1 to 4, of the next video tip that timerVideo will display.
     */
    private int cptVideo;
    /**
     * One-shot stop request for the timerVideo chain: the next scheduled tick sees it, clears it
     * and does not reschedule.
     */
    private boolean stopTimer = false;
    /**
     * Only ever set to true, so the tutorial video opens at most once per fragment instance and
     * later selectType calls go straight to the camera.
     */
    private boolean videoIsOpen;
    /**
     * Second country picked for a type whose purpose has "replaced" set; null means none is chosen
     * yet, and selectType copies its code into the order only when present.
     */
    public SICountry eVisaCountry;
    /**
     * Guards against appending the country rows more than once, because loadData runs on every tap
     * and would otherwise add duplicates to the premium and non-premium layouts.
     */
    public boolean eVisaCountryConstruct;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException here means the fragment was attached to another activity type.
        activity = (SIMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_types, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView calls getView, so it has to run after the view exists, which is why it is here
        // rather than in onCreateView.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume, including each return from a pushed fragment, not
        // just on first display.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Types");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SITypesViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }

    /**
     * Binds the fixed widgets, shows the waiting animation and starts the type request; the type
     * rows themselves are added later by GetTypes.onPostExecute.
     */
    public void initView() {

        typesContentLayout = getView().findViewById(R.id.typesContentLayout);

        typesTextView = (TextView) getView().findViewById(R.id.typesTextView);
        typesTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        nextButton = getView().findViewById(R.id.nextButton);
        nextButton.setTypeface(SIFonts.getGeoramaBold(activity));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectType();
            }
        });

        paysTextView = (TextView) getView().findViewById(R.id.paysTextView);
        paysTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        blackVideoView = getView().findViewById(R.id.blackVideoView);
        documentLayout = getView().findViewById(R.id.documentLayout);

        RelativeLayout progressContentLayout = getView().findViewById(R.id.progressContentLayout);
        // Width is the screen width minus getValueInDP(40), divided into sixths and doubled. With
        // a width of 1080 and 120 returned for 40 that gives (1080 - 120) / 6 * 2 = 320; integer
        // division truncates before the doubling.
        RelativeLayout.LayoutParams paramsCB = new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity)-SIUtils.getValueInDP(activity,40))/6*2, SIUtils.getValueInDP(activity,2));
        progressContentLayout.setLayoutParams(paramsCB);

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        ImageView btnInfoImageView = getView().findViewById(R.id.btnInfoImageView);
        btnInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while the sheet is open is ignored until closeBottomSheet clears
                // the flag.
                if(infoOpen) return;

                infoOpen = true;
                SICountryTypeHelpBottomSheetFragment bottomSheet = new SICountryTypeHelpBottomSheetFragment();
                bottomSheet.show(activity.getSupportFragmentManager(), bottomSheet.getTag());
                // The close callback is the only thing that clears infoOpen, so the sheet has to
                // report its close or the button stays inert.
                bottomSheet.setCountryTypeHelpBottomSheetFragmentListener(new SICountryTypeHelpBottomSheetFragment.SICountryTypeHelpBottomSheetFragmentListener() {
                    @Override
                    public void closeBottomSheet(SICountryTypeHelpBottomSheetFragment sheet) {
                        infoOpen = false;
                    }
                });
            }
        });


        typesLayout = getView().findViewById(R.id.typesLayout);
        waitWebView = getView().findViewById(R.id.waitWebView);

        // Small HTML page that just centres the animated waiting.gif; the page has no script.
        String styledText = "<html><head>"
                + "<style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") "
                + "{ body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} "
                + "img {border:0px;} "
                + "strong {font-size:14px;} "
                + "a:link {color:#28bdef} </style>"
                + "<meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/>"
                + "</head>"
                + "<body  style=\"background-color: transparent;\">"
                + "<center><img height=\"100px\" src=\"waiting.gif\" /></center>"
                + "</body></html>";
        waitWebView.loadDataWithBaseURL("file:///android_asset/", styledText, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);
        // Cleared here so a view recreation starts from an empty list before GetTypes adds to it.
        arrayOfTypes = new ArrayList<SIType>();


        // Starts the request; the waiting view stays visible until onPostExecute hides it.
        new GetTypes().startTask();


    }


    /**
     * Builds a type from only a name, image and colour, with no id, purpose or JSON, and appends
     * it after the fetched ones.
     */
    public void addType(String aNom, String aImage, String aCouleur) {
        SIType newType = new SIType();
        newType.setNom(aNom);
        newType.setImage(aImage);
        newType.setCouleur(aCouleur);
        this.arrayOfTypes.add(newType);
    }


    /**
     * Fetches the types for the order's country code in doInBackground, fills arrayOfTypes there,
     * then onPostExecute renders the grid and calls loadData to set the initial state.
     */
    public class GetTypes extends SIAsyncTask {

        /**
         * Kept so onPostExecute can tell a server error from an empty result; stays null when
         * there is no current order.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // With no current order nothing is requested, and onPostExecute sends the user home.
            if (activity.currentCommande != null) {
                resultFlux = SIWebServices.getTypes(activity, activity.currentCommande.getCountry().getCode());
                if (resultFlux != null && resultFlux.getData() != null) {

                    JSONArray resultTabJSON = null;
                    // A missing or non-array "result" key leaves the list empty rather than
                    // failing; the grid then shows no rows.
                    try {resultTabJSON = resultFlux.getData().getJSONArray("result");} catch (JSONException e) {}
                    if(resultTabJSON!=null) {

                        // Entries that are not JSON objects are skipped, so the index in the array
                        // does not match the index in arrayOfTypes.
                        for (int i=0; i<resultTabJSON.length(); i++) {

                            JSONObject aResultJSON = null;
                            try {aResultJSON = (JSONObject) resultTabJSON.get(i);} catch (JSONException e) {}
                            if (aResultJSON != null) {

                                if (SIMainActivity.ISDEBUG) System.out.println("LOGDBG [getTypesDetail] "+ aResultJSON.toString());

                                SIType aType = new SIType();

                                // Each field is read in its own try, so a missing key leaves only
                                // that field at its default and the type is still kept.
                                try {aType.setIdType(aResultJSON.getInt("id"));} catch (JSONException e) {}
                                // label
                                try {aType.setNom(aResultJSON.getJSONObject("purpose").getString("label"));} catch (JSONException e) {}
                                // icon
                                try {aType.setImage(aResultJSON.getJSONObject("purpose").getJSONObject("icon").getString("url"));} catch (JSONException e) {}
                                try {aType.setIdIcon(aResultJSON.getJSONObject("purpose").getJSONObject("icon").getInt("id"));} catch (JSONException e) {}

                                // couleur
                                try {aType.setCouleur(aResultJSON.getJSONObject("purpose").
                                        getString("photo_background_color"));} catch (JSONException e) {}
                                // texte 1ere etape appareil photo
                                try {aType.setPhotoBoardDescription(aResultJSON.getJSONObject("purpose").
                                        getString("photo_board_description"));} catch (JSONException e) {}
                                // texte 2eme etape appareil photo
                                try {aType.setPhotoDescription(aResultJSON.getJSONObject("purpose").
                                        getString("photo_description"));} catch (JSONException e) {}
                                // Later copied into the order by selectType to limit the camera
                                // step to the back camera.
                                try {aType.setOnlyBackCamera(aResultJSON.getJSONObject("purpose").getBoolean("only_back_camera"));} catch (JSONException e) {}
                                try {aType.setIdPurpose(aResultJSON.getJSONObject("purpose").getInt("id"));} catch (JSONException e) {}
                                // niveau de photo
                                try {aType.setLevelConformite(aResultJSON.getJSONObject("purpose").getJSONObject("level"). getInt("id") );} catch (JSONException e) {}
                                try {aType.setLevelLabel(aResultJSON.getJSONObject("purpose").getJSONObject("level"). getString("label") );} catch (JSONException e) {}
                                if (SIMainActivity.ISDEBUG) System.out.println("LOGDBG [getTypes] "+ aType.getLevelConformite() +" "+ aType.getNom()  +" "+ aType.getLevelLabel() );
                                // The "replaced" flag marks a type that needs a second country,
                                // which switches loadData to the country picker branch.
                                try {aType.seteVisaChoice(aResultJSON.getJSONObject("purpose").getBoolean("replaced"));} catch (JSONException e) {}
                                // The whole JSON object is kept because selectType reads
                                // "verification_needed" and "optional_offers" from it later.
                                aType.setContentDict(aResultJSON);

                                // Other codeAB values, or none, keep every parsed type.
                                if (activity.currentCommande != null && activity.currentCommande.getCodeAB()!= null && activity.currentCommande.getCodeAB().equals("B")) {
                                    // codeAB "B": only types with a positive amount
                                    try {
                                        // If "amount" is missing or not a number the exception
                                        // skips the add, so under codeAB "B" such a type is
                                        // dropped too; an amount of 0 is dropped as well.
                                        if (aResultJSON.getDouble("amount")>0) {
                                            arrayOfTypes.add(aType);
                                        }
                                    } catch (JSONException e) {}
                                } else {
                                    arrayOfTypes.add(aType);
                                }
                            }
                        }

                    } // if result OK
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The fragment's view may be gone by the time the request ends; touching widgets then
            // would fail, so rendering is skipped.
            if (getView() == null) return;

            if (activity.currentCommande == null) activity.goToHome();
            waitWebView.setVisibility(View.GONE);
            // The error dialog is only a notice; whatever types were parsed are still rendered
            // below it.
            if (resultFlux != null && resultFlux.isError()) {
                new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, null).show();
            }

            // Groups types into rows of at most two. A counter of 0 or 2 opens a new row, 1
            // appends to the last. With five types the counter runs 0,1,2→0,1,2 and gives rows
            // [t0,t1], [t2,t3], [t4].
            ArrayList<ArrayList<SIType>> arrayOfTypes1 = new ArrayList<ArrayList<SIType>>();
            int cpt = 0;
            for (SIType aType : SITypesFragment.this.arrayOfTypes) {
                if (cpt == 0 || cpt == 2) {
                    arrayOfTypes1.add(new ArrayList<SIType>());
                    arrayOfTypes1.get(arrayOfTypes1.size() - 1).add(aType);
                    // Resetting to 0 before the increment leaves the counter at 1, so the next
                    // type joins this new row.
                    if (cpt == 2) cpt = 0;
                } else {
                    arrayOfTypes1.get(arrayOfTypes1.size() - 1).add(aType);
                }
                cpt++;
            }

            // 2 par ligne
            for (final ArrayList<SIType> lineTypes : arrayOfTypes1) {
                // Inflated with a null parent, so the row takes its size from typesContentLayout
                // when added.
                View vi = activity.getLayoutInflater().inflate(R.layout.row_type_2, null);
                LinearLayout type1Layout = (LinearLayout) vi.findViewById(R.id.type1Layout);
                LinearLayout type2Layout = (LinearLayout) vi.findViewById(R.id.type2Layout);

                ImageView type1ImageView = (ImageView) vi.findViewById(R.id.type1ImageView);
                ImageView type2ImageView = (ImageView) vi.findViewById(R.id.type2ImageView);

                TextView typeName1TextView = (TextView) vi.findViewById(R.id.typeName1TextView);
                typeName1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(false).cacheOnDisk(false)
                        .showImageOnFail(R.drawable.vide)
                        .showImageOnLoading(R.drawable.vide).build();

                // Every row has at least one type, because a row is only created together with its
                // first element.
                final  SIType aType = lineTypes.get(0);

                typeName1TextView.setText(aType.getNom());

                // The icon is fetched by its id appended to the host and download path rather than
                // by the "url" stored as the image.
                Glide.with(activity).load(SIWebServicesConstantes.kURLHost + SIWebServicesConstantes.kFluxFileIconDownload + aType.getIdIcon())
                        .into(type1ImageView);

                // Selecting a type only changes currentType and redraws; nothing is written to the
                // order until selectType.
                type1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentType = aType;
                        loadData();
                    }
                });

                // Rows with a single type hide the second cell with INVISIBLE rather than GONE, so
                // the first cell keeps its half width.
                if (lineTypes.size()>1) {
                    final  SIType aType2 = lineTypes.get(1);
                    Glide.with(activity).load(SIWebServicesConstantes.kURLHost + SIWebServicesConstantes.kFluxFileIconDownload + aType2.getIdIcon())
                            .into(type2ImageView);

                    TextView typeName2TextView = (TextView) vi.findViewById(R.id.typeName2TextView);
                    typeName2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                    typeName2TextView.setText(aType2.getNom());

                    type2Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentType = aType2;
                            loadData();
                        }
                    });

                } else {
                    type2Layout.setVisibility(View.INVISIBLE);
                }

                typesContentLayout.addView(vi);
            }


            // Empty 10-unit spacer after the last row, giving bottom margin inside the scrolling
            // list.
            View v = new View(activity);
            LinearLayout.LayoutParams relPrm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity,10));
            v.setLayoutParams(relPrm);
            typesContentLayout.addView(v);


            typesTextView.setVisibility(View.VISIBLE);
            paysTextView.setVisibility(View.VISIBLE);
            typesContentLayout.setVisibility(View.VISIBLE);
            // currentType is normally still null here, so this call shows the grid with the prompt
            // text and hides the next button.
            loadData();

        }
    }

    /**
     * Same effect as tapping a country in the inline grid, for a country chosen elsewhere: stores
     * it and redraws.
     */
    public void selectVisaCountry(SICountry aCountry) {
        eVisaCountry = aCountry;
        loadData();
    }

    /**
     * Redraws from currentType and eVisaCountry. Null type shows the grid; a type without the
     * "replaced" flag shows it as selected with the next button; a flagged type also shows the
     * country grid until a second country is picked, then that country and the next button.
     */
    public void loadData() {
        LinearLayout mainLayout = getView().findViewById(R.id.paysLayout);
        // Tapping the country block leaves this screen through the activity's back navigation,
        // returning to the previous screen.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });
        ImageView drapeauImageView = getView().findViewById(R.id.drapeauImageView);
        drapeauImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Flag drawables are looked up by the lowercase country code as a resource name.
        Bitmap bm = null;
        // "do" is a Java keyword and cannot be a resource name, so that country's flag is stored
        // as "do1".
        if(activity.currentCommande != null && activity.currentCommande.getCountry() != null && activity.currentCommande.getCountry().getCode().toLowerCase().equals("do")){
            bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier("do1", "drawable", getActivity().getPackageName()));
        }
        else if(activity.currentCommande != null) {
            // Lowercasing uses the device locale, and a Turkish locale turns "I" into a dotless
            // "ı"; replacing it restores the ASCII resource name.
            bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier(activity.currentCommande.getCountry().getCode().toLowerCase().replace("ı","i"), "drawable", getActivity().getPackageName()));
        }
        RoundedBitmapDrawable dr =
                RoundedBitmapDrawableFactory.create(getActivity().getResources(), bm);
        dr.setCornerRadius(20.0f);

        drapeauImageView.setBackground(dr);

        TextView paysValueTextView = getView().findViewById(R.id.paysValueTextView);
        paysValueTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        if(activity.currentCommande != null) {
            paysValueTextView.setText(activity.currentCommande.getCountry().getNom());
        }

        TextView documentTextView = getView().findViewById(R.id.documentTextView);
        documentTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        ImageView typeSelectImageView = getView().findViewById(R.id.typeSelectImageView);

        TextView typeSelectNameTextView =getView(). findViewById(R.id.typeSelectNameTextView);
        typeSelectNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        // The parent block is shown in every state; the branches below only toggle its children.
        typesLayout.setVisibility(View.VISIBLE);


        // No type chosen: show the grid and prompt, hide the selection block and the next button
        // so nothing can be confirmed.
        if(currentType == null){
            typesContentLayout.setVisibility(View.VISIBLE);
            documentTextView.setText(getString(R.string.Selectionnez_le_type_de_document_dont_vous_avez_besoin));
            documentLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        else if(!currentType.iseVisaChoice()) {
            typesContentLayout.setVisibility(View.GONE);
            getView().findViewById(R.id.eVisaCountryLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.eVisaCountry2Layout).setVisibility(View.GONE);
            documentTextView.setText(getString(R.string.Type_de_document));
            documentLayout.setVisibility(View.VISIBLE);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true)
                    .showImageOnFail(R.drawable.vide)
                    .showImageOnLoading(R.drawable.vide).build();

            Glide.with(activity).load(SIWebServicesConstantes.kURLHost + SIWebServicesConstantes.kFluxFileIconDownload + currentType.getIdIcon())
                    .into(typeSelectImageView);

            typeSelectNameTextView.setText(currentType.getNom());

            // Tapping the selected type clears it and brings the grid back; eVisaCountry is left
            // as it was.
            documentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentType = null;
                    loadData();
                }
            });
            nextButton.setVisibility(View.VISIBLE);
        }else{
            // Type that needs a second country: the next button only appears once eVisaCountry is
            // set.
            typesContentLayout.setVisibility(View.GONE);
            documentTextView.setText(getString(R.string.Type_de_document));
            documentLayout.setVisibility(View.VISIBLE);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true)
                    .showImageOnFail(R.drawable.vide)
                    .showImageOnLoading(R.drawable.vide).build();

            Glide.with(activity).load(SIWebServicesConstantes.kURLHost + SIWebServicesConstantes.kFluxFileIconDownload + currentType.getIdIcon())
                    .into(typeSelectImageView);

            typeSelectNameTextView.setText(currentType.getNom());

            documentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentType = null;
                    loadData();
                }
            });

            // No second country yet: hide the chosen-country block, show the picker, and keep the
            // next button hidden.
            if(eVisaCountry == null) {
                nextButton.setVisibility(View.GONE);
                LinearLayout eVisaC2Layout = getView().findViewById(R.id.eVisaCountry2Layout);
                eVisaC2Layout.setVisibility(View.GONE);
                LinearLayout eVisaCLayout = getView().findViewById(R.id.eVisaCountryLayout);
                eVisaCLayout.setVisibility(View.VISIBLE);

                TextView pays2TextView = getView().findViewById(R.id.pays2TextView);
                pays2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                LinearLayout premiumLayout = getView().findViewById(R.id.premiumLayout);

                LinearLayout searchLayout = getView().findViewById(R.id.searchLayout);

                // The search screen gets this fragment and the full country list, so it can report
                // the chosen country back here.
                searchLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SISearchCountriesFragment fragment = new SISearchCountriesFragment();
                        fragment.typesFragment = SITypesFragment.this;
                        fragment.arrayOfCountries = arrayOfCountries;
                        activity.pushFragment(fragment, false);
                    }
                });

                TextView otherTextView = getView().findViewById(R.id.otherTextView);

                otherTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                LinearLayout noPremiumLayout = getView().findViewById(R.id.nopremiumLayout);

                // Rows are grouped the same way as the type grid, but premium and non-premium
                // countries keep separate counters so each list fills its own rows of two.
                ArrayList<ArrayList<SICountry>> premiumArrayOfCountries = new ArrayList<ArrayList<SICountry>>();
                ArrayList<ArrayList<SICountry>> notpremiumArrayOfCountries = new ArrayList<ArrayList<SICountry>>();
                // Rows are built only on the first visit to this branch; later redraws reuse the
                // rows already added, which keep their click handlers.
                if (!eVisaCountryConstruct) {
                    eVisaCountryConstruct = true;
                    // 2 pays par ligne, premium et non premium separes
                    int cpt = 0;
                    int cpt2 = 0;
                    // Iterates arrayOfCountries directly, so it must be non-null when this branch
                    // first runs.
                    for (SICountry aCountry : arrayOfCountries) {

                        if (aCountry.isPremium()) {
                            if (cpt == 0 || cpt == 2) {
                                premiumArrayOfCountries.add(new ArrayList<SICountry>());
                                premiumArrayOfCountries.get(premiumArrayOfCountries.size() - 1).add(aCountry);
                                if (cpt == 2) cpt = 0;
                            } else {
                                premiumArrayOfCountries.get(premiumArrayOfCountries.size() - 1).add(aCountry);
                            }
                            cpt = cpt + 1;
                        } else {
                            if (cpt2 == 0 || cpt2 == 2) {
                                notpremiumArrayOfCountries.add(new ArrayList<SICountry>());
                                notpremiumArrayOfCountries.get(notpremiumArrayOfCountries.size() - 1).add(aCountry);
                                if (cpt2 == 2) cpt2 = 0;
                            } else {
                                notpremiumArrayOfCountries.get(notpremiumArrayOfCountries.size() - 1).add(aCountry);
                            }
                            cpt2 = cpt2 + 1;
                        }
                    }

                    // at most 3 premium rows
                    cpt = 0;
                    // The counter is reused to count the premium rows actually added.
                    for (final ArrayList<SICountry> lineCountries : premiumArrayOfCountries) {
                        View vi = activity.getLayoutInflater().inflate(R.layout.row_country_v2, null);
                        LinearLayout country1Layout = (LinearLayout) vi.findViewById(R.id.country1Layout);
                        LinearLayout country2Layout = (LinearLayout) vi.findViewById(R.id.country2Layout);

                        // Rows past the third are inflated but never added or filled, so at most
                        // six premium countries appear; the rest are reachable through search.
                        if (cpt < 3) {
                            final  SICountry     country1 = lineCountries.get(0);

                            TextView paysName1TextView = vi.findViewById(R.id.paysName1TextView);
                            paysName1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                            paysName1TextView.setText(country1.getNom());

                            ImageView drapeau1ImageView = vi.findViewById(R.id.drapeau1ImageView);
                            drapeau1ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            // Same flag lookup rules as the order country: "do1" for "do" and the
                            // dotless-i replacement.
                            if (country1.getCode().toLowerCase().equals("do")) {
                                bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier("do1", "drawable", getActivity().getPackageName()));
                            } else {
                                bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier(country1.getCode().toLowerCase().replace("ı", "i"), "drawable", getActivity().getPackageName()));
                            }

                            dr = RoundedBitmapDrawableFactory.create(getActivity().getResources(), bm);
                            dr.setCornerRadius(20.0f);

                            drapeau1ImageView.setBackground(dr);

                            // Choosing a country stores it and redraws, which takes the branch
                            // that shows the chosen country and the next button.
                            country1Layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    eVisaCountry = country1;
                                    loadData();
                                }
                            });

                            // An odd last row hides the second cell but keeps its space, as in the
                            // type grid.
                            if(lineCountries.size()>1) {
                                final SICountry country2 = lineCountries.get(1);
                                TextView paysName2TextView = vi.findViewById(R.id.paysName2TextView);
                                paysName2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                                paysName2TextView.setText(country2.getNom());

                                ImageView drapeau2ImageView = vi.findViewById(R.id.drapeau2ImageView);
                                drapeau2ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                if (country2.getCode().toLowerCase().equals("do")) {
                                    bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier("do1", "drawable", getActivity().getPackageName()));
                                } else {
                                    bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier(country2.getCode().toLowerCase().replace("ı", "i"), "drawable", getActivity().getPackageName()));
                                }

                                dr = RoundedBitmapDrawableFactory.create(getActivity().getResources(), bm);
                                dr.setCornerRadius(20.0f);

                                drapeau2ImageView.setBackground(dr);

                                country2Layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        eVisaCountry = country2;
                                        loadData();
                                    }
                                });
                            } else {
                                country2Layout.setVisibility(View.INVISIBLE);
                            }

                            premiumLayout.addView(vi);
                            cpt += 1;
                        }
                    }
                    // 10-unit spacer after the premium rows, added once with them.
                    View v = new View(activity);
                    LinearLayout.LayoutParams relPrm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity,10));
                    v.setLayoutParams(relPrm);
                    premiumLayout.addView(v);

                    // Every non-premium row is added, with no row limit.
                    for (final ArrayList<SICountry> lineCountries : notpremiumArrayOfCountries) {
                        View vi = activity.getLayoutInflater().inflate(R.layout.row_country_v2, null);
                        LinearLayout country1Layout = (LinearLayout) vi.findViewById(R.id.country1Layout);
                        LinearLayout country2Layout = (LinearLayout) vi.findViewById(R.id.country2Layout);

                        final  SICountry     country1 = lineCountries.get(0);

                        TextView paysName1TextView = vi.findViewById(R.id.paysName1TextView);
                        paysName1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                        paysName1TextView.setText(country1.getNom());

                        ImageView drapeau1ImageView = vi.findViewById(R.id.drapeau1ImageView);
                        drapeau1ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        if (country1.getCode().toLowerCase().equals("do")) {
                            bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier("do1", "drawable", getActivity().getPackageName()));
                        }else {
                            bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier(country1.getCode().toLowerCase().replace("ı", "i"), "drawable", getActivity().getPackageName()));
                        }

                        dr = RoundedBitmapDrawableFactory.create(getActivity().getResources(), bm);
                        dr.setCornerRadius(20.0f);

                        drapeau1ImageView.setBackground(dr);

                        country1Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                eVisaCountry = country1;
                                loadData();
                            }
                        });

                        if(lineCountries.size()>1) {
                            SICountry country2 = lineCountries.get(1);
                            TextView paysName2TextView = vi.findViewById(R.id.paysName2TextView);
                            paysName2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                            paysName2TextView.setText(country2.getNom());

                            ImageView drapeau2ImageView = vi.findViewById(R.id.drapeau2ImageView);
                            drapeau2ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            if (country2.getCode().toLowerCase().equals("do")) {
                                bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier("do1", "drawable", getActivity().getPackageName()));
                            } else {
                                bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier(country2.getCode().toLowerCase().replace("ı", "i"), "drawable", getActivity().getPackageName()));
                            }

                            dr = RoundedBitmapDrawableFactory.create(getActivity().getResources(), bm);
                            dr.setCornerRadius(20.0f);

                            drapeau2ImageView.setBackground(dr);

                            country2Layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    eVisaCountry = country2;
                                    loadData();
                                }
                            });
                        } else {
                            country2Layout.setVisibility(View.INVISIBLE);
                        }

                        noPremiumLayout.addView(vi);
                    }
                }
            }
            else{
                // A second country is set: hide the picker, show the chosen country and allow
                // confirmation.
                nextButton.setVisibility(View.VISIBLE);
                LinearLayout eVisaCLayout = getView().findViewById(R.id.eVisaCountryLayout);
                eVisaCLayout.setVisibility(View.GONE);
                LinearLayout eVisaC2Layout = getView().findViewById(R.id.eVisaCountry2Layout);
                eVisaC2Layout.setVisibility(View.VISIBLE);

                TextView paysVisaTextView = getView().findViewById(R.id.paysVisaTextView);
                paysVisaTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                LinearLayout paysVisaLayout = getView().findViewById(R.id.paysVisaLayout);

                ImageView drapeauVisaImageView = getView().findViewById(R.id.drapeauVisaImageView);
                TextView paysVisaValueTextView = getView().findViewById(R.id.paysVisaValueTextView);
                paysVisaValueTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                drapeauVisaImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


                // eVisaCountry is non-null in this branch, so its code is read without a check.
                if (eVisaCountry.getCode().toLowerCase().equals("do")) {
                    bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier("do1", "drawable", getActivity().getPackageName()));
                }else {
                    bm = BitmapFactory.decodeResource(getActivity().getResources(), getActivity().getResources().getIdentifier(eVisaCountry.getCode().toLowerCase().replace("ı", "i"), "drawable", getActivity().getPackageName()));
                }
                dr = RoundedBitmapDrawableFactory.create(getActivity().getResources(), bm);
                dr.setCornerRadius(20.0f);

                drapeauVisaImageView.setBackground(dr);
                paysVisaValueTextView.setText(eVisaCountry.getNom());

                // Tapping the chosen country clears it and redraws, bringing back the picker; its
                // rows are kept from the first build.
                paysVisaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eVisaCountry = null;
                        loadData();
                    }
                });

            }

        }
    }


    /**
     * Pushes the photo validation screen with the given crop data.
     */
    public void photoFinished(SIRecadrage aRecadrage) {
        SIValiderPhotoFragment validerPhotoFragment = new SIValiderPhotoFragment();
        validerPhotoFragment.recadrage = aRecadrage;
        activity.pushFragment(validerPhotoFragment,true);
    }

    /**
     * Self-rescheduling tip rotation: each tick shows the tip for cptVideo, advances it 1→2→3→4→1
     * and posts itself again 3200 ms later. The chain ends when stopTimer is set or the view is
     * gone.
     */
    public void timerVideo() {
        if(getView() == null)
        return;
       // The flag is cleared as it is consumed, so one stop request ends exactly one pending tick.
       if(stopTimer){
           stopTimer = false;
           return;
       }
        TextView videoLabelTextView = getView().findViewById(R.id.videoLabelTextView);


        // selectType shows tip 1 and sets the counter to 2, so the first tick shows tip 2, then 3,
        // then 4, then 1 again, each for 3200 ms.
        if (cptVideo == 2) {
            videoLabelTextView.setText(getString(R.string.video_tip_2));
        }else if (cptVideo == 3) {
            videoLabelTextView.setText(getString(R.string.video_tip_3));
        }else if (cptVideo == 4) {
            videoLabelTextView.setText(getString(R.string.video_tip_4));
        }else if (cptVideo == 1) {
            videoLabelTextView.setText(getString(R.string.video_tip_1));
        }

        // Wraps after 4 so the counter stays in 1..4.
        if (cptVideo == 4) {
            cptVideo = 1;
        }else {
            cptVideo = cptVideo + 1;
        }

        // A new Handler per tick posts to the thread that created it, the one running this method.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                timerVideo();
            }
        }, 3200);

    }

    /**
     * Copies the selected type into the current order and pushes the camera screen. The first call
     * shows a tutorial video over the screen and does this only when its next button is tapped;
     * later calls do it immediately. currentType and activity.currentCommande must be non-null on
     * the direct path.
     */
    public void selectType() {
        // videoIsOpen is set before the overlay is built, so later taps, even after it is closed,
        // skip straight to the else branch.
        if (!videoIsOpen) {
            videoIsOpen = true;
            blackVideoView.setVisibility(View.VISIBLE);
           final RelativeLayout contentGeneralVideoView = getView().findViewById(R.id.contentGeneralVideoView);
            contentGeneralVideoView.setVisibility(View.VISIBLE);
            RelativeLayout contentVideoView = getView().findViewById(R.id.contentVideoView);

            // Fades the dark backdrop from transparent to 70% opacity over 300 ms; each close
            // handler runs the reverse fade.
            ObjectAnimator scaleDown = ObjectAnimator.ofFloat(blackVideoView, "alpha", 0f, 0.7f);
            scaleDown.setDuration(300);

            AnimatorSet scaleDowns = new AnimatorSet();
            scaleDowns.play(scaleDown);

            scaleDowns.start();

            final VideoView playerVideoView = getView().findViewById(R.id.playerVideoView);


            // Points at the video file stored in the app's raw resources.
            final String path = "android.resource://" + activity.getPackageName() + "/raw/video";
            playerVideoView.setVideoURI(Uri.parse(path));
            playerVideoView.start();
            playerVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                }
            });
            playerVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // loop the video by starting it again
                    playerVideoView.start();
                }
            });
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // the overlay just shows no playback.
            playerVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    return true;
                }
            });
            // Tip 1 is shown at once, so the counter starts at 2 for the first timerVideo tick.
            cptVideo = 2;
            TextView videoLabelTextView = getView().findViewById(R.id.videoLabelTextView);
            videoLabelTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            videoLabelTextView.setText(getString(R.string.video_tip_1));
            Button nextVideoButton = getView().findViewById(R.id.nextVideoButton);
            nextVideoButton.setTypeface(SIFonts.getGeoramaBold(activity));
            // The same overlay button either just closes the overlay or confirms the type,
            // depending on whether currentType is set.
            nextVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No type selected: fade out, stop the tip timer, then hide the overlay and
                    // stop the video once the fade ends.
                    if(currentType == null){
                        ObjectAnimator scaleDown = ObjectAnimator.ofFloat(blackVideoView, "alpha", 0.7f, 0f);
                        scaleDown.setDuration(300);

                        AnimatorSet scaleDowns = new AnimatorSet();
                        scaleDowns.play(scaleDown);

                        scaleDowns.start();
                        stopTimer = true;
                        scaleDowns.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationCancel(animation);
                                contentGeneralVideoView.setVisibility(View.GONE);
                                playerVideoView.stopPlayback();
                            }
                        });
                    }
                    else {
                        // Stops the tip timer, starts the fade and then runs the same order setup
                        // as the direct path below.
                        stopTimer = true;
                        ObjectAnimator scaleDown = ObjectAnimator.ofFloat(blackVideoView, "alpha", 0.7f, 0f);
                        scaleDown.setDuration(300);

                        AnimatorSet scaleDowns = new AnimatorSet();
                        scaleDowns.play(scaleDown);

                        scaleDowns.start();

                        // Recomputed on every confirmation from the stored JSON, since the type
                        // parsed by GetTypes does not carry these flags.
                        JSONArray optionalOffers = null;
                        JSONObject purpose = null;
                        try {
                            purpose = currentType.getContentDict().getJSONObject("purpose");
                        } catch (JSONException e) {
                        }
                        // A missing "purpose" or "verification_needed" leaves the type's existing
                        // flag value.
                        if (purpose != null) {
                            try {
                                currentType.setVerificationNeeded(purpose.getBoolean("verification_needed"));
                            } catch (JSONException e) {
                            }
                        }
                        try {
                            optionalOffers = currentType.getContentDict().getJSONArray("optional_offers");
                        } catch (JSONException e) {
                        }
                        // Sets the flag if any optional offer's product has "verification_needed"
                        // true; the loop stops at the first match. Without "optional_offers" the
                        // flag is left unchanged.
                        if (optionalOffers != null) {
                            boolean addOfferVerification = false;
                            for (int i = 0; i < optionalOffers.length(); i++) {

                                JSONObject aOffer = null;
                                try {
                                    aOffer = (JSONObject) optionalOffers.get(i);
                                } catch (JSONException e) {
                                }
                                if (aOffer != null) {
                                    JSONObject product = null;
                                    try {
                                        product = aOffer.getJSONObject("product");
                                    } catch (JSONException e) {
                                    }
                                    if (product != null) {
                                        try {
                                            // A missing key or non-boolean value is treated as not
                                            // needing verification for that offer.
                                            if (product.getBoolean("verification_needed")) {
                                                addOfferVerification = true;
                                                break;
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            }
                            // Written only when the offer array exists, so an array of all
                            // non-verifying offers resets the flag to false.
                            currentType.setHadAddOfferVerif(addOfferVerification);
                        }

                        // This path reads activity.currentCommande without a null check.
                        activity.currentCommande.setType(currentType);
                        // The second country's code is only passed on for a type that needs one
                        // and once it has been chosen.
                        if (currentType.iseVisaChoice() && eVisaCountry != null)
                            activity.currentCommande.setCountryCodeForPurpose(eVisaCountry.getCode());
                        activity.currentCommande.setOnlyBackCamera(currentType.isOnlyBackCamera());

                        // The service value joins id and name, so a type with id 12 named Passport
                        // logs "12_Passport".
                        Bundle bundle = new Bundle();
                        bundle.putString("service", currentType.getIdType() + "_" + currentType.getNom());

                        activity.mFirebaseAnalytics.logEvent("choix_service", bundle);

                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("choix_service");
                        // The same choix_service selection is reported to Firebase, the Facebook
                        // events logger and Adjust.
                        Adjust.trackEvent(new AdjustEvent("jslrk9"));


                        // Order kind: 2 when the type needs verification, else 3 when an optional
                        // offer does, else 1; the type's own flag takes precedence.
                        if (activity.currentCommande.getType().isVerificationNeeded()) {
                            activity.currentCommande.setTypeCommmande(2);
                        } else if (activity.currentCommande.getType().isHadAddOfferVerif()) {
                            activity.currentCommande.setTypeCommmande(3);
                        } else {
                            activity.currentCommande.setTypeCommmande(1);
                        }

                            // The camera screen is pushed at once, while the fade is still
                            // running, and gets the purpose id, the type id as price id and this
                            // fragment.
                            SIAppareilPhotoFragment photoFragment = new SIAppareilPhotoFragment();
                            photoFragment.purposeId = activity.currentCommande.getType().getIdPurpose();
                            photoFragment.priceId = activity.currentCommande.getType().getIdType();
                            photoFragment.typesFragment = SITypesFragment.this;
                            activity.pushFragment(photoFragment, true);

                        // The listener is added after start, but the fade lasts 300 ms, so it is
                        // in place before the end event.
                        scaleDowns.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationCancel(animation);
                                contentGeneralVideoView.setVisibility(View.GONE);
                                playerVideoView.stopPlayback();
                            }
                        });
                    }
                }
            });


            // First tip tick, 3200 ms after the overlay opens, matching the interval timerVideo
            // uses afterwards.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    timerVideo();
                }
            }, 3200);

            // Closing the overlay keeps the current selection; it fades out, stops the timer and
            // the video, and leaves the next button to call selectType again.
            ImageView closeBDVImageView = getView().findViewById(R.id.btnCloseImageView);
            closeBDVImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ObjectAnimator scaleDown = ObjectAnimator.ofFloat(blackVideoView, "alpha", 0.7f, 0f);
                    scaleDown.setDuration(300);

                    AnimatorSet scaleDowns = new AnimatorSet();
                    scaleDowns.play(scaleDown);

                    scaleDowns.start();
                    stopTimer = true;
                    scaleDowns.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationCancel(animation);
                            contentGeneralVideoView.setVisibility(View.GONE);
                            playerVideoView.stopPlayback();
                        }
                    });

                }
            });

        }else {
            // Same flag computation as the overlay's confirm path: type-level verification from
            // "purpose", then a scan of the optional offers' products.
            JSONArray optionalOffers = null;
            JSONObject purpose = null;
            try {purpose = currentType.getContentDict().getJSONObject("purpose");} catch (JSONException e) {}
            if (purpose != null) {
                try {currentType.setVerificationNeeded(purpose.getBoolean("verification_needed"));} catch (JSONException e) {}
            }
            try {optionalOffers = currentType.getContentDict().getJSONArray("optional_offers");} catch (JSONException e) {}
            if (optionalOffers!=null) {
                boolean addOfferVerification = false;
                for (int i = 0; i < optionalOffers.length(); i++) {

                    JSONObject aOffer = null;
                    try {aOffer = (JSONObject) optionalOffers.get(i);} catch (JSONException e) {}
                    if (aOffer != null) {
                        JSONObject product = null;
                        try {product = aOffer.getJSONObject("product");} catch (JSONException e) {}
                        if (product != null) {
                            try {
                               if (product.getBoolean("verification_needed")) {
                                   addOfferVerification = true;
                                   break;
                               }
                            } catch (JSONException e) {}
                        }
                    }
                }
                   currentType.setHadAddOfferVerif(addOfferVerification);
            }

            // currentType must be non-null here; the next button is only shown by loadData after a
            // type is chosen.
            activity.currentCommande.setType(currentType);
            if (currentType.iseVisaChoice() &&eVisaCountry!=null) activity.currentCommande.setCountryCodeForPurpose(eVisaCountry.getCode());
            activity.currentCommande.setOnlyBackCamera(currentType.isOnlyBackCamera());

            Bundle bundle = new Bundle();
            bundle.putString("service", currentType.getIdType()+"_"+currentType.getNom());

            activity.mFirebaseAnalytics.logEvent("choix_service", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            logger.logEvent("choix_service");
            Adjust.trackEvent(new AdjustEvent("jslrk9"));


            // Same precedence as the overlay path: 2 for verification, 3 for an offer with
            // verification, 1 otherwise.
            if (activity.currentCommande.getType().isVerificationNeeded() ) {
                activity.currentCommande.setTypeCommmande(2);
            } else if (activity.currentCommande.getType().isHadAddOfferVerif()){
                activity.currentCommande.setTypeCommmande(3);
            } else {
                activity.currentCommande.setTypeCommmande(1);
            }


            // The camera fragment gets this fragment, which exposes photoFinished to move on to
            // the validation screen.
            SIAppareilPhotoFragment photoFragment = new SIAppareilPhotoFragment();
            photoFragment.purposeId = activity.currentCommande.getType().getIdPurpose();
            photoFragment.priceId = activity.currentCommande.getType().getIdType();
            photoFragment.typesFragment = this;
            activity.pushFragment(photoFragment, true);
        }


    }


}
