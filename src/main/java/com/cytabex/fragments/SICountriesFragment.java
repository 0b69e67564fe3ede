/*
 * Loads the country list from a web service and shows it as rows of up to three tappable country
 * cells, split into a premium block and a regular block. initView sets up the header, the buttons
 * and a waiting page, then starts GetCountries. GetCountries.doInBackground parses the response
 * into arrayOfCountries and stores any A/B test code and id on the activity's currentCommande.
 * onPostExecute hides the waiting page, cuts the list into groups of three and inflates one row
 * per group. Tapping a country records it on the order, logs it to three analytics services and
 * pushes the next fragment, chosen by the stored A/B code.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SICountry;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works only inside SIMainActivity, whose drawer, back navigation, analytics instance, fragment
 * stack and current order it reads and changes directly.
 */
public class SICountriesFragment extends Fragment {

    /**
     * Host activity, set in onAttach; every listener and analytics call goes through it, so
     * nothing here can run before the fragment is attached.
     */
    private SIMainActivity activity;
    private TextView paysTextView;
    /**
     * Container that receives the premium rows (at most two) plus a 10dp spacer in onPostExecute.
     */
    private LinearLayout premiumLayout;
    private LinearLayout countriesLayout;

    /**
     * Shows the waiting animation and text while GetCountries runs; onPostExecute hides it.
     */
    private WebView waitWebView;

