/*
 * Shows a waiting animation, then loads the user's orders from a web service in the background and
 * turns each JSON order into an SICommande. Only orders that have an optional offer whose product
 * needs sending by post are kept in arrayOfCommandes, and a photo download is started for each one
 * kept. After a two-second delay the list is bound to an adapter. Tapping a row builds a new
 * SICommande around that postal offer, stores it on the activity and pushes the postal-details
 * screen. GetFile tasks write photos into the same SICommande objects the list shows, so a photo
 * can arrive after its row is displayed.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.adapters.SICommandesImprimerAdapter;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists orders that can still be sent by post and lets the user pick one to continue to postal
 * details.
 */
public class SIImprimerFragment extends Fragment {
	
	/**
	 * Set in onAttach and used by every callback for analytics, the drawer, navigation and the
	 * shared order.
	 */
	private SIMainActivity activity;

	/**
	 * Read only in initViews, so it must be set before the view is created to show or hide the
	 * back arrow.
	 */
	public boolean back;
	
	private ArrayList<SICommande> arrayOfCommandes;
	
	public int currentCommande;
	
	private WebView waitWebView;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host to be an SIMainActivity, otherwise attaching throws a
		// ClassCastException.
		activity = (SIMainActivity)context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_imprimer, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", "SIImprimerViewController");
		bundle.putString("screen_class", "SIImprimerViewController");
		// One screen_view event is logged on every resume, not only on the first display.
		activity.mFirebaseAnalytics.logEvent("screen_view", bundle);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews is called here because it needs getView(), which is non-null once the view has
		// been created.
		initViews();
	}
	
	public void initViews() {
		TextView titreTextView = getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(SIFonts.getLatoRegular(activity));

		ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
		btnMenuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});
		
		ImageView backImage = getView().findViewById(R.id.backImageView);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
		// The back arrow is made INVISIBLE rather than GONE, so it keeps its space in the header
		// layout.
		if (back) {
			backImage.setVisibility(View.VISIBLE);
		}
		else {
			backImage.setVisibility(View.INVISIBLE);
		}
		
		// A new list is made on each init, so a rebuilt view starts with no rows before the fetch
		// refills it.
		arrayOfCommandes = new ArrayList<SICommande>();
		
		ListView commandesListView = getView().findViewById(R.id.commandesListView);
		
		String myHtml;
		myHtml = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
		myHtml += "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
		myHtml += "<center>" + getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";
		myHtml += "</body></html>";
		waitWebView = getView().findViewById(R.id.waitWebView);
		// The base URL points at the app assets, so the relative "waiting.gif" and the font URL
		// resolve to files packaged in assets.
		waitWebView.loadDataWithBaseURL("file:///android_asset/", myHtml, "text/html", "UTF-8", null);
		waitWebView.setFocusable(false);
		waitWebView.setHorizontalScrollBarEnabled(false);
		waitWebView.getSettings().setSupportZoom(false);
		waitWebView.getSettings().setBuiltInZoomControls(false);
		waitWebView.getSettings().setJavaScriptEnabled(true);
		waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		waitWebView.setVisibility(View.VISIBLE);
		
		(new GetCommandes()).startTask();
	}
	
	/**
	 * Fetches the orders off the UI path and builds the list from the result; resultFlux carries
	 * the response from doInBackground to onPostExecute.
	 */
	public class GetCommandes extends SIAsyncTask {
		
		public SIResultFlux resultFlux;

		public String mail;
		public String password;

		@Override
		protected Void doInBackground(Void... p) {
			resultFlux = SIWebServices.getCommandes(activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			waitWebView.setVisibility(View.GONE);
			// A null response or a response without data shows the error dialog and leaves the
			// list empty.
			if (resultFlux != null && resultFlux.getData() != null) {
				// If "result" is missing, this empty array stays in place, the loop does nothing
				// and the empty-state text is shown.
				JSONArray dataJSONArray = new JSONArray();
				try {
					dataJSONArray = resultFlux.getData().getJSONArray("result");
				}
				catch (JSONException exception) {
				}
				for (int i = 0; i < dataJSONArray.length(); i++) {
					JSONObject jSONObject = null;
					try {
						jSONObject = (JSONObject)dataJSONArray.get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jSONObject != null) {
						// Each field is read in its own try, so a missing key leaves only that
						// field unset and the rest of the order is still parsed.
						final SICommande commande = new SICommande();
						try {
							commande.setStatus(jSONObject.getString("status"));
						}
						catch (JSONException exception) {
						}
						try {
							commande.setOrderItems(jSONObject.getJSONArray("order_items"));
						}
						catch (JSONException exception) {
						}
						try {
							commande.setOptionalOffersAvailable(jSONObject.getJSONArray("optional_offers_available"));
						}
						catch (JSONException exception) {
						}
						try {
							// The main price id comes from the top-level "additional_offer_main",
							// so every order gets the same value.
							commande.setPriceIdMain(resultFlux.getData().getJSONObject("additional_offer_main").getInt("id"));
						}
						catch (JSONException exception) {
						}
						try {
							commande.setIdOrder(jSONObject.getInt("id"));
						}
						catch (JSONException exception) {
						}
						String dateString = null;
						// Only the first order item is read; its document supplies the date, ids,
						// address and photo data.
						if (commande.getOrderItems() != null && commande.getOrderItems().length() > 0) {
							JSONObject orderItem = null;
							try {
								orderItem = (JSONObject)commande.getOrderItems().get(0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (orderItem != null) {
								JSONObject documentJSONObject = null;
								try {
									documentJSONObject = orderItem.getJSONObject("document");
								}
								catch (JSONException exception) {
								}
								if (documentJSONObject != null) {
									try {
										dateString = documentJSONObject.getString("created_at");
									}
									catch (JSONException exception) {
									}
									try {
										commande.setDocumentId(documentJSONObject.getInt("id"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setUidPhoto(documentJSONObject.getJSONObject("photo").getString("uid"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setUidSignature(documentJSONObject.getJSONObject("signature").getString("uid"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setNom(documentJSONObject.getString("last_name"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setAdresse(documentJSONObject.getString("address"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setCodePostal(documentJSONObject.getString("postal_code"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setVille(documentJSONObject.getString("city"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setPays(documentJSONObject.getString("country"));
									}
									catch (JSONException exception) {
									}
									try {
										// The label is read from the item's price.purpose and not
										// from the document, but it is still skipped when the
										// document is missing.
										commande.setLibelle(orderItem.getJSONObject("price").getJSONObject("purpose").getString("label"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setRejectReasons(documentJSONObject.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
									}
									catch (JSONException exception) {
									}
									try {
										commande.setPhotoBoards(documentJSONObject.getJSONArray("photo_boards"));
									}
									catch (JSONException exception) {
									}
								}
							}
						}
						// The first ten characters are parsed as year-month-day and reformatted in
						// the device locale's medium style; if parsing fails, the date stays
						// unset.
						if (dateString != null) {
							java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							Date expDate;
							try {
								expDate = (Date)dateFormat.parse(dateString.substring(0, 10));
								dateString = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(expDate);
								commande.setDate(dateString);
							} catch (ParseException e) {
							}
						}
						// Defaults the label to an empty string so later reads of it never see
						// null.
						if (commande.getLibelle() == null) {
							commande.setLibelle("");
						}
						JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();
						if (optionalOffersAvailable != null && optionalOffersAvailable.length() > 0) {
							for (int k = 0; k < optionalOffersAvailable.length(); k++) {
								JSONObject optionalOffer = null;
								try {
									optionalOffer = (JSONObject)optionalOffersAvailable.get(k);
								}
								catch (JSONException exception) {
								}
								if (optionalOffer != null) {
									JSONObject productJSONObject = null;
									boolean sendByPostNeeded = false;
									try {
										productJSONObject = optionalOffer.getJSONObject("product");
									}
									catch (JSONException exception) {
									}
									if (productJSONObject != null) {
										try {
											sendByPostNeeded = productJSONObject.getBoolean("send_by_post_needed");
										}
										catch (JSONException exception) {
										}
										// The order is added once for each offer that needs
										// posting, so an order with two such offers appears twice
										// and starts two photo downloads.
										if (sendByPostNeeded) {
											arrayOfCommandes.add(commande);
											// The download runs independently, and the row shows
											// the photo only once GetFile has set it on this same
											// object.
											GetFile getFile = new GetFile();
											getFile.commande = commande;
											getFile.uid = commande.getUidPhoto();
											getFile.startTask();
										}
									}
								}
							}
						}
					}
				}
				
				// The list is bound only after a 2000 ms delay, which gives the GetFile tasks time
				// to set photos before the rows are first drawn.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The loading layout is hidden before the view check, so it disappears
						// even if the fragment has lost its view during the delay.
						activity.mainLoadingLayout.setVisibility(View.GONE);
						// The view can be destroyed during the two-second wait, and binding to it
						// then would fail.
						if (getView() == null) {
							return;
						}
						
						SICommandesImprimerAdapter commandesAdapter = new SICommandesImprimerAdapter(activity, R.layout.row_imprimer, arrayOfCommandes);
						ListView commandesListView = getView().findViewById(R.id.commandesListView);
						commandesListView.setAdapter(commandesAdapter);
						commandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The position indexes arrayOfCommandes directly, because the
								// adapter was built on that same list.
								SICommande commande = arrayOfCommandes.get(position);
								ArrayList<JSONObject> offers = new ArrayList<JSONObject>();
								JSONArray optionalOffersAvailable = commande.getOptionalOffersAvailable();
								if (optionalOffersAvailable != null && optionalOffersAvailable.length() > 0) {
									// Keeps only the first offer that needs posting; for offers [A
									// no post, B post, C post] the list ends as [B].
									for (int k = 0; k < optionalOffersAvailable.length(); k++) {
										JSONObject optionalOffer = null;
										try {
											optionalOffer = (JSONObject)optionalOffersAvailable.get(k);
										}
										catch (JSONException exception) {
										}
										if (optionalOffer != null) {
											JSONObject productJSONObject = null;
											boolean sendByPostNeeded = false;
											try {
												productJSONObject = optionalOffer.getJSONObject("product");
											}
											catch (JSONException exception) {
											}
											if (productJSONObject != null) {
												try {
													sendByPostNeeded = productJSONObject.getBoolean("send_by_post_needed");
												}
												catch (JSONException exception) {
												}
												if (sendByPostNeeded) {
													offers.add(optionalOffer);
													break;
												}
											}
										}
									}
								}

								// The new order carries only the price id, the photo uid and the
								// single postal offer, and it is marked as needing an address.
								SICommande currentCommande = new SICommande();
								currentCommande.setPriceIdMain(commande.getPriceIdMain());
								currentCommande.setUidPhoto(commande.getUidPhoto());
								currentCommande.setAdditionalOffers(offers);
								currentCommande.setAdressNeeded(true);
								
								try {
									// Each listed order was added because one of its offers needs
									// posting, so offers always has exactly one element here.
									currentCommande.setCurrency(offers.get(0).getString("local_currency"));
								}
								catch (JSONException exception) {
								}
								try {
									currentCommande.setCurrencySymbol(offers.get(0).getString("local_currency_symbol"));
								}
								catch (JSONException exception) {
								}
								
								// The shared field on the activity passes the chosen order to the
								// next screen.
								activity.currentCommande = currentCommande;
								
								SIDonneesPostalesFragment donneesPostalesFragment = new SIDonneesPostalesFragment();
								activity.pushFragment(donneesPostalesFragment, true);
							}
						});
					}
				}, 2000);
				
				// This check runs right away, not after the delay; arrayOfCommandes has already
				// been filled by the loop above, so its size is final.
				if (arrayOfCommandes.size() == 0) {
					TextView emptyTextView = getView().findViewById(R.id.emptyTextView);
					emptyTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				// The OK button does nothing beyond dismissing the dialog, and the screen stays
				// without a list.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        	builder.setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
	        	builder.show();
			}
		}
	}
	
	/**
	 * Downloads one photo by uid and decodes it into the given order; commande and uid must be set
	 * before startTask.
	 */
	public class GetFile extends SIAsyncTask {

		public SICommande commande;
		public String uid;

		public InputStream inputStream;

		@Override
		protected Void doInBackground(Void... p) {
			inputStream = SIWebServices.getFile(activity, uid);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null stream leaves the photo unset; BitmapFactory returns null for data it cannot
			// decode, so the photo can also be set to null.
			if (inputStream != null) {
				Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
				commande.setPhoto(myBitmap);
			}
		}
	}
}
