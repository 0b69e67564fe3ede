/*
 * Shows the destination-country picker. A fetch task reads the country payload, fills one shared
 * list with premium and regular countries, then draws them as two-per-row flag cells in a premium
 * section and a regular section. initView has to run once the view exists, because it looks up
 * every widget, resets the list and starts the task; onPostExecute later relies on those widget
 * fields. The task also copies any A/B-test code and id from the payload onto the activity's
 * current order. Each cell's click handler reads that code back to choose which screen to push
 * next, and the same list object is handed on to the search and types screens.
 */
package com.cytabex.fragments.countries;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.typescommandes.SIPageABTestingFragment;
import com.cytabex.fragments.typescommandes.SITypesFragment;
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

/**
 * Requires its host to be SIMainActivity, which supplies analytics, navigation through
 * pushFragment and back, and the currentCommande order this picker writes to.
 */
public class SICountriesFragment extends Fragment
{
	private SIMainActivity activity;
	/**
	 * Filled by the fetch task: premium entries first in payload order, the user's own country
	 * moved to index 0, then the regular ones. Each initView replaces it with a new empty list.
	 */
	private ArrayList<SICountry> arrayOfCountries;
    private LinearLayout premiumLayout, searchLayout, countriesLayout;
	private TextView paysTextView, pays2TextView;
	private WebView waitWebView;
	/**
	 * True while the help bottom sheet is showing, so repeated taps on the info button don't open
	 * a second sheet. The sheet's close callback clears it.
	 */
	private boolean infoOpen;

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any other activity,
		// and every later callback, including the task's, uses this field.
		activity = (SIMainActivity)context;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_countries, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
     
