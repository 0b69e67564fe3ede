/*
 * Shows a photo and asks the user to confirm it while the photo is uploaded. The view starts with
 * a waiting animation and hidden content, then starts an upload task. On success the task stores
 * the returned uid and reveals the content; on failure it shows an error dialog. Answering yes
 * copies the image file, uid, uid2 and camera side into the activity's current order and opens the
 * order summary. Answering no opens the camera screen, handing it this fragment so photoFinished
 * can run loadPhoto again.
 */
package com.cytabex.fragments.validerphoto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.cytabex.fragments.appareilphoto.SIAppareilPhotoFragment;
import com.cytabex.fragments.recapcommande.SIRecapCommandeFragment;
import com.cytabex.models.SIRecadrage;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.io.File;

import org.json.JSONException;

public class SIValiderTypePhotoFragment extends Fragment {
    /**
     * Directory that every photo path in this fragment is built from; it is public and static, so
     * a change affects all instances.
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";
    /**
     * The host activity, set in onAttach; lifecycle methods and click handlers read shared order
     * and analytics state from it.
     */
    private SIMainActivity activity;

    /**
     * Taken from the upload response and copied into the order when the user answers yes; null
     * until an upload succeeds.
     */
    private String uid;
    private String uid2;


    private WebView waitWebView;


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than SIMainActivity.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_valider_photo, container, false);
        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIValiderTypePhotoViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIValiderTypePhotoViewController");
        // Records a screen view each time the fragment resumes, not only the first time it is
        // shown.
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The views are built by the time this is called, so the getView() lookups in initView and
        // loadPhoto find them.
        initView();
    }

    public void initView(){
        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(activity));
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

        // Inline page for the waiting animation; the image and font URLs resolve against the asset
        // base URL used below.
        String content = "<html><head><style type=\"text/css\">" +
                "@font-face font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") {" +
                " body {color: #000000; padding:0px;" +
                "font-size:14px;" +
                "font-family:Lato-Regular; text-align: justify;} " +
                "img {border:0px;} " +
                "strong {font-size:14px;} " +
                "a:link {color:#28bdef} " +
                "</style>" +
                "<meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/>" +
                "</head><body  style=\"background-color: transparent;\">";
        String html = content;

        html += "<center><img height=\"150px\" src=\"waiting.gif\" /></center>";

        html += "<center>" + getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";

        html += "</body></html>";

        waitWebView = getView().findViewById(R.id.waitWebView);
        waitWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);


        // Also starts the first upload, so the upload begins as soon as the view is set up.
        loadPhoto();
    }

    /**
     * Can run more than once: each call sets the click listeners again, hides the content, shows
     * the waiting view and starts a new upload.
     */
    public void loadPhoto(){
        final ImageView userImage = getView().findViewById(R.id.userImageView);
        final TextView refusTextView = getView().findViewById(R.id.refusTextView);
        refusTextView.setTypeface(SIFonts.getLatoBold(activity));
        final TextView questionTextView = getView().findViewById(R.id.questionTextView);
        questionTextView.setTypeface(SIFonts.getLatoBold(activity));

        final LinearLayout boutonsLayout = getView().findViewById(R.id.boutonsLayout);
        TextView ouiTextView = getView().findViewById(R.id.ouiTextView);
        ouiTextView.setTypeface(SIFonts.getLatoRegular(activity));
        TextView nonTextView = getView().findViewById(R.id.nonTextView);
        nonTextView.setTypeface(SIFonts.getLatoRegular(activity));

        File imageFile = new File (IMAGE_PATH+"currentImage");
        // Loads currentImagePresent.jpg from IMAGE_PATH for display. If the file can't be decoded,
        // decodeFile returns null and the ImageView shows no image.
        Bitmap personBitmap = BitmapFactory.decodeFile(new File (IMAGE_PATH+"currentImagePresent.jpg").getAbsolutePath());

        userImage.setImageBitmap(personBitmap);

        ouiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Attaches currentImage.jpg to the order, which is a different file from the one
                // shown on screen.
                File imageFile = new File (IMAGE_PATH+"currentImage.jpg");

                activity.currentCommande.setImage(imageFile);
                activity.currentCommande.setUidPhoto(uid);
                activity.currentCommande.setUidPhoto2(uid2);
                // The order's back-camera flag is set to the opposite of the activity's
                // last-photo-was-selfie flag.
                activity.currentCommande.setBackCamera(!activity.lastPhotoIsSelfie);

                SIRecapCommandeFragment fragment = new SIRecapCommandeFragment();
                activity.pushFragment(fragment, true);
            }
        });

        nonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
                // Gives the camera screen a reference to this fragment so it can come back to it
                // through photoFinished.
                fragment.validerTypePhotoFragment = SIValiderTypePhotoFragment.this;
                activity.pushFragment(fragment, true);
            }
        });

        LinearLayout contentLayout = getView().findViewById(R.id.contentLayout);
        // Keeps the yes/no content hidden until the upload succeeds, so the user can't confirm
        // before a uid exists.
        contentLayout.setVisibility(View.GONE);

        waitWebView.setVisibility(View.VISIBLE);

        new UploadPohoto().startTask();
    }

    public void photoFinished (SIRecadrage recadrage){

        // Runs the whole display and upload sequence again.
        loadPhoto();
    }

    public class UploadPohoto extends SIAsyncTask {

        /**
         * Written in doInBackground and read in onPostExecute; null or an error result counts as a
         * failed upload.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = SIWebServices.uploadFile(activity, "photo");
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // The fragment's view may have been destroyed while the upload ran; returning early
            // avoids touching views that no longer exist.
            if (getView() == null){
                return;
            }

            if (resultFlux == null || resultFlux.isError()) {
                if (getView() == null){
                    return;
                }

                waitWebView.setVisibility(View.GONE);
                // On failure this also hides the activity-wide loading layout, so no loading
                // indicator stays visible behind the dialog.
                activity.mainLoadingLayout.setVisibility(View.GONE);

                if (getView() == null){
                    return;
                }

                // The OK button only closes the dialog. The content stays hidden, so after a
                // failure the yes/no buttons can't be reached from this screen.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }else {
                try {
                    // If reading uid throws, the exception is swallowed and uid keeps its earlier
                    // value, which is null before any successful upload.
                    uid = resultFlux.getData().getString("uid");
                } catch (JSONException e) {

                }
                if (getView() == null){
                    return;
                }
                waitWebView.setVisibility(View.GONE);
                if (getView() == null){
                    return;
                }
                LinearLayout contentLayout = getView().findViewById(R.id.contentLayout);
                // Shows the yes/no buttons only now that the upload has succeeded.
                contentLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
