/*
 * Lets the user change the e-mail address stored under kKeyClientEmail. The field is prefilled
 * from SIAppPreferences, modifierAction validates the text, and the nested Envoi task sends it
 * through SIWebServices.updateInfoUserAdresse. On success the new address is saved back to the
 * preferences and a confirmation dialog leads to SIMonCompteFragment. On empty or malformed input,
 * or on a failed request, the message is written into errorTextView and the error panel slides in,
 * then slides out again after five seconds. The host must be a SIMainActivity, which supplies the
 * analytics instance, the loading overlay, the drawer and navigation.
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
import android.util.Patterns;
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
import androidx.annotation.Nullable;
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

public class SIModifierEmailFragment extends Fragment {

    /**
     * Host activity, captured in onAttach. Every listener and the Envoi task reach the overlay,
     * drawer, analytics and navigation through it.
     */
    private SIMainActivity activity;

    private EditText emailEditText;

    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modifier_email, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen_view event on every resume, not only on first display.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ModifierEmail");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIModifierEmailViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews uses getView(), so it can only run once onCreateView has returned the inflated
        // layout.
        initViews();
    }

    public void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView pmTextView = getView().findViewById(R.id.pmTextView);
        pmTextView.setTypeface(SIFonts.getGeoramaBold(activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView emailTextView = getView().findViewById(R.id.emailTextView);
        emailTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        emailEditText = getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        // Shows the address last saved under kKeyClientEmail. Envoi overwrites that key only after
        // a successful update, so a failed attempt leaves the old value for the next visit.
        emailEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientEmail));
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focused the field gets the "on" background and a grey (150,150,150) hint.
                // When unfocused it gets the "off" background and a black hint.
                if (hasFocus) {
                    emailEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    emailEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    emailEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    emailEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        TextView connexionMdpTextView = getView().findViewById(R.id.connexionMdpTextView);
        connexionMdpTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        connexionMdpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifierAction();
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        // Deferred with post so the margin is computed after generalLayout has been laid out; read
        // directly here, its height would still be 0. The top margin of that height plus 1 puts
        // the error panel just below generalLayout's bottom edge, which is where showErrorView
        // starts its slide.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    private void closeKeyboardAction() {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
    }

    private void modifierAction() {

        // The keyboard is hidden on every tap, before validation, whether or not the checks pass.
        closeKeyboardAction();

        // Checks stop at the first failure, so an empty field reports the mandatory-address
        // message and skips the format check.
        if (emailEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }

        // The address format is not checked for Russia
        if(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) == null || !SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("RU")) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {

                errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
                showErrorView();
                return;
            }
        }

        // The overlay stays up until Envoi.onPostExecute hides it, on both success and failure.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        Envoi envoi = new Envoi();
        envoi.mail = emailEditText.getText().toString();
        envoi.startTask();
    }

    /**
     * One-shot request: mail must be set before startTask, because doInBackground reads it.
     */
    public class Envoi extends SIAsyncTask {

        public String mail;

        /**
         * Written in doInBackground and read in onPostExecute. A null value is handled the same as
         * an error response.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Only the mail argument is non-null; every other argument of the address update is
            // passed as null.
            resultFlux = SIWebServices.updateInfoUserAdresse(activity, null, null, null, null, null, null, mail, null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux == null || resultFlux.isError()) {
                errorTextView.setText(activity.getString(R.string.error_1));
                showErrorView();
            } else {
                // Stored only after the server reports no error, so the field in initViews shows
                // the new address the next time this screen opens.
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientEmail, mail);

                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.Vos_modifications_ont_bien_ete_prises_en_compte)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The OK button replaces this screen with a fresh SIMonCompteFragment
                        // instead of calling activity.back.
                        SIMonCompteFragment monCompteFragment = new SIMonCompteFragment();
                        activity.setFragment(monCompteFragment, false);
                    }
                }).show();
            }
        }
    }

    /**
     * Returns early if the panel is already visible. The caller has already replaced the text, so
     * a second error shows its message without a new slide or a new timer. The panel still closes
     * five seconds after the first error.
     */
    public void showErrorView() {

        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);
        // translationY goes to minus 58 units, the same size used for the panel's height, lifting
        // it up from its resting place below generalLayout.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {

        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        // The target is absolute. From the shown position of -58, the panel travels 116 units down
        // to +58, and the next showErrorView animates from +58 back to -58.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel becomes GONE only when the slide ends. Until then showErrorView still
                // sees it as visible and does nothing.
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
}
