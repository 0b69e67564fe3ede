/*
 * Shows the French presentation screen and follows the same flow as its English counterpart. It
 * inflates a French layout and fills four headline views, where the English screen fills three.
 * Each resume logs a Firebase screen view under a French-specific name. Tapping the photo image
 * swaps in a fresh home fragment, logs the same tap event to Firebase and the Facebook app-events
 * logger, and pushes a camera fragment tied to that home fragment. Navigation and analytics go
 * through the SIMainActivity cast in onAttach.
 */
package com.cytabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.utils.SIFonts;

public class SIPresentationFRFragment extends Fragment {
	private SIMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Fails with ClassCastException under any host other than SIMainActivity, since the
		// fragment reads that activity's analytics field and navigation methods.
		activity = (SIMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_presentation_fr, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Deferred to this callback so that getView() already returns the inflated layout; calling
		// initView earlier would dereference null.
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Bundle params = new Bundle();
		// The screen-view event uses a name distinct from the English screen, so the two languages
		// are counted separately.
		params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIPresentationFRViewController");
		params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPresentationFRViewController");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
	}

	public void initView() {
		((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(SIFonts.getArialBlack(activity));

		TextView presentationTextView = (TextView) getView().findViewById(R.id.titrePresentationTextView);
		presentationTextView.setTypeface(SIFonts.getLatoBold(activity));
		presentationTextView.setText("Prenez juste une photo,\non s'occupe de tout !");

		TextView presentation2TextView = (TextView) getView().findViewById(R.id.titrePresentation2TextView);
		presentation2TextView.setTypeface(SIFonts.getLatoBold(activity));
		presentation2TextView.setText("Pourquoi payer plus ?");

		TextView presentation3TextView = (TextView) getView().findViewById(R.id.titrePresentation3TextView);
		presentation3TextView.setTypeface(SIFonts.getLatoBold(activity));
		presentation3TextView.setText("Photo conforme ou rembours\u00e9e !");

		TextView presentation4TextView = (TextView) getView().findViewById(R.id.titrePresentation4TextView);
		presentation4TextView.setTypeface(SIFonts.getLatoBold(activity));
		presentation4TextView.setText("Pour tous les documents dans le monde");
		
		((ImageView) getView().findViewById(R.id.photoImageView)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SIAccueilFragment accueilFragement = new SIAccueilFragment();
				// Replacing the base screen first means the camera fragment pushed next is added
				// after the home screen.
				activity.setFragment(accueilFragement, false);

				Bundle firebaseParams = new Bundle();
				// The event name matches the one in the English screen, so taps from both
				// languages add up in one Firebase count and one Facebook count.
				activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", firebaseParams);

				AppEventsLogger logger = AppEventsLogger.newLogger(activity);
				logger.logEvent("bouton_prendre_une_photo");

				SIAppareilPhotoFragment appareilPhotoFragment = new SIAppareilPhotoFragment();
				// The camera fragment receives the same home instance that was just installed, not
				// a new one.
				appareilPhotoFragment.accueilFragment = accueilFragement;
				activity.pushFragment(appareilPhotoFragment, true);
			}
		});
	}
}
