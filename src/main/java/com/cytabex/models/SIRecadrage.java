/*
 * Groups the values recorded for one image: two flags, a bitmap, message and anomaly strings, and
 * identifier strings, each with a plain getter and setter and no checks. Booleans start false and
 * the rest start null.
 */
package com.cytabex.models;

import android.graphics.Bitmap;

public class SIRecadrage {

    /**
     * resizing and isCameraBack read false until set, so an object that was never filled reports
     * neither.
     */
    private boolean resizing;
    private boolean isCameraBack;
    private Bitmap image;
    /**
     * refusMessage and anomalies are free text; nothing here keeps them consistent with each other
     * or with the identifier fields.
     */
    private String refusMessage;
    private String photoUid;
    private String anomalies;
    private String imageUidDetoured;
    private String imageUidResizeOptimized;
    private String imageUidResized;
    /**
     * These identifier strings share names with fields in SIPhoto and SICommande, but no code here
     * copies values between those classes.
     */
    private String photoUidIABoard;



    public String getAnomalies() {
        return anomalies;
    }

    public Bitmap getImage() {
        return image;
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

    public String getPhotoUid() {
        return photoUid;
    }

    public String getPhotoUidIABoard() {
        return photoUidIABoard;
    }

    public String getRefusMessage() {
        return refusMessage;
    }

    /**
     * The getter keeps the field's is prefix, while the setter is setCameraBack.
     */
    public boolean isCameraBack() {
        return isCameraBack;
    }

    public boolean isResizing() {
        return resizing;
    }

    public void setAnomalies(String anomalies) {
        this.anomalies = anomalies;
    }

    public void setCameraBack(boolean cameraBack) {
        isCameraBack = cameraBack;
    }

    public void setImage(Bitmap image) {
        this.image = image;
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

    public void setPhotoUid(String photoUid) {
        this.photoUid = photoUid;
    }

    public void setPhotoUidIABoard(String photoUidIABoard) {
        this.photoUidIABoard = photoUidIABoard;
    }

    public void setRefusMessage(String refusMessage) {
        this.refusMessage = refusMessage;
    }

    public void setResizing(boolean resizing) {
        this.resizing = resizing;
    }
}
