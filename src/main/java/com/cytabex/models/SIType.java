/*
 * Mutable description of one document type: identifiers, display data (name, image, colour,
 * texts), camera and conformity settings, several flags, and a raw JSONObject holding further
 * content. Each field is set one by one, and unset fields keep the Java defaults (0, null, false).
 */
package com.cytabex.models;

import org.json.JSONObject;

public class SIType {

    private int idType;
    private int idIcon;
    private int idPurpose;
    private String nom;
    private String image;
    private String couleur;
    private String photoBoardDescription;
    private String photoDescription;
    /**
     * Stored as given; this class applies no camera rule itself.
     */
    private boolean onlyBackCamera;
    /**
     * The numeric level and its display label are stored independently, and nothing keeps the two
     * in step.
     */
    private int levelConformite;
    private String levelLabel;
    /**
     * Its accessors keep the lowercase e after the prefix (iseVisaChoice, seteVisaChoice), so
     * callers must use exactly those names; renaming them breaks every caller.
     */
    private boolean eVisaChoice;
    /**
     * An independent flag next to verificationNeeded; neither is derived from the other.
     */
    private boolean hadAddOfferVerif;
    private boolean verificationNeeded;
    /**
     * The setter stores the reference itself. Changes made to the JSONObject after setting it show
     * through getContentDict.
     */
    private JSONObject contentDict;

    public JSONObject getContentDict() {
        return contentDict;
    }

    public int getIdIcon() {
        return idIcon;
    }

    public int getIdPurpose() {
        return idPurpose;
    }

    public int getIdType() {
        return idType;
    }

    public String getImage() {
        return image;
    }

    public int getLevelConformite() {
        return levelConformite;
    }

    public String getLevelLabel() {
        return levelLabel;
    }

    public String getNom() {
        return nom;
    }

    public String getPhotoBoardDescription() {
        return photoBoardDescription;
    }

    public String getPhotoDescription() {
        return photoDescription;
    }

    public boolean iseVisaChoice() {
        return eVisaChoice;
    }

    public boolean isHadAddOfferVerif() {
        return hadAddOfferVerif;
    }

    public boolean isOnlyBackCamera() {
        return onlyBackCamera;
    }

    public boolean isVerificationNeeded() {
        return verificationNeeded;
    }

    public void setContentDict(JSONObject contentDict) {
        this.contentDict = contentDict;
    }

    public void setCouleur(String couleur) {
        this.couleur = couleur;
    }

    public void seteVisaChoice(boolean eVisaChoice) {
        this.eVisaChoice = eVisaChoice;
    }

    public void setHadAddOfferVerif(boolean hadAddOfferVerif) {
        this.hadAddOfferVerif = hadAddOfferVerif;
    }

    public void setIdIcon(int idIcon) {
        this.idIcon = idIcon;
    }

    public void setIdPurpose(int idPurpose) {
        this.idPurpose = idPurpose;
    }

    public void setIdType(int idType) {
        this.idType = idType;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLevelConformite(int levelConformite) {
        this.levelConformite = levelConformite;
    }

    public void setLevelLabel(String levelLabel) {
        this.levelLabel = levelLabel;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setOnlyBackCamera(boolean onlyBackCamera) {
        this.onlyBackCamera = onlyBackCamera;
    }

    public void setPhotoBoardDescription(String photoBoardDescription) {
        this.photoBoardDescription = photoBoardDescription;
    }

    public void setPhotoDescription(String photoDescription) {
        this.photoDescription = photoDescription;
    }

    public void setVerificationNeeded(boolean verificationNeeded) {
        this.verificationNeeded = verificationNeeded;
    }
}
