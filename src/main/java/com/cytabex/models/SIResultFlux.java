/*
 * Mutable result holder: a caller fills whichever fields apply and reads them back through the
 * getters. Nothing is computed here, and unset fields keep the Java defaults (false, 0, 0.0,
 * null).
 */
package com.cytabex.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

public class SIResultFlux {

    private boolean error;
    /**
     * Kept apart from responseCode; the two are read and stored independently.
     */
    private int code;
    private int responseCode;
    /**
     * The payload can be kept either as an object here or as an array in dataArray; the holder
     * does not enforce which one.
     */
    private JSONObject data;
    private JSONArray dataArray;
    /**
     * The holder only keeps the reference and never reads or closes the stream, so whoever takes
     * it must close it.
     */
    private InputStream inputStream;
    private double waitingTimeInSecond;
    private String photouid;
    /**
     * The raw anomalies string and its translated form are stored side by side, without any link
     * between them.
     */
    private String anomalies;
    private String anomaliesTranslated;
    private boolean resizing;

    public String getAnomalies() {
        return anomalies;
    }

    public String getAnomaliesTranslated() {
        return anomaliesTranslated;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONArray getDataArray() {
        return dataArray;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getPhotouid() {
        return photouid;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public double getWaitingTimeInSecond() {
        return waitingTimeInSecond;
    }

    public boolean isError() {
        return error;
    }

    public boolean isResizing() {
        return resizing;
    }

    public void setAnomalies(String anomalies) {
        this.anomalies = anomalies;
    }

    public void setAnomaliesTranslated(String anomaliesTranslated) {
        this.anomaliesTranslated = anomaliesTranslated;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setDataArray(JSONArray dataArray) {
        this.dataArray = dataArray;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setPhotouid(String photouid) {
        this.photouid = photouid;
    }

    public void setResizing(boolean resizing) {
        this.resizing = resizing;
    }

    public void setWaitingTimeInSecond(double waitingTimeInSecond) {
        this.waitingTimeInSecond = waitingTimeInSecond;
    }
}
