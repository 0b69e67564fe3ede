/*
 * Builds the home screen and picks one of three variants from the stored language and country:
 * English with Great Britain, French with France, or a general one for everything else. In each
 * variant, a missing stored client id shows a signed-out panel whose buttons open the camera,
 * guide and sign-in screens. Otherwise a waiting page is shown and, after a delay, GetCommandes
 * fetches the client's orders, fills SICommande items, reveals the signed-in panel and looks for a
 * fulfilled order offering a send-by-post product to promote. GetFile and GetFilePhoto then
 * download that order's images. An empty first response triggers one TokenRefresh, which saves any
 * new tokens and runs GetCommandes again; a second empty response shows an error dialog.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested task classes are inner classes, so each holds this fragment and reads or writes its
 * fields and views when it completes.
 */
public class SIAccueilFragment extends Fragment {

    /**
     * Host activity, set in onAttach; its drawer, analytics, loading layout, current order and
     * pushFragment are used throughout the screen and its tasks.
     */
    private SIMainActivity activity;

    /**
     * Orders parsed by GetCommandes, appended in the order the server lists them; it is recreated
     * empty in onActivityCreated and scanned once to choose the promotion order.
     */
    private ArrayList<SICommande> arrayOfCommandes;
    /**
     * Waiting page assigned by whichever init method runs; GetCommandes hides it once it has a
     * final result, whether orders or the error.
     */
    private WebView waitWebView;

    /**
     * Fulfilled order picked for the promotion, or null when no fulfilled order offers a
     * send-by-post product; GetFile stores its board bitmap on it and the order button copies from
     * it.
     */
    private SICommande commande;
    /**
     * Offers shown with the promotion; the scan in GetCommandes stops at the first matching offer,
     * so this holds zero or one entry.
     */
    private ArrayList<JSONObject> selectOptionalOffers;
    /**
     * One-shot retry flag: true allows a single token refresh after an empty order response, false
     * sends the next empty response to the error dialog.
     */
    private boolean testRefreshToken;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast ties this fragment to SIMainActivity; attaching it to any other host throws
        // ClassCastException here.
        this.activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_accueil, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The fragment's view already exists at this point, so the init methods below can call
        // getView() and find their widgets.
        super.onActivityCreated(savedInstanceState);

        this.arrayOfCommandes = new ArrayList<SICommande>();
        // Each newly built view gets one fresh token-refresh retry.
        this.testRefreshToken = true;

