/*
 * Drives the sign-in screen, which covers email login, account creation by email and Google
 * sign-in, and optionally one step of a purchase flow. The caller sets the public flags and target
 * fragments before the view is created, because initView reads them once to pick the form's layout
 * and whether to ask "already a client?". The connection button validates the fields, then starts
 * one of two background tasks that call SIWebServices.userLogin. Their result comes back to
 * connexionFinished, which logs analytics, stores the client data in SIAppPreferences and chooses
 * where to navigate. Errors appear in a banner that slides in and closes itself after five
 * seconds.
 */
package com.cytabex.fragments.compte;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.recapcommande.SIPanierFragment;
import com.cytabex.fragments.recapcommande.SIRecapCommandeFragment;
import com.cytabex.fragments.validerphoto.SIValiderPhotoFragment;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 */
public class SISeConnecterFragment extends Fragment  {

    /**
     * Host activity, set in onAttach, and used for navigation, analytics, the loading overlay and
     * every SIUtils or SIAppPreferences call.
     */
    private SIMainActivity activity;

    /**
     * Built in onViewCreated; its sign-in intent is launched from the Google button in initView.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;

    private EditText emailEditText;
    private RelativeLayout confirmEmailSampleLayout;
    private EditText confirmEmailEditText;
    private EditText passwordEditText;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    private ImageView showHideImageView;
    private ScrollView mainScrollView;

    /**
     * Password visibility toggle state. Each click on the eye icon flips it and swaps the
     * transformation method and icon to match.
     */
    private boolean showHide;

    /**
     * True when the user answered that they are not yet a client. connexionFinished uses it to log
     * a SIGN_UP event instead of a LOGIN event.
     */
    private boolean signup;

    /**
     * Set by the caller before the view is created. It decides whether the back arrow is visible.
     */
    public boolean back;

    /**
     * Purchase-flow mode. When true, the progress bar is shown, the password becomes optional and
     * ConnexionMail is used instead of Connexion. Answering Yes in the dialog clears it.
     */
    public boolean parcoursClient;

    /**
     * One of three optional fragments to notify after a successful login. connexionFinished checks
     * recapCommandeFragment first, then this one, then panierFragment.
     */
    public SIValiderPhotoFragment validerPhotoFragment;

    public SIRecapCommandeFragment recapCommandeFragment;

    public SIPanierFragment panierFragment;

    /**
     * When true, the "already a client?" dialog is skipped, the form starts in login mode, and
     * success always leads to the home fragment.
     */
    public boolean dejaClient;

    /**
     * When dejaClient is false, this makes a successful login go to the home fragment even if a
     * target fragment is set.
     */
    public boolean isForAccueil;

    public SISeConnecterFragment() {
        // Required empty public constructor
    }


