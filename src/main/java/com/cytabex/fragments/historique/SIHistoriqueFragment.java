/*
 * Shows the signed-in user's order history as a paged list, and opens an order's detail screen
 * when a row is tapped. The view is set up in initViews, which starts a GetCommandes fetch of page
 * 1. Each fetched page is parsed into SICommande objects, appended to arrayOfCommandes and bound
 * to one SINewCommandesAdapter. Scrolling to the bottom requests the next page until the server
 * returns an empty one. Tapping a row, or a preset currentCommande, runs GetOrder, which refreshes
 * that same SICommande in place and pushes SIDetailV2Fragment. DeleteCommande empties the list and
 * reloads from page 1.
 */
package com.cytabex.fragments.historique;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.adapters.SINewCommandesAdapter;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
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
 * Fragment that owns the paging state (currentPage, isLoading, endPagination) and the list backing
 * the adapter; its inner tasks read and write these fields directly.
 */
public class SIHistoriqueFragment extends Fragment {
    /**
     * One-based page number sent to the paged orders call; loadMoreItems increments it and
     * DeleteCommande resets it to 1. Value 1 also tells the result handler to build a new adapter
     * instead of refreshing the existing one.
     */
    private int currentPage = 1;
    private SINewCommandesAdapter adapter;
    private SIMainActivity activity;
    /**
     * Every order loaded so far, across all pages, in server order; row position minus the header
     * gives an index into it.
     */
    private ArrayList<SICommande> arrayOfCommandes;
    /**
     * Web view holding the animated waiting image, visible until the first page result or an error
     * arrives.
     */
    private WebView waitWebView;
    /**
     * True while a GetCommandes request is pending, so the scroll listener does not queue a second
     * page request on top of it.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Set once a page comes back with an empty "result" array; after that loadMoreItems returns
     * without asking for more pages.
     */
    private boolean endPagination = false;
    /**
     * Read only in initViews to show or hide the back arrow, so it must be set before the
     * fragment's view is created.
     */
    public boolean back;
    /**
     * Order id to open automatically once the list is loaded; zero or less means none, and it is
     * cleared after the first match so it only opens once.
     */
    public int currentCommande;
    /*
     *
     * View lifecycle
     *
     * */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the fragment can only be attached to SIMainActivity; any other host
        // throws ClassCastException here.
        this.activity = ((SIMainActivity)context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historique, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a Firebase screen_view each time the fragment resumes, including on return from the
        // detail screen, not only on first display.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Historique");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIHistoriqueViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews calls getView(), so it can only run from here or later, once the inflated
        // layout is attached to the fragment.
        initViews();


    }