        // Both values are lowercased before comparing, so stored values such as EN and GB still
        // select the UK screen; only the en plus gb and fr plus fr pairs have dedicated screens,
        // and every other pair falls to the general one.
        if (SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyLanguage).toLowerCase().equals("en") && SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyPays).toLowerCase().equals("gb")) {
            this.initViewUK();
        }
        else if (SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyLanguage).toLowerCase().equals("fr") && SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyPays).toLowerCase().equals("fr")) {
            this.initView();
        }
        else {
            this.initViewGeneral();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final Bundle bundle = new Bundle();
        // The same name goes into screen_name and screen_class, and the event is logged on every
        // resume, not only the first display.
        bundle.putString("screen_name", "SIAccueilViewController");
        bundle.putString("screen_class", "SIAccueilViewController");
        this.activity.mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    /**
     * General variant, with its signed-out texts taken from string resources; a null stored client
     * id decides between the general signed-out panel and the waiting page followed by the order
     * fetch.
     */
    public void initViewGeneral() {
        // The title uses Arial Black; every other text set on this screen uses Lato regular or
        // bold.
        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(this.activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        // The menu icon opens the activity's drawer on its menu layout, identically in all three
        // variants.
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        LinearLayout accueilNonConnecteLayout = getView().findViewById(R.id.accueilNonConnecteLayout);
        LinearLayout accueilConnecteLayout = getView().findViewById(R.id.accueilConnecteLayout);
        LinearLayout accueilNonConnecteGeneralLayout = getView().findViewById(R.id.accueilNonConnecteGeneralLayout);
        LinearLayout accueilNonConnecteUKLayout = getView().findViewById(R.id.accueilNonConnecteUKLayout);
        this.waitWebView = (WebView) getView().findViewById(R.id.waitWebView);

        // A null client id is the only test for being signed out; any stored value takes the
        // loading branch and relies on the server and the token refresh to decide.
        if (SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyClientId) == null) {
            accueilConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteGeneralLayout.setVisibility(View.VISIBLE);

            TextView header1GeneralTextView = getView().findViewById(R.id.header1GeneralTextView);
            header1GeneralTextView.setTypeface(SIFonts.getLatoBold(this.activity));
            header1GeneralTextView.setText(this.getString(R.string.text_1_accueil_general));

            TextView header2GeneralTextView = getView().findViewById(R.id.header2GeneralTextView);
            header2GeneralTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            header2GeneralTextView.setText(this.getString(R.string.text_2_accueil_general));

            TextView text1GeneralTextView = getView().findViewById(R.id.text1GeneralTextView);
            text1GeneralTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text1GeneralTextView.setText(this.getString(R.string.text_3_accueil_general));

            TextView text2GeneralTextView = getView().findViewById(R.id.text2GeneralTextView);
            text2GeneralTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text2GeneralTextView.setText(this.getString(R.string.text_4_accueil_general));

            TextView text3GeneralTextView = getView().findViewById(R.id.text3GeneralTextView);
            text3GeneralTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text3GeneralTextView.setText(this.getString(R.string.text_5_accueil_general));

            TextView text4GeneralTextView = getView().findViewById(R.id.text4GeneralTextView);
            text4GeneralTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text4GeneralTextView.setText(this.getString(R.string.text_6_accueil_general));

            TextView text5GeneralTextView = getView().findViewById(R.id.text5GeneralTextView);
            text5GeneralTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            // String numbering does not follow widget order: text5 takes string 8, the sign-in
            // button string 7 and the photo button string 9.
            text5GeneralTextView.setText(this.getString(R.string.text_8_accueil_general));

            TextView guideGeneralTextView = getView().findViewById(R.id.guideGeneralTextView);
            guideGeneralTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            guideGeneralTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SIGuideFragment guideFragment = new SIGuideFragment();
                    // Every guide link on this screen opens the guide with back set to true.
                    guideFragment.back = true;
                    activity.pushFragment(guideFragment, true);
                }
            });

            Button photoGeneralButton = getView().findViewById(R.id.photoGeneralButton);
            photoGeneralButton.setTypeface(SIFonts.getLatoRegular(this.activity));
            photoGeneralButton.setText(this.getString(R.string.text_9_accueil_general));

            Button dejaClientGeneralButton = getView().findViewById(R.id.dejaClientGeneralButton);
            dejaClientGeneralButton.setTypeface(SIFonts.getLatoRegular(this.activity));
            dejaClientGeneralButton.setText(this.getString(R.string.text_7_accueil_general));

            photoGeneralButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // A tap logs bouton_prendre_une_photo both to Firebase, with an empty bundle,
                    // and to the Facebook App Events logger before the camera opens.
                    final Bundle bundle = new Bundle();
                    activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", bundle);
                    AppEventsLogger aelogger = AppEventsLogger.newLogger(activity);
                    aelogger.logEvent("bouton_prendre_une_photo");

                    SIAppareilPhotoFragment photoFragment = new SIAppareilPhotoFragment();
                    // The camera fragment is given this fragment in accueilFragment, which lets it
                    // reach the public photoFinished method below.
                    photoFragment.accueilFragment = SIAccueilFragment.this;
                    activity.pushFragment(photoFragment, true);
                }
            });

            dejaClientGeneralButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SISeConnecterFragment seConnecterFragment = new SISeConnecterFragment();
                    // Sign-in is opened with isForAccueil and dejaClient both true, the same way
                    // in the three variants.
                    seConnecterFragment.isForAccueil = true;
                    seConnecterFragment.dejaClient = true;
                    activity.pushFragment(seConnecterFragment, true);
                }
            });
        }
        else {

            // Signed-in path: only the header fonts are set here, because the signed-in panel
            // stays hidden until GetCommandes has a result.
            TextView header1CTextView = getView().findViewById(R.id.header1CTextView);
            header1CTextView.setTypeface(SIFonts.getLatoBold(this.activity));

            TextView header2CTextView = getView().findViewById(R.id.header2CTextView);
            header2CTextView.setTypeface(SIFonts.getLatoBold(this.activity));

            // Waiting page markup: a centered waiting.gif 150px high above the translated
            // please-wait text, on a transparent body; the same markup is built in all three
            // variants.
            String html = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
            html += "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
            html += "<center>" + this.getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";
            html += "</body></html>";

            this.waitWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            // Not focusable, with no horizontal scroll bar and no zoom, the page behaves as a
            // fixed picture.
            this.waitWebView.setFocusable(false);
            this.waitWebView.setHorizontalScrollBarEnabled(false);
            this.waitWebView.getSettings().setSupportZoom(false);
            this.waitWebView.getSettings().setBuiltInZoomControls(false);

            this.waitWebView.getSettings().setJavaScriptEnabled(true);
            this.waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

            this.waitWebView.setVisibility(View.VISIBLE);

            // The no-argument Handler binds to the current thread's looper, here the main thread,
            // so the runnable runs there; GetCommandes starts 1500 ms later, and until then the
            // waiting page is what the signed-in user sees.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    GetCommandes getCommandes = new GetCommandes();
                    getCommandes.startTask();
                }
            }, 1500);

            // All panels are hidden, the signed-in one included; GetCommandes shows
            // accueilConnecteLayout again once orders arrive, while on final failure the panels
            // stay hidden behind the dialog.
            accueilConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteUKLayout.setVisibility(View.GONE);
            accueilNonConnecteGeneralLayout.setVisibility(View.GONE);
        }
    }

    /**
     * UK variant: the same flow as initViewGeneral, but the signed-out panel is the UK one and its
     * labels are English literals written in code rather than string resources.
     */
    public void initViewUK() {
        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(this.activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        LinearLayout accueilNonConnecteLayout = getView().findViewById(R.id.accueilNonConnecteLayout);
        LinearLayout accueilConnecteLayout = getView().findViewById(R.id.accueilConnecteLayout);
        LinearLayout accueilNonConnecteUKLayout = getView().findViewById(R.id.accueilNonConnecteUKLayout);
        this.waitWebView = (WebView) getView().findViewById(R.id.waitWebView);

        // Same signed-out test as the other variants: only a null stored client id counts.
        if (SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyClientId) == null) {
            accueilConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteUKLayout.setVisibility(View.VISIBLE);

            TextView header1UKTextView = getView().findViewById(R.id.header1UKTextView);
            header1UKTextView.setTypeface(SIFonts.getLatoBold(this.activity));
            // Each UK label and button text is a fixed English string set here, overriding
            // whatever the layout defines.
            header1UKTextView.setText("iD Photos");

            TextView header2UKTextView = getView().findViewById(R.id.header2UKTextView);
            header2UKTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            header2UKTextView.setText("for official documents");

            TextView text1UKTextView = getView().findViewById(R.id.text1UKTextView);
            text1UKTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text1UKTextView.setText("Visa");

            TextView text2UKTextView = getView().findViewById(R.id.text2UKTextView);
            text2UKTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text2UKTextView.setText("Driving License");

            TextView text3UKTextView = getView().findViewById(R.id.text3UKTextView);
            text3UKTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text3UKTextView.setText("Passport");

            TextView text4UKTextView = getView().findViewById(R.id.text4UKTextView);
            text4UKTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text4UKTextView.setText("Residency Permit");

            TextView text5UKTextView = getView().findViewById(R.id.text5UKTextView);
            text5UKTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            text5UKTextView.setText("Worldwide conformity\nor money returned!");

            TextView guideUKTextView = getView().findViewById(R.id.guideUKTextView);
            guideUKTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
            guideUKTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SIGuideFragment guideFragment = new SIGuideFragment();
                    guideFragment.back = true;
                    activity.pushFragment(guideFragment, true);
                }
            });

            Button photoUKButton = getView().findViewById(R.id.photoUKButton);
            photoUKButton.setTypeface(SIFonts.getLatoRegular(this.activity));
            photoUKButton.setText("Take a photo");

            Button dejaClientUKButton = getView().findViewById(R.id.dejaClientUKButton);
            dejaClientUKButton.setTypeface(SIFonts.getLatoRegular(this.activity));
            dejaClientUKButton.setText("Sign in");

            photoUKButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final Bundle bundle = new Bundle();
                    activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", bundle);
                    AppEventsLogger aelogger = AppEventsLogger.newLogger(activity);
                    aelogger.logEvent("bouton_prendre_une_photo");

                    SIAppareilPhotoFragment photoFragment = new SIAppareilPhotoFragment();
                    photoFragment.accueilFragment = SIAccueilFragment.this;
                    activity.pushFragment(photoFragment, true);
                }
            });

            dejaClientUKButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SISeConnecterFragment seConnecterFragment = new SISeConnecterFragment();
                    seConnecterFragment.isForAccueil = true;
                    seConnecterFragment.dejaClient = true;
                    activity.pushFragment(seConnecterFragment, true);
                }
            });
        }
        else {

            // Signed-in path identical to initViewGeneral's: waiting page, a 1500 ms delayed
            // GetCommandes, and the panels hidden until orders arrive.
            TextView header1CTextView = getView().findViewById(R.id.header1CTextView);
            header1CTextView.setTypeface(SIFonts.getLatoBold(this.activity));

            TextView header2CTextView = getView().findViewById(R.id.header2CTextView);
            header2CTextView.setTypeface(SIFonts.getLatoBold(this.activity));

            String html = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
            html += "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
            html += "<center>" + this.getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";
            html += "</body></html>";

            this.waitWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            this.waitWebView.setFocusable(false);
            this.waitWebView.setHorizontalScrollBarEnabled(false);
            this.waitWebView.getSettings().setSupportZoom(false);
            this.waitWebView.getSettings().setBuiltInZoomControls(false);

            this.waitWebView.getSettings().setJavaScriptEnabled(true);
            this.waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

            this.waitWebView.setVisibility(View.VISIBLE);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    GetCommandes getCommandes = new GetCommandes();
                    getCommandes.startTask();
                }
            }, 1500);

            // The general signed-out panel is not touched here, so its visibility is whatever the
            // layout defines.
            accueilConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteUKLayout.setVisibility(View.GONE);
        }
    }

    /**
     * French variant: the guide link is wired before the signed-in test, so it works in both
     * states, and the signed-out panel keeps its texts from the layout, with only fonts set apart
     * from the tr case below.
     */
    public void initView() {
        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(this.activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        LinearLayout accueilNonConnecteLayout = getView().findViewById(R.id.accueilNonConnecteLayout);
        LinearLayout accueilConnecteLayout = getView().findViewById(R.id.accueilConnecteLayout);
        // guideTextView lives outside both state panels, unlike the per-panel guide links in the
        // other two variants.
        TextView guideTextView = getView().findViewById(R.id.guideTextView);
        guideTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
        this.waitWebView = (WebView) getView().findViewById(R.id.waitWebView);

        guideTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SIGuideFragment guideFragment = new SIGuideFragment();
                guideFragment.back = true;
                activity.pushFragment(guideFragment, true);
            }
        });

        if (SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyClientId) == null) {
            accueilConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteLayout.setVisibility(View.VISIBLE);

            TextView header1TextView = getView().findViewById(R.id.header1TextView);
            header1TextView.setTypeface(SIFonts.getLatoBold(this.activity));

            TextView header2TextView = getView().findViewById(R.id.header2TextView);
            header2TextView.setTypeface(SIFonts.getLatoBold(this.activity));

            // The language is read through an SIAppPreferences instance instead of the static
            // getVariable used elsewhere; the headers are replaced only when it equals tr exactly,
            // without lowercasing, and otherwise keep their layout text.
            SIAppPreferences mPrefs = new SIAppPreferences(this.activity);
            String langue = mPrefs.getVariable(SIConstantes.kKeyLanguage);
            if (langue.equals("tr")) {
                header1TextView.setText(this.getString(R.string.POUR_DOCUMENTS_OFFICIELS));
                header2TextView.setText(this.getString(R.string.PHOTOS_D_IDENTITE));
            }

            TextView header3TextView = getView().findViewById(R.id.header3TextView);
            header3TextView.setTypeface(SIFonts.getLatoRegular(this.activity));

            Button photoButton = getView().findViewById(R.id.photoButton);
            photoButton.setTypeface(SIFonts.getLatoRegular(this.activity));

            Button dejaClientButton = getView().findViewById(R.id.dejaClientButton);
            dejaClientButton.setTypeface(SIFonts.getLatoRegular(this.activity));

            photoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final Bundle bundle = new Bundle();
                    activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", bundle);
                    AppEventsLogger aelogger = AppEventsLogger.newLogger(activity);
                    aelogger.logEvent("bouton_prendre_une_photo");

                    SIAppareilPhotoFragment photoFragment = new SIAppareilPhotoFragment();
                    photoFragment.accueilFragment = SIAccueilFragment.this;
                    activity.pushFragment(photoFragment, true);
                }
            });

            dejaClientButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SISeConnecterFragment seConnecterFragment = new SISeConnecterFragment();
                    seConnecterFragment.isForAccueil = true;
                    seConnecterFragment.dejaClient = true;
                    activity.pushFragment(seConnecterFragment, true);
                }
            });
        }
        else {

            // Signed-in path identical to the other variants: waiting page, a 1500 ms delayed
            // GetCommandes, and both panels hidden until orders arrive.
            TextView header1CTextView = getView().findViewById(R.id.header1CTextView);
            header1CTextView.setTypeface(SIFonts.getLatoBold(this.activity));

            TextView header2CTextView = getView().findViewById(R.id.header2CTextView);
            header2CTextView.setTypeface(SIFonts.getLatoBold(this.activity));

            String html = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
            html += "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
            html += "<center>" + this.getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";
            html += "</body></html>";

            this.waitWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            this.waitWebView.setFocusable(false);
            this.waitWebView.setHorizontalScrollBarEnabled(false);
            this.waitWebView.getSettings().setSupportZoom(false);
            this.waitWebView.getSettings().setBuiltInZoomControls(false);

            this.waitWebView.getSettings().setJavaScriptEnabled(true);
            this.waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

            this.waitWebView.setVisibility(View.VISIBLE);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    GetCommandes getCommandes = new GetCommandes();
                    getCommandes.startTask();
                }
            }, 1500);

            accueilConnecteLayout.setVisibility(View.GONE);
            accueilNonConnecteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the client's orders and, on completion, either spends the single token-refresh
     * retry, shows the error dialog, or fills arrayOfCommandes, builds the signed-in panel and
     * sets up the optional promotion; it is started from the delayed runnables in the init methods
     * and again by TokenRefresh.
     */
    public class GetCommandes extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public String mail;
        public String password;

        @Override
        protected Void doInBackground(Void... params) {
            // The activity is passed as context; the result is kept in resultFlux for
            // onPostExecute, where a null result or null data counts as no data.
            this.resultFlux = SIWebServices.getCommandes(SIAccueilFragment.this.activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // The task can finish after the fragment's view is gone; returning here skips all
            // widget work and leaves the refresh retry unspent.
            if (getView() == null) {
                return;
            }
            // No data on the first attempt: refresh the token once and retry
            if ((this.resultFlux == null || this.resultFlux.getData() == null) && SIAccueilFragment.this.testRefreshToken == true) {
                System.out.println("LOGDEV token refresh force");
                // Trace: the first empty response, with the flag true, sets it false and starts
                // TokenRefresh; TokenRefresh starts a new GetCommandes whatever its own outcome,
                // and if that one is empty too the flag is false, so the flow reaches the error
                // dialog below.
                SIAccueilFragment.this.testRefreshToken = false;
                TokenRefresh tokenRefresh = new TokenRefresh();
                tokenRefresh.startTask();
                return;
            }
            // From here the result is final, so the local waiting page and the activity's main
            // loading layout are both hidden before the orders or the error appear.
            SIAccueilFragment.this.waitWebView.setVisibility(View.GONE);
            SIAccueilFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);

            if (this.resultFlux != null && this.resultFlux.getData() != null) {

                JSONArray results = null;
                try {
                    // A missing or non-array result key leaves results null; the signed-in panel
                    // is still shown below, only with no parsed orders.
                    results = this.resultFlux.getData().getJSONArray("result");
                }
                catch (JSONException e) {}
                if (results != null) {
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject order = null;
                        try {
                            order = (JSONObject) results.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (order != null) {
                            SICommande item = new SICommande();

                            try {
                                // Each field is read in its own try block, so a missing key leaves
                                // only that field unset rather than dropping the whole order.
                                item.setStatus(order.getString("status"));
                            } catch (JSONException e) {}

                            try {
                                item.setOrderItems(order.getJSONArray("order_items"));
                            } catch (JSONException e) {}

                            try {
                                item.setOptionalOffersAvailable(order.getJSONArray("optional_offers_available"));
                            } catch (JSONException e) {}

                            try {
                                // The main price id comes from the response's top-level
                                // additional_offer_main object, not from the order, so every order
                                // gets the same value.
                                item.setPriceIdMain(this.resultFlux.getData().getJSONObject("additional_offer_main").getInt("id"));
                            } catch (JSONException e) {}

                            try {
                                item.setIdOrder(order.getInt("id"));
                            } catch (JSONException e) {}

                            String createdAt = null;
                            // Document data is taken from the first order item only; an order
                            // without items gets no document id, photo, signature, address, label
                            // or date.
                            if (item.getOrderItems() != null && item.getOrderItems().length() > 0) {
                                JSONObject orderItem = null;
                                try {
                                    orderItem = (JSONObject) item.getOrderItems().get(0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (orderItem != null) {
                                    JSONObject document = null;
                                    try {
                                        document = orderItem.getJSONObject("document");
                                    } catch (JSONException e) {}
                                    if (document != null) {
                                        try {
                                            createdAt = document.getString("created_at");
                                        } catch (JSONException e) {}

                                        try {
                                            item.setDocumentId(document.getInt("id"));
                                        } catch (JSONException e) {}

                                        try {
                                            // Photo and signature uids sit in nested objects; if
                                            // the photo object is absent, both the uid and the
                                            // reject reasons stay unset.
                                            item.setUidPhoto(document.getJSONObject("photo").getString("uid"));
                                        } catch (JSONException e) {}

                                        try {
                                            item.setUidSignature(document.getJSONObject("signature").getString("uid"));
                                        } catch (JSONException e) {}

                                        try {
                                            item.setNom(document.getString("last_name"));
                                        } catch (JSONException e) {}

                                        try {
                                            item.setAdresse(document.getString("address"));
                                        } catch (JSONException e) {}

                                        try {
                                            item.setCodePostal(document.getString("postal_code"));
                                        } catch (JSONException e) {}

                                        try {
                                            item.setVille(document.getString("city"));
                                        } catch (JSONException e) {}

                                        try {
                                            item.setPays(document.getString("country"));
                                        } catch (JSONException e) {}

                                        try {
                                            // The label comes from the order item's price purpose
                                            // rather than from the document, but it is only read
                                            // when a document is present.
                                            item.setLibelle(orderItem.getJSONObject("price").getJSONObject("purpose").getString("label"));
                                        } catch (JSONException e) {}

                                        try {
                                            item.setRejectReasons(document.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                                        } catch (JSONException e) {}

                                        try {
                                            item.setPhotoBoards(document.getJSONArray("photo_boards"));
                                        } catch (JSONException e) {}
                                    }
                                }
                            }
                            if (createdAt != null) {
                                // Only the first ten characters, the year-month-day part of
                                // created_at, are parsed, then reformatted in the device locale's
                                // medium date style; a value that fails to parse leaves the date
                                // unset.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                try {
                                    Date date = formatter.parse(createdAt.substring(0, 10));
                                    item.setDate(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date));
                                } catch (ParseException e) {}
                            }
                            // Items added here therefore never have a null label.
                            if (item.getLibelle() == null) {
                                item.setLibelle("");
                            }
                            // Appending keeps the server's order, which decides which fulfilled
                            // order the promotion scan below finds first.
                            SIAccueilFragment.this.arrayOfCommandes.add(item);
                        }
                    }
                }

                // Each later block repeats this check before using getView(), so no widget lookup
                // runs on a missing view.
                if (getView() == null) {
                    return;
                }
                LinearLayout accueilConnecteLayout = getView().findViewById(R.id.accueilConnecteLayout);
                // Reveals the signed-in panel that the init methods hid while loading.
                accueilConnecteLayout.setVisibility(View.VISIBLE);

                if (getView() == null) {
                    return;
                }
                Button fairePhotoButton = getView().findViewById(R.id.fairePhotoButton);
                fairePhotoButton.setTypeface(SIFonts.getLatoRegular(SIAccueilFragment.this.activity));
                // Unlike the signed-out photo buttons, this one logs only to Firebase and not to
                // the Facebook logger.
                fairePhotoButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        final Bundle bundle = new Bundle();
                        activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", bundle);

                        SIAppareilPhotoFragment photoFragment = new SIAppareilPhotoFragment();
                        photoFragment.accueilFragment = SIAccueilFragment.this;
                        activity.pushFragment(photoFragment, true);
                    }
                });

                if (getView() == null) {
                    return;
                }
                Button commandesButton = getView().findViewById(R.id.commandesButton);
                commandesButton.setTypeface(SIFonts.getLatoRegular(SIAccueilFragment.this.activity));
                commandesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SIHistoriqueFragment historiqueFragment = new SIHistoriqueFragment();
                        historiqueFragment.back = true;
                        // The order history is the only screen this fragment pushes with false as
                        // the second argument.
                        activity.pushFragment(historiqueFragment, false);
                    }
                });

                if (getView() == null) {
                    return;
                }
                Button conseilsButton = getView().findViewById(R.id.conseilsButton);
                conseilsButton.setTypeface(SIFonts.getLatoRegular(SIAccueilFragment.this.activity));
                conseilsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SIGuideFragment guideFragment = new SIGuideFragment();
                        guideFragment.back = true;
                        activity.pushFragment(guideFragment, true);
                    }
                });

                if (getView() == null) {
                    return;
                }
                // Both promotion fields are reset before the scan, so when nothing matches
                // commande stays null and the promotion is not shown.
                SIAccueilFragment.this.commande = null;
                SIAccueilFragment.this.selectOptionalOffers = new ArrayList<JSONObject>();
                // Scan in list order for the first fulfilled order that has an offer whose product
                // sets send_by_post_needed. Example: orders pending, fulfilled with offers A (no
                // post) and B (post), then fulfilled with C (post); the inner break stops after B
                // and the outer break stops at the second order, giving commande the second order
                // and selectOptionalOffers [B].
                for (SICommande item : SIAccueilFragment.this.arrayOfCommandes) {
                    if (item.getStatus() != null && item.getStatus().equals("fulfilled")) {
                        System.out.println("LOGDEV TEST 1 = " + SIAccueilFragment.this.arrayOfCommandes.size());
                        JSONArray optionalOffers = item.getOptionalOffersAvailable();
                        if (optionalOffers != null) {
                            System.out.println("LOGDEV TEST optionalOffers not null");
                        }
                        else {
                            System.out.println("LOGDEV TEST optionalOffers null");
                        }
                        if (optionalOffers != null && optionalOffers.length() > 0) {
                            for (int j = 0; j < optionalOffers.length(); j++) {
                                System.out.println("LOGDEV TEST 2");
                                JSONObject offer = null;
                                try {
                                    offer = (JSONObject) optionalOffers.get(j);
                                } catch (JSONException e) {}
                                if (offer != null) {
                                    JSONObject product = null;
                                    try {
                                        product = offer.getJSONObject("product");
                                    } catch (JSONException e) {}
                                    if (product != null) {
                                        boolean sendByPost = false;
                                        try {
                                            // A product without send_by_post_needed, or with a
                                            // value that cannot be read as a boolean, counts as
                                            // false.
                                            sendByPost = product.getBoolean("send_by_post_needed");
                                        } catch (JSONException e) {}
                                        if (sendByPost == true) {
                                            System.out.println("LOGDEV TEST 2");
                                            SIAccueilFragment.this.commande = item;
                                            SIAccueilFragment.this.selectOptionalOffers.add(offer);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // A fulfilled order with no matching offer leaves commande null, so the
                        // scan moves on to the next order.
                        if (SIAccueilFragment.this.commande != null) {
                            break;
                        }
                    }
                }

                if (getView() == null) {
                    return;
                }
                // With no chosen order, the promotion layout keeps its layout visibility and no
                // image downloads start.
                if (SIAccueilFragment.this.commande != null) {
                    LinearLayout promoLayout = getView().findViewById(R.id.promoLayout);
                    promoLayout.setVisibility(View.VISIBLE);

                    ImageView photoPlaquetteImageView = getView().findViewById(R.id.photoPlaquetteImageView);
                    // The board image is fetched only when the order has at least one photo board,
                    // using the first board's uid; if that uid cannot be read, GetFile still
                    // starts with a null uid.
                    if (SIAccueilFragment.this.commande.getPhotoBoards() != null && SIAccueilFragment.this.commande.getPhotoBoards().length() > 0) {
                        GetFile getFile = new GetFile();
                        getFile.photoPlaquetteImageView = photoPlaquetteImageView;
                        try {
                            getFile.uid = ((JSONObject) SIAccueilFragment.this.commande.getPhotoBoards().get(0)).getString("uid");
                        } catch (JSONException e) {}
                        getFile.startTask();
                    }

                    ImageView photoImageView = getView().findViewById(R.id.photoImageView);
                    // The photo download always starts, with the uid copied from the document,
                    // which is null if the order had none.
                    GetFilePhoto getFilePhoto = new GetFilePhoto();
                    getFilePhoto.photoImageView = photoImageView;
                    getFilePhoto.commande = SIAccueilFragment.this.commande;
                    getFilePhoto.uid = SIAccueilFragment.this.commande.getUidPhoto();
                    getFilePhoto.startTask();

                    TextView commandeDetailTextView = getView().findViewById(R.id.commandeDetailTextView);
                    commandeDetailTextView.setTypeface(SIFonts.getLatoRegular(SIAccueilFragment.this.activity));

                    TextView jeCommandeTextView = getView().findViewById(R.id.jeCommandeTextView);
                    jeCommandeTextView.setTypeface(SIFonts.getLatoRegular(SIAccueilFragment.this.activity));
                    jeCommandeTextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The order button builds a new SICommande from the chosen order: the
                            // same main price id and photo uid, the selected offer list as
                            // additional offers, and an address marked as needed.
                            SICommande nouvelleCommande = new SICommande();
                            nouvelleCommande.setPriceIdMain(SIAccueilFragment.this.commande.getPriceIdMain());
                            nouvelleCommande.setUidPhoto(SIAccueilFragment.this.commande.getUidPhoto());
                            nouvelleCommande.setAdditionalOffers(SIAccueilFragment.this.selectOptionalOffers);
                            nouvelleCommande.setAdressNeeded(true);
                            try {
                                // Currency and its symbol come from the first selected offer,
                                // which exists whenever commande is set because the scan adds the
                                // order and its offer together.
                                nouvelleCommande.setCurrency(SIAccueilFragment.this.selectOptionalOffers.get(0).getString("local_currency"));
                            } catch (JSONException e) {}
                            try {
                                nouvelleCommande.setCurrencySymbol(SIAccueilFragment.this.selectOptionalOffers.get(0).getString("local_currency_symbol"));
                            } catch (JSONException e) {}
                            // The new order is handed over through the activity's currentCommande
                            // before the postal-data screen opens.
                            activity.currentCommande = nouvelleCommande;

                            SIDonneesPostalesFragment donneesPostalesFragment = new SIDonneesPostalesFragment();
                            activity.pushFragment(donneesPostalesFragment, true);
                        }
                    });
                }
            }
            else {
                // Reached on the second empty response; OK only closes the dialog, and no further
                // fetch happens until onActivityCreated runs again.
                new AlertDialog.Builder(SIAccueilFragment.this.activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                        }})
                        .show();
            }
        }
    }

    /**
     * Downloads the promoted order's board image by uid, decodes it, stores the bitmap on the
     * fragment's commande and shows it in the given ImageView.
     */
    public class GetFile extends SIAsyncTask {

        public ImageView photoPlaquetteImageView;
        public String uid;
        public InputStream inputStream;

        @Override
        protected Void doInBackground(Void... params) {
            this.inputStream = SIWebServices.getFile(SIAccueilFragment.this.activity, this.uid);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (this.inputStream != null) {
                // This reads the fragment's commande as it is when the download ends, unlike
                // GetFilePhoto, which keeps its own order reference; decodeStream returns null for
                // undecodable data, and a null bitmap clears the image view.
                SIAccueilFragment.this.commande.setPlaquette(BitmapFactory.decodeStream(this.inputStream));

                this.photoPlaquetteImageView.setImageBitmap(SIAccueilFragment.this.commande.getPlaquette());
            }
        }
    }

    /**
     * The same download as GetFile but for the order's photo; the order is passed in, so the
     * bitmap lands on the order chosen when the task was created.
     */
    public class GetFilePhoto extends SIAsyncTask {

        public ImageView photoImageView;
        public SICommande commande;
        public String uid;
        public InputStream inputStream;

        @Override
        protected Void doInBackground(Void... params) {
            this.inputStream = SIWebServices.getFile(SIAccueilFragment.this.activity, this.uid);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (this.inputStream != null) {
                this.commande.setPhoto(BitmapFactory.decodeStream(this.inputStream));

                this.photoImageView.setImageBitmap(this.commande.getPhoto());
            }
        }
    }

    /**
     * Requests new tokens, saves them when the response is not an error, then starts a new
     * GetCommandes in every case, including a null or failed refresh.
     */
    public class TokenRefresh extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            this.resultFlux = SIWebServices.tokenRefresh(SIAccueilFragment.this.activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // A null result or an error skips the saving; the retry below still runs, and since
            // testRefreshToken is already false, an empty order response this time ends in the
            // error dialog.
            if (this.resultFlux != null) {
                if (!this.resultFlux.isError()) {
                    try {
                        // Token and refresh token are read and saved in separate try blocks, so a
                        // response carrying only one of them still updates that one.
                        SIAppPreferences.saveVariable(SIAccueilFragment.this.activity, SIConstantes.kKeyToken, this.resultFlux.getData().getString("token"));
                    } catch (JSONException e) {}
                    try {
                        SIAppPreferences.saveVariable(SIAccueilFragment.this.activity, SIConstantes.kKeyRefreshToken, this.resultFlux.getData().getString("refresh_token"));
                    } catch (JSONException e) {}
                }
            }

            GetCommandes getCommandes = new GetCommandes();
            getCommandes.startTask();
        }
    }

    /**
     * Opens the photo validation screen; it is public, and the camera fragment holds this fragment
     * through its accueilFragment field.
     */
    public void photoFinished() {
        SIValiderPhotoFragment photoFragment = new SIValiderPhotoFragment();
        activity.pushFragment(photoFragment, true);
    }
}
