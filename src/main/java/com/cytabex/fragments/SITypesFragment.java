/*
 * Fetches the order types available for the current order's country from a web service and shows
 * them two per row, then sends the user onward when one is tapped. initView sets up the header,
 * shows an animated waiting page in a WebView and starts GetTypes. GetTypes parses the JSON result
 * into arrayOfTypes; its onPostExecute hides the waiting page, pairs the types and inflates one
 * row view per pair. Tapping a type writes it into the activity's shared currentCommande, logs
 * analytics events, and pushes either the camera screen (after a warning dialog) or the order
 * recap screen. The host activity must be SIMainActivity, which supplies navigation, analytics and
 * the order state.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.cytabex.models.SIResultFlux;
import com.cytabex.models.SIType;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SITypesFragment extends Fragment {

    /**
     * Set in onAttach and used by every listener and by the task, so the fragment must be attached
     * before initView runs.
     */
    private SIMainActivity activity;
    private LinearLayout typesLayout;
    /**
     * Filled by GetTypes and addType, and read by onPostExecute to build the rows. initView resets
     * it to empty before the task starts.
     */
    private ArrayList<SIType> arrayOfTypes;
    private TextView typesTextView;
    /**
     * Stays visible from initView until onPostExecute hides it, whether or not the request failed.
     */
    private WebView waitWebView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the fragment is hosted by any other kind of activity.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_types, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so getView() already returns the inflated
        // layout that initView searches.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, including when the user comes back from a screen this fragment
        // pushed, so one visit can produce several screen_view events.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SITypesViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SITypesViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Looks up the views, wires the menu and back buttons, shows the waiting page, then starts the
     * download. The steps depend on getView() being non-null, so this must not run before the
     * layout exists.
     */
    public void initView() {

        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(activity));

        typesTextView = (TextView)getView().findViewById(R.id.typesTextView);
        typesTextView.setTypeface(SIFonts.getLatoBold(activity));

        ImageView btnMenuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        // Opens the activity's drawer on its menu panel; both fields belong to the activity, not
        // to this fragment.
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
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

        typesLayout = (LinearLayout)getView().findViewById(R.id.typesLayout);

        // Builds the waiting page. The image source is relative, so it only loads because of the
        // asset base URL given when the page is loaded below.
        String html = "<html><head>";
        html += "<style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\")";
        html += " { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style>";

        html += "<meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"";
        html += "/>";

        html += "</head><body  style=\"background-color: transparent;\">";

        html += "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
        html += "<center>" + getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";
        html += "</body></html>";

        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        waitWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        // Must exist before the task starts, because doInBackground appends to it.
        arrayOfTypes = new ArrayList<SIType>();

        new GetTypes().startTask();
    }

    /**
     * Builds a type with only name, image and colour set. The id, camera flag and content
     * dictionary stay unset, so a click handler reading getContentDict() on such a type would get
     * no amount or offers. A type added after onPostExecute has run does not appear, because the
     * rows are built only once.
     */
    public void addType(String nom, String image, String couleur) {
        SIType type = new SIType();

        type.setNom(nom);
        type.setImage(image);
        type.setCouleur(couleur);
        arrayOfTypes.add(type);
    }

    //-----------------------------------------------------
    // #pragma mark - Events
    //-----------------------------------------------------

    public void photoFinished() {
        // Pushes the validation screen. The camera fragment gets a reference to this fragment
        // (typesFragment), through which this method can be reached after a photo is taken.
        SIValiderTypePhotoFragment validerTypePhotoFragment = new SIValiderTypePhotoFragment();
        activity.pushFragment(validerTypePhotoFragment, true);
    }

    //-----------------------------------------------------
    // #pragma mark - Asynchronous Tasks
    //-----------------------------------------------------

    public class GetTypes extends SIAsyncTask {

        /**
         * Kept as a field so onPostExecute can check isError() after the background step has
         * finished.
         */
        public SIResultFlux resultFlux;

        public GetTypes() {

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The request is keyed by the current order's country code, so currentCommande and its
            // country must already be set when this fragment loads.
            resultFlux = SIWebServices.getTypes(activity, activity.currentCommande.getCountry().getCode());

            // A null result or null data adds nothing, so onPostExecute builds no rows and only
            // adds the bottom spacer.
            if((resultFlux != null) && (resultFlux.getData() != null)) {
                JSONArray jsonArray = null;

                try {
                    // If "result" is missing or not an array, jsonArray stays null and the list
                    // stays empty.
                    jsonArray = resultFlux.getData().getJSONArray("result");
                } catch (JSONException e) {

                }

                if(jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = null;

                        try {
                            // An entry that get() cannot read leaves jsonObject null and is
                            // skipped without aborting the loop.
                            jsonObject = (JSONObject) jsonArray.get(i);
                        } catch (JSONException e) {

                        }

                        if(jsonObject != null) {
                            SIType siType = new SIType();

                            // Each field has its own try, so a missing key such as "id" or
                            // "purpose" skips only that setter. The type is still kept with
                            // whatever fields did parse.
                            try {
                                siType.setIdType(jsonObject.getInt("id"));
                            } catch (JSONException e) {

                            }

                            try {
                                siType.setNom(jsonObject.getJSONObject("purpose").getString("label"));
                            } catch (JSONException e) {

                            }

                            try {
                                siType.setImage(jsonObject.getJSONObject("purpose").getString("thumbnail"));
                            } catch (JSONException e) {

                            }

                            try {
                                siType.setCouleur(jsonObject.getJSONObject("purpose").getString("photo_background_color"));
                            } catch (JSONException e) {

                            }

                            try {
                                siType.setOnlyBackCamera(jsonObject.getJSONObject("purpose").getBoolean("only_back_camera"));
                            } catch (JSONException e) {

                            }

                            // The whole JSON object is kept so that "amount" and "optional_offers"
                            // can be read later when drawing the row and handling clicks.
                            siType.setContentDict(jsonObject);

                            // With code "B", only types whose amount is above zero are kept. A
                            // missing or non-numeric amount counts as 0.0 and drops the type.
                            // Example: amounts 0, 4.99 and a missing one keep just the 4.99 type
                            // under "B", but all three with any other code or none.
                            if((activity.currentCommande.getCodeAB() != null) && (activity.currentCommande.getCodeAB().equals("B"))) {
                                double amount = 0.0;

                                try {
                                    amount = jsonObject.getDouble("amount");
                                } catch (JSONException e) {

                                }

                                if(amount > 0.0) {
                                    arrayOfTypes.add(siType);
                                }
                            }else{
                                arrayOfTypes.add(siType);
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A null view means the fragment's layout is gone, for example after navigating away.
            // Every UI update is then skipped, because the view fields would point at detached
            // views.
            if(getView() != null) {
                waitWebView.setVisibility(View.GONE);

                // The dialog does not stop the rest: rows are still built from whatever was parsed
                // before the error.
                if(resultFlux != null && resultFlux.isError()) {
                    new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, null).show();
                }

                // Pairs the types: compteur 0 or 2 starts a new row, 1 appends to the current row.
                // Five types A to E trace as 0→new [A], 1→[A,B], 2→new [C] and reset to 1,
                // 1→[C,D], 2→new [E]. That gives rows [A,B], [C,D], [E]. An empty list gives no
                // rows.
                ArrayList<ArrayList<SIType>> rows = new ArrayList<ArrayList<SIType>>();
                int compteur = 0;
                for(SIType type : arrayOfTypes) {
                    if((compteur == 0) || (compteur == 2)) {
                        rows.add(new ArrayList<SIType>());
                        rows.get(rows.size() - 1).add(type);

                        if(compteur == 2) {
                            compteur = 1;
                        }else{
                            compteur++;
                        }
                    }else{
                        rows.get(rows.size() - 1).add(type);

                        compteur++;
                    }
                }

                for(ArrayList<SIType> types : rows) {
                    // Inflated without a parent, so the root's layout_* attributes from the row
                    // layout are not applied. addView later gives the row the container's default
                    // layout params.
                    View rowTypeView = activity.getLayoutInflater().inflate(R.layout.row_type, null);

                    LinearLayout type1Layout = (LinearLayout)rowTypeView.findViewById(R.id.type1Layout);
                    LinearLayout type2Layout = (LinearLayout)rowTypeView.findViewById(R.id.type2Layout);

                    TextView typeName1TextView = (TextView)rowTypeView.findViewById(R.id.typeName1TextView);
                    typeName1TextView.setTypeface(SIFonts.getLatoBold(activity));

                    View type1View = rowTypeView.findViewById(R.id.type1View);

                    View type2View = rowTypeView.findViewById(R.id.type2View);

                    TextView typeNameBis1TextView = (TextView)rowTypeView.findViewById(R.id.typeNameBis1TextView);
                    typeNameBis1TextView.setTypeface(SIFonts.getLatoRegular(activity));

                    TextView typeNameBis2TextView = (TextView)rowTypeView.findViewById(R.id.typeNameBis2TextView);
                    typeNameBis2TextView.setTypeface(SIFonts.getLatoRegular(activity));

                    // Every row is created holding one type, so index 0 always exists.
                    final SIType type1 = types.get(0);
                    typeName1TextView.setText(type1.getNom());

                    double amount1 = 0.0;

                    try {
                        amount1 = type1.getContentDict().getDouble("amount");
                    } catch (JSONException e) {

                    }

                    // A positive amount gives a green badge with the travaillee_et_validee text.
                    // Zero, negative or missing amounts give a light grey badge with the gratuit
                    // text. The corner radius is 15 dp converted to pixels.
                    if(amount1 > 0.0) {
                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Color.rgb(0, 255, 0));
                        shape.setCornerRadius(SIUtils.getValueInDP(activity, 15));

                        type1View.setBackground(shape);

                        typeNameBis1TextView.setText(getString(R.string.travaillee_et_validee));
                    }else {
                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Color.rgb(225, 225, 225));
                        shape.setCornerRadius(SIUtils.getValueInDP(activity, 15));

                        type1View.setBackground(shape);

                        typeNameBis1TextView.setText(getString(R.string.gratuit));
                    }

                    // The listener captures type1 as final, so each row's first slot always refers
                    // to its own type.
                    type1Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The type and its camera restriction go into the shared order before
                            // any navigation, because the screens pushed next read them from
                            // currentCommande.
                            activity.currentCommande.setType(type1);
                            activity.currentCommande.setOnlyBackCamera(type1.isOnlyBackCamera());

                            Bundle bundle1 = new Bundle();
                            // The service value joins the id and the name with an underscore, e.g.
                            // id 12 named Passport gives "12_Passport". A type whose id never
                            // parsed uses SIType's default id.
                            bundle1.putString("service", "" + type1.getIdType() + "_" + type1.getNom());
                            activity.mFirebaseAnalytics.logEvent("choix_service", bundle1);

                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent("choix_service");

                            // Firebase, the Facebook logger and Adjust each receive a separate
                            // record of the same choice.
                            AdjustEvent adjustEvent = new AdjustEvent("jslrk9");
                            Adjust.trackEvent(adjustEvent);

                            JSONArray propositions = null;

                            try {
                                // Read but not needed to choose the next screen when the camera
                                // check below takes the first branch.
                                propositions = type1.getContentDict().getJSONArray("optional_offers");
                            } catch (JSONException e) {

                            }

                            // When the type needs the back camera but the order is not set to use
                            // it, a warning is shown first. Only the OK button opens the camera
                            // screen; dismissing the dialog any other way leaves the user on this
                            // list.
                            if((activity.currentCommande.isOnlyBackCamera()) && (!activity.currentCommande.isBackCamera())) {
                                new AlertDialog.Builder(activity)
                                        .setMessage(getString(R.string.message_camera_back_use))
                                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SIAppareilPhotoFragment appareilPhotoFragment = new SIAppareilPhotoFragment();
                                                // Gives the camera screen a reference to this
                                                // fragment, so it can call back into it.
                                                appareilPhotoFragment.typesFragment = SITypesFragment.this;
                                                activity.pushFragment(appareilPhotoFragment, true);
                                            }
                                        }).show();
                            }else {
                                if ((propositions != null) && (propositions.length() > 0)) {
                                    SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
                                    activity.pushFragment(recapCommandeFragment, true);
                                } else {
                                    SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
                                    activity.pushFragment(recapCommandeFragment, true);
                                }
                            }
                        }
                    });

                    // The second slot is filled only when the row holds two types, which is false
                    // only for the last row of an odd-sized list.
                    if(types.size() > 1) {
                        final SIType type2 = types.get(1);

                        TextView typeName2TextView = (TextView) rowTypeView.findViewById(R.id.typeName2TextView);
                        typeName2TextView.setTypeface(SIFonts.getLatoBold(activity));
                        typeName2TextView.setText(type2.getNom());

                        double amount2 = 0.0;

                        try {
                            amount2 = type2.getContentDict().getDouble("amount");
                        } catch (JSONException e) {

                        }

                        if(amount2 > 0.0) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(Color.rgb(0, 255, 0));
                            shape.setCornerRadius(SIUtils.getValueInDP(activity, 15));

                            type2View.setBackground(shape);

                            typeNameBis2TextView.setText(getString(R.string.travaillee_et_validee));
                        }else {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(Color.rgb(225, 225, 225));
                            shape.setCornerRadius(SIUtils.getValueInDP(activity, 15));

                            type2View.setBackground(shape);

                            typeNameBis2TextView.setText(getString(R.string.gratuit));
                        }

                        // Mirrors the first slot's handler for type2. Like type1, it sets the
                        // order fields first, then logs, then navigates.
                        type2Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.currentCommande.setType(type2);
                                activity.currentCommande.setOnlyBackCamera(type2.isOnlyBackCamera());
                                System.out.println("LOGCLEM type 2" + activity.currentCommande.isOnlyBackCamera() + " " + activity.currentCommande.isBackCamera());

                                Bundle bundle2 = new Bundle();
                                // This bundle carries an "event" key as well as "service", so the
                                // Firebase parameters for the second slot are not identical to
                                // those for the first.
                                bundle2.putString("event", "choix_service");
                                bundle2.putString("service", "" + type2.getIdType() + "_" + type2.getNom());
                                activity.mFirebaseAnalytics.logEvent("choix_service", bundle2);

                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                logger.logEvent("choix_service");

                                AdjustEvent adjustEvent = new AdjustEvent("jslrk9");
                                Adjust.trackEvent(adjustEvent);

                                JSONArray propositions = null;

                                try {
                                    propositions = type2.getContentDict().getJSONArray("optional_offers");
                                } catch (JSONException e) {

                                }

                                // Same rule as for the first slot: the warning and the camera
                                // screen come before the recap screen when the back camera is
                                // required but not selected.
                                if((activity.currentCommande.isOnlyBackCamera()) && (!activity.currentCommande.isBackCamera())) {
                                    new AlertDialog.Builder(activity)
                                            .setMessage(getString(R.string.message_camera_back_use))
                                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    SIAppareilPhotoFragment appareilPhotoFragment = new SIAppareilPhotoFragment();
                                                    appareilPhotoFragment.typesFragment = SITypesFragment.this;
                                                    activity.pushFragment(appareilPhotoFragment, true);
                                                }
                                            }).show();
                                }else {
                                    if ((propositions != null) && (propositions.length() > 0)) {
                                        SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
                                        activity.pushFragment(recapCommandeFragment, true);
                                    } else {
                                        SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
                                        activity.pushFragment(recapCommandeFragment, true);
                                    }
                                }
                            }
                        });
                    }else {
                        // INVISIBLE keeps the empty slot's space, unlike GONE, so the single type
                        // is laid out in the same position as the first slot of a full row.
                        type2Layout.setVisibility(View.INVISIBLE);
                    }

                    // Rows are appended in the order of arrayOfTypes, so the server's order is
                    // kept, apart from types dropped by the "B" filter.
                    typesLayout.addView(rowTypeView);
                }

                // A 10 dp spacer after the last row; it is added even when there are no rows.
                View paddingView = new View(activity);
                paddingView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 10)));

                typesLayout.addView(paddingView);

                // The heading above the list is shown only once loading has ended and the rows are
                // in place.
                typesTextView.setVisibility(View.VISIBLE);
            }
        }
    }

}
