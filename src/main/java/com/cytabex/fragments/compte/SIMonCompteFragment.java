/*
 * Shows the account menu and handles account deletion. initView, run once the layout exists, sets
 * fonts and the drawer button, then appends five rows through addRowMenu. Four rows push an
 * editing fragment (email, password, postal address, telephone), and the fifth asks for
 * confirmation before deleting the account. Deletion runs as a SupprimerCompte task calling
 * SIWebServices: on success it clears the stored client data and tokens, reloads the menu and goes
 * back to SIAccueilFragment; on failure it leaves everything as is and shows an error dialog.
 */
package com.cytabex.fragments.compte;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

public class SIMonCompteFragment extends Fragment
{
    private SIMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an SIMainActivity, otherwise this cast throws; analytics, the drawer,
        // the loading overlay and navigation all go through it.
        activity = (SIMainActivity)context;
    }

    @Override
    public void onResume()
    {
        // Logs a screen view on every resume, including when the user comes back from one of the
        // editing screens.
        super.onResume();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MonCompte");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIMonCompteViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mon_compte, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView and addRowMenu call getView(), which returns the inflated layout only from here
        // on.
        initView();
    }

    public void initView()
    {
        TextView pmTextView = (TextView) getView().findViewById(R.id.pmTextView);
        pmTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        ImageView menuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // Rows appear in call order because addRowMenu appends each one to the end of the list;
        // reordering these blocks reorders the menu.
        View row1 = addRowMenu(getString(R.string.MODIFIER_EMAIL));
        row1.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                SIModifierEmailFragment modifierEmailFragment = new SIModifierEmailFragment();
                // Pushed rather than set, unlike the return to SIAccueilFragment after deletion;
                // after a saved change an editing screen such as SIModifierTelephoneFragment comes
                // back to a fresh SIMonCompteFragment with setFragment.
                activity.pushFragment(modifierEmailFragment, true);
            }
        });

        View row2 = addRowMenu(getString(R.string.MODIFIER_MOT_DE_PASSE));
        row2.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                SIModifierMotDePasseFragment modifierMotDePasseFragment = new SIModifierMotDePasseFragment();
                activity.pushFragment(modifierMotDePasseFragment, true);
            }
        });

        View row3 = addRowMenu(getString(R.string.MODIFIER_ADRESSE_POSTALE));
        row3.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                SIModifierAdresseFragment modifierAdresseFragment = new SIModifierAdresseFragment();
                activity.pushFragment(modifierAdresseFragment, true);
            }
        });

        View row4 = addRowMenu(getString(R.string.MODIFIER_TELEPHONE));
        row4.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                SIModifierTelephoneFragment modifierTelephoneFragment = new SIModifierTelephoneFragment();
                activity.pushFragment(modifierTelephoneFragment, true);
            }
        });

        View row5 = addRowMenu(getString(R.string.SUPPRESSION_DU_COMPTE));
        row5.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Nothing is sent until the user confirms; NON only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.Suppression_de_votre_compte))
                        .setMessage(getString(R.string.Souhaitez_vous_confirmer_la_suppression_de_votre_compte))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The overlay stays up while the request runs and is hidden again
                                // in SupprimerCompte.onPostExecute whatever the outcome.
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                SupprimerCompte supprimerCompte = new SupprimerCompte();
                                supprimerCompte.startTask();
                            }
                        })
                        .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Needs the view to exist; each call inflates one row_sous_menu, sets its label and font, adds
     * it to the bottom of menuMonCompteLayout, then returns it so the caller can attach the click
     * handler.
     */
    public View addRowMenu(String titre) {
        LinearLayout menuMonCompteLayout = (LinearLayout) getView().findViewById(R.id.menuMonCompteLayout);

        // With a null parent the row's own layout_* attributes are not applied, and addView gives
        // it the container's default layout params.
        View view = activity.getLayoutInflater().inflate(R.layout.row_sous_menu, null);
        TextView rowMenuTextView = (TextView) view.findViewById(R.id.rowMenuTextView);
        rowMenuTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        rowMenuTextView.setText(titre);
        menuMonCompteLayout.addView(view);
        return view;
    }

    //*********************************************
    // SupprimerCompte
    //*********************************************

    public class SupprimerCompte extends SIAsyncTask
    {
        /**
         * doInBackground stores the server result here for onPostExecute to read.
         */
        public SIResultFlux resultFlux;
        public String mail;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SIWebServices.suppressionCompte(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Hidden first so the overlay is gone on both the failure and the success path.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Le compte n'a pas été supprimé : le client reste connecté
            if (resultFlux == null || resultFlux.isError()) {
                // Failure covers a null result as well as one flagged as an error; returning here
                // keeps the user signed in with every preference intact.
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_message)).setPositiveButton(R.string.OK, null).show();
                return;
            }

            // Nettoie les préférences
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientId, null);
            // Together with kKeyClientId above, eleven keys are cleared: the client identity,
            // email, name, address fields, telephone and both tokens.
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientEmail, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientNom, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPrenom, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientAdresse, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientCodePostal, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientVille, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPays, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientTelephone, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyToken, null);
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyRefreshToken, null);

            // Recharge le menu
            activity.loadMenu();

            // Retour à l'accueil
            SIAccueilFragment accueilFragment = new SIAccueilFragment();
            // Runs after the menu reload, so home opens with the menu already rebuilt; a fresh
            // SIAccueilFragment replaces this screen through setFragment rather than being pushed.
            activity.setFragment(accueilFragment, false);
        }
    }
}
