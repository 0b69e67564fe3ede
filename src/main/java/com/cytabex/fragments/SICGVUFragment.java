/*
 * Displays terms text fetched from a web service, showing a waiting animation until the fetch
 * completes. initView styles the title, makes the menu button open the activity's drawer, and
 * shows a back button only when the back field was set beforehand. It then shows the wait web view
 * and starts a GetCGVU task. GetCGVU fetches the text in doInBackground and keeps it in its
 * content field. In onPostExecute it hides the wait view and fills the text view, but does nothing
 * if the fragment's view no longer exists.
 */
package com.cytabex.fragments;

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

/**
 * Callers set the public back field before the fragment's view is created, because initView reads
 * it only once.
 */
public class SICGVUFragment extends Fragment {

    /**
     * The activity.
     */
    private SIMainActivity activity;

    /**
     * The wait web view.
     */
    private WebView waitWebView;

    /**
     * The back option.
     */
    public boolean back;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an SIMainActivity; the stored
        // reference is used for fonts, navigation, analytics and the web service call.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cgvu, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView needs the inflated layout from getView(), which is available at this point in
        // the lifecycle.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Records a screen view with the activity's analytics instance on every resume, not only
        // on the first display.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SICGVUViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SICGVUViewController");
        this.activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);


    }

    /**
     * Init the view.
     */
    public void initView() {

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the activity's drawer on its menu layout, so both must already be
                // initialised by the activity.
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);

        // When back is false the button is removed from layout with GONE, and no click listener is
        // attached.
        if (back) {
            backImageView.setVisibility(View.VISIBLE);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    activity.back(true);
                }
            });
        } else {
            backImageView.setVisibility(View.GONE);
        }


        // Same waiting page as the camera fragment: an animated image and a localized message on a
        // transparent background, with assets resolved through the base URL below.
        String htmlText = "<html><head><style type=\"text/css\">@font-face " +
                "font-family: Lato-Regular; " +
                "src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { " +
                "body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} " +
                "img {border:0px;} " +
                "strong {font-size:14px;} " +
                "a:link {color:#28bdef} " +
                "</style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">";
        htmlText += "<center>";

        htmlText += "<img height=\"150px\" src=\"waiting.gif\" /></center>";

        htmlText += "<center>" + getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";

        htmlText += "</body></html>";


        waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        waitWebView.loadDataWithBaseURL("file:///android_asset/", htmlText, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        // The task is started only after the wait view is visible, so the animation stays on
        // screen until onPostExecute hides it.
        GetCGVU getCGVU = new GetCGVU();
        getCGVU.startTask();

    }


    /**
     * The task to load the cgvu.
     */
    public class GetCGVU extends SIAsyncTask {

        /**
         * The content.
         */
        public String content;

        @Override
        protected Void doInBackground(Void... unused) {

            // The result is kept in the content field so onPostExecute can read it; it may be
            // null, which is handled there.
            content = SIWebServices.getCGV(activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            // The fragment's view can be destroyed before the task finishes, and then getView()
            // returns null; returning early avoids a NullPointerException on findViewById and on
            // waitWebView.
            if (getView() == null) {
                return;
            }

            // The wait view is hidden even when content is null, so a failed fetch ends with an
            // empty text area rather than an endless animation.
            waitWebView.setVisibility(View.GONE);

            TextView cgvuTextView = (TextView) getView().findViewById(R.id.cgvuTextView);
            cgvuTextView.setTypeface(SIFonts.getLatoRegular(activity));
            // A null content leaves the text view's existing text unchanged instead of replacing
            // it.
            if (content != null) {
                cgvuTextView.setText(content);
            }

        }
    }
}
