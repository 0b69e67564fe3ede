/*
 * Shows a form where the user types a message and sends it through one of two web service calls,
 * chosen by whether commande was set on the fragment before it is shown. The host activity,
 * captured on attach, supplies the menu drawer, the shared loading overlay, analytics and
 * navigation. Pressing send hides the keyboard, rejects an empty text, shows the overlay and
 * starts a CreateTicket or CreateMessage task. The task then hides the overlay and shows either an
 * error dialog or a thanks dialog whose OK button replaces this screen with an SISAVFragment.
 */
package com.cytabex.fragments.sav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.models.SISav;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

/**
 * Callers set sav or commande on the instance before it is shown; when commande is non-null it
 * takes precedence and sav is not read.
 */
public class SISAVQuestionFragment extends Fragment {

    private SIMainActivity activity;

    /**
     * Read only when commande is null, where its getIdSAV() becomes the ticket id for the added
     * message, so it must be set in that case.
     */
    public SISav sav;

    /**
     * When non-null, sending opens a new ticket for this order's getIdOrder() instead of adding a
     * message to an existing ticket.
     */
    public SICommande commande;

    /**
     * Kept as a field because the send listener reads its text and window token after initView has
     * returned.
     */
    private EditText questionEditText;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public SISAVQuestionFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an SIMainActivity or this cast throws ClassCastException; every later
        // step reaches the drawer, overlay, analytics and navigation through this reference.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sav_question, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView looks up widgets through getView(), which is only non-null once onCreateView
        // has returned a view, hence the call from here.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so coming back to this screen logs another screen view event.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SAVQuestion");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SISAVQuestionViewController");

        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void initView() {
        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView message1TextView = getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        questionEditText = (EditText) getView().findViewById(R.id.questionEditText);
        questionEditText.setTypeface(SIFonts.getGeoramaRegular(activity));

        Button envoyerButtonTextView = (Button) getView().findViewById(R.id.envoyerButtonTextView);
        envoyerButtonTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        envoyerButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation so it does not stay open over either
                // dialog.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(questionEditText.getWindowToken(), 0);
                if (commande != null) {
                    // Only a zero-length text is rejected; text made of spaces alone still goes to
                    // the web service.
                    if (questionEditText.getText().toString().length() == 0) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.Votre_message_est_vide))
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    } else {
                        // The overlay shown here is hidden again by the task's onPostExecute on
                        // both the success and the failure path.
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        CreateTicket createTicket = new CreateTicket();
                        createTicket.idCommandeParam = commande.getIdOrder();
                        createTicket.ticket = questionEditText.getText().toString();
                        createTicket.startTask();
                    }
                } else {
                    if (questionEditText.getText().toString().length() == 0) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.Votre_message_est_vide))
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    } else {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        CreateMessage createMessage = new CreateMessage();
                        // Ticket id for the message, taken from sav because no order was given.
                        createMessage.idTicket = sav.getIdSAV();
                        createMessage.ticket = questionEditText.getText().toString();
                        createMessage.startTask();
                    }
                }
            }
        });
    }

    /**
     * Class to add message ticket.
     */
    public class CreateMessage extends SIAsyncTask {

        public int idTicket;

        public String ticket;

        /**
         * Filled by doInBackground and read by onPostExecute; a null value and an isError() result
         * are both treated as a failed send.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the typed text to be added under the ticket whose id came from sav.
            resultFlux = SIWebServices.ajouterMessage(activity, idTicket, ticket);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hidden before any dialog, so the overlay never stays on top of the result dialog.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // message non envoye : le client le garde a l'ecran pour reessayer
            if (resultFlux == null || resultFlux.isError()) {
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_message)).setPositiveButton(R.string.OK, null).show();
                return;
            }

            // Navigation waits for the OK press: the button then replaces this screen with a fresh
            // SISAVFragment and closes the menu drawer.
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.Merci_pour_votre_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SISAVFragment savFragment = new SISAVFragment();
                            activity.setFragment(savFragment, false);
                            activity.drawerLayout.closeDrawer(activity.menuLayout);
                        }
                    })
                    .show();
        }
    }

    /**
     * Class to create new ticket.
     */
    public class CreateTicket extends SIAsyncTask {

        /**
         * Comes from commande.getIdOrder() and is sent along with the text to open the ticket.
         */
        public int idCommandeParam;

        public String ticket;

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Same flow as CreateMessage, but calls createTicket with the order id rather than
            // adding to an existing ticket.
            resultFlux = SIWebServices.createTicket(activity, idCommandeParam, ticket);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hidden first on both paths, so neither dialog below is covered by the overlay.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // message non envoye : le client le garde a l'ecran pour reessayer
            if (resultFlux == null || resultFlux.isError()) {
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_message)).setPositiveButton(R.string.OK, null).show();
                return;
            }

            // Same ending as CreateMessage: OK swaps in a new SISAVFragment and closes the drawer,
            // leaving this form behind.
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.Merci_pour_votre_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SISAVFragment savFragment = new SISAVFragment();
                            activity.setFragment(savFragment, false);
                            activity.drawerLayout.closeDrawer(activity.menuLayout);
                        }
                    })
                    .show();
        }
    }
}
