/*
 * Captures a photo with the device camera app and runs it through a server-side crop flow, then
 * hands the result back to whichever screen opened this fragment. The camera writes to a temp file
 * whose path is kept in currentPhotoPath and survives recreation through the saved state. On
 * capture, a chain of SIAsyncTask subclasses runs in order: GetImage shrinks, rotates and stores
 * the photo, RecadrerPhoto calls the upload service, ReturnUid polls for the resulting image uids
 * with retries, and GetFileWithUid downloads the returned image. Each path through the chain ends
 * in refresh, which updates the activity's current order and notifies the caller fragments.
 */
package com.cytabex.fragments.appareilphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.historique.SIUpdatePhotoFragment;
import com.cytabex.fragments.recapcommande.SIRecapPhotoFragment;
import com.cytabex.fragments.typescommandes.SITypesFragment;
import com.cytabex.fragments.validerphoto.SIValiderPhotoFragment;
import com.cytabex.fragments.validerphoto.SIValiderTypePhotoFragment;
import com.cytabex.models.SIRecadrage;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIRecadrageWebServices;
import com.cytabex.webservices.SIWebServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be an SIMainActivity, because onAttach casts the context to it. A caller sets one
 * or more of the public fragment fields and the flags before the view is created, since initView
 * starts the camera at once.
 */
public class SIAppareilPhotoFragment extends Fragment {

    private SIMainActivity activity;

    /**
     * Callers that are waiting for the result. Every non-null one is told by refresh, so more than
     * one can be notified.
     */
    public SIValiderTypePhotoFragment validerTypePhotoFragment;
    /**
     * Registered in onAttach. Its callback covers both success and cancel for the capture that
     * loadPickerPhoto starts.
     */
    public ActivityResultLauncher<Intent> someActivityResultLauncher;

    /**
     * Passed unchanged to uploadFileOptimized by RecadrerPhoto.
     */
    public int priceId;
    public int purposeId;
    public SIValiderPhotoFragment validerPhotoFragment;
    public SIUpdatePhotoFragment updatePhotoFragment;
    public SIRecapPhotoFragment recapPhotoFragment;
    public SITypesFragment typesFragment;
    public SIAccueilFragment accueilFragment;
    /**
     * When true, loadPickerPhoto sets the activity's forcePhotoBack and back flags before
     * launching the camera.
     */
    public boolean onlyBackCamera;
    /**
     * The loading animation shown while the task chain runs. It is looked up only when a capture
     * succeeds.
     */
    private WebView waitWebView;

    /**
     * Absolute path of the temp file that the camera writes to. It is set by createImageFile, read
     * by GetImage, and deleted on cancel.
     */
    private String currentPhotoPath;

    /**
     * Compared against the request code only in the onActivityResult override. The launcher path
     * does not use request codes.
     */
    public static final int REQUEST_CAMERA = 1873;

