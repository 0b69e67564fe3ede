/*
 * Collects the postal address for the current order. Text fields are prefilled from
 * SIAppPreferences and then from activity.currentCommande, while GetCountries downloads the
 * country list in the background. onViewCreated builds the views before starting that task,
 * because its onPostExecute writes the matched country into paysEditText and calls refreshRegion,
 * which hides the region field for France. The picker dialog and onPostExecute both set the shared
 * fields currentCountryCode and currentSelectedCountry, which passwordAction reads when it
 * validates the form, copies it into currentCommande and opens SIDonneesPostalesDetailFragment.
 * Validation errors slide in as a banner that closes itself after five seconds.
 */
package com.cytabex.fragments.coordonnees;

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

import androidx.fragment.app.Fragment;

import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.historique.addoffer.SIPaiementAddOfferViewFragment;
import com.cytabex.fragments.recapcommande.SIRecapCommandeFragment;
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
 * Fragment hosted by SIMainActivity. It reads and writes that activity's currentCommande,
 * mainLoadingLayout and navigation methods.
 */
public class SIDonneesPostalesFragment extends Fragment {

    private SIMainActivity activity;
    private EditText nomEditText;
    private EditText prenomEditText;
    private EditText adresseEditText;
    private EditText adresseCompEditText;
    private EditText codePostalEditText;
    private EditText paysEditText;
    private EditText villeEditText;
    private EditText societeEditText;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;
    /**
     * Index of the entry checked when the picker dialog opens. It starts at 0, so the first
     * country is checked until the user picks one, and only the dialog updates it.
     */
    public int selectCountry;
    /**
     * Set while the detail bottom sheet is showing, so repeated taps on the continue button do not
     * stack several sheets.
     */
    private boolean donneesPostalDetailOpen;
    /**
     * Code of the chosen country. It stays null until the picker or onPostExecute matches a
     * country, and while it is null refreshRegion falls back to the country text.
     */
    private String currentCountryCode;
    private EditText regionEditText;
    /**
     * Countries offered by the picker, in the order GetCountries builds them on its background
     * thread.
     */
    private ArrayList<SICountry> arrayOfCountries;
    /**
     * Country whose getCountryMerciFacteur value passwordAction stores in the order.
     * passwordAction dereferences it, so a country must have been matched or picked first.
     */
    private SICountry currentSelectedCountry;
    public String email;

    public SIDonneesPostalesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException on any other host, so this fragment can only be
        // attached to SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donnees_postales, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a Firebase Analytics screen_view event each time the screen resumes, not only on
        // first display.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DonneesPostales");
        bundle.putString("screen_class", "SIDonneesPostalesViewController");
        activity.mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is recreated empty before the task starts, so a new view never shows countries
        // left from an earlier one.
        arrayOfCountries = new ArrayList<>();

        initViews();

