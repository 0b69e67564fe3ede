/*
 * Lists orders fetched from the web service and, when one is tapped, downloads its invoice as a
 * PDF and offers it through an ACTION_SEND intent. Once the view exists, initViews sets up the
 * header, the buttons and the waiting animation, then starts GetCommandes, whose onPostExecute
 * parses the JSON result into SICommande objects, appends them to arrayOfCommandes and binds them
 * to the ListView. An item click starts GetFacture, which writes the returned stream to an
 * app-private file and shares it through FileProvider. deleteCommande runs DeleteCommande, which
 * clears arrayOfCommandes and reruns GetCommandes so the list is rebuilt. The host must be an
 * SIMainActivity, because onAttach casts the context and every task uses that activity's members.
 */
package com.cytabex.fragments.factures;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.util.IOUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.adapters.SIFacturesAdapter;
import com.cytabex.fragments.historique.SIDetailFragment;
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

public class SIFacturesFragment extends Fragment
{

    /**
     * Deletes one order on the server in the background, then reloads the whole list; commande
     * must be set before startTask is called.
     */
    public class DeleteCommande extends SIAsyncTask
    {
        public SICommande commande;
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The list is reloaded in onPostExecute whatever this call returns.
            resultFlux = SIWebServices.suppressionCommande(activity, commande.getIdOrder());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // A fresh list is needed because GetCommandes appends to arrayOfCommandes; keeping the
            // old one would show every order twice after the reload.
            arrayOfCommandes = new ArrayList<>();
            GetCommandes getCommandes = new GetCommandes();
            getCommandes.startTask();
        }

    }

    /**
     * Downloads the invoice for orderId and shares it as a PDF; the caller shows mainLoadingLayout
     * before starting, and this task hides it when done.
     */
    public class GetFacture extends SIAsyncTask
    {

        public int orderId;
        public InputStream inputStream;

        @Override
        protected Void doInBackground(Void... voids)
        {
            inputStream = SIWebServices.getFacture(activity, orderId);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The loading layout is hidden whether or not the download worked; a null stream
            // simply ends the task with no message.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (inputStream != null)
            {
                // Any exception from writing the file, building the URI or starting the share, for
                // example when no app handles ACTION_SEND, is caught and dropped, so the user only
                // sees the loading layout disappear.
                try
                {
                    // The file name is fixed, so each download overwrites the previous invoice in
                    // the app's files directory.
                    File photoFile = new File(activity.getApplicationContext().getFilesDir(), "facture.pdf");
                    OutputStream output = new FileOutputStream(photoFile);

                    // The whole stream is copied to the file before the URI is built, so the
                    // receiving app reads a complete PDF.
                    IOUtils.copyStream(inputStream, output);
                    String path = photoFile.getPath();

                    File f = new File(path);
                    Uri uri;

                    // Both branches build a content URI through the same FileProvider authority; f
                    // and photoFile point to the same path.
                    if (Build.VERSION.SDK_INT < 24)
                    {
                        uri = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", f);
                    }
                    else
                    {
                        uri = FileProvider.getUriForFile(activity, "com.cytabex.fileprovider", photoFile);
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    // The read grant lets the receiving app open the content URI even though it
                    // has no access to this app's files directory.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Photos_d_identite));

                    activity.startActivity(share);
                }
                catch (Exception e)
                {

                }
            }
        }
    }

    /**
     * Fetches the order list, turns each JSON entry into an SICommande and binds the list to the
     * screen; it appends to arrayOfCommandes, so callers reset that list first.
     */
    public class GetCommandes extends SIAsyncTask
    {
        public String mail;
        public String password;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids)
        {
            resultFlux = SIWebServices.getCommandes(activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Hidden before the view check so the loading overlay does not stay up when the
            // fragment's view was destroyed while the request ran.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Every step below needs the fragment's view, which is gone if the user left the
            // screen.
            if (getView() == null)
                return;

            waitWebView.setVisibility(View.GONE);

            // A null result or missing data goes to the error dialog in the else branch.
            if (resultFlux != null && resultFlux.getData() != null)
            {
                JSONArray jsonArray = null;

                try
                {
                    // If "result" is missing, jsonArray stays null, the loop runs zero times and
                    // the empty-list message is shown.
                    jsonArray = resultFlux.getData().getJSONArray("result");
                }
                catch (JSONException e)
                {

                }

                for (int i = 0 ; jsonArray != null && i < jsonArray.length() ; i++)
                {
                    JSONObject jsonObject = null;

                    try
                    {
                        // An element that cannot be read leaves jsonObject null and is skipped by
                        // the check below.
                        jsonObject = (JSONObject) jsonArray.get(i);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    if (jsonObject != null)
                    {
                        SICommande commande = new SICommande();

                        // Each field is read in its own try so a missing key leaves only that
                        // field at its SICommande default while parsing carries on.
                        try
                        {
                            commande.setStatus(jsonObject.getString("status"));
                        }
                        catch (JSONException e)
                        {

                        }

                        try
                        {
                            commande.setOrderItems(jsonObject.getJSONArray("order_items"));
                        }
                        catch (JSONException e)
                        {

                        }

                        try
                        {
                            commande.setOptionalOffersAvailable(jsonObject.getJSONArray("optional_offers_available"));
                        }
                        catch (JSONException e)
                        {

                        }

                        try
                        {
                            // Read from the top-level data, not from the order, so every order in
                            // the list gets the same value.
                            commande.setPriceIdMain(resultFlux.getData().getJSONObject("additional_offer_main").getInt("id"));
                        }
                        catch (JSONException e)
                        {
                        }

                        try
                        {
                            // Without an "id" key the order keeps whatever default id SICommande
                            // gives it, and that value is what a tap sends to GetFacture.
                            commande.setIdOrder(jsonObject.getInt("id"));
                        }
                        catch (JSONException e)
                        {
                        }

                        String dateStr = null;

                        // The date and all document details come only from the first entry of
                        // order_items; later entries are not read.
                        if (commande.getOrderItems() != null && commande.getOrderItems().length() > 0)
                        {
                            JSONObject obj = null;

                            try
                            {
                                obj = (JSONObject) commande.getOrderItems().get(0);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                            if (obj != null)
                            {
                                JSONObject document = null;

                                try
                                {
                                    // Without a "document" object, none of the document fields
                                    // below, nor the label, are set, and the order has no date.
                                    document = obj.getJSONObject("document");
                                }
                                catch (JSONException e)
                                {

                                }

                                if (document != null)
                                {
                                    try
                                    {
                                        dateStr = document.getString("created_at");
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        commande.setDocumentId(document.getInt("id"));
                                    }
                                    catch (JSONException e)
                                    {
                                    }

                                    try
                                    {
                                        commande.setUidPhoto(document.getJSONObject("photo").getString("uid"));
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        commande.setUidSignature(document.getJSONObject("signature").getString("uid"));
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        commande.setNom(document.getString("last_name"));
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        commande.setAdresse(document.getString("address"));
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        commande.setCodePostal(document.getString("postal_code"));
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        commande.setVille(document.getString("city"));
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        commande.setPays(document.getString("country"));
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        // The label comes from the item's price rather than the
                                        // document, yet it is set only inside the document branch.
                                        commande.setLibelle(obj.getJSONObject("price").getJSONObject("purpose").getString("label"));
                                    }
                                    catch (JSONException e)
                                    {

                                    }

                                    try
                                    {
                                        // The photo object is read again on its own so that
                                        // missing reject reasons do not undo the uid already set
                                        // above.
                                        commande.setRejectReasons(document.getJSONObject("photo").getJSONArray("photo_reject_reasons"));
                                    }
                                    catch (JSONException e)
                                    {
                                    }

                                    try
                                    {
                                        commande.setPhotoBoards(document.getJSONArray("photo_boards"));
                                    }
                                    catch (JSONException e)
                                    {
                                    }
                                }
                            }
                        }

                        if (dateStr != null)
                        {
                            // Only the date part is parsed, with the device's default locale.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                            Date date;

                            try
                            {
                                // The first ten characters, the yyyy-MM-dd part, are kept and any
                                // time part dropped, so the value must be at least ten characters
                                // long; the parsed date is then rewritten in the device locale's
                                // medium style, and a ParseException leaves the date unset.
                                date = format.parse(dateStr.substring(0, 10));
                                dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
                                commande.setDate(dateStr);
                            }
                            catch (ParseException e)
                            {

                            }
                        }

                        // Guarantees a non-null label for the adapter.
                        if (commande.getLibelle() == null)
                        {
                            commande.setLibelle("");
                        }

                        arrayOfCommandes.add(commande);
                    }
                }

                // A new adapter is built on every load, replacing the one from the previous load.
                final SIFacturesAdapter arrayAdapter = new SIFacturesAdapter(activity, R.layout.row_commande, arrayOfCommandes);

                ListView commandesListView = (ListView) getView().findViewById(R.id.commandesListView);

                commandesListView.setAdapter(arrayAdapter);

                commandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                     @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
                    {
                        // position 0 is the list header
                        if (position-1 < 0)
                            return;

                        // Positions include the header, so position p maps to index p-1; with 3
                        // orders, positions 1 to 3 map to indices 0 to 2 and position 4 or more is
                        // ignored.
                        if (position > arrayOfCommandes.size())
                            return;

                        GetFacture getFacture = new GetFacture();
                        getFacture.orderId = arrayOfCommandes.get(position-1).getIdOrder();
                        getFacture.startTask();
                        // Shown after the task starts; GetFacture hides it in its onPostExecute.
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    }
                });

                if (arrayOfCommandes.size() == 0)
                {
                    TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
                    emptyTextView.setTypeface(SIFonts.getGeoramaMedium(activity));
                    emptyTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // currentCommande is an order id set by the caller; once the list is loaded,
                    // the matching order's detail screen is pushed and the id reset to 0 so it
                    // opens once; with no match the id stays set and is tried again on the next
                    // load.
                    if (currentCommande > 0)
                    {
                        for (SICommande commande:arrayOfCommandes)
                        {
                            if (commande.getIdOrder() == currentCommande)
                            {
                                SIDetailFragment detailFragment = new SIDetailFragment();
                                detailFragment.commande = commande;
                                activity.pushFragment(detailFragment, true);
                                currentCommande = 0;
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                // The OK button only dismisses the dialog; nothing is retried.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(getString(R.string.error_message));
                alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Must be set before the view is created; initViews uses it to show or hide the back arrow.
     */
    public boolean back;
    /**
     * Order id whose detail screen opens automatically after the next load; 0 or less means none.
     */
    public int currentCommande;

    /**
     * Shared by both tasks and the click listener; reset in initViews and DeleteCommande before
     * each load.
     */
    private ArrayList<SICommande> arrayOfCommandes;

    /**
     * Set in onAttach; every task and listener uses it.
     */
    private SIMainActivity activity;

    /**
     * Shows the waiting animation until GetCommandes finishes.
     */
    private WebView waitWebView;

    public SIFacturesFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Throws ClassCastException if the host activity is not an SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_factures, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Logs a screen view event each time the fragment resumes.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MesFactures");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIMesFacturesViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // initViews looks everything up through getView, so it can only run once onCreateView has
        // returned a view.
        initViews();
    }

    /**
     * Sets up the header, buttons and waiting animation, then starts the first load; each call
     * clears arrayOfCommandes and adds another header to the list.
     */
    public void initViews()
    {
        ImageView menuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        final ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.back(true);
            }
        });

        if (back)
            backImageView.setVisibility(View.VISIBLE);
        else
            backImageView.setVisibility(View.INVISIBLE);

        // Reset before the load so a re-created view does not append to orders from an earlier
        // load.
        arrayOfCommandes = new ArrayList<>();

        ListView commandesListView = (ListView) getView().findViewById(R.id.commandesListView);

        // Inflated with the activity's inflater; adding it as a header shifts every item position
        // by one, which the click listener undoes with position-1.
        LinearLayout header = (LinearLayout) activity.mInflater.inflate(R.layout.header_mes_commandes, commandesListView, false);

        TextView commandesTextView = (TextView) header.findViewById(R.id.commandesTextView);
        commandesTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
        commandesTextView.setText(getString(R.string.Menu_factures));

        commandesListView.addHeaderView(header);

        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        String data = "<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\"><center><img height=\"100px\" src=\"waiting.gif\" /></center></body></html>";
        waitWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Stays visible until GetCommandes hides it in onPostExecute.
        waitWebView.setVisibility(View.VISIBLE);


        GetCommandes getCommandes = new GetCommandes();
        getCommandes.startTask();
    }

    /**
     * Shows the loading layout and starts the delete; the layout is hidden by the GetCommandes
     * reload that DeleteCommande starts.
     */
    public void deleteCommande(SICommande commande)
    {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        DeleteCommande deleteCommande = new DeleteCommande();
        deleteCommande.commande = commande;
        deleteCommande.startTask();
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the byte count, without closing
     * either stream; for 10000 bytes the writes are 4096, 4096 and 1808, returning 10000.
     */
    public static long copyStream(InputStream from, OutputStream to) throws IOException
    {
        byte[] buf = new byte[0x1000]; // 4K
        long total = 0;

        while (true)
        {
            int r = from.read(buf);
            if (r == -1)
            {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Copies the stream into the file in 1024-byte chunks; errors are printed rather than thrown,
     * and both streams are closed in the finally block.
     */
    private void copyInputStreamToFile(InputStream in, File file)
    {
        OutputStream out = null;

        try
        {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // The loop ends on the -1 end-of-stream result, or on a zero-length read.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Ensure that the InputStreams are closed even if there's an exception.
            try
            {
                // out is still null if opening the file failed; the input stream is closed in
                // either case.
                if (out != null)
                {
                    out.close();
                }

                in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
