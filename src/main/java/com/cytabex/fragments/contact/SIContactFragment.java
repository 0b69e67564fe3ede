/*
 * Shows a waiting animation in a WebView, loads a list of ticket reasons from a web service, and
 * then replaces the animation with one question-and-answer row per ticket. The hosting activity,
 * captured in onAttach, supplies analytics, the drawer menu, fonts and the service call context.
 * onActivityCreated must run initView before starting GetTickets, because the task's onPostExecute
 * adds rows to the faqLayout that initView assigns. GetTickets fills arrayOfTickets in
 * doInBackground, and onPostExecute reads that list to build the rows.
 */
package com.cytabex.fragments.contact;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SIResultFlux;
import com.cytabex.models.SITicket;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIContactFragment extends Fragment{
    /**
     * Set in onAttach and used by every later step for fonts, analytics, the drawer and the web
     * service call.
     */
    private SIMainActivity activity;

    private WebView waitWebView;

    /**
     * The state shared between the two halves of GetTickets: doInBackground appends parsed tickets
     * to it and onPostExecute turns each one into a row.
     */
    private ArrayList<SITicket> arrayOfTickets;

    /**
     * The container that receives the ticket rows; it is assigned in initView and stays null until
     * then.
     */
    private LinearLayout faqLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an SIMainActivity.
        activity = (SIMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must come first, because faqLayout is assigned here and the background task later
        // adds rows to it.
        initView();

        StringBuilder builder = new StringBuilder();
        builder.append("<html><head><style type=\"text/css\">@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} </style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">");
        // The relative image source resolves against the asset base URL passed to
        // loadDataWithBaseURL below, so the GIF is read from the app's assets.
        builder.append("<center><img height=\"150px\" src=\"waiting.gif\" /></center>");
        String str = builder.toString();

        str += "<center>" + getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";

        str += "</body></html>";
        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        // The base URL is what makes relative references like waiting.gif load from the assets
        // folder.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", str, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        waitWebView.setVisibility(View.VISIBLE);

        // A fresh list each time ensures that rows from an earlier run are not repeated when the
        // task appends.
        arrayOfTickets = new ArrayList<SITicket>();

        GetTickets getTickets = new GetTickets();
        getTickets.startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        // The same fixed screen name is logged on every resume, not only on first display.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIContactViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIContactViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void initView() {
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));

        ImageView imageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens the activity's side menu, using drawer and menu views owned by the
                // activity.
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        faqLayout = (LinearLayout) getView().findViewById(R.id.faqLayout);
    }

    public class GetTickets extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // If the call returns null or has no data, the list stays empty and onPostExecute only
            // hides the waiting view.
            resultFlux = SIWebServices.getTicketReason(activity);

            if (resultFlux != null && resultFlux.getData() != null) {
                JSONArray jsonArray = null;
                try {
                    // A missing or non-array "tickets" key leaves jsonArray null, which skips
                    // parsing entirely.
                    jsonArray = resultFlux.getData().getJSONArray("tickets");
                } catch (JSONException e) {
                }

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = null;
                        try {
                            object = (JSONObject) jsonArray.get(i);
                        } catch (JSONException e) {
                        }

                        if (object != null) {
                            SITicket ticket = new SITicket();
                            // Each field is read in its own try block, so a missing "label" does
                            // not stop "auto_reply" or "id" from being read. Failed fields are
                            // simply left unset on the ticket.
                            try {
                                ticket.setQuestion(object.getString("label"));
                            } catch (JSONException e) {
                            }
                            try {
                                ticket.setReponse(object.getString("auto_reply"));
                            } catch (JSONException e) {
                            }
                            try {
                                ticket.setIdTicket(object.getInt("id"));
                            } catch (JSONException e) {
                            }

                            // The ticket is added even when all three fields failed. For example,
                            // an object {} still produces a row, with nothing set for its question
                            // or reply.
                            arrayOfTickets.add(ticket);
                        }
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // The waiting view is hidden whether or not any tickets were parsed.
            waitWebView.setVisibility(View.GONE);

            for (SITicket ticket : arrayOfTickets) {
                View view = activity.getLayoutInflater().inflate(R.layout.row_ticket, null);

                TextView questionTextView = (TextView)view.findViewById(R.id.questionTextView);
                questionTextView.setTypeface(SIFonts.getLatoBold(activity));

                TextView reponseTextView = (TextView)view.findViewById(R.id.reponseTextView);
                reponseTextView.setTypeface(SIFonts.getLatoRegular(activity));

                // Only the question and reply are displayed; the parsed id is not used here.
                questionTextView.setText(ticket.getQuestion());
                reponseTextView.setText(ticket.getReponse());

                // Rows are appended in the order they appear in the JSON array, so an array of
                // three objects yields three rows in that same order.
                faqLayout.addView(view);
            }
        }
    }
}
