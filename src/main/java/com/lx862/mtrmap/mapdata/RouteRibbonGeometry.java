/*
 * Turns a track polyline into coloured ribbon quads in map coordinates and hands them to a
 * QuadSink. Each serving route gets one band, stacked across the track's width, and high-speed
 * bands also get white block stripes. Every public entry point funnels into drawInternal, which
 * skips tracks outside a padded view window, clips each segment with Liang-Barsky and splits the
 * width into bands in proportion to each style's width. section emits the quad for one sub-range
 * of a segment; it subdivides at a RouteRibbonProfile's taper cuts and asks edges for blended band
 * edges at both ends. drawStrip takes the same path with one grey entry and a fixed half width,
 * and adds feathered edges.
 */
package com.lx862.mtrmap.mapdata;

import java.util.List;

/**
 * Shared route/track ribbon geometry.
 */
public final class RouteRibbonGeometry {
	private RouteRibbonGeometry() {}

	/** Receives ribbon geometry already expressed in Minecraft map coordinates. */
	@FunctionalInterface
	public interface QuadSink {
		/**
		 * section passes the corners as the right edge at the segment start, the right edge at its
		 * end, then the left edge at the end and at the start, so they run around the quad.
		 */
		void quad(double ax, double az, double bx, double bz,
				  double cx, double cz, double dx, double dz, int rgb, int alpha);

		/**
		 * Feathered edge quads from fixed-width strips arrive here; a sink that does not override
		 * this drops them, because the default body is empty.
		 */
		default void feather(double ax, double az, double bx, double bz,
							 double cx, double cz, double dx, double dz, int rgb, int alpha) {}
	}

	/** World-space thickness of an aggregate ribbon for this route set. */
	public static double halfWidth(List<TrackRoutePalette.Entry> palette, double pixelsPerBlock) {
		// An empty palette gives zero, which also keeps the average below from dividing by zero.
		if (palette.isEmpty()) return 0;
		double widthUnits = 0;
		// The result follows the mean style width, not the sum: NORMAL plus LIGHT_RAIL gives 1.7 /
		// 2 * 1.25 = 1.0625 before the route-count multiplier, then it is converted to world units
		// for the zoom.
		for (TrackRoutePalette.Entry entry : palette) widthUnits += entry.style().width;
		return RailRenderStyle.worldHalfWidth((float) (1.25f
						* RailRenderStyle.routeWidthMultiplier(palette.size())
						* widthUnits / palette.size()),
				pixelsPerBlock);
	}

	public static void draw(MapTrack track,
							List<TrackRoutePalette.Entry> palette,
							TrackPatternLayout.Placement placement,
							double pixelsPerBlock,
							double bminX, double bminZ, double bmaxX, double bmaxZ,
							QuadSink sink) {
		// Base fills and stripes share one sink here, and no profile is used.
		drawLayered(track, palette, placement, pixelsPerBlock,
				bminX, bminZ, bmaxX, bmaxZ, sink, sink);
	}

	/**
	 * Route fills go to {@code baseSink} and high-speed stripes to {@code detailSink}, so a caller
	 * can draw the base layer of all tracks before any details.
	 */
	public static void drawLayered(MapTrack track,
			List<TrackRoutePalette.Entry> palette,
			TrackPatternLayout.Placement placement,
			double pixelsPerBlock,
			double bminX, double bminZ, double bmaxX, double bmaxZ,
			QuadSink baseSink,
			QuadSink detailSink) {
		// With no profile, bands keep their local edges along the whole track and nothing tapers
		// at the joins.
		drawLayered(track, palette, placement, null,
				pixelsPerBlock, bminX, bminZ, bmaxX, bmaxZ, baseSink, detailSink);
	}

	public static void drawLayered(MapTrack track,
			List<TrackRoutePalette.Entry> palette,
			TrackPatternLayout.Placement placement,
			RouteRibbonProfile profile,
			double pixelsPerBlock,
			double bminX, double bminZ, double bmaxX, double bmaxZ,
			QuadSink baseSink,
			QuadSink detailSink) {
		// NaN as the flattened width selects route-coloured mode, where the width comes from
		// halfWidth of the palette.
		drawInternal(track, palette, placement, profile, pixelsPerBlock,
				bminX, bminZ, bmaxX, bmaxZ, baseSink, detailSink, Double.NaN);
	}

	/**
	 * Draws a single grey strip of the given world-space {@code halfWidth}, with feathered edges on
	 * both sides, instead of the route-coloured bands.
	 */
	public static void drawStrip(MapTrack track,
			double halfWidth,
			double pixelsPerBlock,
			double bminX, double bminZ, double bmaxX, double bmaxZ,
			QuadSink sink) {
		drawStrip(track, TrackPatternLayout.Placement.DEFAULT,
				halfWidth, pixelsPerBlock, bminX, bminZ, bmaxX, bmaxZ, sink);
	}

