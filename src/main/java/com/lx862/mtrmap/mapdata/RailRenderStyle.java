package com.lx862.mtrmap.mapdata;

/**
 * Screen-space widths of the map strokes, converted to world widths at a map scale.
 */
public final class RailRenderStyle {
	/** Half width of a grey track strip without routes, in pixels. */
	public static final float TRACK_HALF_PIXELS = 1.5F;
	/** Grey margin left on each side of the route bands, in pixels. */
	public static final float SHOULDER_PIXELS = 0.75F;

	private RailRenderStyle() {}

	public static double worldHalfWidth(float pixels, double pixelsPerBlock) {
		return pixels / pixelsPerBlock;
	}

	/** Each further route widens the ribbon by three quarters of a single route. */
	public static double routeWidthMultiplier(int routes) {
		return 1 + 0.75 * Math.max(0, routes - 1);
	}

	public static double shoulder(double pixelsPerBlock) {
		return worldHalfWidth(SHOULDER_PIXELS, pixelsPerBlock);
	}

	/** Half width of the grey backing under a track carrying route bands of the given half width. */
	public static double backingWidth(double routeHalfWidth, double pixelsPerBlock, boolean showTracks) {
		if (!showTracks) return routeHalfWidth;
		return Math.max(worldHalfWidth(TRACK_HALF_PIXELS, pixelsPerBlock), routeHalfWidth + shoulder(pixelsPerBlock));
	}
}
