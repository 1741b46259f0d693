/*
 * Holds one snapshot's data: image bytes, plus coordinates, serial number and screen size marked
 * @Expose for Gson. Only the image has a getter; the other fields are only set here and read
 * through serialization.
 */
package com.tormetia.follow.me.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * One Follow Me snapshot: the screen image, sent as its own part, and the touched points.
 */
public class SnapShot {
    private byte[] image;
    @Expose
    private ArrayList<Coordinate> coordinates;
    @Expose
    private int serialNum;
    @Expose
    private Coordinate screenSize;

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setCoordinates(ArrayList<Coordinate> coordinates) {
        this.coordinates = coordinates;
    }

    public void setSerialNum(int serialNum) {
        this.serialNum = serialNum;
    }

    public void setScreenSize(Coordinate screenSize) {
        this.screenSize = screenSize;
    }
}