    /**
     * Absolute folder that receives the processed copies currentImage.jpg, currentImagePresent.jpg
     * and currentImageIA.jpg.
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any other host, and every later step calls into
        // this activity.
        this.activity = (SIMainActivity) context;

        // Registering here, during attach, satisfies the AndroidX rule that launchers are created
        // before the fragment reaches STARTED.
        someActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // There are no request codes
                            Intent data = result.getData();
                            onCaptureImageResult(data);
                        } else {
                            // A cancelled capture leaves the empty temp file created by
                            // createImageFile, so it is removed before leaving the screen.
                            if (currentPhotoPath != null) {
                                new File(currentPhotoPath).delete();
                            }
                            activity.back(false);
                        }
                    }
                });

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may cause this fragment to be recreated, so the pending file path is
        // restored here for GetImage to read.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_appareil_photo, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the camera only on a fresh start, or when no capture was pending. This stops the
        // camera from relaunching after recreation while its result is still on the way.
        if (savedInstanceState == null || currentPhotoPath == null) {
            initView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen to Firebase Analytics as a screen_view event with a fixed name and
        // class.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "AppareilPhoto");
        bundle.putString("screen_class", "SIAppareilPhotoViewController");
        activity.mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void initView() {
        loadPickerPhoto();
    }

    /**
     * permet d'actualiser la page
     */
    public void refresh(SIRecadrage recadrage) {
        // Clears the flag that loadPickerPhoto may have set. Then, when both the order and the
        // crop are present, it copies the five uids from the crop onto the current order.
        activity.forcePhotoBack = false;

        if (activity.currentCommande != null && recadrage != null) {
            activity.currentCommande.setImageUidResizeOptimized(recadrage.getImageUidResizeOptimized());
            activity.currentCommande.setPhotoUidIA(recadrage.getPhotoUid());
            activity.currentCommande.setUidPhotoIABoard(recadrage.getPhotoUidIABoard());
            activity.currentCommande.setImageUidDetoured(recadrage.getImageUidDetoured());
            activity.currentCommande.setImageUidResized(recadrage.getImageUidResized());
        }

        // Navigates back before the callers are notified, so they run with this fragment already
        // popped. recadrage can be null here when an upload or poll failed, and each caller
        // receives that null.
        activity.back(false);

        if (validerPhotoFragment != null) {
            validerPhotoFragment.photoFinished(recadrage);
        }
        if (validerTypePhotoFragment != null) {
            validerTypePhotoFragment.photoFinished(recadrage);
        }
        if (updatePhotoFragment != null) {
            updatePhotoFragment.photoFinished(recadrage);
        }
        if (recapPhotoFragment != null) {
            recapPhotoFragment.photoFinished(recadrage);
        }
        if (typesFragment != null) {
            typesFragment.photoFinished(recadrage);
        }
    }

    public void loadPickerPhoto() {
        // Registers this instance with the activity even when the permission check fails.
        // onRequestPermissionsResult can then call back here.
        activity.appareilPhotoFragment = this;
        if (SIUtils.checkPermissionVideo(activity)) {
            activity.appareilPhotoFragment = this;

            // Each of the three conditions sets the same two activity flags, so any one of them is
            // enough.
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

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            // An IOException leaves photoFile null, and in that case no camera is launched and
            // nothing else happens.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared in the app manifest, or
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(activity,
                        "com.cytabex.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT the camera writes the full-size image into the temp file,
                // which GetImage reads by path instead of from the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                someActivityResultLauncher.launch(takePictureIntent);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix carries a timestamp to the second. createTempFile adds a unique part, so two
        // captures in the same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Records the path as a side effect, so this must run before launching the camera. Each
        // call replaces the previous path.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // Both request codes retry the capture when the first permission is granted. An
                // empty grantResults, as on a cancelled request, does nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    loadPickerPhoto();
                }
                break;
            case 124:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    loadPickerPhoto();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code with RESULT_OK proceeds. Any other result navigates back without
        // deleting the temp file.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAMERA) {
            onCaptureImageResult(data);
        } else {
            activity.back(false);
        }
    }


    private void onCaptureImageResult(Intent data) {
        // getView() must be non-null here, so this runs only while the fragment's view exists.
        waitWebView = getView().findViewById(R.id.waitWebView);

        // construction de la page
        String str1 = "file:///android_asset/";
        // A page that only centres waiting2.gif. It is loaded with the asset folder as its base
        // URL so that the relative image src resolves to the app's assets.
        String str2 = "<html><head><style type=\"text/css\">@font-face " +
                "font-family: Lato-Regular; " +
                "src: url(\"file:///android_asset/fonts/Lato-Regular.ttf\") { " +
                "body {color: #000000; " +
                "padding:0px;" +
                "font-size:14px;" +
                "font-family:Lato-Regular; " +
                "text-align: justify;} " +
                "img {border:0px;} " +
                "strong {font-size:14px;} " +
                "a:link {color:#28bdef} " +
                "</style>" +
                "<meta name=\"viewport\" content=\"width=device-width-20, initial-scale=1.0\"/>" +
                "</head>" +
                "<body  style=\"background-color: transparent;\">" +
                "<center><img height=\"220px\" src=\"waiting2.gif\" /></center>" +
                "</body>" +
                "</html>";
        waitWebView.loadDataWithBaseURL(str1, str2, "text/html", "UTF-8", null);
        waitWebView.setFocusable(false);
        waitWebView.setHorizontalScrollBarEnabled(false);
        waitWebView.getSettings().setSupportZoom(false);
        waitWebView.getSettings().setBuiltInZoomControls(false);
        waitWebView.getSettings().setJavaScriptEnabled(true);
        waitWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        waitWebView.setVisibility(View.VISIBLE);


        // The intent is stored on the task, but GetImage reads the image from currentPhotoPath.
        GetImage task = new GetImage();
        task.data = data;
        task.startTask();
    }


