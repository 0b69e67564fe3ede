/*
 * Shows a postal-address form that is prefilled from stored client preferences. It fetches the
 * country list in the background through GetCountries, retrying until the list is non-empty, and
 * the list then feeds a single-choice country dialog. On submit, passwordAction checks the
 * required fields in a fixed order and copies them into the activity's current order before
 * pushing the address-verification screen. Validation messages appear in a banner that slides up
 * from just below the main layout and slides back out after five seconds.
 */
package com.cytabex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import com.cytabex.models.SICountry;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIDonneesPostalesFragment extends Fragment
{
	/**
	 * Set in onAttach and used by every lifecycle method, listener and the background task to
	 * reach the shared order, the loading overlay, analytics and navigation.
	 */
	private SIMainActivity activity;

	public String email;

	/**
	 * Filled by GetCountries and read by the country dialog, where a row's position in this list
	 * is the dialog index stored in selectCountry.
	 */
	private ArrayList<SICountry> arrayOfCountries;
	private EditText nomEditText;
	private EditText prenomEditText;
	private EditText societeEditText;
	private EditText codePostalEditText;
	private EditText villeEditText;
	private EditText paysEditText;
	private EditText adresseEditText;
	private EditText adresseCompEditText;
	/**
	 * Index of the checked row in the country dialog; it starts at 0, so the first country is
	 * checked until the user picks one.
	 */
	public int selectCountry;

	private LinearLayout errorLinearLayout;
	private TextView errorTextView;

	public void onAttach(Context context)
	{
		super.onAttach(context);

		// The host must be an SIMainActivity, or this cast throws ClassCastException.
		activity = (SIMainActivity)context;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_donnees_postales, container, false);
	}

	public void onResume()
	{
		super.onResume();

		// GOOGLE ANALYTICS
		Bundle bundle = new Bundle();
		// Logged on every resume, so returning to this screen from the verification screen counts
		// as another view.
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIDonneesPostalesViewController");
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIDonneesPostalesViewController");
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The list is created before initViews because the country field's click listener reads
		// it, and an empty list makes that tap do nothing until loading succeeds.
		arrayOfCountries = new ArrayList<SICountry>();

		initViews();

		// The overlay stays visible until GetCountries.onPostExecute hides it, after both the
		// successful and the empty outcome.
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);

		// on lance l'action pour récupérer les pays
		new GetCountries().startTask();
	}

	public void initViews()
	{
		// Uses getView(), so it only works after onCreateView has inflated the layout.
		ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.back(true);
			}
		});

		TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(SIFonts.getLatoBold(activity));

		ImageView btnMenuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
		btnMenuImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});

		TextView nomTextView = (TextView)getView().findViewById(R.id.nomTextView);
		nomTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView prenomTextView = (TextView)getView().findViewById(R.id.prenomTextView);
		prenomTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView adresseTextView = (TextView)getView().findViewById(R.id.adresseTextView);
		adresseTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView adresseCompTextView = (TextView)getView().findViewById(R.id.adresseCompTextView);
		adresseCompTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView codePostalTextView = (TextView)getView().findViewById(R.id.codePostalTextView);
		codePostalTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView villeTextView = (TextView)getView().findViewById(R.id.villeTextView);
		villeTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView societeTextView = (TextView)getView().findViewById(R.id.societeTextView);
		societeTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView paysTextView = (TextView)getView().findViewById(R.id.paysTextView);
		paysTextView.setTypeface(SIFonts.getLatoBold(activity));
		TextView content2TextView = (TextView)getView().findViewById(R.id.content2TextView);
		content2TextView.setTypeface(SIFonts.getLatoRegular(activity));

		nomEditText  = (EditText)getView().findViewById(R.id.nomEditText);
		nomEditText.setTypeface(SIFonts.getLatoRegular(activity));
		// Name, first name, address, postal code, city and country are prefilled from preferences;
		// the company and address-complement fields start empty.
		nomEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientNom));
		prenomEditText  = (EditText)getView().findViewById(R.id.prenomEditText);
		prenomEditText.setTypeface(SIFonts.getLatoRegular(activity));
		prenomEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPrenom));
		societeEditText = (EditText)getView().findViewById(R.id.societeEditText);
		societeEditText.setTypeface(SIFonts.getLatoRegular(activity));
		adresseEditText = (EditText)getView().findViewById(R.id.adresseEditText);
		adresseEditText.setTypeface(SIFonts.getLatoRegular(activity));
		adresseCompEditText  = (EditText)getView().findViewById(R.id.adresseCompEditText);
		adresseCompEditText.setTypeface(SIFonts.getLatoRegular(activity));
		adresseEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientAdresse));
		codePostalEditText = (EditText)getView().findViewById(R.id.codePostalEditText);
		codePostalEditText.setTypeface(SIFonts.getLatoRegular(activity));
		codePostalEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientCodePostal));
		villeEditText = (EditText)getView().findViewById(R.id.villeEditText);
		villeEditText.setTypeface(SIFonts.getLatoRegular(activity));
		villeEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientVille));
		paysEditText = (EditText)getView().findViewById(R.id.paysEditText);
		paysEditText.setTypeface(SIFonts.getLatoRegular(activity));
		paysEditText.setText(SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientPays));
		paysEditText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SIAppPreferences preferences = new SIAppPreferences(activity);

				// Nothing is shown while the countries are still loading or after a fetch that
				// yielded none.
				if (arrayOfCountries.size() == 0)
					return;

				// Display a view to let user choose his country
				CharSequence[] countries = new CharSequence[arrayOfCountries.size()];
				int i = 0;
				for (SICountry country : arrayOfCountries)
				{
					countries[i++] = country.getNom();
				}

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				// Not cancelable, so the dialog closes only when the user taps a country, which
				// dismisses it in the item listener.
				dialogBuilder.setCancelable(false);
				dialogBuilder.setSingleChoiceItems(countries, selectCountry, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						SICountry country = arrayOfCountries.get(which);
						paysEditText.setText(country.getNom());
						// Remembered so the same row is checked the next time the dialog opens.
						selectCountry = which;
						dialog.dismiss();
					}
				});

				// create alert dialog
				AlertDialog chooseCountryAlertDialog = dialogBuilder.create();
				chooseCountryAlertDialog.show();
			}
		});

		TextView connexionMdpTextView = (TextView)getView().findViewById(R.id.connexionMdpTextView);
		connexionMdpTextView.setTypeface(SIFonts.getLatoRegular(activity));
		connexionMdpTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				passwordAction();
			}
		});

		errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
		errorTextView.setTypeface(SIFonts.getLatoRegular(activity));
		errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);
		final RelativeLayout generalLayout = (RelativeLayout)getView().findViewById(R.id.generalLayout);
		// Posted so it runs after layout, when generalLayout has a real height; for a 600px-tall
		// layout the banner's top margin becomes 601px, placing it just below the visible area.
		generalLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 58));
				layoutParams.setMargins(0, generalLayout.getHeight()+1, 0, 0);
				errorLinearLayout.setLayoutParams(layoutParams);
			}
		});
	}

	/**
	 * Hides the soft keyboard for each of the eight fields, since any one of them may hold focus.
	 */
	private void closeKeyboardAction()
	{
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(adresseEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(codePostalEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(paysEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(prenomEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(adresseCompEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(societeEditText.getWindowToken(), 0);
	}

	public void onDestroy()
	{
		super.onDestroy();

		closeKeyboardAction();
	}

	private void passwordAction()
	{
		closeKeyboardAction();

		// Checks run in order (name, address, no '@' in address, postal code, city, country), and
		// only the first failure is reported. First name, company and address complement are
		// optional.
		if (nomEditText.getText().toString().length() == 0)
		{
			errorTextView.setText(getString(R.string.Le_nom_est_obligatoire));
			showErrorView();
			return;
		}

		if (adresseEditText.getText().toString().length() == 0)
		{
			errorTextView.setText(getString(R.string.L_adresse_est_obligatoire));
			showErrorView();
			return;
		}

		// Rejects an address containing '@' so that an email address typed into the address field
		// is not accepted.
		if (adresseEditText.getText().toString().contains("@"))
		{
			errorTextView.setText(getString(R.string.error_saisie_adresse));
			showErrorView();
			return;
		}

		if (codePostalEditText.getText().toString().length() == 0)
		{
			errorTextView.setText(getString(R.string.Le_code_postal_est_obligatoire));
			showErrorView();
			return;
		}

		if (villeEditText.getText().toString().length() == 0)
		{
			errorTextView.setText(getString(R.string.La_ville_est_obligatoire));
			showErrorView();
			return;
		}

		if (paysEditText.getText().toString().length() == 0)
		{
			errorTextView.setText(getString(R.string.Le_pays_est_obligatoire));
			showErrorView();
			return;
		}

		activity.currentCommande.setNom(nomEditText.getText().toString());

		// A company is appended to the first name on a new line, so "Jean" with company "Atelier"
		// is stored as "Jean\nAtelier".
		if (societeEditText.getText().toString().length() > 0)
		{
			String prenom = prenomEditText.getText().toString();
			prenom += "\n";
			prenom += societeEditText.getText().toString();
			activity.currentCommande.setPrenom(prenom);
		}
		else
		{
			activity.currentCommande.setPrenom(prenomEditText.getText().toString());
		}

		// The address complement is joined to the address the same way, separated by a newline.
		if (adresseCompEditText.getText().toString().length() > 0)
		{
			String adresse = adresseEditText.getText().toString();
			adresse += "\n";
			adresse += adresseCompEditText.getText().toString();
			activity.currentCommande.setAdresse(adresse);
		}
		else
		{
			activity.currentCommande.setAdresse(adresseEditText.getText().toString());
		}

		activity.currentCommande.setCodePostal(codePostalEditText.getText().toString());
		activity.currentCommande.setVille(villeEditText.getText().toString());
		activity.currentCommande.setPays(paysEditText.getText().toString());

		// on affiche l'écran de vérification de l'adresse
		SIDonnesPostalesVerifFragment fragment = new SIDonnesPostalesVerifFragment();
		activity.pushFragment(fragment, true);
	}

	public void showErrorView()
	{
		// The callers set the message before this guard, so a second error while the banner is up
		// replaces its text without restarting the animation or adding another timer.
		if (errorLinearLayout.getVisibility() == View.VISIBLE)
			return;

		errorLinearLayout.setVisibility(View.VISIBLE);
		// A single target value animates from the current translationY, so the banner rises 58dp
		// from its position below generalLayout.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SIUtils.getValueInDP(activity, 58));
		objectAnimator.setDuration(300);
		objectAnimator.start();

		// on démarre le timer de 5 secondes
		Handler handler = new Handler();
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				closeErrorView();
			}
		};
		// Hides the banner after five seconds; closeErrorView returns early if it is already gone.
		handler.postDelayed(runnable, 5000);
	}

	public void closeErrorView()
	{
		if (errorLinearLayout.getVisibility() == View.GONE)
			return;

		// After showErrorView the translation is -58dp, so this moves the banner from -58dp to
		// +58dp, 116dp down, and the next show animates back up from +58dp.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SIUtils.getValueInDP(activity, 58));
		objectAnimator.setDuration(300);
		objectAnimator.start();
		// Added after start() but still notified, because the 300ms animation ends on a later
		// frame of the main thread.
		objectAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				// Marking the banner GONE only at the end lets showErrorView's visibility guard
				// allow the next error to slide in.
				errorLinearLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});
	}


	/**************************** WEBSERVICE *******************************/

	// Récupération des pays
	public class GetCountries extends SIAsyncTask
	{
		public SIResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... p)
		{
			// A null result or null data leaves the list unchanged, which leads onPostExecute to
			// schedule a retry.
			resultFlux = SIWebServices.getCountries(activity);

			// on valide si pas d'erreur
			if (resultFlux != null && resultFlux.getData() != null)
			{
				// on récupère les 2 tableaux pays
				JSONArray topCountrys = null;
				try
				{
					topCountrys = resultFlux.getData().getJSONArray("CountriesPrimary");
				}
				catch (JSONException e)
				{

				}
				JSONArray countrys = null;
				try
				{
					countrys = resultFlux.getData().getJSONArray("Countries");
				}
				catch (JSONException e)
				{

				}

				// Primary countries come first, are all marked premium, and are kept only when
				// send_authorized is true.
				if (topCountrys != null)
				{
					for (int index=0; index<topCountrys.length(); index++)
					{
						JSONObject jsonCountry = null;
						try
						{
							jsonCountry = (JSONObject)topCountrys.get(index);
						}
						catch (JSONException e)
						{

						}
						if (jsonCountry != null)
						{
							SICountry country = new SICountry();

							try
							{
								country.setNom(jsonCountry.getString("country_name"));
							}
							catch (JSONException e)
							{

							}

							try
							{
								country.setCode(jsonCountry.getString("country_code"));
							}
							catch (JSONException e)
							{

							}

							try
							{
								country.setSendByPost(jsonCountry.getBoolean("send_authorized"));
							}
							catch (JSONException e)
							{

							}

							country.setPremium(true);

							if (country.isSendByPost())
								arrayOfCountries.add(country);
						}
					}
				}

				if (countrys != null)
				{
					for (int index=0; index<countrys.length(); index++)
					{
						JSONObject jsonCountry = null;
						try
						{
							jsonCountry = (JSONObject)countrys.get(index);
						}
						catch (JSONException e)
						{

						}

						if (jsonCountry != null)
						{
							SICountry country = new SICountry();

							try
							{
								country.setNom(jsonCountry.getString("country_name"));
							}
							catch (JSONException e)
							{

							}

							try
							{
								country.setCode(jsonCountry.getString("country_code"));
							}
							catch (JSONException e)
							{

							}

							try
							{
								country.setSendByPost(jsonCountry.getBoolean("send_authorized"));
							}
							catch (JSONException e)
							{

							}

							country.setPremium(false);

							// on cherche à afficher le pays de la livraison en premier
							if (country.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays)))
							{
								country.setPremium(true);
								if (country.isSendByPost())
									arrayOfCountries.add(0, country);
							}
							else
							{
								if (country.isSendByPost())
									arrayOfCountries.add(country);
							}
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The overlay is hidden whether or not any country was loaded.
			activity.mainLoadingLayout.setVisibility(View.GONE);

			// aucun pays récupéré : on relance la requête dans 2 secondes, si l'écran est toujours là
			if (arrayOfCountries.size() == 0)
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						if (getView() != null)
							new GetCountries().startTask();
					}
				}, 2000);
		}
	}
}
