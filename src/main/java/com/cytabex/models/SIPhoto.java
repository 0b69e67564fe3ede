/*
 * Holds one taken photo: two bitmaps, a reference to an SIRecadrage and several identifier
 * strings, each behind a plain getter and setter. Nothing is computed or validated, and every
 * field starts null.
 */
package com.cytabex.models;

import android.graphics.Bitmap;

public class SIPhoto {

    /**
     * image and imageInitiale are independent; setImage does not move the old bitmap into
     * imageInitiale, so callers that want to keep the first version must set it themselves.
     */
    private Bitmap image;
    /**
     * The SIRecadrage is stored by reference, so changes made through getRecadrage affect every
     * holder of it; its identifier fields are not copied into this photo's fields.
     */
    private SIRecadrage recadrage;
    private String photoUidIA;
    private String udidPhoto;
    private String uidPhotoIABoard;
    private String imageUidDetoured;
    private String imageUidResizeOptimized;
    private String imageUidResized;
    private Bitmap imageInitiale;



    public Bitmap getImage() {
        return image;
    }

    public Bitmap getImageInitiale() {
        return imageInitiale;
    }

    public String getImageUidDetoured() {
        return imageUidDetoured;
    }

    public String getImageUidResizeOptimized() {
        return imageUidResizeOptimized;
    }

    public String getImageUidResized() {
        return imageUidResized;
    }

    public String getPhotoUidIA() {
        return photoUidIA;
    }

    public SIRecadrage getRecadrage() {
        return recadrage;
    }

    public String getUdidPhoto() {
        return udidPhoto;
    }

    public String getUidPhotoIABoard() {
        return uidPhotoIABoard;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImageInitiale(Bitmap imageInitiale) {
        this.imageInitiale = imageInitiale;
    }

    public void setImageUidDetoured(String imageUidDetoured) {
        this.imageUidDetoured = imageUidDetoured;
    }

    public void setImageUidResizeOptimized(String imageUidResizeOptimized) {
        this.imageUidResizeOptimized = imageUidResizeOptimized;
    }

    public void setImageUidResized(String imageUidResized) {
        this.imageUidResized = imageUidResized;
    }

    public void setPhotoUidIA(String photoUidIA) {
        this.photoUidIA = photoUidIA;
    }

    public void setRecadrage(SIRecadrage recadrage) {
        this.recadrage = recadrage;
    }

    public void setUdidPhoto(String udidPhoto) {
        this.udidPhoto = udidPhoto;
    }

    public void setUidPhotoIABoard(String uidPhotoIABoard) {
        this.uidPhotoIABoard = uidPhotoIABoard;
    }
}