    /**
     * First step of the chain. It works off the main thread and then starts RecadrerPhoto from
     * onPostExecute, whether or not the file work succeeded.
     */
    public class GetImage extends SIAsyncTask {

        public Intent data;

        @Override
        protected Void doInBackground(Void... voids) {

            // The path is copied once, so every decode attempt and the EXIF read use the same
            // file.
            String currentPhotoPathNode = currentPhotoPath;
            try {
                int orientation;
                // The orientation is read from the original file's EXIF data before decoding,
                // because the decoded bitmap carries no EXIF tags.
                ExifInterface exif = new ExifInterface(currentPhotoPathNode);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // on augmente le sous-echantillonnage tant que la memoire manque
                Bitmap bitmap = null;
                try {
                    // Starts at half resolution: a 4000x3000 photo decodes to 2000x1500. Each
                    // OutOfMemoryError retries with the next larger inSampleSize.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                } catch (OutOfMemoryError error) {
                    try {
                        options.inSampleSize = 3;
                        bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                    } catch (OutOfMemoryError error1) {
                        try {
                            options.inSampleSize = 4;
                            bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                        } catch (OutOfMemoryError error2) {
                            try {
                                options.inSampleSize = 5;
                                bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                            } catch (OutOfMemoryError error3) {
                                try {
                                    options.inSampleSize = 6;
                                    bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                                } catch (OutOfMemoryError error4) {
                                    try {
                                        options.inSampleSize = 7;
                                        bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                                    } catch (OutOfMemoryError error5) {
                                        try {
                                            options.inSampleSize = 8;
                                            bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                                        } catch (OutOfMemoryError error6) {
                                            try {
                                                options.inSampleSize = 9;
                                                bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                                            } catch (OutOfMemoryError error7) {
                                                // The final attempt at 10 has no catch of its own.
                                                // An OutOfMemoryError here is not caught by the
                                                // IOException handler either.
                                                options.inSampleSize = 10;
                                                bitmap = BitmapFactory.decodeFile(currentPhotoPathNode, options);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Applies the EXIF orientation so the stored copy is upright.
                Bitmap rotatedBitmap = SIUtils.rotateBitmap(bitmap, orientation);

                if (rotatedBitmap != null) {
                    // The target width is 1136 and the height keeps the aspect ratio using integer
                    // math. For example, 2000x1500 becomes 1136 x (1500*1136/2000) = 1136x852.
                    Bitmap rescaleBitmap = SIUtils.scaleBitmap(rotatedBitmap, 1136, rotatedBitmap.getHeight() * 1136 / rotatedBitmap.getWidth());

                    // enregistrement de la photo redimensionnee
                    File currentImage = new File(IMAGE_PATH + "currentImage.jpg");
                    // Both files receive the same JPEG bytes.
                    File currentImageH = new File(IMAGE_PATH + "currentImagePresent.jpg");

                    // Quality 100 keeps the recompression as close to lossless as JPEG allows. The
                    // bytes are encoded once into memory and then written to both files.
                    currentImage.createNewFile();
                    ByteArrayOutputStream bitmapdata = new ByteArrayOutputStream();
                    rescaleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapdata);
                    byte[] bytes = bitmapdata.toByteArray();
                    FileOutputStream fos = new FileOutputStream(currentImage);
                    FileOutputStream fosH = new FileOutputStream(currentImageH);
                    fos.write(bytes);
                    fosH.write(bytes);

                    // The decoded and rescaled bitmaps are released once their bytes have been
                    // written, to free native memory.
                    bitmap.recycle();
                    rescaleBitmap.recycle();

                    fos.close();
                    fosH.close();
                    bitmapdata.close();
                }
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Passes the country code for the purpose only when there is a current order.
            // Otherwise countryCodePurpose stays null.
            RecadrerPhoto recadrerPhoto = new RecadrerPhoto();

            if (activity.currentCommande != null) {
                recadrerPhoto.countryCodePurpose = activity.currentCommande.getCountryCodeForPurpose();
            }
            recadrerPhoto.startTask();

        }
    }




    /**
     * Second step of the chain. It sends the upload request and, on success, schedules the first
     * ReturnUid poll.
     */
    public class RecadrerPhoto extends SIAsyncTask {

        public boolean error;
        public SIResultFlux resultFlux;
        public SIRecadrage recadrage;
        public String countryCodePurpose;

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread. The literal 1 and priceId are passed through as they are.
            resultFlux = SIRecadrageWebServices.uploadFileOptimized(activity, 1, priceId, countryCodePurpose);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Resets the shared retry counter that ReturnUid uses, so each new upload gets a full
            // set of retries.
            nbTentative = 0;
            // Failure means no response, no stream, or an HTTP code other than 200. recadrage is
            // never assigned in this class, so refresh receives null.
            if (resultFlux == null || resultFlux.getInputStream() == null || resultFlux.getCode() != 200) {
                error = true;
                refresh(recadrage);
            } else {
                // Waits 3 seconds unless the server sent a waiting time. The int cast applies
                // before the multiplication, so a value of 5 gives 5000 ms.
                timeInMs = 3000;
                if (resultFlux.getWaitingTimeInSecond() != 0) {
                    timeInMs = (int) resultFlux.getWaitingTimeInSecond() * 1000;
                }
                // The Handler is created on the main thread in onPostExecute, so the poll starts
                // from the main thread after the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReturnUid returnUid = new ReturnUid();
                        returnUid.imageUid = resultFlux.getPhotouid();
                        returnUid.startTask();
                    }
                }, timeInMs);
            }
        }
    }


    /**
     * Shared by all ReturnUid instances. It counts failed polls after the first one.
     */
    public int nbTentative = 0;
    /**
     * The delay both before the first poll and between retries. RecadrerPhoto overwrites it after
     * each successful upload.
     */
    public int timeInMs = 3000;

    /**
     * Third step of the chain. It polls for the crop result of the uid returned by the upload,
     * then builds the SIRecadrage.
     */
    public class ReturnUid extends SIAsyncTask {

        public String imageUid;
        public boolean error;
        public SIRecadrage recadrage;
        public SIResultFlux resultFlux;

        public Bitmap bitmapToSave;

        public String resizedImageUid;
        public String detouredImageUid;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = SIRecadrageWebServices.getReturnUid(activity, imageUid);

            if (resultFlux == null || resultFlux.getData() == null) {
                error = true;
            } else {
                try {
                    // A missing field is caught and leaves the uid null, which the checks below
                    // then treat as missing.
                    resizedImageUid = resultFlux.getData().getJSONObject("data").getString("resized_image_uid");
                } catch (JSONException e) {

                }

                try {
                    detouredImageUid = resultFlux.getData().getJSONObject("data").getString("detoured_image_uid");

                } catch (JSONException e) {

                }

                // org.json returns the text "null" for a JSON null, so that string counts as
                // missing too. A resized uid is required, while a missing detoured uid falls back
                // to the resized one.
                if (resizedImageUid == null || resizedImageUid.length() == 0 || resizedImageUid.equals("null")) {
                    error = true;
                } else {
                    if (detouredImageUid == null || detouredImageUid.length() == 0 || detouredImageUid.equals("null")) {
                        detouredImageUid = resizedImageUid;
                    }
                }
            }

            if (!error) {
                recadrage = new SIRecadrage();
                // This uid is the one sent to the poll, which is the photo uid from the upload
                // response.
                recadrage.setImageUidResizeOptimized(imageUid);

                JSONArray anomaliesRef = null;
                try {
                    anomaliesRef = resultFlux.getData().getJSONObject("data").getJSONArray("anomalies");
                } catch (JSONException e) {
                }

                // Joins the ai_reference of each anomaly with commas: two entries A and B give
                // "A,B". An entry without ai_reference is skipped by the catch.
                String anomaliesResult = "";
                if (anomaliesRef != null && anomaliesRef.length() > 0) {
                    for (int i = 0; i < anomaliesRef.length(); i++) {
                        try {
                            JSONObject infos = (JSONObject) anomaliesRef.get(i);
                            if (infos != null) {
                                if (anomaliesResult.length() == 0) {
                                    anomaliesResult += infos.getString("ai_reference");
                                } else {
                                    anomaliesResult += "," + infos.getString("ai_reference");
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

                recadrage.setAnomalies(anomaliesResult);
                recadrage.setResizing(true);
                // The camera side comes from the activity's last-photo flag rather than from this
                // capture.
                recadrage.setCameraBack(!activity.lastPhotoIsSelfie);
                recadrage.setPhotoUid(detouredImageUid);
                recadrage.setImageUidDetoured(detouredImageUid);
                recadrage.setImageUidResized(resizedImageUid);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (error) {
                // Retries up to 3 more times with the same uid and delay, so four polls in total.
                // After the fourth failure, refresh receives null because recadrage is set only on
                // success.
                if (nbTentative < 3) {
                    nbTentative++;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ReturnUid returnUid = new ReturnUid();
                            returnUid.imageUid = imageUid;
                            returnUid.startTask();
                        }
                    }, timeInMs);
                } else {
                    refresh(recadrage);
                }
            } else {
                // Downloads the detoured image, which is the resized one when no detoured uid was
                // returned.
                GetFileWithUid getFileWithUid = new GetFileWithUid();
                getFileWithUid.recadrage = recadrage;
                getFileWithUid.imageUid = detouredImageUid;
                getFileWithUid.startTask();
            }
        }
    }

    /**
     * Last step of the chain. It downloads the processed image, stores a local copy, logs the
     * event, and ends in refresh.
     */
    public class GetFileWithUid extends SIAsyncTask {

        public SIRecadrage recadrage;
        public String imageUid;

        public boolean error;

        public InputStream inputStream;
        public Bitmap bitmapToSave;

        @Override
        protected Void doInBackground(Void... voids) {
            // Fetches by uid through SIWebServices. A null stream or an undecodable body sets
            // error.
            inputStream = SIWebServices.getFileAnonymously(activity, imageUid);

            if (inputStream != null) {
                // decodeStream returns null for data it cannot decode as an image.
                bitmapToSave = BitmapFactory.decodeStream(inputStream);
                if (bitmapToSave == null) {
                    error = true;
                }
            } else {
                error = true;
            }

            // The image and the local copy are set only on success. On error, recadrage still
            // holds the uids and anomalies from ReturnUid.
            if (!error) {
                recadrage.setImage(bitmapToSave);
                recadrage.setPhotoUid(imageUid);

                try {
                    // The downloaded image is saved as currentImageIA.jpg, next to the copies
                    // written by GetImage.
                    File currentImage = new File(IMAGE_PATH + "currentImageIA.jpg");
                    currentImage.createNewFile();
                    ByteArrayOutputStream bitmapdata = new ByteArrayOutputStream();
                    bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, bitmapdata);
                    byte[] bytes = bitmapdata.toByteArray();
                    FileOutputStream fos = new FileOutputStream(currentImage);
                    fos.write(bytes);
                    fos.close();
                    bitmapdata.close();
                } catch (IOException e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The "ia" parameter is added only when anomalies were found, so a clean photo logs
            // take_photo with an empty bundle.
            Bundle bundle = new Bundle();

            if (recadrage != null && recadrage.getAnomalies() != null && recadrage.getAnomalies().length() > 0) {
                bundle.putString("ia", recadrage.getAnomalies());
            }

            activity.mFirebaseAnalytics.logEvent("take_photo", bundle);

            // Runs even when the download failed. In that case the callers receive a crop without
            // an image.
            refresh(recadrage);
        }
    }

}
