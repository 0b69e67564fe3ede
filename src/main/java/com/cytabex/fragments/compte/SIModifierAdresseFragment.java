/*
 * Shows a form for editing the user's name and postal address, pre-filled from SIAppPreferences,
 * and sends the changes to a web service. When the view is created, initViews wires the fields and
 * GetCountries loads the country list into arrayOfCountries, retrying every two seconds while the
 * list is still empty. The country field opens a pick list built from that list. The submit button
 * runs passwordAction, which checks all six fields and then starts ModifierAdresse; on success it
 * saves the values back to preferences and returns to SIMonCompteFragment. Errors are shown in a
 * banner that slides into view and hides itself after five seconds.
 */
package com.cytabex.fragments.compte;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

public class SIModifierAdresseFragment extends Fragment {

    /**
     * Set in onAttach by casting the host context, so the host must be a SIMainActivity or
     * attaching throws ClassCastException. Used for the loading overlay, analytics, the drawer and
     * navigation.
     */
    private SIMainActivity activity;
    private TextView errorTextView;
    /**
     * Filled by GetCountries off the main thread and read by the country field's click handler. It
     * holds only countries whose send_authorized flag is true. A country whose code matches the
     * stored kKeyPays value is placed at index 0.
     */
    private ArrayList<SICountry> arrayOfCountries;
    private EditText nomEditText;
    private EditText prenomEditText;
    private EditText adresseEditText;
    private EditText codePostalEditText;
    private EditText villeEditText;
    private EditText paysEditText;
    /**
     * Index into arrayOfCountries of the entry checked in the country dialog. It starts at 0, so
     * on first opening the first entry shows as checked whatever text the field holds.
     */
    public int selectCountry;
    private LinearLayout errorLinearLayout;
    public String email;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept as the concrete activity type because its public members (mainLoadingLayout,
        // mFirebaseAnalytics, drawerLayout, back, setFragment) are used directly throughout.
        this.activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modifier_adresse, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen_view analytics event with a fixed screen name and class every time the
        // fragment resumes, including on return from the background.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ModifierAdresse");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIModifierAdresseViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new list is created each time the view is created, so countries loaded for an earlier
        // view are not carried over or duplicated.
        this.arrayOfCountries = new ArrayList<>();

        initViews();

        // The overlay stays visible until GetCountries.onPostExecute hides it, whether or not any
        // countries were loaded.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new GetCountries().startTask();
    }