    /**
     * The context is cast to SIMainActivity, so attaching this fragment to any other activity
     * throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_se_connecter, container, false);
    }

    /**
     * Logs a Firebase screen_view on every resume, including each return from a pushed fragment
     * such as the forgotten-password screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SeConnecter");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SISeConnecterViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Sign-in options and client are built before initView, so the Google button's listener always
     * has a client to use.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // DEFAULT_SIGN_IN plus requestEmail asks Google for the basic profile and the email
        // address.
        GoogleSignInOptions.Builder gsob = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail();

        gso = gsob.build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        initView();

    }

    /**
     * Needs getView() to be non-null, so it may only run from onViewCreated or later. It reads
     * back, parcoursClient and dejaClient once. Changing them afterwards does not rebuild the
     * form.
     */
    public void initView() {

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });
        // INVISIBLE rather than GONE keeps the arrow's space, so the header layout does not shift.
        if (back) {
            backImageView.setVisibility(View.VISIBLE);
        } else {
            backImageView.setVisibility(View.INVISIBLE);
        }

        mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);

        final TextView connexionTextView = (TextView) getView().findViewById(R.id.connexionTextView);
        connexionTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        // Barre de progression
        RelativeLayout progressContentLayout = (RelativeLayout) getView().findViewById(R.id.progressContentLayout);
        final RelativeLayout progressLayout = (RelativeLayout) getView().findViewById(R.id.progressLayout);
        // The progress bar track gets four sixths of the width left after a 40 dp margin, at 2 dp
        // high. The division runs first on ints: with a 1080 px screen and 105 px for the margin,
        // 975 / 6 = 162, times 4 = 648 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) / 6 * 4, SIUtils.getValueInDP(activity, 2));
        progressContentLayout.setLayoutParams(layoutParams);

        // Pour se connecter et acheter ou juste se connecter
        if (parcoursClient) {
            // Shown only in the purchase flow. It stays in whatever state the layout gives it
            // otherwise.
            progressLayout.setVisibility(View.VISIBLE);
        }

        emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        // On focus, the field gets the "on" background and a lighter grey hint (150,150,150). On
        // blur, it returns to the "off" background and a black hint. The confirm-email listener
        // below follows the same rule.
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    emailEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    emailEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    emailEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        TextView emailSampleTextView = (TextView) getView().findViewById(R.id.emailSampleTextView);
        emailSampleTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        confirmEmailSampleLayout = (RelativeLayout) getView().findViewById(R.id.confirmEmailSampleLayout);
        TextView passSampleTextView = (TextView) getView().findViewById(R.id.passSampleTextView);
        passSampleTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        final TextView confirmEmailSampleTextView = (TextView) getView().findViewById(R.id.confirmEmailSampleTextView);
        confirmEmailSampleTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        showHideImageView = (ImageView) getView().findViewById(R.id.showHideImageView);
        confirmEmailEditText = (EditText) getView().findViewById(R.id.confirmEmailEditText);
        confirmEmailEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        confirmEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    confirmEmailEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    confirmEmailEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    confirmEmailEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    confirmEmailEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        final LinearLayout passwordLayout = (LinearLayout) getView().findViewById(R.id.passwordLayout);
        passwordEditText = (EditText) getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        // The background is applied to passwordLayout, the row that wraps the field and the eye
        // icon, rather than to the EditText itself.
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordLayout.setBackgroundResource(R.drawable.background_edit_text_on);
                    passwordEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    passwordLayout.setBackgroundResource(R.drawable.background_edit_text_off);
                    passwordEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        showHide = true;
        showHideImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going from true to false masks the text with PasswordTransformationMethod and
                // shows the "hide" icon. Going from false to true sets
                // HideReturnsTransformationMethod, which displays the password as plain text.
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

        final TextView motDePasseOublieTextView = (TextView) getView().findViewById(R.id.motDePasseOublieTextView);
        motDePasseOublieTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        motDePasseOublieTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed email, the purchase-flow flag and validerPhotoFragment are passed
                // along, so the forgotten-password screen can prefill the address and continue the
                // same flow.
                SIMotDePasseOublieFragment motDePasseOublieFragment = new SIMotDePasseOublieFragment();
                motDePasseOublieFragment.emailParam = emailEditText.getText().toString();
                motDePasseOublieFragment.parcoursClient = parcoursClient;
                motDePasseOublieFragment.validerPhotoFragment = validerPhotoFragment;
                activity.pushFragment(motDePasseOublieFragment, true);
            }
        });

        final TextView connexionButtonTextView = (TextView) getView().findViewById(R.id.connexionButtonTextView);
        connexionButtonTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        connexionButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connexionAction();
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Deferred with post so generalLayout has been measured before its height is read. Before
        // layout, getHeight() would return 0.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                // Places the 58 dp error banner one pixel below the bottom of generalLayout.
                // showErrorView then slides it up by 58 dp into view.
                layoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(layoutParams);
            }
        });

        // Si c'est un client on masque l'adresse mail de confirmation
        if (dejaClient) {
            // Login-only mode. The confirm-email field and its label are hidden, so its text stays
            // empty and the confirm-email checks in connexionAction never fire.
            signup = false;
            mainScrollView.setVisibility(View.VISIBLE);
            connexionTextView.setText(getString(R.string.Aide_connexion2));
            confirmEmailEditText.setVisibility(View.GONE);
            confirmEmailSampleTextView.setVisibility(View.GONE);
        } else {
            // A non-cancelable question: the user must tap OUI or NON, and each answer makes
            // mainScrollView visible and sets signup.
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(getString(R.string.Etes_vous_deja_client))
                    .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Yes means an existing client. parcoursClient is also cleared, so a
                            // password is required and the Connexion task, which sends the
                            // password, is used.
                            signup = false;
                            parcoursClient = false;
                            mainScrollView.setVisibility(View.VISIBLE);
                            connexionTextView.setText(activity.getString(R.string.Aide_connexion2));
                            confirmEmailEditText.setVisibility(View.GONE);
                            confirmEmailSampleTextView.setVisibility(View.GONE);
                        }
                    })
                    .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // No during a purchase: email-only sign-up. The password row, its
                            // label and the forgotten-password link are hidden, the button reads
                            // VALIDER, and connexionAction later uses ConnexionMail with no
                            // password.
                            if (parcoursClient) {
                                signup = true;
                                mainScrollView.setVisibility(View.VISIBLE);
                                connexionTextView.setText(activity.getString(R.string.Saisissez_votre_email_pour_recevoir_vos_photos));
                                LinearLayout passwordLayout = (LinearLayout) getView().findViewById(R.id.passwordLayout);
                                passwordLayout.setVisibility(View.GONE);
                                motDePasseOublieTextView.setVisibility(View.GONE);
                                RelativeLayout samplePasswordLayout = (RelativeLayout) getView().findViewById(R.id.samplePasswordLayout);
                                samplePasswordLayout.setVisibility(View.GONE);
                                connexionButtonTextView.setText(getString(R.string.VALIDER));
                            } else {
                                // No outside a purchase: sign-up with the full form, password
                                // included, through the Connexion task.
                                signup = true;
                                mainScrollView.setVisibility(View.VISIBLE);
                                connexionTextView.setText(activity.getString(R.string.Aide_connexion));
                            }
                        }
                    })
                    .show();

        }

        // Google
        SignInButton signInButton = (SignInButton) getView().findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registers this fragment on the activity so its handler for GOOGLE_SIGN_IN can
                // call connexionGoogleOk or connexionGoogleKO. Both of them clear the reference
                // again.
                activity.connecterFragment = SISeConnecterFragment.this;
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // Started from the activity, not the fragment, so the result arrives in
                // SIMainActivity under GOOGLE_SIGN_IN rather than in this fragment.
                getActivity().startActivityForResult(signInIntent, SIMainActivity.GOOGLE_SIGN_IN);
            }
        });
    }

    /**
     * Called by the activity after a successful Google sign-in. It only releases the activity's
     * reference to this fragment.
     */
    public void connexionGoogleOk(GoogleSignInAccount account) {
        activity.connecterFragment = null;
    }

    /**
     * Called by the activity when Google sign-in fails. It releases the reference and shows the
     * generic error banner.
     */
    public void connexionGoogleKO() {
        activity.connecterFragment = null;
        errorTextView.setText(getString(R.string.error_message));
        showErrorView();
    }

    // Ferme le clavier
    private void closeKeyboardAction() {
        // Hides the soft keyboard through each field's window token, so it closes whichever of the
        // three fields had focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(confirmEmailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    // Ouvre la liste des erreurs
    public void showErrorView() {
        // If the banner is already showing, only the text set by the caller changes. The earlier
        // 5-second timer still closes it, and no second timer is queued.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);

        // With a single value, ObjectAnimator animates from the current translationY to -58 dp,
        // which slides the banner up from its spot under generalLayout.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();

        // Closes the banner 5000 ms after it opens, through a Handler on the current thread's
        // looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    // Ferme la liste des erreurs
    public void closeErrorView() {
        // Skips the animation when the banner is already gone, for example when the timer fires
        // after a close.
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        // Animates translationY toward +58 dp over 300 ms. Visibility switches to GONE only in
        // onAnimationEnd, so the banner stays visible while it slides.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();
        // Added after start(), but still on the same main-thread pass, so onAnimationEnd is still
        // delivered.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    // Permet de se connecter
    private void connexionAction() {
        // On ferme le clavier
        closeKeyboardAction();

        // S'il n'y a pas d'email
        if (emailEditText.getText().toString().length() == 0) {
            // Checked before the format checks, so an empty field gets the "required" message
            // rather than "invalid".
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }

        // Verification du format des emails, sauf pour la Russie
        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) == null || !SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("RU")) {
            // The format check runs when the stored country is null or anything other than "RU".
            // With "RU" stored, any non-empty text passes on to the next checks.
            if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
                errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
                showErrorView();
                return;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(confirmEmailEditText.getText()).matches() && confirmEmailEditText.getText().length() > 0) {
                // The confirm field is format-checked only when non-empty, so an empty confirm
                // (the login mode) is accepted.
                errorTextView.setText(getString(R.string.L_adresse_email_de_confirmation_n_est_pas_valide));
                showErrorView();
                return;
            }
        }

        // Si l'email de confirmation est saisi et differe de l'email
        if (!confirmEmailEditText.getText().toString().equals(emailEditText.getText().toString()) && confirmEmailEditText.getText().length() > 0) {
            // An empty confirm field skips this comparison. Otherwise it must equal the email
            // exactly, including case and spaces.
            errorTextView.setText(getString(R.string.Les_deux_adresses_emails_sont_differentes));
            showErrorView();
            return;
        }

        // S'il n'y a pas de mot de passe
        if (!parcoursClient && passwordEditText.getText().toString().length() == 0) {
            // A password is required only outside the purchase flow. In the email-only sign-up,
            // the password row is hidden and the value is never sent.
            errorTextView.setText(getString(R.string.Le_mot_de_passe_est_obligatoire));
            showErrorView();
            return;
        }

        // The loading overlay shown here is hidden again in each task's onPostExecute, just before
        // connexionFinished runs.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // Both branches send the email and the confirm email. Only Connexion sends the typed
        // password, while ConnexionMail passes null.
        if (!parcoursClient) {
            Connexion connexion = new Connexion();
            connexion.mail = emailEditText.getText().toString();
            connexion.mailConfirm = confirmEmailEditText.getText().toString();
            connexion.password = passwordEditText.getText().toString();
            connexion.startTask();
        } else {
            ConnexionMail connexion = new ConnexionMail();
            connexion.mail = emailEditText.getText().toString();
            connexion.mailConfirm = confirmEmailEditText.getText().toString();
            connexion.startTask();
        }
    }

    // Callback de la connexion
    public void connexionFinished(SIResultFlux resultFlux, String mail) {
        // Handles a null result and a flagged error the same way. Only the choice of message
        // differs.
        if (resultFlux == null || resultFlux.isError()) {
            if (resultFlux != null && resultFlux.getCode() > 0) {
                // A positive server code is turned into a string resource name, so code 12 shows
                // the resource "error_12". A zero or negative code, or a null result, shows the
                // generic error_message.
                errorTextView.setText(SIUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                showErrorView();
            } else {
                errorTextView.setText(getString(R.string.error_message));
                showErrorView();
            }
        } else {
            // signup comes from the dialog answer, so a user who skipped the dialog (dejaClient)
            // is always counted as a login.
            if (signup) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "email");
                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

                AdjustEvent adjustEvent = new AdjustEvent("ADJUST_SIGNUP_EVENT_TOKEN");
                Adjust.trackEvent(adjustEvent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "email");
                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            }
            // On enregistre les informations du client en memoire dans le telephone
            try {
                // Each field is read in its own try, so a missing key only skips that one value
                // and the others are still saved.
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientId, resultFlux.getData().getString("id"));
                // Firebase gets the SHA-256 of the client id, not the raw id. It runs only if "id"
                // was read and saved on the line above.
                activity.mFirebaseAnalytics.setUserId(SIUtils.sha256("" + resultFlux.getData().getString("id")));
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

            // Reads the id back from preferences rather than from the response, so if "id" was
            // missing, the value from an earlier session, if any, is sent.
            OneSignal.sendTag("user_id", SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId));

            // Redirection apres la connexion
            if (dejaClient) {
                // An existing client always lands on the home fragment, whatever targets were set.
                activity.loadMenu();
                SIAccueilFragment accueilFragment = new SIAccueilFragment();
                activity.setFragment(accueilFragment, false);
            } else {
                // Priority order: isForAccueil, then recapCommandeFragment, validerPhotoFragment
                // and panierFragment, then home as the fallback. For a target, back(true) pops
                // this screen before the target's userConnected runs.
                if (isForAccueil) {
                    activity.loadMenu();
                    SIAccueilFragment accueilFragment = new SIAccueilFragment();
                    activity.setFragment(accueilFragment, false);
                } else if (recapCommandeFragment != null) {
                    activity.loadMenu();
                    activity.back(true);
                    recapCommandeFragment.userConnected();
                } else if (validerPhotoFragment != null) {
                    activity.loadMenu();
                    activity.back(true);
                    validerPhotoFragment.userConnected();
                } else if (panierFragment != null) {
                    activity.loadMenu();
                    activity.back(true);
                    panierFragment.userConnected();
                } else {
                    activity.loadMenu();
                    SIAccueilFragment accueilFragment = new SIAccueilFragment();
                    activity.setFragment(accueilFragment, false);
                }
            }
        }
    }

    // Connexion
    public class Connexion extends SIAsyncTask {

        /**
         * Filled in by connexionAction before startTask, and read in doInBackground.
         */
        public String mail;
        public String mailConfirm;
        public String password;
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // Only stores the web service result here. Every UI change waits for onPostExecute.
            resultFlux = SIWebServices.userLogin(activity, mail, mailConfirm, password);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hides the overlay shown in connexionAction, then passes the result, possibly null,
            // to connexionFinished.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }

    // Connexion pour se connecter et acheter seulement
    public class ConnexionMail extends SIAsyncTask {

        public String mail;
        public String mailConfirm;
        public String password;
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // Same call as Connexion, but with a null password, for the email-only sign-up in the
            // purchase flow.
            resultFlux = SIWebServices.userLogin(activity, mail, mailConfirm, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Identical completion path to Connexion: hide the overlay, then let connexionFinished
            // handle success or failure.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }

}
