/*
 * Edits the postal address attached to an order (commande) and sends it to the server. When the
 * activity is created, it shows the host's loading overlay and starts GetCountries, which fills
 * arrayOfCountries. The country field's picker dialog reads that list, and selectCountry remembers
 * the chosen index. The submit view runs passwordAction, which checks the required fields in a
 * fixed order, folds the optional company and address-complement fields into the first-name and
 * address values, and starts ModifierAdresse. Errors appear in a banner that slides in and closes
 * itself after five seconds. commande must be assigned before the view is created, because
 * initViews reads it without a null check.
 */
package com.cytabex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.Nullable;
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
     * Set in onAttach and used for fonts, the loading overlay, the drawer, navigation and
     * analytics; the cast there throws ClassCastException if the host is not an SIMainActivity.
     */
    private SIMainActivity activity;

    private EditText nomEditText;
    private EditText adresseEditText;
    private EditText codePostalEditText;
    private EditText villeEditText;
    private EditText paysEditText;
    private EditText prenomEditText;
    private EditText societeEditText;
    private EditText adresseCompEditText;

    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    /**
     * The order being edited. Its pays pre-fills the country field, and its getDocumentId tells
     * the server which document to update.
     */
    public SICommande commande;

    /**
     * Only countries whose sendByPost is true are kept. The entry matching the stored kKeyPays
     * preference goes to index 0, followed by the primary countries and then the others, in server
     * order.
     */
    private ArrayList<SICountry> arrayOfCountries;

    /**
     * Index into arrayOfCountries that the picker shows as checked. As an int field it starts at
     * 0, so the first entry is pre-checked until the user picks another.
     */
    public int selectCountry;

    public String email;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept as a field so the anonymous listeners and the tasks below can reach the host
        // activity.
        activity = (SIMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_donnees_postales, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        // Logged on every resume, so coming back to this screen from another one counts as a new
        // screen view.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIUpdateDonneesPostalesViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIUpdateDonneesPostalesViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is created before the fetch, so tapping the country field early opens an empty
        // picker rather than failing on a null list.
        arrayOfCountries = new ArrayList<>();

        initViews();

        // GetCountries.onPostExecute hides this overlay again, whether or not any country was
        // loaded.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        GetCountries getCountries = new GetCountries();
        getCountries.startTask();
    }

    /**
     * Looks views up through getView(), so it must run after onCreateView; onActivityCreated
     * guarantees that.
     */
    public void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back navigation is left to the host activity.
                activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));



        ImageView menuImageView = getView().findViewById(R.id.btnMenuImageView);

        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView nomTextView = getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView prenomTextView = getView().findViewById(R.id.prenomTextView);
        prenomTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView societeTextView = getView().findViewById(R.id.societeTextView);
        societeTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView adresseTextView = getView().findViewById(R.id.adresseTextView);
        adresseTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView adresseCompTextView = getView().findViewById(R.id.adresseCompTextView);
        adresseCompTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView codePostalTextView = getView().findViewById(R.id.codePostalTextView);
        codePostalTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView villeTextView = getView().findViewById(R.id.villeTextView);
        villeTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView paysTextView = getView().findViewById(R.id.paysTextView);
        paysTextView.setTypeface(SIFonts.getLatoBold(activity));

        nomEditText = getView().findViewById(R.id.nomEditText);
        nomEditText.setTypeface(SIFonts.getLatoRegular(activity));

        societeEditText = getView().findViewById(R.id.societeEditText);
        societeEditText.setTypeface(SIFonts.getLatoRegular(activity));

        adresseCompEditText = getView().findViewById(R.id.adresseCompEditText);
        adresseCompEditText.setTypeface(SIFonts.getLatoRegular(activity));

        prenomEditText = getView().findViewById(R.id.prenomEditText);
        prenomEditText.setTypeface(SIFonts.getLatoRegular(activity));

        adresseEditText = getView().findViewById(R.id.adresseEditText);
        adresseEditText.setTypeface(SIFonts.getLatoRegular(activity));

        codePostalEditText = getView().findViewById(R.id.codePostalEditText);
        codePostalEditText.setTypeface(SIFonts.getLatoRegular(activity));

        villeEditText = getView().findViewById(R.id.villeEditText);
        villeEditText.setTypeface(SIFonts.getLatoRegular(activity));

        paysEditText = getView().findViewById(R.id.paysEditText);
        paysEditText.setTypeface(SIFonts.getLatoRegular(activity));

        // The field is pre-filled only when pays is non-null, non-empty and not the literal text
        // "null"; otherwise it stays empty and validation will demand a country.
        if (commande.getPays() != null && commande.getPays().length() > 0 && !commande.getPays().equals("null"))
            paysEditText.setText(commande.getPays());

        paysEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIAppPreferences prefs = new SIAppPreferences(activity);

                // Names are copied in list order, so the dialog's index `which` maps straight back
                // to the same position in arrayOfCountries.
                String[] liste = new String[arrayOfCountries.size()];

                int i = 0;
                for (SICountry c : arrayOfCountries) {
                    liste[i] = c.getNom();
                    i++;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so the dialog closes only when a country is chosen.
                builder.setCancelable(false);
                // The current selectCountry is pre-checked. For example, choosing the third entry
                // stores which = 2, writes that country's name into the field, and the next
                // opening checks it again.
                builder.setSingleChoiceItems(liste, selectCountry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        paysEditText.setText(arrayOfCountries.get(which).getNom());
                        selectCountry = which;
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Tapping this view does not change a password: it runs passwordAction, which validates
        // and submits the address.
        TextView connexionTextView = getView().findViewById(R.id.connexionMdpTextView);
        connexionTextView.setTypeface(SIFonts.getLatoRegular(activity));
        connexionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordAction();
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getLatoRegular(activity));
        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);

        // Posted so it runs after layout, when generalLayout.getHeight() returns a measured value
        // instead of 0.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                // Places the 58dp-tall banner just below the bottom edge of generalLayout. For
                // example, with a height of 800 px the banner's top sits at 801 px, and
                // showErrorView's -58dp translation lifts it by its own height to show it.
                RelativeLayout.LayoutParams proportion = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                proportion.setMargins(0, generalLayout.getHeight() + 1, 0, 0);

                errorLinearLayout.setLayoutParams(proportion);
            }
        });
    }

    /**
     * Hides the soft keyboard through each field's window token. It is called before validation
     * and again when the fragment is destroyed.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(adresseEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(codePostalEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(paysEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(prenomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(societeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(adresseCompEditText.getWindowToken(), 0);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the keyboard from staying open after the screen is gone.
        closeKeyboardAction();
    }

    private void passwordAction() {
        // Close keyboard
        closeKeyboardAction();

        // The checks run in the order name, address, postal code, city, country, and only the
        // first empty field is reported. First name, company and address complement are optional.
        // Only a length of 0 counts as empty, so text made only of spaces passes.
        if (nomEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_nom_est_obligatoire));
            showErrorView();
        }
        else if (adresseEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_est_obligatoire));
            showErrorView();
        }
        else if (codePostalEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_code_postal_est_obligatoire));
            showErrorView();
        }
        else if (villeEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.La_ville_est_obligatoire));
            showErrorView();
        }
        else if (paysEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_pays_est_obligatoire));
            showErrorView();
        }
        else {

            // ModifierAdresse.onPostExecute hides this overlay again.
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            ModifierAdresse modifierAdresse = new ModifierAdresse();

            // A company goes on a second line of the first-name value. For example, "Anna" and
            // "Atelier" become "Anna\nAtelier". Without a company, the first name is sent alone
            // and may be empty.
            if (societeEditText.getText().toString().length() > 0) {
                modifierAdresse.prenom = "";
                modifierAdresse.prenom += prenomEditText.getText().toString();
                modifierAdresse.prenom += "\n";
                modifierAdresse.prenom += societeEditText.getText().toString();
            }
            else {
                modifierAdresse.prenom = prenomEditText.getText().toString();
            }

            // The address complement is joined the same way. For example, "12 rue Haute" and "Bât.
            // B" become "12 rue Haute\nBât. B".
            if (adresseCompEditText.getText().toString().length() > 0) {
                modifierAdresse.adresse = "";
                modifierAdresse.adresse += adresseEditText.getText().toString();
                modifierAdresse.adresse += "\n";
                modifierAdresse.adresse += adresseCompEditText.getText().toString();
            }
            else {
                modifierAdresse.adresse = adresseEditText.getText().toString();
            }

            modifierAdresse.nom = nomEditText.getText().toString();
            modifierAdresse.codePostal = codePostalEditText.getText().toString();
            modifierAdresse.ville = villeEditText.getText().toString();
            // The country is sent as the displayed name, not as a country code.
            modifierAdresse.pays = paysEditText.getText().toString();

            modifierAdresse.startTask();
        }
    }

    /**
     * Returns early if the banner is already showing, so a second error only replaces the text.
     * The timer from the first showing still closes the banner, which can happen less than five
     * seconds after the newer message.
     */
    public void showErrorView() {
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
            return;

        errorLinearLayout.setVisibility(View.VISIBLE);
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(errorLinearLayout,
                "translationY",
                -SIUtils.getValueInDP(activity, 58));
        animation1.setDuration(300);
        animation1.start();

        // The Handler is bound to the calling thread's looper. Both callers, a click listener and
        // onPostExecute, use it on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Returns if the banner is already GONE, so the scheduled close does nothing after a close has
     * finished.
     */
    public void closeErrorView() {
        if (errorLinearLayout.getVisibility() == View.GONE)
            return;

        // With a single value, the animator starts from the current translation. The banner moves
        // from -58dp to +58dp, ending below where it was laid out, and the next show animates back
        // up from there.
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(errorLinearLayout,
                "translationY",
                SIUtils.getValueInDP(activity, 58));
        animation1.setDuration(300);
        animation1.start();

        // The listener is added after start(), and it still receives the end event because the
        // animation runs on later frames. Setting GONE at the end is what lets the next
        // showErrorView pass its visibility check.
        animation1.addListener(new Animator.AnimatorListener() {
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
     * passwordAction fills the address fields before calling startTask. doInBackground makes the
     * server call, and onPostExecute reports the result.
     */
    public class ModifierAdresse extends SIAsyncTask {

        public SIResultFlux resultFlux;

        public String adresse;
        public String nom;
        public String codePostal;
        public String ville;
        public String pays;
        public String prenom;


        @Override
        protected Void doInBackground(Void... voids) {

            // commande.getDocumentId identifies which document's address the server should
            // replace.
            resultFlux =  SIWebServices.updateAdresse(activity, adresse, nom, codePostal, ville, pays, prenom, commande.getDocumentId());

            return null;
        }

        /**
         * The overlay is hidden on both outcomes. A null result, meaning no usable response, is
         * handled the same way as an error flag.
         */
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux == null || resultFlux.isError()) {
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
            else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set dialog message
                alertDialogBuilder
                        .setMessage(activity.getString(R.string.Vos_modifications_ont_bien_ete_prises_en_compte))
                        .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
                            // After a successful update, OK replaces the current screen with the
                            // order history.
                            public void onClick(DialogInterface dialog,int id) {
                                SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                                activity.setFragment(fragment, false);
                            }
                        });


                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }
    }

    /**
     * Builds arrayOfCountries from two JSON arrays, CountriesPrimary and Countries, found in the
     * response data.
     */
    public class GetCountries extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux =  SIWebServices.getCountries(activity);

            // When there is no response or no data, the list stays empty, and onPostExecute then
            // schedules a retry.
            if (resultFlux != null && resultFlux.getData() != null) {


                JSONArray countriesPrimary = null;

                try {
                    // Each key that is missing or malformed is swallowed by an empty catch.
                    // Without CountriesPrimary, parsing simply moves on to Countries.
                    countriesPrimary = resultFlux.getData().getJSONArray("CountriesPrimary");
                } catch (JSONException e) {
                }

                if (countriesPrimary != null) {
                    for (int i = 0; i < countriesPrimary.length(); i++) {

                        JSONObject countryObject = null;

                        try {
                            // An element that is not an object leaves countryObject null, and it
                            // is skipped.
                            countryObject = (JSONObject) countriesPrimary.get(i);
                        } catch (JSONException e) {
                        }

                        if (countryObject != null) {
                            SICountry country = new SICountry();

                            try {
                                country.setNom(countryObject.getString("country_name"));
                            } catch (JSONException e) {
                            }

                            try {
                                country.setCode(countryObject.getString("country_code"));
                            } catch (JSONException e) {
                            }

                            try {
                                country.setSendByPost(countryObject.getBoolean("send_authorized"));
                            } catch (JSONException e) {
                            }

                            // Every country from the primary array is marked premium.
                            country.setPremium(true);

                            // Countries whose sendByPost is false are parsed but never added, so
                            // they cannot be picked.
                            if (country.isSendByPost())
                                arrayOfCountries.add(country);

                        }
                    }
                }

                JSONArray countries = null;

                try {
                    countries = resultFlux.getData().getJSONArray("Countries");
                } catch (JSONException e) {
                }

                if (countries != null) {
                    for (int i = 0; i < countries.length(); i++) {

                        JSONObject countryObject = null;

                        try {
                            countryObject = (JSONObject) countries.get(i);
                        } catch (JSONException e) {
                        }

                        if (countryObject != null) {
                            SICountry country = new SICountry();

                            try {
                                country.setNom(countryObject.getString("country_name"));
                            } catch (JSONException e) {
                            }

                            try {
                                country.setCode(countryObject.getString("country_code"));
                            } catch (JSONException e) {
                            }

                            try {
                                country.setSendByPost(countryObject.getBoolean("send_authorized"));
                            } catch (JSONException e) {
                            }

                            // Entries from the second array start as non-premium. Only the one
                            // whose code equals the stored kKeyPays value is upgraded.
                            country.setPremium(false);

                            // The matching country is inserted at index 0, ahead of the primary
                            // ones. For example, primary [A, B] and countries [C, D], with D
                            // matching, give [D, A, B, C]. Nothing removes duplicates, so a
                            // country listed in both arrays appears twice.
                            if (country.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays))) {
                                country.setPremium(true);
                                if (country.isSendByPost())
                                    arrayOfCountries.add(0, country);
                            }
                            else {
                                if (country.isSendByPost())
                                    arrayOfCountries.add(country);
                            }
                        }
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A retry happens only when the list is empty, so the appends in a later pass cannot
            // duplicate entries. The retry does not show the loading overlay again.
            if (arrayOfCountries.size() == 0) {
                // nouvel essai dans 2 secondes, si l'ecran est toujours la
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null getView() means the fragment's view has been destroyed, and the
                        // retries stop there.
                        if (getView() == null) return;
                        GetCountries getCountries = new GetCountries();
                        getCountries.startTask();
                    }
                }, 2000);
            }
        }
    }
}
