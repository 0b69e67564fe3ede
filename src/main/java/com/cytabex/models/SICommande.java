/*
 * Holds the state of one order as a mutable bean: contact and delivery text, numeric identifiers,
 * pricing, raw JSON pieces, captured images, photo identifier strings, and progress and status
 * values. Every member is a private field behind a plain getter and setter, with no validation,
 * defaults or derived values, so callers decide what is filled and when. JSONObject, JSONArray,
 * ArrayList, Bitmap and File values are stored and returned by reference, so every holder of one
 * instance sees the same objects, and a change made through a getter changes this order.
 */
package com.cytabex.models;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SICommande {

    /**
     * Text fields start as null until a setter runs; nothing here turns null into an empty string,
     * so readers must check for null before using them.
     */
    private String nom;
    private String prenom;
    private String libelle;
    /**
     * Numeric identifiers start at 0 when never set, so this class alone cannot tell an unset
     * value from a real 0.
     */
    private int idPurpose;
    private String countryCodeForPurpose;
    private int typeCommmande;
    private int deviceIDAB;
    private String photoDescription;
    private String photoBoardDescription;
    private File signature;
    private String uidSignature;
    private String chez;
    private String telephone;
    private String adresse;
    private String adresseComp;
    private String ville;
    private String region;
    private String codePostal;
    private String pays;
    /**
     * The JSON pieces are kept as the same org.json objects handed to the setters; editing the
     * array returned by getOrderItems, for example, edits what every other holder of this order
     * reads.
     */
    private JSONObject commandeDict;
    private JSONArray orderItems;
    private JSONArray rejectReasons;
    private JSONArray photoBoards;
    private JSONArray optionalOffersAvailable;
    private int idOrder;
    private int priceIdMain;
    private int documentId;
    /**
     * Images are held in memory as Bitmap objects alongside File references; the class never
     * recycles or reloads them, so a bitmap stays reachable for as long as this order is.
     */
    private Bitmap photo;
    private File image;
    private Bitmap imageRecadree;
    /**
     * Photo identifier strings are stored apart from the bitmaps and from the entries in
     * arrayOfTakenPhotos; setting one never updates another, so callers must keep them in step.
     */
    private String uidPhoto;
    private String uidPhoto2;
    private String uidPhotoIABoard;
    private String uidPhotoDigital;
    private String imageUidDetoured;
    private String imageUidResizeOptimized;
    private String imageUidResized;
    private String photoUidIA;
    private String photoUidBoardResizeId;
    /**
     * Price values use double, so adding 0.1 and 0.2 gives 0.30000000000000004; any rounding for
     * display happens outside this class.
     */
    private double priceValue;
    private String priceCurrency;
    /**
     * priceId and priceIdMain are independent ints; setting one leaves the other unchanged, and
     * both read 0 until set.
     */
    private int priceId;
    private String currencySymbol;
    private String currency;
    private int basicOrBestChoice;
    private SICountry country;
    private String status;
    private String documentStatus;
    private String date;
    private Bitmap planche;
    private Bitmap plaquette;
    private int valueProgress;
    private String messageProgress;
    private String iconDocument;
    private SIType type;
    private String drapeau;
    private String countryName;
    /**
     * Boolean flags start false; nothing links isFree to priceValue or pricePromo, so an order
     * flagged free can still report a nonzero price.
     */
    private boolean isAddOffer;
    private boolean isForAdditonnalOffer;
    /**
     * onlyBackCamera and isBackCamera are separate fields with separate setters; writing one never
     * changes the other.
     */
    private boolean onlyBackCamera;
    private boolean isBackCamera;
    private boolean adressNeeded;
    /**
     * Both lists start as null rather than empty, so getAdditionalOffers and getArrayOfTakenPhotos
     * return null until a setter has stored a list.
     */
    private ArrayList<JSONObject> additionalOffers;
    private ArrayList<SIPhoto> arrayOfTakenPhotos;
    private double pricePromo;
    private boolean isFree;
    private String codePromo;
    private String paramPlancheFlux;
    private String codeAB;

    /**
     * Returns the stored list itself, not a copy; adding an element through it changes this order
     * directly, and the result is null if setAdditionalOffers was never called.
     */
    public ArrayList<JSONObject> getAdditionalOffers() {
        return additionalOffers;
    }

    public String getAdresse() {
        return adresse;
    }

    public String getAdresseComp() {
        return adresseComp;
    }

    /**
     * Returns the live list of SIPhoto objects or null; each SIPhoto carries its own identifier
     * fields, which this class does not read.
     */
    public ArrayList<SIPhoto> getArrayOfTakenPhotos() {
        return arrayOfTakenPhotos;
    }

    public int getBasicOrBestChoice() {
        return basicOrBestChoice;
    }

    public String getChez() {
        return chez;
    }

    public String getCodeAB() {
        return codeAB;
    }

    public String getCodePostal() {
        return codePostal;
    }

    public String getCodePromo() {
        return codePromo;
    }

    /**
     * Returns the stored JSONObject as is; no other field here is derived from it, so its contents
     * and the typed getters can disagree.
     */
    public JSONObject getCommandeDict() {
        return commandeDict;
    }

    public SICountry getCountry() {
        return country;
    }

    public String getCountryCodeForPurpose() {
        return countryCodeForPurpose;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getDate() {
        return date;
    }

    public int getDeviceIDAB() {
        return deviceIDAB;
    }

    public int getDocumentId() {
        return documentId;
    }

    public String getDocumentStatus() {
        return documentStatus;
    }

    public String getDrapeau() {
        return drapeau;
    }

    public String getIconDocument() {
        return iconDocument;
    }

    public int getIdOrder() {
        return idOrder;
    }

    public int getIdPurpose() {
        return idPurpose;
    }

    /**
     * Returns a File, unlike SIPhoto.getImage, which returns a Bitmap; the two classes share the
     * accessor name but not the type.
     */
    public File getImage() {
        return image;
    }

    /**
     * imageRecadree is kept apart from photo, planche and plaquette; each setter writes only its
     * own field.
     */
    public Bitmap getImageRecadree() {
        return imageRecadree;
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

    public String getLibelle() {
        return libelle;
    }

    public String getMessageProgress() {
        return messageProgress;
    }

    public String getNom() {
        return nom;
    }

    public JSONArray getOptionalOffersAvailable() {
        return optionalOffersAvailable;
    }

    public JSONArray getOrderItems() {
        return orderItems;
    }

    public String getParamPlancheFlux() {
        return paramPlancheFlux;
    }

    public String getPays() {
        return pays;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getPhotoBoardDescription() {
        return photoBoardDescription;
    }

    public JSONArray getPhotoBoards() {
        return photoBoards;
    }

    public String getPhotoDescription() {
        return photoDescription;
    }

    public String getPhotoUidBoardResizeId() {
        return photoUidBoardResizeId;
    }

    public String getPhotoUidIA() {
        return photoUidIA;
    }

    public Bitmap getPlanche() {
        return planche;
    }

    public Bitmap getPlaquette() {
        return plaquette;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public int getPriceId() {
        return priceId;
    }

    public int getPriceIdMain() {
        return priceIdMain;
    }

    public double getPricePromo() {
        return pricePromo;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getRegion() {
        return region;
    }

    public JSONArray getRejectReasons() {
        return rejectReasons;
    }

    /**
     * signature is a File while uidSignature is a String; they are set independently and nothing
     * checks that they match.
     */
    public File getSignature() {
        return signature;
    }

    public String getStatus() {
        return status;
    }

    public String getTelephone() {
        return telephone;
    }

    public SIType getType() {
        return type;
    }

    public int getTypeCommmande() {
        return typeCommmande;
    }

    public String getUidPhoto() {
        return uidPhoto;
    }

    public String getUidPhoto2() {
        return uidPhoto2;
    }

    public String getUidPhotoDigital() {
        return uidPhotoDigital;
    }

    public String getUidPhotoIABoard() {
        return uidPhotoIABoard;
    }

    public String getUidSignature() {
        return uidSignature;
    }

    public int getValueProgress() {
        return valueProgress;
    }

    public String getVille() {
        return ville;
    }

    /**
     * Fields whose names start with is keep that name in the getter and drop it in the setter:
     * isAddOffer pairs with setAddOffer, isFree with setFree.
     */
    public boolean isAddOffer() {
        return isAddOffer;
    }

    public boolean isAdressNeeded() {
        return adressNeeded;
    }

    public boolean isBackCamera() {
        return isBackCamera;
    }

    public boolean isForAdditonnalOffer() {
        return isForAdditonnalOffer;
    }

    /**
     * Reports only the stored flag; it does not compare pricePromo or priceValue to zero.
     */
    public boolean isFree() {
        return isFree;
    }

    public boolean isOnlyBackCamera() {
        return onlyBackCamera;
    }

    /**
     * Writes isAddOffer; isForAdditonnalOffer is a different flag with its own setter.
     */
    public void setAddOffer(boolean addOffer) {
        isAddOffer = addOffer;
    }

    /**
     * Stores the given list reference without copying, so later changes the caller makes to that
     * list show up here; passing null makes getAdditionalOffers return null.
     */
    public void setAdditionalOffers(ArrayList<JSONObject> additionalOffers) {
        this.additionalOffers = additionalOffers;
    }

    public void setAdressNeeded(boolean adressNeeded) {
        this.adressNeeded = adressNeeded;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public void setAdresseComp(String adresseComp) {
        this.adresseComp = adresseComp;
    }

    /**
     * Same reference rule: the SIPhoto list passed in is the very list getArrayOfTakenPhotos
     * returns.
     */
    public void setArrayOfTakenPhotos(ArrayList<SIPhoto> arrayOfTakenPhotos) {
        this.arrayOfTakenPhotos = arrayOfTakenPhotos;
    }

    public void setBackCamera(boolean backCamera) {
        isBackCamera = backCamera;
    }

    public void setBasicOrBestChoice(int basicOrBestChoice) {
        this.basicOrBestChoice = basicOrBestChoice;
    }

    public void setChez(String chez) {
        this.chez = chez;
    }

    public void setCodeAB(String codeAB) {
        this.codeAB = codeAB;
    }

    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }

    public void setCodePromo(String codePromo) {
        this.codePromo = codePromo;
    }

    /**
     * Stores the JSONObject without parsing it; typed fields such as idOrder or status are not
     * filled from it here.
     */
    public void setCommandeDict(JSONObject commandeDict) {
        this.commandeDict = commandeDict;
    }

    public void setCountry(SICountry country) {
        this.country = country;
    }

    public void setCountryCodeForPurpose(String countryCodeForPurpose) {
        this.countryCodeForPurpose = countryCodeForPurpose;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeviceIDAB(int deviceIDAB) {
        this.deviceIDAB = deviceIDAB;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public void setDocumentStatus(String documentStatus) {
        this.documentStatus = documentStatus;
    }

    public void setDrapeau(String drapeau) {
        this.drapeau = drapeau;
    }

    public void setForAdditonnalOffer(boolean forAdditonnalOffer) {
        isForAdditonnalOffer = forAdditonnalOffer;
    }

    /**
     * Only flips the flag; prices and codePromo keep their values.
     */
    public void setFree(boolean free) {
        isFree = free;
    }

    public void setIconDocument(String iconDocument) {
        this.iconDocument = iconDocument;
    }

    public void setIdOrder(int idOrder) {
        this.idOrder = idOrder;
    }

    public void setIdPurpose(int idPurpose) {
        this.idPurpose = idPurpose;
    }

    public void setImage(File image) {
        this.image = image;
    }

    public void setImageRecadree(Bitmap imageRecadree) {
        this.imageRecadree = imageRecadree;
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

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public void setMessageProgress(String messageProgress) {
        this.messageProgress = messageProgress;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    /**
     * Changes only onlyBackCamera; isBackCamera keeps its current value.
     */
    public void setOnlyBackCamera(boolean onlyBackCamera) {
        this.onlyBackCamera = onlyBackCamera;
    }

    public void setOptionalOffersAvailable(JSONArray optionalOffersAvailable) {
        this.optionalOffersAvailable = optionalOffersAvailable;
    }

    public void setOrderItems(JSONArray orderItems) {
        this.orderItems = orderItems;
    }

    public void setParamPlancheFlux(String paramPlancheFlux) {
        this.paramPlancheFlux = paramPlancheFlux;
    }

    public void setPays(String pays) {
        this.pays = pays;
    }

    /**
     * photo, planche, plaquette and imageRecadree are separate Bitmap slots; replacing one does
     * not free or alter the old bitmap, which stays alive while other references to it exist.
     */
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setPhotoBoardDescription(String photoBoardDescription) {
        this.photoBoardDescription = photoBoardDescription;
    }

    public void setPhotoBoards(JSONArray photoBoards) {
        this.photoBoards = photoBoards;
    }

    public void setPhotoDescription(String photoDescription) {
        this.photoDescription = photoDescription;
    }

    public void setPhotoUidBoardResizeId(String photoUidBoardResizeId) {
        this.photoUidBoardResizeId = photoUidBoardResizeId;
    }

    public void setPhotoUidIA(String photoUidIA) {
        this.photoUidIA = photoUidIA;
    }

    public void setPlanche(Bitmap planche) {
        this.planche = planche;
    }

    public void setPlaquette(Bitmap plaquette) {
        this.plaquette = plaquette;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public void setPriceId(int priceId) {
        this.priceId = priceId;
    }

    public void setPriceIdMain(int priceIdMain) {
        this.priceIdMain = priceIdMain;
    }

    /**
     * Stored as given, with no check against priceValue or isFree.
     */
    public void setPricePromo(double pricePromo) {
        this.pricePromo = pricePromo;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRejectReasons(JSONArray rejectReasons) {
        this.rejectReasons = rejectReasons;
    }

    /**
     * Stores the File reference only; the file is not read, checked for existence or deleted here.
     */
    public void setSignature(File signature) {
        this.signature = signature;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setType(SIType type) {
        this.type = type;
    }

    public void setTypeCommmande(int typeCommmande) {
        this.typeCommmande = typeCommmande;
    }

    public void setUidPhoto(String uidPhoto) {
        this.uidPhoto = uidPhoto;
    }

    public void setUidPhoto2(String uidPhoto2) {
        this.uidPhoto2 = uidPhoto2;
    }

    public void setUidPhotoDigital(String uidPhotoDigital) {
        this.uidPhotoDigital = uidPhotoDigital;
    }

    public void setUidPhotoIABoard(String uidPhotoIABoard) {
        this.uidPhotoIABoard = uidPhotoIABoard;
    }

    public void setUidSignature(String uidSignature) {
        this.uidSignature = uidSignature;
    }

    /**
     * Any int is accepted without clamping, negatives included, so callers must bound it
     * themselves; messageProgress is set separately.
     */
    public void setValueProgress(int valueProgress) {
        this.valueProgress = valueProgress;
    }

    public void setVille(String ville) {
        this.ville = ville;
    }
}
