/*
 * Loads the customer's orders for the after-sales screen and lists them. initView wires the header
 * buttons, shows a waiting animation in a WebView and starts GetCommandes. GetCommandes calls
 * SIWebServices.getCommandes in its background step, and its onPostExecute turns each JSON entry
 * under "result" into an SICommande held in arrayOfCommandes. For each order, a GetFile task
 * fetches the photo by uid and sets the decoded bitmap on that same SICommande object. Two seconds
 * after parsing, a posted Runnable hides the activity's loading layout, binds the list through
 * SISAVCommandesAdapter and opens SISAVQuestionFragment for the tapped order.
 */
package com.cytabex.fragments.sav;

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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.adapters.SISAVCommandesAdapter;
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

public class SISAVCommandeFragment extends Fragment {

    /**
     * Set in onAttach, so the host must be an SIMainActivity or the cast throws
     * ClassCastException; both inner tasks use it for web service calls, analytics and navigation.
     */
    private SIMainActivity activity;
    /**
     * Orders in the order the server returned them; the adapter and the click listener both index
     * this list, so a row position maps to the same SICommande.
     */
    private ArrayList<SICommande> arrayOfCommandes;
    private ListView commandesListView;
    private WebView waitWebView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_sav_commande, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView relies on getView(), which only returns the inflated layout once onCreateView
        // has returned, so it is called here and not earlier in the lifecycle.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen from a pushed fragment logs another
        // screen_view event.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SAVCommande");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SISAVCommandeViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void initView()
    {
        ImageView tmpImageView;

        tmpImageView = getView().findViewById(R.id.btnMenuImageView);
        tmpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ouvrir le menu
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        tmpImageView = getView().findViewById(R.id.backImageView);
        tmpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView tmpTextView;

        tmpTextView = getView().findViewById(R.id.message1TextView);
        tmpTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        commandesListView = getView().findViewById(R.id.commandesListView);

        // préparer la webview
        waitWebView = getView().findViewById(R.id.waitWebView);

        // The assets folder is the base URL, so the relative image source waiting.gif resolves to
        // a file in the app's assets; the page shows only that centred image.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center><img height=\"100px\" src=\"waiting.gif\" /></center></body></html>", "text/html", "UTF-8", null);


        // Focus, scrolling and zoom are switched off because the view only displays the waiting
        // image and takes no input.
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Stays visible until GetCommandes.onPostExecute hides it, on both the success and the
        // error path.
        waitWebView.setVisibility(View.VISIBLE);

        // A fresh list is created on each initView call, before the task that fills it starts.
        arrayOfCommandes = new ArrayList<>();

        // récupérer les demandes du client
        GetCommandes getCommandes = new GetCommandes();
        getCommandes.startTask();
    }

