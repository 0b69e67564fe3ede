package com.cytabex.fragments.validerphoto;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;
import com.cytabex.fragments.appareilphoto.SIAppareilPhotoFragment;
import com.cytabex.fragments.chooseorder.free.SIPlanFreeChoosePrintFragment;
import com.cytabex.fragments.chooseorder.paid.SIPlanPaidChooseFragment;
import com.cytabex.fragments.chooseorder.paidorfree.SIPlanPaidFreeChooseFragment;
import com.cytabex.fragments.compte.SISeConnecterFragment;
import com.cytabex.fragments.guide.SIGuideFragment;
import com.cytabex.fragments.recapcommande.SIRecapCommandeFragment;
import com.cytabex.fragments.signature.SISignatureFragment;
import com.cytabex.models.SIPhoto;
import com.cytabex.models.SIRecadrage;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIValiderPhotoFragment extends Fragment {

    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";

    public SIRecadrage recadrage;

    private SIMainActivity activity;

    private ArrayList<RelativeLayout> arrayOfBorderPhotos;
    private ArrayList<ImageView> arrayOfViewPhotos;

    private boolean infoOpen;

    private int selectedPhoto = -1;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        this.activity = (SIMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_valider_photo, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ValiderPhoto");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SIValiderPhotoViewController");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();
    }

    public void initView() {

        ((ImageView) getView().findViewById(R.id.btnInfoImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SIGuideFragment guideFragment = new SIGuideFragment();
                guideFragment.back = true;
                activity.pushFragment(guideFragment, false);
            }
        });

        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        RelativeLayout progressContentLayout = getView().findViewById(R.id.progressContentLayout);
        RelativeLayout.LayoutParams paramsProgress = new RelativeLayout.LayoutParams((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) / 6 * 3, SIUtils.getValueInDP(activity, 2));
        progressContentLayout.setLayoutParams(paramsProgress);


        loadVuePhotos(false, true);
    }

    public void loadVuePhotos(final boolean addSup, final boolean addNot) {

        if (getView() != null) {

            if (activity.currentCommande != null && activity.currentCommande.getArrayOfTakenPhotos() == null) {
                activity.currentCommande.setArrayOfTakenPhotos(new ArrayList<SIPhoto>());
            }


            if (!addSup) {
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

                if (activity.currentCommande != null) {
                    if (activity.currentCommande.getUidPhotoIABoard() != null) {
                        photo.setUidPhotoIABoard(activity.currentCommande.getUidPhotoIABoard());
                    }

                    if (activity.currentCommande.getPhotoUidIA() != null) {
                        photo.setPhotoUidIA(activity.currentCommande.getPhotoUidIA());
                    }
                }

                if (activity.currentCommande != null) {
                    activity.currentCommande.getArrayOfTakenPhotos().add(photo);
                }
            }

            if (!addNot) {

                if (activity.currentCommande.getArrayOfTakenPhotos().size() == 1) {
                    recadrage = activity.currentCommande.getArrayOfTakenPhotos().get(0).getRecadrage();
                } else if (activity.currentCommande.getArrayOfTakenPhotos().size() > 1) {
                    recadrage = activity.currentCommande.getArrayOfTakenPhotos().get(activity.currentCommande.getArrayOfTakenPhotos().size() - 1).getRecadrage();
                }
            }


            LinearLayout photosLayout = getView().findViewById(R.id.photosLayout);
            photosLayout.removeAllViews();

            final LinearLayout contentLayout = getView().findViewById(R.id.contentLayout);

            String refus = "";
            if (recadrage == null || recadrage.getImage() == null) {
                refus = getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
            } else {
                SIAppPreferences appPreferences = new SIAppPreferences(activity);
                if (recadrage.getAnomalies() != null && recadrage.getAnomalies().length() > 0) {
                    if (recadrage.getAnomalies().contains(",")) {
                        String[] split = recadrage.getAnomalies().split(",");
                        if (appPreferences.getVariable(split[0]) != null) {
                            refus = appPreferences.getVariable(split[0]);
                        }
                    } else {
                        if (appPreferences.getVariable(recadrage.getAnomalies()) != null) {
                            refus = appPreferences.getVariable(recadrage.getAnomalies());
                        }
                    }
                }
            }

            final TextView titleTextView = getView().findViewById(R.id.titleTextView);
            titleTextView.setTypeface(SIFonts.getGeoramaSemiBold(activity));
            contentLayout.setAlpha(1.0f);
            if (refus.length() > 0) {
                titleTextView.setText(getString(R.string.Photo_confirm_ko));
                contentLayout.setBackgroundResource(R.drawable.background_alert_photo_ko);
            } else {
                titleTextView.setText(getString(R.string.Photo_confirm_ok));
                contentLayout.setBackgroundResource(R.drawable.background_alert_photo_ok);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentLayout.setAlpha(0.0f);
                    }
                }, 5000);
            }


            if (activity.currentCommande != null && activity.currentCommande.getArrayOfTakenPhotos().size() > 1) {
                titleTextView.setText(getString(R.string.Selectionner_une_photo));
            }

            arrayOfViewPhotos = new ArrayList();

            final LinearLayout content2Layout = getView().findViewById(R.id.content2Layout);
            content2Layout.setVisibility(View.GONE);

            if (activity.currentCommande != null) {

                if (activity.currentCommande.getArrayOfTakenPhotos().size() == 1) {



                    ImageView imageView = new ImageView(activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40), (SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) * 320 / 250);
                    params.setMargins(0, SIUtils.getValueInDP(activity, 10), 0, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setLayoutParams(params);

                    params = new RelativeLayout.LayoutParams(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40) - SIUtils.getValueInDP(activity, 20), SIUtils.getValueInDP(activity, 60));
                    params.setMargins(0, ((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) * 320 / 250) - SIUtils.getValueInDP(activity, 70), 0, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    contentLayout.setLayoutParams(params);

                    SIPhoto photo = activity.currentCommande.getArrayOfTakenPhotos().get(0);

                    if (photo.getRecadrage() != null && photo.getRecadrage().getImage() != null) {
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo.getRecadrage().getImage());
                        roundedBitmapDrawable.setCornerRadius(20.0f);
                        imageView.setImageDrawable(roundedBitmapDrawable);
                    } else {
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo.getImageInitiale());
                        roundedBitmapDrawable.setCornerRadius(20.0f);
                        imageView.setImageDrawable(roundedBitmapDrawable);
                    }


                    photosLayout.addView(imageView);
                } else {

                    int width = (SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 60)) / 2;
                    int height = width * 320 / 250;

                    SIAppPreferences appPreferences = new SIAppPreferences(activity);

                    arrayOfViewPhotos = new ArrayList();
                    arrayOfBorderPhotos = new ArrayList();

                    TextView refus2TextView = getView().findViewById(R.id.refus2TextView);
                    refus2TextView.setTypeface(SIFonts.getGeoramaRegular(activity));

                    if (addNot) {

                        content2Layout.setAlpha(1.0f);
                        if (refus.length() > 0) {

                        } else {
                            content2Layout.setVisibility(View.VISIBLE);
                            content2Layout.setBackgroundResource(R.drawable.background_alert_photo_ok);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    content2Layout.setAlpha(0.0f);
                                }
                            }, 5000);
                        }
                    }

                    // Two photos per row: column restarts at 0 for each new row, index counts all photos
                    int column = 0;
                    int index = 0;
                    LinearLayout layout = null;
                    for (final SIPhoto photo : activity.currentCommande.getArrayOfTakenPhotos()) {

                        if (column == 0) {
                            layout = new LinearLayout(activity);
                            layout.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                            layout.setLayoutParams(params);
                            params.setMargins(0, SIUtils.getValueInDP(activity, 20), 0, 0);
                            photosLayout.addView(layout);
                        }

                        RelativeLayout rlPhoto = new RelativeLayout(activity);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                        params.setMargins(SIUtils.getValueInDP(activity, 20), 0, 0, 0);
                        rlPhoto.setLayoutParams(params);

                        RelativeLayout rlBorder = new RelativeLayout(activity);
                        rlBorder.setBackgroundResource(R.drawable.background_photo_no_select);
                        rlBorder.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                        rlPhoto.addView(rlBorder);

                        if (selectedPhoto == index) {
                            rlBorder.setBackgroundResource(R.drawable.background_photo_select);
                        }
                        arrayOfBorderPhotos.add(rlBorder);

                        ImageView imageView = new ImageView(activity);
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width - SIUtils.getValueInDP(activity, 6), height - SIUtils.getValueInDP(activity, 6));
                        params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        imageView.setLayoutParams(params2);
                        rlBorder.addView(imageView);

                        if (photo.getRecadrage() != null && photo.getRecadrage().getImage() != null) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo.getRecadrage().getImage());
                            roundedBitmapDrawable.setCornerRadius(20.0f);
                            imageView.setImageDrawable(roundedBitmapDrawable);
                        } else {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo.getImageInitiale());
                            roundedBitmapDrawable.setCornerRadius(20.0f);
                            imageView.setImageDrawable(roundedBitmapDrawable);
                        }

                        arrayOfViewPhotos.add(imageView);
                        layout.addView(rlPhoto);

                        final int indexP = index;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectPhoto(photo, indexP);
                            }
                        });

                        ImageView imageView2 = new ImageView(activity);
                        imageView2.setImageResource(R.drawable.btn_minus);
                        imageView2.setScaleType(ImageView.ScaleType.CENTER);
                        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, 40), SIUtils.getValueInDP(activity, 40));
                        params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        imageView2.setLayoutParams(params4);
                        rlPhoto.addView(imageView2);

                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                removePhoto(photo, indexP);
                            }
                        });

                        boolean refus2 = false;
                        if (photo.getRecadrage() == null || photo.getRecadrage().getImage() == null) {
                            refus2 = true;
                        } else if (photo.getRecadrage().getAnomalies() != null && photo.getRecadrage().getAnomalies().contains(",")) {
                            if (appPreferences.getVariable(photo.getRecadrage().getAnomalies().split(",")[0]) != null) {
                                refus2 = true;
                            }
                        } else {
                            if (appPreferences.getVariable(photo.getRecadrage().getAnomalies()) != null) {
                                refus2 = true;
                            }
                        }

                        if (refus2) {
                            ImageView imageView3 = new ImageView(activity);
                            imageView3.setImageResource(R.drawable.etat_refus);
                            imageView3.setScaleType(ImageView.ScaleType.CENTER);
                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(SIUtils.getValueInDP(activity, 40), SIUtils.getValueInDP(activity, 40));
                            imageView3.setLayoutParams(params3);
                            rlPhoto.addView(imageView3);

                            final int indexP2 = index;
                            imageView3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertPhoto(photo, indexP2);
                                }
                            });
                        }


                        column++;

                        if (column == 2) {
                            column = 0;
                        }

                        index++;
                    }
                }

            }

            final Button tryButton = getView().findViewById(R.id.tryButton);
            tryButton.setTypeface(SIFonts.getGeoramaBold(activity));
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    activity.mFirebaseAnalytics.logEvent("invalidation_photo", params);

                    SIAppareilPhotoFragment fragment = new SIAppareilPhotoFragment();
                    fragment.purposeId = activity.currentCommande.getType().getIdPurpose();
                    fragment.priceId = activity.currentCommande.getType().getIdType();
                    fragment.validerPhotoFragment = SIValiderPhotoFragment.this;
                    activity.pushFragment(fragment, true);
                }
            });

            final Button startButton = getView().findViewById(R.id.startButton);
            startButton.setTypeface(SIFonts.getGeoramaBold(activity));
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (activity.currentCommande.getArrayOfTakenPhotos().size() > 1) {
                        if (selectedPhoto == -1) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(getString(R.string.Merci_de_selectionner_une_photo))
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();
                            return;
                        }
                    } else {
                        selectedPhoto = 0;
                    }

                    SIPhoto photo = activity.currentCommande.getArrayOfTakenPhotos().get(selectedPhoto);

                    Bundle params = new Bundle();
                    activity.mFirebaseAnalytics.logEvent("validate_photo", params);
                    AdjustEvent adjustEvent = new AdjustEvent("fnxqz8");
                    Adjust.trackEvent(adjustEvent);

                    File file = SIUtils.bitmapToFile(activity, photo.getImageInitiale());

                    SIUtils.duplicateFile(file, new File(IMAGE_PATH + "currentImage.jpg"));
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());

                    if (photo.getRecadrage() != null && photo.getRecadrage().getImage() != null) {
                        if (activity.currentCommande != null) {
                            activity.currentCommande.setImageRecadree(photo.getRecadrage().getImage());
                        }
                    } else {
                        if (activity.currentCommande != null) {
                            activity.currentCommande.setImageRecadree(b);
                        }
                    }

                    activity.currentCommande.setUidPhoto(photo.getImageUidResizeOptimized());
                    activity.currentCommande.setPhotoUidIA(photo.getPhotoUidIA());
                    activity.currentCommande.setUidPhotoIABoard(photo.getUidPhotoIABoard());
                    activity.currentCommande.setImageUidResized(photo.getImageUidResized());
                    activity.currentCommande.setImageUidDetoured(photo.getImageUidDetoured());
                    activity.currentCommande.setImageUidResizeOptimized(photo.getImageUidResizeOptimized());

                    activity.currentCommande.setImage(file);
                    activity.currentCommande.setBackCamera(!activity.lastPhotoIsSelfie);

                    if (getView() == null) {
                        return;
                    }

                    nextAction();
                }
            });


            if (activity.currentCommande != null && activity.currentCommande.getArrayOfTakenPhotos().size() == 1) {

                contentLayout.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40) - SIUtils.getValueInDP(activity, 20), SIUtils.getValueInDP(activity, 60));

                params.setMargins(0, ((SIUtils.getScreenWidth(activity) - SIUtils.getValueInDP(activity, 40)) * 320 / 250) - SIUtils.getValueInDP(activity, 70), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentLayout.setLayoutParams(params);

                TextView refusTextView = getView().findViewById(R.id.refusTextView);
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
    }

    public void selectPhoto(final SIPhoto photo, final int index) {
        selectedPhoto = index;

        for (RelativeLayout rl : arrayOfBorderPhotos) {
            rl.setBackgroundResource(R.drawable.background_photo_no_select);
        }

        arrayOfBorderPhotos.get(index).setBackgroundResource(R.drawable.background_photo_select);

        SIPhoto photoI = activity.currentCommande.getArrayOfTakenPhotos().get(index);

        String refus = "";
        boolean refus2 = false;
        SIAppPreferences appPreferences = new SIAppPreferences(activity);
        if (photoI.getRecadrage() == null || photoI.getRecadrage().getImage() == null) {
            refus = getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
            refus2 = true;
        } else {
            if (photoI.getRecadrage().getAnomalies() != null && photoI.getRecadrage().getAnomalies().length() > 0) {
                if (photoI.getRecadrage().getAnomalies().contains(",")) {
                    String[] split = photoI.getRecadrage().getAnomalies().split(",");
                    if (appPreferences.getVariable(split[0]) != null) {
                        refus = appPreferences.getVariable(split[0]);
                        refus2 = true;
                    }
                } else {
                    if (appPreferences.getVariable(photoI.getRecadrage().getAnomalies()) != null) {
                        refus = appPreferences.getVariable(photoI.getRecadrage().getAnomalies());
                        refus2 = true;
                    }
                }
            } else if (appPreferences.getVariable(photoI.getRecadrage().getAnomalies()) != null) {
                refus2 = true;
            }
        }

        if (refus2) {
            if (infoOpen) {
                return;
            }
            infoOpen = true;

            SIAnomaliesBottomSheetFragment modal = new SIAnomaliesBottomSheetFragment();
            modal.refus = refus;
            modal.show(activity.getSupportFragmentManager(), modal.getTag());
            modal.setAnomaliesBottomSheetFragmentListener(new SIAnomaliesBottomSheetFragment.SIAnomaliesBottomSheetFragmentListener() {
                @Override
                public void closeBottomSheet(SIAnomaliesBottomSheetFragment bsf) {
                    infoOpen = false;
                }
            });
        }

    }

    public void removePhoto(final SIPhoto photo, final int index) {

        if (selectedPhoto > index) {
            selectedPhoto--;
        } else if (selectedPhoto == index) {
            selectedPhoto = -1;
        }

        activity.currentCommande.getArrayOfTakenPhotos().remove(index);

        loadVuePhotos(true, false);
    }

    public void alertPhoto(final SIPhoto photo, final int index) {

        SIPhoto photoI = activity.currentCommande.getArrayOfTakenPhotos().get(index);

        String refus = "";
        boolean refus2 = false;
        SIAppPreferences appPreferences = new SIAppPreferences(activity);
        if (photoI.getRecadrage() == null || photoI.getRecadrage().getImage() == null) {
            refus = getString(R.string.Votre_photo_n_a_pas_pu_etre_traitee);
            refus2 = true;
        } else {
            if (photoI.getRecadrage().getAnomalies() != null && photoI.getRecadrage().getAnomalies().length() > 0) {
                if (photoI.getRecadrage().getAnomalies().contains(",")) {
                    String[] split = photoI.getRecadrage().getAnomalies().split(",");
                    if (appPreferences.getVariable(split[0]) != null) {
                        refus = appPreferences.getVariable(split[0]);
                        refus2 = true;
                    }
                } else {
                    if (appPreferences.getVariable(photoI.getRecadrage().getAnomalies()) != null) {
                        refus = appPreferences.getVariable(photoI.getRecadrage().getAnomalies());
                        refus2 = true;
                    }
                }
            } else if (appPreferences.getVariable(photoI.getRecadrage().getAnomalies()) != null) {
                refus2 = true;
            }
        }

        if (refus2) {
            if (infoOpen) {
                return;
            }
            infoOpen = true;

            SIAnomaliesBottomSheetFragment modal = new SIAnomaliesBottomSheetFragment();
            modal.refus = refus;
            modal.show(activity.getSupportFragmentManager(), modal.getTag());
            modal.setAnomaliesBottomSheetFragmentListener(new SIAnomaliesBottomSheetFragment.SIAnomaliesBottomSheetFragmentListener() {
                @Override
                public void closeBottomSheet(SIAnomaliesBottomSheetFragment bsf) {
                    infoOpen = false;
                }
            });
        }
    }

    public void userConnected() {

        next2Action();
    }

    public void nextAction() {

        JSONObject typeJSONO = null;
        try {
            typeJSONO = activity.currentCommande.getType().getContentDict().getJSONObject("purpose");
        } catch (JSONException e) {

        }
        try {
            if (typeJSONO != null && typeJSONO.getBoolean("signature_needed")) {
                activity.mainLoadingLayout.setVisibility(View.GONE);

                SISignatureFragment signatureFragment = new SISignatureFragment();
                signatureFragment.validerPhotoFragment = SIValiderPhotoFragment.this;
                activity.pushFragment(signatureFragment, true);
                return;
            }
        } catch (JSONException e) {

        }

        next2Action();
    }

    public void next2Action() {

        if (SIAppPreferences.getVariable(activity, SIConstantes.kKeyClientId) != null) {

            activity.currentCommande.setAdressNeeded(false);
            activity.currentCommande.setAdditionalOffers(null);

            if (activity.currentCommande.getTypeCommmande() == 1) {

                JSONArray additionalOffersArray = null;
                try {
                    additionalOffersArray = activity.currentCommande.getType().getContentDict().getJSONArray("optional_offers");
                } catch (JSONException e) {

                }
                if (additionalOffersArray != null && additionalOffersArray.length() > 0) {
                    for (int i = 0; i < additionalOffersArray.length(); i++) {
                        JSONObject jsonO = null;
                        try {
                            jsonO = (JSONObject) additionalOffersArray.get(i);
                        } catch (JSONException e) {

                        }

                        JSONObject jsonO2 = null;
                        try {
                            jsonO2 = jsonO.getJSONObject("product");
                        } catch (JSONException e) {

                        }

                        if (jsonO2 != null) {
                            try {
                                if (jsonO2.getBoolean("send_by_post_needed")) {
                                    activity.mainLoadingLayout.setVisibility(View.GONE);

                                    SIPlanFreeChoosePrintFragment chooseMediaFragment = new SIPlanFreeChoosePrintFragment();
                                    activity.pushFragment(chooseMediaFragment, true);
                                    return;
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }
                }
                activity.mainLoadingLayout.setVisibility(View.GONE);

                SIRecapCommandeFragment recapCommandeFragment = new SIRecapCommandeFragment();
                activity.pushFragment(recapCommandeFragment, true);
            } else if (activity.currentCommande.getTypeCommmande() == 2) {
                activity.mainLoadingLayout.setVisibility(View.GONE);

                SIPlanPaidChooseFragment selectTailleConfirmationFragment = new SIPlanPaidChooseFragment();
                activity.pushFragment(selectTailleConfirmationFragment, true);
            } else if (activity.currentCommande.getTypeCommmande() == 3) {
                activity.mainLoadingLayout.setVisibility(View.GONE);

                SIPlanPaidFreeChooseFragment parcoursPhotoCompletPayantFragment = new SIPlanPaidFreeChooseFragment();
                activity.pushFragment(parcoursPhotoCompletPayantFragment, true);
            }
        } else {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            SISeConnecterFragment seConnecterFragment = new SISeConnecterFragment();
            seConnecterFragment.parcoursClient = true;
            seConnecterFragment.back = true;
            seConnecterFragment.validerPhotoFragment = SIValiderPhotoFragment.this;
            activity.pushFragment(seConnecterFragment, true);
        }
    }

    public void signatureOk() {

        next2Action();
    }

    public void photoFinished(SIRecadrage recadrage) {
        this.recadrage = recadrage;

        ((LinearLayout)getView().findViewById(R.id.contentLayout)).setVisibility(View.GONE);

        loadVuePhotos(false, true);
    }
}
