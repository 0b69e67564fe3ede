/*
 * Shows the user's order history. Setting up the view builds a three-colour legend, shows a
 * waiting page in a WebView and starts GetCommandes. GetCommandes fetches the orders, maps each
 * JSON order into an SICommande in arrayOfCommandes, and starts one GetFile per order to fill in
 * its photo. Three seconds later the list is bound to an SINewCommandesAdapter; tapping a row, or
 * an order whose id matches currentCommande, pushes an SIDetailFragment. deleteCommande runs
 * DeleteCommande, which clears the list and reruns GetCommandes. Every part goes through the host
 * activity stored in onAttach.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ImageView;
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

public class SIHistoriqueFragment extends Fragment {
    /**
     * Host activity, set in onAttach before any view work runs. It supplies analytics, the drawer,
     * the shared loading overlay, fragment navigation and the context for every web service call.
     */
    private SIMainActivity activity;
    /**
     * Orders shown in the list. GetCommandes appends to it, and the adapter and the row click
     * listener index into it. It is replaced with a new empty list before each load, so a reload
     * never appends to stale entries.
     */
    private ArrayList<SICommande> arrayOfCommandes;
    private WebView waitWebView;
    /**
     * Order id to open automatically once the list loads. A value of 0 or less means none. It is
     * reset to 0 after the first match so a later reload does not open the detail again.
     */
    public int currentCommande;
    /**
     * Read only when the view is built. To take effect, it must be set before the fragment's view
     * is created.
     */
    public boolean back;

    // Required empty public constructor
    public SIHistoriqueFragment() {
    }

    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the fragment is attached to any other host, so
        // this fragment only works inside SIMainActivity.
        activity = (SIMainActivity) context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historique, container, false);
    }

    public void onResume() {
        super.onResume();

        //Send Screenview Google Analytics
        Bundle params = new Bundle();
        // Both fields carry the same fixed label, and analytics reports the screen under that
        // label.
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIHistoriqueViewController");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIHistoriqueViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews needs getView() to be non-null, and the view exists by this point because
        // onCreateView has already returned it.
        initViews();
    }

    /**
     * Besides wiring the views, this starts a fresh order load every time it is called, replacing
     * arrayOfCommandes first.
     */
    public void initViews() {
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoRegular(activity));

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(true);
            }
        });

        // INVISIBLE rather than GONE keeps the arrow's space in the layout, so the title does not
        // shift between the two cases.
        if (back)
            backImageView.setVisibility(View.VISIBLE);
        else
            backImageView.setVisibility(View.INVISIBLE);

        //Legende
        //Etat 1
        TextView etat1 = (TextView) getView().findViewById(R.id.etat1TextView);
        etat1.setTypeface(SIFonts.getLatoRegular(activity));

        View etat1View = getView().findViewById(R.id.etat1View);
        // Each legend dot gets its own GradientDrawable with a corner radius of 15 passed through
        // SIUtils.getValueInDP. The three dots differ only in colour: red, green and orange.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(255, 0, 0));
        shape.setCornerRadius(SIUtils.getValueInDP(activity, 15));
        etat1View.setBackground(shape);
        etat1View.setVisibility(View.VISIBLE);

        //Etat 2
        TextView etat2 = (TextView) getView().findViewById(R.id.etat2TextView);
        etat2.setTypeface(SIFonts.getLatoRegular(activity));

        View etat2View = getView().findViewById(R.id.etat2View);
        shape = new GradientDrawable();
        shape.setColor(Color.rgb(0, 255, 0));
        shape.setCornerRadius(SIUtils.getValueInDP(activity, 15));
        etat2View.setBackground(shape);
        etat2View.setVisibility(View.VISIBLE);

        //Etat 3
        TextView etat3 = (TextView) getView().findViewById(R.id.etat3TextView);
        etat3.setTypeface(SIFonts.getLatoRegular(activity));

        View etat3View = getView().findViewById(R.id.etat3View);
        shape = new GradientDrawable();
        shape.setColor(Color.rgb(255, 125, 0));
        shape.setCornerRadius(SIUtils.getValueInDP(activity, 15));
        etat3View.setBackground(shape);
        etat3View.setVisibility(View.VISIBLE);

        // Emptied before fetching. The click listener reads this field, so it must refer to the
        // same list the adapter is later given.
        arrayOfCommandes = new ArrayList<SICommande>();
        final ListView commandesListView = (ListView) getView().findViewById(R.id.commandesListView);

        // Inline HTML for the waiting page. Its image and font URLs depend on the asset base URL
        // passed to loadDataWithBaseURL below.
        String mUrl = "";
        mUrl += "<html><head>";
        mUrl += "<style type=\"text/css\">";
        mUrl += "@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") ";
        mUrl += "{ body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style>";
        mUrl += "<meta name=\"viewport\" content=\"width=device-width";
        mUrl += "-20, initial-scale=1.0\"/>";
        mUrl += "</head><body  style=\"background-color: transparent;\">";
        mUrl += "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";
        mUrl += "<center>" + getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";
        mUrl += "</body></html>";

        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        waitWebView.loadDataWithBaseURL("file:///android_asset/", mUrl, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        // Plus d'ascenseur horizontal
        waitWebView.setHorizontalScrollBarEnabled(false);
        // Desactivation du zoom
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        // The list stays empty and the waiting page stays visible until this task's result is
        // handled after the delay in GetCommandes.
        GetCommandes getCommandes = new GetCommandes();
        getCommandes.startTask();
    }

    /**
     * The adapter receives a reference to this fragment below, which lets a row trigger this. The
     * overlay shown here is hidden again in GetCommandes.onPostExecute once the reload's response
     * arrives.
     */
    public void deleteCommande(SICommande commande) {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        DeleteCommande deleteCommande = new DeleteCommande();
        deleteCommande.commande = commande;
        deleteCommande.startTask();
    }

    /**
     * Fetches the order list, then turns each JSON order into an SICommande. Its mail and password
     * fields are not read here.
     */
    public class GetCommandes extends SIAsyncTask {
        public SIResultFlux resultFlux;
        public String mail;
        public String password;

        @Override
        protected Void doInBackground(Void... params) {
            // The raw response is kept in resultFlux so onPostExecute can parse it. A null result
            // leads to the error dialog.
            resultFlux = SIWebServices.getCommandes(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment has lost its view while the request ran, the response is dropped and
            // nothing is touched.
            if (getView() == null) {
                return;
            }

            // Hides the overlay that deleteCommande shows. On a first load it simply stays hidden.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Traitement de la reponse du serveur
            if (getView() == null) {
                return;
            }
            // A null result or null data means the request failed, and the else branch shows an
            // error dialog. Valid data with no "result" array instead ends with an empty list and
            // the empty message.
            if ((resultFlux != null) && (resultFlux.getData() != null)) {
                JSONArray arrayCommandes = null;
                try {
                    arrayCommandes = resultFlux.getData().getJSONArray("result");
                } catch (JSONException e) {
                }
                // The null check in the condition lets a missing "result" array skip the loop
                // rather than throw.
                for (int i = 0; arrayCommandes != null && i < arrayCommandes.length(); i++) {
                    JSONObject commandeDict = null;
                    try {
                        commandeDict = (JSONObject) arrayCommandes.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If get(i) throws, commandeDict stays null and that entry is skipped without
                    // affecting the other orders.
                    if (commandeDict != null) {
                        System.out.println("LOGDEV commandeDict " + commandeDict.toString());
                        SICommande commande = new SICommande();

                        // Each field has its own try block, so a missing or mistyped key leaves
                        // only that field unset on the SICommande while the rest still parse.
                        try {
                            commande.setMessageProgress(commandeDict.getString("message_progress"));
                        } catch (JSONException e) {
                        }
                        try {
                            commande.setValueProgress(commandeDict.getInt("value_progress"));
                        } catch (JSONException e) {
                        }

                        try {
                            commande.setStatus(commandeDict.getString("status"));
                        } catch (JSONException e) {
                        }

                        try {
                            commande.setOrderItems(commandeDict.getJSONArray("order_items"));
                        } catch (JSONException e) {
                        }

                        try {
                            commande.setOptionalOffersAvailable(commandeDict.getJSONArray("optional_offers_available"));
                        } catch (JSONException e) {
                        }

                        try {
                            // Read from the top level of the response, not from the order, so
                            // every order in one load receives the same id.
                            commande.setPriceIdMain(resultFlux.getData().getJSONObject("additional_offer_main").getInt("id"));
                        } catch (JSONException e) {
                        }

                        try {
                            commande.setIdOrder(commandeDict.getInt("id"));
                        } catch (JSONException e) {
                        }

                        // The A/B code sits two levels down at user_device.ab_testing.code. If
                        // either object is missing, the code stays unset.
                        JSONObject user_device = null;
                        try {
                            user_device = commandeDict.getJSONObject("user_device");
                        } catch (JSONException e) {
                        }
                        if (user_device != null) {
                            JSONObject ab_testing = null;
                            try {
                                ab_testing = user_device.getJSONObject("ab_testing");
                            } catch (JSONException e) {
                            }
                            if (ab_testing != null) {
                                try {
                                    commande.setCodeAB(ab_testing.getString("code"));
                                } catch (JSONException e) {
                                }
                            }
                        }

                        String created_at = null;
                        // Document details, including created_at, come only from the first order
                        // item. Any further items are kept solely through setOrderItems above.
                        if ((commande.getOrderItems() != null) && (commande.getOrderItems().length() > 0)) {
                            JSONObject order_item = null;
                            try {
                                order_item = (JSONObject) commande.getOrderItems().get(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (order_item != null) {
                                JSONObject document = null;
                                try {
                                    document = order_item.getJSONObject("document");
                                } catch (JSONException e) {
                                }
                                if (document != null) {
                                    try {
                                        created_at = document.getString("created_at");
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        commande.setDocumentId(document.getInt("id"));
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        // Throws JSONException when "photo" is absent, which
                                        // leaves the uid null. GetFile is then started with a null
                                        // uid.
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

                                    // The price object sits on the order item, not on the
                                    // document, but it is only read when the document exists.
                                    JSONObject price = null;
                                    try {
                                        price = order_item.getJSONObject("price");
                                    } catch (JSONException e) {
                                    }
                                    if (price != null) {
                                        JSONObject purpose = null;
                                        try {
                                            purpose = price.getJSONObject("purpose");
                                        } catch (JSONException e) {
                                        }
                                        if (purpose != null) {
                                            try {
                                                commande.setLibelle(purpose.getString("label"));
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                commande.setOnlyBackCamera(purpose.getBoolean("only_back_camera"));
                                            } catch (JSONException e) {
                                            }
                                        }
                                    }

                                    try {
                                        // Reject reasons live under the photo object, so an order
                                        // without a photo has neither a uid nor reasons.
                                        commande.setRejectReasons(document.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        commande.setPhotoBoards(document.getJSONArray("photo_boards"));
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                        // Only the first 10 characters are parsed, matching the yyyy-MM-dd
                        // pattern. A created_at of the form yyyy-MM-ddTHH:mm:ss… is therefore read
                        // by its date part only, then reformatted in the device locale's MEDIUM
                        // style. If parsing fails, the date stays unset.
                        if (created_at != null) {
                            SimpleDateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            Date date;
                            try {
                                date = formatterIn.parse(created_at.substring(0, 10));
                                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                                commande.setDate(dateFormat.format(date));
                            } catch (ParseException pe) {
                            }
                        }

                        // Defaults the label to an empty string, so readers of getLibelle get ""
                        // rather than null when the purpose or its label is missing.
                        if (commande.getLibelle() == null)
                            commande.setLibelle("");

                        // The order is added even if most fields failed to parse, as long as the
                        // entry itself was a JSON object.
                        arrayOfCommandes.add(commande);

                        // One photo download per order, each an independent task. The photo is set
                        // on the same SICommande object the list holds, so it can arrive before or
                        // after the list is shown.
                        GetFile getFile = new GetFile();
                        getFile.commande = commande;
                        getFile.uid = commande.getUidPhoto();
                        getFile.startTask();
                    }
                }
                // The list is bound three seconds after parsing. The waiting page stays up during
                // that time and photo downloads can progress. The Handler is created here, so the
                // Runnable is posted to this thread's looper.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delay gives the fragment time to lose its view, so the view is
                        // checked again before any lookup.
                        if (getView() == null) {
                            return;
                        }

                        waitWebView.setVisibility(View.GONE);
                        SINewCommandesAdapter adapter = new SINewCommandesAdapter(activity, R.layout.row_commande_new, arrayOfCommandes);
                        // Back-reference the adapter can use to call deleteCommande.
                        adapter.historiqueFragment = SIHistoriqueFragment.this;
                        ListView commandesListView = (ListView) getView().findViewById(R.id.commandesListView);
                        commandesListView.setAdapter(adapter);

                        commandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                SIDetailFragment detailFragment = new SIDetailFragment();
                                // The position indexes arrayOfCommandes, the same list the adapter
                                // was built with, so row and order line up.
                                detailFragment.commande = arrayOfCommandes.get(position);
                                activity.pushFragment(detailFragment, true);
                            }
                        });

                        // An empty list shows the empty message and skips the auto-open check
                        // entirely.
                        if (arrayOfCommandes.size() == 0) {
                            TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
                            emptyTextView.setVisibility(View.VISIBLE);
                        } else if (currentCommande > 0) {
                            for (SICommande commande : arrayOfCommandes) {
                                if (commande.getIdOrder() == currentCommande) {
                                    SIDetailFragment detailFragment = new SIDetailFragment();
                                    detailFragment.commande = commande;
                                    activity.pushFragment(detailFragment, true);
                                    // Only the first order with a matching id is opened. If no
                                    // order matches, currentCommande keeps its value and is
                                    // checked again on the next load.
                                    currentCommande = 0;
                                    break;
                                }
                            }
                        }
                    }
                }, 3000);
            } else {
                // On failure the waiting page is hidden, the list is left as it was, and the OK
                // button only dismisses the dialog.
                waitWebView.setVisibility(View.GONE);
                AlertDialog.Builder alertBox = new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertBox.show();
            }
        }
    }

    /**
     * Downloads one photo by uid and stores it as a Bitmap on the given order.
     */
    public class GetFile extends SIAsyncTask {
        public InputStream inputStream;
        public SICommande commande;
        public String uid;

        @Override
        protected Void doInBackground(Void... params) {
            // The uid can be null when the order had no photo object. A null stream leaves the
            // order's photo unset.
            inputStream = SIWebServices.getFile(activity, uid);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (inputStream != null) {
                // BitmapFactory.decodeStream returns null for data it cannot decode, so the photo
                // can still end up null. Nothing here refreshes the adapter after the photo is
                // set.
                commande.setPhoto(BitmapFactory.decodeStream(inputStream));
            }
        }
    }

    /**
     * Deletes one order by id, then reloads the whole list.
     */
    public class DeleteCommande extends SIAsyncTask {
        public SIResultFlux resultFlux;
        public SICommande commande;

        @Override
        protected Void doInBackground(Void... params) {
            // The response is stored but never inspected, so the list is reloaded whether or not
            // the deletion succeeded.
            resultFlux = SIWebServices.suppressionCommande(activity, commande.getIdOrder());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // GetCommandes appends into this field and initViews is not rerun here, so the list
            // must be reset first. Without the reset, every remaining order would appear twice.
            // The waiting page is not shown again, so the loading overlay covers the wait instead.
            arrayOfCommandes = new ArrayList<SICommande>();
            GetCommandes getCommandes = new GetCommandes();
            getCommandes.startTask();
        }
    }
}