	public static void drawStrip(MapTrack track,
			TrackPatternLayout.Placement placement,
			double halfWidth,
			double pixelsPerBlock,
			double bminX, double bminZ, double bmaxX, double bmaxZ,
			QuadSink sink) {
		drawStrip(track, placement, null, halfWidth,
				pixelsPerBlock, bminX, bminZ, bmaxX, bmaxZ, sink);
	}

	public static void drawStrip(MapTrack track,
			TrackPatternLayout.Placement placement,
			RouteRibbonProfile profile,
			double halfWidth,
			double pixelsPerBlock,
			double bminX, double bminZ, double bmaxX, double bmaxZ,
			QuadSink sink) {
		// A one-entry NORMAL palette in 0x404040 makes the band loop draw a single band across the
		// full fixed width; the finite halfWidth also turns on full-band edges and feathering.
		drawInternal(track, List.of(new TrackRoutePalette.Entry("", "", 0x404040, RouteLineStyle.NORMAL)),
				placement, profile, pixelsPerBlock, bminX, bminZ, bmaxX, bmaxZ, sink, sink, halfWidth);
	}

	/**
	 * flattenedHalfWidth is NaN for route bands and finite for strips; that one value sets the
	 * width and also chooses full-band edges and feathering.
	 */
	private static void drawInternal(MapTrack track,
			List<TrackRoutePalette.Entry> palette,
			TrackPatternLayout.Placement placement,
			RouteRibbonProfile profile,
			double pixelsPerBlock,
			double bminX, double bminZ, double bmaxX, double bmaxZ,
			QuadSink baseSink,
			QuadSink detailSink,
			double flattenedHalfWidth) {
		// An empty palette or a zero, negative or non-finite scale draws nothing; such a scale
		// would also break the 1 / pixelsPerBlock terms below.
		if (palette.isEmpty() || !Double.isFinite(pixelsPerBlock) || pixelsPerBlock <= 0) return;
		double halfWidth = Double.isFinite(flattenedHalfWidth)
				? flattenedHalfWidth : halfWidth(palette, pixelsPerBlock);
		// A profile can widen the ribbon toward a join, so the culling margin covers the wider end
		// width plus one pixel, and padding doubles that.
		double widestRibbon = profile == null ? halfWidth
				: Math.max(halfWidth, Math.max(profile.start().width(), profile.end().width()) + 1 / pixelsPerBlock);
		double padding = widestRibbon * 2;
		if (!track.intersects(bminX - padding, bminZ - padding, bmaxX + padding, bmaxZ + padding)) return;

		double weightSum = 0;
		for (TrackRoutePalette.Entry entry : palette) weightSum += entry.style().width;
		// Turns style weight into world width. For example, halfWidth 1.7 with NORMAL and
		// LIGHT_RAIL gives 3.4 / 1.7 = 2, so the two bands are 2 and 1.4 wide.
		double metersPerWeight = halfWidth * 2 / weightSum;
		double[] clip = new double[2];
		// Reversed placements walk the points from last to first and negate the placement normals
		// for that walk.
		double normalSign = placement.reversed() ? -1 : 1;
		for (int i = 0; i + 1 < track.points.size(); i++) {
			int a = placement.reversed() ? track.points.size() - 1 - i : i;
			int b = placement.reversed() ? a - 1 : a + 1;
			double[] from = track.points.get(a);
			double[] to = track.points.get(b);
			// The absolute value is needed because distances fall along a reversed walk.
			double spanLength = Math.abs(track.distances[b] - track.distances[a]);
			// Zero-length segments are skipped because stripe positions are divided by spanLength
			// below. A false clip means the segment misses the padded window; otherwise clip holds
			// the visible fraction range.
			if (spanLength < 1e-8
					|| !clip(from, to, bminX - padding, bminZ - padding, bmaxX + padding, bmaxZ + padding, clip)) continue;
			// Distance walked up to point a, offset by the placement, so the stripe phase carries
			// on from one segment to the next.
			double elapsed = placement.distance()
					+ (placement.reversed() ? track.length() - track.distances[a] : track.distances[a]);
			double lateral = -halfWidth;
			for (int band = 0; band < palette.size(); band++) {
				TrackRoutePalette.Entry entry = palette.get(band);
				// The last band is pinned to halfWidth so rounding in the running sum leaves no
				// gap or overhang at the right edge.
				double right = band + 1 == palette.size()
						? halfWidth : lateral + metersPerWeight * entry.style().width;
				// Full-band edges are used only for fixed-width strips.
				section(track, placement, profile, entry.id(), Double.isFinite(flattenedHalfWidth),
						0, a, b, normalSign, lateral, right, clip[0], clip[1],
						entry.color(), 255, baseSink, 0, pixelsPerBlock);
				// A fixed-width strip also gets feathered edges on both sides.
				if (Double.isFinite(flattenedHalfWidth)) {
					for (int side : new int[] {-1, 1}) {
						section(track, placement, profile, entry.id(), true, 0, a, b,
								normalSign, lateral, right, clip[0], clip[1], entry.color(), 255,
								baseSink, side, pixelsPerBlock);
					}
				}
				double pixelWidth = (right - lateral) * pixelsPerBlock;
				// Stripes are drawn only when the band is at least 1.8 pixels wide and a block is
				// at least 3 pixels long.
				if (entry.style() == RouteLineStyle.HIGH_SPEED
						&& pixelWidth >= 1.8 && placement.blockLength() * pixelsPerBlock >= 3) {
					// The stripe is the band narrowed on each side by this inset: the larger of
					// 0.65 pixels and 20% of the band width, which section limits to half the
					// band.
					double stripWidth = Math.max(0.65 / pixelsPerBlock, (right - lateral) * 0.2);
					double blockLength = placement.blockLength();
					double pitch = blockLength * 2;
					double start = elapsed + clip[0] * spanLength;
					double end = elapsed + clip[1] * spanLength;
					// Stripes fill the second half of each two-block pitch. With blockLength 4,
					// start 10 and end 30, the first blockStart is floor(10/8)*8+4 = 12, giving
					// pieces 12-16, 20-24 and 28-30.
					for (double blockStart = Math.floor(start / pitch) * pitch + blockLength;
							blockStart < end;
							blockStart += pitch) {
						double pieceStart = Math.max(start, blockStart);
						double pieceEnd = Math.min(end, blockStart + blockLength);
						if (pieceEnd <= pieceStart) continue;
						// Walk distances go back to fractions of this segment for section.
						section(track, placement, profile, entry.id(), false, stripWidth, a, b,
								normalSign, lateral, right,
								(pieceStart - elapsed) / spanLength, (pieceEnd - elapsed) / spanLength,
								0xFFFFFF, 255, detailSink, 0, pixelsPerBlock);
					}
				}
				// The next band begins where this one ended.
				lateral = right;
			}
		}
	}