    /**
     * Countries in display order, built in initView and filled by doInBackground; premium entries
     * and the stored home country can be placed first by insertion at index 0.
     */
    private ArrayList<SICountry> arrayOfCountries;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_countries, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here because initView reads getView(), which is only non-null once onCreateView has
        // returned the inflated layout.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle params = new Bundle();
        // Name and class are fixed strings, so a screen_view event is logged under the same label
        // each time the fragment resumes, including on return from the next screen.
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SICountriesViewController");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SICountriesViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * Builds the static parts of the screen and starts the network load; it must run once per
     * created view because it creates a fresh arrayOfCountries and a new GetCountries task.
     */
    public void initView(){
        //fonts
        ((TextView)getView().findViewById(R.id.titreTextView)).setTypeface(SIFonts.getArialBlack(activity));

        paysTextView = ((TextView)getView().findViewById(R.id.paysTextView));
        paysTextView.setTypeface(SIFonts.getLatoBold(activity));
        premiumLayout = (LinearLayout)getView().findViewById(R.id.premiumLayout);

        //buttons
        ImageView btnMenuImageView = ((ImageView)getView().findViewById(R.id.btnMenuImageView));
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the side menu held by the activity rather than navigating away.
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });
        ImageView backImageView = ((ImageView)getView().findViewById(R.id.backImageView));
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Delegates back navigation to the activity; the true argument is passed through
                // unchanged.
                activity.back(true);
            }
        });

        countriesLayout = (LinearLayout) getView().findViewById(R.id.countriesLayout);

        //wait
        String attente = "<html><head>" +
                "<style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { " +
                "body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;}" +
                " img {border:0px;} strong {font-size:14px;}" +
                " a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
        // The relative src only resolves because the page is loaded with the android_asset base
        // URL below, so waiting.gif and the font file must live in the app's assets folder.
        attente += "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
        attente += "<center>"+getString(R.string.Patientez_nous_travaillons_pour_vous)+"</center>";
        attente += "</body></html>";

        waitWebView = ((WebView) getView().findViewById(R.id.waitWebView));
        // Loading with a base URL instead of plain loadData lets the relative image and font paths
        // reach the bundled assets.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", attente, "text/html","UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        // JavaScript and plugins are turned on for this local page; the markup itself is static
        // HTML built above.
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        // Reset before the task starts so doInBackground appends to an empty list each time the
        // view is initialised.
        arrayOfCountries = new ArrayList<SICountry>();

        // Starts the load; the list stays empty and the waiting page stays visible until
        // onPostExecute runs.
        new GetCountries().startTask();
    }

    /**
     * Builds a country from the given values and appends it to arrayOfCountries, so it must be
     * called after initView has created the list and before onPostExecute renders it. Appended
     * entries go at the end, after any home country inserted at index 0.
     */
    public void addCountryBouchon(String nom, String code, int idCountry, boolean isPremium){

        SICountry country = new SICountry();
        country.setNom(nom);
        country.setCode(code);
        country.setIdCountry(idCountry);
        country.setPremium(isPremium);
        arrayOfCountries.add(country);
    }


    /**
     * Network task whose doInBackground fills arrayOfCountries and the A/B fields on the order,
     * and whose onPostExecute builds all the rows from them.
     */
    public class GetCountries extends SIAsyncTask {

        /**
         * Kept as a field so onPostExecute can check the error flag of the same response that
         * doInBackground parsed.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            //webService
            resultFlux = SIWebServices.getCountries(activity);

            // With no response or no data, nothing is parsed, arrayOfCountries stays empty and
            // only the error check in onPostExecute can show anything.
            if(resultFlux != null && resultFlux.getData() != null) {

                //AB test
                JSONObject jsonObject = null;
                try {
                    // Each JSON read has its own try, so a missing key only leaves that value null
                    // or zero and parsing continues with the next section.
                    jsonObject = resultFlux.getData().getJSONObject("ABTesting");
                } catch (JSONException e) {
                }
                if(jsonObject != null) {
                    System.out.println("LOGDEV ABTesting "+jsonObject.toString());

                    String code = null;

                    try {
                        // The A/B code is nested one level deeper, under ab_testing, than the id
                        // read below.
                        code = jsonObject.getJSONObject("ab_testing").getString("code");
                    } catch (JSONException e) {
                    }

                    if(code != null) {
                        // A missing code leaves the order's previous code untouched rather than
                        // clearing it.
                        activity.currentCommande.setCodeAB(code);
                    }

                    int idAB = 0;
                    try {
                        idAB = jsonObject.getInt("id");
                    } catch (JSONException e) {
                    }

                    // Zero, the default after a failed read, is treated as no id, so only positive
                    // ids are stored.
                    if(idAB > 0) {
                        activity.currentCommande.setDeviceIDAB(idAB);
                    }
                }

                //premium
                JSONArray jsonArrayPremium = null;

                try {
                    // Premium countries come from the CountriesPrimary array; every entry built
                    // from it is marked premium.
                    jsonArrayPremium = resultFlux.getData().getJSONArray("CountriesPrimary");
                } catch (JSONException e) {
                }

                // Records whether the stored home country was found among the premium entries, so
                // the regular list does not promote it a second time.
                boolean premiumIsSet = false;

                if(jsonArrayPremium != null){
                    for(int i = 0 ; i < jsonArrayPremium.length() ; i++){

                        JSONObject currentJSON = null;
                        try {
                            // A failed read or an element that is not an object leaves currentJSON
                            // null and that element is skipped; a non-object element makes the
                            // cast throw instead.
                            currentJSON = (JSONObject) jsonArrayPremium.get(i);
                        } catch (JSONException e) {
                        }

                        if(currentJSON != null) {
                            SICountry countryTmp = new SICountry();

                            try {
                                countryTmp.setNom(currentJSON.getString("country_name"));
                            } catch (JSONException e) {
                            }
                            try {
                                countryTmp.setCode(currentJSON.getString("country_code"));
                            } catch (JSONException e) {
                            }
                            // Premium is set unconditionally here, so every CountriesPrimary entry
                            // ends up in the premium block of onPostExecute.
                            countryTmp.setPremium(true);

                            // The home country is the value stored under SIConstantes.kKeyPays; it
                            // is compared to each country code to find the user's own country.
                            if(countryTmp.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays))) {
                                premiumIsSet = true;
                                // Inserting at index 0 puts the home country first, so it becomes
                                // the first cell of the first premium row; e.g. premium codes X,
                                // Y, Z with Y stored give the order Y, X, Z.
                                arrayOfCountries.add(0, countryTmp);
                            } else {
                                arrayOfCountries.add(countryTmp);
                            }
                        }
                    }
                }

                //all
                JSONArray jsonArrayCountries = null;
                try {
                    // Regular countries come from the Countries array and are appended after any
                    // premium entries already in the list.
                    jsonArrayCountries = resultFlux.getData().getJSONArray("Countries");
                } catch (JSONException e) {
                }

                if(jsonArrayCountries != null){

                    for(int i = 0 ; i < jsonArrayCountries.length() ; i++){

                        JSONObject currentJSON = null;
                        try {
                            currentJSON = (JSONObject) jsonArrayCountries.get(i);
                        } catch (JSONException e) {
                        }

                        if(currentJSON != null) {
                            SICountry countryTmp = new SICountry();

                            try {
                                countryTmp.setNom(currentJSON.getString("country_name"));
                            } catch (JSONException e) {
                            }
                            try {
                                countryTmp.setCode(currentJSON.getString("country_code"));
                            } catch (JSONException e) {
                            }
                            countryTmp.setPremium(false);

                            // Only when the home country was not among the premium entries is its
                            // regular entry promoted to premium and placed first, so the user's
                            // country is shown at the top in either case.
                            if(countryTmp.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays)) && !premiumIsSet) {
                                countryTmp.setPremium(true);
                                // The promoted entry is the first item of the list and so the
                                // first cell of the first premium row.
                                arrayOfCountries.add(0, countryTmp);
                                //on duplique
                                SICountry countryManuel = new SICountry();
                                try {
                                    countryManuel.setNom(currentJSON.getString("country_name"));
                                } catch (JSONException e) {
                                }
                                try {
                                    countryManuel.setCode(currentJSON.getString("country_code"));
                                } catch (JSONException e) {
                                }

                                // A second copy built from the same JSON, with no setPremium call,
                                // is appended at the current position, so the home country can
                                // also appear in list order among the regular countries.
                                arrayOfCountries.add(countryManuel);

                            } else {
                                // Entries that are not the home country, or any once a premium
                                // match was found, stay non-premium in response order.
                                arrayOfCountries.add(countryTmp);
                            }

                        }

                    }
                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The view can be gone if the fragment was destroyed while the request ran; all later
            // steps touch views, so the method stops here.
            if (getView() == null)
                return;

            // The waiting page is hidden even on error, so the user sees the dialog and whatever
            // countries were parsed.
            waitWebView.setVisibility(View.GONE);
            paysTextView.setVisibility(View.VISIBLE);

            if(resultFlux != null){
                //erreur
                if(resultFlux.isError()){
                    // Only a non-null response that reports an error shows the dialog; a null
                    // response shows none and leaves the screen with empty rows.
                    new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, null).show();
                }
            }

            //splitOfFragments
            ArrayList<ArrayList<SICountry>> splitOfPremiumCountriesArraysOK = new ArrayList<ArrayList<SICountry>>();
            // Each inner list becomes one inflated row of up to three cells; premium and regular
            // countries are grouped separately so they go to different containers.
            ArrayList<ArrayList<SICountry>> splitOfCountriesArraysOK = new ArrayList<ArrayList<SICountry>>();
            int currentPremiumArrayIndex = 0;
            int numberOfItemInCurrentPremiumArray = 0;
            int currentArrayIndex = 0;
            int numberOfItemInCurrentArray = 0;

            for (SICountry country : arrayOfCountries) {

                if(country.isPremium()) {

                    // A new group opens when the counter is 0 or 3. Trace for a, b, c, d: a opens
                    // group 1 and makes the count 1; b and c join it (2, 3); d sees 3, opens group
                    // 2, resets to 0 and increments to 1. So groups hold at most three countries
                    // in list order.
                    if (numberOfItemInCurrentPremiumArray == 0 || numberOfItemInCurrentPremiumArray == 3) {
                        splitOfPremiumCountriesArraysOK.add(new ArrayList<SICountry>());
                        currentPremiumArrayIndex = splitOfPremiumCountriesArraysOK.size() - 1;
                        splitOfPremiumCountriesArraysOK.get(currentPremiumArrayIndex).add(country);

                        // The reset happens before the increment below, so the country that opened
                        // the new group counts as its first item.
                        if (numberOfItemInCurrentPremiumArray == 3) {//reset
                            numberOfItemInCurrentPremiumArray = 0;
                        }
                    } else {
                        splitOfPremiumCountriesArraysOK.get(currentPremiumArrayIndex).add(country);
                    }

                    numberOfItemInCurrentPremiumArray++;
                } else {

                    // Same three-per-group rule as the premium branch, with its own counters, so
                    // the two blocks group independently.
                    if (numberOfItemInCurrentArray == 0 || numberOfItemInCurrentArray == 3) {
                        splitOfCountriesArraysOK.add(new ArrayList<SICountry>());
                        currentArrayIndex = splitOfCountriesArraysOK.size() - 1;
                        splitOfCountriesArraysOK.get(currentArrayIndex).add(country);

                        if (numberOfItemInCurrentArray == 3) {//reset
                            numberOfItemInCurrentArray = 0;
                        }
                    } else {
                        splitOfCountriesArraysOK.get(currentArrayIndex).add(country);
                    }

                    numberOfItemInCurrentArray++;
                }
            }

            // Counts the premium rows added so the loop can stop after the second one.
            int numberPremium = 0;
            for (ArrayList<SICountry> arrayCountries : splitOfPremiumCountriesArraysOK) {

                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated with a null parent because the row is added to its container by addView
                // at the end of the loop.
                View child = inflater.inflate(R.layout.row_country, null);

                LinearLayout country1Layout = (LinearLayout)child.findViewById(R.id.country1Layout);
                LinearLayout country2Layout = (LinearLayout)child.findViewById(R.id.country2Layout);
                LinearLayout country3Layout = (LinearLayout)child.findViewById(R.id.country3Layout);

                // Index 0 always exists because each group is created together with its first
                // country.
                final SICountry country1 = arrayCountries.get(0);
                TextView paysName1TextView = ((TextView) child.findViewById(R.id.paysName1TextView));
                paysName1TextView.setTypeface(SIFonts.getLatoBold(activity));
                paysName1TextView.setText(country1.getNom());

                ImageView drapeau1ImageView = ((ImageView) child.findViewById(R.id.drapeau1ImageView));
                drapeau1ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Resource lookup by country code; getIdentifier returns 0 when no drawable has
                // that name, and the value set here is replaced just below.
                int resID = getResources().getIdentifier(country1.getCode().toLowerCase(), "drawable", activity.getPackageName());

                drapeau1ImageView.setImageResource(resID);

                //pour le pays que l'on ne peux pas importer comme android
                if(country1.getCode().toLowerCase().equals("do")){
                    // do is a Java keyword, so no drawable can be named do; that flag is looked up
                    // under do1 instead.
                    int resIDP3 = getResources().getIdentifier("do1", "drawable", activity.getPackageName());
                    drapeau1ImageView.setImageResource(resIDP3);
                } else {
                    int resIDP3 = getResources().getIdentifier(country1.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName());
                    drapeau1ImageView.setImageResource(resIDP3);
                }

                // Tapping a cell stores the country on the current order, logs the choice to
                // Firebase with the code, to Facebook App Events and to Adjust, then pushes the
                // next screen.
                country1Layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.currentCommande.setCountry(country1);

                        Bundle params = new Bundle();
                        // The country code is the only parameter sent with the Firebase choix_pays
                        // event; the Facebook event below carries no parameters.
                        params.putString("code_pays", country1.getCode());
                        activity.mFirebaseAnalytics.logEvent("choix_pays", params);

                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("choix_pays");

                        // Sends the fixed Adjust event token on every country choice, whatever
                        // country was picked.
                        AdjustEvent event = new AdjustEvent("cxys32");
                        Adjust.trackEvent(event);

                        //on verifie l'ab test overflow choix de pays
                        if(activity.currentCommande.getCodeAB() == null){
                            // Only the code B leads to SIPageABTestingFragment; a null code, A or
                            // any other value opens SITypesFragment, so missing A/B data falls
                            // back to the usual path.
                            SITypesFragment typesFragment = new SITypesFragment();
                            activity.pushFragment(typesFragment, true);
                        } else if(activity.currentCommande.getCodeAB().equals("A")){
                            SITypesFragment typesFragment = new SITypesFragment();
                            activity.pushFragment(typesFragment, true);
                        } else if(activity.currentCommande.getCodeAB().equals("B")){
                            SIPageABTestingFragment pageABTestingFragment = new SIPageABTestingFragment();
                            activity.pushFragment(pageABTestingFragment, true);
                        } else {
                            SITypesFragment typesFragment = new SITypesFragment();
                            activity.pushFragment(typesFragment, true);
                        }
                    }
                });

                // The second and third cells are filled only when the group has that many
                // countries; otherwise they are hidden.
                if(arrayCountries.size() > 1) {
                    final SICountry country2 = arrayCountries.get(1);
                    TextView paysName2TextView = ((TextView) child.findViewById(R.id.paysName2TextView));
                    paysName2TextView.setTypeface(SIFonts.getLatoBold(activity));
                    paysName2TextView.setText(country2.getNom());

                    ImageView drapeau2ImageView = ((ImageView) child.findViewById(R.id.drapeau2ImageView));
                    drapeau2ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    //pour le pays que l'on ne peux pas importer comme android
                    if(country2.getCode().toLowerCase().equals("do")){
                        int resIDP3 = getResources().getIdentifier("do1", "drawable", activity.getPackageName());
                        drapeau2ImageView.setImageResource(resIDP3);
                    } else {
                        int resIDP3 = getResources().getIdentifier(country2.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName());
                        drapeau2ImageView.setImageResource(resIDP3);
                    }

                    country2Layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            activity.currentCommande.setCountry(country2);

                            Bundle params = new Bundle();
                            params.putString("code_pays", country2.getCode());
                            activity.mFirebaseAnalytics.logEvent("choix_pays", params);

                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent("choix_pays");

                            AdjustEvent event = new AdjustEvent("cxys32");
                            Adjust.trackEvent(event);

                            //on verifie l'ab test overflow choix de pays
                            if(activity.currentCommande.getCodeAB() == null){
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            } else if(activity.currentCommande.getCodeAB().equals("A")){
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            } else if(activity.currentCommande.getCodeAB().equals("B")){
                                SIPageABTestingFragment pageABTestingFragment = new SIPageABTestingFragment();
                                activity.pushFragment(pageABTestingFragment, true);
                            } else {
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            }
                        }
                    });

                } else {
                    // INVISIBLE rather than GONE keeps the empty cell's space, so a short last row
                    // keeps its cells aligned with the full rows above.
                    country2Layout.setVisibility(View.INVISIBLE);
                }


                // Same handling as the second cell: a group of three fills this cell, smaller
                // groups leave it invisible.
                if(arrayCountries.size() > 2) {
                    final SICountry country3 = arrayCountries.get(2);
                    TextView paysName3TextView = ((TextView) child.findViewById(R.id.paysName3TextView));
                    paysName3TextView.setTypeface(SIFonts.getLatoBold(activity));
                    paysName3TextView.setText(country3.getNom());

                    ImageView drapeau3ImageView = ((ImageView) child.findViewById(R.id.drapeau3ImageView));
                    drapeau3ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    //pour le pays que l'on ne peux pas importer comme android
                    if(country3.getCode().toLowerCase().equals("do")){
                        int resIDP3 = getResources().getIdentifier("do1", "drawable", activity.getPackageName());
                        drapeau3ImageView.setImageResource(resIDP3);
                    } else {
                        int resIDP3 = getResources().getIdentifier(country3.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName());
                        drapeau3ImageView.setImageResource(resIDP3);
                    }

                    country3Layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            activity.currentCommande.setCountry(country3);

                            Bundle params = new Bundle();
                            params.putString("code_pays", country3.getCode());
                            activity.mFirebaseAnalytics.logEvent("choix_pays", params);

                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent("choix_pays");

                            AdjustEvent event = new AdjustEvent("cxys32");
                            Adjust.trackEvent(event);

                            //on verifie l'ab test overflow choix de pays
                            if(activity.currentCommande.getCodeAB() == null){
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            } else if(activity.currentCommande.getCodeAB().equals("A")){
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            } else if(activity.currentCommande.getCodeAB().equals("B")){
                                SIPageABTestingFragment pageABTestingFragment = new SIPageABTestingFragment();
                                activity.pushFragment(pageABTestingFragment, true);
                            } else {
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            }
                        }
                    });

                } else {
                    country3Layout.setVisibility(View.INVISIBLE);
                }

                // Rows are appended in group order, so the home country placed at index 0 appears
                // in the top left cell.
                premiumLayout.addView(child);

                numberPremium++;

                //deux lignes premium au maximum
                if(numberPremium == 2){
                    // Only two premium rows are drawn, so at most six premium countries appear;
                    // premium groups beyond the second are never shown in either block.
                    break;
                }
            }

            // A 10dp spacer added after the premium rows, even when there are none, separates them
            // from the regular block.
            View child = new View(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 10));
            child.setLayoutParams(params);

            premiumLayout.addView(child);

            // Regular rows go to a separate container looked up here; getView() is non-null
            // because of the check at the top of onPostExecute.
            LinearLayout nopremiumLayout = (LinearLayout)getView().findViewById(R.id.nopremiumLayout);

            // Unlike the premium loop, this one has no row limit, so every regular group is drawn.
            for (ArrayList<SICountry> arrayCountries : splitOfCountriesArraysOK) {

                LayoutInflater inflater = activity.getLayoutInflater();
                child = inflater.inflate(R.layout.row_country, null);

                LinearLayout country1Layout = (LinearLayout)child.findViewById(R.id.country1Layout);
                LinearLayout country2Layout = (LinearLayout)child.findViewById(R.id.country2Layout);
                LinearLayout country3Layout = (LinearLayout)child.findViewById(R.id.country3Layout);

                // The first cell is always filled; its flag lookup, click logging and A/B routing
                // match the premium rows exactly.
                final SICountry country1 = arrayCountries.get(0);
                TextView paysName1TextView = ((TextView) child.findViewById(R.id.paysName1TextView));
                paysName1TextView.setTypeface(SIFonts.getLatoBold(activity));
                paysName1TextView.setText(country1.getNom());

                ImageView drapeau1ImageView = ((ImageView) child.findViewById(R.id.drapeau1ImageView));
                drapeau1ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                //pour le pays que l'on ne peux pas importer comme android
                if(country1.getCode().toLowerCase().equals("do")){
                    int resIDP3 = getResources().getIdentifier("do1", "drawable", activity.getPackageName());
                    drapeau1ImageView.setImageResource(resIDP3);
                } else {
                    int resIDP3 = getResources().getIdentifier(country1.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName());
                    drapeau1ImageView.setImageResource(resIDP3);
                }

                country1Layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.currentCommande.setCountry(country1);

                        Bundle params = new Bundle();
                        params.putString("code_pays", country1.getCode());
                        activity.mFirebaseAnalytics.logEvent("choix_pays", params);

                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("choix_pays");

                        AdjustEvent event = new AdjustEvent("cxys32");
                        Adjust.trackEvent(event);

                        //on verifie l'ab test overflow choix de pays
                        if(activity.currentCommande.getCodeAB() == null){
                            SITypesFragment typesFragment = new SITypesFragment();
                            activity.pushFragment(typesFragment, true);
                        } else if(activity.currentCommande.getCodeAB().equals("A")){
                            SITypesFragment typesFragment = new SITypesFragment();
                            activity.pushFragment(typesFragment, true);
                        } else if(activity.currentCommande.getCodeAB().equals("B")){
                            SIPageABTestingFragment pageABTestingFragment = new SIPageABTestingFragment();
                            activity.pushFragment(pageABTestingFragment, true);
                        } else {
                            SITypesFragment typesFragment = new SITypesFragment();
                            activity.pushFragment(typesFragment, true);
                        }
                    }
                });

                // A second country fills the middle cell; a group of one leaves it invisible.
                if(arrayCountries.size() > 1) {
                    final SICountry country2 = arrayCountries.get(1);
                    TextView paysName2TextView = ((TextView) child.findViewById(R.id.paysName2TextView));
                    paysName2TextView.setTypeface(SIFonts.getLatoBold(activity));
                    paysName2TextView.setText(country2.getNom());

                    ImageView drapeau2ImageView = ((ImageView) child.findViewById(R.id.drapeau2ImageView));
                    drapeau2ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    //pour le pays que l'on ne peux pas importer comme android
                    if(country2.getCode().toLowerCase().equals("do")){
                        int resIDP3 = getResources().getIdentifier("do1", "drawable", activity.getPackageName());
                        drapeau2ImageView.setImageResource(resIDP3);
                    } else {
                        int resIDP3 = getResources().getIdentifier(country2.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName());
                        drapeau2ImageView.setImageResource(resIDP3);
                    }

                    country2Layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            activity.currentCommande.setCountry(country2);

                            Bundle params = new Bundle();
                            params.putString("code_pays", country2.getCode());
                            activity.mFirebaseAnalytics.logEvent("choix_pays", params);

                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent("choix_pays");

                            AdjustEvent event = new AdjustEvent("cxys32");
                            Adjust.trackEvent(event);

                            //on verifie l'ab test overflow choix de pays
                            if(activity.currentCommande.getCodeAB() == null){
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            } else if(activity.currentCommande.getCodeAB().equals("A")){
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            } else if(activity.currentCommande.getCodeAB().equals("B")){
                                SIPageABTestingFragment pageABTestingFragment = new SIPageABTestingFragment();
                                activity.pushFragment(pageABTestingFragment, true);
                            } else {
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            }
                        }
                    });

                } else {
                    // Kept INVISIBLE so a last row of one country still uses the three-column
                    // spacing.
                    country2Layout.setVisibility(View.INVISIBLE);
                }

                if(arrayCountries.size() > 2) {
                    final SICountry country3 = arrayCountries.get(2);
                    TextView paysName3TextView = ((TextView) child.findViewById(R.id.paysName3TextView));
                    paysName3TextView.setTypeface(SIFonts.getLatoBold(activity));
                    paysName3TextView.setText(country3.getNom());

                    ImageView drapeau3ImageView = ((ImageView) child.findViewById(R.id.drapeau3ImageView));
                    drapeau3ImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    //pour le pays que l'on ne peux pas importer comme android
                    if(country3.getCode().toLowerCase().equals("do")){
                        int resIDP3 = getResources().getIdentifier("do1", "drawable", activity.getPackageName());
                        drapeau3ImageView.setImageResource(resIDP3);
                    } else {
                        int resIDP3 = getResources().getIdentifier(country3.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName());
                        drapeau3ImageView.setImageResource(resIDP3);
                    }

                    country3Layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            activity.currentCommande.setCountry(country3);

                            Bundle params = new Bundle();
                            params.putString("code_pays", country3.getCode());
                            activity.mFirebaseAnalytics.logEvent("choix_pays", params);

                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent("choix_pays");

                            AdjustEvent event = new AdjustEvent("cxys32");
                            Adjust.trackEvent(event);

                            //on verifie l'ab test overflow choix de pays
                            if(activity.currentCommande.getCodeAB() == null){
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            } else if(activity.currentCommande.getCodeAB().equals("A")){
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            } else if(activity.currentCommande.getCodeAB().equals("B")){
                                SIPageABTestingFragment pageABTestingFragment = new SIPageABTestingFragment();
                                activity.pushFragment(pageABTestingFragment, true);
                            } else {
                                SITypesFragment typesFragment = new SITypesFragment();
                                activity.pushFragment(typesFragment, true);
                            }
                        }
                    });

                } else {
                    // Same spacing rule for the third cell of a short final row.
                    country3Layout.setVisibility(View.INVISIBLE);
                }

                // Each regular row is added in group order, so these rows keep the order of the
                // Countries array after any promoted home country.
                nopremiumLayout.addView(child);
            }

        }

    }
}
