/*
 * Drives the sign-in screen. It builds the Google sign-in client, then initView wires the views
 * and picks a mode: plain login, sign-up, or email-only entry. The mode comes from the public
 * flags, or from a yes/no dialog when dejaClient is false. A tap on the main button runs
 * connexionAction, which validates the fields and starts a Connexion or ConnexionMail task. When
 * the task ends it calls connexionFinished, which stores the returned profile and tokens in
 * SIAppPreferences and picks the next screen. Google results reach this fragment through
 * activity.connecterFragment, which the host activity uses to call connexionGoogleOk or
 * connexionGoogleKO.
 */
package com.cytabex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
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

public class SISeConnecterFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so this fragment only works inside an
     * SIMainActivity; the cast throws for any other host.
     */
    private SIMainActivity activity;
    /**
     * Public mode flags read by initView and connexionFinished, so they must be set before the
     * view is created. back shows the back arrow, dejaClient skips the dialog and goes straight to
     * login, isForAccueil sends a successful login to the home screen, and parcoursClient selects
     * the password-less ConnexionMail flow.
     */
    public boolean isForAccueil, back, dejaClient, parcoursClient;

    private ScrollView mainScrollView;
    private EditText emailEditText, confirmEmailEditText, passwordEditText;
    private ImageView showHideImageView;
    /**
     * True while the password is shown in clear; flipped by each tap on the eye icon.
     */
    private boolean showHide;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    /**
     * Chooses which analytics event connexionFinished sends: SIGN_UP when true, LOGIN when false.
     * It is set by the mode chosen in initView.
     */
    private boolean signup;

    /**
     * Optional caller screens. After a successful login, connexionFinished pops back to the first
     * non-null one (recap before cart) and calls its userConnected.
     */
    public SIPanierFragment panierFragment;
    public SIRecapCommandeFragment recapCommandeFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_se_connecter, container, false);
    }

    /**
     * Logs a Firebase screen-view event on every resume, not only on first display, so returning
     * to this screen counts again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SISeConnecterViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SISeConnecterViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * The Google client is built before initView because the sign-in button listener set there
     * reads mGoogleSignInClient.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        initView();
    }

    public void initView() {

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        final ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        // INVISIBLE rather than GONE keeps the arrow's space, so the title layout does not shift
        // when there is nothing to go back to.
        if (back)
            backImageView.setVisibility(View.VISIBLE);
        else
            backImageView.setVisibility(View.INVISIBLE);

        mainScrollView = getView().findViewById(R.id.mainScrollView);

        final TextView connexionTextView = getView().findViewById(R.id.connexionTextView);
        connexionTextView.setTypeface(SIFonts.getLatoRegular(activity));

        emailEditText = getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(SIFonts.getLatoRegular(activity));

        showHideImageView = getView().findViewById(R.id.showHideImageView);

        confirmEmailEditText = getView().findViewById(R.id.confirmEmailEditText);
        confirmEmailEditText.setTypeface(SIFonts.getLatoRegular(activity));

        passwordEditText = getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(SIFonts.getLatoRegular(activity));

        // The first tap sets PasswordTransformationMethod, which masks the password and switches
        // the icon to password_hide; the next tap unmasks it again.
        showHide = true;
        showHideImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showHide) {
                    showHide = false;
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showHideImageView.setImageResource(R.drawable.password_hide);
                } else {
                    showHide = true;
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showHideImageView.setImageResource(R.drawable.password_show);
                }
            }
        });


        final TextView motDePasseOublieTextView = getView().findViewById(R.id.motDePasseOublieTextView);
        motDePasseOublieTextView.setTypeface(SIFonts.getLatoRegular(activity));
        motDePasseOublieTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIMotDePasseOublieFragment motDePasseOublieFragment = new SIMotDePasseOublieFragment();
                // Pre-fills the forgotten-password screen with whatever is typed in the email
                // field, which may be empty.
                motDePasseOublieFragment.emailParam = emailEditText.getText().toString();
                activity.pushFragment(motDePasseOublieFragment, true);
            }
        });

        final TextView connexionButtonTextView = getView().findViewById(R.id.connexionButtonTextView);
        connexionButtonTextView.setTypeface(SIFonts.getLatoRegular(activity));
        connexionButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connexionAction();
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getLatoRegular(activity));

        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);
        // Posted so the code runs after layout, when generalLayout.getHeight() is measured; run
        // earlier, it would read 0. The error bar is 58dp tall and placed 1px below
        // generalLayout's bottom edge, so showErrorView can slide it up by 58dp into view.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });

        // Already a customer: login form with email and password, and the confirmation field
        // removed. Otherwise a dialog that cannot be cancelled asks the question, and the chosen
        // answer sets up the form.
        if (dejaClient) {
            signup = false;
            mainScrollView.setVisibility(View.VISIBLE);
            connexionTextView.setText(getString(R.string.Aide_connexion2));
            confirmEmailEditText.setVisibility(View.GONE);
        }
        else {
            // "Yes" gives the same login form as dejaClient and clears parcoursClient, so
            // connexionAction will require a password and use Connexion.
            AlertDialog.Builder alert = new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.Etes_vous_deja_client)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    signup = false;
                    parcoursClient = false;
                    mainScrollView.setVisibility(View.VISIBLE);
                    connexionTextView.setText(getString(R.string.Aide_connexion2));
                    confirmEmailEditText.setVisibility(View.GONE);
                }
            }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // "No" with parcoursClient keeps only the email fields: the password rows, the
                    // forgot link and the sample password are hidden, and the button reads
                    // VALIDER. connexionAction then skips the password check and sends
                    // ConnexionMail.
                    if (parcoursClient) {
                        signup = true;
                        mainScrollView.setVisibility(View.VISIBLE);
                        connexionTextView.setText(getString(R.string.Saisissez_votre_email_pour_recevoir_vos_photos));
                        LinearLayout passwordLayout = getView().findViewById(R.id.passwordLayout);
                        passwordLayout.setVisibility(View.GONE);
                        getView().findViewById(R.id.passwordLineView).setVisibility(View.GONE);
                        motDePasseOublieTextView.setVisibility(View.GONE);
                        RelativeLayout samplePasswordLayout = getView().findViewById(R.id.samplePasswordLayout);
                        samplePasswordLayout.setVisibility(View.GONE);
                        getView().findViewById(R.id.samplePasswordView).setVisibility(View.GONE);
                        connexionButtonTextView.setText(getString(R.string.VALIDER));
                    }
                    else {
                        // "No" without parcoursClient is sign-up: every field stays visible,
                        // including the confirmation email, and signup makes connexionFinished log
                        // SIGN_UP.
                        signup = true;
                        mainScrollView.setVisibility(View.VISIBLE);
                        connexionTextView.setText(getString(R.string.Aide_connexion));
                    }
                }
            });
            alert.show();
        }

        SignInButton signInButton = getView().findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registers this fragment with the activity before the sign-in starts, so the
                // activity can pass the result back. The intent is started from the activity, so
                // the result goes to the activity's onActivityResult, not to this fragment.
                activity.connecterFragment = SISeConnecterFragment.this;
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // 953: request code of the Google sign-in result
                getActivity().startActivityForResult(signInIntent, 953);
            }
        });

    }

    private GoogleSignInOptions gso;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Called by the activity on Google success. It clears the activity's back-reference and logs
     * the account email, but does not store a session or navigate.
     */
    public void connexionGoogleOk(GoogleSignInAccount account) {
        activity.connecterFragment = null;
        System.out.println("LOGDEV test "+account.getEmail());
    }

    /**
     * Called by the activity on Google failure. It clears the back-reference and shows the generic
     * error in the sliding bar.
     */
    public void connexionGoogleKO() {
        activity.connecterFragment = null;
        errorTextView.setText(getString(R.string.error_message));
        showErrorView();
    }

    /**
     * Hides the soft keyboard for each of the three fields, whichever one had focus, so the error
     * bar and loading overlay are not covered.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(confirmEmailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    /**
     * Returns at once if the bar is already showing, so repeated errors only change the text and
     * do not start a second animation or timer. The bar stays visible for 5000ms and then closes
     * through closeErrorView.
     */
    public void showErrorView() {
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
            return;

        errorLinearLayout.setVisibility(View.VISIBLE);
        // Animates translationY from its current value to -58dp, the bar's height, moving it from
        // just below the header into view.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {
        // Skips the work when the bar is already GONE, for example after the 5-second timer fires
        // following a close.
        if (errorLinearLayout.getVisibility() == View.GONE)
            return;

        // Animates to +58dp, then sets GONE at the end. The next show then animates from +58dp
        // back to -58dp.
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
     * Checks run in order and stop at the first failure, showing one message: email present, email
     * format, confirmation format, emails equal, password present. Only then does it show the
     * loading overlay and start a network task.
     */
    private void connexionAction() {

        closeKeyboardAction();

        if (emailEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }

        // When the stored country preference is "RU", both format checks are skipped; only the
        // empty and equality checks apply.
        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null && SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("RU")){
        }
        else {
            if(!android.util.Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
                errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
                showErrorView();
                return;
            }

            if(!android.util.Patterns.EMAIL_ADDRESS.matcher(confirmEmailEditText.getText()).matches()
                    && confirmEmailEditText.getText().length() > 0) {
                errorTextView.setText(getString(R.string.L_adresse_email_de_confirmation_n_est_pas_valide));
                showErrorView();
                return;
            }
        }

        if(!confirmEmailEditText.getText().toString().equals(emailEditText.getText().toString())
                && confirmEmailEditText.getText().length() > 0) {
            errorTextView.setText(getString(R.string.Les_deux_adresses_emails_sont_differentes));
            showErrorView();
            return;
        }

        // A password is required only outside the parcoursClient flow, matching ConnexionMail,
        // which sends no password.
        if(!parcoursClient && passwordEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_mot_de_passe_est_obligatoire));
            showErrorView();
            return;
        }

        // The overlay is hidden again by each task's onPostExecute before connexionFinished runs.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        if(!parcoursClient) {
            Connexion connexion = new Connexion();
            connexion.mail = emailEditText.getText().toString();
            connexion.mailConfirm = confirmEmailEditText.getText().toString();
            connexion.password = passwordEditText.getText().toString();
            connexion.startTask();
        }
        else {
            ConnexionMail connexion = new ConnexionMail();
            connexion.mail = emailEditText.getText().toString();
            connexion.mailConfirm = confirmEmailEditText.getText().toString();
            connexion.startTask();
        }
    }

    /**
     * On error, a positive server code picks a string resource by name: code 12 looks up
     * "error_12". A null result or a code of 0 or less shows the generic error_message. Both error
     * paths return before anything is stored.
     */
    public void connexionFinished(SIResultFlux resultFlux, String mail) {
        if (resultFlux == null || resultFlux.isError()) {
            if (resultFlux != null && resultFlux.getCode() > 0) {
                errorTextView.setText(SIUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                showErrorView();
            }
            else {
                errorTextView.setText(getString(R.string.error_message));
                showErrorView();
            }
            return;
        }

        if (signup) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "email");
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

            AdjustEvent adjustEvent = new AdjustEvent("ub80tx");
            Adjust.trackEvent(adjustEvent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "email");
            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        }

        // Each profile field is read and saved in its own try block, so a missing key in the
        // response skips only that one value and the rest are still stored.
        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientId, resultFlux.getData().getString("id"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientEmail, resultFlux.getData().getString("email"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientNom, resultFlux.getData().getString("lastName"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPrenom, resultFlux.getData().getString("firstName"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientAdresse, resultFlux.getData().getString("address"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientCodePostal, resultFlux.getData().getString("postalCode"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientVille, resultFlux.getData().getString("city"));
        } catch (JSONException e) { }

        // The server key here is "Country" with a capital C, unlike the other lowercase keys.
        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPays, resultFlux.getData().getString("Country"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientTelephone, resultFlux.getData().getString("phone"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyToken, resultFlux.getData().getString("token"));
        } catch (JSONException e) { }

        try {
            SIAppPreferences.saveVariable(activity, SIConstantes.kKeyRefreshToken, resultFlux.getData().getString("refresh_token"));
        } catch (JSONException e) { }

        // Tags the push-notification user with the client id saved just above. If "id" was
        // missing, this sends whatever value the preferences already hold for that key.
        OneSignal.sendTag("user_id", SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId));

        // The next screen is chosen in priority order: dejaClient or isForAccueil go to a fresh
        // home screen, then the recap screen, then the cart, and otherwise home. Every branch
        // reloads the menu first so it reflects the logged-in state.
        if(dejaClient) {
            activity.loadMenu();
            SIAccueilFragment accueilFragment = new SIAccueilFragment();
            activity.setFragment(accueilFragment, false);
        }
        else if (isForAccueil) {
            activity.loadMenu();
            SIAccueilFragment accueilFragment = new SIAccueilFragment();
            activity.setFragment(accueilFragment, false);
        }
        else if (recapCommandeFragment != null) {

            // Pops this screen off the stack and then tells the caller the user is connected, so
            // the recap can continue with the session tokens already saved.
            activity.loadMenu();
            activity.back(true);
            recapCommandeFragment.userConnected();
        }
        else if (panierFragment != null) {
            activity.loadMenu();
            activity.back(true);
            panierFragment.userConnected();
        }
        else {
            activity.loadMenu();
            SIAccueilFragment accueilFragment = new SIAccueilFragment();
            activity.setFragment(accueilFragment, false);
        }
    }

    /**
     * Password login task. doInBackground calls SIWebServices.userLogin with the email,
     * confirmation and password, and keeps the result in resultFlux for onPostExecute.
     */
    public class Connexion extends SIAsyncTask {

        public String mail, mailConfirm, password;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = SIWebServices.userLogin(activity, mail, mailConfirm, password);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The overlay is hidden before the result is handled, so an error bar shown by
            // connexionFinished is not covered.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            connexionFinished(resultFlux, mail);
        }
    }

    /**
     * Email-only task for the parcoursClient flow. It calls the same userLogin endpoint but passes
     * null as the password; its own password field is not sent.
     */
    public class ConnexionMail extends SIAsyncTask {

        public String mail, mailConfirm, password;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = SIWebServices.userLogin(activity, mail, mailConfirm, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Both tasks finish through the same connexionFinished, so storing the profile and
            // picking the next screen are the same for either flow.
            connexionFinished(resultFlux, mail);
        }
    }
}
