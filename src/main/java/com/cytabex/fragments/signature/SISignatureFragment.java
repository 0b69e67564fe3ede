/*
 * Captures a signature by launching a separate signature activity, then saves the resulting bitmap
 * as a JPEG and uploads it. Before launching, the fragment registers itself on the host activity
 * so that activity can reach it. validateBitmap writes the file, attaches it to the current order,
 * shows the main loading overlay and starts the background upload. When the upload finishes it
 * hides the overlay and shows an error dialog on failure. On success it stores the returned uid,
 * pops back and continues with whichever caller was set, else the address or payment screen.
 */
package com.cytabex.fragments.signature;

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
import com.cytabex.fragments.coordonnees.SIDonneesPostalesFragment;
import com.cytabex.fragments.historique.SIDetailV2Fragment;
import com.cytabex.fragments.recapcommande.SIPaiementFragment;
import com.cytabex.fragments.validerphoto.SIValiderPhotoFragment;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.webservices.SIWebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class SISignatureFragment extends Fragment {

    /**
     * Set in onAttach and used by every other method, so the host must be a SIMainActivity.
     */
    private SIMainActivity activity;

    public boolean isBack;
    /**
     * When set, a successful upload hands control to its signatureOk instead of pushing a new
     * screen; it is checked before detailV2Fragment.
     */
    public SIValiderPhotoFragment validerPhotoFragment;
    public SIDetailV2Fragment detailV2Fragment;

    /**
     * validateBitmap appends the file name directly, so this must end with a slash, giving
     * ".../images/currentSignature.jpg".
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SIMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signature, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SISignatureViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SISignatureViewController");
        // Logged on every resume through the activity's analytics instance.
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs each time the activity is created, so a recreated fragment launches the signature
        // screen again.
        initViews();
    }

    public void initViews() {
        loadPickerPhoto();
    }

    public void loadPickerPhoto() {

        activity.signatureFragment = SISignatureFragment.this;

        Intent intent = new Intent(activity, SISignatureActivity.class);
        // 123: request code of the signature activity result
        getActivity().startActivityForResult(intent, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes retry the launch only when the first permission was granted; an empty
        // result, as from a cancelled request, does nothing.
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                return;
            }
            case 124: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                return;
            }
        }
    }

    public void cancel() {
        activity.back(false);
    }

    public void validateBitmap(Bitmap bitmap) {
        // The name is fixed, so each call overwrites the previous signature file.
        File file = new File(IMAGE_PATH + "currentSignature.jpg");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }

        // Shown here and hidden in onPostExecute, covering the whole upload.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        activity.currentCommande.setSignature(file);
        UploadPohoto uploadPohoto = new UploadPohoto();
        uploadPohoto.startTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class UploadPohoto extends SIAsyncTask {

        /**
         * Written on the background thread and read on the main thread in onPostExecute.
         */
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux = SIWebServices.uploadFile(activity, "signature");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Hidden first so the overlay disappears on both the error and success paths.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // On failure the dialog is shown and the method returns without popping back, so the
            // user stays on this screen.
            if (resultFlux == null || resultFlux.isError()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
                return;
            }

            if (resultFlux != null) {
                try {
                    // If the data lacks "uid", the JSONException leaves the order's signature uid
                    // unchanged and the flow still continues.
                    activity.currentCommande.setUidSignature(resultFlux.getData().getString("uid"));
                } catch (JSONException e) { }
            }

            activity.back(false);

            // suite du parcours qui a demande la signature
            if (validerPhotoFragment != null) {
                validerPhotoFragment.signatureOk();
            } else if (detailV2Fragment != null) {
                detailV2Fragment.signatureOk();
            } else if (activity.currentCommande.isAdressNeeded()) {
                SIDonneesPostalesFragment donneesPostalesFragment = new SIDonneesPostalesFragment();
                activity.pushFragment(donneesPostalesFragment, true);
            }
            else {
                SIPaiementFragment paiementFragment = new SIPaiementFragment();
                activity.pushFragment(paiementFragment, true);
            }
        }
    }
}
