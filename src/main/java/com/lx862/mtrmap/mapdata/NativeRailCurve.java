/*
 * Holds one rail segment between two block positions and samples its centre line by distance for
 * drawing on a flat map. Curves come either from a live rail, whose endpoints are put in a fixed
 * order and whose existing geometry object is reused, or from a binary record, whose geometry is
 * rebuilt from the stored values. Sampling goes through length() and position(). tessellate()
 * turns the curve into a polyline whose points lie within a pixel-based tolerance of the curve.
 * write() and read() must keep the same field order.
 */
package com.lx862.mtrmap.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mtr.core.data.Position;
import org.mtr.core.data.Rail;
import org.mtr.core.data.RailMath;
import org.mtr.core.tool.Angle;
import org.mtr.core.tool.Vector;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

/**
 * The two constants bound tessellation: PIXEL_ERROR is the allowed deviation in pixels, and
 * MAX_SEGMENTS caps the number of points in one polyline.
 */
public final class NativeRailCurve {
    public static final double PIXEL_ERROR = 0.08;
    public static final int MAX_SEGMENTS = 8192;
    private final Position start, end;
    private final Angle angle1, angle2;
    private final Rail.Shape shape;
    private final double verticalRadius;
    private final int tiltPoints;
    private final double[] tilt;
    private final RailMath math;
    private final long[] bounds;
    /**
     * Both factories use this constructor. It rejects non-finite input and a non-positive or
     * non-finite length. The tilt and bounds arrays are cloned, so the caller's arrays are not
     * held. When no geometry is provided, tilt must have at least 11 entries and bounds must hold
     * minX, minZ, maxX, maxZ.
     */
    private NativeRailCurve(Position start, Angle startAngle, Position end, Angle endAngle, Rail.Shape shape, double radius, int tiltPoints, double[] tilt, long[] bounds, RailMath provided) {
        if (!Double.isFinite(radius)) throw new IllegalArgumentException("Invalid vertical radius");
        if (tiltPoints < 0 || tiltPoints > 7) throw new IllegalArgumentException("Invalid tilt point count");
        for (double value : tilt) if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid rail tilt");
        this.start = start; this.end = end; this.angle1 = startAngle; this.angle2 = endAngle; this.shape = shape;
        this.verticalRadius = radius; this.tiltPoints = tiltPoints; this.tilt = tilt.clone(); this.bounds = bounds.clone();
        if (bounds[0] > bounds[2] || bounds[1] > bounds[3]) throw new IllegalArgumentException("Invalid curve bounds");
        this.math = provided != null ? provided : new MapRailMath(start, startAngle, end, endAngle, shape, radius, tiltPoints, tilt[0], tilt[1], tilt[2], tilt[3], tilt[4], tilt[5], tilt[6], tilt[7], tilt[8], tilt[9], tilt[10]);
        if (!(math.getLength() > 0) || !Double.isFinite(math.getLength())) throw new IllegalArgumentException("Invalid native rail length");
    }
    /**
     * The endpoints are ordered by Position.compareTo, so the same rail gives the same start
     * whichever end it was read from. A rail whose two endpoints collapse to one set entry is
     * rejected.
     */
    public static NativeRailCurve from(Rail rail) {
        ObjectArraySet<Position> ends = new ObjectArraySet<>(); rail.writePositions(ends);
        if (ends.size() != 2) throw new IllegalArgumentException("Rail requires two endpoints");
        Position[] values = ends.toArray(new Position[0]); boolean reverse = values[0].compareTo(values[1]) > 0;
        Position start = values[reverse ? 1: 0], end = values[reverse ? 0: 1];
        double[] tilt = { rail.getTiltAngleDegrees1(), rail.getTiltAngleDistance1a(), rail.getTiltAngleDegrees1a(), rail.getTiltAngleDegrees1b(), rail.getTiltAngleDistance1b(),
            rail.getTiltAngleDegreesMiddle(), rail.getTiltAngleDistance2b(), rail.getTiltAngleDegrees2b(), rail.getTiltAngleDegrees2a(), rail.getTiltAngleDistance2a(), rail.getTiltAngleDegrees2() };
        // Reversing the 11 tilt values mirrors the profile onto the new start: 0 swaps with 10, 1
        // with 9, and so on, while the middle value at index 5 stays in place.
        if (reverse) for (int i = 0; i < tilt.length / 2; i++) { double a = tilt[i]; tilt[i] = tilt[tilt.length - 1 - i]; tilt[tilt.length - 1 - i] = a; }
        return new NativeRailCurve(start, rail.getStartAngle(start), end, rail.getStartAngle(end), rail.railMath.getShape(), rail.railMath.getVerticalRadius(), rail.getTiltPoints(), tilt,
            new long[] { rail.railMath.minX, rail.railMath.minZ, rail.railMath.maxX, rail.railMath.maxZ }, rail.railMath);
    }
    public double length() { return math.getLength(); } public Vector position(double d) { return math.getPosition(d, false); }
    public double minX(){return bounds[0];} public double minZ(){return bounds[1];} public double maxX(){return bounds[2];} public double maxZ(){return bounds[3];}
    /**
     * Estimates the unit perpendicular by a central difference. The step is length × 1e-6 clamped
     * to [1e-5, 0.001], so a 100-block rail uses 1e-4. The sample distances are clamped to [0,
     * length], so at either end the difference becomes one-sided. It returns (-dz, dx) normalised,
     * or {0, 0} when the two samples coincide.
     */
    public double[] normal(double distance) {
        double step = Math.max(1.0E-5, Math.min(.001, length() * 1.0E-6));
        Vector behind = position(Math.max(0, distance - step)), ahead = position(Math.min(length(), distance + step));
        double dx = ahead.x() - behind.x(), dz = ahead.z() - behind.z(), valueLength = Math.hypot(dx, dz);
        return valueLength > 1.0E-10 ? new double[] { -dz / valueLength, dx / valueLength } : new double[] { 0, 0 };
    }
    /**
     * The tolerance is PIXEL_ERROR / scale in blocks, so at 4 pixels per block points may stray
     * 0.02 blocks from the curve. The start point is added here because split() appends only the
     * end of each accepted interval, which keeps points and distances in order from 0 to length.
     */
    public MapTrack tessellate(String id, double scale) {
        if (!Double.isFinite(scale) || scale <= 0) throw new IllegalArgumentException("Invalid curve scale");
        List<double[]> points = new ArrayList<>(); List<Double> distances = new ArrayList<>();
        Vector start = position(0), end = position(length());
        points.add(point(start)); distances.add(0.0);
        split(0, start, position(length()/2), length(), end, PIXEL_ERROR / scale, 0, points, distances);
        double[] values = new double[distances.size()]; for (int i=0;i<values.length;i++) values[i] = distances.get(i);
        return new MapTrack(id, points, this, values);
    }
    /**
     * Each call is given the midpoint of its interval, so it evaluates only the two quarter
     * points, and it passes those and the midpoint down to the two halves. The recursion is
     * depth-first, so intervals are appended left to right.
     */
    private void split(double d0, Vector p0, Vector mid, double d1, Vector p1, double tolerance, int depth, List<double[]> out, List<Double> distances) {
        double dm = (d0+d1)/2, q1d = (d0+dm)/2, q3d = (dm+d1)/2; Vector q1 = position(q1d), q3 = position(q3d);
        double error = Math.max(deviation(mid, p0, p1), Math.max(deviation(q1, p0, p1), deviation(q3, p0, p1)));
        // An interval stops when its three samples lie within tolerance of the chord, at depth 20,
        // or once the budget is nearly spent. After the budget is reached, each right half still
        // waiting on the stack adds one point, at most one per level. The 20-point margin
        // therefore keeps the total at or below MAX_SEGMENTS.
        if (error <= tolerance || depth >= 20 || out.size() >= MAX_SEGMENTS - 20) { out.add(point(p1)); distances.add(d1); return; }
        split(d0,p0,q1,dm,mid,tolerance,depth+1,out,distances); split(dm,mid,q3,d1,p1,tolerance,depth+1,out,distances);
    }
    /**
     * Returns the distance from p to segment ab in the x/z plane. The projection is clamped to the
     * segment, and a zero-length segment measures to a.
     */
    private static double deviation(Vector p, Vector a, Vector b) {
        double dx=b.x()-a.x(), dz=b.z()-a.z(), length=dx*dx+dz*dz;
        double projected = length > 0 ? Math.max(0, Math.min(1, ((p.x()-a.x())*dx+(p.z()-a.z())*dz)/length)) : 0;
        return Math.hypot(p.x()-a.x()-projected*dx, p.z()-a.z()-projected*dz);
    }
    /**
     * Points are stored as x, z, y: the plan coordinates first, then the height.
     */
    private static double[] point(Vector p) { return new double[] { p.x(), p.z(), p.y() }; }

