/*
 * A track polyline in the x/z plane, each point optionally carrying a height, together with its
 * cumulative distances, miter-scaled side normals and bounding box. With raw points only,
 * distances and normals come from the segment geometry. With a rail curve, distances are given or
 * spread evenly over the curve length, and normals come from the curve. forScale resamples curve
 * tracks for a zoom level, and intersects culls invalid tracks.
 */
package com.lx862.mtrmap.mapdata;

import java.util.List;

public class MapTrack {
	public final String id;
	public final List<double[]> points;
	public final double minX;
	public final double minZ;
	public final double maxX;
	public final double maxZ;
	/**
	 * True only when every point is finite and there are at least two. Otherwise the arrays stay
	 * zero-filled and the track never intersects a view.
	 */
	private final boolean validGeometry;
	public final double[] distances;
	public final double[] normalX;
	public final double[] normalZ;
	public final NativeRailCurve curve;

	public MapTrack(String id, List<double[]> points) {
		this(id, points, null, null);
	}

	public MapTrack(String id, List<double[]> points, NativeRailCurve curve) {
		this(id, points, curve, null);
	}

	MapTrack(String id, List<double[]> points, NativeRailCurve curve, double[] nativeDistances) {
		this.id = id == null ? "" : id;
		this.points = points;
		this.curve = curve;
		double localMinX = Double.POSITIVE_INFINITY;
		double localMinZ = Double.POSITIVE_INFINITY;
		double localMaxX = Double.NEGATIVE_INFINITY;
		double localMaxZ = Double.NEGATIVE_INFINITY;
		boolean finite = true;
		for(double[] point : points) {
			// A point is [x, z, optional height]. A NaN height is allowed, but an infinite one is
			// not. The loop stops at the first bad point.
			if(point == null || point.length < 2 || !Double.isFinite(point[0]) || !Double.isFinite(point[1]) || point.length >= 3 && Double.isInfinite(point[2])) {
				finite = false;
				break;
			}
			localMinX = Math.min(localMinX, point[0]);
			localMinZ = Math.min(localMinZ, point[1]);
			localMaxX = Math.max(localMaxX, point[0]);
			localMaxZ = Math.max(localMaxZ, point[1]);
		}
		// The box also covers the curve's own bounds, which can reach past the sampled points.
		this.minX = curve == null ? localMinX : Math.min(localMinX, curve.minX());
		this.minZ = curve == null ? localMinZ : Math.min(localMinZ, curve.minZ());
		this.maxX = curve == null ? localMaxX : Math.max(localMaxX, curve.maxX());
		this.maxZ = curve == null ? localMaxZ : Math.max(localMaxZ, curve.maxZ());
		this.validGeometry = finite && points.size() >= 2;
		distances = new double[points.size()];
		normalX = new double[points.size()];
		normalZ = new double[points.size()];
		if(!validGeometry) {
			return;
		}
		if(curve != null) {
			for(int i = 0; i < points.size(); i++) {
				// Without given distances, points are assumed evenly spaced: 5 points on a
				// 20-block curve sit at 0, 5, 10, 15 and 20.
				distances[i] = nativeDistances == null ? curve.length() * i / (points.size() - 1) : nativeDistances[i];
				final double[] normal = curve.normal(distances[i]);
				normalX[i] = normal[0];
				normalZ[i] = normal[1];
			}
			return;
		}

		for(int i = 1; i < points.size(); i++) {
			// Cumulative straight-line length: points (0,0), (3,4), (3,10) give 0, 5, 11.
			distances[i] = distances[i - 1] + Math.hypot(points.get(i)[0] - points.get(i - 1)[0], points.get(i)[1] - points.get(i - 1)[1]);
		}

		for(int i = 0; i < points.size(); i++) {
			final double[] before = points.get(Math.max(0, i - 1));
			final double[] current = points.get(i);
			final double[] after = points.get(Math.min(points.size() - 1, i + 1));
			final double beforeLength = Math.hypot(current[0] - before[0], current[1] - before[1]);
			final double afterLength = Math.hypot(after[0] - current[0], after[1] - current[1]);
			// A segment's normal is its direction turned a quarter turn, (dx,dz) to (-dz,dx)/len.
			// Zero-length segments give a zero normal, which is how the ends fall back to a single
			// segment.
			final double beforeNormalX = beforeLength > 1.0E-8 ? -(current[1] - before[1]) / beforeLength : 0;
			final double beforeNormalZ = beforeLength > 1.0E-8 ? (current[0] - before[0]) / beforeLength : 0;
			final double afterNormalX = afterLength > 1.0E-8 ? -(after[1] - current[1]) / afterLength : 0;
			final double afterNormalZ = afterLength > 1.0E-8 ? (after[0] - current[0]) / afterLength : 0;
			double nx = beforeNormalX + afterNormalX;
			double nz = beforeNormalZ + afterNormalZ;
			final double length = Math.hypot(nx, nz);
			if(length > 1.0E-8) {
				// Miter scaling so an offset along the normal stays one unit from both segments. A
				// right-angle turn sums to length √2 with dot ≈ 0.707, so the factor is 1 and the
				// normal's length is √2. The dot is clamped to at least 0.5, capping the stretch
				// at 2.
				final double dot = (nx * (afterLength > 1.0E-8 ? afterNormalX : beforeNormalX) + nz * (afterLength > 1.0E-8 ? afterNormalZ : beforeNormalZ)) / length;
				final double factor = Math.min(2, 1 / Math.max(0.5, dot)) / length;
				normalX[i] = nx * factor;
				normalZ[i] = nz * factor;
			} else {
				// A full reversal cancels the sum, so the outgoing segment's normal is used.
				normalX[i] = afterNormalX;
				normalZ[i] = afterNormalZ;
			}
		}
	}

	public MapTrack forScale(double scale) {
		// Tracks without a curve are returned as they are, while curve tracks are resampled by the
		// curve for the given scale.
		return curve == null ? this : curve.tessellate(id, scale);
	}

	public double height(int index) {
		final double[] point = points.get(index);
		// NaN means the point carries no height.
		return point.length >= 3 ? point[2] : Double.NaN;
	}

	public double length() {
		// This is the total length, and 0 for a track with no points.
		return distances.length == 0 ? 0 : distances[distances.length - 1];
	}

	public boolean intersects(double viewMinX, double viewMinZ, double viewMaxX, double viewMaxZ) {
		return validGeometry && maxX >= viewMinX && minX <= viewMaxX && maxZ >= viewMinZ && minZ <= viewMaxZ;
	}
}
