/*
 * Runs the forgot-password screen: the user enters an email address and asks the server to send a
 * reset code. initViews wires the back, menu and submit controls and pre-fills the field from
 * emailParam. On submit, passwordAction validates the input and starts the MotDePasseOublie
 * background task, which calls the reset web service. On success, a dialog leads to
 * SICodeMotDePasseFragment, which receives the email, parcoursClient and validerPhotoFragment.
 * Failures appear in a banner that showErrorView slides in and closeErrorView withdraws after five
 * seconds.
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

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.validerphoto.SIValiderPhotoFragment;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

public class SIMotDePasseOublieFragment extends Fragment {
    private SIMainActivity activity;

    /**
     * Read once, in initViews during onViewCreated, so it must be set before the view is created
     * to pre-fill the field; null leaves the field empty.
     */
    public String emailParam;
    /**
     * Neither this nor validerPhotoFragment is used here; both are handed unchanged to
     * SICodeMotDePasseFragment.
     */
    public boolean parcoursClient;
    public SIValiderPhotoFragment validerPhotoFragment;

    private EditText emailEditText;

    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be SIMainActivity, or this cast throws ClassCastException; the fragment
        // relies on its loading layout, drawer, navigation and analytics members.
        activity = (SIMainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so returning to this screen from the next one records another
        // screen view.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MotDePasseOublie");

        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIMotDePasseOublieViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mot_de_passe_oublie, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView messageTextView = getView().findViewById(R.id.messageTextView);
        messageTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        emailEditText = getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        // Switches the background and hint colour as focus enters or leaves: light grey hint while
        // focused, black otherwise.
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    emailEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    emailEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    emailEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    emailEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        if (emailParam != null) {
            emailEditText.setText(emailParam);
        }

        TextView connexionMdpTextView = getView().findViewById(R.id.connexionMdpTextView);
        connexionMdpTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        connexionMdpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordAction();
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getLatoRegular(activity));

        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        // post() defers this until layout has run, so getHeight() returns the measured height
        // instead of 0.
        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                // The banner's top margin is one pixel past generalLayout's height, so it starts
                // just below it. For example, an 800 px layout puts the banner's top at 801 px
                // until showErrorView moves it.
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    private void closeKeyboardAction() {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
    }

    private void passwordAction() {
        // The keyboard is hidden on every submit, including ones that fail validation.
        closeKeyboardAction();

        // Only a zero length counts as empty; whitespace-only input goes on to the format check.
        if (emailEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
        } else {
            // The email format is not checked when the country is RU
            if ((SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null && SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("RU"))
                    || Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
                // The loading overlay shown here is hidden again in onPostExecute on both the
                // error and the success path.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                MotDePasseOublie motDePasseOublie = new MotDePasseOublie();
                motDePasseOublie.mail = emailEditText.getText().toString();
                motDePasseOublie.startTask();
            } else {
                errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
                showErrorView();
            }
        }
    }

    public class MotDePasseOublie extends SIAsyncTask {
        public String mail;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread; the result is kept in a field so onPostExecute can read it
            // on the main thread.
            resultFlux = SIWebServices.resetPassword(activity, mail);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A null result and an error result get the same generic message; no server detail is
            // shown.
            if (resultFlux == null || resultFlux.isError()) {
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();

                return;
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.forgot_password_message_ok))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SICodeMotDePasseFragment codeMotDePasseFragment = new SICodeMotDePasseFragment();
                            // The email is read from the field again when OK is tapped, not taken
                            // from mail.
                            codeMotDePasseFragment.email = emailEditText.getText().toString();
                            codeMotDePasseFragment.parcoursClient = parcoursClient;
                            codeMotDePasseFragment.validerPhotoFragment = validerPhotoFragment;
                            activity.pushFragment(codeMotDePasseFragment, true);
                        }
                    });
            alertDialog.show();
        }
    }

    public void showErrorView() {
        // If the banner is already visible, this returns early: the caller's new text shows, and
        // the timer started by the first call still closes the banner.
        if(errorLinearLayout.getVisibility()==View.VISIBLE) {
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);
        // With one value, ObjectAnimator animates from the current translation to this one. At a
        // density of 2, 58 dp is 116 px, so the banner moves up 116 px and overlaps the bottom of
        // generalLayout.
        ObjectAnimator animator=ObjectAnimator.ofFloat(errorLinearLayout,"translationY",-SIUtils.getValueInDP(activity,58));
        animator.setDuration(300);
        animator.start();

        // The Handler is created on the main thread here, so closeErrorView runs there 5000 ms
        // later, whatever the user does meanwhile.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {
        // GONE is set only when the closing animation ends, so the banner stays VISIBLE while it
        // slides out.
        if(errorLinearLayout.getVisibility()==View.GONE) {
            return;
        }

        // This moves the banner to +58 dp, below its laid-out spot. The next showErrorView
        // therefore travels from +58 to −58 dp, 116 dp in all.
        ObjectAnimator animator=ObjectAnimator.ofFloat(errorLinearLayout,"translationY",SIUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();
        // The listener is attached after start(), but the end callback comes on a later frame, so
        // onAnimationEnd still fires and hides the banner.
        animator.addListener(new Animator.AnimatorListener() {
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
}
