/*
 * Runs the app's home screen: a country-specific hero image, a start button that begins a new
 * order, and a consent flow that sends analytics and advertising choices to Firebase Analytics.
 * Once the view exists, initView wires the buttons. It starts GetCommandes when a client id is
 * stored. It opens CookieBottomSheetFragment while no value is saved under consent_mode_popup.
 * GetCommandes turns the server's order list into SICommande objects and raises the rejection
 * flags that the start button reads, to choose between a warning sheet and a new order. The
 * consent sheet holds a reference to this fragment, and the public consent methods switch between
 * the privacy, preferences and main layouts before saving the marker that stops the sheet from
 * reappearing.
 */
package com.cytabex.fragments.accueil;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.countries.SICountriesFragment;
import com.cytabex.fragments.historique.SIHistoriqueFragment;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the host activity, the rejection flags filled in by GetCommandes and the selection state
 * of the preferences panel. Methods that call getView() without checking it need the fragment's
 * view to exist when they run.
 */
public class SIAccueilFragment extends Fragment {
    /**
     * Assigned in onAttach. Firebase, navigation, fonts and preferences are all reached through
     * it, so it is usable only once the fragment is attached.
     */
    private SIMainActivity activity;
    /**
     * The three popupCommandeRefus flags are raised by GetCommandes from order statuses and read
     * by the start button. alertDetailOpen is true while the rejection sheet is on screen, so
     * repeated taps do not stack several sheets.
     */
    private boolean popupCommandeRefusSignature, popupCommandeRefusPhoto, popupCommandeRefusAdresse, alertDetailOpen;
    /**
     * Points at the consent sheet shown most recently; returning from the privacy policy creates a
     * new instance and overwrites this field.
     */
    private CookieBottomSheetFragment cookieBottomSheetFragment;
    /**
     * Views of the preferences panel, looked up in showPreferences and null until that method has
     * run; privacyLinearLayout and preferencesLayout are also re-fetched by the other panel
     * methods before each use.
     */
    private TextView descriptionTextView;
    private Button audienceRefuseButton, audienceAllowButton;
    private Button marketingRefuseButton, marketingAllowButton;
    private LinearLayout rejectAllLayout, acceptAllLayout, privacyLinearLayout, preferencesLayout;
    /**
     * audienceSelect and marketingSelect record that the user has tapped either choice in that
     * group, and audienceAccept and marketingAccept hold which choice it was. Consent is only sent
     * to Firebase once both Select flags are true, whichever group is chosen first.
     */
    private boolean audienceAccept, audienceSelect;
    private boolean marketingAccept, marketingSelect;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; nothing
     * is set here, and state arrives through onAttach and initView.
     */
    public SIAccueilFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to SIMainActivity; attaching it to any other host throws
        // ClassCastException at this point.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_accueil, container, false);
        return  view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup runs here and not in onCreateView because initView reads every view through
        // getView(), which returns null until onCreateView has returned.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen_view event is logged on every resume, so coming back from another screen counts
        // as a new view. The class parameter is a fixed label string, not this class's name.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Accueil");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIAccueilViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /////////////////////////////////////////////////////////////////
    ///////////////////////  INIT VIEW //////////////////////////////
    /////////////////////////////////////////////////////////////////

    public void initView() {
        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer and its menu view belong to the activity, so the menu icon only asks
                // the activity to open them.
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ((TextView) getView().findViewById(R.id.accueilTitleTextView)).setTypeface(SIFonts.getGeoramaBold(activity));
        ((TextView) getView().findViewById(R.id.option1TextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.option2TextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.option3TextView)).setTypeface(SIFonts.getGeoramaRegular(activity));

            // image-home
        ImageView accueilImageView = (ImageView) getView().findViewById(R.id.homeImageView);
        // resID stays 0 unless a matching drawable is found; 0 is what getIdentifier returns for
        // an unknown name.
        int resID = 0;
        new SIAppPreferences(activity);
        String pays =  SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays);
        // Builds the drawable name from the stored country code, for example FR gives home_img_fr.
        // Countries without such a drawable get 0 here.
        resID = getResources().getIdentifier("home_img_"+ pays.toLowerCase(), "drawable", activity.getPackageName());