        // The loading overlay stays up until GetCountries.onPostExecute hides it, whether or not
        // any country was received.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        new GetCountries().startTask();
    }

    /**
     * Every lookup goes through getView(), so this can only run once the view exists. It must also
     * finish before GetCountries completes, because onPostExecute writes to paysEditText.
     */
    public void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView messageTextView = getView().findViewById(R.id.messageTextView);
        messageTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        TextView champsOblTextView = getView().findViewById(R.id.champsOblTextView);
        champsOblTextView.setTypeface(SIFonts.getGeoramaItalic(activity));

        TextView nomTextView = getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        // The appended asterisk marks the label as a required field.
        nomTextView.setText(getString(R.string.Nom) + " *");

        TextView prenomTextView = getView().findViewById(R.id.prenomTextView);
        prenomTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        prenomTextView.setText(getString(R.string.Prenom) + " *");

        TextView adresseTextView = getView().findViewById(R.id.adresseTextView);
        adresseTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        adresseTextView.setText(getString(R.string.Adresse) + " *");

        TextView adresseCompTextView = getView().findViewById(R.id.adresseCompTextView);
        adresseCompTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView codePostalTextView = getView().findViewById(R.id.codePostalTextView);
        codePostalTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        codePostalTextView.setText(getString(R.string.Code_postal) + " *");

        TextView villeTextView = getView().findViewById(R.id.villeTextView);
        villeTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        villeTextView.setText(getString(R.string.Ville) + " *");

        TextView societeTextView = getView().findViewById(R.id.societeTextView);
        societeTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView paysTextView = getView().findViewById(R.id.paysTextView);
        paysTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        paysTextView.setText(getString(R.string.Pays) + " *");

        TextView regionTextView = getView().findViewById(R.id.regionTextView);
        regionTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView content2TextView = getView().findViewById(R.id.content2TextView);
        content2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        nomEditText = getView().findViewById(R.id.nomEditText);
        nomEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        // Prefill order for each field: first the value saved in SIAppPreferences, then the value
        // already in currentCommande if it is non-empty. This way an address typed earlier in the
        // same order wins over the saved profile.
        nomEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientNom));
        // Every field uses the same focus pattern. The focused field gets the "on" background and
        // a grey (150,150,150) hint, and losing focus restores the "off" background with a black
        // hint.
        nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nomEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    nomEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    nomEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    nomEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        if (activity.currentCommande.getNom() != null && activity.currentCommande.getNom().length() > 0) {
            nomEditText.setText(activity.currentCommande.getNom());
        }

        prenomEditText = getView().findViewById(R.id.prenomEditText);
        prenomEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        prenomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    prenomEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    prenomEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    prenomEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    prenomEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        prenomEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPrenom));

        if(activity.currentCommande.getPrenom() != null && activity.currentCommande.getPrenom().length() > 0) {
            prenomEditText.setText(activity.currentCommande.getPrenom());
        }

        societeEditText = getView().findViewById(R.id.societeEditText);
        societeEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        societeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    societeEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    societeEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    societeEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    societeEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        // The company and address complement fields have no saved-profile value; they are filled
        // only from currentCommande.
        if (activity.currentCommande.getChez() != null && activity.currentCommande.getChez().length() > 0) {
            societeEditText.setText(activity.currentCommande.getChez());
        }

        adresseEditText = getView().findViewById(R.id.adresseEditText);
        adresseEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        adresseEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    adresseEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    adresseEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    adresseEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    adresseEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        adresseCompEditText = getView().findViewById(R.id.adresseCompEditText);
        adresseCompEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        adresseCompEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    adresseCompEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    adresseCompEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    adresseCompEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    adresseCompEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        adresseEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientAdresse));

        if (activity.currentCommande.getAdresse() != null && activity.currentCommande.getAdresse().length() > 0) {
            adresseEditText.setText(activity.currentCommande.getAdresse());
        }

        if (activity.currentCommande.getAdresseComp() != null && activity.currentCommande.getAdresseComp().length() > 0) {
            adresseCompEditText.setText(activity.currentCommande.getAdresseComp());
        }

        codePostalEditText = getView().findViewById(R.id.codePostalEditText);
        codePostalEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        codePostalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codePostalEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    codePostalEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    codePostalEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    codePostalEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        codePostalEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientCodePostal));

        if (activity.currentCommande.getCodePostal() != null && activity.currentCommande.getCodePostal().length() > 0) {
            codePostalEditText.setText(activity.currentCommande.getCodePostal());
        }

        villeEditText = getView().findViewById(R.id.villeEditText);
        villeEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        villeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    villeEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    villeEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    villeEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    villeEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        villeEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientVille));

        if (activity.currentCommande.getVille() != null && activity.currentCommande.getVille().length() > 0) {
            villeEditText.setText(activity.currentCommande.getVille());
        }

        paysEditText = getView().findViewById(R.id.paysEditText);
        paysEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        paysEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    paysEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    paysEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    paysEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    paysEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        // Tapping the country field opens a list of the loaded country names in arrayOfCountries
        // order, so a dialog index maps straight back to a list entry.
        paysEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SIAppPreferences preferences = new SIAppPreferences(activity);
                // Does nothing while the list is empty, which is the case until GetCountries has
                // returned at least one country.
                if (arrayOfCountries.size() == 0)
                    return;
                String list[] = new String[arrayOfCountries.size()];
                int i = 0;
                for (SICountry country : arrayOfCountries) {
                    list[i] = country.getNom();
                    i++;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so the dialog closes only when an item is chosen.
                builder.setCancelable(false);
                builder.setSingleChoiceItems(list, selectCountry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Updates the text, checked index, selected country and its code together,
                        // then reapplies the region rule; choosing a country with code FR hides
                        // the region field.
                        paysEditText.setText(arrayOfCountries.get(item).getNom());
                        selectCountry = item;
                        currentSelectedCountry = arrayOfCountries.get(item);
                        dialog.dismiss();
                        currentCountryCode = arrayOfCountries.get(item).getCode();
                        refreshRegion();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        regionEditText = getView().findViewById(R.id.regionEditText);
        regionEditText.setTypeface(SIFonts.getGeoramaRegular(activity));

        regionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    regionEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    regionEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    regionEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    regionEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        // The region field is filled only from currentCommande, never from SIAppPreferences.
        if (activity.currentCommande.getRegion() != null && activity.currentCommande.getRegion().length() > 0) {
            regionEditText.setText(activity.currentCommande.getRegion());
        }

        // This runs before the countries are loaded, so currentCountryCode is normally still null
        // here and the decision comes from comparing the country text with france.
        refreshRegion();

        TextView connexionMdpTextView = getView().findViewById(R.id.connexionMdpTextView);
        connexionMdpTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        connexionMdpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the validation and, when it passes, saves the address and opens the detail
                // sheet.
                passwordAction();
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        // post defers this until after layout, when generalLayout has a measured height.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                // Places the 58dp-high banner one pixel below the bottom of generalLayout;
                // showErrorView then slides it up by that same height to bring it into place.
                layoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Shows the region label and field for every country except France. A known country code is
     * compared with FR; without a code, the country text is compared lower-cased with france.
     * Example: a null code with text "France" gives "france", so both views are hidden, while code
     * "BE" shows them.
     */
    private void refreshRegion() {
        TextView regionTextView = getView().findViewById(R.id.regionTextView);
        if (currentCountryCode != null) {
            if (currentCountryCode.equals("FR")) {
                regionEditText.setVisibility(View.GONE);
                regionTextView.setVisibility(View.GONE);
            } else {
                regionEditText.setVisibility(View.VISIBLE);
                regionTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (paysEditText.getText() != null && paysEditText.getText().toString().toLowerCase().equals("france")) {
                regionEditText.setVisibility(View.GONE);
                regionTextView.setVisibility(View.GONE);
            } else {
                regionEditText.setVisibility(View.VISIBLE);
                regionTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the soft keyboard through each field's window token. Both passwordAction and onDestroy
     * call this.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(adresseEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(codePostalEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(paysEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(prenomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(adresseCompEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(societeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(regionEditText.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides the keyboard as the fragment goes away.
        closeKeyboardAction();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, putting its message into
     * errorTextView before showing the banner.
     */
    private void passwordAction() {
        closeKeyboardAction();

        if (nomEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_nom_est_obligatoire));
            showErrorView();
            return;
        }
        if (adresseEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_est_obligatoire));
            showErrorView();
            return;
        }
        if (adresseEditText.getText().toString().contains("@")) {
            errorTextView.setText(getString(R.string.error_saisie_adresse));
            showErrorView();
            return;
        }
        if (codePostalEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_code_postal_est_obligatoire));
            showErrorView();
            return;
        }
        if (villeEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.La_ville_est_obligatoire));
            showErrorView();
            return;
        }
        // This check only looks at the text; the value stored below comes from
        // currentSelectedCountry, not from this text.
        if (paysEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_pays_est_obligatoire));
            showErrorView();
            return;
        }


        // Required fields are always written. Company, complement and region are written only when
        // non-empty, so clearing one of them keeps the order's earlier value.
        activity.currentCommande.setNom(nomEditText.getText().toString());
        activity.currentCommande.setPrenom(prenomEditText.getText().toString());
        if (societeEditText.getText().toString().length() > 0) {
            activity.currentCommande.setChez(societeEditText.getText().toString());
        }
        activity.currentCommande.setAdresse(adresseEditText.getText().toString());
        if (adresseCompEditText.getText().toString().length() > 0) {
            activity.currentCommande.setAdresseComp(adresseCompEditText.getText().toString());
        }
        activity.currentCommande.setCodePostal(codePostalEditText.getText().toString());
        activity.currentCommande.setVille(villeEditText.getText().toString());
        // Stores the country's country_merci_facteur value, not its display name.
        activity.currentCommande.setPays(currentSelectedCountry.getCountryMerciFacteur());
        if (regionEditText.getText().toString().length() > 0) {
            activity.currentCommande.setRegion(regionEditText.getText().toString());
        }

        // The order is still updated when the sheet is already open; only opening a second sheet
        // is skipped.
        if (donneesPostalDetailOpen) {
            return;
        }

        donneesPostalDetailOpen = true;

        SIDonneesPostalesDetailFragment donneesPostalesDetailFragment = new SIDonneesPostalesDetailFragment();
        // show() commits its transaction asynchronously, so the listener set on the next line is
        // already in place when the sheet appears.
        donneesPostalesDetailFragment.show(activity.getSupportFragmentManager(), donneesPostalesDetailFragment.getTag());
        donneesPostalesDetailFragment.setDonneesPostalesDetailFragmentListener(new SIDonneesPostalesDetailFragment.SIDonneesPostalesDetailFragmentListener() {
            @Override
            public void closeBottomSheet(SIDonneesPostalesDetailFragment bottomSheetFragment) {
                // Clearing the flag when the sheet closes lets the next valid tap open a new one.
                donneesPostalDetailOpen = false;
            }

            @Override
            public void continuerActionBottomSheet(SIDonneesPostalesDetailFragment bottomSheetFragment) {
                donneesPostalDetailOpen = false;
                // Continue leads to the additional-offer payment screen when the order is for an
                // additional offer, and to the order recap otherwise.
                if (activity.currentCommande.isForAdditonnalOffer()) {
                    SIPaiementAddOfferViewFragment fragment = new SIPaiementAddOfferViewFragment();
                    activity.pushFragment(fragment, true);
                } else {
                    SIRecapCommandeFragment fragment = new SIRecapCommandeFragment();
                    activity.pushFragment(fragment, true);
                }
            }
        });
    }

    /**
     * Slides the error banner in and schedules its closing after five seconds. If the banner is
     * already visible it returns at once, so a new error only replaces the text the caller just
     * set and does not restart the timer.
     */
    public void showErrorView() {
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);

        // ofFloat with a single value animates from the current translationY to -58dp over 300 ms,
        // lifting the banner by its own height.
        ObjectAnimator animationY = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
        animationY.setDuration(300);
        animationY.start();

        // new Handler() binds to the calling thread's looper, and this method is called from click
        // handlers on the main thread. If the banner has already been hidden, the delayed close
        // does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Slides the banner to a translation of +58dp and sets it GONE only when the animation ends. A
     * call while it is already GONE does nothing.
     */
    public void closeErrorView() {
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        ObjectAnimator animationY = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity, 58));
        animationY.setDuration(300);
        animationY.start();
        // The listener is added after start() but still receives the end callback, because the 300
        // ms animation finishes later on the same thread.
        animationY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
    }

    /**
     * Loads the country list off the main thread through SIWebServices.getCountries, builds
     * arrayOfCountries in doInBackground, and applies the stored selection in onPostExecute.
     */
    public class GetCountries extends SIAsyncTask {

        /**
         * Raw web-service response; it stays null when the call returned nothing, in which case
         * the list is left empty.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SIWebServices.getCountries(activity);
            if (resultFlux != null) {
                if (resultFlux.getData() != null) {
                    JSONArray countriesPrimaryArray = null;
                    try {
                        // A missing CountriesPrimary array is ignored and parsing moves on to the
                        // Countries array.
                        countriesPrimaryArray = resultFlux.getData().getJSONArray("CountriesPrimary");
                    } catch (JSONException e) {
                    }
                    if (countriesPrimaryArray != null) {
                        for (int i = 0; i < countriesPrimaryArray.length(); i++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = (JSONObject) countriesPrimaryArray.get(i);
                            } catch (JSONException e1) {
                            }
                            if (jsonObject != null) {
                                SICountry country = new SICountry();

                                // Each property is read in its own try, so a missing key leaves
                                // only that property unset and the country is still built.
                                try {
                                    country.setNom(jsonObject.getString("country_name"));
                                } catch (JSONException e) {

                                }
                                try {
                                    country.setCode(jsonObject.getString("country_code"));
                                } catch (JSONException e) {

                                }
                                try {
                                    country.setCountryMerciFacteur(jsonObject.getString("country_merci_facteur"));
                                } catch (JSONException e) {

                                }
                                try {
                                    country.setSendByPost(jsonObject.getBoolean("send_authorized"));
                                } catch (JSONException e) {

                                }
                                // Every primary country is marked premium and appended in server
                                // order, but only if its send_authorized flag is true.
                                country.setPremium(true);
                                if (country.isSendByPost()) {
                                    arrayOfCountries.add(country);
                                }
                            }
                        }
                    }

                    // Next comes the Countries array. These entries are non-premium, except the
                    // one whose code equals the kKeyPays preference.
                    JSONArray countriesArray = null;
                    try {
                        countriesArray = resultFlux.getData().getJSONArray("Countries");
                    } catch (JSONException e) {
                    }
                    if (countriesArray != null) {
                        for (int i = 0; i < countriesArray.length(); i++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = (JSONObject) countriesArray.get(i);
                            } catch (JSONException e1) {
                            }
                            if (jsonObject != null) {
                                SICountry country = new SICountry();

                                try {
                                    country.setNom(jsonObject.getString("country_name"));
                                } catch (JSONException e) {

                                }
                                try {
                                    country.setCountryMerciFacteur(jsonObject.getString("country_merci_facteur"));
                                } catch (JSONException e) {

                                }
                                try {
                                    country.setCode(jsonObject.getString("country_code"));
                                } catch (JSONException e) {

                                }
                                try {
                                    country.setSendByPost(jsonObject.getBoolean("send_authorized"));
                                } catch (JSONException e) {

                                }
                                country.setPremium(false);
                                // Example: primary [A, B] and countries [C, D, E], with D's code
                                // equal to kKeyPays and all entries authorized. A, B and C are
                                // appended, D is inserted at index 0 and E is appended, giving [D,
                                // A, B, C, E].
                                if (country.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays))) {
                                    country.setPremium(true);
                                    if (country.isSendByPost()) {
                                        // The matched country goes to the front of the list, and
                                        // so appears first in the picker.
                                        arrayOfCountries.add(0, country);
                                    }
                                } else {
                                    if (country.isSendByPost()) {
                                        arrayOfCountries.add(country);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after the download. The loader is hidden before the getView
         * check, so the overlay is cleared even if the screen is gone.
         */
        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (getView() == null) {
                return;
            }
            // The retry is scheduled only while the list is still empty, so its countries never
            // mix with leftovers from this pass. With an empty list the loop below does nothing
            // and the country text is cleared.
            if (arrayOfCountries.size() == 0) {
                // nouvel essai dans 2 secondes, si l'ecran est toujours la
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) return;
                        GetCountries task = new GetCountries();
                        task.startTask();
                    }
                }, 2000);
            }

            // Matches by display name, first against the saved profile country kKeyClientPays and
            // then against currentCommande.getPays(). Each match overwrites the previous one, so
            // the last matching country in list order wins; within one country, the order's value
            // is applied after the profile's.
            for (SICountry country : arrayOfCountries) {
                if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPays) != null && country.getNom().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPays))) {
                    currentCountryCode = country.getCode();
                    currentSelectedCountry = country;
                    paysEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPays));
                }

                if (activity.currentCommande != null) {
                    if (activity.currentCommande.getPays() != null && country.getNom().equals(activity.currentCommande.getPays())) {
                        currentCountryCode = country.getCode();
                        currentSelectedCountry = country;
                        paysEditText.setText(activity.currentCommande.getPays());
                    }
                }
            }

            // Si le pays n'est pas dans la liste des pays du web service
            if (currentCountryCode == null) {
                // Clearing the text makes the required-country check in passwordAction fail until
                // a country is picked from the list.
                paysEditText.setText("");
            }
            // Reapplies the region rule now that the country code may be known.
            refreshRegion();
        }
    }
}