    /**
     * Fetches the orders off the main thread and builds the list; onPostExecute only reads the
     * resultFlux field that doInBackground stored.
     */
    public class GetCommandes extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Kept in a field rather than returned because the task's result type is Void.
            resultFlux = SIWebServices.getCommandes(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The fragment's view can be destroyed while the request runs; returning here keeps
            // the code below from touching views that no longer exist.
            if (getView() == null)
                return;

            waitWebView.setVisibility(View.GONE);

            // A null result or null data counts as failure and leads to the alert in the else
            // branch; a payload without a "result" array gives an empty list instead.
            if (resultFlux != null && resultFlux.getData() != null) {

                JSONArray commandes = null;

                // récupérer les commandes
                try {
                    // A missing or non-array "result" leaves commandes null, so the loop below
                    // runs zero times and the empty-list text is shown.
                    commandes = resultFlux.getData().getJSONArray("result");
                } catch (JSONException e) { }

                // parcourir les commandes
                for (int i = 0; commandes != null && i < commandes.length(); i++) {
                    JSONObject commande = null;
                    try {
                        commande = (JSONObject) commandes.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (commande != null) {

                        // interpréter la commande
                        SICommande tmpCommande = new SICommande();

                        // récupérer le status
                        try {
                            tmpCommande.setStatus(commande.getString("status"));
                        } catch (JSONException e) { }

                        // informations relatives au produit
                        try {
                            tmpCommande.setOrderItems(commande.getJSONArray("order_items"));
                        } catch (JSONException e) { }

                        try {
                            tmpCommande.setOptionalOffersAvailable(commande.getJSONArray("optional_offers_available"));
                        } catch (JSONException e) { }

                        try {
                            // Read from the top-level payload, not from the order, so every order
                            // in one response gets the same id.
                            tmpCommande.setPriceIdMain(resultFlux.getData().getJSONObject("additional_offer_main").getInt("id"));
                        } catch (JSONException e) { }

                        // id de la commande
                        try {
                            tmpCommande.setIdOrder(commande.getInt("id"));
                        } catch (JSONException e) { }

                        String created_at = null;
                        // Only the first order item is used: its document supplies the creation
                        // date, the customer's name and address, the photo and signature uids, the
                        // reject reasons and the photo boards, and its price purpose supplies the
                        // label.
                        if (tmpCommande.getOrderItems() != null && tmpCommande.getOrderItems().length() > 0) {
                            JSONObject item = null;
                            try {
                                item = (JSONObject) tmpCommande.getOrderItems().get(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (item != null) {
                                JSONObject document = null;
                                try {
                                    document = item.getJSONObject("document");
                                } catch (JSONException e) { }

                                if (document != null) {
                                    try {
                                        created_at = document.getString("created_at");
                                    } catch (JSONException e) { }

                                    // document et photo
                                    try {
                                        tmpCommande.setDocumentId(document.getInt("id"));
                                    } catch (JSONException e) { }

                                    try {
                                        tmpCommande.setUidPhoto(document.getJSONObject("photo").getString("uid"));
                                    } catch (JSONException e) { }

                                    try {
                                        tmpCommande.setUidSignature(document.getJSONObject("signature").getString("uid"));
                                    } catch (JSONException e) { }




                                    try {
                                        tmpCommande.setNom(document.getString("last_name"));
                                    } catch (JSONException e) { }

                                    try {
                                        tmpCommande.setAdresse(document.getString("address"));
                                    } catch (JSONException e) { }

                                    try {
                                        tmpCommande.setCodePostal(document.getString("postal_code"));
                                    } catch (JSONException e) { }

                                    try {
                                        tmpCommande.setVille(document.getString("city"));
                                    } catch (JSONException e) { }

                                    try {
                                        tmpCommande.setPays(document.getString("country"));
                                    } catch (JSONException e) { }

                                    try {
                                        // The label comes from the item, not the document, yet it
                                        // is only read when the document exists.
                                        tmpCommande.setLibelle(item.getJSONObject("price").getJSONObject("purpose").getString("label"));
                                    } catch (JSONException e) { }

                                    try {
                                        tmpCommande.setRejectReasons(document.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                                    } catch (JSONException e) { }

                                    try {
                                        tmpCommande.setPhotoBoards(document.getJSONArray("photo_boards"));
                                    } catch (JSONException e) { }
                                }
                            }
                        }

                        // réformater la date
                        if (created_at != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            Date tmpDate;
                            try {
                                // Only the first ten characters, the yyyy-MM-dd part, are parsed,
                                // so any time or zone suffix is ignored; the date is then printed
                                // again in the device locale's medium date style, and an
                                // unparseable prefix leaves the date unset.
                                tmpDate = sdf.parse(created_at.substring(0, 10));
                                DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                                String dateInString = formatter.format(tmpDate);
                                tmpCommande.setDate(dateInString);
                            } catch (ParseException e) { }
                        }

                        // Code reading getLibelle gets an empty string rather than null when the
                        // price path was absent.
                        if (tmpCommande.getLibelle() == null) {
                            tmpCommande.setLibelle("");
                        }

                        arrayOfCommandes.add(tmpCommande);

                        // télécharger la photo
                        GetFile getFile = new GetFile();
                        getFile.commande = tmpCommande;
                        getFile.uid = tmpCommande.getUidPhoto();
                        getFile.startTask();
                    }
                }


                // afficher la liste après un délai
                Handler handler = new Handler();

                // Create the Runnable object
                Runnable r = new Runnable() {
                    // The activity's loading layout is hidden before the view check, because it
                    // belongs to the activity and must disappear even when this fragment's view is
                    // gone.
                    public void run() {

                        // masquer la progress bar
                        activity.mainLoadingLayout.setVisibility(View.GONE);
                        if (getView() == null)
                            return;

                        // afficher la liste
                        SISAVCommandesAdapter commandesAdapter = new SISAVCommandesAdapter(activity, R.layout.row_sav_commande, arrayOfCommandes);
                        ListView listView = getView().findViewById(R.id.commandesListView);
                        listView.setAdapter(commandesAdapter);

                        // écouteur au clic
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                // The position indexes arrayOfCommandes directly, which matches
                                // because the adapter was built from this same list.
                                final SICommande commande = arrayOfCommandes.get(position);
                                SISAVQuestionFragment savQuestionFragment = new SISAVQuestionFragment();
                                savQuestionFragment.commande = commande;
                                activity.pushFragment(savQuestionFragment, true);
                            }
                        });


                    }
                };

                // Post the Runnable with a delay of 2 secs (2000 ms)
                handler.postDelayed(r, 2000);

                // Runs at once, before the delayed binding, so with zero orders the empty text
                // appears immediately while the loading layout stays until the Runnable fires.
                if (arrayOfCommandes.size() == 0) {
                    // afficher le texte "liste vide"
                    TextView textView = getView().findViewById(R.id.emptyTextView);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {

                // afficher le message d'erreur
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            // The handler is empty because an AlertDialog dismisses itself on a
                            // button press, so OK only closes the message.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Downloads one file by uid in the background and decodes it into the order's photo; uid and
     * commande must both be set before startTask.
     */
    public class GetFile extends SIAsyncTask {

        public String uid;
        public InputStream inputStream;
        public SICommande commande;

        @Override
        protected Void doInBackground(Void... params) {
            inputStream = SIWebServices.getFile(activity, uid);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (inputStream != null) {
                // decodeStream returns null for data it cannot decode, in which case the photo is
                // set to null.
                commande.setPhoto(BitmapFactory.decodeStream(inputStream));
            }
        }
    }

}