        // With no country drawable the image set in the layout stays in place.
        if (resID != 0) {
            accueilImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), resID));
        }

        // Only for the cn country, the image gets wrap_content size and a 90 dp bottom margin,
        // which SIUtils.getValueInDP converts to pixels; these new params replace whatever the
        // layout XML gave the image.
        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).toLowerCase().equals("cn")) {
            LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutP.setMargins(0,0,0,SIUtils.getValueInDP(activity,90));
            accueilImageView.setLayoutParams(layoutP);
        }

            // next button
        Button nextButton = (Button) getView().findViewById(R.id.nextButton);
        nextButton.setTypeface(SIFonts.getGeoramaBold(activity));
        // The start button either warns about rejected orders or begins a new order right away.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The flags are false until GetCommandes has finished, so a tap before the
                    // orders arrive goes straight to a new order even if one was rejected.
                    if (popupCommandeRefusAdresse || popupCommandeRefusSignature || popupCommandeRefusPhoto) {
                        // Ignores taps while the rejection sheet is already open, so only one
                        // sheet is shown at a time.
                        if (alertDetailOpen) { return; }
                        alertDetailOpen = true;
                        SIAlertRefusPhotoBottomSheetFragment panelRefusPhoto = new SIAlertRefusPhotoBottomSheetFragment();
                        // The sheet receives all three flags so it can tell which kinds of
                        // rejection apply to this user.
                        panelRefusPhoto.popupCommandeRefusSignature = popupCommandeRefusSignature;
                        panelRefusPhoto.popupCommandeRefusPhoto = popupCommandeRefusPhoto;
                        panelRefusPhoto.popupCommandeRefusAdresse = popupCommandeRefusAdresse;
                        panelRefusPhoto.show(activity.getSupportFragmentManager(), panelRefusPhoto.getTag());
                        // Each callback clears alertDetailOpen, so after the sheet is closed,
                        // continued or left for history, the start button responds again.
                        panelRefusPhoto.setAlertRefusPhotoBottomSheetFragmentListener(new SIAlertRefusPhotoBottomSheetFragment.SIAlertRefusPhotoBottomSheetFragmentListener() {
                            @Override
                            public void closeBottomSheet(SIAlertRefusPhotoBottomSheetFragment alertRefusPhotoBottomSheetFragment) {
                                alertDetailOpen = false;
                            }

                            @Override
                            public void continuerActionBottomSheet(SIAlertRefusPhotoBottomSheetFragment alertRefusPhotoBottomSheetFragment) {
                                // Same steps as the branch without rejections: the activity
                                // creates the order first, then the country picker is pushed on
                                // top of this screen.
                                activity.createCommande();
                                SICountriesFragment countriesFragment = new SICountriesFragment();
                                activity.pushFragment(countriesFragment, true);
                                alertDetailOpen = false;
                            }

                            @Override
                            public void viewHistorique(SIAlertRefusPhotoBottomSheetFragment alertRefusPhotoBottomSheetFragment) {
                                // Leaves for the order history with setFragment and false instead
                                // of pushing a fragment onto the stack.
                                SIHistoriqueFragment historiqueFragment = new SIHistoriqueFragment();
                                activity.setFragment(historiqueFragment, false);
                                alertDetailOpen = false;
                            }
                        });
                    } else {
                        // No rejected orders: create the order on the activity, then push the
                        // country picker.
                        activity.createCommande();
                        SICountriesFragment countriesFragment = new SICountriesFragment();
                        activity.pushFragment(countriesFragment, true);
                    }
            }
        });

        // Orders are fetched only when a client id is stored. The list is created here because
        // GetCommandes appends to it and no other code in this class creates it.
        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId) != null) {
            arrayOfCommandes = new ArrayList<SICommande>();
            new GetCommandes().startTask();
        }

        // Consent popup (Google Consent API), shown until a choice has been saved
        if(SIAppPreferences.getVariable(activity, "consent_mode_popup")==null) {
            // The sheet is shown while no value is saved under consent_mode_popup; rejectAll and
            // closeConsentPopup both save OK there, so after a choice later calls to initView skip
            // it.
            cookieBottomSheetFragment = new CookieBottomSheetFragment();
            // Not cancelable, so a back press or a tap outside cannot dismiss the sheet without a
            // choice.
            cookieBottomSheetFragment.setCancelable(false);
            // Gives the sheet a back reference so its buttons can call this fragment's consent
            // methods.
            cookieBottomSheetFragment.accueilFragment=this;
            cookieBottomSheetFragment.show(activity.getSupportFragmentManager(), cookieBottomSheetFragment.getTag());
        }
    }

    // rejectAll
    public void rejectAll() {
        // Denies all four consent types in a single setConsent call: analytics storage and the
        // three advertising types.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
        consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
        activity.mFirebaseAnalytics.setConsent(consent);

        // Hides the privacy and preferences panels and shows the start button and main content,
        // the same steps as closeConsentPopup but reading getView() directly, so the view must
        // exist here.
        privacyLinearLayout = (LinearLayout) getView().findViewById(R.id.privacyLinearLayout);
        privacyLinearLayout.setVisibility(View.GONE);

        preferencesLayout = (LinearLayout) getView().findViewById(R.id.preferencesLayout);
        preferencesLayout.setVisibility(View.GONE);

        ((Button) getView().findViewById(R.id.nextButton)).setVisibility(View.VISIBLE);
        ((LinearLayout) getView().findViewById(R.id.accueilMainLayout)).setVisibility(View.VISIBLE);
        // Saving the marker keeps initView from opening the consent sheet again.
        SIAppPreferences.saveVariable(activity,"consent_mode_popup","OK");
    }

    // acceptAll
    public void acceptAll() {
        // Grants all four consent types, then closeConsentPopup restores the main layout and saves
        // the marker.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
        consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        activity.mFirebaseAnalytics.setConsent(consent);


        closeConsentPopup();
    }

    public void closeConsentPopup() {
        // When the view is already gone the method returns at once, and the consent marker is not
        // saved, so initView would show the sheet again next time.
        if(getView()==null)
            return;

        privacyLinearLayout = (LinearLayout) getView().findViewById(R.id.privacyLinearLayout);
        privacyLinearLayout.setVisibility(View.GONE);

        preferencesLayout = (LinearLayout) getView().findViewById(R.id.preferencesLayout);
        preferencesLayout.setVisibility(View.GONE);

        ((Button) getView().findViewById(R.id.nextButton)).setVisibility(View.VISIBLE);
        ((LinearLayout) getView().findViewById(R.id.accueilMainLayout)).setVisibility(View.VISIBLE);

        // The marker is written after the layouts are switched; only the null check above can skip
        // it.
        SIAppPreferences.saveVariable(activity,"consent_mode_popup","OK");
    }

    public void showPrivacyPolicy() {
        //Show politique de confidentialité
        privacyLinearLayout = (LinearLayout) getView().findViewById(R.id.privacyLinearLayout);
        // Replaces the start button and main content with the privacy panel. The back arrow's
        // listener is set again on every call, so this version returns to the consent sheet, while
        // showPrivacyPolicy2 returns to preferences.
        privacyLinearLayout.setVisibility(View.VISIBLE);
        ((Button) getView().findViewById(R.id.nextButton)).setVisibility(View.GONE);
        ((LinearLayout) getView().findViewById(R.id.accueilMainLayout)).setVisibility(View.GONE);
        //bouton de retour de la politique de confidentialité
        ((ImageView) getView().findViewById(R.id.backPolitiqueImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the main layout before a fresh consent sheet is shown over it.
                privacyLinearLayout = (LinearLayout) getView().findViewById(R.id.privacyLinearLayout);
                privacyLinearLayout.setVisibility(View.GONE);
                ((Button) getView().findViewById(R.id.nextButton)).setVisibility(View.VISIBLE);
                ((LinearLayout) getView().findViewById(R.id.accueilMainLayout)).setVisibility(View.VISIBLE);
                // A new non-cancelable sheet is shown on return so the user still has to make a
                // consent choice; the field now refers to this new instance.
                cookieBottomSheetFragment = new CookieBottomSheetFragment();
                cookieBottomSheetFragment.setCancelable(false);
                cookieBottomSheetFragment.accueilFragment=SIAccueilFragment.this;
                cookieBottomSheetFragment.show(activity.getSupportFragmentManager(), cookieBottomSheetFragment.getTag());
            }
        });
        //Titre de la politique de confidentialité
        ((TextView) getView().findViewById(R.id.titlePrivacyTextView)).setTypeface(SIFonts.getGeoramaBold(activity));

        // The policy text is loaded asynchronously; until GetPolitique finishes, the panel shows
        // whatever privacyTextView held before.
        new GetPolitique().startTask();
    }

    /**
     * Hides preferences instead of the main content, which showPreferences has already hidden, and
     * shows the privacy panel in its place.
     */
    public void showPrivacyPolicy2() {//Politique de confidentialité lors du clique du lien sur la page de preference
        preferencesLayout = (LinearLayout) getView().findViewById(R.id.preferencesLayout);
        preferencesLayout.setVisibility(View.GONE);

        privacyLinearLayout = (LinearLayout) getView().findViewById(R.id.privacyLinearLayout);
        privacyLinearLayout.setVisibility(View.VISIBLE);
        ((Button) getView().findViewById(R.id.nextButton)).setVisibility(View.GONE);
        ((LinearLayout) getView().findViewById(R.id.accueilMainLayout)).setVisibility(View.GONE);

        ((ImageView) getView().findViewById(R.id.backPolitiqueImageView)).setOnClickListener(new View.OnClickListener() {//Lors du retour sur la politique de confidentialité dans la preference
            @Override
            public void onClick(View v) {
                // Back only returns to the preferences panel; the start button and main content
                // stay hidden because the user is still choosing.
                preferencesLayout = (LinearLayout) getView().findViewById(R.id.preferencesLayout);
                preferencesLayout.setVisibility(View.VISIBLE);

                privacyLinearLayout = (LinearLayout) getView().findViewById(R.id.privacyLinearLayout);
                privacyLinearLayout.setVisibility(View.GONE);
            }
        });

        ((TextView) getView().findViewById(R.id.titlePrivacyTextView)).setTypeface(SIFonts.getGeoramaBold(activity));
        // Each call starts a new fetch, so opening the policy twice loads the text twice.
        new GetPolitique().startTask();
    }

    ///////////////////////////////////////////////////////////////
    ////////////////////////  PREFERENCES   ///////////////////////
    /////////////////////////////////////////////////////////////

    public void showPreferences() {
        // Every call looks up the views and sets the listeners again. The selection flags are not
        // reset, so taps made earlier in this fragment instance still count toward the pair.
        preferencesLayout = (LinearLayout) getView().findViewById(R.id.preferencesLayout);
        ((Button) getView().findViewById(R.id.nextButton)).setVisibility(View.GONE);
        ((LinearLayout) getView().findViewById(R.id.accueilMainLayout)).setVisibility(View.GONE);
        preferencesLayout.setVisibility(View.VISIBLE);

        descriptionTextView = (TextView) getView().findViewById(R.id.tv_description_preference) ;
        rejectAllLayout = (LinearLayout) getView().findViewById(R.id.view_reject_all_preference);
        acceptAllLayout = (LinearLayout) getView().findViewById(R.id.view_accept_all_preference);
        audienceRefuseButton = (Button) getView().findViewById(R.id.btn_audience_refuse_preference) ;
        audienceAllowButton = (Button) getView().findViewById(R.id.btn_audience_allow_preference);
        marketingRefuseButton = (Button) getView().findViewById(R.id.btn_marketing_refuse_preference);
        marketingAllowButton = (Button) getView().findViewById(R.id.btn_marketing_allow_preference);

        // The description gets the link span from getClickableText. LinkMovementMethod is what
        // lets a ClickableSpan inside a TextView receive taps.
        descriptionTextView.setText(getClickableText());
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        /**On accept / reject all**/
        acceptAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept all and reject all take effect at once, whatever the two groups currently
                // show.
                acceptAll();
            }
        });

        rejectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Denies all four types and closes the panel; see rejectAll.
                rejectAll();
            }
        });

        /**On audience**/
        // audienceRefuseButton
        audienceRefuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //On selectionne dans la zone graphique
                audienceRefuseButton.setBackgroundResource(R.drawable.rounded_filled_button_refused);
                // Marks this button as chosen and returns its partner to the default look, so only
                // one choice per group appears selected.
                audienceRefuseButton.setTextColor(getResources().getColor(android.R.color.white));
                audienceAllowButton.setBackgroundResource(R.drawable.rounded_filled_button_default);
                audienceAllowButton.setTextColor(getResources().getColor(R.color.dark_gray));
                //On enregistre que le choix a eu lieu
                audienceSelect = true;
                // Both flags are written before the check, so this tap completes the pair when
                // marketing was chosen earlier.
                audienceAccept = false;
                //On verifie si les deux choix ont eu lieux
                if (marketingSelect) { //validé
                     // Audience maps to ANALYTICS_STORAGE and marketing to the three ad types
                     // AD_STORAGE, AD_USER_DATA and AD_PERSONALIZATION; the four branches cover
                     // each combination of the two accept flags.
                     if (audienceAccept && marketingAccept) {//validé et accepté
                       Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                       consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                       consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                       consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                       consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                       activity.mFirebaseAnalytics.setConsent(consent2);
                   } else if(!audienceAccept && marketingAccept){//validé mais audience refusé
                           Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                           consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                           consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                           consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                           consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                           activity.mFirebaseAnalytics.setConsent(consent2);
                     }else if(audienceAccept && !marketingAccept){//validé mais audience accepté
                            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                            consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                            consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                            consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                            consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
                           activity.mFirebaseAnalytics.setConsent(consent2);
                        }else if(!audienceAccept && !marketingAccept){//validé mais tout refusé
                            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                            consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                            consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                            consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                            consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
                            activity.mFirebaseAnalytics.setConsent(consent2);
                        }
                     // Closing right after setConsent hides the panel and saves the marker, so the
                     // flow ends as soon as both groups have a choice, with no confirm step.
                     closeConsentPopup();
                }
            }
        });

        // audienceAllowButton
        audienceAllowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //On selectionne dans la zone graphique
                audienceAllowButton.setBackgroundResource(R.drawable.rounded_filled_button_accepted);
                audienceAllowButton.setTextColor(getResources().getColor(android.R.color.white));
                audienceRefuseButton.setBackgroundResource(R.drawable.rounded_filled_button_default);
                audienceRefuseButton.setTextColor(getResources().getColor(R.color.dark_gray));
                //On enregistre que le choix à eu lieu
                audienceSelect = true;
                // Records an accepted audience choice; on its own this sends nothing to Firebase.
                audienceAccept = true;
                //on verifie si les deux choix ont eu lieu
                if (marketingSelect) {// validé
                    // Same mapping as the other three buttons: audience drives ANALYTICS_STORAGE,
                    // marketing drives the three ad types.
                    if (audienceAccept && marketingAccept) {//valide et accepté
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.GRANTED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    }else if(!audienceAccept && marketingAccept){//valide mais audience refusé
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.GRANTED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    }else if(audienceAccept && !marketingAccept){//valide mais audience accepté
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.DENIED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    }else if(!audienceAccept && !marketingAccept){//validé mais tout refusé
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.DENIED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    }
                    // Runs for every branch above, so the panel closes and the marker is saved
                    // whatever the combination.
                    closeConsentPopup();
                }
            }
        });

        /**On marketing**/
        // marketingRefuseButton
        marketingRefuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marketingRefuseButton.setBackgroundResource(R.drawable.rounded_filled_button_refused);
                marketingRefuseButton.setTextColor(getResources().getColor(android.R.color.white));
                marketingAllowButton.setBackgroundResource(R.drawable.rounded_filled_button_default);
                marketingAllowButton.setTextColor(getResources().getColor(R.color.dark_gray));

                // Marketing covers all three ad types together; they always receive the same
                // status.
                marketingSelect = true;
                marketingAccept = false;

                // Example: audience allowed first, then this tap gives ANALYTICS_STORAGE GRANTED
                // and the three ad types DENIED.
                if (audienceSelect){
                    if (audienceAccept && marketingAccept) {//valide et accepté
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    } else if(!audienceAccept && marketingAccept){//valide mais audience refusé
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.GRANTED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    }else if(audienceAccept && !marketingAccept){//valide mais audience accepté
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.DENIED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    }else if(!audienceAccept && !marketingAccept){//valide mais tout refusé
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.DENIED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    }
                    // Closes the panel only when the audience group had already been chosen;
                    // before that, this tap only records the choice.
                    closeConsentPopup();
                }
            }
        });


        // marketingAllowButton
        marketingAllowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marketingAllowButton.setBackgroundResource(R.drawable.rounded_filled_button_accepted);
                marketingAllowButton.setTextColor(getResources().getColor(android.R.color.white));
                marketingRefuseButton.setBackgroundResource(R.drawable.rounded_filled_button_default);
                marketingRefuseButton.setTextColor(getResources().getColor(R.color.dark_gray));

                marketingSelect = true;
                // Records an accepted marketing choice before checking whether the audience group
                // is done.
                marketingAccept = true;

                // Example: audience refused first, then this tap gives ANALYTICS_STORAGE DENIED
                // and the three ad types GRANTED.
                if (audienceSelect) {// on verifie que les deux ont été choisis
                    if (audienceAccept && marketingAccept) {//audienceAccepté et marketingAccepté
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.GRANTED);
                        activity.mFirebaseAnalytics.setConsent(consent2);

                    }else if(!audienceAccept && marketingAccept){//marketing accepté et audience refusé
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.GRANTED);
                        activity.mFirebaseAnalytics.setConsent(consent2);

                    }else if (audienceAccept && !marketingAccept) {//marketing refusé et audience accepté
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.DENIED);
                        activity.mFirebaseAnalytics.setConsent(consent2);

                    }else if(!audienceAccept && !marketingAccept){//audience et marketing refusé
                        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent2 = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                        consent2.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.DENIED);
                        consent2.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.DENIED);
                        activity.mFirebaseAnalytics.setConsent(consent2);
                    }
                    // Ends the flow in the same way as the other three buttons once both groups
                    // are set.
                    closeConsentPopup();
                }
            }
        });
    }

    // onglet CLiquable
    private SpannableString getClickableText() {
        // The link text is looked up separately only to find its length; its position inside the
        // full text is then assumed, not searched for.
        String textToLink = getResources().getString(R.string.text_to_link_consent);
        String textsFull = getResources().getString(R.string.text_consent_popup_preferences);

        SpannableString spannableString = new SpannableString(textsFull);

        // Clickable part
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The link always opens the policy version that returns to preferences.
                showPrivacyPolicy2();
            }
        };

        // The link is assumed to sit at the end of the full text, followed by one final character.
        // With a 60-character full text and a 12-character link, the span runs from 47 up to 59
        // exclusive, covering indexes 47 to 58 and leaving index 59 plain. A link longer than the
        // full text minus one gives a negative start, and setSpan throws.
        spannableString.setSpan(clickableSpan, textsFull.length() - textToLink.length() - 1,
                textsFull.length() - 1, 0);

        // Colors the same range black so the linked words stand out from the rest of the text.
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),
                textsFull.length() - textToLink.length() -1, textsFull.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private SpannableString getClickableTextPrinicpal() {
        // Same construction over the principal consent text; its link also calls
        // showPrivacyPolicy2, so back from the policy lands on the preferences panel.
        String textToLink = getResources().getString(R.string.text_to_link_consent);
        String textsFull = getResources().getString(R.string.text_consent_popup_principal);

        SpannableString spannableStringPrincipal = new SpannableString(textsFull);

        // Clickable part
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showPrivacyPolicy2();
            }
        };

        // Same end-of-text rule as getClickableText: the link must be the last words of the
        // string, followed by exactly one character.
        spannableStringPrincipal.setSpan(clickableSpan, textsFull.length() - textToLink.length() - 1,
                textsFull.length() - 1, 0);

        spannableStringPrincipal.setSpan(new ForegroundColorSpan(Color.BLACK),
                textsFull.length() - textToLink.length() -1, textsFull.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableStringPrincipal;
    }

    /////////////////////////////////////////////////////////////
    ///////////////////////  API REST  //////////////////////////
    ///////////////////////////////////////////////////////////

    private ArrayList<SICommande> arrayOfCommandes;

    /**
     * doInBackground fetches the privacy policy text through SIWebServices.getPolitique, and
     * onPostExecute places it in privacyTextView.
     */
    public class GetPolitique extends SIAsyncTask<Void, Void, Void> {
        /**
         * Written by doInBackground and read by onPostExecute; null means the fetch returned
         * nothing, and the existing text is kept.
         */
        public String content;

        @Override
        protected Void doInBackground(Void... params) {
            // Call Web Service.
            content = SIWebServices.getPolitique(activity);

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The view may be gone by the time the result arrives, for example after leaving this
            // screen; the text is then dropped.
            if (getView() == null) { return; }
            TextView privacyTextView = (TextView) getView().findViewById(R.id.privacyTextView);
            privacyTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            // The font is set even when content is null, so the panel's style is the same either
            // way.
            if (content != null) {
                privacyTextView.setText(content);
            }
        }
    }

    /**
     * doInBackground fetches the user's orders through SIWebServices.getCommandesV2. onPostExecute
     * parses each order into an SICommande, appends it to arrayOfCommandes and raises the
     * rejection flags read by the start button.
     */
    public class GetCommandes extends SIAsyncTask<Void, Void, Void> {
        public String mail;
        public String password;
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // resultFlux is the only value handed from the background step to onPostExecute.
            resultFlux = SIWebServices.getCommandesV2(activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // With no view the parsed orders would have nowhere to go, so the result is dropped
            // and no flags change.
            if (getView() == null) { return; }

            if (getView() == null) { return; }

            // A missing response or missing data adds no orders and leaves all flags false.
            if (resultFlux == null || resultFlux.getData() == null) { return; }

            JSONArray results = null;
            try {
                // A missing or non-array result key leaves results null, and the loop below then
                // runs zero times.
                results = resultFlux.getData().getJSONArray("result");
            }catch (JSONException e) {

            }

            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject result2 = null;
                try {
                    // An element that is not a JSON object is logged and skipped, and the
                    // remaining orders are still parsed.
                    result2 = (JSONObject) results.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result2 != null) {
                    SICommande commande = new SICommande();
                    // The raw JSON is kept on the order. Each field below is read in its own try
                    // block, so a missing or mistyped key leaves only that field unset instead of
                    // dropping the whole order.
                    commande.setCommandeDict(result2);

                    try {
                        commande.setMessageProgress(result2.getString("message_progress"));
                    }catch (JSONException e){

                    }
                    try {
                        commande.setValueProgress(result2.getInt("value_progress"));
                    }catch (JSONException e){

                    }
                    try {
                        // status drives the rejection flags after the loop.
                        commande.setStatus(result2.getString("status"));
                    }catch (JSONException e){

                    }
                    try {
                        commande.setOrderItems(result2.getJSONArray("order_items"));
                    }catch (JSONException e){

                    }
                    try {
                        commande.setOptionalOffersAvailable(result2.getJSONArray("optional_offers_available"));
                    }catch (JSONException e){

                    }
                    try {
                        // additional_offer_main is read from the top-level data and not from the
                        // order, so every order in one response gets the same id.
                        commande.setPriceIdMain(resultFlux.getData().getJSONObject("additional_offer_main").getInt("id"));
                    }catch (JSONException e){

                    }

                    try {
                        commande.setIdOrder(result2.getInt("id"));
                    }catch (JSONException e){
                    }
                    JSONObject userDevice = null;
                    try {
                        // The AB test code sits two levels deep, under user_device then
                        // ab_testing; either level missing leaves the code unset.
                        userDevice = result2.getJSONObject("user_device");
                    }catch (JSONException e){

                    }
                    if (userDevice != null) {
                        JSONObject abJson = null;
                        try {
                            abJson = userDevice.getJSONObject("ab_testing");
                        }catch (JSONException e){

                        }
                        if (abJson != null) {
                            try {
                                commande.setCodeAB(abJson.getString("code"));
                            }catch (JSONException e){

                            }
                        }
                    }

                    String date = null;
                    // Document details come from the first order item only; an order with no items
                    // leaves date null and all these fields unset.
                    if (commande.getOrderItems() != null && commande.getOrderItems().length()>0){
                        JSONObject order_items = null;
                        try {
                            order_items = (JSONObject) commande.getOrderItems().get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (order_items != null){
                            JSONObject document = null;
                            try {
                                document = order_items.getJSONObject("document");
                            }catch (JSONException e){

                            }
                            if (document != null){
                                try {
                                    // Only the creation date is kept here; it is formatted after
                                    // the country fallback below.
                                    date = document.getString("created_at");
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setDocumentId(document.getInt("id"));
                                }catch (JSONException e){

                                }
                                try {
                                    // The photo and signature uids sit inside nested objects, so
                                    // either object missing leaves just that uid unset.
                                    commande.setUidPhoto(document.getJSONObject("photo").getString("uid"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setUidSignature(document.getJSONObject("signature").getString("uid"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setNom(document.getString("last_name"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setPrenom(document.getString("first_name"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setAdresse(document.getString("address"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setCodePostal(document.getString("postal_code"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setTelephone(document.getString("phone"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setVille(document.getString("city"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setPays(document.getString("country"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setDocumentStatus(document.getString("status"));
                                }catch (JSONException e){

                                }
                                try {
                                    // Label, purpose id and back-camera flag all come from
                                    // price.purpose of the first item.
                                    commande.setLibelle(order_items.getJSONObject("price").getJSONObject("purpose").getString("label"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setIdPurpose(order_items.getJSONObject("price").getJSONObject("purpose").getInt("id"));
                                }catch (JSONException e){
                                }
                                try {
                                    commande.setOnlyBackCamera(order_items.getJSONObject("price").getJSONObject("purpose").getBoolean("only_back_camera"));
                                }catch (JSONException e){
                                }
                                try {
                                    String productType = order_items.getJSONObject("price").getJSONObject("product").getString("product_type");
                                    // Only the product type add_offer sets the flag; any other
                                    // type leaves it as SICommande's default.
                                    if (productType != null && productType.equals("add_offer")){
                                        commande.setAddOffer(true);
                                    }
                                }catch (JSONException e){

                                }
                                try {
                                    // The flag and country name come from price.use_in_country;
                                    // when that is missing the fallback below tries parent_price.
                                    commande.setDrapeau(order_items.getJSONObject("price").getJSONObject("use_in_country").getString("country_code"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setRejectReasons(document.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setPhotoBoards(document.getJSONArray("photo_boards"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setCountryName(order_items.getJSONObject("price").getJSONObject("use_in_country").getString("country_name"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setIconDocument(order_items.getJSONObject("price").getJSONObject("purpose").getJSONObject("icon").getString("url"));
                                }catch (JSONException e){

                                }
                                try {
                                    // The amount is read as a double and kept apart from its local
                                    // currency symbol.
                                    commande.setPriceValue(order_items.getJSONObject("price").getDouble("amount"));
                                }catch (JSONException e){

                                }
                                try {
                                    commande.setPriceCurrency(order_items.getJSONObject("price").getString("local_currency_symbol"));
                                }catch (JSONException e){

                                }
                            }
                        }
                    }

                    // Country fallback for orders whose first item has no direct country: look for
                    // price.parent_price.use_in_country across all items.
                    if ((commande.getCountryName() == null || commande.getCountryName().equals("")) && commande.getOrderItems() != null && commande.getOrderItems().length()>0){
                        // Each item that has a parent_price overwrites the previous values, so the
                        // last such item decides the flag and country name.
                        for (int j = 0; j < commande.getOrderItems().length(); j++) {
                            JSONObject order_items = null;
                            try {
                                order_items = (JSONObject) commande.getOrderItems().get(j);
                            } catch (JSONException e) {

                            }
                            if (order_items != null) {
                                JSONObject price = null;
                                try {
                                    price = order_items.getJSONObject("price");
                                } catch (JSONException e) {

                                }
                                if (price != null) {
                                    JSONObject parent_price = null;
                                    try {
                                        parent_price = price.getJSONObject("parent_price");
                                    } catch (JSONException e) {

                                    }
                                    if (parent_price != null) {
                                        try {
                                            // The flag and the name are read separately, so one
                                            // can be set while the other stays unset if its key is
                                            // missing.
                                            commande.setDrapeau(parent_price.getJSONObject("use_in_country").getString("country_code"));
                                        } catch (JSONException e) {

                                        }
                                        try {
                                            commande.setCountryName(parent_price.getJSONObject("use_in_country").getString("country_name"));
                                        } catch (JSONException e) {

                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Without a created_at date, the order keeps no display date.
                    if (date != null) {
                        // Format de la date provenant du Json
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date d = null;
                        try {
                            // Only the first ten characters, year-month-day, are parsed, then
                            // reformatted in the device's medium date style; created_at must
                            // therefore be at least ten characters long.
                            d = df.parse(date.substring(0,10));
                            commande.setDate(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(d));
                        } catch (ParseException e) { }
                    }
                    // An empty label replaces null, so later code can use the label without a null
                    // check.
                    if (commande.getLibelle() == null) {
                        commande.setLibelle("");
                    }
                    // Orders are appended, so each response adds to the list created in initView.
                    arrayOfCommandes.add(commande);
                }
            }

            // Checks each parsed order after the loop, so the flags reflect all orders in this
            // response.
            if (arrayOfCommandes != null && arrayOfCommandes.size()> 0) {
                for (SICommande commande : arrayOfCommandes) {
                    // in_progress and pending_payment raise no flag. Each rejection status sets
                    // its own flag, and both rejected and rejected_photo count as photo
                    // rejections. The flags are only ever set to true, so one rejected order is
                    // enough and later orders never clear it.
                    if (!commande.getStatus().equals("in_progress") && !commande.getStatus().equals("pending_payment")) {
                        // fulfilled and payment_failed leave the flags unchanged.
                        if (commande.getStatus().equals("fulfilled")) {

                        } else if (commande.getStatus().equals("rejected_address")) {
                            popupCommandeRefusAdresse = true;
                        } else if (commande.getStatus().equals("rejected_photo")) {
                            popupCommandeRefusPhoto = true;
                        } else if (commande.getStatus().equals("rejected")) {
                            popupCommandeRefusPhoto = true;
                        } else if (commande.getStatus().equals("rejected_signature")) {
                            popupCommandeRefusSignature = true;
                        }else if (commande.getStatus().equals("payment_failed")) {

                        }
                    }else if (commande.getStatus().equals("payment_failed")) {

                    }
                }
            }

        }
    }
}