        // initView calls getView(), so it can only run here or later, after onCreateView has
        // returned the inflated layout.
        initView();
    }
    
    public void onResume()
    {
    	 super.onResume();

		 // Runs on every resume, so coming back to this screen from the back stack logs another
		 // screen view, not only the first display.
		 Bundle bundle = new Bundle();
		 bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Countries");
		 bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SICountriesViewController");
		 activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
    
    public void initView()
    {
    	this.paysTextView = (TextView)getView().findViewById(R.id.paysTextView);
    	this.paysTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
    	this.pays2TextView = (TextView)getView().findViewById(R.id.pays2TextView);
    	this.pays2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));
    	TextView otherTextView = (TextView)getView().findViewById(R.id.otherTextView);
    	otherTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
    	
    	this.premiumLayout = (LinearLayout)getView().findViewById(R.id.premiumLayout);
    	this.searchLayout = (LinearLayout)getView().findViewById(R.id.searchLayout);
    	ImageView btnInfoImageView = (ImageView)getView().findViewById(R.id.btnInfoImageView);
    	btnInfoImageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (infoOpen)
					return;
				
				infoOpen = true;
				SICountryTypeHelpBottomSheetFragment sheetFragment = new SICountryTypeHelpBottomSheetFragment();
				sheetFragment.show(activity.getSupportFragmentManager(), sheetFragment.getTag());
				
				// The listener is attached after show(); it only has to be in place before the
				// sheet closes, which is when closeBottomSheet resets infoOpen.
				sheetFragment.setCountryTypeHelpBottomSheetFragmentListener(new SICountryTypeHelpBottomSheetFragment.SICountryTypeHelpBottomSheetFragmentListener()
				{
					@Override
					public void closeBottomSheet(SICountryTypeHelpBottomSheetFragment countryTypeBottomSheet)
					{
						infoOpen = false;
					}
				});
			}
		});
    	
    	this.searchLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SISearchCountriesFragment searchCountriesFragment = new SISearchCountriesFragment();
				// Hands over the same list instance, not a copy, so the search screen shares
				// whatever the task has put into it.
				searchCountriesFragment.arrayOfCountries = arrayOfCountries;
				activity.pushFragment(searchCountriesFragment, false);
			}
		});
    	
    	((ImageView)getView().findViewById(R.id.backImageView)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.back(true);
			}
		});
    	
    	RelativeLayout progressBarLayout = (RelativeLayout)getView().findViewById(R.id.progressContentLayout);
    	// The bar is one sixth of the screen width minus getValueInDP(activity, 40), and
    	// getValueInDP(activity, 2) tall. For example, with a width of 1080 and 110 returned for
    	// 40, integer division gives (1080 - 110) / 6 = 161.
    	progressBarLayout.setLayoutParams(new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40))/6, SIUtils.getValueInDP(activity, 2)));
    	
    	this.countriesLayout = (LinearLayout)getView().findViewById(R.id.countriesLayout);

    	this.waitWebView = (WebView)getView().findViewById(R.id.waitWebView);
    	// Shows a centred waiting image. The asset base URL is what lets the relative src and the
    	// font url resolve against the app's assets.
    	waitWebView.loadDataWithBaseURL("file:///android_asset/", "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center><img height=\"100px\" src=\"waiting.gif\" /></center></body></html>", "text/html", "UTF-8", null); 
    	waitWebView.setFocusable(false);
    	waitWebView.setHorizontalScrollBarEnabled(false);
    	waitWebView.getSettings().setSupportZoom(false);
    	waitWebView.getSettings().setBuiltInZoomControls(false);
    	waitWebView.getSettings().setJavaScriptEnabled(true);
    	waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	// Stays visible until onPostExecute hides it and reveals the headings and search row.
    	waitWebView.setVisibility(View.VISIBLE);
    	
    	// Must be created before the task starts, because doInBackground adds straight into this
    	// field. A fresh list also drops anything left from an earlier view.
    	this.arrayOfCountries = new ArrayList<SICountry>();
    	
    	GetCountries task = new GetCountries();
    	task.startTask();
    }
    
    /**
     * Appends one country built from the given values at the end of the list. Unlike the parsed
     * entries, it also sets the id, and it skips the move to the front that the fetch applies to
     * the user's own country.
     */
    public void addCountryBouchon(String nom, String code, int id, boolean isPremium)
    {
    	SICountry country = new SICountry();
    	country.setNom(nom);
    	country.setCode(code);
    	country.setIdCountry(id);
    	country.setPremium(isPremium);
    	
    	this.arrayOfCountries.add(country);
    }
    
    /**
     * Fetches the countries and A/B-test data in doInBackground and draws the rows in
     * onPostExecute. It writes into the fragment's arrayOfCountries and the activity's
     * currentCommande rather than returning a value.
     */
    public class GetCountries extends SIAsyncTask
	{
	    /**
	     * Kept so onPostExecute can decide whether to show the error dialog; null when the web
	     * service call gave nothing back.
	     */
	    public SIResultFlux resultFlux;
	    
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	    	this.resultFlux = SIWebServices.getCountries(activity);
	    	
	    	// With no result or no data the list stays empty, and onPostExecute then draws only
	    	// the headings and the spacer.
	    	if (this.resultFlux != null && this.resultFlux.getData() != null)
	    	{
	    		// Each part of the payload is read in its own try block. A missing ABTesting,
	    		// CountriesPrimary or Countries key only skips that part, and the rest still
	    		// loads.
	    		JSONObject abTestingObj = null;
	    		try
	    		{
	    			abTestingObj = this.resultFlux.getData().getJSONObject("ABTesting");
	    		}
	    		catch (JSONException e) {}
	    		
	    		if (abTestingObj != null)
	    		{
					String codeAB = null;
		    		try 
			    	{
						// Reads ABTesting.ab_testing.code. A missing inner object or code leaves
						// codeAB null, and nothing is written to the order.
						codeAB = abTestingObj.getJSONObject("ab_testing").getString("code");
					}
			    	catch (JSONException e) {}
		    		
		    		if(codeAB != null)
		    		{
			    		// Only written when the activity has a current order; the click handlers
			    		// later read the code back from there to pick the next screen.
			    		if(activity.currentCommande != null)
		    				activity.currentCommande.setCodeAB(codeAB);
		    		}
			    	
			    	// 0 doubles as absent. A missing or non-numeric id, or any id of 0 or less,
			    	// leaves the order's value untouched.
			    	int idAB = 0;
		    		try
			    	{
		    			idAB = abTestingObj.getInt("id");
					}
			    	catch (JSONException e) {}
			    	
			    	if(idAB > 0)
			    	{
			    		if(activity.currentCommande != null)
		    				activity.currentCommande.setDeviceIDAB(idAB);
			    	}
	    		}
		    	
		    	JSONArray arrayPrimaryCountries = null;
		    	try
		    	{
	    			arrayPrimaryCountries = this.resultFlux.getData().getJSONArray("CountriesPrimary");
	    		}
	    		catch (JSONException e) {}
		    	
		    	// Set when the user's country is among the premium entries, so the regular pass
		    	// below doesn't promote it a second time.
		    	boolean codeUserExistInPremiumList = false;
		    	if(arrayPrimaryCountries != null)
		    	{
			    	for (int i = 0; i < arrayPrimaryCountries.length(); i++)
			    	{
			    		JSONObject countryObj = null;
			    		try
			    		{
		    				// An entry that get cannot return is skipped, and the loop carries on
		    				// with the next index.
		    				countryObj = (JSONObject) arrayPrimaryCountries.get(i);
		    			}
			    		catch (JSONException e){}
		    			if (countryObj == null)
		    				continue;
		    			
		    			SICountry country = new SICountry();
		    			
		    			try 
		    			{
							country.setNom(countryObj.getString("country_name"));
		    			}
						catch (JSONException e) {}
		    			
		    			try 
		    			{
							country.setCode(countryObj.getString("country_code"));
		    			}
						catch (JSONException e) {}
		    			
		    			country.setPremium(true);
		    			
		    			// The user's country, stored under SIConstantes.kKeyPays, goes to index 0
		    			// so it fills the first premium cell. For example, entries FR, ES, IT with
		    			// ES stored give ES, FR, IT.
		    			if(country.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays)))
		    			{
		    				codeUserExistInPremiumList = true;
		    				arrayOfCountries.add(0, country);
		    			}
		    			else
		    			{
		    				arrayOfCountries.add(country);
		    			}
			    	}
		    	}
		    	
		    	JSONArray arrayCountries = null;
		    	try
		    	{
		    		arrayCountries = this.resultFlux.getData().getJSONArray("Countries");
		    	}
	    		catch (JSONException e) {}
	    		
	    		if(arrayCountries != null)
		    	{
	    			for (int i = 0; i < arrayCountries.length(); i++)
	    			{
	    				JSONObject countryObj = null;
	    				try
			    		{
	    					countryObj = (JSONObject) arrayCountries.get(i);
			    		}
			    		catch (JSONException e){}
	    				if (countryObj == null)
		    				continue;
	    				
		    			SICountry country = new SICountry();
		    			
		    			try
		    			{
		    				country.setNom(countryObj.getString("country_name"));
		    			}
		    			catch (JSONException e) {}
		    			
		    			try 
		    			{
		    				country.setCode(countryObj.getString("country_code"));
		    			}
		    			catch (JSONException e) {}

		    			// Regular entries start as non-premium; only the match below is promoted.
		    			country.setPremium(false);
		    			
		    			// The user's own country goes first as premium and also stays in the normal list
		    			if(country.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays)) && !codeUserExistInPremiumList)
		    			{
		    				// Promotion only happens when the premium list did not hold the user's
		    				// code, so the user's country heads the premium rows in either case.
		    				country.setPremium(true);
		    				arrayOfCountries.add(0, country);
		    				
		    				// A second object is needed because the grouping in onPostExecute
		    				// sorts by isPremium: adding the promoted object twice would place it
		    				// in premium rows both times. country2 never has setPremium called, so
		    				// its flag is whatever SICountry starts with.
		    				SICountry country2 = new SICountry();
			    			
			    			try
			    			{
			    				country2.setNom(countryObj.getString("country_name"));
			    			}
			    			catch (JSONException e) {}
			    			
			    			try 
			    			{
			    				country2.setCode(countryObj.getString("country_code"));
			    			}
			    			catch (JSONException e) {}
			    			
		    				arrayOfCountries.add(country2);
		    			}
		    			else
		    			{
		    				arrayOfCountries.add(country);
		    			}
		    		}
	    		}
	    	}
	    	
	    	return null;
	    }
	    
	    @Override 
	    protected void onPostExecute(Void result) 
	    {	    	
	        // If fragment is destroyed while task is running
	        if (getView() == null)
	            return; 
	    	
	    	// The headings and search row are revealed even after an error or with an empty list,
	    	// and the waiting animation is removed in every case.
	    	waitWebView.setVisibility(View.GONE);
	    	paysTextView.setVisibility(View.VISIBLE);
	    	pays2TextView.setVisibility(View.VISIBLE);
	    	searchLayout.setVisibility(View.VISIBLE);

	    	if (this.resultFlux != null && this.resultFlux.isError())
	    	{
	    		// An error still falls through to draw whatever countries were parsed. The dialog
	    		// only opens for a non-null result that reports an error.
	    		new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, null).show();
	    	}

	    	// Group the countries into rows of two
	    	int premiumCount = 0;
	    	int noPremiumCount = 0;
	    	ArrayList<ArrayList<SICountry>> arrayOfPremiumCountries = new ArrayList<ArrayList<SICountry>>();
	    	ArrayList<ArrayList<SICountry>> arrayOfNoPremiumCountries = new ArrayList<ArrayList<SICountry>>();
	    	// Each counter holds how many cells of its current row are filled. 0 occurs only at
	    	// the start, and 2 means the row is full, so the next country opens a new row and the
	    	// counter becomes 1. Tracing premium countries A to E: A opens row 1 (1), B joins (2),
	    	// C opens row 2 (1), D joins (2), E opens row 3 (1), giving [A,B], [C,D], [E]. The two
	    	// kinds are counted separately, so list order is kept within each kind.
	    	for(final SICountry country: arrayOfCountries)
	    	{
	    		if(country.isPremium())
	    		{
	    			if(premiumCount == 0 || premiumCount == 2)
	    			{
	    				arrayOfPremiumCountries.add(new ArrayList<SICountry>());
	    				arrayOfPremiumCountries.get(arrayOfPremiumCountries.size()-1).add(country);
	    				// The continue skips the increment below, because the counter has just
	    				// been set to 1 for the new row.
	    				if(premiumCount == 2)
	    				{
	    					premiumCount = 1;
	    					continue;
	    				}
	    			}
	    			else
	    			{
	    				arrayOfPremiumCountries.get(arrayOfPremiumCountries.size()-1).add(country);
	    			}
	    			
	    			premiumCount ++;
				}
	    		else
				{
					if(noPremiumCount == 0 || noPremiumCount == 2)
					{
						arrayOfNoPremiumCountries.add(new ArrayList<SICountry>());
						arrayOfNoPremiumCountries.get(arrayOfNoPremiumCountries.size()-1).add(country);
						if(noPremiumCount == 2)
						{
							noPremiumCount = 1;
							continue;
						}
					}
					else
					{
						arrayOfNoPremiumCountries.get(arrayOfNoPremiumCountries.size()-1).add(country);
					}
					
					noPremiumCount ++;
				}
	    	}
	    	
	    	//countrys premium
	    	int count = 0;
	    	// The loop variable shadows the arrayOfCountries field, so inside this loop it means
	    	// one row of one or two countries. The click handlers reach the full list through
	    	// SICountriesFragment.this.
	    	for(ArrayList<SICountry> arrayOfCountries: arrayOfPremiumCountries)
	    	{
	    		// Every row uses the same two-cell layout. The left cell always gets a country,
	    		// because a row is only ever created with its first country already in it.
	    		View aView = activity.getLayoutInflater().inflate(R.layout.row_country_v2, null);
    			LinearLayout country1Layout = (LinearLayout)aView.findViewById(R.id.country1Layout);
    			LinearLayout country2Layout = (LinearLayout)aView.findViewById(R.id.country2Layout);
    			
    			final SICountry country = arrayOfCountries.get(0);
    			TextView paysNameTextView = (TextView)aView.findViewById(R.id.paysName1TextView);
    			paysNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
    			paysNameTextView.setText(country.getNom());
    			ImageView drapeauImageView = (ImageView)aView.findViewById(R.id.drapeau1ImageView);
    			drapeauImageView.setScaleType(ScaleType.CENTER_INSIDE);
    			Bitmap bm;
    			if(country.getCode().toLowerCase().equals("do"))
    			{
    				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("do1", "drawable", activity.getPackageName()));
    			}
    			else
    				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(country.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName()));
    			
    			RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(activity.getResources(), bm);
    			img.setCornerRadius(20.0f);
    			drapeauImageView.setBackground(img);
    			country1Layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Writes the choice onto the activity's current order before navigating,
						// so the next screen finds it there.
						activity.currentCommande.setCountry(country);
						
						// Logs the pick to three analytics libraries; only the destination event
						// carries the country code.
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.DESTINATION, country.getCode());
						activity.mFirebaseAnalytics.logEvent("choose_destination", bundle);
						com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(activity);
						logger.logEvent("choix_pays");
						AdjustEvent adjustEvent = new AdjustEvent("cxys32");
						Adjust.trackEvent(adjustEvent);
						
						// Only code B leads to SIPageABTestingFragment, which gets no country
						// list. A null code, A, or any other value pushes SITypesFragment with the
						// full list this fragment built.
						if(activity.currentCommande.getCodeAB() == null)
						{
							SITypesFragment typesFragment = new SITypesFragment();
							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
							activity.pushFragment(typesFragment, true);
						}
						else if(activity.currentCommande.getCodeAB().equals("A"))
						{
							SITypesFragment typesFragment = new SITypesFragment();
							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
							activity.pushFragment(typesFragment, true);
						}
						else if(activity.currentCommande.getCodeAB().equals("B"))
						{
							SIPageABTestingFragment abTestingFragment = new SIPageABTestingFragment();
							activity.pushFragment(abTestingFragment, true);
						}
						else
						{
							SITypesFragment typesFragment = new SITypesFragment();
							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
							activity.pushFragment(typesFragment, true);
						}
					}
				});
    			
    			// A row holds a single country only when it is the last row of an odd count.
    			if(arrayOfCountries.size() > 1)
    			{
    				final SICountry country2 = arrayOfCountries.get(1);
        			paysNameTextView = (TextView)aView.findViewById(R.id.paysName2TextView);
        			paysNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        			paysNameTextView.setText(country2.getNom());
        			drapeauImageView = (ImageView)aView.findViewById(R.id.drapeau2ImageView);
        			drapeauImageView.setScaleType(ScaleType.CENTER_INSIDE);
        			
        			if(country2.getCode().toLowerCase().equals("do"))
        				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("do1", "drawable", activity.getPackageName()));
        			else
        				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(country2.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName()));
        			img = RoundedBitmapDrawableFactory.create(activity.getResources(), bm);
        			img.setCornerRadius(20.0f);
        			drapeauImageView.setBackground(img);
        			// Same flow as the left cell, but it uses country2, captured as a final local
        			// so the listener keeps the right country.
        			country2Layout.setOnClickListener(new OnClickListener()
					{
        				@Override
						public void onClick(View v)
						{
        					activity.currentCommande.setCountry(country2);
        					
        					Bundle bundle = new Bundle();
        					bundle.putString(FirebaseAnalytics.Param.DESTINATION, country2.getCode());
        					activity.mFirebaseAnalytics.logEvent("choose_destination", bundle);
        					com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(activity);
        					logger.logEvent("choix_pays");
        					AdjustEvent adjustEvent = new AdjustEvent("cxys32");
        					Adjust.trackEvent(adjustEvent);
        					
        					if(activity.currentCommande.getCodeAB() == null)
    						{
    							SITypesFragment typesFragment = new SITypesFragment();
    							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
    							activity.pushFragment(typesFragment, true);
    						}
    						else if(activity.currentCommande.getCodeAB().equals("A"))
    						{
    							SITypesFragment typesFragment = new SITypesFragment();
    							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
    							activity.pushFragment(typesFragment, true);
    						}
    						else if(activity.currentCommande.getCodeAB().equals("B"))
    						{
    							SIPageABTestingFragment abTestingFragment = new SIPageABTestingFragment();
    							activity.pushFragment(abTestingFragment, true);
    						}
    						else
    						{
    							SITypesFragment typesFragment = new SITypesFragment();
    							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
    							activity.pushFragment(typesFragment, true);
    						}
						}
					});
    			}
    			else
    			{
    				// INVISIBLE rather than GONE keeps the empty cell's space in the row layout.
    				country2Layout.setVisibility(View.INVISIBLE);
    			}
    			
    			premiumLayout.addView(aView);
    			
    			// count tracks rows, not countries. Three rows hold up to six premium countries; a
    			// seventh or later stays in the list handed to other screens but gets no cell
    			// here.
    			count++;
    			
    			// At most three rows of premium countries
    			if(count == 3)
    				break;
	    	}
	    	
	    	// A fixed gap after the premium rows, sized by getValueInDP(activity, 10). It is added
	    	// even when there are no premium rows.
	    	View viewSpacer = new View(activity);
	    	viewSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SIUtils.getValueInDP(activity, 10)));
	    	premiumLayout.addView(viewSpacer);
	    	
	    	// Looked up here rather than kept as a field. Unlike the premium section, every
	    	// regular row is drawn, with no cap.
	    	LinearLayout nopremiumLayout = (LinearLayout)getView().findViewById(R.id.nopremiumLayout);
	    	
	    	//countrys nopremium
	    	for(ArrayList<SICountry> arrayOfCountries: arrayOfNoPremiumCountries)
	    	{
	    		View aView = activity.getLayoutInflater().inflate(R.layout.row_country_v2, null);
    			LinearLayout country1Layout = (LinearLayout)aView.findViewById(R.id.country1Layout);
    			LinearLayout country2Layout = (LinearLayout)aView.findViewById(R.id.country2Layout);
    			
    			// Regular cells repeat the premium cell setup line for line, so a change to one
    			// section's cells must be made in the other as well.
    			final SICountry country = arrayOfCountries.get(0);
    			TextView paysNameTextView = (TextView)aView.findViewById(R.id.paysName1TextView);
    			paysNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
    			paysNameTextView.setText(country.getNom());
    			ImageView drapeauImageView = (ImageView)aView.findViewById(R.id.drapeau1ImageView);
    			drapeauImageView.setScaleType(ScaleType.CENTER_INSIDE);
    			Bitmap bm;
    			if(country.getCode().toLowerCase().equals("do"))
    				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("do1", "drawable", activity.getPackageName()));
    			else
    				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(country.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName()));
    			RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(activity.getResources(), bm);
    			img.setCornerRadius(20.0f);
    			drapeauImageView.setBackground(img);
    			// Picking a regular country runs the same order update, analytics and A/B
    			// branching as a premium one, including passing the full list to SITypesFragment.
    			country1Layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.currentCommande.setCountry(country);
						
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.DESTINATION, country.getCode());
						activity.mFirebaseAnalytics.logEvent("choose_destination", bundle);
						com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(activity);
						logger.logEvent("choix_pays");
						AdjustEvent adjustEvent = new AdjustEvent("cxys32");
						Adjust.trackEvent(adjustEvent);
						
						if(activity.currentCommande.getCodeAB() == null)
						{
							SITypesFragment typesFragment = new SITypesFragment();
							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
							activity.pushFragment(typesFragment, true);
						}
						else if(activity.currentCommande.getCodeAB().equals("A"))
						{
							SITypesFragment typesFragment = new SITypesFragment();
							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
							activity.pushFragment(typesFragment, true);
						}
						else if(activity.currentCommande.getCodeAB().equals("B"))
						{
							SIPageABTestingFragment abTestingFragment = new SIPageABTestingFragment();
							activity.pushFragment(abTestingFragment, true);
						}
						else
						{
							SITypesFragment typesFragment = new SITypesFragment();
							typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
							activity.pushFragment(typesFragment, true);
						}
					}
				});
    			
    			if(arrayOfCountries.size() > 1)
    			{
    				final SICountry country2 = arrayOfCountries.get(1);
        			paysNameTextView = (TextView)aView.findViewById(R.id.paysName2TextView);
        			paysNameTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        			paysNameTextView.setText(country2.getNom());
        			drapeauImageView = (ImageView)aView.findViewById(R.id.drapeau2ImageView);
        			drapeauImageView.setScaleType(ScaleType.CENTER_INSIDE);
        			if(country2.getCode().toLowerCase().equals("do"))
        				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("do1", "drawable", activity.getPackageName()));
        			else
        				bm = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(country2.getCode().toLowerCase().replace("ı", "i"), "drawable", activity.getPackageName()));
        			img = RoundedBitmapDrawableFactory.create(activity.getResources(), bm);
        			img.setCornerRadius(20.0f);
        			drapeauImageView.setBackground(img);
        			country2Layout.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							activity.currentCommande.setCountry(country2);
							
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.DESTINATION, country2.getCode());
							activity.mFirebaseAnalytics.logEvent("choose_destination", bundle);
							com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(activity);
							logger.logEvent("choix_pays");
							AdjustEvent adjustEvent = new AdjustEvent("cxys32");
							Adjust.trackEvent(adjustEvent);
							
							if(activity.currentCommande.getCodeAB() == null)
							{
								SITypesFragment typesFragment = new SITypesFragment();
								typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
								activity.pushFragment(typesFragment, true);
							}
							else if(activity.currentCommande.getCodeAB().equals("A"))
							{
								SITypesFragment typesFragment = new SITypesFragment();
								typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
								activity.pushFragment(typesFragment, true);
							}
							else if(activity.currentCommande.getCodeAB().equals("B"))
							{
								SIPageABTestingFragment abTestingFragment = new SIPageABTestingFragment();
								activity.pushFragment(abTestingFragment, true);
							}
							else
							{
								SITypesFragment typesFragment = new SITypesFragment();
								typesFragment.arrayOfCountries = SICountriesFragment.this.arrayOfCountries;
								activity.pushFragment(typesFragment, true);
							}
						}
					});
    			}
    			else
    			{
    				// An odd number of regular countries leaves this cell blank in the last row;
    				// for example, seven countries give three full rows and one half row.
    				country2Layout.setVisibility(View.INVISIBLE);
    			}
    			
    			// Rows are appended in list order, so regular countries appear in the order the
    			// payload gave them.
    			nopremiumLayout.addView(aView);
	    	}
	    }
	}
}
