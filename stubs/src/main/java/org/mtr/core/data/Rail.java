// Stand-in for MTR's Rail: a rail between two positions, each end leaving along its own compass angle.
package org.mtr.core.data;

import org.mtr.core.tool.Angle;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

public class Rail extends TwoPositionsBase {

    public enum Shape { QUADRATIC, TWO_RADII, CABLE }

    public final RailMath railMath;
    private final Angle angle1;
    private final Angle angle2;
    private final TransportMode transportMode;

    // angle1 points from position1 into the rail, angle2 from position2 into the rail.
    // Like MTR, the rail keeps its smaller position first, and its curve runs from there.
    public Rail(Position position1, Angle angle1, Position position2, Angle angle2, Shape shape, TransportMode transportMode) {
        super(min(position1, position2), position1.compareTo(position2) > 0 ? position1 : position2);
        final boolean swap = position1.compareTo(position2) > 0;
        this.angle1 = swap ? angle2 : angle1;
        this.angle2 = swap ? angle1 : angle2;
        this.transportMode = transportMode;
        railMath = new RailMath(getPosition1(), this.angle1, getPosition2(), this.angle2, shape, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private static Position min(Position a, Position b) {
        return a.compareTo(b) > 0 ? b : a;
    }

    public void writePositions(ObjectArraySet<Position> positions) {
        positions.add(getPosition1());
        positions.add(getPosition2());
    }

    public Angle getStartAngle(Position position) {
        if (getPosition1().equals(position)) {
            return angle1;
        }
        if (getPosition2().equals(position)) {
            return angle2;
        }
        throw new IllegalArgumentException("Position " + position + " is not an end of this rail");
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    // Tilt is not modelled here
    public int getTiltPoints() {
        return 0;
    }

    public double getTiltAngleDegrees1() {
        return 0;
    }

    public double getTiltAngleDistance1a() {
        return 0;
    }

    public double getTiltAngleDegrees1a() {
        return 0;
    }

    public double getTiltAngleDegrees1b() {
        return 0;
    }

    public double getTiltAngleDistance1b() {
        return 0;
    }

    public double getTiltAngleDegreesMiddle() {
        return 0;
    }

    public double getTiltAngleDistance2b() {
        return 0;
    }

    public double getTiltAngleDegrees2b() {
        return 0;
    }

    public double getTiltAngleDegrees2a() {
        return 0;
    }

    public double getTiltAngleDistance2a() {
        return 0;
    }

    public double getTiltAngleDegrees2() {
        return 0;
    }
}
