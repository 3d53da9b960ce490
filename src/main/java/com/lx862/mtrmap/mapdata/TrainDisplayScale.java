/*
 * Sorts a car by drawn size (length times map scale): under 13.4 is a marker, and 26 or more is
 * detailed.
 */
package com.lx862.mtrmap.mapdata;

public final class TrainDisplayScale {

    private TrainDisplayScale() {
    }

    public static boolean marker(double carLength, double mapScale) {
        return carLength * mapScale < 13.4;
    }

    public static boolean detailed(double carLength, double mapScale) {
        return carLength * mapScale >= 26;
    }
}
