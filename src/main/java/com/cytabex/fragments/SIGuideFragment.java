/*
 * Shows a guide screen with one of two tutorial images. The image depends on whether the user's
 * stored country is marked scarf_authorized in the server's country list. initView sets up the
 * title, the optional back arrow and the menu button, shows an animated wait page and starts
 * GetCountries. GetCountries fetches the list and sets scarfAuthorized in doInBackground;
 * onPostExecute then hides the wait page, shows the scroll view and sizes the image to the screen
 * width.
 */
package com.cytabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIGuideFragment extends Fragment{
	
	private SIMainActivity activity;
	
	/**
	 * Set by the caller before the fragment is shown; initView reads it once to show or hide the
	 * back arrow.
	 */
	public boolean back;
	
	private ScrollView scrollView;
	/**
	 * Written in GetCountries.doInBackground and read in onPostExecute. It stays false if the
	 * country is not found or the key is missing.
	 */
	private boolean scarfAuthorized;
	
	private WebView waitWebView;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host to be SIMainActivity; any other host throws
		// ClassCastException here.
		activity = (SIMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_guide, container, false);
	}
	
    @Override
    public void onResume() {
		super.onResume();

		Bundle params = new Bundle();
		params.putString("screen_name", "SIGuideViewController");
		params.putString("screen_class", "SIGuideViewController");
		activity.mFirebaseAnalytics.logEvent("screen_view", params);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView calls getView(), so it must run after onCreateView has returned the layout.
		initView();
	}
	
	public void initView(){
		TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(SIFonts.getLatoBold(activity));
		
    	final ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
    	if (back) {
    		backImageView.setVisibility(View.VISIBLE);
    		backImageView.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    	    		activity.back(true);
    			}
    		});
    	}
    	else
    	{
    		backImageView.setVisibility(View.INVISIBLE);
    	}
		
    	scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
    	
		ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
		btnMenuImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});
		

    	
		String html = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
		html = html + "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
		html = html + "<center>"+getString(R.string.Patientez_nous_travaillons_pour_vous)+"</center>";
		html = html + "</body></html>";
		waitWebView = (WebView) getView().findViewById(R.id.waitWebView); 
	    waitWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	    waitWebView.setFocusable(false);
	    waitWebView.setHorizontalScrollBarEnabled(false);
	    waitWebView.getSettings().setSupportZoom(false);
	    waitWebView.getSettings().setBuiltInZoomControls(false);
		WebSettings webSettings = waitWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		waitWebView.setVisibility(View.VISIBLE);
		
		// The wait page stays visible until GetCountries.onPostExecute hides it.
		new GetCountries().startTask();
	}

	
	public class GetCountries extends SIAsyncTask {

		public SIResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Parsing happens here rather than in onPostExecute, and only the scarfAuthorized flag
			// is kept from it.
			resultFlux = SIWebServices.getCountries(activity);

			if (resultFlux != null) {
				if (resultFlux.getData() != null) {
					JSONArray countries = null;
					try {
						countries = resultFlux.getData().getJSONArray("Countries");
					} catch (JSONException e) {
					}
					
					if (countries != null) {
						for (int i=0; i<countries.length(); i++) {
							JSONObject user = null;
							try {
								user = (JSONObject) countries.get(i); 
							} catch (JSONException e) {
							}
							
							if (user != null) {
								SICountry country = new SICountry();
								try {
									country.setNom(user.getString("country_name"));
								} catch (JSONException e) {
								}
								
								try {
									country.setCode(user.getString("country_code"));
								} catch (JSONException e) {
								}
								
								country.setPremium(false);
								
								// Compares each entry's code with the country code stored in
								// preferences. Only matching entries set scarfAuthorized, so with
								// duplicate codes the last match that has the key wins.
								if(country.getCode().equals(SIAppPreferences.getVariable(activity, SIConstantes.kKeyPays))){
									try {
										scarfAuthorized =  user.getBoolean("scarf_authorized");
									} catch (JSONException e) {
									}
								}
								
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// The view may have been destroyed while the request ran; returning here avoids
			// touching views that no longer exist.
			if(getView() == null){
				return;
			}
			
			scrollView.setVisibility(View.VISIBLE);
			waitWebView.setVisibility(View.GONE);
			
			TextView headerTextView = (TextView) getView().findViewById(R.id.headerTextView);
			headerTextView.setTypeface(SIFonts.getLatoBold(activity));
			
			// The height keeps a 6126:960 height-to-width ratio at full screen width, using
			// integer division. On a 1080-pixel screen that is 6126*1080/960 = 6891. The scarf
			// branch uses 6496, which gives 7308 for the same width.
			int imageHeight = 6126 * SIUtils.getScreenWidth(activity) / 960;
			
			if(scarfAuthorized){
				imageHeight = 6496 * SIUtils.getScreenWidth(activity) / 960;
			}
			
			ImageView tutoImageView = (ImageView) getView().findViewById(R.id.tutoImageView);
			
			if(scarfAuthorized){
				// tuto1 goes with the taller height and tuto2 with the shorter one, so the image
				// and its height must be changed together.
				tutoImageView.setImageResource(R.drawable.tuto1);
			}
			else
			{
				tutoImageView.setImageResource(R.drawable.tuto2);
			}
			
			tutoImageView.setLayoutParams(new LinearLayout.LayoutParams(SIUtils.getScreenWidth(activity),imageHeight));

		}
	}
}
