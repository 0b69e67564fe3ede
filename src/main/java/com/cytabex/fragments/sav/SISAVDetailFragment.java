/*
 * Shows one after-sales discussion, which the caller passes in through the public sav field before
 * pushing the fragment. initView sets the order number as the title, renders each SISavMessage as
 * a left row for the customer's own messages and a right row for the other side, and scrolls to
 * the bottom. The send button opens SISAVQuestionFragment with the same sav. The delete button
 * asks for confirmation, shows the activity's loading layout and runs DeleteTicket, which closes
 * the ticket through SIWebServices and then replaces the screen with SISAVFragment.
 */
package com.cytabex.fragments.sav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SISav;
import com.cytabex.models.SISavMessage;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SISAVDetailFragment extends Fragment {

    private SIMainActivity activity;
    /**
     * Must be assigned by the caller before the view is created; every part of initView reads it.
     */
    public SISav sav;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_sav_detail, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // recréé par le système sans sa discussion : l'activité revient à l'accueil
        if (sav == null) return;
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen_view event on every resume, including a return from the question fragment.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SAVDetail");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SISAVDetailViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }

    public void initView()
    {
        ImageView tmpImageView = getView().findViewById(R.id.btnDeleteImageView);
        tmpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // afficher un message d'alerte
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.Souhaitez_vous_supprimer_cette_discussion))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            // The loading layout shown here is hidden again by
                            // DeleteTicket.onPostExecute once the call returns.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // afficher la progress bar
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                // lancer l'appel
                                DeleteTicket deleteTicket = new DeleteTicket();
                                deleteTicket.startTask();

                            }})
                        .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            // Empty because the dialog closes on its own; choosing NON deletes
                            // nothing.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();


            }
        });


        tmpImageView = getView().findViewById(R.id.backImageView);
        tmpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView tmpTextView = getView().findViewById(R.id.message1TextView);
        tmpTextView.setTypeface(SIFonts.getGeoramaMedium(activity));
        // For an order id of 42 the title is the resource text followed by " 42C".
        tmpTextView.setText(activity.getString(R.string.Commande_n_) + " " + sav.getIdCommande() + "C");

        tmpTextView = getView().findViewById(R.id.envoyerMessagButton);
        tmpTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        tmpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SISAVQuestionFragment fragment = new SISAVQuestionFragment();
                // The question fragment is reached here with sav set, while the order list opens
                // it with commande set instead.
                fragment.sav = sav;
                activity.pushFragment(fragment, true);
            }
        });


        // afficher les messages
        LinearLayout messagesLayout = getView().findViewById(R.id.messagesLayout);

        TextView dateTextView;
        TextView messageTextView;
        LinearLayout tmpLinearLayout;

        // Rows are appended in the order getMessages returns them, so the last message ends up at
        // the bottom of the layout.
        for (SISavMessage message : sav.getMessages()) {

            // isMe selects row_message_left; apart from the row layout, both branches fill the
            // date and text the same way.
            if (message.isMe()) {
                // ligne pour le client
                tmpLinearLayout = (LinearLayout) activity.mInflater.inflate(R.layout.row_message_left, messagesLayout, false);

                dateTextView = tmpLinearLayout.findViewById(R.id.dateTextView);
                dateTextView.setTypeface(SIFonts.getGeoramaBold(activity));

                messageTextView = tmpLinearLayout.findViewById(R.id.messageTextView);
                messageTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                // afficher la date
                Date dateCreate = null;
                // Stored dates must match dd/MM/yyyy HH:mm:ss; a parse failure or a
                // NullPointerException, as for a missing date, leaves dateCreate null and the date
                // label empty.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                try {
                    dateCreate = format.parse(message.getDate());
                } catch (ParseException | NullPointerException e) { }

                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();

                if (dateCreate != null) c1.setTime(dateCreate);
                c2.setTime(new Date());

                // A message counts as today's when its day of year and year both match the current
                // ones in the device calendar; it then shows only the time, such as 14:05, and any
                // other day shows dd/MM/yyyy HH:mm.
                int dayOfYearDateCreate = c1.get(Calendar.DAY_OF_YEAR);
                int dayOfYearDateNow = c2.get(Calendar.DAY_OF_YEAR);

                int yearDateCreate = c1.get(Calendar.YEAR);
                int yearDateNow = c2.get(Calendar.YEAR);

                if (dateCreate == null) {
                    dateTextView.setText("");
                } else if (dayOfYearDateCreate == dayOfYearDateNow && yearDateCreate == yearDateNow) {
                    dateTextView.setText(new SimpleDateFormat("HH:mm").format(dateCreate));
                } else {
                    dateTextView.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dateCreate));
                }

                messageTextView.setText(message.getContent());

                messagesLayout.addView(tmpLinearLayout);

            } else {

                // ligne pour l'interlocuteur
                tmpLinearLayout = (LinearLayout) activity.mInflater.inflate(R.layout.row_message_right, messagesLayout, false);

                dateTextView = tmpLinearLayout.findViewById(R.id.dateTextView);
                dateTextView.setTypeface(SIFonts.getGeoramaBold(activity));

                messageTextView = tmpLinearLayout.findViewById(R.id.messageTextView);
                messageTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                // afficher la date
                Date dateCreate = null;
                // Same parsing and the same today-or-earlier formatting as in the customer branch.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                try {
                    dateCreate = format.parse(message.getDate());
                } catch (ParseException | NullPointerException e) { }


                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();

                if (dateCreate != null) c1.setTime(dateCreate);
                c2.setTime(new Date());

                int dayOfYearDateCreate = c1.get(Calendar.DAY_OF_YEAR);
                int dayOfYearDateNow = c2.get(Calendar.DAY_OF_YEAR);

                int yearDateCreate = c1.get(Calendar.YEAR);
                int yearDateNow = c2.get(Calendar.YEAR);

                if (dateCreate == null) {
                    dateTextView.setText("");
                } else if (dayOfYearDateCreate == dayOfYearDateNow && yearDateCreate == yearDateNow) {
                    dateTextView.setText(new SimpleDateFormat("HH:mm").format(dateCreate));
                } else {
                    dateTextView.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dateCreate));
                }

                messageTextView.setText(message.getContent());

                messagesLayout.addView(tmpLinearLayout);
            }


            // se déplacer vers le bas
            final ScrollView scrollView = getView().findViewById(R.id.scrollView);
            // Posting puts the scroll after the pending layout pass, so fullScroll measures the
            // rows just added; one scroll is posted per message, and the last to run leaves the
            // view at the bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });


        }

    }

    /**
     * Closes the displayed ticket in the background, then returns to the discussion list.
     */
    public class DeleteTicket extends SIAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            // The call's return value is not used, so onPostExecute navigates away whatever the
            // outcome.
            SIWebServices.closeTicket(activity, sav.getIdSAV());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // masquer la progress bar
            activity.mainLoadingLayout.setVisibility(View.GONE);

            SISAVFragment fragment = new SISAVFragment();
            // The discussion list replaces this screen, and the menu drawer is then closed so the
            // list is not left behind an open menu.
            activity.setFragment(fragment, false);
            activity.drawerLayout.closeDrawer(activity.menuLayout);

        }
    }
}