    /**
     * Wires the buttons, styles the three status legend dots, sets up the list with its header and
     * scroll-based paging, shows the waiting animation and starts the page 1 fetch.
     */
    public void initViews(){

        //menu button
        ImageView menuImageView = getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        //back button
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        // INVISIBLE rather than GONE keeps the arrow's space in the layout, so the title does not
        // shift when the fragment is not pushed over another one.
        if(back){
            backImageView.setVisibility(View.VISIBLE);
        }else{
            backImageView.setVisibility(View.INVISIBLE);
        }

        //etat
        TextView etat1TextView = getView().findViewById(R.id.etat1TextView);
        etat1TextView.setTypeface(SIFonts.getLatoRegular(activity));

        View etat1View = getView().findViewById(R.id.etat1View);
        // Each status dot gets its own GradientDrawable with a 15dp corner radius: red for etat1,
        // green for etat2 and orange for etat3.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(255,0,0));
        drawable.setCornerRadius(SIUtils.getValueInDP(activity, 15));
        etat1View.setBackground(drawable);
        etat1View.setVisibility(View.VISIBLE);

        TextView etat2TextView = getView().findViewById(R.id.etat2TextView);
        etat2TextView.setTypeface(SIFonts.getLatoRegular(activity));

        View etat2View = getView().findViewById(R.id.etat2View);
        GradientDrawable drawable2 = new GradientDrawable();
        drawable2.setColor(Color.rgb(0,255,0));
        drawable2.setCornerRadius(SIUtils.getValueInDP(activity, 15));
        etat2View.setBackground(drawable2);
        etat2View.setVisibility(View.VISIBLE);

        TextView etat3TextView = getView().findViewById(R.id.etat3TextView);
        etat3TextView.setTypeface(SIFonts.getLatoRegular(activity));

        View etat3View = getView().findViewById(R.id.etat3View);
        GradientDrawable drawable3 = new GradientDrawable();
        drawable3.setColor(Color.rgb(255,125,0));
        drawable3.setCornerRadius(SIUtils.getValueInDP(activity, 15));
        etat3View.setBackground(drawable3);
        etat3View.setVisibility(View.VISIBLE);

        //liste commande
        arrayOfCommandes = new ArrayList<>();
        ListView listeCommandesListView = getView().findViewById(R.id.commandesListView);

        // The header is row 0 of the ListView, which is why item clicks subtract one before
        // indexing arrayOfCommandes.
        LinearLayout headerView = (LinearLayout) activity.mInflater.inflate(R.layout.header_mes_commandes, listeCommandesListView, false);

        TextView headerLabel = headerView.findViewById(R.id.commandesTextView);
        headerLabel.setTypeface(SIFonts.getGeoramaSemiBold(activity));
        listeCommandesListView.addHeaderView(headerView);


        // Triggers paging when the last row becomes visible. Example: with the header plus 10
        // orders, firstItemVisible 5 and visibleItemCount 6 give 11, which equals totalItemCount
        // 11, so the next page is requested. The totalItemCount != 0 test keeps an empty list from
        // firing.
        listeCommandesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstItemVisible, int visibleItemCount, int totalItemCount) {

                // Check if we need to reload more data


                if(!isLoading && !isLastPage) {
                    // L'utilisateur a atteint la fin visible de la liste
                    if (firstItemVisible + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // Runs only if no request is in flight; isLastPage is checked here, and
                        // endPagination is checked inside loadMoreItems.
                        loadMoreItems();
                    }
                }

            }
        });
        //webview background

        waitWebView = getView().findViewById(R.id.waitWebView);
        // Minimal HTML page whose body is only the centred waiting.gif with a transparent
        // background, so the layout behind it shows through.
        String summary = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">"+"<center><img height=\"100px\" src=\"waiting.gif\" /></center>"+"</body></html>";
        waitWebView.loadDataWithBaseURL("file:///android_asset/",summary, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        // Set before the first fetch so the scroll listener cannot start a page 2 request while
        // page 1 is still loading.
        isLoading = true;
        new GetCommandes().startTask();
    }

    /**
     * Asks for the next page, showing the activity's loading overlay meanwhile. currentPage is
     * incremented before the task starts because GetCommandes reads the field when it runs.
     */
    private void loadMoreItems() {
        // Once an empty page has been seen, no more pages are requested; isLoading is left as it
        // is in this case.
        if (endPagination) {
            return;
        }
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        //load the next page
        currentPage++;
        isLoading = true;
        new GetCommandes().startTask();
    }

    /**
     * Shows the loading overlay and deletes the given order on the server; DeleteCommande then
     * reloads the whole list from page 1.
     */
    public void deleteCommande(SICommande commande){
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        DeleteCommande deleteCommande = new DeleteCommande();
        deleteCommande.commande = commande;
        deleteCommande.startTask();
    }


    /**
     * Fetches page currentPage of the order history and turns each JSON order into an SICommande.
     * The first page creates and binds the adapter; later pages append to arrayOfCommandes and
     * notify the adapter. A null result or null data shows a generic error dialog instead.
     */
    public class GetCommandes extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // currentPage is read when the task runs, not when it is created, so it must already
            // hold the page wanted.
            resultFlux = SIWebServices.getCommandesV2WithPagination(activity, currentPage);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Returns early if the fragment's view has been destroyed while the request ran,
            // because everything below looks up views through getView().
            if(getView() == null){
                return;
            }

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(getView() == null){
                return;
            }

            if(resultFlux != null && resultFlux.getData() != null){

                JSONArray jsonResultArray = null;
                try {
                    // A missing or non-array "result" is treated as an empty page, which also
                    // marks pagination as finished.
                    jsonResultArray = resultFlux.getData().getJSONArray("result");
                } catch (JSONException e) {
                    jsonResultArray = new JSONArray();
                }

                if(jsonResultArray.length() == 0){
                    endPagination = true;
                }

                JSONObject jsonCommande = null;
                // Items that are not JSON objects are skipped. Each field below is read in its own
                // try block, so a missing or mistyped key leaves only that field at the
                // SICommande's own default and does not drop the order.
                for (int i = 0; i < jsonResultArray.length(); i++) {
                    try {
                        jsonCommande = (JSONObject) jsonResultArray.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonCommande = null;
                    }
                    if (jsonCommande == null) {
                        continue;
                    }
                    SICommande commande = new SICommande();
                    // Keeps the raw JSON object on the order alongside the typed fields extracted
                    // below.
                    commande.setCommandeDict(jsonCommande);

                    try {
                        commande.setMessageProgress(jsonCommande.getString("message_progress"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setValueProgress(jsonCommande.getInt("value_progress"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setStatus(jsonCommande.getString("status"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setCountryCodeForPurpose(jsonCommande.getString("origin_country_code_for_purpose"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setOrderItems(jsonCommande.getJSONArray("order_items"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setOptionalOffersAvailable(jsonCommande.getJSONArray("optional_offers_available"));
                    } catch (JSONException e) {
                    }

                    try {
                        // additional_offer_main is read from the top-level response data, not from
                        // the order, so every order on this page gets the same priceIdMain.
                        JSONObject additionalOfferMain = resultFlux.getData().getJSONObject("additional_offer_main");
                        commande.setPriceIdMain(additionalOfferMain.getInt("id"));
                    } catch (JSONException e) {
                    }

                    try {
                        commande.setIdOrder(jsonCommande.getInt("id"));
                    } catch (JSONException e) {
                    }

                    JSONObject userDevice = null;
                    try {
                        userDevice = jsonCommande.getJSONObject("user_device");
                    } catch (JSONException e) {
                    }
                    if (userDevice != null) {
                        JSONObject abTesting = null;
                        try {
                            abTesting = userDevice.getJSONObject("ab_testing");
                        } catch (JSONException e) {
                        }
                        if (abTesting != null) {
                            try {
                                commande.setCodeAB(abTesting.getString("code"));
                            } catch (JSONException e) {
                            }
                        }
                    }

                    String createdAt = null;
                    // Document details, creation date, label, price and country are taken only
                    // from the first order item and its "document" object; if either is missing,
                    // these fields stay unset.
                    if (commande.getOrderItems() != null && commande.getOrderItems().length() > 0) {
                        JSONObject jsonOrderItem = null;

                        try {
                            jsonOrderItem = (JSONObject) commande.getOrderItems().get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonOrderItem != null) {
                            JSONObject jsonDocument = null;
                            try {
                                jsonDocument = jsonOrderItem.getJSONObject("document");
                            } catch (JSONException e) {
                            }
                            if (jsonDocument != null) {
                                try {
                                    createdAt = jsonDocument.getString("created_at");
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setDocumentId(jsonDocument.getInt("id"));
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setUidPhoto(jsonDocument.getJSONObject("photo").getString("uid"));
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setUidSignature(jsonDocument.getJSONObject("signature").getString("uid"));
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setNom(jsonDocument.getString("last_name"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPrenom(jsonDocument.getString("first_name"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setAdresse(jsonDocument.getString("address"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setCodePostal(jsonDocument.getString("postal_code"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setTelephone(jsonDocument.getString("phone"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setVille(jsonDocument.getString("city"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPays(jsonDocument.getString("country"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setDocumentStatus(jsonDocument.getString("status"));
                                } catch (JSONException e) {
                                }

                                try {
                                    // The nested try lets a missing "label" be ignored separately
                                    // from a missing price or purpose object; either way the label
                                    // stays null and is replaced by "" further down.
                                    JSONObject jsonPurpose = jsonOrderItem.getJSONObject("price").getJSONObject("purpose");
                                    try {
                                        commande.setLibelle(jsonPurpose.getString("label"));
                                    } catch (JSONException e) {
                                    }
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setIdPurpose(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getInt("id"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPriceId(jsonOrderItem.getJSONObject("price").getInt("id"));

                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setOnlyBackCamera(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getBoolean("only_back_camera"));
                                } catch (JSONException e) {
                                }

                                //an "add_offer" product marks the order as an additional offer
                                try {
                                    // Only the first item's product type is checked, and the flag
                                    // is only ever set to true here, never cleared. GetOrder later
                                    // relies on this flag, since it does not read product_type
                                    // itself.
                                    String productType = jsonOrderItem.getJSONObject("price").getJSONObject("product").getString("product_type");
                                    if(productType != null){
                                        if(productType.equals("add_offer")){
                                          commande.setAddOffer(true);
                                        }
                                    }
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setDrapeau(jsonOrderItem.getJSONObject("price").getJSONObject("use_in_country").getString("country_code"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setRejectReasons(jsonDocument.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPhotoBoards(jsonDocument.getJSONArray("photo_boards"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setCountryName(jsonOrderItem.getJSONObject("price").getJSONObject("use_in_country").getString("country_name"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setIconDocument(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getJSONObject("icon").getString("url"));
                                } catch (JSONException e) {
                                }

                                try {
                                    JSONObject jsonPrice = jsonOrderItem.getJSONObject("price");
                                    try {
                                        commande.setPriceValue(jsonPrice.getDouble("amount"));
                                    } catch (JSONException e) {
                                    }
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPriceCurrency(jsonOrderItem.getJSONObject("price").getString("local_currency_symbol"));
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }

                    // Fallback when the first item gave no country name: scans every order item
                    // for price.parent_price.use_in_country. Items without a parent_price are
                    // skipped, and a later matching item overwrites an earlier one, so the last
                    // match wins.
                    if(commande.getCountryName() == null || commande.getCountryName().equals("")){
                        if (commande.getOrderItems() != null && commande.getOrderItems().length() > 0) {
                            for (int j = 0; j < commande.getOrderItems().length(); j++) {

                                JSONObject item = null;

                                try {
                                    item = (JSONObject) commande.getOrderItems().get(j);
                                } catch (JSONException e) {
                                }
                                if (item != null) {
                                    JSONObject jsonPrice = null;
                                    try {
                                        jsonPrice = item.getJSONObject("price");
                                    } catch (JSONException e) {
                                    }

                                    if (jsonPrice != null) {
                                        JSONObject jsonParentPrice = null;

                                        try {
                                            jsonParentPrice = jsonPrice.getJSONObject("parent_price");
                                        } catch (JSONException e) {
                                            continue;
                                        }

                                        if (jsonParentPrice != null) {
                                            try {
                                                commande.setDrapeau(jsonParentPrice.getJSONObject("use_in_country").getString("country_code"));
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                commande.setCountryName(jsonParentPrice.getJSONObject("use_in_country").getString("country_name"));
                                            } catch (JSONException e) {
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }

                    // Takes the first ten characters of created_at as yyyy-MM-dd and reformats
                    // them as a medium date in the device locale. Only ParseException is caught,
                    // so created_at must be at least ten characters long.
                    if (createdAt != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date date = null;
                        try {
                            date = dateFormat.parse(createdAt.substring(0, 10));
                            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

                            String formattedDate = df.format(date);
                            commande.setDate(formattedDate);
                        } catch (ParseException e) {
                        }
                    }

                    // Leaves the label as an empty string rather than null when none was found.
                    if(commande.getLibelle() == null){
                        commande.setLibelle("");
                    }

                    // Appended even when most fields failed to parse, so the list keeps one entry
                    // per JSON object in the page.
                    arrayOfCommandes.add(commande);
                }


                // Attach the adapter to a ListView

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // This runnable is posted with zero delay to the Handler of the thread
                        // running onPostExecute, so it runs on a later pass of that thread's
                        // message queue. The view may be gone by then, hence the repeated check.
                        if(getView() == null){
                            return;
                        }

                        waitWebView.setVisibility(View.GONE);
                        activity.mainLoadingLayout.setVisibility(View.GONE);

                        // Page 1 builds the adapter over arrayOfCommandes and installs the click
                        // listener. Later pages already share that list, so notifying the adapter
                        // is enough to show the appended rows.
                        if(currentPage == 1) {
                            adapter = new SINewCommandesAdapter(activity, R.layout.row_commande_new, arrayOfCommandes);
                            // Gives the adapter a back-reference, for example so a row can call
                            // deleteCommande on this fragment.
                            adapter.historiqueFragment = SIHistoriqueFragment.this;
                            ListView commandesListView = getView().findViewById(R.id.commandesListView);
                            commandesListView.setAdapter(adapter);
                            commandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Shifts past the header row. Example: tapping the first order
                                    // gives position 1, which becomes index 0; tapping the header
                                    // gives -1 and is ignored.
                                    position = position - 1;

                                    //header
                                    if ((position) < 0) {
                                        return;
                                    }
                                    // Ignores clicks beyond the loaded orders, such as a footer
                                    // row, so the get() below cannot go out of range.
                                    if (position >= arrayOfCommandes.size()) {
                                        return;
                                    }
                                    // GetOrder is given the same SICommande instance held in the
                                    // list, so the detail fetch updates the row's data in place.
                                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                    GetOrder getOrder = new GetOrder();
                                    getOrder.idOrder = arrayOfCommandes.get(position).getIdOrder();
                                    getOrder.commande = arrayOfCommandes.get(position);
                                    getOrder.startTask();
                                }
                            });
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        // Cleared only here, after the rows are shown, so the scroll listener
                        // stays idle until the adapter holds the new page.
                        isLoading = false;

                        //si aucune commandes
                        if(arrayOfCommandes.size() == 0){
                            TextView emptyCommandeTextView = getView().findViewById(R.id.emptyTextView);
                            emptyCommandeTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
                            emptyCommandeTextView.setVisibility(View.VISIBLE);
                        } else {

                            // Searches only the pages loaded so far; if the wanted order is on a
                            // later page, nothing opens and currentCommande keeps its value for
                            // the next page load.
                            if(currentCommande > 0){
                                for(SICommande commande : arrayOfCommandes) {
                                    if (commande.getIdOrder() == currentCommande){

                                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                        GetOrder getOrder = new GetOrder();
                                        getOrder.idOrder = commande.getIdOrder();
                                        getOrder.commande = commande;
                                        getOrder.startTask();

                                        // Cleared so a later page load or reload does not reopen
                                        // the same order.
                                        currentCommande = 0;

                                        break;
                                    }
                                }
                            }

                        }

                    }
                }, 0);
            } else {
                // On a failed request only the waiting animation is hidden before the error dialog
                // appears; the OK button just dismisses the dialog.
                waitWebView.setVisibility(View.GONE);
                // display an alertview
                new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                    }
                }).show();
            }
        }
    }

    /**
     * Downloads a file by uid and decodes it into a Bitmap stored on the given order. The caller
     * must set uid and commande before starting it.
     */
    public class GetFile extends SIAsyncTask {
        public InputStream inputStream;
        public String uid;
        public SICommande commande;

        @Override
        protected Void doInBackground(Void... voids) {
            inputStream = SIWebServices.getFile(activity, uid);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (inputStream != null) {
                // decodeStream returns null for data it cannot decode, and that null is then
                // stored as the order's photo.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                commande.setPhoto(bitmap);
            }
        }
    }

    /**
     * Loads the full detail of one order and refreshes the given SICommande with it, then opens
     * SIDetailV2Fragment for it. idOrder and commande must both be set before startTask.
     */
    public class GetOrder extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public int idOrder;
        public SICommande commande;


        @Override
        protected Void doInBackground(Void... voids) {
            // The id travels in idOrder rather than being read from commande, so the two must
            // describe the same order.
            resultFlux = SIWebServices.getOrder(activity, idOrder);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Returns early if the list screen's view is gone, so no detail screen is pushed over
            // a destroyed fragment.
            if(getView() == null){
                return;
            }

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(getView() == null){
                return;
            }

            if(resultFlux != null && resultFlux.getData() != null){

                JSONObject jsonOrder = null;
                if(resultFlux.getData() != null) {
                    try {
                        jsonOrder = resultFlux.getData().getJSONObject("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // If the response has no "result" object, the overlay is already hidden and
                // nothing else happens: no dialog and no navigation.
                if(jsonOrder != null) {

                    // Overwrites fields on the existing SICommande; fields absent from this
                    // response keep the values set by the list parse.
                    commande.setCommandeDict(jsonOrder);

                    try {
                        commande.setMessageProgress(jsonOrder.getString("message_progress"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setValueProgress(jsonOrder.getInt("value_progress"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setCountryCodeForPurpose(jsonOrder.getString("origin_country_code_for_purpose"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setStatus(jsonOrder.getString("status"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setOrderItems(jsonOrder.getJSONArray("order_items"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setOptionalOffersAvailable(jsonOrder.getJSONArray("optional_offers_available"));
                    } catch (JSONException e) {
                    }

                    try {
                        // As in the list parse, priceIdMain comes from the top-level data, not
                        // from the order object.
                        JSONObject additionalOfferMain = resultFlux.getData().getJSONObject("additional_offer_main");
                        commande.setPriceIdMain(additionalOfferMain.getInt("id"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setIdOrder(jsonOrder.getInt("id"));
                    } catch (JSONException e) {
                    }

                    JSONObject userDevice = null;
                    try {
                        userDevice = jsonOrder.getJSONObject("user_device");
                    } catch (JSONException e) {
                    }
                    if (userDevice != null) {
                        JSONObject abTesting = null;
                        try {
                            abTesting = userDevice.getJSONObject("ab_testing");
                        } catch (JSONException e) {
                        }
                        if (abTesting != null) {
                            try {
                                commande.setCodeAB(abTesting.getString("code"));
                            } catch (JSONException e) {
                            }
                        }
                    }

                    String createdAt = null;
                    if (commande.getOrderItems() != null && commande.getOrderItems().length() > 0) {
                        JSONObject jsonOrderItem = null;

                        try {
                            jsonOrderItem = (JSONObject) commande.getOrderItems().get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonOrderItem != null) {
                            JSONObject jsonDocument = null;
                            try {
                                jsonDocument = jsonOrderItem.getJSONObject("document");
                            } catch (JSONException e) {
                            }
                            if (jsonDocument != null) {
                                try {
                                    createdAt = jsonDocument.getString("created_at");
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setDocumentId(jsonDocument.getInt("id"));
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setUidPhoto(jsonDocument.getJSONObject("photo").getString("uid"));
                                } catch (JSONException e) {
                                }
                                // The detail response also provides uids for the board-sized and
                                // digital-sized versions of the photo, which the list parse does
                                // not read.
                                try {
                                    commande.setPhotoUidBoardResizeId(jsonDocument.getJSONObject("photo_resized_for_board").getString("uid"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setUidPhotoDigital(jsonDocument.getJSONObject("photo_resized_for_digital").getString("uid"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setUidSignature(jsonDocument.getJSONObject("signature").getString("uid"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setNom(jsonDocument.getString("last_name"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPrenom(jsonDocument.getString("first_name"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setAdresse(jsonDocument.getString("address"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setCodePostal(jsonDocument.getString("postal_code"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setTelephone(jsonDocument.getString("phone"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setVille(jsonDocument.getString("city"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPays(jsonDocument.getString("country"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setDocumentStatus(jsonDocument.getString("status"));
                                } catch (JSONException e) {
                                }

                                // Unlike the list parse, the price id of the first item is not
                                // read here, so priceId keeps its list value unless the add-offer
                                // loop below replaces it.
                                try {
                                    commande.setLibelle(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getString("label"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setIdPurpose(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getInt("id"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setOnlyBackCamera(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getBoolean("only_back_camera"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setDrapeau(jsonOrderItem.getJSONObject("price").getJSONObject("use_in_country").getString("country_code"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setRejectReasons(jsonDocument.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPhotoBoards(jsonDocument.getJSONArray("photo_boards"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setCountryName(jsonOrderItem.getJSONObject("price").getJSONObject("use_in_country").getString("country_name"));
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setIconDocument(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getJSONObject("icon").getString("url"));
                                } catch (JSONException e) {
                                }
                                try {
                                    // Board and photo descriptions are read only here, from the
                                    // first item's purpose, and are not available from the list
                                    // parse.
                                    commande.setPhotoBoardDescription(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getString("photo_board_description"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPhotoDescription(jsonOrderItem.getJSONObject("price").getJSONObject("purpose").getString("photo_description"));
                                } catch (JSONException e) {
                                }

                                try {
                                    commande.setPriceValue(jsonOrderItem.getJSONObject("price").getDouble("amount"));
                                } catch (JSONException e) {
                                }
                                try {
                                    commande.setPriceCurrency(jsonOrderItem.getJSONObject("price").getString("local_currency_symbol"));
                                } catch (JSONException e) {
                                }

                                // For an add-on order, whose flag was set during the list parse,
                                // the purpose id comes from the second item's parent price
                                // instead, replacing the one read from the first item.
                                if(commande.isAddOffer() && commande.getOrderItems().length() > 1) {
                                    JSONObject jsonOrderItem1 = null;

                                    try {
                                        jsonOrderItem1 = (JSONObject) commande.getOrderItems().get(1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (jsonOrderItem1 != null) {
                                        try {
                                            commande.setIdPurpose(jsonOrderItem1.getJSONObject("price").getJSONObject("parent_price").getJSONObject("purpose").getInt("id"));
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                                //use the price of the item that needs sending by post or verification
                                if (commande.isAddOffer() && commande.getOrderItems().length() > 1) {
                                    // Scans every item of an add-on order. Items whose price or
                                    // product cannot be read are skipped.
                                    for (int i = 0; i < commande.getOrderItems().length(); i++) {


                                        JSONObject item = null;

                                        try {
                                            item = (JSONObject) commande.getOrderItems().get(i);
                                        } catch (JSONException e) {
                                            continue;
                                        }

                                        if (item != null) {


                                            JSONObject jsonProduct = null;
                                            try {
                                                jsonProduct = item.getJSONObject("price").getJSONObject("product");
                                            } catch (JSONException e) {
                                                continue;
                                            }

                                            if (jsonProduct != null) {

                                                boolean send_by_post_needed = false;

                                                try {
                                                    send_by_post_needed = jsonProduct.getBoolean("send_by_post_needed");
                                                } catch (JSONException e) {

                                                }

                                                boolean verification_needed = false;
                                                try {
                                                    verification_needed = jsonProduct.getBoolean("verification_needed");
                                                } catch (JSONException e) {

                                                }

                                                // Any item whose product needs sending by post or
                                                // verification supplies the price id; if several do,
                                                // the last one in order_items wins.
                                                if(send_by_post_needed || verification_needed) {

                                                    try {
                                                        commande.setPriceId(item.getJSONObject("price").getInt("id"));
                                                    } catch (JSONException e) {
                                                    }

                                                }


                                            }

                                        }


                                    }
                                }
                            }
                        }
                    }

                    if (createdAt != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date date = null;
                        try {
                            date = dateFormat.parse(createdAt.substring(0, 10));
                            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

                            String formattedDate = df.format(date);
                            commande.setDate(formattedDate);
                        } catch (ParseException e) {
                        }
                    }

                    if (commande.getLibelle() == null) {
                        commande.setLibelle("");
                    }

                    // Hands the refreshed order to a new detail fragment and pushes it through the
                    // activity's navigation.
                    SIDetailV2Fragment detailFragment = new SIDetailV2Fragment();
                    detailFragment.commande = commande;
                    activity.pushFragment(detailFragment, true);
                }
            } else {
                waitWebView.setVisibility(View.GONE);

                // display an alertview
                new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                    }
                }).show();
            }
        }
    }

    /**
     * Deletes one order on the server, then rebuilds the history from page 1 whatever the response
     * was.
     */
    public class DeleteCommande extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public SICommande commande;

        @Override
        protected Void doInBackground(Void... voids) {
            // commande must be set before startTask; its order id is what gets deleted.
            resultFlux = SIWebServices.suppressionCommande(activity, commande.getIdOrder());


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A new list plus page 1 makes the reload's result handler create a new adapter over
            // this list, rather than appending to the list the old adapter holds.
            arrayOfCommandes = new ArrayList<>();
            currentPage = 1;
            // This reload leaves isLoading and endPagination as they are, and the loading overlay
            // shown by deleteCommande stays up until the reload result arrives.
            new GetCommandes().startTask();

        }
    }



}
