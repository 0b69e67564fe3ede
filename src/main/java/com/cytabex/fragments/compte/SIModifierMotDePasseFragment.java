/*
 * Lets the user set a new password. The user types it twice, passwordAction checks that both
 * fields are filled and equal, and the nested ResetPassword task sends the first field through
 * SIWebServices.updatePassword. The activity's loading overlay is shown while the request runs. On
 * success a confirmation dialog leads to SIMonCompteFragment; on invalid input or a failed request
 * the message goes into errorTextView and the error panel slides in for five seconds. Each field
 * has its own eye icon and boolean flag that switch it between masked and plain text. The soft
 * keyboard is hidden before validation and again when the fragment is destroyed.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

public class SIModifierMotDePasseFragment extends Fragment {

    /**
     * Host activity, set in onAttach. Every listener and the ResetPassword task use it for the
     * overlay, drawer, analytics, strings and navigation.
     */
    private SIMainActivity activity;

    public String email;

    private EditText nouveauMdpEditText;
    private EditText nouveauMdp2EditText;

    private ImageView showHideImageView;

    /**
     * When true, the first field was last switched to plain text (HideReturnsTransformationMethod)
     * with the password_show icon. When false, it is masked with password_hide. Only initViews and
     * the icon's click listener change it.
     */
    private boolean showHide;

    private ImageView showHideImageView2;

    /**
     * Same meaning as showHide, applied to the confirmation field and showHideImageView2.
     */
    private boolean showHide2;

    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the hosting activity is not a SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen_view event on every resume, not only the first time the screen appears.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ModifierMotDePasse");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIModifierMotDePasseViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modifier_mot_de_passe, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews reads views through getView(), so it needs the layout inflated by
        // onCreateView.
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

        TextView nouveauMdpTextView = getView().findViewById(R.id.nouveauMdpTextView);
        nouveauMdpTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        TextView nouveauMdp2TextView = getView().findViewById(R.id.nouveauMdp2TextView);
        nouveauMdp2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        nouveauMdpEditText = getView().findViewById(R.id.nouveauMdpEditText);
        nouveauMdpEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        // The focus background is swapped on this wrapping layout, while the hint colour is
        // changed on the EditText itself.
        final LinearLayout nouveauMdpLayout = getView().findViewById(R.id.nouveauMdpLayout);
        nouveauMdpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nouveauMdpLayout.setBackgroundResource(R.drawable.background_edit_text_on);
                    nouveauMdpEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    nouveauMdpLayout.setBackgroundResource(R.drawable.background_edit_text_off);
                    nouveauMdpEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        // Same focus styling as the first field: the "on" background and grey hint while focused,
        // the "off" background and black hint otherwise.
        final LinearLayout nouveauMdp2Layout = getView().findViewById(R.id.nouveauMdp2Layout);
        nouveauMdp2EditText = getView().findViewById(R.id.nouveauMdp2EditText);
        nouveauMdp2EditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        nouveauMdp2EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nouveauMdp2Layout.setBackgroundResource(R.drawable.background_edit_text_on);
                    nouveauMdp2EditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    nouveauMdp2Layout.setBackgroundResource(R.drawable.background_edit_text_off);
                    nouveauMdp2EditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });

        showHideImageView = getView().findViewById(R.id.showHideImageView);
        showHideImageView2 = getView().findViewById(R.id.showHideImageView2);

        // Both flags start true every time the views are built. No transformation is applied here,
        // so the first tap on either icon masks its field, whatever state the layout started in.
        showHide = true;
        showHide2 = true;

        showHideImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on the first tap the flag goes from true to false,
                // PasswordTransformationMethod masks the characters and the icon becomes
                // password_hide. On the second tap the flag goes back to true,
                // HideReturnsTransformationMethod shows the text and the icon becomes
                // password_show.
                if (showHide) {
                    showHide = false;
                    nouveauMdpEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showHideImageView.setImageResource(R.drawable.password_hide);
                } else {
                    showHide = true;
                    nouveauMdpEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showHideImageView.setImageResource(R.drawable.password_show);
                }
            }
        });

        showHideImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showHide2) {
                    showHide2 = false;
                    nouveauMdp2EditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showHideImageView2.setImageResource(R.drawable.password_hide);
                } else {
                    showHide2 = true;
                    nouveauMdp2EditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showHideImageView2.setImageResource(R.drawable.password_show);
                }
            }
        });

        // The submit control is looked up as a Button under the id connexionMdpTextView. The
        // layout must declare a Button, or a subclass of it, at that id, or this assignment throws
        // ClassCastException.
        Button connexionMdpButton = getView().findViewById(R.id.connexionMdpTextView);
        connexionMdpButton.setTypeface(SIFonts.getGeoramaBold(activity));
        connexionMdpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordAction();
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getLatoRegular(activity));

        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        // Posted so the height is read after layout; at this point generalLayout would still
        // report 0. The top margin of height plus 1 rests the error panel just below
        // generalLayout, ready to slide up.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    /**
     * Hides the soft keyboard using each field's window token. Called before validation and again
     * from onDestroy.
     */
    private void closeKeyboardAction() {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(nouveauMdpEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(nouveauMdp2EditText.getWindowToken(), 0);
    }

    private void passwordAction() {

        closeKeyboardAction();

        // Checks run in this order and stop at the first failure: new password empty, then
        // confirmation empty, then mismatch. With both fields empty, only the first message
        // appears.
        if (nouveauMdpEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Merci_de_saisir_le_nouveau_mot_de_passe));
            showErrorView();
            return;
        }

        if (nouveauMdp2EditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Merci_de_saisir_la_confirmation_du_nouveau_mot_de_passe));
            showErrorView();
            return;
        }

        // The comparison uses exact String.equals. "Abc1" against "abc1", or "abc1" against "abc1
        // " with a trailing space, reports the mismatch message.
        if (!nouveauMdp2EditText.getText().toString().equals(nouveauMdpEditText.getText().toString())) {
            errorTextView.setText(getString(R.string.Les_deux_nouveaux_mots_de_passe_sont_differents));
            showErrorView();
            return;
        }

        // The overlay stays visible until ResetPassword.onPostExecute hides it, whatever the
        // outcome.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        ResetPassword resetPassword = new ResetPassword();
        // Only the first field is sent; the equality check above guarantees the confirmation holds
        // the same text.
        resetPassword.mdp = nouveauMdpEditText.getText().toString();
        resetPassword.startTask();
    }

    /**
     * One-shot request: mdp must be assigned before startTask, since doInBackground reads it.
     */
    public class ResetPassword extends SIAsyncTask {

        public String mdp;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // The result, which may be null, is left in resultFlux for onPostExecute to inspect.
            resultFlux = SIWebServices.updatePassword(activity, mdp);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A null result and an error result both show error_message. The user stays on this
            // screen and both fields keep their text for a retry.
            if (resultFlux == null || resultFlux.isError()) {
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            } else {
                // The confirmation dialog's OK button replaces this screen with a new
                // SIMonCompteFragment through setFragment, not through activity.back.
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.Vos_modifications_ont_bien_ete_prises_en_compte)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SIMonCompteFragment monCompteFragment = new SIMonCompteFragment();
                        activity.setFragment(monCompteFragment, false);
                    }
                }).show();
            }
        }
    }

    /**
     * Returns early while the panel is visible. The caller has already changed the text, so a
     * second error updates the message without a new slide-in or a new five-second timer.
     */
    public void showErrorView() {

        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);
        // Animates from the current translationY to minus 58 units, raising the 58-unit-high panel
        // into view above its resting position.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();

        // Schedules the automatic close 5000 ms after the panel appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {

        // Returns early when the panel is already GONE, so later calls do nothing.
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        // The target is absolute, not relative. A panel shown at -58 travels 116 units down to
        // +58, and the next showErrorView slides it from +58 back to -58.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only when the slide ends, and that is what lets showErrorView
                // run again.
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

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides the keyboard on destroy, through the two password fields' window tokens.
        closeKeyboardAction();
    }
}
