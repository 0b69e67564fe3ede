/*
 * Lists the user's orders that can still get a postal print offer, and opens the offer flow for
 * the one the user taps. Once the view exists, initViews wires the header, shows a loading
 * animation and starts GetCommandes. GetCommandes fetches all orders and keeps only those with a
 * postal optional offer in arrayOfCommandes. For each kept order it starts a GetFile that
 * downloads its photo, then binds the list two seconds later. Tapping a row runs GetOrder, which
 * refetches that order in full and builds a separate SICommande for the add-offer flow. GetOrder
 * stores it on the activity and pushes SIAddOfferChoosePrintFragment. onAttach must have set
 * activity before any view or task code runs, since every listener and task reads it.
 */
package com.cytabex.fragments.impression;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.adapters.SICommandesImprimerAdapter;
import com.cytabex.fragments.historique.addoffer.SIAddOfferChoosePrintFragment;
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

public class SIImprimerFragment extends Fragment {

    /**
     * Host activity, set in onAttach by a cast, so hosting this fragment in any other activity
     * throws ClassCastException. The tasks and listeners use it for the drawer, analytics, the
     * loading overlay, navigation and the shared currentCommande.
     */
    private SIMainActivity activity;

    /**
     * Read only in initViews, so it must be set before the view is created to decide whether the
     * back arrow shows.
     */
    public boolean back;
    public int currentCommande;

