/*
 * Shows the received countries as a list of TextViews, filtered by the search field, and acts on a
 * tap. onViewCreated fills the list once with an empty query, and each text change rebuilds it
 * through loadCountries. selectCountry either hands the country back to typesFragment, or stores
 * it in the current order, logs the choice and pushes the next screen. arrayOfCountries must be
 * set before the view is created, and typesFragment chooses between the two modes.
 */
package com.cytabex.fragments.countries;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.typescommandes.SIPageABTestingFragment;
import com.cytabex.fragments.typescommandes.SITypesFragment;
import com.cytabex.models.SICountry;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;

import java.util.ArrayList;

/**
 * Recherche d'un pays par son nom dans la liste recue. Ouvert depuis SICountriesFragment (pays de destination,
 * puis type de document comme un clic sur un pays de la liste) ou depuis SITypesFragment (typesFragment :
 * pays du e-visa, rendu par selectVisaCountry).
 */
public class SISearchCountriesFragment extends Fragment {

    private SIMainActivity activity;
    /**
     * Read by loadCountries from onViewCreated on, so it must be non-null before the fragment is
     * shown.
     */
    public ArrayList<SICountry> arrayOfCountries;
    /**
     * Null selects the destination mode; a non-null value selects the e-visa mode in
     * selectCountry.
     */
    public SITypesFragment typesFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_countries, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this screen without the fade.
                activity.back(false);
            }
        });

        EditText searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        searchEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke reruns the whole filter from the full list and rebuilds all the
                // rows.
                loadCountries(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        loadCountries("");
    }

    public void loadCountries(String recherche) {
        // Needs the view to exist, because getView() is null before onCreateView or after the view
        // is destroyed.
        LinearLayout countriesLayout = (LinearLayout) getView().findViewById(R.id.countriesLayout);
        countriesLayout.removeAllViews();

        // le pays de l'utilisateur figure deux fois dans la liste (en tete et a sa place)
        ArrayList<String> codes = new ArrayList<String>();
        for (final SICountry country : arrayOfCountries) {
            // The match is a case-insensitive substring of the name, so "fra" matches "France" and
            // the empty query keeps every country. A non-matching entry records no code.
            if (codes.contains(country.getCode()) || !country.getNom().toLowerCase().contains(recherche.toLowerCase())) {
                continue;
            }
            codes.add(country.getCode());

            TextView paysTextView = new TextView(activity);
            paysTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            // 12dp above and below each name, converted to pixels for the device density.
            paysTextView.setPadding(0, SIUtils.getValueInDP(activity, 12), 0, SIUtils.getValueInDP(activity, 12));
            paysTextView.setText(country.getNom());
            paysTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCountry(country);
                }
            });
            countriesLayout.addView(paysTextView);
        }
    }

    public void selectCountry(SICountry country) {
        if (typesFragment != null) {
            // Pops back first, so the types screen is on top again when it receives the chosen
            // country.
            activity.back(false);
            typesFragment.selectVisaCountry(country);
            return;
        }

        // Destination mode: the choice lives on the shared order rather than in this fragment.
        activity.currentCommande.setCountry(country);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.DESTINATION, country.getCode());
        activity.mFirebaseAnalytics.logEvent("choose_destination", bundle);
        com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(activity);
        logger.logEvent("choix_pays");
        AdjustEvent adjustEvent = new AdjustEvent("cxys32");
        Adjust.trackEvent(adjustEvent);

        // Only a codeAB equal to "B" opens the A/B testing page. A null or any other value opens
        // the types screen.
        if (activity.currentCommande.getCodeAB() != null && activity.currentCommande.getCodeAB().equals("B")) {
            SIPageABTestingFragment abTestingFragment = new SIPageABTestingFragment();
            activity.pushFragment(abTestingFragment, true);
        } else {
            SITypesFragment typesFragment = new SITypesFragment();
            // Passes the same list instance on, so the types screen can reuse it, for example for
            // its own search.
            typesFragment.arrayOfCountries = arrayOfCountries;
            activity.pushFragment(typesFragment, true);
        }
    }
}
