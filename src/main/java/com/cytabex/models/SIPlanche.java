/*
 * Mutable holder pairing a Bitmap image with a parameter string, a quantity and a selection flag.
 * Until set, the fields stay null, 0 and false.
 */
package com.cytabex.models;

import android.graphics.Bitmap;

public class SIPlanche {

    private Bitmap image;
    private String paramFlux;
    /**
     * Accepts any int, including zero or negative values; nothing here checks a range.
     */
    private int quantity;
    private boolean selected;

    public Bitmap getImage() {
        return image;
    }

    public String getParamFlux() {
        return paramFlux;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setParamFlux(String paramFlux) {
        this.paramFlux = paramFlux;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
