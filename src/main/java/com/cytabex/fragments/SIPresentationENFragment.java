/*
 * Shows the English presentation screen. It inflates its layout, then sets fonts and text on the
 * headline views once the host activity exists. It logs a Firebase screen view each time it
 * resumes, and makes the photo image act as a button. Tapping that button replaces the screen with
 * a new home fragment, records the tap in both Firebase and the Facebook app-events logger, then
 * pushes a camera fragment that holds a reference to that home fragment. All of this goes through
 * the SIMainActivity captured in onAttach, so the fragment only works inside that activity.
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

public class SIPresentationENFragment extends Fragment {
	private SIMainActivity activity;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The cast throws ClassCastException if any other host attaches the fragment; the stored
		// reference later supplies the font context, the Firebase instance and navigation.
		activity = (SIMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_presentation_en, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Called here and not in onCreateView because initView reads views through getView(),
		// which returns the inflated view only after onCreateView has returned.
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Bundle params = new Bundle();
		// Name and class carry the same string, so both report dimensions group under one label.
		params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIPresentationENViewController");
		params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPresentationENViewController");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
	}

	public void initView() {
		((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(SIFonts.getArialBlack(activity));

		TextView presentationTextView = (TextView) getView().findViewById(R.id.titrePresentationTextView);
		presentationTextView.setTypeface(SIFonts.getLatoBold(activity));
		presentationTextView.setText("Simply take a photo,\nand we do the rest!");

		TextView presentation2TextView = (TextView) getView().findViewById(R.id.titrePresentation2TextView);
		presentation2TextView.setTypeface(SIFonts.getLatoBold(activity));
		presentation2TextView.setText("Why pay more?");
		
		TextView presentation4TextView = (TextView) getView().findViewById(R.id.titrePresentation4TextView);
		// The fourth line uses the regular weight, unlike the two bold lines above it.
		presentation4TextView.setTypeface(SIFonts.getLatoRegular(activity));
		presentation4TextView.setText("Conform photo for any document worldwide");
		
		((ImageView) getView().findViewById(R.id.photoImageView)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SIAccueilFragment accueilFragement = new SIAccueilFragment();
				// The home fragment is installed before the camera fragment is pushed further
				// down.
				activity.setFragment(accueilFragement, false);

				Bundle firebaseParams = new Bundle();
				activity.mFirebaseAnalytics.logEvent("bouton_prendre_une_photo", firebaseParams);

				AppEventsLogger logger = AppEventsLogger.newLogger(activity);
				logger.logEvent("bouton_prendre_une_photo");

				SIAppareilPhotoFragment appareilPhotoFragment = new SIAppareilPhotoFragment();
				// Passing this same home instance lets the camera fragment reach the fragment
				// installed just before it.
				appareilPhotoFragment.accueilFragment = accueilFragement;
				activity.pushFragment(appareilPhotoFragment, true);
			}
		});
	}
}
