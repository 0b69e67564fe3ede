/*
 * Drives a password reset in two network steps, then signs the user in. The user types a reset
 * code and a new password twice, and the fields are checked on the device first. If they pass,
 * ResetPassword sends the public email, the code and the new password to SIWebServices on a
 * background task. On success, Connexion logs in with that email and the new password, and
 * connexionFinished stores the returned profile and tokens in preferences and opens
 * SIAccueilFragment. Every failure writes a message into a banner that slides in and closes itself
 * after five seconds.
 */
package com.cytabex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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

import org.json.JSONException;

public class SICodeMotDePasseFragment extends Fragment{
    /**
     * Set by casting the context in onAttach, so the fragment can only be attached to an
     * SIMainActivity; any other host throws ClassCastException there.
     */
    private SIMainActivity activity;

    /**
     * Nothing in this class assigns this value, so it has to be set from outside before the user
     * submits; it is sent as the account mail to both the reset call and the login call.
     */
    public String email;

    private EditText codeEditText;
    private EditText nouveauMdpEditText;
    private EditText nouveauMdp2EditText;
    private ImageView showHideImageView;
    private ImageView showHideImageView2;
    private ImageView showHideImageView3;
    /**
     * Each flag records whether its field currently shows plain text: the matching click listener
     * masks the field when the flag is true and reveals it when false, flipping the flag each
     * time.
     */
    private boolean showHide;
    private boolean showHide2;
    private boolean showHide3;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored once here and used by every listener and both tasks for fonts, strings, the
        // loading overlay, analytics and navigation.
        activity = (SIMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_code_mot_de_passe, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called here rather than in onCreateView because initViews calls getView(), which is only
        // non-null after onCreateView has returned the inflated layout.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        // The same screen name and class are logged on every resume, so returning to this screen
        // from another one counts as a new screen view.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SICodeMotDePasseViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SICodeMotDePasseViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));

        ImageView imageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView codeTextView = (TextView) getView().findViewById(R.id.codeTextView);
        codeTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView nouveauMdpTextView = (TextView) getView().findViewById(R.id.nouveauMdpTextView);
        nouveauMdpTextView.setTypeface(SIFonts.getLatoBold(activity));

        TextView nouveauMdp2TextView = (TextView) getView().findViewById(R.id.nouveauMdp2TextView);
        nouveauMdp2TextView.setTypeface(SIFonts.getLatoBold(activity));

        codeEditText = (EditText) getView().findViewById(R.id.codeEditText);
        codeEditText.setTypeface(SIFonts.getLatoRegular(activity));

        nouveauMdpEditText = (EditText) getView().findViewById(R.id.nouveauMdpEditText);
        nouveauMdpEditText.setTypeface(SIFonts.getLatoRegular(activity));

        nouveauMdp2EditText = (EditText) getView().findViewById(R.id.nouveauMdp2EditText);
        nouveauMdp2EditText.setTypeface(SIFonts.getLatoRegular(activity));

        showHideImageView = (ImageView) getView().findViewById(R.id.showHideImageView);
        showHideImageView2 = (ImageView) getView().findViewById(R.id.showHideImageView2);
        showHideImageView3 = (ImageView) getView().findViewById(R.id.showHideImageView3);

        // showHide3 is not set here and so starts false; its first tap therefore reveals the third
        // field, while the first tap on either of the other two masks its field.
        showHide = true;
        showHide2 = true;

        showHideImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: a true flag switches the code field to the password mask and the hide
                // icon; a false flag switches it to HideReturnsTransformationMethod, which shows
                // the text, and the show icon.
                if (showHide == true) {
                    showHide = false;
                    codeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showHideImageView.setImageResource(R.drawable.password_hide);
                }
                else {
                    showHide = true;
                    codeEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showHideImageView.setImageResource(R.drawable.password_show);
                }
            }
        });

        showHideImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showHide2 == true) {
                    showHide2 = false;
                    nouveauMdpEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showHideImageView2.setImageResource(R.drawable.password_hide);
                }
                else {
                    showHide2 = true;
                    nouveauMdpEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showHideImageView2.setImageResource(R.drawable.password_show);
                }
            }
        });

        showHideImageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showHide3 == true) {
                    showHide3 = false;
                    nouveauMdp2EditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showHideImageView3.setImageResource(R.drawable.password_hide);
                }
                else {
                    showHide3 = true;
                    nouveauMdp2EditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showHideImageView3.setImageResource(R.drawable.password_show);
                }
            }
        });

        TextView connexionMdpTextView = (TextView) getView().findViewById(R.id.connexionMdpTextView);
        connexionMdpTextView.setTypeface(SIFonts.getLatoRegular(activity));
        // This text view acts as the submit button for the whole form.
        connexionMdpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordAction();
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posting defers the work until after layout, so getHeight() returns the measured height
        // instead of 0. The banner, 58dp tall, is then placed one pixel below the bottom of
        // generalLayout, off the visible area, ready for showErrorView to slide it up.
        generalLayout.post(new Runnable() {

            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                lp.setMargins(0, generalLayout.getHeight()+1, 0, 0);
                errorLinearLayout.setLayoutParams(lp);
            }
        });
    }

    private void closeKeyboardAction() {
        // Asks the input method manager to hide the soft keyboard for the window of each of the
        // three fields, so it closes whichever field had focus before a message or the loading
        // overlay appears.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nouveauMdpEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nouveauMdp2EditText.getWindowToken(), 0);
    }

    private void passwordAction() {
        closeKeyboardAction();

        // The checks run in order and stop at the first one that fails, so only one message is
        // shown per tap. A field counts as empty only at length 0; a field holding only spaces
        // passes.
        if (codeEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_code_de_reinitialisation_est_obligatoire));
            showErrorView();
            return;
        }
        else if (nouveauMdpEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Merci_de_saisir_le_nouveau_mot_de_passe));
            showErrorView();
            return;
        }
        else if (nouveauMdp2EditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Merci_de_saisir_la_confirmation_du_nouveau_mot_de_passe));
            showErrorView();
            return;
        }
        else if (!nouveauMdp2EditText.getText().toString().equals(nouveauMdpEditText.getText().toString())) {
            errorTextView.setText(getString(R.string.Les_deux_nouveaux_mots_de_passe_sont_differents));
            showErrorView();
            return;
        }

        // The overlay is hidden by ResetPassword on failure or by Connexion once the login
        // finishes, so it stays up across both requests on success.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        ResetPassword resetPassword = new ResetPassword();
        resetPassword.mail = email;
        resetPassword.code = codeEditText.getText().toString();
        resetPassword.mdp = nouveauMdpEditText.getText().toString();
        // Only the first new-password field is sent; the confirmation field is used only for the
        // local comparison above.
        resetPassword.startTask();
    }

    public void showErrorView() {
        // While the banner is showing, a new error only replaces its text. No new animation or
        // timer starts, so the banner still closes five seconds after it first appeared.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);

        // A single-value ofFloat animates from the current translation to -58dp. The first time
        // that is 0 to -58dp, lifting the banner from just below the layout into view; after a
        // close it is +58dp to -58dp.
        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLinearLayout,
                "translationY", -SIUtils.getValueInDP(activity, 58));
        anim.setDuration(300).start();

        // A Handler created here posts to the looper of the current thread, the UI thread for
        // click and post-execute callers, so closeErrorView runs there 5000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {
        // A GONE banner is already closed, so a timer that fires late does nothing.
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        // Animates from the current -58dp to +58dp, a drop of 116dp in 300 ms, which moves the
        // banner back out of view below the layout.
        ObjectAnimator anim = ObjectAnimator.ofFloat(errorLinearLayout,
                "translationY", SIUtils.getValueInDP(activity, 58));
        anim.setDuration(300).start();
        // Registered just after start(), which still works because onAnimationEnd is delivered on
        // a later frame, when the 300 ms run completes.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Setting GONE at the end is what lets the next showErrorView pass its visibility
                // check and animate again.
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
     * Reset request task: the caller fills mail, code and mdp before startTask(). doInBackground
     * stores the web-service result in resultFlux, and onPostExecute picks one of three outcomes
     * from it.
     */
    public class ResetPassword extends SIAsyncTask {
        public String mail;
        public String code;
        public String mdp;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SIWebServices.resetPasswordCommit(activity, mail, code, mdp);

            return null;
        }

        protected void onPostExecute(Void result) {
            // On success the overlay stays visible, and the same mail and the new password are
            // passed on to a login, so the user does not have to sign in again.
            if (resultFlux != null && !resultFlux.isError()) {
                Connexion connexion = new Connexion();
                connexion.mail = mail;
                connexion.password = mdp;
                connexion.startTask();
            }
            else if (resultFlux != null && resultFlux.getCode() > 0) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                errorTextView.setText(SIUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                showErrorView();
            }
            else {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                errorTextView.setText(activity.getString(R.string.error_4));
                showErrorView();
            }
        }
    }

    /**
     * Login task that hands its outcome to connexionFinished. mailConfirm is never assigned in
     * this class, so it reaches userLogin as null.
     */
    public class Connexion extends SIAsyncTask {
        public String mail;
        public String mailConfirm;
        public String password;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SIWebServices.userLogin(activity, mail, mailConfirm, password);

            return null;
        }

        protected void onPostExecute(Void result) {
            // The overlay is hidden before the result is handled, whatever the outcome, which ends
            // the loading state begun in passwordAction.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            connexionFinished(resultFlux, mail);
        }
    }

    /**
     * On success, each profile value and token from the response data is saved under its own
     * preferences key, then the menu is reloaded and SIAccueilFragment replaces this screen.
     * Errors use the same error_<code> lookup as ResetPassword, but the fallback is error_message
     * rather than error_4.
     */
    public void connexionFinished(SIResultFlux resultFlux, String mail) {
        if (resultFlux != null && !resultFlux.isError()) {
            try {
                // Each value has its own try block because JSONObject.getString throws
                // JSONException when the key is missing or null. A missing key skips only that
                // value and the rest are still saved. The country is read from the key "Country",
                // with a capital C.
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientId, resultFlux.getData().getString("id"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientEmail, resultFlux.getData().getString("email"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientNom, resultFlux.getData().getString("lastName"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPrenom, resultFlux.getData().getString("firstName"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientAdresse, resultFlux.getData().getString("address"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientCodePostal, resultFlux.getData().getString("postalCode"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientVille, resultFlux.getData().getString("city"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPays, resultFlux.getData().getString("Country"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientTelephone, resultFlux.getData().getString("phone"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyToken, resultFlux.getData().getString("token"));
            } catch (JSONException e) {
            }
            try {
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyRefreshToken, resultFlux.getData().getString("refresh_token"));
            } catch (JSONException e) {
            }

            // Runs only after all the values above have been saved.
            activity.loadMenu();

            SIAccueilFragment mainFragment = new SIAccueilFragment();
            activity.setFragment(mainFragment, false);
        } else if (resultFlux != null && resultFlux.getCode() > 0) {
            errorTextView.setText(SIUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
            showErrorView();
        } else {
            errorTextView.setText(getString(R.string.error_message));
            showErrorView();
        }
    }
}
