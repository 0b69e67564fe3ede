/*
 * Lets the user retake and resubmit the photo of an existing order. Creating the view pushes the
 * camera fragment at once, and photoFinished is this fragment's entry point for a new crop result.
 * photoFinished stores the crop and calls loadVuePhotos. That method appends a SIPhoto to
 * activity.currentCommande's list of taken photos and rebuilds the screen: one large preview for
 * one photo, or a grid of two per row with select, remove and rejection controls. The start button
 * copies the chosen photo's image and uids onto currentCommande and runs UpdateDcument, which
 * sends the optimized uid with the order's document id and then returns to the history screen.
 * recadrage, selectedPhoto and arrayOfBorderPhotos are shared across these methods, so their order
 * in the list must stay in step.
 */
package com.cytabex.fragments.historique;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.appareilphoto.SIAppareilPhotoFragment;
import com.cytabex.fragments.guide.SIGuideFragment;
import com.cytabex.fragments.validerphoto.SIAnomaliesBottomSheetFragment;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIPhoto;
import com.cytabex.models.SIRecadrage;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.webservices.SIWebServices;

import java.io.File;
import java.util.ArrayList;

/**
 * The caller sets commande before the view is created; the screen's state otherwise lives in
 * activity.currentCommande, which initView points at the same order.
 */
