/*
 * Shows the cart for the activity's current order. It lists the order type's optional offers as
 * tappable rows, tracks which ones are picked, and keeps a total in the header. initView builds
 * the rows and clears any earlier promo. A row tap goes to offersAction, which toggles that offer,
 * rebuilds every row and calls refreshPrice. Confirming a promo code runs PromotionCheck; on
 * success it stores the discount on the order and refreshes the total. achatAction puts the
 * selection on the order, logs each offer's state to analytics and pushes the recap screen.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPanierFragment extends Fragment {
	/**
	 * Set in onAttach by casting the context, so a host that is not an SIMainActivity fails there
	 * with a ClassCastException.
	 */
	private SIMainActivity activity;
	private TextView panierTextView;
	/**
	 * Created only when the order type has at least one optional offer; offersAction empties and
	 * refills it on every tap.
	 */
	private LinearLayout contentOffersView;
	/**
	 * Offers the user picked, matched against the offer array by their integer "id" rather than by
	 * object identity; each onActivityCreated starts it empty.
	 */
	private ArrayList<JSONObject> selectOptionalOffers;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		activity = (SIMainActivity) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_panier, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIPanierViewController");
		params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIPanierViewController");
		// Runs on every resume, so coming back to this screen from another one logs a new screen
		// view.
		activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must exist before initView, because the row click listeners and refreshPrice read it.
		selectOptionalOffers = new ArrayList<JSONObject>();
		
		initView();
	}
	
	public void initView() {
		// Clears any earlier discount and code each time the view is built, so the header starts
		// from the base price.
		activity.currentCommande.setPricePromo(0.0);
		activity.currentCommande.setCodePromo(null);
		
		((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(SIFonts.getLatoBold(activity));
		((TextView) getView().findViewById(R.id.servicesTextView)).setTypeface(SIFonts.getLatoBold(activity));
		
		panierTextView = (TextView) getView().findViewById(R.id.panierTextView);
		panierTextView.setTypeface(SIFonts.getLatoBold(activity));

		((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});

		((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

		LinearLayout servicesLayout = (LinearLayout) getView().findViewById(R.id.servicesLayout);
		JSONArray arrayOptionalOffers = null;
		try {
			// If the key is missing or is not an array, the array stays null and no offers section
			// is built.
			arrayOptionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
		} catch (JSONException e) {
		}
		if (arrayOptionalOffers != null && arrayOptionalOffers.length() > 0) {
			contentOffersView = new LinearLayout(activity);
			contentOffersView.setOrientation(LinearLayout.VERTICAL);
			LayoutParams paramsContent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			paramsContent.setMargins(0, SIUtils.getValueInDP(activity, 10), 0, 0);
			contentOffersView.setLayoutParams(paramsContent);
			servicesLayout.addView(contentOffersView);
			
			// One-based counter that only advances for rows actually added; offersAction subtracts
			// 1 to turn it back into an array index.
			int cptOffers = 1;
			for (int i = 0; i < arrayOptionalOffers.length(); i++) {
				JSONObject productDict = null;
				try {
					productDict = (JSONObject) arrayOptionalOffers.get(i);
				} catch (JSONException e1) {
				}
				if (productDict != null) {
					// Each part is skipped if its key is missing, but the spaces stay; label
					// "Wax", amount 5 and symbol "EUR" give "Wax \n5.00 EUR", and the default
					// locale may print a comma as the decimal separator.
					String textProduct = "";
					try {
						textProduct += productDict.getJSONObject("product").getString("label");
					} catch (JSONException e1) {
					}
					textProduct += " ";
					try {
						textProduct += String.format("\n%.2f", productDict.getDouble("amount_in_local_currency"));
					} catch (JSONException e1) {
					}
					textProduct += " ";
					try {
						textProduct += productDict.getString("local_currency_symbol");
					} catch (JSONException e1) {
					}

					// Inflated with no parent, so the row is attached only by the addView call
					// below.
					View offerView = activity.getLayoutInflater().inflate(R.layout.row_offer, null);
					TextView offerTextView = (TextView) offerView.findViewById(R.id.offerTextView);
					offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
					offerTextView.setText(textProduct);

					contentOffersView.addView(offerView);
					// Copied into a final local so the anonymous listener can capture it; each row
					// keeps its own position.
					final int cptOffersFinal = cptOffers;
					offerView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							offersAction(cptOffersFinal);
						}
					});

					cptOffers++;
				}
			}
		}

		double prixTotal = 0.0;
		try {
			prixTotal = activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
		} catch (JSONException e1) {
		}

		// The header puts no space before the symbol, so a base amount of 30 and symbol "EUR" show
		// the label followed by "30.00EUR".
		String montantPanier = "";
		montantPanier += getString(R.string.Mon_panier);
		montantPanier += " ";
		try {
			montantPanier += String.format("%.2f", activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency"));
		} catch (JSONException e1) {
		}
		try {
			montantPanier += activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
		} catch (JSONException e1) {
		}
		panierTextView.setText(montantPanier);

		// bouton achat
		TextView achatTextView = (TextView) getView().findViewById(R.id.achatTextView);
		achatTextView.setTypeface(SIFonts.getLatoBold(activity));
		achatTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				achatAction();
			}
		});

		// code promo
		TextView codePromoTextView = (TextView) getView().findViewById(R.id.codePromoTextView);
		codePromoTextView.setTypeface(SIFonts.getLatoBold(activity));
		final EditText codePromoEditText = (EditText) getView().findViewById(R.id.codePromoEditText);
		codePromoEditText.setTypeface(SIFonts.getLatoRegular(activity));
		codePromoTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				codePromoEditText.requestFocus();
				InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open after focus moves to the code field, since a tap
				// on the label alone would not open it.
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
		codePromoEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done key starts the check; returning false lets the editor still run
				// its default handling for the action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validerPromoAction();
				}
				
				return false;
			}
		});
	}

	/**
	 * Toggles the offer at the given one-based row number, rebuilds all rows with their selected
	 * or unselected look, then recomputes the header total.
	 */
	public void offersAction(int pCptOffers) {
		// The whole list is redrawn rather than one row, so old rows are removed first to avoid
		// duplicates.
		contentOffersView.removeAllViews();
		JSONArray arrayOptionalOffers = null;
		try {
			arrayOptionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
		} catch (JSONException e) {
		}

		// selection / deselection
		int selectIndex = pCptOffers - 1;
		boolean isSelected = false;
		int cptSelect = 0;
		// Linear search by id; when a match breaks the loop, cptSelect holds its position in the
		// list.
		for (JSONObject selectOffer : selectOptionalOffers) {
			try {
				if (selectOffer.getInt("id") == ((JSONObject) arrayOptionalOffers.get(selectIndex)).getInt("id")) {
					isSelected = true;
					break;
				}
			} catch (JSONException e) {
			}

			cptSelect++;
		}
		if (isSelected) {
			// cptSelect is an int, so this calls the remove-by-position overload, not
			// remove-by-object.
			selectOptionalOffers.remove(cptSelect);
		}
		else {
			try {
				// New picks go to the end, so the list keeps the order of the taps.
				selectOptionalOffers.add((JSONObject) arrayOptionalOffers.get(selectIndex));
			} catch (JSONException e) {
			}
		}

		int cptOffers = 1;
		for (int i = 0; i < arrayOptionalOffers.length(); i++) {
			JSONObject productDict = null;
			try {
				productDict = (JSONObject) arrayOptionalOffers.get(i);
			} catch (JSONException e1) {
			}
			if (productDict != null) {
				String textProduct = "";
				try {
					textProduct += productDict.getJSONObject("product").getString("label");
				} catch (JSONException e1) {
				}
				textProduct += " ";
				try {
					textProduct += String.format("\n%.2f", productDict.getDouble("amount_in_local_currency"));
				} catch (JSONException e1) {
				}
				textProduct += " ";
				try {
					textProduct += productDict.getString("local_currency_symbol");
				} catch (JSONException e1) {
				}

				// selected
				boolean isSelected2 = false;
				for (JSONObject selectOffer : selectOptionalOffers) {
					try {
						if (selectOffer.getInt("id") == productDict.getInt("id")) {
							isSelected2 = true;
							break;
						}
					} catch (JSONException e) {
					}
				}

				View offerView = activity.getLayoutInflater().inflate(R.layout.row_offer, null);
				TextView offerTextView = (TextView) offerView.findViewById(R.id.offerTextView);
				offerTextView.setTypeface(SIFonts.getLatoRegular(activity));
				offerTextView.setText(textProduct);

				// selection state: border and add / remove button
				ImageView add1ImageView = (ImageView) offerView.findViewById(R.id.add1ImageView);
				// The icon shows what the next tap will do: remove for a picked offer, add for one
				// not picked.
				if (isSelected2) {
					offerTextView.setBackgroundResource(R.drawable.border_offer_select);
					add1ImageView.setImageResource(R.drawable.btn_remove);
				}
				else {
					offerTextView.setBackgroundResource(R.drawable.border_offer);
					add1ImageView.setImageResource(R.drawable.btn_add);
				}

				contentOffersView.addView(offerView);
				final int cptOffersFinal = cptOffers;
				offerView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						offersAction(cptOffersFinal);
					}
				});

				cptOffers++;
			}
		}

		refreshPrice();
	}

	/**
	 * Adds up the picked offers' amounts and the base amount, subtracts the promo and never goes
	 * below zero. With a base of 30, picked offers of 5 and 7.5 and a promo of 10, it shows 32.50;
	 * with a promo of 50 it shows 0.00.
	 */
	public void refreshPrice() {
		JSONArray arrayOptionalOffers = null;
		try {
			arrayOptionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
		} catch (JSONException e) {
		}
		// Without an optional_offers array nothing is recomputed here, so the header keeps the
		// text that initView set.
		if (arrayOptionalOffers != null) {
			double prixTotal = 0.0;

			for (int i = 0; i < arrayOptionalOffers.length(); i++) {
				JSONObject productDict = null;
				try {
					productDict = (JSONObject) arrayOptionalOffers.get(i);
				} catch (JSONException e1) {
				}
				if (productDict != null) {
					// selected
					boolean isSelected2 = false;
					for (JSONObject selectOffer : selectOptionalOffers) {
						try {
							if (selectOffer.getInt("id") == productDict.getInt("id")) {
								isSelected2 = true;
								break;
							}
						} catch (JSONException e) {
						}
					}

					if (isSelected2) {
						try {
							prixTotal += productDict.getDouble("amount_in_local_currency");
						} catch (JSONException e3) {
						}
					}
				}
			}

			try {
				prixTotal += activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
			} catch (JSONException e1) {
			}

			// Only a positive discount is subtracted; initView resets it to 0.0.
			if (activity.currentCommande.getPricePromo() > 0) {
				prixTotal -= activity.currentCommande.getPricePromo();
			}
			if (prixTotal < 0) {
				prixTotal = 0;
			}

			String montantPanier = "";
			montantPanier += getString(R.string.Mon_panier);
			montantPanier += " ";
			montantPanier += String.format("%.2f", prixTotal);
			try {
				montantPanier += activity.currentCommande.getType().getContentDict().getString("local_currency_symbol");
			} catch (JSONException e1) {
			}
			panierTextView.setText(montantPanier);
		}
	}

	/**
	 * Hides the keyboard, shows the activity's shared loading overlay and starts the check with
	 * the field's current text, even if that text is empty; onPostExecute hides the overlay again.
	 */
	public void validerPromoAction() {
		EditText codePromoEditText = (EditText) getView().findViewById(R.id.codePromoEditText);

		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(codePromoEditText.getWindowToken(), 0);

		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		PromotionCheck task = new PromotionCheck();
		task.code = codePromoEditText.getText().toString();
		task.startTask();
	}

	public void achatAction() {
		// The selection is stored on the order before the recap screen is pushed.
		activity.currentCommande.setAdditionalOffers(selectOptionalOffers);

		Bundle firebaseParams = new Bundle();

		JSONArray arrayOptionalOffers = null;
		try {
			arrayOptionalOffers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
		} catch (JSONException e) {
		}

		// Each offer is logged as a parameter named "option_" plus its id, with "oui" if picked
		// and "non" if not; for example, a picked offer with id 12 gives option_12 = "oui". An
		// offer with no id is left out.
		if (arrayOptionalOffers != null && arrayOptionalOffers.length() > 0) {
			for (int i=0; i<arrayOptionalOffers.length(); i++) {
				boolean isSelected2 = false;
				for (JSONObject selectOffer : selectOptionalOffers) {
					try {
						if (selectOffer.getInt("id") == ((JSONObject) arrayOptionalOffers.get(i)).getInt("id")) {
							isSelected2 = true;
							break;
						}
					} catch (JSONException e) {
					}
				}

				try {
					if (isSelected2) {
						firebaseParams.putString("option_" + ((JSONObject) arrayOptionalOffers.get(i)).getInt("id"), "oui");
					}
					else {
						firebaseParams.putString("option_" + ((JSONObject) arrayOptionalOffers.get(i)).getInt("id"), "non");
					}
				} catch (JSONException e2) {
				}
			}
		}

		activity.mFirebaseAnalytics.logEvent("validation_panier", firebaseParams);

		SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
		activity.pushFragment(recapCommandeFragment, true);
	}

	/**
	 * Reacts to a user connecting by running the same purchase step as the buy button.
	 */
	public void userConnected() {
		achatAction();
	}
	
	/**
	 * Inner class, so it reads the fragment's activity and view. The caller sets code before
	 * startTask; doInBackground fills resultFlux, and onPostExecute reads it to update the screen.
	 */
	public class PromotionCheck extends SIAsyncTask {
		public String code;
		public SIResultFlux resultFlux;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Kept in a field because doInBackground returns nothing, and onPostExecute reads the
			// result from here.
			resultFlux = SIWebServices.promotionCheck(activity, code);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Hidden before the view check so the overlay does not stay up if the fragment's view
			// is gone.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			
			// If the view was destroyed while the request ran, nothing else happens and no
			// discount is stored.
			if (getView() == null) {
				return;
			}
			
			// A null result and an error result both lead to the invalid-code dialog.
			if (resultFlux != null && !resultFlux.isError()) {
				final EditText codePromoEditText = (EditText) getView().findViewById(R.id.codePromoEditText);
				// After a valid code the field is hidden so it cannot be edited, but its text is
				// still read below to store the code.
				codePromoEditText.setVisibility(View.GONE);
				
				String textPromo = getString(R.string.Vous_beneficiez_d_une_remise_de);
				textPromo += " ";
				try {
					textPromo += String.format("%.2f", resultFlux.getData().getDouble("amount_in_local_currency"));
				} catch (JSONException e1) {
				}
				textPromo += " ";
				try {
					textPromo += resultFlux.getData().getString("local_currency_symbol");
				} catch (JSONException e1) {
				}
				
				try {
					// Stored before refreshPrice runs, because refreshPrice subtracts this value
					// from the total.
					activity.currentCommande.setPricePromo(resultFlux.getData().getDouble("amount_in_local_currency"));
				} catch (JSONException e) {
				}
				
				((TextView) getView().findViewById(R.id.codePromoTextView)).setText(textPromo);
				
				activity.currentCommande.setCodePromo(codePromoEditText.getText().toString());
				
				refreshPrice();
			}
			else {
				// The dialog's OK button does nothing besides closing it, so the user can type
				// another code.
				new AlertDialog.Builder(activity)
		        	.setMessage(getString(R.string.Le_code_n_est_pas_valide))
		        	.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
		        	})
		        	.show();
			}
		}
	}
}
