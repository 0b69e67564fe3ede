/*
 * Shows the general presentation screen: the main heading text comes from a string resource, while
 * five other text views only get a font and keep the text their layout gives them. onAttach stores
 * the host activity, which is needed later for fonts, analytics and navigation, so it must be set
 * before onViewCreated and onResume. Each resume logs a Firebase screen view. Tapping the photo
 * layout installs a new home fragment, logs one button event to both Firebase and Facebook, then
 * pushes a camera fragment that keeps a reference to that home fragment.
 */
package com.cytabex.fragments.presentation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.appareilphoto.SIAppareilPhotoFragment;
import com.cytabex.utils.SIFonts;

public class SIPresentationGeneralFragment extends Fragment {

    /**
     * Host activity set in onAttach and used for fonts, the shared Firebase instance and the
     * setFragment/pushFragment navigation.
     */
    private SIMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity is not an SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_presentation_general, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        // Executes on every resume, so each return to this screen produces one more screen_view
        // event.
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PresentationGeneral");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPresentationGeneralViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Depends on getView() being non-null, which holds because onViewCreated calls it right after
     * inflation.
     */
    public void initView() {
        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(activity));

        TextView titrePresentationTextView = (TextView)getView().findViewById(R.id.titrePresentationTextView);
        titrePresentationTextView.setTypeface(SIFonts.getLatoBold(activity));
        // Only this view gets its text in code; it comes from a resource, so it follows the device
        // language.
        titrePresentationTextView.setText(getString(R.string.text_1_presentation_general));

        TextView titrePresentation2TextView = (TextView)getView().findViewById(R.id.titrePresentation2TextView);
        titrePresentation2TextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView titrePresentation3TextView = (TextView)getView().findViewById(R.id.titrePresentation3TextView);
        titrePresentation3TextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView titrePresentation4TextView = (TextView)getView().findViewById(R.id.titrePresentation4TextView);
        titrePresentation4TextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView titrePresentation5TextView = (TextView)getView().findViewById(R.id.titrePresentation5TextView);
        titrePresentation5TextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView titrePresentation6TextView = (TextView)getView().findViewById(R.id.titrePresentation6TextView);
        titrePresentation6TextView.setTypeface(SIFonts.getLatoRegular(activity));

        // The tap target here is a LinearLayout, although the variable is named photoImageView.
        LinearLayout photoImageView = (LinearLayout)getView().findViewById(R.id.photoLayout);
        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home fragment goes in first, so the camera fragment pushed afterwards lies above
                // it and can receive this exact instance.
                SIAccueilFragment accueilFragment = new SIAccueilFragment();
                activity.setFragment(accueilFragment, false);

                Bundle params = new Bundle();
                // One tap sends the same event name to Firebase, with an empty bundle, and to the
                // Facebook logger.
                activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", params);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("bouton_prendre_une_photo");

                SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
                // Set before pushFragment so the camera fragment already has its home fragment
                // when it is shown.
                fragment.accueilFragment = accueilFragment;
                activity.pushFragment(fragment, true);
            }
        });
    }
}
