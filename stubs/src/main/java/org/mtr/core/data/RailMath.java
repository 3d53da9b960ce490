// Stand-in for MTR's RailMath: the curve of a rail, a cubic Bezier leaving each end along its angle, measured by arc length.
package org.mtr.core.data;

import org.mtr.core.tool.Angle;
import org.mtr.core.tool.Vector;

public class RailMath {

    @FunctionalInterface
    public interface RenderRail {
        void renderRail(double x1, double z1, double x2, double z2, double x3, double z3, double x4, double z4, double y1, double y2);
    }

    public final long minX;
    public final long minZ;
    public final long maxX;
    public final long maxZ;
    private final Rail.Shape shape;
    private final double verticalRadius;
    // Horizontal control points of the Bezier: end 1, pushed end 1, pushed end 2, end 2.
    private final double x0, z0, x1, z1, x2, z2, x3, z3;
    private final double y0, y3;
    // The sampled polyline (t-uniform) and the arc length up to each sample.
    private final Vector[] points;
    private final double[] distances;
    private final double length;

    // Tilt and vertical radius are kept as given but do not change the curve here.
    public RailMath(Position position1, Angle angle1, Position position2, Angle angle2, Rail.Shape shape, double verticalRadius, int tiltPoints, double t0, double t1, double t2, double t3, double t4, double t5, double t6, double t7, double t8, double t9, double t10) {
        // The shape is kept but never bends the curve, which is always this Bezier, unlike MTR,
        // where the shape selects how the curve is built.
        this.shape = shape;
        this.verticalRadius = verticalRadius;
        x0 = position1.getX();
        z0 = position1.getZ();
        x3 = position2.getX();
        z3 = position2.getZ();
        y0 = position1.getY();
        y3 = position2.getY();
        final double push = Math.hypot(x3 - x0, z3 - z0) / 3;
        x1 = x0 + angle1.dx * push;
        z1 = z0 + angle1.dz * push;
        x2 = x3 + angle2.dx * push;
        z2 = z3 + angle2.dz * push;

        // An even number of segments, about one per block, at least 64.
        final int segments = 2 * (int) Math.min(2048, Math.max(32, Math.ceil(push * 3 / 2)));
        points = new Vector[segments + 1];
        for (int i = 0; i <= segments; i++) {
            points[i] = evaluate((double) i / segments, (double) (segments - i) / segments);
        }

        final double[] segmentLengths = new double[segments];
        for (int i = 0; i < segments; i++) {
            segmentLengths[i] = points[i].distanceTo(points[i + 1]);
        }
        distances = new double[segments + 1];
        for (int i = 0; i < segments; i++) {
            distances[i + 1] = distances[i] + segmentLengths[i];
        }
        // Summed in pairs from both ends, so the reversed curve gets exactly the same length.
        double total = 0;
        for (int i = 0; i < segments / 2; i++) {
            total += segmentLengths[i] + segmentLengths[segments - 1 - i];
        }
        length = total;

        double lowX = Double.POSITIVE_INFINITY, lowZ = Double.POSITIVE_INFINITY;
        double highX = Double.NEGATIVE_INFINITY, highZ = Double.NEGATIVE_INFINITY;
        for (final Vector point : points) {
            lowX = Math.min(lowX, point.x());
            lowZ = Math.min(lowZ, point.z());
            highX = Math.max(highX, point.x());
            highZ = Math.max(highZ, point.z());
        }
        minX = (long) Math.floor(lowX);
        minZ = (long) Math.floor(lowZ);
        maxX = (long) Math.ceil(highX);
        maxZ = (long) Math.ceil(highZ);
    }

    public double getLength() {
        return length;
    }

    public Rail.Shape getShape() {
        return shape;
    }

    public double getVerticalRadius() {
        return verticalRadius;
    }

    // The point at this arc length from position1 (or from position2 when reverse), on the sampled polyline.
    public Vector getPosition(double distance, boolean reverse) {
        final double clamped = Math.max(0, Math.min(length, distance));
        final double fromStart = reverse ? length - clamped : clamped;
        final int index = segmentAt(fromStart);
        final double segmentLength = distances[index + 1] - distances[index];
        final double ratio = segmentLength > 0 ? Math.max(0, Math.min(1, (fromStart - distances[index]) / segmentLength)) : 0;
        final Vector a = points[index];
        final Vector b = points[index + 1];
        return new Vector(a.x() + (b.x() - a.x()) * ratio, a.y() + (b.y() - a.y()) * ratio, a.z() + (b.z() - a.z()) * ratio);
    }

    // Walks the curve in equal steps no longer than interval and hands each step's quad to the renderer,
    // its sides offsetRadius1 and offsetRadius2 to the right of the step.
    public void render(RenderRail renderer, double interval, float offsetRadius1, float offsetRadius2) {
        final int steps = (int) Math.min(4096, Math.max(1, Math.ceil(length / interval)));
        for (int i = 0; i < steps; i++) {
            final Vector start = getPosition(length * i / steps, false);
            final Vector end = getPosition(length * (i + 1) / steps, false);
            final double chord = Math.hypot(end.x() - start.x(), end.z() - start.z());
            final double sideX = chord > 0 ? (start.z() - end.z()) / chord : 0;
            final double sideZ = chord > 0 ? (end.x() - start.x()) / chord : 0;
            renderer.renderRail(start.x() + sideX * offsetRadius1, start.z() + sideZ * offsetRadius1,
                    start.x() + sideX * offsetRadius2, start.z() + sideZ * offsetRadius2,
                    end.x() + sideX * offsetRadius2, end.z() + sideZ * offsetRadius2,
                    end.x() + sideX * offsetRadius1, end.z() + sideZ * offsetRadius1, start.y(), end.y());
        }
    }

    // Bezier point for parameter t (u = 1 - t), written so that swapping the two ends gives bit-identical points.
    private Vector evaluate(double t, double u) {
        final double b0 = u * u * u;
        final double b1 = 3 * (u * u) * t;
        final double b2 = 3 * (t * t) * u;
        final double b3 = t * t * t;
        final double x = (b0 * x0 + b3 * x3) + (b1 * x1 + b2 * x2);
        final double z = (b0 * z0 + b3 * z3) + (b1 * z1 + b2 * z2);
        return new Vector(x, u * y0 + t * y3, z);
    }

    // Index of the polyline segment containing this arc length from position1.
    private int segmentAt(double distance) {
        int low = 0;
        int high = distances.length - 2;
        while (low < high) {
            final int middle = (low + high + 1) >>> 1;
            if (distances[middle] <= distance) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }
}