	/**
	 * Draws one band over the segment fractions t0..t1. A nonzero feather (-1 left, 1 right) draws
	 * the edge quad on that side instead of the fill, and inset narrows the fill from both edges.
	 */
	private static void section(MapTrack track,
			TrackPatternLayout.Placement placement,
			RouteRibbonProfile profile,
			String routeId,
			boolean fullBand,
			double inset,
			int a,
			int b,
			double normalSign,
			double lateralA,
			double lateralB,
			double t0,
			double t1,
			int rgb,
			int alpha,
			QuadSink sink, int feather, double pixelsPerBlock) {
		double startDistance = track.distances[a];
		double endDistance = track.distances[b];
		if (profile != null && profile.taper() > 0) {
			for (double cut : profile.cuts()) {
				// Works for reversed walks too, where numerator and denominator both flip sign.
				double localCut = (cut - startDistance) / (endDistance - startDistance);
				if (localCut > t0 + 1e-9 && localCut < t1 - 1e-9) {
					// Each taper cut inside the range splits it in two, recursively. This lets
					// linear interpolation between quad ends follow the smoothstep blend of band
					// edges.
					section(track, placement, profile, routeId, fullBand, inset, a, b,
							normalSign, lateralA, lateralB, t0, localCut, rgb, alpha, sink, feather, pixelsPerBlock);
					section(track, placement, profile, routeId, fullBand, inset, a, b,
							normalSign, lateralA, lateralB, localCut, t1, rgb, alpha, sink, feather, pixelsPerBlock);
					return;
				}
			}
		}
		double distanceA = startDistance + (endDistance - startDistance) * t0;
		double distanceB = startDistance + (endDistance - startDistance) * t1;
		double length = track.length();
		// Edges come from distances along the track, not along the walk, so start and end tapers
		// match the profile whichever way the placement runs.
		RouteRibbonProfile.Band widthA = edges(profile, routeId, fullBand, lateralA, lateralB, distanceA, length);
		RouteRibbonProfile.Band widthB = edges(profile, routeId, fullBand, lateralA, lateralB, distanceB, length);
		double[] fromPoint = track.points.get(a);
		double[] toPoint = track.points.get(b);
		double ax = fromPoint[0] + (toPoint[0] - fromPoint[0]) * t0;
		double az = fromPoint[1] + (toPoint[1] - fromPoint[1]) * t0;
		double bx = fromPoint[0] + (toPoint[0] - fromPoint[0]) * t1;
		double bz = fromPoint[1] + (toPoint[1] - fromPoint[1]) * t1;
		// Normals are interpolated from the placement's per-point normals rather than derived from
		// the clipped chord.
		double nx0 = normalSign * (placement.normalX(track, a)
				+ (placement.normalX(track, b) - placement.normalX(track, a)) * t0);
		double nz0 = normalSign * (placement.normalZ(track, a)
				+ (placement.normalZ(track, b) - placement.normalZ(track, a)) * t0);
		double nx1 = normalSign * (placement.normalX(track, a)
				+ (placement.normalX(track, b) - placement.normalX(track, a)) * t1);
		double nz1 = normalSign * (placement.normalZ(track, a)
				+ (placement.normalZ(track, b) - placement.normalZ(track, a)) * t1);
		if (feather != 0) {
			double aIn = feather > 0 ? widthA.right() : widthA.left();
			double bIn = feather > 0 ? widthB.right() : widthB.left();
			// The feather reaches outward by the smaller of 0.35 pixels and 15% of the band width.
			double aOut = aIn + feather * Math.min(0.35 / pixelsPerBlock,
					(widthA.right() - widthA.left()) * 0.15);
			double bOut = bIn + feather * Math.min(0.35 / pixelsPerBlock,
					(widthB.right() - widthB.left()) * 0.15);
			if (feather > 0) {
				sink.feather(ax + nx0 * aOut, az + nz0 * aOut,
						bx + nx1 * bOut, bz + nz1 * bOut,
						bx + nx1 * bIn, bz + nz1 * bIn,
						ax + nx0 * aIn, az + nz0 * aIn,
						rgb, alpha);
			} else {
				// On the left side the corners are listed in the reverse direction along the
				// track, so the outer edge still comes first.
				sink.feather(bx + nx1 * bOut, bz + nz1 * bOut,
						ax + nx0 * aOut, az + nz0 * aOut,
						ax + nx0 * aIn, az + nz0 * aIn,
						bx + nx1 * bIn, bz + nz1 * bIn,
						rgb, alpha);
			}
			return;
		}
		// The inset is capped at half the band width (and is never negative), so the two inset
		// edges cannot cross when a tapering band gets narrow.
		double safeInsetA = Math.min(inset, Math.max(0, (widthA.right() - widthA.left()) / 2));
		double safeInsetB = Math.min(inset, Math.max(0, (widthB.right() - widthB.left()) / 2));
		sink.quad(
				ax + nx0 * (widthA.right() - safeInsetA), az + nz0 * (widthA.right() - safeInsetA),
				bx + nx1 * (widthB.right() - safeInsetB), bz + nz1 * (widthB.right() - safeInsetB),
				bx + nx1 * (widthB.left() + safeInsetB), bz + nz1 * (widthB.left() + safeInsetB),
				ax + nx0 * (widthA.left() + safeInsetA), az + nz0 * (widthA.left() + safeInsetA),
				rgb, alpha);
	}