    /**
     * Calls getView() throughout, so it works only after onCreateView has returned a view;
     * onViewCreated is where it is called.
     */
    public void initViews(){

        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        ((TextView) getView().findViewById(R.id.pmTextView)).setTypeface(SIFonts.getGeoramaBold(activity));

        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ((TextView) getView().findViewById(R.id.nomTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.prenomTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.adresseTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.codePostalTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.villeTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.paysTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));

        // Each text field gets the same focus handling: the focused field uses the "on" background
        // and a grey hint (150,150,150), the unfocused one uses the "off" background and a black
        // hint. Its text is pre-filled from the preference key that ModifierAdresse writes on
        // success.
        this.nomEditText = (EditText) getView().findViewById(R.id.nomEditText);
        this.nomEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        this.nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    nomEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    nomEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    nomEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    nomEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.nomEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientNom));

        this.prenomEditText = (EditText) getView().findViewById(R.id.prenomEditText);
        this.prenomEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        this.prenomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    prenomEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    prenomEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    prenomEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    prenomEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.prenomEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPrenom));

        this.adresseEditText = (EditText) getView().findViewById(R.id.adresseEditText);
        this.adresseEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        this.adresseEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    adresseEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    adresseEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    adresseEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    adresseEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.adresseEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientAdresse));

        this.codePostalEditText = (EditText) getView().findViewById(R.id.codePostalEditText);
        this.codePostalEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        this.codePostalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    codePostalEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    codePostalEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    codePostalEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    codePostalEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.codePostalEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientCodePostal));

        this.villeEditText = (EditText) getView().findViewById(R.id.villeEditText);
        this.villeEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        this.villeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    villeEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    villeEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    villeEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    villeEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.villeEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientVille));

        this.paysEditText = (EditText) getView().findViewById(R.id.paysEditText);
        this.paysEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        this.paysEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    paysEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    paysEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    paysEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    paysEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.paysEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPays));
        // Tapping the country field opens a single-choice list of country names. It does nothing
        // while arrayOfCountries is empty, that is before the first successful load.
        this.paysEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SIAppPreferences prefs = new SIAppPreferences(activity);
                if (arrayOfCountries.size() == 0)
                    return;

                // Names are copied in list order, so the dialog's "which" index maps straight back
                // to arrayOfCountries.get(which).
                String[] listing = new String[arrayOfCountries.size()];
                int i = 0;
                for (SICountry country : arrayOfCountries) {
                    listing[i] = country.getNom();
                    i++;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // With no buttons and cancel disabled, the dialog closes only when an entry is
                // picked.
                builder.setCancelable(false);
                builder.setSingleChoiceItems(listing, selectCountry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the display name goes into the field; the country code is not kept,
                        // so ModifierAdresse later sends the name as the country.
                        paysEditText.setText(arrayOfCountries.get(which).getNom());
                        selectCountry = which;
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Despite its id, this button submits the address form through passwordAction.
        Button connexionButton = (Button) getView().findViewById(R.id.connexionMdpTextView);
        connexionButton.setTypeface(SIFonts.getGeoramaBold(activity));
        connexionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordAction();
            }
        });

        this.errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(SIFonts.getLatoRegular(activity));

        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        // Posted so that it runs after layout, when generalLayout.getHeight() is measured. The
        // banner gets a height of SIUtils.getValueInDP(activity, 58) and a top margin of height +
        // 1; for example, an 800-pixel-tall generalLayout gives a margin of 801. showErrorView
        // then shifts it upward by that same 58 value.
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    /**
     * Asks the input method manager to hide the soft keyboard using the window tokens of five of
     * the fields. It is called before validation and again in onDestroy.
     */
    private void closeKeyboardAction(){
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(adresseEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(codePostalEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(paysEditText.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeKeyboardAction();
    }

    /**
     * Checks the fields in order: nom, prenom, adresse, codePostal, ville, pays. The first empty
     * one puts its message in the banner and stops before any request is sent. Only zero length
     * counts as empty, so a field holding only spaces passes. For example, nom "A" with prenom ""
     * shows the prenom message.
     */
    private void passwordAction(){

        closeKeyboardAction();

        String nom = nomEditText.getText().toString();
        String adresse = adresseEditText.getText().toString();
        String codePostal = codePostalEditText.getText().toString();
        String ville = villeEditText.getText().toString();
        String pays = paysEditText.getText().toString();

        if(nom.length() == 0){
            errorTextView.setText(getString(R.string.Le_nom_est_obligatoire));
            showErrorView();
            return;
        }

        if(prenomEditText.getText().toString().length() == 0){
            errorTextView.setText(getString(R.string.Le_prenom_est_obligatoire));
            showErrorView();
            return;
        }

        if(adresse.length() == 0){
            errorTextView.setText(getString(R.string.L_adresse_est_obligatoire));
            showErrorView();
            return;
        }

        if(codePostal.length() == 0){
            errorTextView.setText(getString(R.string.Le_code_postal_est_obligatoire));
            showErrorView();
            return;
        }

        if(ville.length() == 0){
            errorTextView.setText(getString(R.string.La_ville_est_obligatoire));
            showErrorView();
            return;
        }

        if(pays.length() == 0){
            errorTextView.setText(getString(R.string.Le_pays_est_obligatoire));
            showErrorView();
            return;
        }

        // The overlay is hidden in ModifierAdresse.onPostExecute. The task's fields are read again
        // from the EditTexts rather than reusing the local copies.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        ModifierAdresse modifierAdresse = new ModifierAdresse();
        modifierAdresse.nom = nomEditText.getText().toString();
        modifierAdresse.adresse = adresseEditText.getText().toString();
        modifierAdresse.codePostal = codePostalEditText.getText().toString();
        modifierAdresse.ville = villeEditText.getText().toString();
        modifierAdresse.pays = paysEditText.getText().toString();
        modifierAdresse.prenom = prenomEditText.getText().toString();
        modifierAdresse.startTask();
    }

    /**
     * Returns early while the banner is visible, so repeated errors do not stack animations or
     * timers. Callers set the text first, so the message still changes. translationY is animated
     * to an absolute value of -58, not by a relative amount.
     */
    public void showErrorView() {

        if (errorLinearLayout.getVisibility() == View.VISIBLE) return;

        errorLinearLayout.setVisibility(View.VISIBLE);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        // The no-argument Handler is bound to the current thread's looper, here the main thread,
        // so the automatic close after 5000 ms runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Animates translationY back to +58 and sets GONE only when the animation ends. During those
     * 300 ms the banner is still VISIBLE, so a showErrorView call in that window only changes the
     * text and the banner still closes.
     */
    public void closeErrorView() {

        if (errorLinearLayout.getVisibility() == View.GONE) return;

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Runs the countries web service in the background and builds arrayOfCountries from two JSON
     * arrays: "CountriesPrimary" first, then "Countries". A missing array, a non-object entry or a
     * missing field is skipped silently.
     */
    public class GetCountries extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            this.resultFlux = SIWebServices.getCountries(activity);

            // A null result or null data leaves the list empty, so onPostExecute schedules another
            // attempt.
            if(this.resultFlux == null || this.resultFlux.getData() == null) return null;

            JSONArray jsonArray = null;
            try {
                jsonArray = this.resultFlux.getData().getJSONArray("CountriesPrimary");
            }catch (JSONException e){}

            if(jsonArray != null){
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject) jsonArray.get(i);
                    }catch (JSONException e){}

                    // For fields missing from an entry, the matching setter is not called and the
                    // SICountry keeps whatever its defaults are.
                    if(jsonObject == null) continue;
                    SICountry country = new SICountry();

                    try {
                        country.setNom(jsonObject.getString("country_name"));
                    }catch (JSONException e){}

                    try {
                        country.setCode(jsonObject.getString("country_code"));
                    }catch (JSONException e){}

                    try {
                        country.setSendByPost(jsonObject.getBoolean("send_authorized"));
                    }catch (JSONException e){}

                    // Every primary entry is marked premium and appended in server order, but only
                    // if sending by post is authorized.
                    country.setPremium(true);

                    if(country.isSendByPost()) arrayOfCountries.add(country);
                }
            }

            jsonArray = null;
            try {
                jsonArray = this.resultFlux.getData().getJSONArray("Countries");
            }catch (JSONException e){}

            if(jsonArray != null){
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject) jsonArray.get(i);
                    }catch (JSONException e){}

                    if(jsonObject == null) continue;
                    SICountry country = new SICountry();

                    try {
                        country.setNom(jsonObject.getString("country_name"));
                    }catch (JSONException e){}

                    try {
                        country.setCode(jsonObject.getString("country_code"));
                    }catch (JSONException e){}

                    try {
                        country.setSendByPost(jsonObject.getBoolean("send_authorized"));
                    }catch (JSONException e){}

                    country.setPremium(false);

                    // The entry whose code equals the stored kKeyPays is marked premium and
                    // inserted at index 0, ahead of the primary entries; the others are appended.
                    // For example, Primary [A,B] and Countries [C,D,E] with D matching, all
                    // authorized, give D,A,B,C,E.
                    if(country.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays))){
                        country.setPremium(true);

                        if(country.isSendByPost()) arrayOfCountries.add(0, country);
                    }else{
                        if(country.isSendByPost()) arrayOfCountries.add(country);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The retry below repeats every 2 seconds as long as the list stays empty. These later
            // attempts do not show the loading overlay again.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // nouvel essai dans 2 secondes, si l'ecran est toujours la
            if(arrayOfCountries.size() == 0) new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) new GetCountries().startTask();
                }
            }, 2000);
        }
    }

    /**
     * passwordAction sets the public fields before startTask; doInBackground only reads them.
     */
    public class ModifierAdresse extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public String nom;
        public String prenom;
        public String adresse;
        public String codePostal;
        public String ville;
        public String pays;

        @Override
        protected Void doInBackground(Void... voids) {
            // The arguments are passed by position to SIWebServices.updateInfoUserAdresse, so
            // their order must match its signature; the two nulls fill unused positions.
            this.resultFlux = SIWebServices.updateInfoUserAdresse(activity, adresse, nom, codePostal, ville, pays, null, null, prenom);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // On failure the generic error_1 message is shown and preferences are left unchanged,
            // so the form keeps what the user typed.
            if(this.resultFlux == null || this.resultFlux.isError()){
                errorTextView.setText(activity.getString(R.string.error_1));
                showErrorView();
                return;
            }

            // Saves under the same keys initViews reads, so the next visit to this screen is
            // pre-filled with the new values.
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientAdresse, adresse);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientNom, nom);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPrenom, prenom);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientCodePostal, codePostal);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientVille, ville);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPays, pays);

            // The success dialog's OK button replaces this screen with a new SIMonCompteFragment
            // through activity.setFragment.
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.Vos_modifications_ont_bien_ete_prises_en_compte))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SIMonCompteFragment monCompteFragment = new SIMonCompteFragment();
                            activity.setFragment(monCompteFragment, false);
                        }
                    })
                    .show();
        }
    }
}
