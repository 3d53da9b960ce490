/*
 * Immutable 3D point; lerp blends toward another point (t 0 gives this one, 1 the other) and
 * distanceTo is the straight-line length.
 */
package com.lx862.mtrmap.mapdata;

public record MapVertex(double x, double y, double z) {
	public MapVertex lerp(MapVertex other, double t) {
		return new MapVertex(x + (other.x - x) * t, y + (other.y - y) * t, z + (other.z - z) * t);
	}

	public boolean finite() {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
	}

	public double distanceTo(MapVertex other) {
		final double dx = other.x - x, dy = other.y - y, dz = other.z - z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
