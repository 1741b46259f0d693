/*
 * Stores x and y as boxed Floats, both marked @Expose so that Gson writes them when exposure is
 * required.
 */
package com.tormetia.follow.me.models;

import com.google.gson.annotations.Expose;

/**
 * A point on the screen: a touch, or the screen size.
 */
public class Coordinate {
    @Expose
    private Float x;
    @Expose
    private Float y;

    public Coordinate(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
