/*
 * Shows the order confirmation screen: it styles the texts, wires a button that opens the history
 * fragment and an icon that opens the side menu, then shows the host's loading overlay while a
 * background task fetches a treatment time. When the task finishes, it hides the overlay and
 * writes a message that depends on whether the host's current order is free. The host activity is
 * captured in onAttach and used by every later step, and the fetched minutes pass from the
 * background thread to onPostExecute through a fragment field.
 */
package com.cytabex.fragments.recapcommande;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.historique.SIHistoriqueFragment;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

public class SICongratulationsFragment extends Fragment {

    /**
     * Cast in onAttach, so the host must be an SIMainActivity or attaching throws
     * ClassCastException.
     */
    private SIMainActivity activity;
    /**
     * Written by GetTime in the background and read in onPostExecute; it stays 0 when the web
     * service returns null, so the paid message then shows 0 minutes.
     */
    private int minutesTreatment;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_congratulations, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews reads views through getView(), so it must run here, after the view exists, not
        // earlier.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Congratulations");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SICongratulationsViewController");
        // Runs on every resume, so returning to this screen logs another screen view.
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void initViews() {
        TextView congratTextView = getView().findViewById(R.id.congratTextView);
        congratTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        TextView congrat2TextView = getView().findViewById(R.id.congrat2TextView);
        congrat2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        Button historiqueButton = getView().findViewById(R.id.historiqueButton);
        historiqueButton.setTypeface(SIFonts.getGeoramaBold(activity));
        historiqueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIHistoriqueFragment histFragment = new SIHistoriqueFragment();
                activity.setFragment(histFragment, false);
            }
        });

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // Hidden again at the start of onPostExecute, before any early return, so the overlay is
        // cleared even when nothing is displayed.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        GetTime getTime = new GetTime();
        getTime.startTask();
    }

    public class GetTime extends SIAsyncTask {

        public String resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // parseInt accepts only a plain integer string; any other non-null response throws
            // from the background thread.
            resultFlux = SIWebServices.getTimeTreatment(activity);
            if (resultFlux != null) {
                minutesTreatment = Integer.parseInt(resultFlux);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The activity's order may be cleared while the task runs; in that case the default
            // layout text is left as it is.
            if (activity.currentCommande == null) {
                return;
            }
            // The view is null if the fragment's view was destroyed during the request, so
            // touching it must be skipped.
            if (getView() == null) {
                return;
            }
            boolean isFree = activity.currentCommande.isFree();
            TextView congrat2TextView = getView().findViewById(R.id.congrat2TextView);

            // ----------
            // Log to analytics
            // ----------
            if (isFree) {
                // The free-purchase event is logged only for free orders with a null or empty
                // promo code.
                if (activity.currentCommande.getCodePromo() == null || activity.currentCommande.getCodePromo().length() == 0) {
                    Bundle bundle = new Bundle();
                    activity.mFirebaseAnalytics.logEvent("free_photo_purchase", bundle);
                }

            }
            // ----------

            if (isFree) {
                congrat2TextView.setText(getString(R.string.congratulations_free));
            } else {
                SIAppPreferences preferences = new SIAppPreferences(activity);
                String reponse = preferences.getVariable("relance");
                if (reponse != null) {
                    // The notification tag is sent only when the stored "relance" value is exactly
                    // "ok"; a missing value sends nothing.
                    if (reponse.equals("ok")) {
                        OneSignal.sendTag("order", "notif_paid");
                    }
                }

                // Minutes
                if (minutesTreatment < 60) {
                    // Html.fromHtml ignores raw newlines, so they become <br>, and the duration is
                    // appended in bold, e.g. 45 gives "… 45 minutes".
                    congrat2TextView.setText(Html.fromHtml(getString(R.string.congratulations_paid).replace("\n", "<br>") + " <b>" + minutesTreatment + " " + getString(R.string.minutes) + " </b>"));
                } else {
                    // Splits the value into hours and remainder, e.g. 135 gives heures 2 and
                    // minutes 15, shown through the plural branch as "2 heures 15 minutes"; 60
                    // gives "1 heure".
                    int heures = minutesTreatment / 60;
                    int minutes = minutesTreatment % 60;
                    // Here minutesTreatment is at least 60, so heures is at least 1 and one of the
                    // two hour branches always sets the text.
                    if (heures == 1) {
                        if (minutes == 0) {
                            congrat2TextView.setText(Html.fromHtml(getString(R.string.congratulations_paid).replace("\n", "<br>") + " <b>" + heures + " " + getString(R.string.heure) + " </b>"));
                        } else {
                            congrat2TextView.setText(Html.fromHtml(getString(R.string.congratulations_paid).replace("\n", "<br>") + " <b>" + heures + " " + getString(R.string.heure) + " " + minutes + " " + getString(R.string.minutes) + " </b>"));
                        }
                    } else if (heures > 1) {
                        if (minutes == 0) {
                            congrat2TextView.setText(Html.fromHtml(getString(R.string.congratulations_paid).replace("\n", "<br>") + " <b>" + heures + " " + getString(R.string.heures) + " </b>"));
                        } else {
                            congrat2TextView.setText(Html.fromHtml(getString(R.string.congratulations_paid).replace("\n", "<br>") + " <b>" + heures + " " + getString(R.string.heures) + " " + minutes + " " + getString(R.string.minutes) + " </b>"));
                        }
                    }
                }
            }
        }

    }

}
