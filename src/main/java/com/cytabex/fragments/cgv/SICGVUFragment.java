/*
 * Fetches text from SIWebServices.getCGV and shows it in a text view, with an animated waiting
 * image in a WebView while the fetch runs. The host activity, captured in onAttach, supplies
 * fonts, analytics, the menu drawer and back navigation. initView runs once the layout exists: it
 * wires the header buttons, loads the waiting page and starts a GetCGVU task. That task keeps the
 * fetched text in its content field from doInBackground to onPostExecute, which hides the waiting
 * view and fills in the text.
 */
package com.cytabex.fragments.cgv;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

public class SICGVUFragment  extends Fragment {

    private SIMainActivity activity;
    private WebView waitWebView;
    /**
     * Read only in initView, so it must be set before the view is created to decide whether the
     * back arrow shows.
     */
    public boolean back;

    public SICGVUFragment(){

    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type, and every later use of activity depends on it.
        activity = (SIMainActivity) context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate( R.layout.fragment_cgvu, viewGroup, false);
    }
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen-view event each time the fragment resumes, so coming back to the screen
        // counts again.
        Bundle screenBundle = new Bundle();
        screenBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "CGVU");
        screenBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SICGVUViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, screenBundle);
    }

    public void initView(){
        TextView titlePageTextView = getView().findViewById(R.id.titleTextView);
        titlePageTextView.setTypeface(SIFonts.getGeoramaBold(activity));
        ImageView openMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        openMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        // INVISIBLE rather than GONE keeps the arrow's space in the header layout when there is no
        // back navigation.
        if (back) {
            backImageView.setVisibility(View.VISIBLE);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.back(true);
                }
            });
        } else {
            backImageView.setVisibility(View.INVISIBLE);
        }

        waitWebView = getView().findViewById(R.id.waitWebView);
        // The base URL passed below resolves the relative waiting.gif and font paths against the
        // app's assets folder.
        String htmlSummary = "<html><head>" +
                "<style type=\"text/css\">@font-face font-family: Lato-Regular; " +
                "src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") " +
                "{ body {color: #000000; padding:0px;" +
                "font-size:14px;font-family:Lato-Regular; text-align: justify;} " +
                "img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} " +
                "</style>" +
                "<meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/>" +
                "</head>" +
                "<body  style=\"background-color: transparent;\">" +
                "<center><img height=\"100px\" src=\"waiting.gif\" /></center>" +
                "</body></html>";

        waitWebView.loadDataWithBaseURL(
                "file:///android_asset/",
                htmlSummary, "text/html", "UTF-8", null);

        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);
        // Started after the waiting view is made visible, so the waiting image covers the whole
        // fetch.
        new GetCGVU().startTask();
    }

    public class GetCGVU extends SIAsyncTask {

        public String content;

        /**
         * The result travels in the content field rather than the return value, and it is null
         * when the fetch gives nothing.
         */
        protected Void doInBackground(Void... params) {
            content = SIWebServices.getCGV(activity);
            return null;
        }

        protected void onPostExecute(Void result) {
            View view = getView();
            // The fragment's view may be gone by the time the fetch finishes, and returning early
            // avoids a NullPointerException on the lookups below.
            if (view == null) {
                return;
            }
            waitWebView.setVisibility(View.GONE);
            TextView contentTextView = view.findViewById(R.id.cgvuTextView);
            contentTextView.setTypeface(SIFonts.getGeoramaRegular(activity));
            // On a null result the text view keeps whatever text the layout gave it.
            if (content != null){
                contentTextView.setText(content);
            }


        }
    }
}
