/*
 * Lets a signed-in user change the telephone number stored for their account. initViews wires the
 * screen once the layout is inflated and pre-fills the field from the locally saved number. The
 * validate button calls modifierAction, which rejects an empty field and otherwise starts an Envoi
 * task. Envoi sends the number through SIWebServices, then either saves it locally and returns to
 * SIMonCompteFragment, or reports an error. Errors appear in a banner parked just below
 * generalLayout; showErrorView slides it up and closeErrorView slides it back down five seconds
 * later.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

public class SIModifierTelephoneFragment extends Fragment
{
    /**
     * Read only in initViews, so it must be set before the fragment's view is created to hide the
     * back arrow.
     */
    public boolean hideBback = false;
    private SIMainActivity activity;
    private EditText telephoneEditText;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an SIMainActivity, otherwise this cast throws; every later use of
        // activity (analytics, drawer, loading overlay, navigation) depends on it.
        activity = (SIMainActivity)context;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logs a screen view on every resume, so coming back to this screen from another one
        // counts again.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ModifierTelephone");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIModifierTelephoneViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modifier_telephone, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews relies on getView(), which returns the inflated layout only from this point
        // on.
        initViews();
    }

    public void initViews() {
        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                activity.back(true);
            }
        });
        if (hideBback) {
            // INVISIBLE rather than GONE keeps the arrow's space, so the other header views stay
            // where the layout puts them.
            backImageView.setVisibility(View.INVISIBLE);
        }

        TextView pmTextView = (TextView) getView().findViewById(R.id.pmTextView);
        pmTextView.setTypeface(SIFonts.getGeoramaBold(activity));

        ImageView menuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView telephoneTextView = (TextView) getView().findViewById(R.id.telephoneTextView);
        telephoneTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        telephoneEditText = (EditText) getView().findViewById(R.id.telephoneEditText);
        telephoneEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
        telephoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is true when the field gains focus: the "on" background and a grey hint while
                // editing, the "off" background and a black hint otherwise.
                if (b) {
                    telephoneEditText.setBackgroundResource(R.drawable.background_edit_text_on);
                    telephoneEditText.setHintTextColor(Color.rgb(150, 150, 150));
                } else {
                    telephoneEditText.setBackgroundResource(R.drawable.background_edit_text_off);
                    telephoneEditText.setHintTextColor(Color.rgb(0, 0, 0));
                }
            }
        });
        // Pre-fills with the last number saved by a successful Envoi; when nothing is saved the
        // field keeps whatever the layout gives it.
        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientTelephone) != null) {
            telephoneEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientTelephone));
        }

        Button validationButton = (Button) getView().findViewById(R.id.connexionMdpTextView);
        validationButton.setTypeface(SIFonts.getGeoramaBold(activity));
        validationButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) {
                modifierAction();
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so it runs after a layout pass, when generalLayout has a real height; read
        // directly here, getHeight() would still be 0.
        generalLayout.post(new Runnable() {

            @Override
            public void run() {
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
                // A top margin of generalLayout's height plus one pixel places the 58 dp banner
                // just past its bottom edge, out of sight until showErrorView moves it up by the
                // same 58 dp.
                rp.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(rp);
            }
        });
    }

    //*********************************************

    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(telephoneEditText.getWindowToken(), 0);
    }

    //*********************************************

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the keyboard as the fragment goes away so it does not stay open over the next
        // screen.
        closeKeyboardAction();
    }

    //*********************************************
    // Modification du téléphone
    //*********************************************

    private void modifierAction() {
        // The keyboard closes first so it does not cover the error banner or the loading overlay.
        closeKeyboardAction();

        // Only an empty field is rejected; spaces or any other text are sent exactly as typed.
        if (telephoneEditText.getText().toString().length() == 0)
        {
            errorTextView.setText(getString(R.string.Le_telephone_est_obligatoire));
            showErrorView();
            return;
        }

        // This overlay is hidden again in Envoi.onPostExecute on both the success and the failure
        // path.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        Envoi envoi = new Envoi();
        envoi.phone = telephoneEditText.getText().toString();
        envoi.startTask();
    }

    /**
     * phone must be set before startTask; doInBackground fills resultFlux and onPostExecute reads
     * it.
     */
    public class Envoi extends SIAsyncTask
    {
        public SIResultFlux resultFlux;
        public String phone;

        @Override
        protected Void doInBackground(Void... params) {
            // Only the telephone argument is filled; every other argument is passed as null.
            resultFlux = SIWebServices.updateInfoUserAdresse(activity, null, null, null, null, null, phone, null, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Success needs a non-null result whose isError() is false; a null result is treated
            // as a failure.
            if (resultFlux != null && resultFlux.isError() == false) {
                // Saved only after the server accepts it, so the pre-fill at the next visit shows
                // the confirmed number.
                SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientTelephone, phone);

                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.Vos_modifications_ont_bien_ete_prises_en_compte))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen is left only when OK is tapped; a fresh
                                // SIMonCompteFragment replaces it through setFragment.
                                SIMonCompteFragment monCompteFragment = new SIMonCompteFragment();
                                activity.setFragment(monCompteFragment, false);
                            }
                        })
                        .show();
            } else {
                // Every failure shows the same generic message; no detail from resultFlux is
                // displayed.
                errorTextView.setText(activity.getString(R.string.error_1));
                showErrorView();
            }
        }
    }

    //*********************************************
    // Error view
    //*********************************************

    public void showErrorView() {
        // Returning while the banner is already visible keeps a second error from restarting the
        // slide or queuing another close timer; the text set by the caller still changes in place.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);

        // With a single target value the animation starts from the current translation, so the
        // banner rises 58 dp, its own height, from its parked spot into view.
        ObjectAnimator oa = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
        oa.setDuration(300);
        oa.start();

        Handler handler = new Handler();
        Runnable r=new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        };
        // Closes five seconds after the banner first appeared, even if another error arrived
        // meanwhile, because that second call returned before reaching this timer.
        handler.postDelayed(r, 5000);
    }

    public void closeErrorView() {
        // Does nothing if the banner is already hidden.
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }
        // Animates from the current -58 dp to +58 dp, so the banner moves down 116 dp, past its
        // parked spot; the next showErrorView then starts from +58 dp and rises to -58 dp, ending
        // in the same visible place.
        ObjectAnimator oa = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity, 58));
        oa.setDuration(300);
        oa.start();
        oa.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Set to GONE only once the slide finishes, so the banner stays drawn while it
                // moves; showErrorView tests this visibility to decide whether to run.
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