    /**
     * Writes the record in this order: start and end as three longs each, three enum ordinals as
     * single bytes, the radius, the tilt point count, every tilt value, and then the four bounds.
     */
    public void write(DataOutputStream out) throws IOException {
        for (Position p : new Position[] { start,end }) {
            out.writeLong(p.getX());
            out.writeLong(p.getY());
            out.writeLong(p.getZ());
        }
        out.writeByte(angle1.ordinal()); out.writeByte(angle2.ordinal()); out.writeByte(shape.ordinal());
        out.writeDouble(verticalRadius); out.writeInt(tiltPoints); for (double v : tilt) out.writeDouble(v); for (long v : bounds) out.writeLong(v);
    }
    /**
     * Reads the record in the same order as write(). The unsigned enum bytes are range-checked
     * before lookup. Geometry is rebuilt with null provided math, but the stored bounds are used
     * as read. Any validation failure in the constructor is rethrown as an IOException.
     */
    public static NativeRailCurve read(DataInputStream in) throws IOException {
        Position start = new Position(in.readLong(), in.readLong(), in.readLong());
        Position end = new Position(in.readLong(), in.readLong(), in.readLong());
        int first = in.readUnsignedByte(), second = in.readUnsignedByte(), shape = in.readUnsignedByte();
        if (first >= Angle.values().length || second >= Angle.values().length || shape >= Rail.Shape.values().length) throw new IOException("Invalid native rail enum");
        double radius = in.readDouble(); int points = in.readInt(); double[] tilt = new double[11]; for (int i=0;i<tilt.length;i++) tilt[i]=in.readDouble();
        long[] bounds = new long[4]; for (int i=0;i<bounds.length;i++) bounds[i]=in.readLong();
        try { return new NativeRailCurve(start, Angle.values()[first], end, Angle.values()[second], Rail.Shape.values()[shape], radius, points, tilt, bounds, null); }
        catch (RuntimeException error) { throw new IOException("Invalid native rail geometry", error); }
    }

    // Caps the render sampling so a curve is never split into more than 256 intervals.
    private static final class MapRailMath extends RailMath {
        MapRailMath(Position first, Angle firstAngle, Position second, Angle secondAngle, Rail.Shape shape, double radius, int tiltPoints,
            double t0, double t1, double t2, double t3, double t4, double t5, double t6, double t7, double t8, double t9, double t10) {
            super(first, firstAngle, second, secondAngle, shape, radius, tiltPoints, t0, t1, t2, t3, t4, t5, t6, t7, t8, t9, t10);
        }
        /**
         * For example, on a 512-block curve any requested interval below 2 blocks is raised to 2.
         */
        @Override public void render(RenderRail renderer, double interval, float v1, float v2) {
            super.render(renderer, Math.max(interval, getLength()/256), v1, v2);
        }
    }
}
