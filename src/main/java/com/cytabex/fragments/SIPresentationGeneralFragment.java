/*
 * Shows a presentation screen inside SIMainActivity: it inflates the layout, styles its text views
 * with fonts from SIFonts once the activity exists, and logs a Firebase screen view on every
 * resume. Tapping the photo area first sets a new SIAccueilFragment through the activity, logs a
 * tap event to Firebase and Facebook App Events, then pushes an SIAppareilPhotoFragment that holds
 * a reference to that SIAccueilFragment.
 */
package com.cytabex.fragments;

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
import com.cytabex.utils.SIFonts;

public class SIPresentationGeneralFragment extends Fragment {
    /**
     * Host activity, set in onAttach; it supplies the Firebase instance, the context for fonts and
     * the navigation methods.
     */
    private SIMainActivity activity;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The cast throws ClassCastException if the host is not an SIMainActivity, and every later
        // use of activity depends on it.
        activity = (SIMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_presentation_general, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() inside initView returns the inflated layout rather
        // than null.
        initView();

    }

    @Override
    public void onResume(){

        super.onResume();

        // Sent on every resume, so coming back to this screen logs another view; name and class
        // use the same string.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIPresentationGeneralViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPresentationGeneralViewController");

        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }
    public void initView() {

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(activity));

        TextView titrePresentationTextView = getView().findViewById(R.id.titrePresentationTextView);
        titrePresentationTextView.setTypeface(SIFonts.getLatoBold(activity));
        // Only this view gets its text from code; the other views keep whatever the layout sets.
        titrePresentationTextView.setText(getString(R.string.text_1_presentation_general));

        TextView titrePresentation2TextView = getView().findViewById(R.id.titrePresentation2TextView);
        titrePresentation2TextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView titrePresentation3TextView = getView().findViewById(R.id.titrePresentation3TextView);
        titrePresentation3TextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView titrePresentation4TextView = getView().findViewById(R.id.titrePresentation4TextView);
        titrePresentation4TextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView titrePresentation5TextView = getView().findViewById(R.id.titrePresentation5TextView);
        titrePresentation5TextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView titrePresentation6TextView = getView().findViewById(R.id.titrePresentation6TextView);
        titrePresentation6TextView.setTypeface(SIFonts.getLatoRegular(activity));

        LinearLayout photoLayout = getView().findViewById(R.id.photoLayout);

        photoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SIAccueilFragment accueilFragment = new SIAccueilFragment();

                activity.setFragment(accueilFragment, false);

                Bundle bundle = new Bundle();
                // The same event name goes to both Firebase and Facebook App Events, with an empty
                // parameter bundle here.
                activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", bundle);

                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                logger.logEvent("bouton_prendre_une_photo");


                SIAppareilPhotoFragment appareilPhotoFragment = new SIAppareilPhotoFragment();
                // Assigned before pushFragment so the pushed fragment already holds the
                // SIAccueilFragment set just above.
                appareilPhotoFragment.accueilFragment = accueilFragment;

                activity.pushFragment(appareilPhotoFragment, true);

            }
        });
    }

}
