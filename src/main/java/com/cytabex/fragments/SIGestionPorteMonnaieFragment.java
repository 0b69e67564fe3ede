/*
 * Shows a wallet screen: it fetches the wallet from a web service in a background task, then shows
 * the balance and the email addresses of users attached to the wallet, with controls to add or
 * remove a user and to open a purchase screen. initViews wires the views and starts
 * GetPorteMonnaie, whose onPostExecute fills porteMonnaie, currency, arrayOfEmail, arrayOfPacks
 * and priceIdWallet before loadDataScroll rebuilds the list. AddUserPorteMonnaie and
 * DeleteUserPorteMonnaie change arrayOfEmail only when the response holds success true, and
 * rebuild the list either way. Input errors appear in a banner that slides in and closes itself
 * five seconds later.
 */
package com.cytabex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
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

public class SIGestionPorteMonnaieFragment extends Fragment{
	

	/**
	 * Set in onAttach by casting the context, so a host that is not SIMainActivity throws
	 * ClassCastException; used for fonts, dialogs, the drawer, the shared loading layout and
	 * fragment navigation.
	 */
	private SIMainActivity activity;

	private ScrollView mainScrollView;
	private String currency;
	
    private TextView soldeTextView, errorTextView;
	private LinearLayout errorLinearLayout, usersLinearLayout;
    /**
     * Start empty (an empty array and 0) and are replaced only by a parsed wallet_price, so a tap
     * on the purchase button before the response arrives passes these defaults on.
     */
    private JSONArray arrayOfPacks;
    private ArrayList<String> arrayOfEmail;
    /**
     * Balance shown in soldeTextView; set to 0 on a 404 response, otherwise read from
     * amount_in_local_currency.
     */
    private double porteMonnaie;
    private int priceIdWallet;
    private TextView message3TextView;
	    
    private WebView waitWebView;
    
