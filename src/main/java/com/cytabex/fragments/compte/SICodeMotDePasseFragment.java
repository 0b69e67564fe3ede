/*
 * Drives the final step of a password reset: the user enters the reset code and the new password
 * twice, and the entries are checked locally before the code is committed to the server. On
 * success, a second background task logs in with the same email and new password. The profile
 * fields and tokens it returns are saved to preferences, and the user is routed either back to a
 * waiting photo-validation fragment or to a fresh home screen. Every failure is shown in a banner
 * that slides in at the bottom of the screen and closes itself after five seconds.
 */
package com.cytabex.fragments.compte;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.validerphoto.SIValiderPhotoFragment;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import org.json.JSONException;

public class SICodeMotDePasseFragment extends Fragment {

	private SIMainActivity activity;
	private EditText codeEditText;
	private EditText nouveauMdpEditText;
	private EditText nouveauMdp2EditText;
	public String email;
	private TextView errorTextView;
	private LinearLayout errorLinearLayout;
	private ImageView showHideImageView;
	private ImageView showHideImageView2;
	private ImageView showHideImageView3;
	private boolean showHide;
	private boolean showHide2;
	private boolean showHide3;
	
	public boolean parcoursClient;
	
	public SIValiderPhotoFragment validerPhotoFragment;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be SIMainActivity, or this cast throws ClassCastException; every handler
		// below reaches the loading overlay, drawer, analytics and navigation through this
		// reference.
		activity = (SIMainActivity)context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_code_mot_de_passe, container, false); 
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The screen-view event is logged on every resume, not once per creation, so returning to
		// this screen counts again.
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "CodeMotDePasse");
		params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SICodeMotDePasseViewController");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
	}
	
	/**
	 * Runs from onViewCreated, so getView() is non-null here. It binds the widgets, styles them
	 * and wires every listener; passwordAction and the banner methods depend on the fields
	 * assigned here.
	 */
	public void initViews() {
		
		// Back button
		ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
		// Menu button
		ImageView btnMenuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
		btnMenuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});
		// codeTextView
		TextView codeTextView = (TextView)getView().findViewById(R.id.codeTextView);
		codeTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
		// nouveauMdpTextView
		TextView nouveauMdpTextView = (TextView)getView().findViewById(R.id.nouveauMdpTextView);
		nouveauMdpTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
		// nouveauMdp2TextView
		TextView nouveauMdp2TextView = (TextView)getView().findViewById(R.id.nouveauMdp2TextView);
		nouveauMdp2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
		// codeLayout
		final LinearLayout codeLayout = (LinearLayout)getView().findViewById(R.id.codeLayout);
		// nouveauMdpLayout
		final LinearLayout nouveauMdpLayout = (LinearLayout)getView().findViewById(R.id.nouveauMdpLayout);
		// nouveauMdp2Layout
		final LinearLayout nouveauMdp2Layout = (LinearLayout)getView().findViewById(R.id.nouveauMdp2Layout);
		// codeEditText
		codeEditText = (EditText)getView().findViewById(R.id.codeEditText);
		codeEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
		// Focus swaps the field's container background and hint colour. The same pattern repeats
		// for the two password fields below.
		codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					codeLayout.setBackgroundResource(R.drawable.background_edit_text_on);
					codeEditText.setHintTextColor(Color.rgb(150, 150, 150));
				}
				else {
					codeLayout.setBackgroundResource(R.drawable.background_edit_text_off);
					codeEditText.setHintTextColor(Color.rgb(0, 0, 0));
				}
			}
		});
		// nouveauMdpEditText
		nouveauMdpEditText = (EditText)getView().findViewById(R.id.nouveauMdpEditText);
		nouveauMdpEditText.setTypeface(SIFonts.getGeoramaRegular(activity));
		nouveauMdpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					nouveauMdpLayout.setBackgroundResource(R.drawable.background_edit_text_on);
					nouveauMdpEditText.setHintTextColor(Color.rgb(150, 150, 150));
				}
				else {
					nouveauMdpLayout.setBackgroundResource(R.drawable.background_edit_text_off);
					nouveauMdpEditText.setHintTextColor(Color.rgb(0, 0, 0));
				}
			}
		});
		// nouveauMdp2EditText
		nouveauMdp2EditText = (EditText)getView().findViewById(R.id.nouveauMdp2EditText);
		nouveauMdp2EditText.setTypeface(SIFonts.getGeoramaRegular(activity));
		nouveauMdp2EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					nouveauMdp2Layout.setBackgroundResource(R.drawable.background_edit_text_on);
					nouveauMdp2EditText.setHintTextColor(Color.rgb(150, 150, 150));
				}
				else {
					nouveauMdp2Layout.setBackgroundResource(R.drawable.background_edit_text_off);
					nouveauMdp2EditText.setHintTextColor(Color.rgb(0, 0, 0));
				}
			}
		});
		// showHideImageView
		showHideImageView = (ImageView)getView().findViewById(R.id.showHideImageView);
		// showHideImageView2
		showHideImageView2 = (ImageView)getView().findViewById(R.id.showHideImageView2);
		// showHideImageView3
		showHideImageView3 = (ImageView)getView().findViewById(R.id.showHideImageView3);
		
		// A true flag means the field is currently shown as plain text, so the first tap masks it.
		// The third field's flag is not set here and keeps Java's default false.
		showHide = true;
		showHide2 = true;
		
		showHideImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles between PasswordTransformationMethod (masked) and
				// HideReturnsTransformationMethod (readable) and swaps the icon to match; the
				// other two eye buttons behave the same for their fields.
				if (showHide) {
					showHide = false;
					codeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
					showHideImageView.setImageResource(R.drawable.password_hide);
				}
				else {
					showHide = true;
					codeEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					showHideImageView.setImageResource(R.drawable.password_show);
				}
			}
		});
		showHideImageView2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (showHide2) {
					showHide2 = false;
					nouveauMdpEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
					showHideImageView2.setImageResource(R.drawable.password_hide);
				}
				else {
					showHide2 = true;
					nouveauMdpEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					showHideImageView2.setImageResource(R.drawable.password_show);
				}
			}
		});
		showHideImageView3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (showHide3) {
					showHide3 = false;
					nouveauMdp2EditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
					showHideImageView3.setImageResource(R.drawable.password_hide);
				}
				else {
					showHide3 = true;
					nouveauMdp2EditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					showHideImageView3.setImageResource(R.drawable.password_show);
				}
			}
		});
		// connexionMdpTextView
		TextView connexionMdpTextView = (TextView)getView().findViewById(R.id.connexionMdpTextView);
		connexionMdpTextView.setTypeface(SIFonts.getGeoramaBold(activity));
		connexionMdpTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				passwordAction();
			}
		});
		
		// errorTextView
		errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
		errorTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
		// errorLinearLayout
		errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);
		// generalLayout
		final RelativeLayout generalLayout = (RelativeLayout)getView().findViewById(R.id.generalLayout);
		// Deferred with post so it runs after layout, when getHeight() returns the real height
		// rather than 0. The 58dp banner is pinned one pixel below generalLayout's bottom edge,
		// out of view until showErrorView slides it up.
		generalLayout.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
				params.setMargins(0, generalLayout.getHeight()+1, 0, 0);
				errorLinearLayout.setLayoutParams(params);
			}
		});
	}
	
	/**
	 * Hides the soft keyboard through the window token of each of the three fields, so it closes
	 * whichever field had focus.
	 */
	private void closeKeyboardAction() {
		InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(nouveauMdpEditText.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(nouveauMdp2EditText.getWindowToken(), 0);
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is reported. For example, an empty
	 * code shows the code-required message even if both passwords are empty too. With all three
	 * filled but "abc" against "abd", the mismatch message is shown. Only when every check passes
	 * does a reset request start; it uses the email field, which the caller must set beforehand.
	 */
	private void passwordAction() {

		closeKeyboardAction();

		if (codeEditText.getText().toString().length() == 0) {
			errorTextView.setText(getString(R.string.Le_code_de_reinitialisation_est_obligatoire));
			showErrorView();
		}
		else if (nouveauMdpEditText.getText().toString().length() == 0) {
			errorTextView.setText(getString(R.string.Merci_de_saisir_le_nouveau_mot_de_passe));
			showErrorView();
		}
		else if (nouveauMdp2EditText.getText().toString().length() == 0) {
			errorTextView.setText(getString(R.string.Merci_de_saisir_la_confirmation_du_nouveau_mot_de_passe));
			showErrorView();
		}
		else if (!nouveauMdp2EditText.getText().toString().equals(nouveauMdpEditText.getText().toString())) {
			errorTextView.setText(getString(R.string.Les_deux_nouveaux_mots_de_passe_sont_differents));
			showErrorView();
		}
		else {
			// The loading overlay stays visible across both chained tasks. ResetPassword hides it
			// only on failure, and Connexion hides it when login finishes.
			activity.mainLoadingLayout.setVisibility(View.VISIBLE);
			ResetPassword resetPassword = new ResetPassword();
			resetPassword.mail = email;
			resetPassword.code = codeEditText.getText().toString();
			resetPassword.mdp = nouveauMdpEditText.getText().toString();
			resetPassword.startTask();
		}
	}
	
	public void showErrorView() {
		// If the banner is already visible, this returns at once: a new message replaces the text
		// in place, and no second slide or extra five-second timer starts.
		if (errorLinearLayout.getVisibility() == View.VISIBLE) {
			return;
		}

		errorLinearLayout.setVisibility(View.VISIBLE);

		// A single-value ofFloat animates from the current translationY up by the banner's 58dp
		// height, bringing it into view over the bottom of the screen.
		ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
		animation.setDuration(300);
		animation.start();

		// new Handler() binds to the calling thread's looper, here the main thread. closeErrorView
		// runs five seconds later whether or not the user has already seen the message.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeErrorView();
			}
		}, 5000);
	}

	public void closeErrorView() {
		// Returns early when the banner is already GONE, so the delayed close from showErrorView
		// does nothing if the banner was hidden by then.
		if (errorLinearLayout.getVisibility() == View.GONE) {
			return;
		}

		ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity, 58));
		animation.setDuration(300);
		animation.start();
		// The listener is added just after start(), which is still before the first frame.
		// Visibility becomes GONE only when the slide ends, and showErrorView relies on that to
		// allow the next banner.
		animation.addListener(new Animator.AnimatorListener() {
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
	 * Commits the code and new password in doInBackground; onPostExecute runs on the main thread,
	 * where touching the views is allowed.
	 */
	public class ResetPassword extends SIAsyncTask {
		
		public String mail;
		public String code;
		public String mdp;
		public SIResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = SIWebServices.resetPasswordCommit(activity, mail, code, mdp);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// On success, the new credentials go straight into a login request, so the user is
			// signed in without retyping. The overlay is left on for that second call.
			if (resultFlux != null && !resultFlux.isError()) {
				
				Connexion connexion = new Connexion();
				connexion.mail = mail;
				connexion.password = mdp;
				connexion.startTask();
			}
			else if (resultFlux != null && resultFlux.getCode() > 0) {
				activity.mainLoadingLayout.setVisibility(View.GONE);
				errorTextView.setText(SIUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
				showErrorView();
			}
			else {
				activity.mainLoadingLayout.setVisibility(View.GONE);
				errorTextView.setText(activity.getString(R.string.error_4));
				showErrorView();
			}
		}
	}
	
	/**
	 * Called from Connexion.onPostExecute after the overlay is hidden. On success it stores the
	 * session and navigates away; on failure it reuses the same banner and resource-name rule as
	 * ResetPassword, with error_message as the generic fallback.
	 */
	public void connexionFinished(SIResultFlux resultFlux, String mail) {
		if (resultFlux != null && !resultFlux.isError()) {
			
			/*-- ID --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientId, resultFlux.getData().getString("id"));
			} catch (JSONException e1) {}
			/*-- EMAIL --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientEmail, resultFlux.getData().getString("email"));
			} catch (JSONException e1) {}
			/*-- NOM --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientNom, resultFlux.getData().getString("lastName"));
			} catch (JSONException e1) {}
			/*-- PRENOM --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPrenom, resultFlux.getData().getString("firstName"));
			} catch (JSONException e1) {}
			/*-- ADRESSE --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientAdresse, resultFlux.getData().getString("address"));
			} catch (JSONException e1) {}
			/*-- CODE POSTAL --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientCodePostal, resultFlux.getData().getString("postalCode"));
			} catch (JSONException e1) {}
			/*-- VILLE --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientVille, resultFlux.getData().getString("city"));
			} catch (JSONException e1) {}
			/*-- PAYS --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientPays, resultFlux.getData().getString("Country"));
			} catch (JSONException e1) {}
			/*-- TELEPHONE --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyClientTelephone, resultFlux.getData().getString("phone"));
			} catch (JSONException e1) {}
			/*-- TOKEN --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyToken, resultFlux.getData().getString("token"));
			} catch (JSONException e1) {}
			/*-- REFRESH TOKEN --*/
			try {
				SIAppPreferences.saveVariable(activity, SIConstantes.kKeyRefreshToken, resultFlux.getData().getString("refresh_token"));
			} catch (JSONException e1) {}


			// The menu is reloaded after the preferences are written, so it can reflect the newly
			// stored client data.
			activity.loadMenu();

			// When a photo-validation fragment is waiting, back(false) is called twice to pop two
			// screens before it is told the user is connected. Otherwise a new home fragment is
			// set as the current screen.
			if(validerPhotoFragment != null) {
				activity.back(false);
				activity.back(false);

				validerPhotoFragment.userConnected();
			}
			else {
				SIAccueilFragment accueilFragment = new SIAccueilFragment();
				activity.setFragment(accueilFragment, false);
			}
		}
		else if (resultFlux != null && resultFlux.getCode() > 0) {
			errorTextView.setText(SIUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
			showErrorView();
		}
		else {
			errorTextView.setText(activity.getString(R.string.error_message));
			showErrorView();
		}
	}
	
	/**
	 * Logs in with the email and the just-set password. mailConfirm is never assigned in this
	 * file, so it is passed to userLogin as null.
	 */
	public class Connexion extends SIAsyncTask {
		
		public String mail;
		public String mailConfirm;
		public String password;
		public SIResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = SIWebServices.userLogin(activity, mail, mailConfirm, password);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			
			connexionFinished(resultFlux, mail);
		}
	}
}
