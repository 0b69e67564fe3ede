/*
 * Shows a form for changing the postal address of an order (commande), prefills it from stored
 * client preferences, and sends the edited address through SIWebServices.updateAdresse. When the
 * view is created, the fields are set up, a loading overlay is shown and GetCountries fetches the
 * countries; when it finishes, it hides the overlay, preselects a country and decides whether the
 * region field is shown. Tapping the country field opens a single-choice list built from the same
 * arrayOfCountries and updates currentSelectedCountry and currentCountryCode. The submit link runs
 * passwordAction, which checks the fields in a fixed order and reports problems in a bar that
 * slides up and closes after five seconds. If the checks pass, it starts ModifierAdresse, which
 * returns to the history screen on success.
 */
package com.cytabex.fragments.historique;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SICommande;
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

public class SIUpdateDonneesPostalesFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; supplies the loading overlay, analytics, the current order
     * and fragment navigation.
     */
    private SIMainActivity activity;
    private EditText nomEditText;
    private EditText prenomEditText;
    private EditText societeEditText;
    private EditText adresseEditText;
    private EditText adresseCompEditText;
    private EditText codePostalEditText;
    private EditText villeEditText;
    private EditText regionEditText;
    private EditText paysEditText;

    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    /**
     * Countries that may be shown in the picker, filled by GetCountries in list order; the
     * picker's index maps straight back into this list.
     */
    private ArrayList<SICountry> arrayOfCountries;

    /**
     * Code of the chosen country; refreshRegion tests it against "FR", and GetCountries clears the
     * country field when it is still null after preselection.
     */
    private String currentCountryCode;
    /**
     * Country whose getCountryMerciFacteur value is sent as the country on submit; set by the
     * picker or by GetCountries preselection.
     */
    private SICountry currentSelectedCountry;
    /**
     * Index checked when the picker opens; as an int field it starts at 0, and only a pick in the
     * dialog changes it.
     */
    public int selectCountry;

    /**
     * Order whose getDocumentId identifies the address to update in ModifierAdresse; assigned by
     * the caller before this fragment submits.
     */
    public SICommande commande;
    public String email;

    public SIUpdateDonneesPostalesFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the fragment is attached to any other activity, so
        // this screen only works inside SIMainActivity.
        this.activity = (SIMainActivity)context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donnees_postales, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen view on every resume, not only the first, under fixed name and class
        // labels.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "UpdateDonneesPostales");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIUpdateDonneesPostalesViewController");
        this.activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list must exist before initViews and GetCountries run: the country field's click
        // handler reads it, and the task adds to it.
        this.arrayOfCountries = new ArrayList<>();
        this.initViews();

        // The overlay stays up until GetCountries.onPostExecute hides it, so the form isn't used
        // before the country list arrives.
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new GetCountries().startTask();
    }

    /**
     * Reads widgets through getView(), so it must run after onCreateView has returned a view, as
     * it does from onViewCreated.
     */
    public void initViews() {
        ((ImageView)this.getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves without saving; nothing typed in the form is kept.
                activity.back(true);
            }
        });

        ((TextView)this.getView().findViewById(R.id.messageTextView)).setTypeface(SIFonts.getGeoramaSemiBold(this.activity));
        ((TextView)this.getView().findViewById(R.id.champsOblTextView)).setTypeface(SIFonts.getGeoramaItalic(this.activity));

        TextView nomTextView = this.getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        // The " *" suffix marks the required fields: nom, prenom, adresse, code postal, ville and
        // pays. passwordAction only checks nom, adresse, code postal, ville and pays.
        nomTextView.setText(getString(R.string.Nom) + " *");

        TextView prenomTextView = this.getView().findViewById(R.id.prenomTextView);
        prenomTextView.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        prenomTextView.setText(getString(R.string.Prenom) + " *");

        TextView adresseTextView = this.getView().findViewById(R.id.adresseTextView);
        adresseTextView.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        adresseTextView.setText(getString(R.string.Adresse) + " *");

        ((TextView)this.getView().findViewById(R.id.adresseCompTextView)).setTypeface(SIFonts.getGeoramaRegular(this.activity));

        TextView codePostalTextView = this.getView().findViewById(R.id.codePostalTextView);
        codePostalTextView.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        codePostalTextView.setText(getString(R.string.Code_postal) + " *");

        TextView villeTextView = this.getView().findViewById(R.id.villeTextView);
        villeTextView.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        villeTextView.setText(getString(R.string.Ville) + " *");

        ((TextView)this.getView().findViewById(R.id.societeTextView)).setTypeface(SIFonts.getGeoramaRegular(this.activity));

        TextView paysTextView = this.getView().findViewById(R.id.paysTextView);
        paysTextView.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        paysTextView.setText(getString(R.string.Pays) + " *");

        ((TextView)this.getView().findViewById(R.id.regionTextView)).setTypeface(SIFonts.getGeoramaRegular(this.activity));
        ((TextView)this.getView().findViewById(R.id.content2TextView)).setTypeface(SIFonts.getGeoramaRegular(this.activity));

        this.nomEditText = (EditText)this.getView().findViewById(R.id.nomEditText);
        this.nomEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        // The stored client name prefills the field; prenom, adresse, code postal and ville are
        // prefilled the same way further down, while societe, the address complement, region and
        // country are not.
        this.nomEditText.setText(SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyClientNom));
        this.nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Every field uses this focus pattern: the focused field gets the "on" background
                // and a grey (150,150,150) hint, and an unfocused field gets the "off" background
                // and a black hint.
                if(b) {
                    nomEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    nomEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    nomEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    nomEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        this.prenomEditText = (EditText)this.getView().findViewById(R.id.prenomEditText);
        this.prenomEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.prenomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    prenomEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    prenomEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    prenomEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    prenomEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.prenomEditText.setText(SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyClientPrenom));

        this.societeEditText = (EditText)this.getView().findViewById(R.id.societeEditText);
        this.societeEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.societeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    societeEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    societeEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    societeEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    societeEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        this.adresseEditText = (EditText)this.getView().findViewById(R.id.adresseEditText);
        this.adresseEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.adresseEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    adresseEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    adresseEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    adresseEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    adresseEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        this.adresseCompEditText = (EditText)this.getView().findViewById(R.id.adresseCompEditText);
        this.adresseCompEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.adresseCompEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    adresseCompEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    adresseCompEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    adresseCompEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    adresseCompEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.adresseEditText.setText(SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyClientAdresse));

        this.codePostalEditText = (EditText)this.getView().findViewById(R.id.codePostalEditText);
        this.codePostalEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.codePostalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    codePostalEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    codePostalEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    codePostalEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    codePostalEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.codePostalEditText.setText(SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyClientCodePostal));

        this.villeEditText = (EditText)this.getView().findViewById(R.id.villeEditText);
        this.villeEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.villeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    villeEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    villeEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    villeEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    villeEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.villeEditText.setText(SIAppPreferences.getVariable(this.activity, SIConstantes.kKeyClientVille));

        this.paysEditText = (EditText)this.getView().findViewById(R.id.paysEditText);
        this.paysEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.paysEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    paysEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    paysEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    paysEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    paysEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        this.paysEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SIAppPreferences sharedPre = new SIAppPreferences(activity);
                // Returns without opening anything while the list is empty, for example while
                // GetCountries is still loading or after it fetched nothing.
                if (arrayOfCountries.size() == 0)
                    return;

                // The names array runs parallel to arrayOfCountries, so the dialog's "which" index
                // also indexes the list.
                String[] countries = new String[arrayOfCountries.size()];
                int i = 0;
                for(SICountry country : arrayOfCountries)
                {
                    countries[i] = country.getNom();
                    i++;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so the dialog only closes when the user picks a country.
                builder.setCancelable(false);
                builder.setSingleChoiceItems(countries, selectCountry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A pick updates the shown name, the checked index, the selected country
                        // and its code together, then refreshRegion shows or hides the region
                        // field for the new code.
                        paysEditText.setText(arrayOfCountries.get(which).getNom());
                        selectCountry  = which;
                        currentSelectedCountry = arrayOfCountries.get(which);
                        dialog.dismiss();
                        currentCountryCode = arrayOfCountries.get(which).getCode();
                        refreshRegion();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        this.regionEditText = (EditText)this.getView().findViewById(R.id.regionEditText);
        this.regionEditText.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.regionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    regionEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    regionEditText.setHintTextColor(Color.rgb(150, 150, 150));
                }else{
                    regionEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    regionEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        // At this point currentCountryCode is still null and the country field is empty, so
        // refreshRegion falls back to the text test and leaves the region field visible until
        // GetCountries finishes.
        this.refreshRegion();

        TextView connexionMdpTextView = this.getView().findViewById(R.id.connexionMdpTextView);
        connexionMdpTextView.setTypeface(SIFonts.getGeoramaBold(this.activity));
        // This link submits the form via passwordAction.
        connexionMdpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordAction();
            }
        });

        this.errorTextView = (TextView)this.getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(SIFonts.getGeoramaRegular(this.activity));
        this.errorLinearLayout = (LinearLayout)this.getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout)this.getView().findViewById(R.id.generalLayout);
        // Deferred with post so it runs after layout, when generalLayout.getHeight() is known; a
        // direct call here would read a height of 0.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                // Places the error bar at full width, with the 58 height from
                // SIUtils.getValueInDP, one pixel below the bottom of generalLayout. showErrorView
                // then slides it up by the same 58 so it comes into view.
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                relativeParams.setMargins(0, generalLayout.getHeight()+1, 0, 0);
                errorLinearLayout.setLayoutParams(relativeParams);
            }
        });
    }

    /**
     * Hides the region label and field for France and shows them for every other country. A known
     * code wins: only "FR" hides them. With no code, it compares the country field's text,
     * lower-cased, with "france", so "France" or "FRANCE" also hide them.
     */
    private void refreshRegion() {
        TextView regionTextView = this.getView().findViewById(R.id.regionTextView);

        if(this.currentCountryCode != null){
            if(this.currentCountryCode.equals("FR")){
                this.regionEditText.setVisibility(View.GONE);
                regionTextView.setVisibility(View.GONE);
            }else{
                this.regionEditText.setVisibility(View.VISIBLE);
                regionTextView.setVisibility(View.VISIBLE);
            }
        }else{
            // PAS DE PAYS SELECTIONNE, ON SE BASE SUR LE TEXTE DU CHAMP PAYS
            if(this.paysEditText.getText() != null && this.paysEditText.getText().toString().toLowerCase().equals("france")){
                this.regionEditText.setVisibility(View.GONE);
                regionTextView.setVisibility(View.GONE);
            }else{
                this.regionEditText.setVisibility(View.VISIBLE);
                regionTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the soft keyboard using each field's window token, whichever field had focus; runs
     * before validation so the keyboard doesn't cover the error bar, and again in onDestroy.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.adresseEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.codePostalEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.villeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.paysEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.prenomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.adresseCompEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.societeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.regionEditText.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.closeKeyboardAction();
    }

    /**
     * Validates the form and submits it. Checks run in this order, and only the first failure is
     * reported: nom empty, adresse empty, adresse containing "@", code postal empty, ville empty,
     * country empty. Prenom, societe, address complement and region are not checked.
     */
    private void passwordAction() {
        this.closeKeyboardAction();

        if(this.nomEditText.getText().toString().length() == 0){
            this.errorTextView.setText(getString(R.string.Le_nom_est_obligatoire));
            this.showErrorView();
        }else{
            if(this.adresseEditText.getText().toString().length() == 0){
                this.errorTextView.setText(getString(R.string.L_adresse_est_obligatoire));
                this.showErrorView();
            }else{
                // An address containing "@" is refused with its own message, for example an e-mail
                // typed into the address field.
                if(this.adresseEditText.getText().toString().contains("@")){
                    this.errorTextView.setText(getString(R.string.error_saisie_adresse));
                    this.showErrorView();
                }else {
                    if(this.codePostalEditText.getText().toString().length() == 0){
                        this.errorTextView.setText(getString(R.string.Le_code_postal_est_obligatoire));
                        this.showErrorView();
                    }else{
                        if(this.villeEditText.getText().toString().length() == 0){
                            this.errorTextView.setText(getString(R.string.La_ville_est_obligatoire));
                            this.showErrorView();
                        }else{
                            if(this.paysEditText.getText().toString().length() == 0){
                                this.errorTextView.setText(getString(R.string.Le_pays_est_obligatoire));
                                this.showErrorView();
                            }else{
                                // Overlay shown here is hidden in ModifierAdresse.onPostExecute.
                                this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                ModifierAdresse modifierAdresseTask = new ModifierAdresse();
                                // Field values are copied into the task on the UI thread before it
                                // starts, so doInBackground reads plain strings and never touches
                                // the views.
                                modifierAdresseTask.region = regionEditText.getText().toString();
                                modifierAdresseTask.addressComp = adresseCompEditText.getText().toString();
                                modifierAdresseTask.societe = societeEditText.getText().toString();
                                modifierAdresseTask.adresse = adresseEditText.getText().toString();
                                modifierAdresseTask.prenom = prenomEditText.getText().toString();
                                modifierAdresseTask.nom = nomEditText.getText().toString();
                                modifierAdresseTask.codePostal = codePostalEditText.getText().toString();
                                modifierAdresseTask.ville = villeEditText.getText().toString();
                                // The country sent is the selected country's
                                // getCountryMerciFacteur value, not the text shown in the field,
                                // so it depends on currentSelectedCountry having been set by the
                                // picker or by GetCountries.
                                modifierAdresseTask.pays = currentSelectedCountry.getCountryMerciFacteur();
                                modifierAdresseTask.startTask();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Slides the error bar up into view for 300 ms and schedules closeErrorView after 5000 ms. The
     * text is set by the caller before this runs.
     */
    public void showErrorView() {
        // If the bar is already visible, it returns at once, so a second error within those 5
        // seconds only changes the text and does not start another animation or timer.
        if(this.errorLinearLayout.getVisibility() == View.VISIBLE) return;

        this.errorLinearLayout.setVisibility(View.VISIBLE);

        // ObjectAnimator with one value animates from the current translationY to -58, lifting the
        // bar from its place just under generalLayout into view.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", -SIUtils.getValueInDP(this.activity, 58));
        animation.setDuration(300);
        animation.start();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Returns if the bar is already hidden, so the delayed call after a manual close, or a second
     * timer, does nothing.
     */
    public void closeErrorView() {
        if(this.errorLinearLayout.getVisibility() == View.GONE) return;

        // Animates from the shown position (-58) to +58, moving the bar 116 down, past its resting
        // place. The next showErrorView starts from +58 and animates back to -58.
        ObjectAnimator animationDown = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", SIUtils.getValueInDP(this.activity, 58));
        animationDown.setDuration(300);
        animationDown.start();

        animationDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The bar is set to GONE only once the slide-down ends, so it stays visible during
                // the animation and showErrorView's visibility check stays correct.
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
     * Background call that saves the edited address. passwordAction fills the public fields before
     * startTask. The result is kept in resultFlux for onPostExecute.
     */
    public class ModifierAdresse extends SIAsyncTask {

        public SIResultFlux resultFlux;

        public String nom;
        public String prenom;
        public String adresse;
        public String addressComp;
        public String codePostal;
        public String ville;
        public String pays;
        public String region;
        public String societe;

        @Override
        protected Void doInBackground(Void... voids) {
            // Arguments are passed in the web-service order (adresse, nom, code postal, ville,
            // pays, prenom, region, complement, societe, document id), not in field order, so any
            // change must follow the updateAdresse signature.
            this.resultFlux = SIWebServices.updateAdresse(activity, this.adresse, this.nom, this.codePostal, this.ville, this.pays, this.prenom, this.region, this.addressComp, this.societe, commande.getDocumentId());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the overlay on every outcome, success or failure.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A null result counts as a failure just like an error flag, and both show the same
            // generic message in the error bar.
            if(this.resultFlux != null && !this.resultFlux.isError()) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.Vos_modifications_ont_bien_ete_prises_en_compte))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Only the OK button leaves: it replaces this screen with a new
                                // history fragment, passing false to setFragment.
                                SIHistoriqueFragment historiqueFragment = new SIHistoriqueFragment();
                                activity.setFragment(historiqueFragment, false);
                            }
                        }).show();
            }
            else{
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }

    /**
     * Fetches the countries and builds arrayOfCountries in doInBackground. In onPostExecute it
     * hides the overlay, retries when the list is empty, and preselects the client's country.
     */
    public class GetCountries extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            this.resultFlux = SIWebServices.getCountries(activity);
            // A null result or missing data leaves the list unchanged, which onPostExecute then
            // treats as empty.
            if(this.resultFlux != null && this.resultFlux.getData() != null){

                // PRIMARY COUNTRIES
                JSONArray countriesShippingJsonArray = null;
                // Each JSON lookup swallows its own JSONException. A missing array skips that
                // whole section, an unreadable entry skips that country, and a missing key leaves
                // that property at the SICountry default.
                try { countriesShippingJsonArray = this.resultFlux.getData().getJSONArray("CountriesPrimary"); } catch (JSONException e) { }
                if(countriesShippingJsonArray != null){

                    for (int i = 0; i < countriesShippingJsonArray.length(); i++) {

                        JSONObject jsonData = null;
                        try { jsonData = (JSONObject)countriesShippingJsonArray.get(i); } catch (JSONException e) { }
                        if(jsonData != null){
                            SICountry country = new SICountry();
                            try { country.setNom(jsonData.getString("country_name")); } catch (JSONException e) { }
                            try { country.setCountryMerciFacteur(jsonData.getString("country_merci_facteur")); } catch (JSONException e) { }
                            try { country.setCode(jsonData.getString("country_code")); } catch (JSONException e) { }
                            try { country.setSendByPost(jsonData.getBoolean("send_authorized")); } catch (JSONException e) { }
                            // Primary countries are all marked premium and appended first, but
                            // only those whose send_authorized flag is true.
                            country.setPremium(true);
                            if(country.isSendByPost()){arrayOfCountries.add(country);}
                        }

                    }

                }

                // ALL COUNTRIES
                JSONArray countriesJsonArray = null;
                try { countriesJsonArray = this.resultFlux.getData().getJSONArray("Countries"); } catch (JSONException e) { }
                if(countriesJsonArray != null){

                    for (int i = 0; i < countriesJsonArray.length(); i++) {

                        JSONObject jsonData = null;
                        try { jsonData = (JSONObject)countriesJsonArray.get(i); } catch (JSONException e) { }
                        if(jsonData != null){
                            SICountry country = new SICountry();
                            try { country.setNom(jsonData.getString("country_name")); } catch (JSONException e) { }
                            try { country.setCountryMerciFacteur(jsonData.getString("country_merci_facteur")); } catch (JSONException e) { }
                            try { country.setCode(jsonData.getString("country_code")); } catch (JSONException e) { }
                            try { country.setSendByPost(jsonData.getBoolean("send_authorized")); } catch (JSONException e) { }

                            // In the full list, a country whose code equals the stored kKeyPays
                            // preference is marked premium and inserted at index 0, ahead of the
                            // primary countries. For example, primary [A, B] and all [C, D, E]
                            // with D matching give [D, A, B, C, E].
                            country.setPremium(false);
                            if(country.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays))){
                                country.setPremium(true);
                                if(country.isSendByPost()){arrayOfCountries.add(0,country);} // FIRST POSITION
                            }else{
                                // As in the primary section, only countries allowed to be sent by
                                // post are kept; the rest are left out of the picker.
                                if(country.isSendByPost()){arrayOfCountries.add(country);}
                            }


                        }

                    }

                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            // An empty list schedules a new GetCountries after 2000 ms, but only if the fragment
            // still has a view. The rest of this method still runs and clears the country field,
            // because no country can match.
            if(arrayOfCountries.size() == 0) {
                // nouvel essai dans 2 secondes, si l'ecran est toujours la
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) new GetCountries().startTask();
                    }
                }, 2000);
            }

            // Preselection by exact name match. In each step the order's country is checked after
            // the stored kKeyClientPays, so it overrides it for the same country. Across the loop,
            // the last matching country in list order wins.
            for(SICountry country : arrayOfCountries)
            {
                if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPays) != null) {
                    if (country.getNom().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPays))) {
                        currentCountryCode = country.getCode();
                        currentSelectedCountry = country;
                        paysEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPays));
                    }
                }

                if(activity.currentCommande != null && activity.currentCommande.getPays() != null) {
                    if (country.getNom().equals(activity.currentCommande.getPays())) {
                        currentCountryCode = country.getCode();
                        currentSelectedCountry = country;
                        paysEditText.setText(activity.currentCommande.getPays());
                    }
                }
            }

            // With no match, the field is emptied so it never shows a name without a selected
            // country behind it; the pays check in passwordAction then asks for a choice.
            if(currentCountryCode == null){
                paysEditText.setText("");
            }

            // Runs again now that currentCountryCode may be set, so the region field follows the
            // preselected country, for example it is hidden for "FR".
            refreshRegion();
        }
    }

}
