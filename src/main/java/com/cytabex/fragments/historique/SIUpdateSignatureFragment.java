/*
 * Captures a signature, saves it as a JPEG, uploads it and attaches it to the document of the
 * current order. Once the view exists, the fragment registers itself on the host activity and
 * launches the signature screen for a result. validateBitmap takes the captured bitmap, writes it
 * to a fixed file and shows the host's loading overlay. It then runs UploadPohoto, which on
 * success passes the returned uid to UpdateDcument. UpdateDcument links the uid to commande's
 * document id and, after a dialog, moves to the history screen. The host activity and commande are
 * shared by both tasks.
 */
package com.cytabex.fragments.historique;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.activities.SISignatureActivity;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.webservices.SIWebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class SIUpdateSignatureFragment extends Fragment {

    public boolean isBack;

    private SIMainActivity activity;
    /**
     * Must be set before validateBitmap runs, because UpdateDcument reads its document id in the
     * background.
     */
    public SICommande commande;

    /**
     * The file name is appended with no separator, so this value must end with one. The directory
     * must already exist: nothing here creates it, and a missing folder makes the file write fail
     * and show the error dialog.
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";
    /**
     * Used both to launch the signature screen and to match permission results.
     */
    private static final int REQUEST_CODE = 123;
    private static final int REQUEST_CODE_CAMERA = 124;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an SIMainActivity, or this cast throws when the fragment attaches.
        this.activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signature, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen-view event through the host's analytics instance every time the fragment
        // resumes, not just once.
        Bundle bundle11 = new Bundle();
        bundle11.putString(FirebaseAnalytics.Param.SCREEN_NAME, "UpdateSignature");
        bundle11.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIUpdateSignatureViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle11);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each time the view is created, the signature screen is launched again.
        initViews();
    }

    public void initViews(){
        loadPickerPhoto();
    }

    public void loadPickerPhoto() {
        // The request goes out through the activity, so Android returns the result to the
        // activity's onActivityResult, not this fragment's. This reference lets the host reach the
        // fragment when the result arrives.
        activity.updateSignatureFragment = this;
        Intent intent = new Intent(activity, SISignatureActivity.class);
        getActivity().startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // For either code, the signature screen is launched again only if the first result is a
        // grant. A denial or an empty result array does nothing.
        switch (requestCode) {

            case REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                break;
            }

            case REQUEST_CODE_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                break;
            }
        }
    }

    public void cancel() {
        // Hands navigation to the host's back method with false. No upload is started.
        activity.back(false);
    }

    public void validateBitmap(Bitmap bitmap) {

        // The fixed name means each new signature overwrites the previous file.
        File imgPath = new File(IMAGE_PATH + "currentSignature.jpg");
        try {
            FileOutputStream fos = new FileOutputStream(imgPath);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();

        } catch (IOException e) {
            // On a write failure, no upload starts and the loading overlay is never shown.
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, null).show();
            return;
        }

        // The overlay stays visible until one of the tasks' onPostExecute hides it.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        UploadPohoto task = new UploadPohoto();
        task.startTask();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class UploadPohoto extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // The response is kept in a field because onPostExecute reads it after the background
            // step finishes.
            resultFlux = SIWebServices.uploadFile(activity, "signature");
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            // A null or error response hides the overlay and shows an error. On success the
            // overlay stays up for the second task.
            if(resultFlux != null && !resultFlux.isError()) {

                // Attach the uploaded file to the document
                UpdateDcument task = new UpdateDcument();
                try {
                    // If the response has no "uid", the JSONException is caught, uid stays null,
                    // and the update task still starts.
                    task.uid = resultFlux.getData().getString("uid");
                } catch (JSONException e) {
                }

                task.startTask();

            } else {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        }
    }

    public class UpdateDcument extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public String uid;

        @Override
        protected Void doInBackground(Void... params) {

            // Combines the uploaded file's uid with the order's document id.
            resultFlux = SIWebServices.updateSignature(activity, uid, commande.getDocumentId());
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            // The overlay is hidden whatever the outcome, since this is the last step of the
            // chain.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(resultFlux != null && !resultFlux.isError()) {

                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.La_signature_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Confirming the success message opens a new history fragment.
                                SIHistoriqueFragment fromFragment = new SIHistoriqueFragment();
                                activity.setFragment(fromFragment, true);
                            }
                        }).show();

            } else {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Confirming the error message also leads to the history screen,
                                // so the user is never left on this fragment.
                                SIHistoriqueFragment fromFragment = new SIHistoriqueFragment();
                                activity.setFragment(fromFragment, true);

                            }
                        }).show();
            }
        }
    }
}
