/*
 * Replaces the photo attached to an order. As soon as its view is ready, it pushes a camera
 * fragment and passes itself as updatePhotoFragment, so the camera can call photoFinished.
 * photoFinished shows the image stored under IMAGE_PATH, together with yes and no buttons. Yes
 * runs UploadPohoto and then UpdateDcument, which links the returned uid to the order's document.
 * No pushes the camera again. Either result of the update ends with a dialog that leads to the
 * order history.
 */
package com.cytabex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.webservices.SIWebServices;

import java.io.File;

import org.json.JSONException;

public class SIUpdatePhotoFragment extends Fragment {

    private SIMainActivity activity;

    /**
     * Must be set before the view is created. isOnlyBackCamera is passed on to each camera
     * fragment, and getDocumentId tells UpdateDcument which document to update.
     */
    public SICommande commande;

    /**
     * Filled from the "uid" key of the upload response and handed to UpdateDcument.
     */
    private String uid;
    private String uid2;

    /**
     * Folder where loadPhoto looks for the file named currentImagePresent.
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";

    private ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (SIMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update_photo, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SIUpdatePhotoViewController");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIUpdatePhotoViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    /**
     * Besides styling the header, it opens the camera straight away, so the user sees the camera
     * before this screen's content.
     */
    public void initView() {
        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SIFonts.getLatoBold(activity));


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


        SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
        // Passing this fragment lets the camera screen call photoFinished once a picture has been
        // taken.
        fragment.updatePhotoFragment = this;

        if (commande.isOnlyBackCamera()) {
            fragment.onlyBackCamera = true;
        }

        activity.pushFragment(fragment, true);
    }

    /**
     * Reads the photo from disk each time it is called. BitmapFactory.decodeFile returns null for
     * a missing or unreadable file, and the image view is then left empty.
     */
    public void loadPhoto() {
        ImageView userImageView = getView().findViewById(R.id.userImageView);

        TextView questionTextView = getView().findViewById(R.id.questionTextView);
        questionTextView.setTypeface(SIFonts.getLatoBold(activity));

        LinearLayout boutonsLayout = getView().findViewById(R.id.boutonsLayout);

        TextView ouiTextView = getView().findViewById(R.id.ouiTextView);
        ouiTextView.setTypeface(SIFonts.getLatoRegular(activity));

        TextView nonTextView = getView().findViewById(R.id.nonTextView);
        nonTextView.setTypeface(SIFonts.getLatoRegular(activity));

        progressBar = getView().findViewById(R.id.progressBar);

        File currentFile = new File(IMAGE_PATH + "currentImagePresent");
        userImageView.setImageBitmap(BitmapFactory.decodeFile(currentFile.getAbsolutePath()));



        ouiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The overlay stays visible across both tasks. UploadPohoto hides it only on
                // failure, and UpdateDcument hides it once it finishes.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                UploadPohoto uploadPohoto = new UploadPohoto();
                uploadPohoto.startTask();
            }
        });

        nonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No opens a fresh camera fragment with the same back-camera flag and callback, so
                // the next shot comes back through photoFinished.
                SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();

                if (commande.isOnlyBackCamera()) {
                    fragment.onlyBackCamera = true;
                }

                fragment.updatePhotoFragment = SIUpdatePhotoFragment.this;
                activity.pushFragment(fragment, true);
            }
        });
    }

    public void photoFinished() {

        loadPhoto();
    }

    public class UploadPohoto extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux =  SIWebServices.uploadFile(activity, "photo");

            return null;
        }

        protected void onPostExecute(Void result) {


            // On failure the overlay is hidden and the dialog's OK does nothing, leaving the user
            // on this screen to answer yes again.
            if (resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set dialog message
                alertDialogBuilder
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });


                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
            else {
                // If the "uid" key is missing, uid keeps its previous value (null on the first
                // attempt), and the document update still starts.
                try {
                    uid = resultFlux.getData().getString("uid");
                } catch (JSONException e) {
                }

                UpdateDcument updateDcument = new UpdateDcument();
                try {
                    uid2 = resultFlux.getData().getString("uid");
                } catch (JSONException e) {
                }

                updateDcument.uid = uid;
                updateDcument.startTask();
            }
        }
    }

    public class UpdateDcument extends SIAsyncTask {

        public SIResultFlux resultFlux;
        public String uid;
        public String uid2;

        @Override
        protected Void doInBackground(Void... voids) {

            // Sends the uploaded file's uid together with the order's document id so the server
            // links the new photo.
            resultFlux =  SIWebServices.updateDocument(activity, uid, uid2, commande.getDocumentId());

            return null;
        }

        /**
         * Both outcomes hide the overlay and show a dialog whose OK replaces the screen with the
         * history; only the message differs.
         */
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux == null || resultFlux.isError()) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set dialog message
                alertDialogBuilder
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                                activity.setFragment(fragment, true);
                            }
                        });


                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
            else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set dialog message
                alertDialogBuilder
                        .setMessage(activity.getString(R.string.La_photo_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                        .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                                activity.setFragment(fragment, true);
                            }
                        });


                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }
    }
}