    /**
     * Loading animation shown while GetCommandes runs; its onPostExecute hides it whatever the
     * result.
     */
    private WebView waitWebView;





    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every later step dereferences activity, so this cast is the first thing that must
        // succeed.
        activity = (SIMainActivity)context;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; values
     * such as back are set as fields afterwards, not passed here.
     */
    public SIImprimerFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_imprimer, container, false);
        return rootView;
    }

    /**
     * Logs a screen-view analytics event on every resume, including a return from the pushed
     * add-offer fragment, so one visit can log several events.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle1 = new Bundle();
        bundle1.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Imprimer");
        bundle1.putString(FirebaseAnalytics.Param.SCREEN_CLASS,"SIImprimerViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // initViews calls getView(), which is only non-null from this point, so the setup cannot
        // move into onCreateView.
        initViews();
    }

    /**
     * Each call resets arrayOfCommandes, adds a header view to the list and starts a new
     * GetCommandes fetch.
     */
    public void initViews() {

        ImageView menuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button opens the activity's navigation drawer, using the drawer and
                // menu views the activity exposes.
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is handed to the host activity rather than handled by the
                // fragment.
                activity.back(true);
            }
        });
        if(back) {
            backImageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space in the header, so the header
            // layout does not shift between the two modes.
            backImageView.setVisibility(View.INVISIBLE);
        }

        // A fresh list is created before the task starts; GetCommandes appends to this same
        // instance and the adapter later receives it, so they all share one list.
        arrayOfCommandes = new ArrayList<>();

        ListView commandesListView = (ListView)getView().findViewById(R.id.commandesListView);
        // The header is inflated against the ListView without being attached, so it gets list
        // layout params. Once added, it takes position 0, which the item click listener later
        // subtracts.
        LinearLayout listHeaderView = (LinearLayout) activity.mInflater.inflate(R.layout.header_mes_commandes, commandesListView, false);
        TextView commandesTextView = (TextView)listHeaderView.findViewById(R.id.commandesTextView);
        commandesTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
        commandesTextView.setText(getString(R.string.Menu_imprimer));
        commandesListView.addHeaderView(listHeaderView);

        waitWebView = (WebView)getView().findViewById(R.id.waitWebView);
        // The asset base URL lets the relative image src resolve inside the app's assets folder,
        // so the page shows the bundled animated image centered on a transparent background.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center><img height=\"100px\" src=\"waiting.gif\" /></center></body></html>", "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Stays visible until GetCommandes.onPostExecute sets it to GONE.
        waitWebView.setVisibility(View.VISIBLE);

        GetCommandes getCommandes = new GetCommandes();
        // The fetch starts only after the list, header and loading view are ready, because
        // onPostExecute touches all of them.
        getCommandes.startTask();
    }

    /**
     * Orders shown in the list, in response order, but only those with a postal optional offer.
     * List row i (after the header) maps to index i here.
     */
    private ArrayList<SICommande> arrayOfCommandes;


    /**
     * Fetches the order list off the UI path and filters it into arrayOfCommandes. It also starts
     * a photo download per kept order and binds the adapter after a delay.
     */
    public class GetCommandes extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public String mail, password;


        @Override
        protected Void doInBackground(Void... params) {
            // The response is parked in a field because onPostExecute reads it; a null response or
            // null data counts as failure there.
            resultFlux = SIWebServices.getCommandes(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            waitWebView.setVisibility(View.GONE);

            // On failure only an error dialog with a no-op OK button appears; the list stays empty
            // and no delayed binding is scheduled.
            if(resultFlux == null || resultFlux.getData() == null) {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }).show();
            } else {

                JSONArray commandes = null;
                try {
                    // A response without a "result" array becomes an empty array. The loop then
                    // adds nothing and the empty-state text is shown below.
                    commandes = resultFlux.getData().getJSONArray("result");
                } catch (JSONException e) {
                    commandes = new JSONArray();
                }

                for (int i = 0; i < commandes.length(); i++) {
                    JSONObject commandeJSONObject = null;
                    try {
                        // If fetching an element throws JSONException, commandeJSONObject stays
                        // null and that entry is skipped rather than aborting the whole list.
                        commandeJSONObject = (JSONObject) commandes.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (commandeJSONObject != null) {
                        SICommande commande = new SICommande();
                        // Each field is read in its own try, so a missing or mistyped key leaves
                        // only that field unset and the rest of the order is still filled.
                        try {
                            commande.setStatus(commandeJSONObject.getString("status"));
                        } catch (JSONException e) {
                        }

                        try {
                            commande.setOrderItems(commandeJSONObject.getJSONArray("order_items"));
                        } catch (JSONException e) {

                        }
                        try {
                            commande.setOptionalOffersAvailable(commandeJSONObject.getJSONArray("optional_offers_available"));
                        } catch (JSONException e) {

                        }

                        try {
                            // This id is read from the top-level response, not from the order, so
                            // every order in the list gets the same value.
                            commande.setPriceIdMain(resultFlux.getData().getJSONObject("additional_offer_main").getInt("id"));
                        } catch (JSONException e) {

                        }
                        try {
                            commande.setIdOrder(commandeJSONObject.getInt("id"));
                        } catch (JSONException e) {
                        }

                        JSONObject orderItems = null;
                        // Only the first order item is used; any further items are ignored for
                        // display.
                        if (commande.getOrderItems() != null && commande.getOrderItems().length() > 0) {
                            try {
                                orderItems = (JSONObject) commande.getOrderItems().get(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        JSONObject document = null;
                        if (orderItems != null) {
                            try {
                                document = orderItems.getJSONObject("document");
                            } catch (JSONException e) {

                            }
                        }

                        String dateDoc = null;
                        // Without a document none of the fields below are read, so the date,
                        // names, address and label all stay unset for that order.
                        if (document != null) {
                            try {
                                dateDoc = document.getString("created_at");
                            } catch (JSONException e) {

                            }
                            try {
                                commande.setDocumentId(document.getInt("id"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setUidPhoto(document.getJSONObject("photo").getString("uid"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setUidSignature(document.getJSONObject("signature").getString("uid"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setNom(document.getString("last_name"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setAdresse(document.getString("address"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setCodePostal(document.getString("postal_code"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setVille(document.getString("city"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setPays(document.getString("country"));
                            } catch (JSONException e) {
                            }
                            try {
                                // The label sits under the first item's price.purpose; it is read
                                // inside the document check, so an order without a document gets
                                // no label here.
                                commande.setLibelle(orderItems.getJSONObject("price").getJSONObject("purpose").getString("label"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setRejectReasons(document.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setPhotoBoards(document.getJSONArray("photo_boards"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setIdPurpose(orderItems.getJSONObject("price").getJSONObject("purpose").getInt("id"));
                            } catch (JSONException e) {
                            }
                        }

                        // Only the first ten characters are parsed as year-month-day, dropping any
                        // time part. The result is reformatted in the device locale's medium date
                        // style; a parse failure leaves the date unset.
                        if (dateDoc != null) {
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            try {
                                Date birthDate = inputFormat.parse(dateDoc.substring(0, 10));
                                DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                                String dateText = date.format(birthDate);
                                commande.setDate(dateText);
                            } catch (ParseException e) {

                            }
                        }

                        // Guarantees a non-null label for every order that reaches the list, even
                        // when the document or purpose was missing.
                        if (commande.getLibelle() == null) {
                            commande.setLibelle("");
                        }

                        // Keeps an order only if one of its optional offers has
                        // product.send_by_post_needed true. Offers without that boolean are
                        // skipped via continue, and a false flag simply moves on.
                        JSONArray offersJSONArray = commande.getOptionalOffersAvailable();
                        if (offersJSONArray != null && offersJSONArray.length() > 0) {
                            for (int j = 0; j < offersJSONArray.length(); j++) {
                                JSONObject offer = null;
                                try {
                                    offer = (JSONObject) offersJSONArray.get(j);
                                } catch (JSONException e) {

                                }
                                if (offer != null) {
                                    JSONObject product = null;
                                    try {
                                        product = offer.getJSONObject("product");
                                    } catch (JSONException e) {

                                    }

                                    if (product != null) {
                                        boolean send_by_post_needed;
                                        try {
                                            send_by_post_needed = product.getBoolean("send_by_post_needed");
                                        } catch (JSONException e) {
                                            continue;
                                        }

                                        // On the first postal offer found the order is added once
                                        // and one photo download starts, then break stops the
                                        // scan. With two postal offers, for example, the order is
                                        // still listed only once.
                                        if (send_by_post_needed) {
                                            arrayOfCommandes.add(commande);
                                            // The photo arrives asynchronously and is set on the
                                            // same commande object the list holds, so rows can be
                                            // bound before their photo exists.
                                            GetFile getFile = new GetFile();
                                            getFile.commande = commande;
                                            getFile.uid = commande.getUidPhoto();
                                            getFile.startTask();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The list is bound two seconds after parsing rather than at once. The Handler
                // uses the looper of the thread running onPostExecute.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is hidden before the view check, so it clears even if the
                        // fragment's view was destroyed during the delay.
                        activity.mainLoadingLayout.setVisibility(View.GONE);
                        // If the user left within the two seconds, there is no view to bind and
                        // the adapter is never created.
                        if(getView() == null) {
                            return;
                        }
                        SICommandesImprimerAdapter adapter = new SICommandesImprimerAdapter(activity, R.layout.row_imprimer, arrayOfCommandes);
                        ListView commandesListView = (ListView)getView().findViewById(R.id.commandesListView);
                        commandesListView.setAdapter(adapter);
                        commandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                // Position 0 is the list header
                                i--;

                                if(i < 0) {
                                    return;
                                }

                                // Rejects positions past the data, such as any footer, so the get
                                // calls below cannot go out of range.
                                if(i >= arrayOfCommandes.size()) {
                                    return;
                                }

                                // Shown here and hidden again in GetOrder.onPostExecute, provided
                                // the fragment still has a view then.
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                GetOrder getOrder = new GetOrder();
                                getOrder.idOrder = arrayOfCommandes.get(i).getIdOrder();
                                // The same SICommande held by the list is passed, so GetOrder's
                                // updates also change that list entry.
                                getOrder.commande = arrayOfCommandes.get(i);
                                getOrder.startTask();
                            }
                        });
                    }
                }, 2000);

                // Runs immediately, not after the two-second delay, so the empty message can
                // appear before the loading overlay is hidden.
                if(arrayOfCommandes.size() == 0 && getView() != null) {
                    TextView emptyTextView = (TextView)getView().findViewById(R.id.emptyTextView);
                    emptyTextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                    emptyTextView.setVisibility(View.VISIBLE);
                }

            }

        }
    }

    /**
     * Reloads one order in full by id, updates the tapped list entry and hands a trimmed copy to
     * the add-offer flow.
     */
    public class GetOrder extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public int idOrder;
        public SICommande commande;


        @Override
        protected Void doInBackground(Void... params) {
            // idOrder and commande must be set before startTask, since this runs with whatever the
            // fields hold.
            resultFlux = SIWebServices.getOrder(activity, idOrder);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // If the view is gone the task returns before hiding mainLoadingLayout, leaving the
            // overlay as the host left it.
            if(getView() == null) {
                return;
            }

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(getView() == null) {
                return;
            }

            if(resultFlux == null || resultFlux.getData() == null) {

                // The wait view was already hidden by GetCommandes, so on this path only the
                // dialog is visible to the user.
                waitWebView.setVisibility(View.GONE);

                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }).show();
            } else {

                JSONObject receiptJSONObject = null;
                try {
                    // A JSONException here leaves receiptJSONObject null, and nothing further
                    // happens: no dialog and no navigation.
                    receiptJSONObject = resultFlux.getData().getJSONObject("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    receiptJSONObject = null;
                }
                if(receiptJSONObject != null) {
                    // The raw order object is kept on the commande alongside the individual fields
                    // parsed from it below.
                    commande.setCommandeDict(receiptJSONObject);

                    try {
                        commande.setMessageProgress(receiptJSONObject.getString("message_progress"));
                    } catch (JSONException e) {

                    }
                    try {
                        commande.setValueProgress(receiptJSONObject.getInt("value_progress"));
                    } catch (JSONException e) {

                    }
                    try {
                        commande.setStatus(receiptJSONObject.getString("status"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setOrderItems(receiptJSONObject.getJSONArray("order_items"));
                    } catch (JSONException e) {
                    }
                    try {
                        commande.setOptionalOffersAvailable(receiptJSONObject.getJSONArray("optional_offers_available"));
                    } catch (JSONException e) {

                    }

                    try {
                        // As in the list parse, this comes from the top-level response rather than
                        // from the order object.
                        commande.setPriceIdMain(resultFlux.getData().getJSONObject("additional_offer_main").getInt("id"));
                    } catch (JSONException e) {

                    }
                    try {
                        commande.setIdOrder(receiptJSONObject.getInt("id"));
                    } catch (JSONException e) {
                    }
                    // The A/B code is nested two optional levels deep; a missing level at either
                    // step just leaves the code unset.
                    JSONObject user_device = null;
                    try {
                        user_device = receiptJSONObject.getJSONObject("user_device");
                    } catch (JSONException e) {
                    }

                    if(user_device != null) {
                        JSONObject ab_testingJSONObject = null;
                        try {
                            ab_testingJSONObject = user_device.getJSONObject("ab_testing");
                        } catch (JSONException e) {
                        }
                        if(ab_testingJSONObject != null) {
                            try {
                                commande.setCodeAB(ab_testingJSONObject.getString("code"));
                            } catch (JSONException e) {
                            }
                        }
                    }

                    JSONObject orderItems = null;
                    // As in the list parse, only the first order item feeds the document and price
                    // fields.
                    if(commande.getOrderItems() != null && commande.getOrderItems().length() > 0) {
                        try {
                            orderItems = (JSONObject)commande.getOrderItems().get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    JSONObject document = null;
                    if(orderItems != null) {
                        try {
                            document = orderItems.getJSONObject("document");
                        } catch (JSONException e) {

                        }
                    }

                    String dateDoc = null;
                    if(document != null) {
                        try {
                            dateDoc = document.getString("created_at");
                        } catch (JSONException e) {

                        }
                        try {
                            commande.setDocumentId(document.getInt("id"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setUidPhoto(document.getJSONObject("photo").getString("uid"));
                        } catch (JSONException e) {
                        }
                        try {
                            // Beyond the list parse, this detail pass also reads the board-resized
                            // photo uid, first name, phone and document status. It also reads
                            // purpose flags, the usage country, the icon URL, descriptions and the
                            // price amount and symbol.
                            commande.setPhotoUidBoardResizeId(document.getJSONObject("photo_resized_for_board").getString("uid"));
                        } catch (JSONException e) {
                        }

                        try {
                            commande.setUidSignature(document.getJSONObject("signature").getString("uid"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setNom(document.getString("last_name"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setPrenom(document.getString("first_name"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setAdresse(document.getString("address"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setCodePostal(document.getString("postal_code"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setTelephone(document.getString("phone"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setVille(document.getString("city"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setPays(document.getString("country"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setDocumentStatus(document.getString("status"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setLibelle(orderItems.getJSONObject("price").getJSONObject("purpose").getString("label"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setIdPurpose(orderItems.getJSONObject("price").getJSONObject("purpose").getInt("id"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setOnlyBackCamera(orderItems.getJSONObject("price").getJSONObject("purpose").getBoolean("only_back_camera"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setDrapeau(orderItems.getJSONObject("price").getJSONObject("use_in_country").getString("country_code"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setRejectReasons(document.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setPhotoBoards(document.getJSONArray("photo_boards"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setCountryName(orderItems.getJSONObject("price").getJSONObject("use_in_country").getString("country_name"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setIconDocument(orderItems.getJSONObject("price").getJSONObject("purpose").getJSONObject("icon").getString("url"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setPhotoBoardDescription(orderItems.getJSONObject("price").getJSONObject("purpose").getString("photo_board_description"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setPhotoDescription(orderItems.getJSONObject("price").getJSONObject("purpose").getString("photo_description"));
                        } catch (JSONException e) {
                        }
                        try {
                            // getDouble also accepts a numeric string, so the amount may arrive as
                            // either a number or text.
                            commande.setPriceValue(orderItems.getJSONObject("price").getDouble("amount"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setPriceCurrency(orderItems.getJSONObject("price").getString("local_currency_symbol"));
                        } catch (JSONException e) {
                        }
                    }


                    // Same conversion as the list parse: the first ten characters are read as
                    // year-month-day and shown in the locale's medium date style.
                    if(dateDoc != null) {
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        try {
                            Date birthDate = inputFormat.parse(dateDoc.substring(0,10));
                            DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                            String dateText = date.format(birthDate);
                            commande.setDate(dateText);
                        } catch (ParseException e) {
                        }
                    }

                    if(commande.getLibelle() == null) {
                        commande.setLibelle("");
                    }

                    // Collects at most one offer, the first with send_by_post_needed true, because
                    // break stops the scan once it is added.
                    JSONArray offersJSONArray = commande.getOptionalOffersAvailable();

                    ArrayList<JSONObject> offersAvailable = new ArrayList<>();
                    if(offersJSONArray != null && offersJSONArray.length() > 0) {
                        for (int i = 0; i < offersJSONArray.length(); i++) {
                            JSONObject offer = null;
                            try {
                                offer = (JSONObject)offersJSONArray.get(i);
                            } catch (JSONException e) {

                            }
                            if(offer != null) {
                                JSONObject product = null;
                                try {
                                    product = offer.getJSONObject("product");
                                } catch (JSONException e) {

                                }
                                if(product != null) {
                                    boolean send_by_post_needed;
                                    try {
                                        send_by_post_needed = product.getBoolean("send_by_post_needed");
                                    } catch (JSONException e) {
                                        continue;
                                    }

                                    if(send_by_post_needed) {
                                        offersAvailable.add(offer);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A fresh SICommande carries only what the add-offer flow needs: price id,
                    // photo and signature uids, the resized board photo and the chosen offer. The
                    // tapped list entry is left separate from it.
                    SICommande commandeLocal = new SICommande();
                    commandeLocal.setPriceIdMain(commande.getPriceIdMain());
                    commandeLocal.setUidPhoto(commande.getUidPhoto());
                    commandeLocal.setAdditionalOffers(offersAvailable);
                    // Both flags are always true on this path, marking the order as an
                    // additional-offer order that requires a postal address.
                    commandeLocal.setAdressNeeded(true);
                    commandeLocal.setForAdditonnalOffer(true);
                    commandeLocal.setUidSignature(commande.getUidSignature());

                    commandeLocal.setPhotoUidBoardResizeId(commande.getPhotoUidBoardResizeId());

                    try {
                        // When the detail response has no postal offer, offersAvailable is empty
                        // and get(0) throws IndexOutOfBoundsException. That is caught, so the
                        // currency and symbol just stay unset.
                        commandeLocal.setCurrency(offersAvailable.get(0).getString("local_currency"));
                    } catch (JSONException | IndexOutOfBoundsException e) {

                    }
                    try {
                        commandeLocal.setCurrencySymbol(offersAvailable.get(0).getString("local_currency_symbol"));
                    } catch (JSONException | IndexOutOfBoundsException e) {

                    }

                    // The next fragment receives the order through the activity, so this must be
                    // assigned before the push.
                    activity.currentCommande = commandeLocal;

                    SIAddOfferChoosePrintFragment addOfferChoosePrintFragment = new SIAddOfferChoosePrintFragment();
                    // Navigation happens only when a result object was parsed; a failed or
                    // result-less response stays on this screen.
                    activity.pushFragment(addOfferChoosePrintFragment, true);

                }

            }
        }
    }

    /**
     * Downloads one file by uid in the background and, if a stream comes back, decodes it into the
     * commande's photo bitmap.
     */
    public class GetFile extends SIAsyncTask {

        public SICommande commande;
        public String uid;
        public InputStream inputStream;

        @Override
        protected Void doInBackground(Void... params) {
            // commande and uid must be set before startTask; GetCommandes passes the order's photo
            // uid, which is null when its document had no photo.
            inputStream = SIWebServices.getFile(activity, uid);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(inputStream != null) {
                // decodeStream returns null for data it cannot decode, so the photo may be set to
                // null even when a stream arrived.
                commande.setPhoto(BitmapFactory.decodeStream(inputStream));
            }
        }
    }

}
