/*
 * Shows the support tickets returned by SIWebServices.getTickets in a list, and lets the user open
 * one or start a new question. When the view is created, initView styles the header views, wires
 * the menu and question buttons, resets the ticket list and starts GetSAVS, which calls the web
 * service off the main thread. Its onPostExecute hides the loading indicators and turns each JSON
 * ticket that is not closed into an SISav with its SISavMessage list. It then binds those tickets
 * to the ListView through SISAVAdapter. Tapping a row saves a read marker for that ticket's newest
 * message in app preferences and pushes SISAVDetailFragment with the ticket.
 */
package com.cytabex.fragments.sav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.adapters.SISAVAdapter;
import com.cytabex.models.SIResultFlux;
import com.cytabex.models.SISav;
import com.cytabex.models.SISavMessage;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SISAVFragment extends Fragment {

    private SIMainActivity activity;

    private ListView savListView;

    private ProgressBar progressBar;

    private ArrayList<SISav> arrayOfSav;

    public SISAVFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an SIMainActivity, or this cast throws ClassCastException; the
        // reference is later used for fonts, the drawer, navigation, analytics and the loading
        // overlay.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sav, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen_view event on every resume, so coming back to this screen from a pushed
        // fragment is counted again.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SAV");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SISAVViewController");

        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    private void initView() {
        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView pmTextView = getView().findViewById(R.id.pmTextView);
        pmTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        TextView message1TextView = getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        Button questionButtonTextView = getView().findViewById(R.id.questionButtonTextView);
        questionButtonTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        // The label comes from the string resource and is upper-cased at run time using the
        // default locale.
        questionButtonTextView.setText(getString(R.string.J_ai_une_question).toUpperCase());
        questionButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question button does not open the question form directly; it pushes a new
                // SISAVCommandeFragment through the activity.
                SISAVCommandeFragment savCommandeFragment = new SISAVCommandeFragment();
                activity.pushFragment(savCommandeFragment, true);
            }
        });

        TextView messagesTextView = getView().findViewById(R.id.messagesTextView);
        messagesTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        savListView = (ListView) getView().findViewById(R.id.savListView);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        // Starting from an empty list each time the view is built keeps tickets from being
        // appended twice when the view is recreated and the task runs again.
        arrayOfSav = new ArrayList<SISav>();
        new GetSAVS().startTask();
    }

    // Get SAVS.
    public class GetSAVS extends SIAsyncTask {

        /**
         * Set in doInBackground and read in onPostExecute; a null value or a null getData() is
         * treated as a failed request.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread; only the raw response is kept here, and all view work
            // waits for onPostExecute.
            resultFlux = SIWebServices.getTickets(activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment's view may already be gone if the user left before the request
            // finished; the result is then dropped instead of touching savListView or showing a
            // dialog.
            if (getView() == null) {
                return;
            }
            // Both the activity-wide overlay and the local spinner are hidden before the success
            // and error paths split.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            savListView.setVisibility(View.VISIBLE);

            if (getView() == null) {
                return;
            }

            // A failed call leaves the list without an adapter and only shows a generic error
            // dialog whose OK button just dismisses it.
            if (resultFlux == null || resultFlux.getData() == null) {
                new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            } else {
                // Starts empty so that a missing or non-array result key gives a loop that does
                // nothing and an empty adapter, instead of an exception.
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonArray = resultFlux.getData().getJSONArray("result");
                } catch (JSONException e) {
                }

                // Each element is parsed field by field in separate try blocks, so a missing key
                // leaves only that property unset and the rest of the ticket still loads.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dictSav = null;
                    try {
                        dictSav = (JSONObject) jsonArray.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (dictSav != null) {
                        String statusString = null;
                        try {
                            statusString = dictSav.getString("status");
                        } catch (JSONException e) {
                        }
                        // Tickets whose status is exactly close are left out of the list; a
                        // missing status gives null, and that ticket is kept.
                        if (statusString != null && statusString.equals("close")) {
                            continue;
                        }

                        SISav newSav = new SISav();

                        try {
                            newSav.setIdSAV(dictSav.getInt("id"));
                        } catch (JSONException e) {
                        }

                        try {
                            newSav.setStatus(dictSav.getString("status"));
                        } catch (JSONException e) {
                        }

                        try {
                            // The order id is nested as order.id; if order or its id is absent,
                            // idCommande keeps its default.
                            newSav.setIdCommande(dictSav.getJSONObject("order").getInt("id"));
                        } catch (JSONException e) {
                        }

                        // Added before its messages are read; the list holds this same object, so
                        // messages appended below still appear in it.
                        arrayOfSav.add(newSav);

                        JSONArray messageJson = new JSONArray();
                        try {
                            messageJson = dictSav.getJSONArray("ticket_messages");
                        } catch (JSONException e) {
                        }

                        for (int j = 0; j < messageJson.length(); j++) {
                            JSONObject dictMessage = null;
                            try {
                                dictMessage = (JSONObject) messageJson.get(j);
                            } catch (JSONException e) {
                            }
                            if (dictMessage != null) {
                                SISavMessage newMessage = new SISavMessage();

                                try {
                                    newMessage.setIdMessage(dictMessage.getInt("id"));
                                } catch (JSONException e) {
                                }

                                try {
                                    // isMe is set only for true; a false or missing flag leaves
                                    // the SISavMessage default in place.
                                    if (dictMessage.getBoolean("is_send_by_me") == true) {
                                        newMessage.setMe(true);
                                    }
                                } catch (JSONException e) {
                                }

                                // created_at is parsed from its start in the default time zone;
                                // DateFormat.parse may stop before the end of the text, so
                                // anything after the seconds is ignored.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Date date = null;
                                try {
                                    date = sdf.parse(dictMessage.getString("created_at"));
                                } catch (ParseException | JSONException e) {
                                }
                                // The output pattern is day/month/year followed by the time; an
                                // unparseable or missing date leaves the message date unset.
                                SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                                if (date != null) {
                                    newMessage.setDate(sdf1.format(date));
                                }

                                try {
                                    newMessage.setContent(dictMessage.getString("message"));
                                } catch (JSONException e) {
                                }

                                newSav.getMessages().add(newMessage);
                            }
                        }
                    }
                }

                // The adapter and the click listener share arrayOfSav, so a row position maps
                // directly onto the ticket at the same index.
                final SISAVAdapter adapter = new SISAVAdapter(activity, R.layout.row_sav, arrayOfSav);
                savListView.setAdapter(adapter);
                savListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SIAppPreferences appPreferences = new SIAppPreferences(activity);
                        // A ticket with no messages gets no read marker.
                        if (arrayOfSav.get(position).getMessages().size() > 0) {
                            SISavMessage lastMessage = arrayOfSav.get(position).getMessages().get(arrayOfSav.get(position).getMessages().size() - 1);
                            // The key joins the ticket id and the id of the last message in server
                            // order. For example, ticket 12 whose last message is 40 gives
                            // read_12_40, stored with the value OK.
                            appPreferences.saveVariable("read_" + arrayOfSav.get(position).getIdSAV() + "_" + lastMessage.getIdMessage(), "OK");
                        }
                        SISAVDetailFragment savDetailFragment = new SISAVDetailFragment();
                        // The detail screen receives the ticket through its public field rather
                        // than through fragment arguments.
                        savDetailFragment.sav = arrayOfSav.get(position);
                        activity.pushFragment(savDetailFragment, true);
                        // Redraws the rows after the marker has been saved.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
