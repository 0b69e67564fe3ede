/*
 * Shows a presentation screen with fixed headings and tagline text in custom fonts, and turns a
 * tap on the photo image into navigation to the camera. onAttach keeps the host activity, and
 * every later step uses it for fonts, Firebase analytics and navigation, so it must be set before
 * onViewCreated and onResume run, which the fragment lifecycle ensures. Each resume logs a
 * Firebase screen view. A tap first installs a new home fragment, logs the same button event to
 * Firebase and Facebook, then pushes a camera fragment that holds a reference to that home
 * fragment.
 */
package com.cytabex.fragments.presentation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.appareilphoto.SIAppareilPhotoFragment;
import com.cytabex.utils.SIFonts;

public class SIPresentationFRFragment extends Fragment {

    /**
     * Host activity captured in onAttach; it supplies the Firebase instance, the context for font
     * loading and the setFragment/pushFragment calls used when the image is tapped.
     */
    private SIMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_presentation_fr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        // Runs on each resume, so coming back to this screen from a pushed fragment logs another
        // screen view.
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PresentationFR");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPresentationFRViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Called from onViewCreated, so getView() returns the freshly inflated layout; before
     * onCreateView it would return null and each findViewById call here would throw.
     */
    public void initView() {
        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(activity));

        TextView titrePresentationTextView = (TextView)getView().findViewById(R.id.titrePresentationTextView);
        titrePresentationTextView.setTypeface(SIFonts.getLatoBold(activity));
        titrePresentationTextView.setText("Prenez juste une photo,\n" + "on s'occupe de tout !");

        TextView titrePresentation2TextView = (TextView)getView().findViewById(R.id.titrePresentation2TextView);
        titrePresentation2TextView.setTypeface(SIFonts.getLatoBold(activity));
        titrePresentation2TextView.setText("Pourquoi payer plus ?");

        TextView titrePresentation3TextView = (TextView)getView().findViewById(R.id.titrePresentation3TextView);
        titrePresentation3TextView.setTypeface(SIFonts.getLatoBold(activity));
        titrePresentation3TextView.setText("Photo conforme ou rembours\u00e9e !");

        TextView titrePresentation4TextView = (TextView)getView().findViewById(R.id.titrePresentation4TextView);
        titrePresentation4TextView.setTypeface(SIFonts.getLatoBold(activity));
        titrePresentation4TextView.setText("Pour tous les documents dans le monde");

        ImageView photoImageView = (ImageView)getView().findViewById(R.id.photoImageView);
        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home fragment is installed first so the camera fragment pushed below sits on
                // top of it and can be handed that same instance.
                SIAccueilFragment accueilFragment = new SIAccueilFragment();
                activity.setFragment(accueilFragment, false);

                Bundle params = new Bundle();
                // The same event name is sent to Firebase with an empty parameter bundle and to
                // Facebook's AppEventsLogger, so the two counts stay comparable.
                activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", params);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("bouton_prendre_une_photo");

                SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
                // Must be assigned before pushFragment so the camera fragment has its home
                // fragment when it starts.
                fragment.accueilFragment = accueilFragment;
                activity.pushFragment(fragment, true);
            }
        });
    }
}
