/*
 * Immutable snapshot of one train car: four world-space corners plus the route data shown in
 * tooltips. Helpers give its centre, a validity check and an overlap test against a view
 * rectangle.
 */
package com.lx862.mtrmap.mapdata;

import java.util.List;

public record MapCar(long vehicleId, int index, int count, boolean leading, String modelId, String routeName,
					 String destination, int color,
					 MapVertex frontRight, MapVertex backRight, MapVertex backLeft,
					 MapVertex frontLeft, boolean reversed) {

	public MapCar(long vehicleId, int index, int count, boolean leading, String modelId, String routeName,
			String destination, int color,
			MapVertex frontRight, MapVertex backRight, MapVertex backLeft,
			MapVertex frontLeft) {
		// reversed defaults to false.
		this(vehicleId, index, count, leading, modelId, routeName, destination, color, frontRight, backRight, backLeft, frontLeft, false);
	}

	public List<MapVertex> corners() {
		return List.of(frontRight, backRight, backLeft, frontLeft);
	}

	public MapVertex center() {
		// Takes the midpoint of the front-right to back-left diagonal, which is the rectangle's
		// centre.
		return frontRight.lerp(backLeft, 0.5);
	}

	public boolean valid() {
		// Rejects any non-finite corner, and any car whose length edge or width edge is no longer
		// than 1e-6.
		return frontRight.finite() && backRight.finite() && backLeft.finite() && frontLeft.finite() && frontRight.distanceTo(backRight) > 0.000001 && frontRight.distanceTo(frontLeft) > 0.000001;
	}

	public boolean intersects(double minX, double minZ, double maxX, double maxZ) {
		// Tests the corners' axis-aligned box, and touching edges count as overlap. A car spanning
		// x 10..14 meets a view with minX 14.
		final double left = Math.min(Math.min(frontRight.x(), backRight.x()), Math.min(backLeft.x(), frontLeft.x()));
		final double right = Math.max(Math.max(frontRight.x(), backRight.x()), Math.max(backLeft.x(), frontLeft.x()));
		final double top = Math.min(Math.min(frontRight.z(), backRight.z()), Math.min(backLeft.z(), frontLeft.z()));
		final double bottom = Math.max(Math.max(frontRight.z(), backRight.z()), Math.max(backLeft.z(), frontLeft.z()));
		return right >= minX && left <= maxX && bottom >= minZ && top <= maxZ;
	}
}
