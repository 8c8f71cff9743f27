/*
 * Holds an x,y pair of doubles stamped once, at construction, with
 * ByteFormatter.currentTimeMillis(); getX and getY return the values as text.
 */
package com.calbelix.model;

import com.calbelix.apn.ByteFormatter;

public class TimedCoordinate {

    public double x;
    public double y;

    public long timestamp;

    public TimedCoordinate(double x, double y) {
        this.x = x;
        this.y = y;

        timestamp = ByteFormatter.currentTimeMillis();

    }

    public String getX() {
        return String.valueOf(x);
    }

    public String getY() {
        return String.valueOf(y);
    }

    public long getTimestamp() {
        return timestamp;
    }

}
