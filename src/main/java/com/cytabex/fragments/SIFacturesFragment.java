/*
 * Shows the signed-in user's orders as a list, lets the user download and share an order's invoice
 * PDF, and deletes orders on request. After attachment, onActivityCreated calls initViews, which
 * shows a waiting page and starts GetCommandes. GetCommandes parses the server's JSON into
 * SICommande objects, fills arrayOfCommandes and binds it to the list. A tap on a row starts
 * GetFacture, which writes the PDF to app storage and hands it to a share intent. deleteCommande
 * runs DeleteCommande, which clears the shared list and reruns GetCommandes. The list, the waiting
 * WebView and currentCommande are shared by the fragment and these tasks.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.util.IOUtils;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.adapters.SIFacturesAdapter;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIFacturesFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; it supplies the loading overlay, drawer, navigation and
     * analytics used throughout.
     */
    private SIMainActivity activity;
    /**
     * Read only once in initViews, so it must be set before the view is created to control the
     * back button.
     */
    public boolean back;
    /**
     * Orders in list order; a row's position indexes straight into it. GetCommandes only appends,
     * so callers must replace it with a fresh list before a reload.
     */
    private ArrayList<SICommande> arrayOfCommandes;
    private WebView waitWebView;

    /**
     * Order id to open in detail once loading finishes; any value of zero or less means none. It
     * is reset to 0 after use, so the detail opens at most once.
     */
    public int currentCommande;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        this.activity = (SIMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_factures, container, false);

        return rootView;

    }

    /**
     * Logs a screen_view analytics event every time the fragment becomes visible again, not just
     * on first display.
     */
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "SIMesFacturesViewController");
        bundle.putString("screen_class", "SIMesFacturesViewController");
        this.activity.mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    /**
     * By this point the view from onCreateView exists, which initViews needs because it looks up
     * every widget through getView().
     */
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // init
        initViews();

    }

    public void initViews() {

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoRegular(this.activity));

        // Bouton "Menu"
        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SIFacturesFragment.this.activity.drawerLayout.openDrawer(SIFacturesFragment.this.activity.menuLayout);
            }
        });

        // Bouton "Retour"
        final ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIFacturesFragment.this.activity.back(true);
            }
        });
        // INVISIBLE rather than GONE keeps the button's space, so the title layout does not shift.
        if (back) {
            backImageView.setVisibility(View.VISIBLE);
        } else {
            backImageView.setVisibility(View.INVISIBLE);
        }

        // Starts from an empty list so that rebuilding the view does not show orders twice.
        this.arrayOfCommandes = new ArrayList<SICommande>();
        final ListView mesCommandesListView = (ListView) getView().findViewById(R.id.commandesListView);

        // Waiting page built as inline HTML; it shows an animated image and a localized waiting
        // message.
        String bodyWait = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
        bodyWait += "<center>" + "<img height=\"150px\" src=\"" + "waiting.gif" + "\" /></center>";
        bodyWait += "<center>" + this.getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";
        bodyWait += "</body></html>";

        this.waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        // The asset base URL makes the relative image name resolve inside the app's assets folder.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", bodyWait, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        // The waiting page stays visible until this task's onPostExecute hides it.
        GetCommandes getCommandes = new GetCommandes();
        getCommandes.startTask();

    }

    /**
     * Fetches the order list and builds the list screen from the reply; a missing or empty reply
     * shows an error dialog instead.
     */
    public class GetCommandes extends SIAsyncTask {

        public String mail;
        public String password;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Stored in a field so onPostExecute can read it.
            this.resultFlux = SIWebServices.getCommandes(SIFacturesFragment.this.activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Overlays are hidden before the view check, so they disappear even when the
            // fragment's view is already gone.
            SIFacturesFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);

            SIFacturesFragment.this.waitWebView.setVisibility(View.GONE);

            // The view may have been destroyed while the request ran; every later step looks up
            // widgets through getView(), so it stops here.
            if (SIFacturesFragment.this.getView() == null) {
                return;
            }

            if (this.resultFlux != null && this.resultFlux.getData() != null) {

                JSONArray jsonArrayCommandes = null;

                try {
                    // If the key is missing the array stays null, the loop below never runs, and
                    // the empty-list message is shown.
                    jsonArrayCommandes = this.resultFlux.getData().getJSONArray("result");
                } catch (JSONException e) {
                }

                for (int i = 0; jsonArrayCommandes != null && i < jsonArrayCommandes.length(); i++) {

                    JSONObject row = null;
                    try {
                        row = (JSONObject) jsonArrayCommandes.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Elements that cannot be read as objects are skipped, so the list holds only
                    // parsed orders.
                    if (row != null) {

                        SICommande commande = new SICommande();

                        // Each key is read in its own try block, so a missing key leaves only that
                        // field unset instead of dropping the order.
                        try {
                            commande.setStatus(row.getString("status"));
                        } catch (JSONException e) {
                        }

                        JSONArray orderItems = null;

                        try {
                            orderItems = row.getJSONArray("order_items");
                        } catch (JSONException e) {
                        }

                        commande.setOrderItems(orderItems);

                        JSONArray availableOptionnalItems = null;

                        try {
                            availableOptionnalItems = row.getJSONArray("optional_offers_available");
                        } catch (JSONException e) {
                        }

                        commande.setOptionalOffersAvailable(availableOptionnalItems);

                        int priceIdMain = 0;

                        try {
                            // Read from the top-level reply rather than from the row, so every
                            // order gets the same value; it stays 0 when the object or its id is
                            // missing.
                            priceIdMain = this.resultFlux.getData().getJSONObject("additional_offer_main").getInt("id");
                        } catch (JSONException e) {
                        }

                        commande.setPriceIdMain(priceIdMain);

                        try {
                            commande.setIdOrder(row.getInt("id"));
                        } catch (JSONException e) {
                        }

                        // document

                        JSONObject jsonDocument = null;
                        JSONObject rowOrderItems = null;

                        // Only the first order item is used for document, label and price details;
                        // later items are ignored here.
                        if (commande.getOrderItems() != null && commande.getOrderItems().length() > 0) {

                            try {
                                rowOrderItems = (JSONObject) commande.getOrderItems().get(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (rowOrderItems != null) {

                                try {
                                    jsonDocument = rowOrderItems.getJSONObject("document");
                                } catch (JSONException e) {
                                }

                            }

                        }

                        // Orders without a document keep only status, items, offers, price id and
                        // order id; their label becomes "" below.
                        if (jsonDocument != null) {

                            // Date de la commande

                            String dateString = null;

                            try {
                                dateString = jsonDocument.getString("created_at");
                            } catch (JSONException e) {
                            }

                            try {
                                commande.setDocumentId(jsonDocument.getInt("id"));
                            } catch (JSONException e) {
                            }

                            JSONObject jsonPhoto = null;
                            try {
                                jsonPhoto = jsonDocument.getJSONObject("photo");
                            } catch (JSONException e) {
                            }
                            String uidPhoto = null;

                            if (jsonPhoto != null) {

                                try {
                                    uidPhoto = jsonPhoto.getString("uid");
                                } catch (JSONException e) {
                                }

                            }

                            commande.setUidPhoto(uidPhoto);

                            JSONObject jsonSignature = null;
                            try {
                                jsonSignature = jsonDocument.getJSONObject("signature");
                            } catch (JSONException e) {
                            }
                            String uidSignature = null;

                            if (jsonSignature != null) {

                                try {
                                    uidSignature = jsonSignature.getString("uid");
                                } catch (JSONException e) {
                                }

                            }

                            commande.setUidSignature(uidSignature);

                            // Champs

                            try {
                                commande.setNom(jsonDocument.getString("last_name"));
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
                                commande.setVille(jsonDocument.getString("city"));
                            } catch (JSONException e) {
                            }
                            try {
                                commande.setPays(jsonDocument.getString("country"));
                            } catch (JSONException e) {
                            }

                            String libelle = null;

                            JSONObject jsonPrice = null;
                            try {
                                // rowOrderItems is non-null here, because a document could only
                                // have been found through it.
                                jsonPrice = rowOrderItems.getJSONObject("price");
                            } catch (JSONException e) {
                            }

                            if (jsonPrice != null) {

                                JSONObject jsonPurpose = null;
                                try {
                                    jsonPurpose = jsonPrice.getJSONObject("purpose");
                                } catch (JSONException e) {
                                }

                                if (jsonPurpose != null) {

                                    try {
                                        libelle = jsonPurpose.getString("label");
                                    } catch (JSONException e) {
                                    }

                                }

                            }

                            commande.setLibelle(libelle);

                            // raisons flashage photos

                            if (jsonPhoto != null) {

                                JSONArray jsonArrayRaisons = null;

                                try {
                                    jsonArrayRaisons = jsonPhoto.getJSONArray("photo_reject_reasons");
                                } catch (JSONException e) {
                                }

                                commande.setRejectReasons(jsonArrayRaisons);

                            }

                            // codes securité

                            JSONArray jsonArrayPhotoBoards = null;

                            try {
                                jsonArrayPhotoBoards = jsonDocument.getJSONArray("photo_boards");
                            } catch (JSONException e) {
                            }

                            commande.setPhotoBoards(jsonArrayPhotoBoards);

                            // Date de la commande

                            if (dateString != null) {

                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                try {
                                    // Only the first ten characters, the yyyy-MM-dd part of a
                                    // timestamp, are parsed; any time and zone are dropped. The
                                    // date is then shown in the device locale's medium style, and
                                    // a parse failure leaves the date unset.
                                    Date date = simpleDateFormat.parse(dateString.substring(0, 10));
                                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                                    String convertedDateString = dateFormat.format(date);
                                    commande.setDate(convertedDateString);
                                } catch (ParseException e) {
                                }

                            }

                        }

                        // Guarantees a non-null label for every listed order, including those
                        // without a document or price purpose.
                        if (commande.getLibelle() == null) {
                            commande.setLibelle("");
                        }

                        SIFacturesFragment.this.arrayOfCommandes.add(commande);

                    }

                }

                // The adapter is given the same list object, so row positions match
                // arrayOfCommandes indexes in the click handler.
                SIFacturesAdapter commandesAdapter = new SIFacturesAdapter(SIFacturesFragment.this.activity, R.layout.row_commande, SIFacturesFragment.this.arrayOfCommandes);
                final ListView mesCommandesListView = (ListView) SIFacturesFragment.this.getView().findViewById(R.id.commandesListView);
                mesCommandesListView.setAdapter(commandesAdapter);
                mesCommandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        GetFacture getFacture = new GetFacture();
                        // Maps the tapped row back to its order id through the shared list.
                        getFacture.orderId = SIFacturesFragment.this.arrayOfCommandes.get(position).getIdOrder();
                        getFacture.startTask();
                        // GetFacture.onPostExecute hides this overlay again, whether or not the
                        // download worked.
                        SIFacturesFragment.this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    }
                });

                if (SIFacturesFragment.this.arrayOfCommandes.size() == 0) {
                    TextView emptyTextView = (TextView) SIFacturesFragment.this.getView().findViewById(R.id.emptyTextView);
                    emptyTextView.setVisibility(View.VISIBLE);

                } else {

                    // Opens the detail screen for a preselected order once the list has loaded,
                    // matching by order id; if no order matches, nothing opens and the id is kept.
                    if (SIFacturesFragment.this.currentCommande > 0) {

                        for (SICommande commande : SIFacturesFragment.this.arrayOfCommandes) {

                            if (commande.getIdOrder() == SIFacturesFragment.this.currentCommande) {

                                SIDetailFragment detailFragment = new SIDetailFragment();
                                detailFragment.commande = commande;
                                SIFacturesFragment.this.activity.pushFragment(detailFragment, true);

                                SIFacturesFragment.this.currentCommande = 0;

                                break;
                            }
                        }

                    }

                }

            } else {

                // Shown when there is no reply or no data; the OK button only dismisses the
                // dialog.
                new AlertDialog.Builder(SIFacturesFragment.this.activity)
                        .setMessage(SIFacturesFragment.this.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

            }

        }
    }

    /**
     * Shows the loading overlay; it is hidden when the reload started by DeleteCommande finishes.
     */
    public void deleteCommande(SICommande commande) {

        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        DeleteCommande deleteCommande = new DeleteCommande();
        deleteCommande.commande = commande;
        deleteCommande.startTask();

    }

    /**
     * Sends a delete request for one order, then reloads the whole list from the server.
     */
    public class DeleteCommande extends SIAsyncTask {

        public SICommande commande;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            this.resultFlux = SIWebServices.suppressionCommande(SIFacturesFragment.this.activity, this.commande.getIdOrder());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The list must be replaced before reloading, because GetCommandes appends to it and
            // old rows would otherwise appear twice.
            SIFacturesFragment.this.arrayOfCommandes = new ArrayList<SICommande>();

            GetCommandes getCommandes = new GetCommandes();
            getCommandes.startTask();

        }

    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the total bytes written. For
     * example, 10000 bytes are copied as 4096, 4096 and 1808 and the result is 10000.
     */
    public static long copyStream(InputStream input,  OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        long count=0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count+=n;
        }
        return count;
    }

    /**
     * Downloads the invoice of orderId and opens a share intent for it as a PDF.
     */
    public class GetFacture extends SIAsyncTask {

        public int orderId;

        public InputStream inputStream;

        @Override
        protected Void doInBackground(Void... params) {

            this.inputStream = SIWebServices.getFacture(SIFacturesFragment.this.activity, this.orderId);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            SIFacturesFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);

            if (this.inputStream != null) {

                try {

                    // Fixed name in the app's private files folder, so each download overwrites
                    // the previous invoice.
                    File file = new File(SIFacturesFragment.this.activity.getApplicationContext().getFilesDir(), "facture.pdf");

                    FileOutputStream outputStream = new FileOutputStream(file);

                    IOUtils.copyStream(inputStream, outputStream);

                    String filePath = file.getPath();
                    File fileGot = new File(filePath);
                    Uri uri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(fileGot);
                    } else {
                        uri = FileProvider.getUriForFile(SIFacturesFragment.this.activity, "com.cytabex.fileprovider", file);
                    }

                    // Sends the PDF by ACTION_SEND with the PDF MIME type and the URI as the
                    // stream extra; the subject comes from a string resource.
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    intentShareFile.setType("application/pdf");
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);

                    intentShareFile.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Photos_d_identite));

                    SIFacturesFragment.this.activity.startActivity(intentShareFile);

                } catch (Exception e) {
                }

            } else {
                // A null stream only writes a log line; the user gets no message, and the overlay
                // was already hidden above.
                System.out.println("LOGTAG inputsteem null");
            }

        }

    }

    /**
     * Writes the stream to the file in 1024-byte chunks. The loop also stops when read returns 0,
     * and both streams are closed in the finally block even if copying fails.
     */
    private void copyInputStreamToFile(InputStream in, File file) {
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ensure that the streams are closed even if there's an exception.
            try {
                if ( out != null ) {
                    out.close();
                }

                in.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }

}
