/*
 * Shows a wallet screen with its balance, the email addresses of the users allowed to share it,
 * and a button to buy more credit. After the view is created, initViews wires the views and starts
 * GetPorteMonnaie. Its onPostExecute fills porteMonnaie, currency, arrayOfEmail, arrayOfPacks and
 * priceIdWallet from the JSON reply, then calls loadDataScroll to rebuild the list. Adding or
 * removing an email goes through addUser or deleteUser, which start AddUserPorteMonnaie or
 * DeleteUserPorteMonnaie; each changes arrayOfEmail only when the reply's success flag is true,
 * then redraws through loadDataScroll. The host must be an SIMainActivity, whose drawer, loading
 * layout, inflater and analytics object are used throughout.
 */
package com.cytabex.fragments.portemonnaie;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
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

public class SIGestionPorteMonnaieFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so attaching this fragment to any other activity
     * type throws a ClassCastException before any view work happens.
     */
    private SIMainActivity activity;

    public boolean isBack;

    private TextView soldeTextView;
    private LinearLayout usersLinearLayout;
    /**
     * Emails of the users shown in the list, in reply order; the add and delete tasks edit it in
     * place and loadDataScroll rebuilds the rows from it.
     */
    private ArrayList<String> arrayOfEmail;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;

    private ScrollView mainScrollView;

    private TextView message3TextView;
    private WebView waitWebView;

    /**
     * Optional offers from the reply's wallet_price object; it stays an empty array if the reply
     * has none, and it is handed by reference to the purchase screen.
     */
    private JSONArray arrayOfPacks;
    /**
     * The id of wallet_price; it stays 0, the int default, until a reply provides it.
     */
    private int priceIdWallet;

    /**
     * Balance in local currency, shown with the currency symbol; 404 replies reset it to 0.
     */
    private double porteMonnaie;
    private String currency;

    /**
     * Runs before onCreateView, so activity is set before any view or task code reads it.
     */
    public void onAttach(Context co ){
        super.onAttach(co);
        activity=(SIMainActivity)co;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view=inflater.inflate(R.layout.fragment_gestion_porte_monnaie, container,false);
        return view;
    }


    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // initViews reads everything through getView(), which returns the view only after
        // onCreateView has returned, so it has to be called from here.
        initViews();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Logs a screen view on every resume, including when the user comes back from the purchase
        // screen, not just on first display.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME,"GestionPorteMonnaie");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIGestionPorteMonnaieViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }


    public void initViews(){

        arrayOfEmail = new ArrayList<>();
        arrayOfPacks = new JSONArray();

        ImageView menuButtonImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        menuButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });


        TextView titleTextView =(TextView)getView().findViewById(R.id.pmTextView);
        titleTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getLatoRegular(activity));

        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout=(RelativeLayout)getView().findViewById(R.id.generalLayout);

        // post defers this until after layout so getHeight returns the measured height; the banner
        // is then placed one pixel below the bottom of generalLayout and kept hidden there until
        // showErrorView slides it up.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                // The banner height is the same getValueInDP(activity,58) value that showErrorView
                // and closeErrorView use as the slide distance, so a slide moves it exactly its
                // own height.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity,58));

                params.setMargins(0,generalLayout.getHeight() + 1,0, 0);

                errorLinearLayout.setLayoutParams(params);
            }
        });

        TextView message1TextView = (TextView)getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        mainScrollView = (ScrollView)getView().findViewById(R.id.mainScrollView);


        TextView message2TextView = (TextView)getView().findViewById(R.id.message2TextView);
        message2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));


        soldeTextView = (TextView) getView().findViewById(R.id.soldeTextView);
        soldeTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));


        TextView choisirMontantButtonTextView=(TextView)getView().findViewById(R.id.choisirMontantButtonTextView);
        choisirMontantButtonTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        choisirMontantButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If this is tapped before the wallet reply arrives, the purchase screen receives
                // an empty pack array and a price id of 0.
                SIAchatPorteMonnaieFragment fragment=new SIAchatPorteMonnaieFragment();

                //Remplissage array of packs
                fragment.arrayOfPacks = arrayOfPacks;

                //Remplissage price id wallet
                fragment.priceIdWallet = priceIdWallet;

                activity.pushFragment(fragment, true);
            }
        });


        message3TextView = (TextView)getView().findViewById(R.id.message3TextView);
        message3TextView.setTypeface(SIFonts.getGeoramaRegular(activity));


        usersLinearLayout = (LinearLayout) getView().findViewById(R.id.usersLinearLayout);

        TextView addUserButtonTextView = (TextView) getView().findViewById(R.id.addUserButtonTextView);
        addUserButtonTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        addUserButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final EditText edittext = new EditText(activity);
                edittext.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                AlertDialog alert = new AlertDialog.Builder(activity)
                        .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is passed as typed, without trimming, so an address
                                // with surrounding spaces goes through addUser's checks unchanged.
                                String email=edittext.getText().toString();
                                addUser(email);
                            }
                        })
                        .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })

                        .setMessage(getString(R.string.gestion_porte_monnaie_text5))
                        .create();

                // Setting the view after create still works because the dialog has not been shown
                // yet.
                alert.setView(edittext);
                alert.show();

            }
        });

        //Array of Email
        arrayOfEmail = new ArrayList<>();

        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        waitWebView.loadDataWithBaseURL("file:///android_asset/","<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center><img height=\"100px\" src=\"waiting.gif\" /></center></body></html>","text/html","UTF-8",null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);


        //Commencer Web service
        GetPorteMonnaie getPorteMonnaie = new GetPorteMonnaie();
        // Starts the wallet request; the spinner above stays visible until its onPostExecute hides
        // it.
        getPorteMonnaie.startTask();

    }

    /**
     * Rebuilds the whole user list from arrayOfEmail; every task's onPostExecute ends here.
     */
    public void loadDataScroll(){
        // l'écran a été quitté pendant la requête
        if (getView() == null) return;

        // Clearing first keeps repeated calls from duplicating rows; the grey separator is added
        // back as the first child each time.
        usersLinearLayout.removeAllViews();

        //Separator
        View separator = new View(activity);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity,1)));
        separator.setBackgroundColor(Color.rgb(204, 204, 204));
        usersLinearLayout.addView(separator);


        //ScrollView
        mainScrollView.setVisibility(View.VISIBLE);


        //Solde
        soldeTextView.setText(porteMonnaie + " " + currency);


        //Message
        if(arrayOfEmail.size() > 0) {
            // The list is shown only when there is at least one email; message3 switches between
            // the text for an empty list and the text for a non-empty one.
            usersLinearLayout.setVisibility(View.VISIBLE);
            message3TextView.setText(getString(R.string.gestion_porte_monnaie_text3));
        }
        else{
            message3TextView.setText(getString(R.string.gestion_porte_monnaie_text2));
        }

        //Loop array of emails
        for(final String mail : arrayOfEmail){
            LinearLayout rowLinearLayout = (LinearLayout) activity.mInflater.inflate(R.layout.row_user, usersLinearLayout, false);

            TextView mailUserTextView = (TextView) rowLinearLayout.findViewById(R.id.mailUserTextView);
            mailUserTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            mailUserTextView.setText(mail);

            ImageView deleteImageView = (ImageView) rowLinearLayout.findViewById(R.id.deleteImageView);
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteUser(mail);
                                }
                            })
                            .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setMessage(String.format(getString(R.string.gestion_porte_monnaie_text4), mail))
                            .create()
                            .show();
                }
            });

            usersLinearLayout.addView(rowLinearLayout);
        }

    }

    public void deleteUser(String email){

        // Covers the screen while the request runs; DeleteUserPorteMonnaie's onPostExecute hides
        // it again.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        DeleteUserPorteMonnaie deleteUserPorteMonnaie = new DeleteUserPorteMonnaie();
        deleteUserPorteMonnaie.email = email;
        deleteUserPorteMonnaie.startTask();
    }

    public void addUser(String email){

        // Empty input stops here with the required-field banner and no request is sent.
        if(email.length() == 0){
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }
        else if(!(SIAppPreferences.getVariable(activity,SIConstantes.kKeyPays) != null && SIAppPreferences.getVariable(activity,SIConstantes.kKeyPays).equals("RU")) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
            return;
        }

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        AddUserPorteMonnaie addUserPorteMonnaie = new AddUserPorteMonnaie();
        addUserPorteMonnaie.email = email;
        addUserPorteMonnaie.startTask();
    }

    /**
     * Returning early while the banner is visible means a second error during those 5 seconds only
     * changes the text, without restarting the slide or adding another close timer.
     */
    public void showErrorView(){

        if(errorLinearLayout.getVisibility() == View.VISIBLE){
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);

        // ofFloat with a single value animates from the current translationY to this target,
        // lifting the banner by its own height into view.
        ObjectAnimator translationY=ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
        translationY.setDuration(300);
        translationY.start();

        Handler handler = new Handler();
        // Closes the banner 5000 ms after it appears, whatever the user does in the meantime.
        handler.postDelayed(new Runnable() {
            public void run() {
                closeErrorView();
            }
        }, 5000);


    }

    public void closeErrorView(){

        // A banner that is already gone is left alone, so the delayed close does nothing if it was
        // closed already.
        if(errorLinearLayout.getVisibility() == View.GONE){
            return;
        }

        // Slides the banner back down by its height; visibility switches to GONE only once the
        // animation ends.
        final ObjectAnimator translationY=ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity,58));
        translationY.setDuration(300);
        translationY.start();

        translationY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Until this runs the banner still counts as visible, so showErrorView ignores
                // errors raised during the closing slide.
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
    }

    /**
     * Fetches the wallet in doInBackground and parses the reply into the fragment's fields in
     * onPostExecute.
     */
    public class GetPorteMonnaie extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... unused) {
            resultFlux = SIWebServices.getWallet(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            //Stoper loading
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // Both loading indicators are hidden before the reply is checked, so they are cleared
            // even when resultFlux is null.
            waitWebView.setVisibility(View.GONE);

            //Check result
            if(resultFlux != null){

                // A 404 reply is treated as having no wallet yet: a zero balance and an empty user
                // list are shown.
                if(resultFlux.getResponseCode() == 404){
                    porteMonnaie = 0;
                    arrayOfEmail = new ArrayList<>();
                }
                else if(resultFlux.getData() != null){

                    //Remplissage porte monnaie
                    JSONObject data = null;
                    JSONArray users = null;
                    try {
                        data = resultFlux.getData().getJSONObject("wallet");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(data != null){
                        try {
                            users = data.getJSONArray("users");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    //Remplissage porte monnaie
                    if(data != null){
                        try {
                            // Both values share one try block, so if amount_in_local_currency is
                            // missing, currency is not read either.
                            porteMonnaie = data.getDouble("amount_in_local_currency");
                            currency = data.getString("local_currency_symbol");
                        } catch (JSONException e) {
                        }
                    }

                    //Remplissage utilisateurs
                    if(users != null){

                        for(int i = 0; i < users.length(); i++) {

                            JSONObject user = null;
                            try {
                                user = (JSONObject) users.get(i);
                            } catch (JSONException e) {
                            }

                            // Entries without an email key are skipped; the others are appended in
                            // array order.
                            if(user != null){

                                try {
                                    String email = user.getString("email");
                                    arrayOfEmail.add(email);
                                } catch (JSONException e) {
                                }

                            }

                        }

                    }


                    //Remplissage du pack id
                    data = null;
                    try {
                        // wallet_price is read separately from wallet, so packs and the price id
                        // can load even when the wallet object is missing.
                        data = resultFlux.getData().getJSONObject("wallet_price");
                    } catch (JSONException e) {
                    }
                    if(data != null){
                        //Remplissage array of packs
                        try {
                            // If optional_offers is missing, arrayOfPacks keeps the empty array
                            // created in initViews.
                            arrayOfPacks = data.getJSONArray("optional_offers");
                        } catch (JSONException e) {
                        }

                        //Remplissage price id wallet
                        try {
                            priceIdWallet = data.getInt("id");
                        } catch (JSONException e) {}
                    }

                }

                //Charger les données
                loadDataScroll();

            }

        }

    }

    /**
     * Asks the server to remove one email, and updates the local list only after the server
     * confirms.
     */
    public class DeleteUserPorteMonnaie extends SIAsyncTask {

        public SIResultFlux resultFlux;

        public String email;

        @Override
        protected Void doInBackground(Void... unused) {
            resultFlux = SIWebServices.deleteUserPorteMonnaie(activity, email);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            //Check result
            if(resultFlux != null){

                if(resultFlux.getData() != null){
                    try {
                        // A reply without a boolean success key throws, leaving the list
                        // unchanged; the rows are still redrawn below.
                        if(resultFlux.getData().getBoolean("success")){
                            // ArrayList.remove(Object) removes only the first entry equal to
                            // email, so one copy of a duplicated address remains.
                            arrayOfEmail.remove(email);
                        }
                    } catch (JSONException e) {
                    }
                }

            }

            // The overlay is hidden and the list redrawn whether the call succeeded, failed, or
            // returned nothing.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            loadDataScroll();
        }

    }

    /**
     * Asks the server to add one email, and appends it locally only when the reply's success flag
     * is true.
     */
    public class AddUserPorteMonnaie extends SIAsyncTask {

        public SIResultFlux resultFlux;

        public String email;

        @Override
        protected Void doInBackground(Void... unused) {
            resultFlux = SIWebServices.addUserPorteMonnaie(activity, email);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            //Check result
            if(resultFlux != null){

                if(resultFlux.getData() != null){
                    try {
                        if(resultFlux.getData().getBoolean("success")){
                            // The address is appended with no duplicate check, so adding an
                            // address already in the list shows it twice.
                            arrayOfEmail.add(email);
                        }
                    } catch (JSONException e) {
                    }
                }

            }

            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            loadDataScroll();
        }

    }


}
