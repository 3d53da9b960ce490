/*
 * Converts between world x/z and GUI pixels for one frame of the full-screen map; the forward
 * calls place geometry, and the inverse calls recover world points for the visible area and the
 * mouse.
 */
package com.lx862.mtrmap.integration.journeymap;

/**
 * Maps world x/z to GUI pixels of JourneyMap's full screen: screen = centre + (world − map centre) × scale.
 */
final class JourneyMapScreenProjection {
	record WorldBounds(double minX, double minZ, double maxX, double maxZ) {}

	private final double centerX;
	private final double centerZ;
	private final double pixelsPerBlock;
	private final double screenX;
	private final double screenY;

	JourneyMapScreenProjection(double centerX, double centerZ, double pixelsPerBlock, int width, int height) {
		this.centerX = centerX;
		this.centerZ = centerZ;
		this.pixelsPerBlock = pixelsPerBlock;
		screenX = width / 2D;
		screenY = height / 2D;
	}

	WorldBounds visibleWorldBounds(int width, int height, int margin) {
		// A zero, negative or non-finite scale would break the division in the inverse, so null
		// tells the caller to draw nothing.
		if (!Double.isFinite(pixelsPerBlock) || pixelsPerBlock <= 0) return null;
		// E.g. scale 2, width 200, centre x 100, margin 16: minX = 100 + (−16 − 100) / 2 = 42.
		return new WorldBounds(worldX(-margin), worldZ(-margin), worldX(width + margin), worldZ(height + margin));
	}

	double pixelsPerBlock() {
		return pixelsPerBlock;
	}

	double x(double worldX, double worldZ) {
		return screenX + (worldX - centerX) * pixelsPerBlock;
	}

	double y(double worldX, double worldZ) {
		return screenY + (worldZ - centerZ) * pixelsPerBlock;
	}

	double worldX(double x) {
		return centerX + (x - screenX) / pixelsPerBlock;
	}

	double worldZ(double y) {
		return centerZ + (y - screenY) / pixelsPerBlock;
	}
}
