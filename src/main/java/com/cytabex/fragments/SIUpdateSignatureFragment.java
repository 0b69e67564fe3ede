/*
 * Lets the user re-sign an existing order. Once the host activity exists, the fragment registers
 * itself on the activity and starts the signature-capture activity. validateBitmap saves the given
 * bitmap as a JPEG in a fixed directory, shows the host's loading overlay and starts UploadPohoto.
 * On success, UploadPohoto reads "uid" from the response and starts UpdateDcument, which links
 * that uid to the document id of commande. Either way UpdateDcument's dialog then opens the
 * history screen.
 */
package com.cytabex.fragments;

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
    /**
     * Fixed directory; validateBitmap appends "currentSignature" to it.
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";
    /**
     * Set in onAttach and read by every method and both tasks' callbacks.
     */
    private SIMainActivity activity;

    /**
     * Must be assigned before UpdateDcument runs, because its getDocumentId() is sent with the
     * signature uid.
     */
    public SICommande commande;

    public boolean isBack;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The cast means the host must be an SIMainActivity, otherwise onAttach throws
        // ClassCastException.
        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_signature, container, false);
        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        Bundle bundle = new Bundle();
        // Runs on every resume, so coming back to this screen logs another screen view.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIUpdateSignatureViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIUpdateSignatureViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Called once the activity exists, so the signature screen opens as soon as this fragment
        // is shown, with no user action.
        initViews();
    }

    public void initViews (){
        loadPickerPhoto();

    }

    public void loadPickerPhoto(){
        // Gives the host activity a reference to this fragment before the signature screen starts.
        activity.updateSignatureFragment = this;
        Intent intent = new Intent(activity, SISignatureActivity.class);
        // Started through the activity rather than the fragment, so Android delivers the result to
        // the activity's onActivityResult, not to this fragment's override.
        getActivity().startActivityForResult(intent, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 123 and 124 both relaunch the signature screen when the first permission is
        // granted; a denied or empty result does nothing.
        switch (requestCode) {
            case 123:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadPickerPhoto();
                }
                break;
            }
            case 124:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadPickerPhoto();
                }
                break;
            }
        }
    }

    public void cancel(){
        // Leaves this screen through the host's back navigation with false.
        activity.back(false);
    }

    public void validateBitmap (Bitmap bitmap){
        // Every call writes to the same file name, so a new signature replaces the previous one.
        File outputFile = new File (IMAGE_PATH+"currentSignature");

        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            // JPEG at quality 100, the highest compression quality value.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e){

        }

        // The overlay stays visible until UploadPohoto fails or UpdateDcument finishes; a
        // successful upload leaves it on while the second request runs.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new UploadPohoto().startTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class UploadPohoto extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Only the activity and the kind string "signature" are passed; the result is kept in
            // a field for onPostExecute.
            resultFlux = SIWebServices.uploadFile(activity, "signature");
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // A null result or an error result ends the flow: the overlay is hidden and the
            // dialog's OK only dismisses it.
            if (resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }else {
                UpdateDcument updateDcument = new UpdateDcument();
                // If reading "uid" throws JSONException, the exception is swallowed and null is
                // passed on to UpdateDcument.
                String uid = null;

                try {
                    uid = resultFlux.getData().getString("uid");
                } catch (JSONException e) {

                }
                updateDcument.uid = uid;
                // The second request starts only after the upload has finished, so the uid from
                // the response is already available.
                updateDcument.startTask();
            }
        }
    }

    public class UpdateDcument extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public String uid;

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the uploaded file's uid together with the order's document id.
            resultFlux = SIWebServices.updateSignature(activity, uid, commande.getDocumentId());
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // Hidden before checking the result, so both outcomes remove the overlay.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Both branches show a dialog whose OK replaces the screen with SIHistoriqueFragment;
            // only the message differs.
            if (resultFlux == null || resultFlux.isError()) {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                                activity.setFragment(fragment, true);
                            }
                        }).show();
            }else {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.La_signature_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                                activity.setFragment(fragment, true);
                            }
                        }).show();
            }
        }
    }
}