    public boolean isBack;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for the fragment's whole life; every later method dereferences it without a null
		// check.
		activity = (SIMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_gestion_porte_monnaie, container, false);
	    return rootView;
	  }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews calls getView(), which only returns the view created in onCreateView, so it
		// must run after that callback.
		initViews();
	}
	
	@Override
    public void onResume() {
		super.onResume();

		Bundle params = new Bundle();
		params.putString("screen_name", "SIGestionPorteMonnaieViewController");
		params.putString("screen_class", "SIGestionPorteMonnaieViewController");
		// Logged on every resume, so each return to this screen counts as a new screen_view.
		activity.mFirebaseAnalytics.logEvent("screen_view", params);

	}
	
	public void initViews(){
		
	    arrayOfEmail = new ArrayList<String>();
	    arrayOfPacks = new JSONArray();

	    TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
	    titreTextView.setTypeface(SIFonts.getLatoRegular(activity));
   	 
    	ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
    	btnMenuImageView.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			activity.drawerLayout.openDrawer(activity.menuLayout);
    		}
    	});
	    
    	errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
    	errorTextView.setTypeface(SIFonts.getLatoRegular(activity));
		errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
		final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
		// Posted so the code runs after layout; before that getHeight() returns 0 and the banner
		// would sit at the top.
		generalLayout.post(new Runnable() {
		    public void run() {
		    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,SIUtils.getValueInDP(activity,58));
		    	// The top margin of the parent's height plus one pixel places the 58dp banner just
		    	// past the bottom edge; showErrorView then lifts it by 58dp.
		    	params.setMargins(0, generalLayout.getHeight()+1, 0, 0);
		    	errorLinearLayout.setLayoutParams(params);
		    }
		});
		
    	TextView message1TextView = (TextView) getView().findViewById(R.id.message1TextView);
    	message1TextView.setTypeface(SIFonts.getLatoRegular(activity));
    	
    	mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);
    	
    	TextView message2TextView = (TextView) getView().findViewById(R.id.message2TextView);
    	message2TextView.setTypeface(SIFonts.getLatoRegular(activity));
    	
    	soldeTextView = (TextView) getView().findViewById(R.id.soldeTextView);
    	soldeTextView.setTypeface(SIFonts.getLatoBold(activity));
    	
    	TextView chooseAmountTextView = (TextView) getView().findViewById(R.id.choisirMontantButtonTextView);
    	chooseAmountTextView.setTypeface(SIFonts.getLatoRegular(activity));
    	chooseAmountTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SIAchatPorteMonnaieFragment fragment= new SIAchatPorteMonnaieFragment();
				// The pack list and price id from the last wallet response are handed over by
				// direct field assignment before the purchase fragment is pushed.
				fragment.arrayOfPacks = arrayOfPacks;
				fragment.priceIdWallet = priceIdWallet;
				activity.pushFragment(fragment, true);
			}
		});
    	
    	message3TextView = (TextView) getView().findViewById(R.id.message3TextView);
    	message3TextView.setTypeface(SIFonts.getLatoRegular(activity));
    	
    	usersLinearLayout = (LinearLayout) getView().findViewById(R.id.usersLinearLayout);
    	

    	TextView addUserTextView = (TextView) getView().findViewById(R.id.addUserButtonTextView);
    	addUserTextView.setTypeface(SIFonts.getLatoRegular(activity));
    	addUserTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText edittext= new EditText(activity);
				edittext.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

				AlertDialog dialog = new AlertDialog.Builder(activity)
				.setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	String emailString = edittext.getText().toString();
				        	// Called when the user presses the positive button; the negative
				        	// button only closes the dialog.
				        	addUser(emailString);
				        }
				})
				.setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        }
				}).setMessage(getString(R.string.gestion_porte_monnaie_text5)).create();
				dialog.setView(edittext);
				dialog.show();
			}
		});

    	arrayOfEmail = new ArrayList<String>();
    	
		// The page is built by string concatenation and holds a centred waiting image above a
		// localized waiting message.
		String html = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
		html = html + "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
		html = html + "<center>"+getString(R.string.Patientez_nous_travaillons_pour_vous)+"</center>";
		html = html + "</body></html>";
		waitWebView = (WebView) getView().findViewById(R.id.waitWebView); 
	    // The asset base URL lets the relative src waiting.gif load from the app's assets folder.
	    waitWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	    waitWebView.setFocusable(false);
	    waitWebView.setHorizontalScrollBarEnabled(false);
	    waitWebView.getSettings().setSupportZoom(false);
	    waitWebView.getSettings().setBuiltInZoomControls(false);
		WebSettings webSettings = waitWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		waitWebView.setVisibility(View.VISIBLE);
		
		// The balance and user list stay empty until this task's onPostExecute calls
		// loadDataScroll.
		new GetPorteMonnaie().startTask();
	}
	
	/**
	 * Rebuilds the user list from arrayOfEmail: it removes every row, adds a 1dp grey separator,
	 * then inflates one row per address, each with a delete button behind a yes/no confirmation.
	 */
	public void loadDataScroll(){
		// l'ecran a ete quitte pendant la requete
		if (getView() == null) return;
		
		usersLinearLayout.removeAllViews();

	    View separator = new View(activity);
	    separator.setLayoutParams(new LinearLayout.LayoutParams(
       		 ViewGroup.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 1)));
	    separator.setBackgroundColor(Color.rgb(204, 204, 204));
	    usersLinearLayout.addView(separator);
			
		mainScrollView.setVisibility(View.VISIBLE);
		
		// A double prints with its decimal part, so a balance of 12 shows as 12.0 followed by the
		// currency symbol.
		soldeTextView.setText(porteMonnaie+" "+currency);
		
		// With at least one user the list is shown and message3 uses text3; with none it uses
		// text2.
		if (arrayOfEmail.size() > 0) {
			usersLinearLayout.setVisibility(View.VISIBLE);
			message3TextView.setText(getString(R.string.gestion_porte_monnaie_text3));
		}
		else
		{
			message3TextView.setText(getString(R.string.gestion_porte_monnaie_text2));
		}
		
		// Declared final so the delete listener and its dialog can capture the address of this
		// row.
		for (final String mail : arrayOfEmail) {
			LinearLayout userLayout = (LinearLayout) activity.mInflater.inflate(R.layout.row_user, usersLinearLayout, false);
			
			TextView mailTextView = (TextView) userLayout.findViewById(R.id.mailUserTextView);
			mailTextView.setTypeface(SIFonts.getLatoRegular(activity));
			mailTextView.setText(mail);
			
			ImageView deleteImageView = (ImageView) userLayout.findViewById(R.id.deleteImageView);
			deleteImageView.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(activity)
		            .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		            			// Fires only on the OUI button; the list changes only after the
		            			// server confirms.
		            			deleteUser(mail);
		                    }
		            })
		            .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		            }).setMessage(String.format(getString(R.string.gestion_porte_monnaie_text4), mail)).create().show();
				}
			});
			
			usersLinearLayout.addView(userLayout);
		}
	}
	

	/**
	 * Shows the shared loading layout, which DeleteUserPorteMonnaie hides again when it finishes.
	 */
	public void deleteUser(String email){
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		
		DeleteUserPorteMonnaie deleteUserPorteMonnaie = new DeleteUserPorteMonnaie();
		deleteUserPorteMonnaie.email = email;
		deleteUserPorteMonnaie.startTask();
	}
	
	/**
	 * An empty string always gives the required-address error. When the stored country preference
	 * is RU, any non-empty text is sent without the email pattern check; otherwise the text must
	 * match EMAIL_ADDRESS.
	 */
	public void addUser(String email){
		if (email.length() == 0) {
			errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
			showErrorView();
		} else if ((SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays) != null && SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays).equals("RU")) || android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			activity.mainLoadingLayout.setVisibility(View.VISIBLE);
			
			AddUserPorteMonnaie addUserPorteMonnaie = new AddUserPorteMonnaie();
			addUserPorteMonnaie.email = email;
			addUserPorteMonnaie.startTask();
		} else {
			errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
			showErrorView();
		}
	}
	
	/**
	 * Slides the banner in over 300ms and schedules closeErrorView after 5000ms. A second error
	 * while the banner is visible returns early, so the first timer still closes it: shown at 0s,
	 * error again at 2s, closed at about 5s with the new text.
	 */
	public void showErrorView(){
		if(errorLinearLayout.getVisibility() == View.VISIBLE){
			return;
		}
		
		errorLinearLayout.setVisibility(View.VISIBLE);

		// With one value, ofFloat animates from the current translation to -58dp, so the end
		// position does not depend on where a previous close left the banner.
		ObjectAnimator animation = ObjectAnimator.ofFloat(
				errorLinearLayout, 
				"translationY", 
				-SIUtils.getValueInDP(activity, 58));
	    animation.setDuration(300);
	   animation.start();
	   
		// The Handler is created on the UI thread, so the close runs there too.
		new Handler().postDelayed(new Runnable() { 
	        @Override
	        public void run() {
	        	closeErrorView();
	        }
	    }, 5000);
	}
	
	/**
	 * Animates the banner to +58dp, then sets it to GONE when the animation ends; the next show
	 * animates from +58dp back to -58dp.
	 */
	public void closeErrorView(){
		if(errorLinearLayout.getVisibility() == View.GONE){
			return;
		}
		
		ObjectAnimator animation = ObjectAnimator.ofFloat(
				errorLinearLayout, 
				"translationY", 
				SIUtils.getValueInDP(activity, 58));
	    animation.setDuration(300);
	    animation.start();
	    // The listener is added after start(), which still works because onAnimationEnd only fires
	    // after the 300ms run.
	    animation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				errorLinearLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
	}
	
	/**
	 * The network call runs in doInBackground; all parsing and view updates run in onPostExecute.
	 */
	public class GetPorteMonnaie extends SIAsyncTask {

		public SIResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = SIWebServices.getWallet(activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Both loading indicators are hidden before the result is checked, so they also
			// disappear when resultFlux is null; in that case loadDataScroll is not called and the
			// list is not built.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			waitWebView.setVisibility(View.GONE);
			
			if (resultFlux != null) {
				// A 404 is treated as having no wallet: a zero balance and an empty user list.
				if (resultFlux.getResponseCode() == 404) {
					porteMonnaie = 0;
					arrayOfEmail = new ArrayList<String>();
				} else {
					// Each key is read in its own try block, so a missing key leaves only its own
					// value unchanged. For example, without wallet_price the balance and users
					// still show.
					JSONArray users = null;
					JSONObject wallet = null;
					JSONObject walletPrice = null;
					if (resultFlux.getData() != null) {
						try {
							wallet = resultFlux.getData().getJSONObject("wallet");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if (wallet != null) {
							try {
								users = wallet.getJSONArray("users");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						if (wallet != null) {
							try {
								porteMonnaie = wallet.getDouble("amount_in_local_currency");
								currency = wallet.getString("local_currency_symbol");
							} catch (JSONException e) {
							}
						}
						
						if (users != null) {
							for (int i=0; i<users.length(); i++) {
								JSONObject user = null;
								try {
									user = (JSONObject) users.get(i); 
								} catch (JSONException e) {
								}
								
								if (user != null) {
									try {
										// Addresses are added to the list that initViews created;
										// a user entry without an email key is skipped.
										arrayOfEmail.add(user.getString("email"));
									} catch (JSONException e) {
									}
								}
							}
						}
						
						try {
							walletPrice = resultFlux.getData().getJSONObject("wallet_price");
						} catch (JSONException e) {
						}
						if (walletPrice != null) {
							try {
								// optional_offers and id are read separately, so either one can be
								// missing on its own.
								arrayOfPacks = walletPrice.getJSONArray("optional_offers");
							} catch (JSONException e) {
							}
							
							try {
								priceIdWallet = walletPrice.getInt("id");
							} catch (JSONException e) {
							}	
						}
					}
				}
				// Runs for both the 404 and the parsed case, so the screen is always rebuilt once
				// a response exists.
				loadDataScroll();
			}
		}
	}
	
	/**
	 * Sends one address to the server and adds it locally only when the JSON holds success true. A
	 * missing key, a null response or no data leaves the list unchanged, but it is still rebuilt.
	 */
	public class AddUserPorteMonnaie extends SIAsyncTask {

		public SIResultFlux resultFlux;
		public String email;
		
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = SIWebServices.addUserPorteMonnaie(activity, email);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if (resultFlux != null) {
				if (resultFlux.getData() != null) {
					boolean success = false;
					try {
						success = resultFlux.getData().getBoolean("success");
					} catch (JSONException e) {
					}
					
					if (success) {
						// No duplicate check: an address the server accepts twice appears in two
						// rows.
						arrayOfEmail.add(email);
					}
				}
			}
			
			// Hidden as INVISIBLE here, while GetPorteMonnaie uses GONE.
			activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
			loadDataScroll();
		}
	}
	
	/**
	 * Mirrors AddUserPorteMonnaie but removes the address on success.
	 */
	public class DeleteUserPorteMonnaie extends SIAsyncTask {

		public SIResultFlux resultFlux;
		public String email;
		
		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = SIWebServices.deleteUserPorteMonnaie(activity, email);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if (resultFlux != null) {
				if (resultFlux.getData() != null) {
					boolean success = false;
					try {
						success = resultFlux.getData().getBoolean("success");
					} catch (JSONException e) {
					}
					
					if (success) {
						// ArrayList.remove(Object) removes only the first equal string, so of two
						// identical addresses one row remains.
						arrayOfEmail.remove(email);
					}
				}
			}
			
			activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
			loadDataScroll();
		}
	}
}
