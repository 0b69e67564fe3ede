/*
 * Shows a waiting animation in a web view and, after a three-second delay, asks the host activity
 * to open the camera once both permission checks pass. Callers assign one of the public fragment
 * fields, and optionally onlyBackCamera, before the view is created. Those settings decide whether
 * loadPickerPhoto raises the activity's forcePhotoBack and back flags before calling loadCamera.
 * refresh later clears forcePhotoBack, calls activity.back(false) and calls photoFinished on every
 * caller field that is set. A pending delayed load is cancelled when the view is destroyed, and a
 * granted permission result retries the load.
 */
package com.cytabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;

public class SIAppareilPhotoFragment extends Fragment {

    /**
     * The activity.
     */
    private SIMainActivity activity;

    /**
     * The wait web view.
     */
    private WebView waitWebView;

    /**
     * The handler for the delayed camera loading.
     */
    private Handler handler;

    /**
     * The only back camera option.
     */
    public boolean onlyBackCamera;


    /**
     * The callback from the accueil fragment.
     */
    public SIAccueilFragment accueilFragment;


    /**
     * The callback from the valider photo fragment.
     */
    public SIValiderPhotoFragment validerPhotoFragment;

    /**
     * The callback from the valider type photo fragment.
     */
    public SIValiderTypePhotoFragment validerTypePhotoFragment;

    /**
     * The callback from the update photo fragment.
     */
    public SIUpdatePhotoFragment updatePhotoFragment;


    /**
     * The callback from the types fragment.
     */
    public SITypesFragment typesFragment;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an SIMainActivity, and every other
        // method depends on this reference being set here first.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_appareil_photo, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView runs here rather than in onCreateView because it looks up views through
        // getView(), which is only non-null once onCreateView has returned.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Logs a screen-view event through the activity's analytics instance each time the
        // fragment resumes, so one visit can be counted several times.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIAppareilPhotoViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIAppareilPhotoViewController");
        this.activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);


    }

    /**
     * Init the view.
     */
    public void initView() {

        TextView detailTextView = (TextView) getView().findViewById(R.id.detailTextView);
        detailTextView.setTypeface(SIFonts.getLatoRegular(activity));


        // The page shows a centred animated image and a localized waiting message over a
        // transparent body, so the layout behind the web view stays visible.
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
        // loadDataWithBaseURL with the asset root lets the relative "waiting.gif" and the font
        // path resolve against the app's bundled assets.
        waitWebView.loadDataWithBaseURL("file:///android_asset/", htmlText, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);

        // The Handler is created on the thread running initView, so loadPickerPhoto runs on that
        // thread 3000 ms later, keeping the wait page on screen for about three seconds.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadPickerPhoto();
            }
        }, 3000);


    }


    /**
     * Callback when a photo is finished.
     */
    public void refresh() {

        // Clearing forcePhotoBack undoes the flag that loadPickerPhoto may have raised, so it is
        // not carried into the next camera load.
        activity.forcePhotoBack = false;
        activity.back(false);

        // Each non-null caller field is notified in turn, so if more than one was assigned, every
        // one of them receives photoFinished.
        if (accueilFragment != null) {
            accueilFragment.photoFinished();
        }
        if (validerPhotoFragment != null) {
            validerPhotoFragment.photoFinished();
        }
        if (validerTypePhotoFragment != null) {
            validerTypePhotoFragment.photoFinished();
        }
        if (updatePhotoFragment!= null) {
            updatePhotoFragment.photoFinished();
        }
        if (typesFragment != null) {
            typesFragment.photoFinished();
        }


    }


    /**
     * Load the camera view.
     */
    public void loadPickerPhoto() {


        // The fragment registers itself on the activity before the permission checks, so the
        // reference is set even when the camera is not loaded.
        activity.appareilPhotoFragment = this;

        // Both checks must pass; if either fails, nothing loads here, and the only retry in this
        // class comes through onRequestPermissionsResult.
        if (SIUtils.checkPermission(activity) && SIUtils.checkPermissionVideo(activity)) {

            activity.appareilPhotoFragment = this;

            // Any one of the three conditions raises both flags, for example a types caller with
            // onlyBackCamera false still sets forcePhotoBack and back to true; nothing in this
            // method sets them back to false.
            if (typesFragment != null) {
                activity.forcePhotoBack = true;
                activity.back = true;
            }
            if (validerTypePhotoFragment != null) {
                activity.forcePhotoBack = true;
                activity.back = true;
            }
            if (onlyBackCamera) {
                activity.forcePhotoBack = true;
                activity.back = true;
            }

            activity.loadCamera();

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Both request codes are handled the same way, and only the first grant result is checked.
        // An empty result array does nothing, and any other request code is ignored.
        switch (requestCode) {
            case 123 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                break;
            case 124 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; this fragment does no handling of its own for activity
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // Removing every pending message stops the delayed loadPickerPhoto from running after the
        // view is gone; handler is null if initView never ran.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }
}
