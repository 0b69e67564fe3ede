/*
 * Runs the photo-preview step of an order: it totals the order price, shows a waiting page and
 * sends the photo to a cropping web service, then shows the cropped result (or the local image)
 * with any anomaly message and yes/no buttons. "No" opens the camera fragment. "Yes" uploads the
 * photo, stores the returned uid in the activity's current order and moves on to the order recap
 * fragment. State is shared through the activity's currentCommande, the recadrage and isFree
 * fields, and image files under IMAGE_PATH. The crop task reads isFree, so initView computes the
 * price before it starts the task.
 */
package com.cytabex.fragments.recapcommande;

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
import com.cytabex.models.SIRecadrage;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIRecadrageWebServices;
import com.cytabex.webservices.SIWebServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SIRecapPhotoFragment extends Fragment {

    /**
     * Directory for the fixed image files used here: currentImagePresent.jpg is the fallback
     * display image, currentImage.jpg is attached to the order after upload, and
     * currentImageIA.jpg receives the cropped bitmap. It is public, static and not final, so any
     * code can reassign it.
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";
    /**
     * Set to true in initView only when the computed total is exactly zero. It picks the free-mode
     * warning text and is sent to the crop service as 0 (free) or 1 (paid).
     */
    public boolean isFree;
    /**
     * Latest crop result, assigned by RecadrerPhoto during doInBackground or passed in through
     * photoFinished. When it is null or has no image, the local fallback file is shown along with
     * the generic failure message.
     */
    public SIRecadrage recadrage;
    /**
     * Host activity, used for the current order, analytics, the drawer, navigation and the shared
     * loading overlay.
     */
    private SIMainActivity activity;
    /**
     * Waiting page shown while the crop request runs; loadPhoto and loadAfterPhoto hide it and
     * reveal the content layout.
     */
    private WebView waitWebView;
    /**
     * Upload id read from the "uid" key of the upload response and copied into the order; it keeps
     * its previous value (initially null) when the key is missing.
     */
    private String uid;
    private String uid2;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type, so this fragment can only live inside SIMainActivity.
        this.activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recap_photo, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen-view analytics event on every resume, not just the first display.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "RecapPhoto");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIRecapPhotoViewController");
        this.activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView calls getView() without null checks, so it relies on being run from here, once
        // the view exists.
        this.initView();
    }

    /**
     * Wires the menu and back buttons, computes the order total, shows the waiting page and starts
     * the crop task. The task is started last because its doInBackground reads isFree.
     */
    public void initView() {
        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getArialBlack(this.activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIRecapPhotoFragment.this.activity.drawerLayout.openDrawer(SIRecapPhotoFragment.this.activity.menuLayout);
            }
        });

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIRecapPhotoFragment.this.activity.back(true);
            }
        });

        // Total = sum of the additional offers' amounts + the base type's amount - a positive
        // promo, clamped at 0. Example: offers 3.0 and 2.5, type 10.0, promo 4 gives 11.5. With
        // promo 20 it gives -4.5, which is clamped to 0 and marks the order free. Null offers and
        // offers without a numeric amount are skipped silently.
        ArrayList<JSONObject> addOffers = this.activity.currentCommande.getAdditionalOffers();
        double totalPrice = 0;
        if (addOffers != null) {
            for (int i = 0; i < this.activity.currentCommande.getAdditionalOffers().size(); i++) {
                JSONObject addOfferObj = this.activity.currentCommande.getAdditionalOffers().get(i);
                if (addOfferObj != null) {
                    try {
                        totalPrice = totalPrice + addOfferObj.getDouble("amount_in_local_currency");
                    } catch (JSONException e) {

                    }
                }
            }
        }
        // If the type's content has no numeric amount, the exception is swallowed and only the
        // offers are counted.
        try {
            totalPrice = totalPrice + this.activity.currentCommande.getType().getContentDict().getDouble("amount_in_local_currency");
        } catch (JSONException e) {

        }

        // A promo of zero or below leaves the total unchanged.
        if (this.activity.currentCommande.getPricePromo() > 0) {
            totalPrice = totalPrice - this.activity.currentCommande.getPricePromo();
        }

        if (totalPrice < 0) {
            totalPrice = 0;
        }

        // The comparison is exact: only a total that sums to exactly 0 or was clamped to 0 sets
        // the flag. This is the only place in the file that sets isFree.
        if (totalPrice == 0) {
            isFree = true;
        }

        this.waitWebView = (WebView) getView().findViewById(R.id.waitWebView);
        String htmlText = "<html><head>" +
                "<style type=\"text/css\">@font-face " +
                "font-family: Lato-Regular; src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") " +
                "{ " +
                "body {color: #000000; padding:0px;font-size:14px;font-family:Lato-Regular; text-align: justify;} img {border:0px;} strong {font-size:14px;} a:link {color:#28bdef} " +
                "</style><meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/></head><body  style=\"background-color: transparent;\">" +
                "<center><img height=\"150px\" src=\"waiting.gif\" /></center>" +
                "<center>" + this.getString(R.string.Patientez_nous_travaillons_pour_vous) + "</center>";
        htmlText = htmlText + "</body></html>";
        WebView webView = this.waitWebView;
        webView.loadDataWithBaseURL("file:///android_asset/", htmlText, "text/html", "UTF-8", null);
        webView.setFocusable(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The wait page and the content layout are mutually exclusive; the content stays hidden
        // until a load method swaps them.
        this.waitWebView.setVisibility(View.VISIBLE);
        LinearLayout contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
        contentLayout.setVisibility(View.GONE);


        RecadrerPhoto recadrerPhoto = new RecadrerPhoto();
        recadrerPhoto.startTask();
    }

    /**
     * Called from RecadrerPhoto.onPostExecute after every crop attempt, whether it succeeded or
     * failed. It styles the views, swaps the wait page for the content, shows the image, wires the
     * yes/no buttons and picks the refusal message. Unlike loadAfterPhoto, it leaves the button
     * and retake layouts as they are.
     */
    public void loadPhoto() {
        ImageView userImageView = (ImageView) getView().findViewById(R.id.userImageView);
        TextView refusTextView = getView().findViewById(R.id.refusTextView);
        refusTextView.setTypeface(SIFonts.getLatoBold(this.activity));
        TextView questionTextView = getView().findViewById(R.id.questionTextView);
        questionTextView.setTypeface(SIFonts.getLatoBold(this.activity));
        LinearLayout boutonsLayout = (LinearLayout) getView().findViewById(R.id.boutonsLayout);
        TextView ouiTextView = (TextView) getView().findViewById(R.id.ouiTextView);
        ouiTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
        TextView nonTextView = (TextView) getView().findViewById(R.id.nonTextView);
        nonTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
        TextView message1TextView = (TextView) getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(SIFonts.getLatoRegular(this.activity));


        // Free orders get a warning text; paid orders get the preview notice.
        if (this.isFree) {
            message1TextView.setText(this.getString(R.string.Attention_le_mode_gratuit_ne_permet_pas));
        } else {
            message1TextView.setText(this.getString(R.string.Il_s_agit_d_un_apercu));
        }

        this.waitWebView.setVisibility(View.GONE);
        LinearLayout contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
        contentLayout.setVisibility(View.VISIBLE);

        // The fallback file is decoded on every call, even when a crop exists.
        // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves the
        // image view empty.
        File imgFile = new File(IMAGE_PATH + "currentImagePresent" + ".jpg");
        String imagePath = imgFile.getAbsolutePath();
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);

        if (this.recadrage == null || this.recadrage.getImage() == null) {
            userImageView.setImageBitmap(bmp);
        } else {
            userImageView.setImageBitmap(this.recadrage.getImage());
        }


        // "No" logs invalidation_photo_recap and opens the camera fragment with the order's
        // purpose and type ids. It also hands that fragment this fragment, the object whose
        // photoFinished accepts a new crop result.
        nonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                SIRecapPhotoFragment.this.activity.mFirebaseAnalytics.logEvent("invalidation_photo_recap", bundle);


                SIAppareilPhotoFragment appareilPhotoFragment = new SIAppareilPhotoFragment();
                appareilPhotoFragment.purposeId = activity.currentCommande.getType().getIdPurpose();
                appareilPhotoFragment.priceId = activity.currentCommande.getType().getIdType();
                appareilPhotoFragment.recapPhotoFragment = SIRecapPhotoFragment.this;
                SIRecapPhotoFragment.this.activity.pushFragment(appareilPhotoFragment, true);

            }
        });

        // "Yes" shows the activity-wide loading overlay before starting the upload.
        // UploadPohoto.onPostExecute hides the overlay, except when this fragment's view is
        // already gone, in which case it returns first.
        ouiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();

                SIRecapPhotoFragment.this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                UploadPohoto uploadPohoto = new UploadPohoto();
                uploadPohoto.startTask();

            }
        });

        // With a crop, the anomaly code is used as a preferences key; its stored text is shown.
        // The one exception is "too_close_to_objective" on a back-camera-only order, which shows
        // the back-camera string instead. Example: anomalies "too_close_to_objective",
        // isOnlyBackCamera true and a stored value present give message_camera_back_use. No stored
        // value gives an empty message; no crop gives the generic failure text.
        String message = "";
        if (this.recadrage != null && this.recadrage.getImage() != null) {
            SIAppPreferences preferences = new SIAppPreferences(this.activity);
            if (preferences.getVariable(this.recadrage.getAnomalies()) != null) {
                if (this.activity.currentCommande.isOnlyBackCamera() && this.recadrage.getAnomalies().equals("too_close_to_objective")) {
                    message = this.getString(R.string.message_camera_back_use);
                } else {
                    message = preferences.getVariable(this.recadrage.getAnomalies());
                }
            } else {
                message = "";
            }

        } else {
            message = this.getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
        }

        // An empty message hides the refusal view entirely instead of showing a blank line.
        if (message.length() > 0) {
            refusTextView.setVisibility(View.VISIBLE);
            refusTextView.setText(message);
        } else {
            refusTextView.setVisibility(View.GONE);
        }

    }


    /**
     * Redraws the preview for a crop result passed to photoFinished. It repeats loadPhoto's steps
     * and also decides between the yes/no buttons and a single retake button. It uses getView()
     * unchecked, so the view must exist when it is called.
     */
    public void loadAfterPhoto() {
        ImageView userImageView = (ImageView) getView().findViewById(R.id.userImageView);
        TextView refusTextView = getView().findViewById(R.id.refusTextView);
        refusTextView.setTypeface(SIFonts.getLatoBold(this.activity));
        TextView questionTextView = getView().findViewById(R.id.questionTextView);
        questionTextView.setTypeface(SIFonts.getLatoBold(this.activity));
        LinearLayout boutonsLayout = (LinearLayout) getView().findViewById(R.id.boutonsLayout);
        TextView ouiTextView = (TextView) getView().findViewById(R.id.ouiTextView);
        ouiTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
        TextView nonTextView = (TextView) getView().findViewById(R.id.nonTextView);
        nonTextView.setTypeface(SIFonts.getLatoRegular(this.activity));
        TextView message1TextView = (TextView) getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(SIFonts.getLatoRegular(this.activity));


        if (this.isFree) {
            message1TextView.setText(this.getString(R.string.Attention_le_mode_gratuit_ne_permet_pas));
        } else {
            message1TextView.setText(this.getString(R.string.Il_s_agit_d_un_apercu));
        }


        this.waitWebView.setVisibility(View.GONE);
        LinearLayout contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
        contentLayout.setVisibility(View.VISIBLE);

        File imgFile = new File(IMAGE_PATH + "currentImagePresent" + ".jpg");
        String imagePath = imgFile.getAbsolutePath();
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);

        if (this.recadrage == null || this.recadrage.getImage() == null) {
            userImageView.setImageBitmap(bmp);
        } else {
            userImageView.setImageBitmap(this.recadrage.getImage());
        }

        nonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                SIRecapPhotoFragment.this.activity.mFirebaseAnalytics.logEvent("invalidation_photo_recap", bundle);

                SIAppareilPhotoFragment appareilPhotoFragment = new SIAppareilPhotoFragment();
                appareilPhotoFragment.purposeId = activity.currentCommande.getType().getIdPurpose();
                appareilPhotoFragment.priceId = activity.currentCommande.getType().getIdType();
                appareilPhotoFragment.recapPhotoFragment = SIRecapPhotoFragment.this;
                SIRecapPhotoFragment.this.activity.pushFragment(appareilPhotoFragment, true);

            }
        });

        ouiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();

                SIRecapPhotoFragment.this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                UploadPohoto uploadPohoto = new UploadPohoto();
                uploadPohoto.startTask();

            }
        });

        TextView reprendreTextView = (TextView) getView().findViewById(R.id.reprendreTextView);
        reprendreTextView.setTypeface(SIFonts.getLatoRegular(this.activity));

        // The yes/no buttons show when there is no crop, the photo came from the back camera, or
        // the order accepts any camera. Only a front-camera photo on a back-camera-only order
        // hides them and shows the retake button.
        if (this.recadrage == null || this.recadrage.isCameraBack() || !activity.currentCommande.isOnlyBackCamera()) {
            boutonsLayout.setVisibility(View.VISIBLE);
            reprendreTextView.setVisibility(View.GONE);
        } else {
            boutonsLayout.setVisibility(View.GONE);
            reprendreTextView.setVisibility(View.VISIBLE);
            // Retake logs invalidation_photo, a different event name from the "No" button's
            // invalidation_photo_recap, then opens the camera fragment the same way.
            reprendreTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    SIRecapPhotoFragment.this.activity.mFirebaseAnalytics.logEvent("invalidation_photo", bundle);

                    SIAppareilPhotoFragment appareilPhotoFragment = new SIAppareilPhotoFragment();
                    appareilPhotoFragment.purposeId = activity.currentCommande.getType().getIdPurpose();
                    appareilPhotoFragment.priceId = activity.currentCommande.getType().getIdType();
                    appareilPhotoFragment.recapPhotoFragment = SIRecapPhotoFragment.this;
                    SIRecapPhotoFragment.this.activity.pushFragment(appareilPhotoFragment, true);

                }
            });
        }


        // Same message rules as in loadPhoto: a stored anomaly text, the back-camera special case,
        // an empty message, or the generic failure text.
        String message = "";
        if (this.recadrage != null && this.recadrage.getImage() != null) {
            SIAppPreferences preferences = new SIAppPreferences(this.activity);
            if (preferences.getVariable(this.recadrage.getAnomalies()) != null) {
                if (this.activity.currentCommande.isOnlyBackCamera() && this.recadrage.getAnomalies().equals("too_close_to_objective")) {
                    message = this.getString(R.string.message_camera_back_use);
                } else {
                    message = preferences.getVariable(this.recadrage.getAnomalies());
                }
            } else {
                message = "";
            }

        } else {
            message = this.getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
        }

        if (message.length() > 0) {
            refusTextView.setVisibility(View.VISIBLE);
            refusTextView.setText(message);
        } else {
            refusTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Entry point for a new crop result. It replaces recadrage and redraws with loadAfterPhoto, so
     * the fragment's view must still exist when it is called.
     */
    public void photoFinished(SIRecadrage recadrage) {

        this.recadrage = recadrage;
        this.loadAfterPhoto();

    }

    /*T A S K*/

    public class UploadPohoto extends SIAsyncTask {

        /**
         * Upload task started by the "Yes" button. resultFlux is filled in doInBackground and read
         * in onPostExecute.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            // Sends the upload request with the "photo" argument; the result may be null, and
            // onPostExecute treats that as an error.
            resultFlux = SIWebServices.uploadFile(SIRecapPhotoFragment.this.activity, "photo");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The fragment may have lost its view while the upload ran. Returning here skips every
            // UI change, including hiding the loading overlay.
            if (SIRecapPhotoFragment.this.getView() == null) {
                return;
            }

            // Success needs a non-null result, no error flag and non-null data; anything else
            // shows the error dialog.
            if (resultFlux != null && !resultFlux.isError() && resultFlux.getData() != null) {

                SIRecapPhotoFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);

                try {
                    // A missing or non-string uid is ignored, and the previous uid value is stored
                    // in the order below.
                    SIRecapPhotoFragment.this.uid = resultFlux.getData().getString("uid");
                } catch (JSONException e) {

                }

                if (SIRecapPhotoFragment.this.getView() == null) {
                    return;
                }

                if (getView() == null) {
                    return;
                }


                // The order gets currentImage.jpg, not the cropped currentImageIA.jpg or the
                // displayed currentImagePresent.jpg. Its camera side comes from the activity's
                // lastPhotoIsSelfie flag as it stands after the upload.
                File imgFile = new File(IMAGE_PATH + "currentImage" + ".jpg");
                SIRecapPhotoFragment.this.activity.currentCommande.setImage(imgFile);
                SIRecapPhotoFragment.this.activity.currentCommande.setUidPhoto(SIRecapPhotoFragment.this.uid);
                SIRecapPhotoFragment.this.activity.currentCommande.setBackCamera(!SIRecapPhotoFragment.this.activity.lastPhotoIsSelfie);


                // Moves on to the order recap screen only after the order fields above are set.
                SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
                SIRecapPhotoFragment.this.activity.pushFragment(recapCommandeFragment, true);

            } else {
                if (SIRecapPhotoFragment.this.getView() == null) {
                    return;
                }

                SIRecapPhotoFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);
                if (getView() == null) {
                    return;
                }
                // Error dialog; its OK button does nothing beyond closing it, and the fragment
                // stays on the preview so the user can retry.
                new AlertDialog.Builder(SIRecapPhotoFragment.this.activity)
                        .setMessage(SIRecapPhotoFragment.this.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }

        }
    }

    /**
     * Crop task started by initView. It sends the photo with the free/paid flag and purpose id,
     * decodes the returned image into bitmapToSave, and records success or failure in error.
     */
    public class RecadrerPhoto extends SIAsyncTask {

        public Bitmap bitmapToSave;
        public SIResultFlux resultFlux;
        public boolean error;

        @Override
        protected Void doInBackground(Void... voids) {

            // isFree is sent as 0 and a paid order as 1, together with the order type's purpose
            // id.
            resultFlux = SIRecadrageWebServices.uploadFile(SIRecapPhotoFragment.this.activity, isFree ? 0 : 1, SIRecapPhotoFragment.this.activity.currentCommande.getType().getIdPurpose());


            // The response stream is decoded before the validity checks.
            // BitmapFactory.decodeStream returns null for data that is not an image, which the
            // next check treats as an error.
            bitmapToSave = resultFlux != null ? BitmapFactory.decodeStream(resultFlux.getInputStream()) : null;


            // Failure is any of: no result, no stream, an undecodable image or an HTTP code other
            // than 200. In that case recadrage keeps its previous value, usually null, which makes
            // loadPhoto show the generic failure text.
            if (resultFlux == null || resultFlux.getInputStream() == null || bitmapToSave == null || resultFlux.getCode() != 200) {
                error = true;
            } else {
                // Builds the crop result from the response: the bitmap, the anomaly code and its
                // translated message, the resizing flag, and the camera side inverted from
                // lastPhotoIsSelfie. recadrage is assigned here in doInBackground and read by
                // loadPhoto from onPostExecute.
                SIRecapPhotoFragment.this.recadrage = new SIRecadrage();
                SIRecapPhotoFragment.this.recadrage.setImage(bitmapToSave);
                SIRecapPhotoFragment.this.recadrage.setAnomalies(resultFlux.getAnomalies());
                SIRecapPhotoFragment.this.recadrage.setResizing(resultFlux.isResizing());
                SIRecapPhotoFragment.this.recadrage.setCameraBack(!SIRecapPhotoFragment.this.activity.lastPhotoIsSelfie);
                SIRecapPhotoFragment.this.recadrage.setRefusMessage(resultFlux.getAnomaliesTranslated());

                try {
                    // Saves the cropped bitmap as a JPEG at quality 100. createNewFile does
                    // nothing if the file exists, and FileOutputStream truncates it, so each crop
                    // replaces the previous one. IO errors are swallowed, and the preview is still
                    // shown from the in-memory bitmap.
                    File imageFile = new File(IMAGE_PATH + "currentImageIA.jpg");

                    imageFile.createNewFile();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] imagedata = bos.toByteArray();
                    OutputStream outputStream = new FileOutputStream(imageFile);
                    outputStream.write(imagedata);
                } catch (IOException e) {

                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the view is gone, nothing is shown; otherwise loadPhoto runs whether the crop
            // succeeded or failed.
            if (SIRecapPhotoFragment.this.getView() == null) {
                return;
            }
            SIRecapPhotoFragment.this.loadPhoto();
        }

    }
}
