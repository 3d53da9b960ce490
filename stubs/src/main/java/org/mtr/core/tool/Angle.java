// Stand-in for MTR's Angle: the 16 compass directions a rail end can point in (north is -z, east is +x).
package org.mtr.core.tool;

public enum Angle {
    N, NNE, NE, ENE, E, ESE, SE, SSE, S, SSW, SW, WSW, W, WNW, NW, NNW;

    // Unit horizontal direction of this angle.
    public final double dx;
    public final double dz;

    Angle() {
        final double bearing = Math.toRadians(ordinal() * 22.5);
        dx = clean(Math.sin(bearing));
        dz = clean(-Math.cos(bearing));
    }

    // Makes the axis directions exact (sin(180°) is not quite 0 in floating point).
    private static double clean(double value) {
        return Math.abs(value) < 1E-12 ? 0 : value;
    }
}
