/*
 * Builds an accordion list of up to eight tips for the host SIMainActivity, filling each tip's
 * text and pictures from resources named by its index (tip_N_title, tip_N_message, tip_N_icon,
 * tip_N_image). onViewCreated runs initView, which styles the header according to the back flag,
 * fills arrayOfTips and then calls loadAccordeon to draw the rows. When back is set, the level
 * label of the activity's current commande decides whether all eight tips or only tips 1, 6 and 8
 * are listed. Each row click changes the open state held on the SITip objects and redraws the
 * whole list from arrayOfTips.
 */
package com.cytabex.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SITip;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;

import java.util.ArrayList;

public class SIGuideFragment extends Fragment {

    /**
     * Set in onAttach; every handler and resource lookup below goes through it, so the fragment
     * must be attached before any of them run.
     */
    private SIMainActivity activity;
    /**
     * Rebuilt by each initView call and read by loadAccordeon and the row click handlers; the
     * open/closed state of each row lives on these objects.
     */
    private ArrayList<SITip> arrayOfTips;

    /**
     * Must be set before the view is created, because initView reads it from onViewCreated to
     * choose between the close-and-back header with a progress bar and the drawer-menu header, and
     * to choose which tips to list.
     */
    public boolean back;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an SIMainActivity.
        this.activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen_view analytics event on every resume, so returning to this screen counts
        // again.
        Bundle bundle11 = new Bundle();
        bundle11.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Guide");
        bundle11.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIGuideViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle11);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() in initView is non-null here because onCreateView has already returned the
        // inflated layout.
        initView();
    }

    public void initView(){

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        ScrollView mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);

        // Both the menu button, now showing a close icon, and the extra back image call
        // activity.back(false).
        if(back) {
            btnMenuImageView.setImageResource(R.drawable.btn_close_v2);
            btnMenuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.back(false);
                }
            });
            ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
            backImageView.setVisibility(View.VISIBLE);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.back(false);
                }
            });

            RelativeLayout progressContentLayout = (RelativeLayout) getView().findViewById(R.id.progressContentLayout);
            // Width is the screen width minus getValueInDP(activity, 40), divided by 6 and then
            // multiplied by 3; the integer division truncates first, so 965 gives 965/6 = 160 and
            // 160*3 = 480 rather than 482.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40))/6*3, SIUtils.getValueInDP(activity, 2));
            progressContentLayout.setLayoutParams(layoutParams);
        } else {
            btnMenuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.drawerLayout.openDrawer(activity.menuLayout);
                }
            });

            RelativeLayout progressContentLayout = (RelativeLayout) getView().findViewById(R.id.progressContentLayout);
            // Without back the progress bar is hidden entirely and the menu button opens the
            // drawer instead.
            progressContentLayout.setVisibility(View.GONE);
        }

        TextView pmTextView = (TextView) getView().findViewById(R.id.pmTextView);
        pmTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));

        // A fresh list each time, so any tip left open is closed again after initView.
        arrayOfTips = new ArrayList<>();

        if(back) {

            String label = "";
            // A null level label is turned into an empty string, which matches neither compliance
            // label and so gets the short list.
            if(activity.currentCommande.getType().getLevelLabel() != null) {
                label = activity.currentCommande.getType().getLevelLabel();
            }
            if(SIMainActivity.ISDEBUG) System.out.println("LOGCLEM label level " + label);
                // Only these two exact, case-sensitive labels show all eight tips.
                if(label.equals("High Compliance") || label.equals("Compliance Average")) {
                    for(int i=1;i<=8;i++) {

                        SITip sITip = new SITip();
                        sITip.setIdTip(i);

                        String lib = "tip_" + i + "_title";
                        String lib2 = "tip_" + i + "_message";

                        // getIdentifier returns 0 when no string has that name; the tip is still
                        // added, with its title or message simply not set.
                        int id2 = getResources().getIdentifier(lib, "string", activity.getPackageName());
                        if(id2 != 0) {
                            String name = getResources().getString(id2);
                            sITip.setTitle(name);
                        }
                        int id3 = getResources().getIdentifier(lib2, "string", activity.getPackageName());
                        if(id3 != 0) {
                            String mes = getResources().getString(id3);
                            sITip.setMessage(mes);

                        }
                        arrayOfTips.add(sITip);
                    }
                } else {

                        // Lower compliance levels only show a subset of the tips
                        for(int i=1;i<=8;i++) {
                            // Skipping 2, 3, 4, 5 and 7 leaves tips 1, 6 and 8.
                            if(i==2 || i==3 || i==4 || i==5 || i==7)
                                continue;
                            SITip sITip = new SITip();
                            sITip.setIdTip(i);

                            String lib = "tip_" + i + "_title";
                            String lib2 = "tip_" + i + "_message";

                            int id2 = getResources().getIdentifier(lib, "string", activity.getPackageName());
                            if(id2 != 0) {
                                String name = getResources().getString(id2);
                                sITip.setTitle(name);
                            }
                            int id3 = getResources().getIdentifier(lib2, "string", activity.getPackageName());
                            if(id3 != 0) {
                                String mes = getResources().getString(id3);
                                sITip.setMessage(mes);

                            }
                            arrayOfTips.add(sITip);
                        }

                }
            } else {
                    // Without back, all eight tips are listed whatever the commande's level.
                    for(int i=1;i<=8;i++) {

                            SITip sITip = new SITip();
                            sITip.setIdTip(i);

                            String lib = "tip_" + i + "_title";
                            String lib2 = "tip_" + i + "_message";

                            int id2 = getResources().getIdentifier(lib, "string", activity.getPackageName());
                            if(id2 != 0) {
                                String name = getResources().getString(id2);
                                sITip.setTitle(name);
                            }
                            int id3 = getResources().getIdentifier(lib2, "string", activity.getPackageName());
                            if(id3 != 0) {
                                String mes = getResources().getString(id3);
                                sITip.setMessage(mes);

                            }
                            arrayOfTips.add(sITip);
                    }
            }

        // Runs only after arrayOfTips is complete, because loadAccordeon draws exactly what the
        // list holds.
        loadAccordeon();
    }

    /**
     * Rebuilds every row from arrayOfTips; the click handlers call it again, so an open tip stays
     * open across redraws only through its SITip open flag.
     */
    public void loadAccordeon() {
        LinearLayout guideLayout = (LinearLayout) getView().findViewById(R.id.guideLayout);
        // Clearing first keeps rows from piling up each time the list is redrawn.
        guideLayout.removeAllViews();

        ScrollView mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);

        LayoutInflater inflater = activity.getLayoutInflater();
        for(final SITip tip : arrayOfTips) {

            // With a null parent, the layout_ attributes on the row's root view are not applied;
            // the row gets default parameters from addView.
            View rowView = inflater.inflate(R.layout.row_tip, null);

            ImageView iconTipImageView = (ImageView) rowView.findViewById(R.id.iconTipImageView);
            // The icon and the larger image are looked up by the tip's id, and a missing drawable
            // (id 0) leaves the ImageView's default content.
            String libIcon = "tip_" + tip.getIdTip() + "_icon";
            String libImage = "tip_" + tip.getIdTip() + "_image";

            int id = getResources().getIdentifier(libIcon, "drawable", activity.getPackageName());
            if(id != 0) {
                iconTipImageView.setImageDrawable(getResources().getDrawable(id));
            }

            TextView tipTitleTextView = (TextView) rowView.findViewById(R.id.tipTitleTextView);
            tipTitleTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            tipTitleTextView.setText(tip.getTitle());

            ImageView arrowDownImageView = (ImageView) rowView.findViewById(R.id.arrowDownImageView);

            TextView messageTitleTextView = (TextView) rowView.findViewById(R.id.messageTitleTextView);
            messageTitleTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            ImageView tipImageView = (ImageView) rowView.findViewById(R.id.tipImageView);

            int id2 = getResources().getIdentifier(libImage, "drawable", activity.getPackageName());
            if(id2 != 0) {
                tipImageView.setImageDrawable(getResources().getDrawable(id2));
            }

            // An open row shows the up arrow, the message and the image; a closed row hides the
            // message and image with GONE, so they take no space.
            if(tip.isOpen()) {
                arrowDownImageView.setImageResource(R.drawable.arrow_up);
                messageTitleTextView.setText(tip.getMessage());
                messageTitleTextView.setVisibility(View.VISIBLE);

                tipImageView.setVisibility(View.VISIBLE);
            } else {
                arrowDownImageView.setImageResource(R.drawable.arrow_down);
                messageTitleTextView.setVisibility(View.GONE);

                tipImageView.setVisibility(View.GONE);
            }

            LinearLayout contentTipLayout = (LinearLayout) rowView.findViewById(R.id.contentTipLayout);
            // Opening a tip clears the flag on every tip before setting its own; clicking the open
            // tip just closes it, leaving none open.
            contentTipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one tip is open at a time
                    if(tip.isOpen()) {
                        tip.setOpen(false);
                    } else {
                        for(SITip i : arrayOfTips) {
                            i.setOpen(false);
                        }
                        tip.setOpen(true);
                    }
                    // Redraws the whole list rather than toggling just this row's views.
                    loadAccordeon();
                }
            });

            guideLayout.addView(rowView);
        }
    }
}
