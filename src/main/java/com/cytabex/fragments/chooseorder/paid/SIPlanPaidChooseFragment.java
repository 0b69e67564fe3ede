/*
 * Paid-plan choice screen: it shows the plan's inclusions and offers two ways forward. Tapping
 * "voir tout" opens the detail bottom sheet, and planPaidBottomOpen blocks a second sheet until
 * the open one reports a close or a continue through its listener. The screen's own continue
 * button and the sheet's continue both lead to nextAction, which pushes the print step when an
 * optional offer's product needs sending by post and the order recap otherwise. Each resume logs a
 * screen_view analytics event.
 */
package com.cytabex.fragments.chooseorder.paid;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.recapcommande.SIRecapCommandeFragment;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPlanPaidChooseFragment extends Fragment {

    private SIMainActivity activity;
    private ScrollView mainScrollView;
    /**
     * Set to true when the sheet is opened and back to false by either listener callback.
     */
    private boolean planPaidBottomOpen;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plan_paid_choose, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle params = new Bundle();
        params.putString("screen_name", "PlanPaidChoose");
        params.putString("screen_class", "SIPlanPaidChooseViewController");
        // Runs on every resume, including a return from a pushed screen, so the view is logged
        // each time the screen shows again.
        activity.mFirebaseAnalytics.logEvent("screen_view", params);
    }

    public void initView() {
        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The argument is passed straight to the activity's own back navigation.
                activity.back(true);
            }
        });
        ((RelativeLayout) getView().findViewById(R.id.progressContentLayout)).setLayoutParams(new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) / 6 * 4, SIUtils.getValueInDP(activity, 2)));


        mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);
        ((TextView) getView().findViewById(R.id.titleTextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.inclusTextView)).setTypeface(SIFonts.getGeoramaMedium(activity));
        ((TextView) getView().findViewById(R.id.option1TextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.option2TextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.option3TextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        ((TextView) getView().findViewById(R.id.option4TextView)).setTypeface(SIFonts.getGeoramaRegular(activity));
        TextView voirToutTextView = (TextView) getView().findViewById(R.id.voirToutTextView);
        voirToutTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
        voirToutTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores a second tap while a sheet is still showing, so sheets are not stacked.
                if (planPaidBottomOpen)
                    return;
                planPaidBottomOpen = true;
                SIPlanPaidChooseDetailFragment fragment = new SIPlanPaidChooseDetailFragment();
                // show() commits the fragment transaction, and the listener is set right after.
                // The sheet only calls the listener on user actions, which come after this handler
                // has returned.
                fragment.show(activity.getSupportFragmentManager(), fragment.getTag());
                fragment.setPlanPaidChooseDetailFragmentListener(new SIPlanPaidChooseDetailFragment.SIPlanPaidChooseDetailFragmentListener() {

                    @Override
                    public void closeBottomSheet(SIPlanPaidChooseDetailFragment fragment) {
                        planPaidBottomOpen = false;
                    }

                    @Override
                    public void continuerActionBottomSheet(SIPlanPaidChooseDetailFragment fragment) {
                        planPaidBottomOpen = false;
                        // The flag is reset before navigating, so the sheet can be opened again if
                        // the user comes back to this screen.
                        nextAction();
                    }
                });
            }
        });

        Button continuerButton = (Button) getView().findViewById(R.id.continuerButton);
        continuerButton.setTypeface(SIFonts.getGeoramaBold(activity));
        continuerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextAction();
            }
        });
    }

    // Goes to the print step if an optional offer needs sending by post, otherwise to the order recap
    public void nextAction(){
        // Unlike the detail sheet, this stops at the first offer whose product needs sending by
        // post. For example, with offers [A without post, B with post] it pushes the print step
        // when it reaches B.
        JSONArray optional_offers = null;
        try {
            optional_offers = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
        }catch (JSONException e){}
        // If the array is missing, which leaves it null because the exception is swallowed, or if
        // it is empty, the flow goes straight to the recap.
        if (optional_offers != null && optional_offers.length() > 0) {
            for (int i = 0 ; i < optional_offers.length() ; i++){
                JSONObject offer = null;
                try {
                    offer = (JSONObject) optional_offers.get(i);
                }catch (JSONException e){}
                JSONObject product = null;
                try {
                    product = offer.getJSONObject("product");
                }catch (JSONException e){}
                if (product != null) {
                    try {
                        if (product.getBoolean("send_by_post_needed") == true) {
                            SIPlanPaidChoosePrintFragment fragment = new SIPlanPaidChoosePrintFragment();
                            activity.pushFragment(fragment, true);
                            // Returning here keeps the recap from also being pushed on top of the
                            // print step.
                            return;
                        }
                    }catch (JSONException e){ }
                }
            }
        }
        // Reached only when no offer's product has send_by_post_needed set to true.
        SIRecapCommandeFragment fragment = new SIRecapCommandeFragment();
        activity.pushFragment(fragment, true);
    }
}