public class SIUpdatePhotoFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; every method reads navigation, analytics, the loading
     * overlay and currentCommande through it.
     */
    private SIMainActivity activity;
    private ProgressBar progressBar;
    /**
     * Latest crop result. photoFinished sets it, or loadVuePhotos reloads it from the last taken
     * photo. When it is null or has no image, the photo counts as unprocessed and the "could not
     * be processed" message is shown.
     */
    public SIRecadrage recadrage;
    /**
     * True while an anomalies bottom sheet is on screen, so that selectPhoto and alertPhoto never
     * stack a second one. The sheet's close listener resets it.
     */
    private boolean infoOpen;
    /**
     * Order being updated. initView stops before launching the camera when it is null, and
     * UpdateDcument reads its document id.
     */
    public SICommande commande;

    private String uid;
    private String uid2;
    /**
     * Folder where the camera capture currentImagePresent.jpg is read and where currentImage.jpg
     * is written when a photo is validated.
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";

    /**
     * Index into currentCommande's list of taken photos; -1 means nothing is selected. removePhoto
     * shifts it so it keeps pointing at the same entry, and the grid rebuild uses it to restore
     * the highlight.
     */
    private int selectedPhoto = -1;
    /**
     * Border frames of the grid, held in the same order as the taken-photo list. Only the grid
     * branch of loadVuePhotos refills it, and selectPhoto indexes it by list position.
     */
    private ArrayList<RelativeLayout> arrayOfBorderPhotos;
    /**
     * Image views of the current rebuild, in list order. loadVuePhotos resets it on each call.
     */
    private ArrayList<ImageView> arrayOfViewPhotos;

    /**
     * Stores the context as the host activity. The cast throws ClassCastException if the host is
     * not a SIMainActivity.
     */
    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        activity = (SIMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_update_photo, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including a return from the camera screen, so one visit can log
        // several screen_view events.
        Bundle params = new Bundle();
        params.putString("screen_name", "UpdatePhoto");
        params.putString("screen_class", "SIUpdatePhotoViewController");
        activity.mFirebaseAnalytics.logEvent("screen_view", params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView looks views up through getView(), which returns the view only from this
        // callback on; calling it from onCreateView would get null.
        initView();
    }

    public void initView() {
        // The info button opens the guide screen with back set on it. pushFragment gets false here
        // and true for the camera.
        final ImageView btnInfoImageView = (ImageView) getView().findViewById(R.id.btnInfoImageView);
        btnInfoImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SIGuideFragment fragment = new SIGuideFragment();
                        fragment.back = true;

                        activity.pushFragment(fragment, false);
                    }
                }
        );

        final ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.back(true);
                    }
                }
        );

        // Retake button. It builds a camera fragment with the same options as the automatic launch
        // below: back camera only when the order demands it, plus the order's price and purpose
        // ids.
        Button button = (Button) getView().findViewById(R.id.tryButton);
        button.setTypeface(SIFonts.getGeoramaBold(activity));
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
                        if (commande.isOnlyBackCamera()) {
                            fragment.onlyBackCamera = true;
                        }
                        fragment.priceId = commande.getPriceId();
                        fragment.purposeId = commande.getIdPurpose();
                        fragment.updatePhotoFragment = SIUpdatePhotoFragment.this;
                        activity.pushFragment(fragment, true);
                    }
                }
        );

        // All listeners are wired before this return. A null commande therefore still leaves
        // working info and back buttons, but no camera launch and no update of currentCommande.
        if (commande == null) return;
        // loadVuePhotos and the start button read the order from the activity, not from the
        // commande field, so this assignment links them.
        activity.currentCommande = commande;

        // Open the camera straight away to take the replacement photo
        SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
        // Because this runs on every onViewCreated, each new view of this fragment opens the
        // camera again.
        fragment.updatePhotoFragment = this;
        fragment.priceId = commande.getPriceId();
        fragment.purposeId = commande.getIdPurpose();
        if (commande.isOnlyBackCamera()) {
            fragment.onlyBackCamera = true;
        }
        activity.pushFragment(fragment, true);
    }

    /**
     * Single-preview variant driven only by the recadrage field. It shows the cropped image, or
     * the raw capture when there is none, with an accepted or refused banner and a start button
     * that submits the crop's optimized uid.
     */
    public void loadPhoto() {
        ImageView userImageView = (ImageView) getView().findViewById(R.id.userImageView);
        final LinearLayout contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
        contentLayout.setVisibility(View.VISIBLE);

        // Image width is the screen width minus 40 dp, and its height keeps a 250:320 ratio. With
        // getValueInDP(activity,40) at 120 px, a 1080 px screen gives 960 by 960*320/250 = 1228
        // px, since integer division drops the .8.
        RelativeLayout.LayoutParams userImageViewLayoutParam = new RelativeLayout.LayoutParams(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity,40), (SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity,40))*320/250);
        userImageViewLayoutParam.setMargins(0,SIUtils.getValueInDP(activity,10),0,0);
        userImageViewLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        userImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        userImageView.setLayoutParams(userImageViewLayoutParam);

        // Banner is 20 dp narrower than the image and 60 dp tall. The next line's top margin of
        // image height minus 70 dp makes it end 10 dp above the image-height mark, so it sits over
        // the lower part of the photo.
        RelativeLayout.LayoutParams contentLayoutLayoutParam = new RelativeLayout.LayoutParams(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity,40) - SIUtils.getValueInDP(activity,20), SIUtils.getValueInDP(activity,60));
        contentLayoutLayoutParam.setMargins(0,(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity,40))*320/250- SIUtils.getValueInDP(activity,70),0,0);
        contentLayoutLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.setLayoutParams(contentLayoutLayoutParam);

        TextView refusTextView = (TextView) getView().findViewById(R.id.refusTextView);
        refusTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

        // An empty refus means the photo was accepted. Here the whole anomalies string is the
        // preference key whose stored value is the message. loadVuePhotos and selectPhoto use only
        // the first comma-separated code instead.
        String refus = "";
        if (recadrage != null && recadrage.getImage() != null) {
            SIAppPreferences prefs = new SIAppPreferences(activity);
            if (prefs.getVariable(recadrage.getAnomalies()) != null) {
                refus = prefs.getVariable(recadrage.getAnomalies());
            }
        } else {
            refus = getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
        }

        TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
        titleTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
        contentLayout.setAlpha(1.0f);
        // Accepted case. The banner fades by alpha after 5000 ms rather than being set to GONE, so
        // it keeps its space in the layout.
        if (refus.length() <= 0) {
            titleTextView.setText(getString(R.string.Photo_confirm_ok));
            contentLayout.setBackgroundResource(R.drawable.background_alert_photo_ok);

            // A Handler created without a looper binds to the current thread's looper, which here
            // is the UI thread, so the delayed alpha change runs on it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentLayout.setAlpha(0.0f);
                }
            }, 5000);
        } else {
            titleTextView.setText(getString(R.string.Photo_confirm_ko));
            contentLayout.setBackgroundResource(R.drawable.background_alert_photo_ko);
        }

        // Raw capture as a fallback image. decodeFile returns null when the file is missing or
        // cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImagePresent.jpg").getAbsolutePath());

        RoundedBitmapDrawable roundedDrawable;
        if (recadrage != null && recadrage.getImage() != null) {
            // setCornerRadius takes pixels, so the rounding of 20 px looks smaller on denser
            // screens.
            roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), recadrage.getImage());
            roundedDrawable.setCornerRadius(20);
            userImageView.setImageDrawable(roundedDrawable);
        } else {
            roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            roundedDrawable.setCornerRadius(20);
            userImageView.setImageDrawable(roundedDrawable);
        }

        Button button = (Button) getView().findViewById(R.id.tryButton);
        button.setTypeface(SIFonts.getGeoramaBold(activity));
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
                        if (commande.isOnlyBackCamera()) {
                            fragment.onlyBackCamera = true;
                        }
                        fragment.priceId = commande.getPriceId();
                        fragment.purposeId = commande.getIdPurpose();
                        fragment.updatePhotoFragment = SIUpdatePhotoFragment.this;
                        activity.pushFragment(fragment, true);
                    }
                }
        );

        Button startButton = (Button) getView().findViewById(R.id.startButton);
        startButton.setTypeface(SIFonts.getGeoramaBold(activity));
        startButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Submits nothing without a crop. Otherwise it shows the shared loading
                        // overlay before the request starts, and UpdateDcument's onPostExecute
                        // hides it again.
                        if (recadrage == null) return;
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                        UpdateDcument task = new UpdateDcument();
                        task.uid = recadrage.getImageUidResizeOptimized();
                        task.startTask();
                    }
                }
        );

        // The message view is made visible in both cases. An accepted photo shows the preview hint
        // in place of a refusal text.
        if (refus.length() > 0) {
            refusTextView.setVisibility(View.VISIBLE);
            refusTextView.setText(refus);
        } else {
            refusTextView.setVisibility(View.VISIBLE);
            refusTextView.setText(getString(R.string.Apercu_photo_message));
        }
    }

    /**
     * afterAddPhotoBool false appends a new SIPhoto built from recadrage and the capture file,
     * while true leaves the list as it is. afterPhotoBool false reloads recadrage from the last
     * photo, while true keeps the one just set. photoFinished calls it with (false, true) and
     * removePhoto with (true, false).
     */
    public void loadVuePhotos(boolean afterAddPhotoBool, boolean afterPhotoBool) {
        // Returns early when the view is gone, for instance when a result arrives after the view
        // has been destroyed.
        if (getView() == null) return;

        // The list is created on first use so that later calls can add to it and read its size.
        if (activity.currentCommande != null && activity.currentCommande.getArrayOfTakenPhotos() == null) {
            activity.currentCommande.setArrayOfTakenPhotos(new ArrayList<SIPhoto>());
        }

        if (afterAddPhotoBool == false) {
            // The capture file is decoded again for each new entry, so every SIPhoto holds its own
            // Bitmap even when the file is later overwritten. Without a crop, only the raw image
            // is stored and all uids stay unset.
            SIPhoto photo = new SIPhoto();
            if (recadrage == null) {
                photo.setImageInitiale(BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImagePresent.jpg").getAbsolutePath()));
            } else {
                photo.setRecadrage(recadrage);

                photo.setUdidPhoto(recadrage.getPhotoUid());
                photo.setImageInitiale(BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImagePresent.jpg").getAbsolutePath()));
                photo.setImageUidResizeOptimized(recadrage.getImageUidResizeOptimized());
                photo.setImageUidResized(recadrage.getImageUidResized());
                photo.setImageUidDetoured(recadrage.getImageUidDetoured());

            }
            // The AI-related uids are copied from the order as they are when the photo is added,
            // so each entry keeps the values of its own capture.
            if (activity.currentCommande != null) {
                if (activity.currentCommande.getUidPhotoIABoard() != null) {
                    photo.setUidPhotoIABoard(activity.currentCommande.getUidPhotoIABoard());
                }
                if (activity.currentCommande.getPhotoUidIA() != null) {
                    photo.setPhotoUidIA(activity.currentCommande.getPhotoUidIA());
                }
            }

            //Add to Photos List
            if (activity.currentCommande != null) {
                activity.currentCommande.getArrayOfTakenPhotos().add(photo);
            }
        }

        // Both branches take the last entry, since index 0 is the last when the size is 1. An
        // empty list leaves recadrage unchanged.
        if (afterPhotoBool == false) {
            //Get recadrage object
            if (activity.currentCommande.getArrayOfTakenPhotos().size() == 1) {
                recadrage = activity.currentCommande.getArrayOfTakenPhotos().get(0).getRecadrage();
            } else if (activity.currentCommande.getArrayOfTakenPhotos().size() > 1) {
                recadrage = activity.currentCommande.getArrayOfTakenPhotos().get(activity.currentCommande.getArrayOfTakenPhotos().size() - 1).getRecadrage();
            }
        }

        LinearLayout photosLayout = (LinearLayout) getView().findViewById(R.id.photosLayout);
        // Every call rebuilds the photo area from scratch, so row and cell views are never reused
        // between calls.
        photosLayout.removeAllViews();

        final LinearLayout contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);

        // The refusal message keys on the first anomaly code. For anomalies "x,y" it looks up "x";
        // a crop with an image but empty anomalies leaves refus empty, which means accepted.
        String refus = "";
        if (recadrage != null && recadrage.getImage() != null) {
            SIAppPreferences prefs = new SIAppPreferences(activity);
            if (recadrage != null && recadrage.getAnomalies() != null && recadrage.getAnomalies().length() > 0) {
                if (recadrage.getAnomalies().contains(",")) {
                    String firstAnomalies = recadrage.getAnomalies().split(",")[0];
                    if (prefs.getVariable(firstAnomalies) != null) {
                        refus = prefs.getVariable(firstAnomalies);
                    }
                } else {
                    if (prefs.getVariable(recadrage.getAnomalies()) != null) {
                        refus = prefs.getVariable(recadrage.getAnomalies());
                    }
                }
            }
        } else {
            refus = getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
        }

        TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
        titleTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
        contentLayout.setAlpha(1.0f);
        if (refus.length() <= 0) {
            titleTextView.setText(getString(R.string.Photo_confirm_ok));
            contentLayout.setBackgroundResource(R.drawable.background_alert_photo_ok);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentLayout.setAlpha(0.0f);
                }
            }, 5000);
        } else {
            titleTextView.setText(getString(R.string.Photo_confirm_ko));
            contentLayout.setBackgroundResource(R.drawable.background_alert_photo_ko);
        }

        // With several photos the title asks for a selection and replaces the ok or ko title,
        // while the banner background set above stays.
        if (activity.currentCommande != null && activity.currentCommande.getArrayOfTakenPhotos().size() > 1) {
            titleTextView.setText(getString(R.string.Selectionner_une_photo));
        }

        arrayOfViewPhotos = new ArrayList<ImageView>();
        final LinearLayout content2Layout = (LinearLayout) getView().findViewById(R.id.content2Layout);
        // The second banner starts hidden and is shown only in the grid branch, right after a new
        // photo is accepted.
        content2Layout.setVisibility(View.GONE);

        // A null order draws no photos. A list of size 0 falls through to the grid branch, whose
        // loop then adds nothing.
        if (activity.currentCommande == null) {
        } else if (activity.currentCommande.getArrayOfTakenPhotos().size() == 1) {

            ImageView photoView = new ImageView(activity);

            RelativeLayout.LayoutParams userImageViewLayoutParam = new RelativeLayout.LayoutParams(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40), (SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) * 320 / 250);
            userImageViewLayoutParam.setMargins(0, SIUtils.getValueInDP(activity, 10), 0, 0);
            userImageViewLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setLayoutParams(userImageViewLayoutParam);

            RelativeLayout.LayoutParams contentLayoutLayoutParam = new RelativeLayout.LayoutParams(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40) - SIUtils.getValueInDP(activity, 20), SIUtils.getValueInDP(activity, 60));
            contentLayoutLayoutParam.setMargins(0, (SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) * 320 / 250 - SIUtils.getValueInDP(activity, 70), 0, 0);
            contentLayoutLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            contentLayout.setLayoutParams(contentLayoutLayoutParam);

            SIPhoto photo = activity.currentCommande.getArrayOfTakenPhotos().get(0);
            RoundedBitmapDrawable roundedDrawable;
            if (photo.getRecadrage() != null && photo.getRecadrage().getImage() != null) {
                roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo.getRecadrage().getImage());
                roundedDrawable.setCornerRadius(20);
                photoView.setImageDrawable(roundedDrawable);
            } else {
                roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo.getImageInitiale());
                roundedDrawable.setCornerRadius(20);
                photoView.setImageDrawable(roundedDrawable);
            }

            photosLayout.addView(photoView);
        } else {
            // Two photos per row, 250x320 aspect ratio
            int photoWidth = (SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 60)) / 2;
            int photoHeight = photoWidth * 320 / 250;

            SIAppPreferences prefs = new SIAppPreferences(activity);
            arrayOfViewPhotos = new ArrayList<ImageView>();
            arrayOfBorderPhotos = new ArrayList<RelativeLayout>();

            TextView refus2TextView = (TextView) getView().findViewById(R.id.refus2TextView);
            refus2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            // In the grid, only an accepted new photo triggers the fading banner. A refused one
            // gets no banner here, only the badge on its cell.
            if (afterPhotoBool == true) {
                content2Layout.setAlpha(1.0f);
                if (refus.length() <= 0) {
                    content2Layout.setVisibility(View.VISIBLE);
                    content2Layout.setBackgroundResource(R.drawable.background_alert_photo_ok);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            content2Layout.setAlpha(0.0f);
                        }
                    }, 5000);
                }
            }

            // i is the column (0 or 1) within the current row, and y is the index of the photo in
            // the list, which is also its index in arrayOfBorderPhotos.
            LinearLayout layout = null;

            int i = 0;
            int y = 0;

            if (activity.currentCommande != null) {
                for (final SIPhoto photo : activity.currentCommande.getArrayOfTakenPhotos()) {
                    // A new horizontal row starts at column 0. Its margins are set on the params
                    // object after assignment, which still applies because the row is not laid out
                    // yet.
                    if (i == 0) {
                        layout = new LinearLayout(activity);
                        layout.setOrientation(LinearLayout.HORIZONTAL);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoHeight);
                        layout.setLayoutParams(layoutParams);
                        layoutParams.setMargins(0, SIUtils.getValueInDP(activity, 20), 0, 0);

                        photosLayout.addView(layout);
                    }
                    RelativeLayout photoRelativeLayout = new RelativeLayout(activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(photoWidth, photoHeight);
                    layoutParams.setMargins(SIUtils.getValueInDP(activity, 20), 0, 0, 0);
                    photoRelativeLayout.setLayoutParams(layoutParams);

                    RelativeLayout borderPhoto = new RelativeLayout(activity);
                    borderPhoto.setBackgroundResource(R.drawable.background_photo_no_select);
                    RelativeLayout.LayoutParams borderPhotoParams = new RelativeLayout.LayoutParams(photoWidth, photoHeight);
                    borderPhoto.setLayoutParams(borderPhotoParams);
                    photoRelativeLayout.addView(borderPhoto);
                    // Restores the highlight after a rebuild, for instance after removePhoto has
                    // shifted selectedPhoto.
                    if (selectedPhoto == y) {
                        borderPhoto.setBackgroundResource(R.drawable.background_photo_select);
                    }
                    arrayOfBorderPhotos.add(borderPhoto);

                    final ImageView photoView = new ImageView(activity);
                    // The image is 6 dp smaller than its frame and centred, so the frame's
                    // background shows as a 3 dp border that marks selection.
                    RelativeLayout.LayoutParams photoViewLayoutParams = new RelativeLayout.LayoutParams(photoWidth - SIUtils.getValueInDP(activity, 6), photoHeight - SIUtils.getValueInDP(activity, 6));
                    photoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    photoView.setLayoutParams(photoViewLayoutParams);
                    borderPhoto.addView(photoView);

                    RoundedBitmapDrawable roundedDrawable;
                    if (photo.getRecadrage() != null && photo.getRecadrage().getImage() != null) {
                        roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo.getRecadrage().getImage());
                        roundedDrawable.setCornerRadius(20);
                        photoView.setImageDrawable(roundedDrawable);
                    } else {
                        roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo.getImageInitiale());
                        roundedDrawable.setCornerRadius(20);
                        photoView.setImageDrawable(roundedDrawable);

                    }
                    arrayOfViewPhotos.add(photoView);
                    layout.addView(photoRelativeLayout);

                    // Each listener captures its list index. Any removal rebuilds all cells, so no
                    // listener is left holding an old index.
                    final int finalY = y;
                    photoView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectPhoto(photo, finalY);
                                }
                            }
                    );

                    // Remove button, 40 dp square, pinned to the cell's top right.
                    ImageView minusImageView = new ImageView(activity);
                    minusImageView.setImageResource(R.drawable.btn_minus);
                    minusImageView.setScaleType(ImageView.ScaleType.CENTER);
                    RelativeLayout.LayoutParams minusImageViewParams = new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, 40), SIUtils.getValueInDP(activity, 40));
                    minusImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    minusImageView.setLayoutParams(minusImageViewParams);
                    photoRelativeLayout.addView(minusImageView);

                    minusImageView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removePhoto(photo, finalY);
                                }
                            }
                    );

                    // Rejected when the photo has no cropped image, or when the first anomaly code
                    // has a stored message. It assumes getAnomalies() is non-null whenever a
                    // cropped image exists.
                    boolean refusBool = false;
                    if (photo.getRecadrage() == null || photo.getRecadrage().getImage() == null) {
                        refusBool = true;
                    } else {
                        if (photo.getRecadrage().getAnomalies().contains(",")) {
                            String firstAnomalies = photo.getRecadrage().getAnomalies().split(",")[0];
                            if (prefs.getVariable(firstAnomalies) != null) {
                                refusBool = true;
                            }
                        } else {
                            if (prefs.getVariable(photo.getRecadrage().getAnomalies()) != null) {
                                refusBool = true;
                            }
                        }
                    }
                    if (refusBool == true) {
                        // The rejection badge gets no alignment rule, so it sits at the cell's top
                        // left. Tapping it opens the anomalies sheet through alertPhoto.
                        ImageView refusImageView = new ImageView(activity);
                        refusImageView.setImageResource(R.drawable.etat_refus);
                        refusImageView.setScaleType(ImageView.ScaleType.CENTER);
                        RelativeLayout.LayoutParams refusImageViewParams = new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, 40), SIUtils.getValueInDP(activity, 40));
                        refusImageView.setLayoutParams(refusImageViewParams);
                        photoRelativeLayout.addView(refusImageView);

                        refusImageView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertPhoto(photo, finalY);
                                    }
                                }
                        );
                    }

                    // Alternates the column 0, 1, 0 and so on. Three photos give the rows [0,1]
                    // and [2].
                    if (i == 1) {
                        i = 0;
                    } else {
                        i += 1;
                    }

                    y += 1;
                }

            }
        }

        Button button = (Button) getView().findViewById(R.id.tryButton);
        button.setTypeface(SIFonts.getGeoramaBold(activity));
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
                        if (commande.isOnlyBackCamera()) {
                            fragment.onlyBackCamera = true;
                        }
                        fragment.priceId = commande.getPriceId();
                        fragment.purposeId = commande.getIdPurpose();
                        fragment.updatePhotoFragment = SIUpdatePhotoFragment.this;
                        activity.pushFragment(fragment, true);
                    }
                }
        );

        final Button startButton = (Button) getView().findViewById(R.id.startButton);
        startButton.setTypeface(SIFonts.getGeoramaBold(activity));
        startButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With more than one photo, a selection is required and the user is
                        // prompted. With one photo or fewer, index 0 is forced.
                        if (activity.currentCommande.getArrayOfTakenPhotos().size() > 1) {
                            if (selectedPhoto == -1) {
                                new AlertDialog.Builder(activity)
                                        .setMessage(getString(R.string.Merci_de_selectionner_une_photo))
                                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                                return;
                            }
                        } else {
                            selectedPhoto = 0;
                        }

                        SIPhoto photo = activity.currentCommande.getArrayOfTakenPhotos().get(selectedPhoto);

                        Bundle params = new Bundle();
                        activity.mFirebaseAnalytics.logEvent("validate_photo", params);
                        // Counts a validation with Adjust under a fixed event token.
                        Adjust.trackEvent(new AdjustEvent("fnxqz8"));

                        // Writes the photo's raw Bitmap to a file and copies it to
                        // currentImage.jpg under IMAGE_PATH. The written file becomes the order's
                        // image, and its decoded copy serves as the fallback cropped image.
                        File file = SIUtils.bitmapToFile(activity, photo.getImageInitiale());
                        SIUtils.duplicateFile(file, new File(IMAGE_PATH + "currentImage.jpg"));

                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // The cropped image is preferred; the raw bitmap is used only when there
                        // is no crop.
                        if (photo.getRecadrage() == null || photo.getRecadrage().getImage() == null) {
                            if (activity.currentCommande != null) {
                                activity.currentCommande.setImageRecadree(bitmap);
                            }
                        } else {
                            if (activity.currentCommande != null) {
                                activity.currentCommande.setImageRecadree(photo.getRecadrage().getImage());
                            }
                        }

                        // The order's photo uid takes the optimized uid, the same value nextAction
                        // sends to the server.
                        activity.currentCommande.setUidPhoto(photo.getImageUidResizeOptimized());
                        activity.currentCommande.setPhotoUidIA(photo.getPhotoUidIA());
                        activity.currentCommande.setUidPhotoIABoard(photo.getUidPhotoIABoard());

                        activity.currentCommande.setImageUidResized(photo.getImageUidResized());
                        activity.currentCommande.setImageUidDetoured(photo.getImageUidDetoured());
                        activity.currentCommande.setImageUidResizeOptimized(photo.getImageUidResizeOptimized());

                        activity.currentCommande.setImage(file);
                        // The back-camera flag is the inverse of whether the activity's last
                        // capture was a selfie.
                        activity.currentCommande.setBackCamera(!activity.lastPhotoIsSelfie);

                        // Stops if the view was destroyed while the work above ran, so no request
                        // is sent from a dead screen.
                        if (getView() == null) {
                            return;
                        }

                        nextAction();
                    }
                }
        );

        // With a single photo, the main banner is shown again and placed over the large preview
        // with the same geometry as loadPhoto.
        if (activity.currentCommande != null && activity.currentCommande.getArrayOfTakenPhotos().size() == 1) {
            contentLayout.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams contentLayoutLayoutParam = new RelativeLayout.LayoutParams(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40) - SIUtils.getValueInDP(activity, 20), SIUtils.getValueInDP(activity, 60));
            contentLayoutLayoutParam.setMargins(0, (SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) * 320 / 250 - SIUtils.getValueInDP(activity, 70), 0, 0);
            contentLayoutLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            contentLayout.setLayoutParams(contentLayoutLayoutParam);

            TextView refusTextView = (TextView) getView().findViewById(R.id.refusTextView);
            refusTextView.setTypeface(SIFonts.getGeoramaRegular(activity));

            if (refus.length() > 0) {
                refusTextView.setVisibility(View.VISIBLE);
                refusTextView.setText(refus);
            } else {
                refusTextView.setVisibility(View.VISIBLE);
                refusTextView.setText(getString(R.string.Apercu_photo_message));
            }
        }
    }

    /**
     * Highlights the tapped cell by resetting every border first, then opens the anomalies sheet
     * if the photo is rejected. It needs arrayOfBorderPhotos from the grid branch, and only grid
     * cells call it.
     */
    public void selectPhoto(SIPhoto photo, int position) {
        selectedPhoto = position;
        for (RelativeLayout borderLayout : arrayOfBorderPhotos) {
            borderLayout.setBackgroundResource(R.drawable.background_photo_no_select);
        }

        arrayOfBorderPhotos.get(position).setBackgroundResource(R.drawable.background_photo_select);

        SIPhoto sPhoto = activity.currentCommande.getArrayOfTakenPhotos().get(position);
        SIAppPreferences prefs = new SIAppPreferences(activity);
        boolean refusBool = false;
        if (sPhoto.getRecadrage() == null || sPhoto.getRecadrage().getImage() == null) {
            refusBool = true;
        } else {
            if (sPhoto.getRecadrage().getAnomalies().contains(",")) {
                String firstAnomalies = sPhoto.getRecadrage().getAnomalies().split(",")[0];
                if (prefs.getVariable(firstAnomalies) != null) {
                    refusBool = true;
                }
            } else {
                if (prefs.getVariable(sPhoto.getRecadrage().getAnomalies()) != null) {
                    refusBool = true;
                }
            }
        }
        // Derives the message the same way as loadVuePhotos: first anomaly code when there is a
        // crop, the "could not be processed" text when there is none.
        if (refusBool == true) {
            String refus = "";
            if (sPhoto.getRecadrage() != null && sPhoto.getRecadrage().getImage() != null) {
                if (sPhoto.getRecadrage().getAnomalies() != null && sPhoto.getRecadrage().getAnomalies().length() > 0) {
                    if (sPhoto.getRecadrage().getAnomalies().contains(",")) {
                        String firstAnomalies = sPhoto.getRecadrage().getAnomalies().split(",")[0];
                        if (prefs.getVariable(firstAnomalies) != null) {
                            refus = prefs.getVariable(firstAnomalies);
                        }
                    } else {
                        if (prefs.getVariable(sPhoto.getRecadrage().getAnomalies()) != null) {
                            refus = prefs.getVariable(sPhoto.getRecadrage().getAnomalies());
                        }
                    }
                }
            } else {
                refus = getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
            }

            // The check comes after the selection is applied, so a tap still moves the highlight
            // while a sheet is already open.
            if (infoOpen == true) return;
            infoOpen = true;
            SIAnomaliesBottomSheetFragment bottomSheetFragment = new SIAnomaliesBottomSheetFragment();
            bottomSheetFragment.refus = refus;
            // The listener is attached right after show, and closeBottomSheet clears infoOpen so
            // that the next tap can open a sheet.
            bottomSheetFragment.show(activity.getSupportFragmentManager(), bottomSheetFragment.getTag());
            bottomSheetFragment.setAnomaliesBottomSheetFragmentListener(
                    new SIAnomaliesBottomSheetFragment.SIAnomaliesBottomSheetFragmentListener() {
                        @Override
                        public void closeBottomSheet(SIAnomaliesBottomSheetFragment bottomSheetFragment) {
                            infoOpen = false;
                        }
                    }
            );
        }
    }

    /**
     * Assumes selectedPhoto is a valid index; the start button guarantees this before calling. It
     * submits that photo's optimized uid.
     */
    public void nextAction() {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        SIPhoto photo = activity.currentCommande.getArrayOfTakenPhotos().get(selectedPhoto);
        UpdateDcument task = new UpdateDcument();
        task.uid = photo.getImageUidResizeOptimized();
        task.startTask();
    }

    /**
     * Keeps selectedPhoto on the same entry. With the selection at 2, removing 0 moves it to 1,
     * removing 2 clears it to -1, and removing 3 leaves it at 2. Then it rebuilds without adding a
     * photo and reloads recadrage from the new last entry.
     */
    public void removePhoto(SIPhoto photo, int position) {
        if (selectedPhoto > position) {
            selectedPhoto -= 1;
        } else if (selectedPhoto == position) {
            selectedPhoto = -1;
        }
        activity.currentCommande.getArrayOfTakenPhotos().remove(position);
        this.loadVuePhotos(true, false);
    }

    /**
     * Behaves like selectPhoto but leaves the selection alone. It is reached from the rejection
     * badge, which exists only on rejected photos.
     */
    public void alertPhoto(SIPhoto photo, int position) {
        SIPhoto sPhoto = activity.currentCommande.getArrayOfTakenPhotos().get(position);
        SIAppPreferences prefs = new SIAppPreferences(activity);
        boolean refusBool = false;
        if (sPhoto.getRecadrage() == null || sPhoto.getRecadrage().getImage() == null) {
            refusBool = true;
        } else {
            if (sPhoto.getRecadrage().getAnomalies().contains(",")) {
                String firstAnomalies = sPhoto.getRecadrage().getAnomalies().split(",")[0];
                if (prefs.getVariable(firstAnomalies) != null) {
                    refusBool = true;
                }
            } else {
                if (prefs.getVariable(sPhoto.getRecadrage().getAnomalies()) != null) {
                    refusBool = true;
                }
            }
        }

        if (refusBool == true) {
            String refus = "";
            if (sPhoto.getRecadrage() != null && sPhoto.getRecadrage().getImage() != null) {
                if (sPhoto.getRecadrage().getAnomalies() != null && sPhoto.getRecadrage().getAnomalies().length() > 0) {
                    if (sPhoto.getRecadrage().getAnomalies().contains(",")) {
                        String firstAnomalies = sPhoto.getRecadrage().getAnomalies().split(",")[0];
                        if (prefs.getVariable(firstAnomalies) != null) {
                            refus = prefs.getVariable(firstAnomalies);
                        }
                    } else {
                        if (prefs.getVariable(sPhoto.getRecadrage().getAnomalies()) != null) {
                            refus = prefs.getVariable(sPhoto.getRecadrage().getAnomalies());
                        }
                    }
                }
            } else {
                refus = getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
            }

            if (infoOpen == true) return;
            infoOpen = true;
            SIAnomaliesBottomSheetFragment bottomSheetFragment = new SIAnomaliesBottomSheetFragment();
            bottomSheetFragment.refus = refus;
            bottomSheetFragment.show(activity.getSupportFragmentManager(), bottomSheetFragment.getTag());
            bottomSheetFragment.setAnomaliesBottomSheetFragmentListener(
                    new SIAnomaliesBottomSheetFragment.SIAnomaliesBottomSheetFragmentListener() {
                        @Override
                        public void closeBottomSheet(SIAnomaliesBottomSheetFragment bottomSheetFragment) {
                            infoOpen = false;
                        }
                    }
            );
        }
    }

    /**
     * Needs a live view. It hides the single-photo banner before loadVuePhotos appends the new
     * photo and decides which banner to show.
     */
    public void photoFinished(SIRecadrage recadrage) {
        this.recadrage = recadrage;

        LinearLayout contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
        contentLayout.setVisibility(View.GONE);

        loadVuePhotos(false, true);
    }

    /**
     * Submits a photo uid for the order's document. startTask runs it, doInBackground makes the
     * web service call, and onPostExecute reports the outcome and leaves the screen.
     */
    public class UpdateDcument extends SIAsyncTask {
        /**
         * Set by both callers in this file. uid2 is never set here, so updateDocument receives
         * null for it.
         */
        public String uid;
        public String uid2;

        /**
         * Written by doInBackground and read by onPostExecute; it is null if no result came back.
         */
        public SIResultFlux resultFlux;

        @Override protected Void doInBackground(Void... params) {
            // Uses the fragment's commande for the document id, not activity.currentCommande.
            resultFlux = SIWebServices.updateDocument(activity, uid, uid2, commande.getDocumentId());
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            // The loading overlay shown by the start button is hidden first, whatever the outcome.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // A null or error result shows the generic error. Both branches then replace the
            // screen with the history fragment when OK is pressed.
            if (resultFlux == null || resultFlux.isError()) {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_message))
                        .setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                                activity.setFragment(fragment, true);
                            }
                        })
                        .show();
            } else {
                // Success message; OK leads to the same history screen as the error path.
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.La_photo_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                        .setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                                activity.setFragment(fragment, true);
                            }
                        })
                        .show();
            }
        }

    }

}