	private static RouteRibbonProfile.Band edges(RouteRibbonProfile profile, String routeId,
			boolean fullBand, double localLeft, double localRight, double distance, double length) {
		if (profile == null) return new RouteRibbonProfile.Band(localLeft, localRight);
		// Stripes and route fills use the route's blended band edges.
		if (!fullBand) return profile.at(routeId, localLeft, localRight, distance, length);
		// A full-width strip stays centred and blends its half width toward the join's backing
		// width.
		double width = profile.widthAt(localRight, distance, length);
		return new RouteRibbonProfile.Band(-width, width);
	}

	/** Liang-Barsky clipping of the segment against the padded window. */
	private static boolean clip(double[] from, double[] to, double minX, double minZ,
								double maxX, double maxZ, double[] out) {
		out[0] = 0;
		out[1] = 1;
		double dx = to[0] - from[0];
		double dz = to[1] - from[1];
		// Each bound call tightens the visible range against one side of the window; the chain
		// stops at the first side that empties it.
		return bound(-dx, from[0] - minX, out)
				&& bound(dx, maxX - from[0], out)
				&& bound(-dz, from[1] - minZ, out)
				&& bound(dz, maxZ - from[1], out);
	}

	private static boolean bound(double p, double q, double[] out) {
		// A segment parallel to this side is either wholly inside it (q >= 0) or wholly outside.
		if (Math.abs(p) < 1e-12) return q >= 0;
		double t = q / p;
		// A negative p means the segment enters across this side, which raises the start fraction;
		// a positive p means it leaves, which lowers the end fraction.
		if (p < 0) out[0] = Math.max(out[0], t);
		else out[1] = Math.min(out[1], t);
		return out[0] <= out[1];
	}
}
