/*
 * Precomputes, for each track, the route bands across its ribbon and how they reshape near each
 * end to meet a neighbouring track. build makes two passes: first each track's own End from its
 * palette, then for each track the End at both joins, built from the neighbour's own shape, plus a
 * taper length and the cut distances sampled across each taper. RouteRibbonGeometry later calls at
 * and widthAt per route and distance; these blend the own edges toward the join's End with an
 * inverted smoothstep.
 */
package com.lx862.mtrmap.mapdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Horizontal route band layout for one track section.
 *
 * <p>Near each end the bands and backing width are blended with a smoothstep toward the shape at
 * the neighbouring join, over the {@code taper} distance; {@code cuts} are the distances at which
 * the ribbon is subdivided to follow that blend.
 */
public record RouteRibbonProfile(Map<String, Band> bands, double width, double backingWidth,
								 End start, End end, double taper, List<Double> cuts) {
	public record Band(double left, double right) {}

	public record End(Map<String, Band> bands, double width, double backingWidth) {}

	public static Map<String, RouteRibbonProfile> build(List<MapTrack> tracks,
														Map<String, List<TrackRoutePalette.Entry>> palettes,
														Map<String, TrackPatternLayout.Placement> placements,
														double pixelsPerBlock) {
		// Defaults to showing tracks when computing backing widths.
		return build(tracks, palettes, placements, pixelsPerBlock, true);
	}

	public static Map<String, RouteRibbonProfile> build(List<MapTrack> tracks,
														Map<String, List<TrackRoutePalette.Entry>> palettes,
														Map<String, TrackPatternLayout.Placement> placements,
														double pixelsPerBlock,
														boolean showTracks) {
		// The first pass must finish for every track before the second, because endpoint reads the
		// neighbour's own End.
		Map<String, End> owned = new HashMap<>();
		for (MapTrack track : tracks) {
			// A track with no palette gets no bands and zero width.
			List<TrackRoutePalette.Entry> palette = palettes.getOrDefault(track.id, List.of());
			double width = RouteRibbonGeometry.halfWidth(palette, pixelsPerBlock);
			owned.put(track.id, new End(partition(palette, width), width,
					RailRenderStyle.backingWidth(width, pixelsPerBlock, showTracks)));
		}
		Map<String, RouteRibbonProfile> result = new HashMap<>();
		for (MapTrack track : tracks) {
			End own = owned.get(track.id);
			TrackPatternLayout.Placement placement = placements.getOrDefault(track.id, TrackPatternLayout.Placement.DEFAULT);
			End start = endpoint(track.id, own, placement.start(), owned, palettes, pixelsPerBlock, showTracks);
			End end = endpoint(track.id, own, placement.end(), owned, palettes, pixelsPerBlock, showTracks);
			// The taper is at least 12 pixels or six backing widths, and at most half the track.
			// For example, at 2 pixels per block with backing 1.5 it is max(6, 9) = 9, cut to 5 on
			// a 10-block track.
			double taper = Math.min(track.length() / 2, Math.max(12 / pixelsPerBlock, own.backingWidth() * 6));
			List<Double> cuts = new ArrayList<>();
			sampleTaper(cuts, own, start, taper, 0, 1, pixelsPerBlock);
			sampleTaper(cuts, own, end, taper, track.length(), -1, pixelsPerBlock);
			result.put(track.id, new RouteRibbonProfile(own.bands(), own.width(), own.backingWidth(),
					start, end, taper, cuts.stream().distinct().sorted().toList()));
		}
		return result;
	}

	private static Map<String, Band> partition(List<TrackRoutePalette.Entry> palette, double half) {
		double width = 0;
		for (TrackRoutePalette.Entry entry : palette) width += entry.style().width;
		Map<String, Band> result = new HashMap<>();
		double left = -half;
		for (int i = 0; i < palette.size(); i++) {
			TrackRoutePalette.Entry entry = palette.get(i);
			// For half 2 with NORMAL then LIGHT_RAIL, the first band ends at -2 + 4 * 1 / 1.7,
			// about 0.353, and the last is pinned to 2. If a route id repeats, the later band
			// overwrites the earlier.
			double right = i + 1 == palette.size() ? half : left + 2 * half * entry.style().width / width;
			result.put(entry.id(), new Band(left, right));
			left = right;
		}
		return Map.copyOf(result);
	}

	/**
	 * Shape at a join. Where the neighbour carries some of the same routes, those routes share a
	 * narrower common layout and the others shrink to zero width; with no common route the width is
	 * reduced to fit both tracks. Without a neighbour or backing the track keeps its own shape.
	 */
	private static End endpoint(String trackId, End own, TrackPatternLayout.Join join,
								Map<String, End> owned, Map<String, List<TrackRoutePalette.Entry>> palettes,
								double pixelsPerBlock, boolean showTracks) {
		End neighbor = join == null ? null : owned.get(join.neighborId());
		// A missing join or neighbour, or a zero backing on either side, keeps the track's own
		// shape.
		if (neighbor == null || own.backingWidth() == 0 || neighbor.backingWidth() == 0) return own;
		List<TrackRoutePalette.Entry> palette = palettes.getOrDefault(trackId, List.of());
		// Common routes keep this track's palette order.
		List<TrackRoutePalette.Entry> common = palette.stream().filter(entry -> neighbor.bands().containsKey(entry.id())).toList();
		if (common.isEmpty()) {
			double retainedWidth = Math.min(own.backingWidth(), neighbor.backingWidth());
			// If either side has no route width, the width is bounded instead by the narrower
			// backing minus the shoulder, not below zero.
			double maximumRouteWidth = own.width() > 0 && neighbor.width() > 0
					? Math.min(own.width(), neighbor.width())
					: Math.max(0, retainedWidth - RailRenderStyle.shoulder(pixelsPerBlock));
			double width = Math.min(own.width(), maximumRouteWidth);
			return new End(partition(palette, width), width, retainedWidth);
		}
		double joinWidth = RouteRibbonGeometry.halfWidth(common, pixelsPerBlock);
		Map<String, Band> bands = new HashMap<>(partition(common, joinWidth));
		// Each non-common route collapses to zero width at the right edge of the last common band
		// before it. With palette A, B, C, common A and C, and joinWidth 1, the bands are A -1..0,
		// B 0..0, C 0..1.
		double cursor = -joinWidth;
		for (TrackRoutePalette.Entry entry : palette) {
			Band band = bands.get(entry.id());
			if (band == null) {
				bands.put(entry.id(), new Band(cursor, cursor));
			} else {
				cursor = band.right();
			}
		}
		return new End(Map.copyOf(bands), joinWidth, RailRenderStyle.backingWidth(joinWidth, pixelsPerBlock, showTracks));
	}

	private static void sampleTaper(List<Double> cuts, End own, End target, double taper,
									double start, int sign, double pixelsPerBlock) {
		// The size of the change is the largest shift of backing width or of any band edge between
		// own and target.
		double change = Math.abs(own.backingWidth() - target.backingWidth());
		for (Map.Entry<String, Band> band : own.bands().entrySet()) {
			// A route missing from the target is compared with itself, so it adds no change.
			Band targetBand = target.bands().getOrDefault(band.getKey(), band.getValue());
			change = Math.max(change, Math.max(Math.abs(targetBand.left() - band.getValue().left()),
					Math.abs(targetBand.right() - band.getValue().right())));
		}
		if (change < 1e-9 || taper <= 0) return;
		// Sample count grows with the size of the change, clamped to 4..64.
		int segments = Math.max(4, Math.min(64, (int) Math.ceil(Math.sqrt(0.75 * change * pixelsPerBlock / 0.06))));
		// For a change of 0.5 at 4 pixels per block, sqrt(0.75*0.5*4/0.06) = 5 segments, so cuts
		// fall every taper/5. With sign -1 they step back from the track's length.
		for (int i = 1; i <= segments; i++) cuts.add(start + sign * taper * i / segments);
	}

	public Band at(String routeId, double localLeft, double localRight, double distance, double length) {
		Band base = new Band(localLeft, localRight);
		// The start end wins when the distance lies in both ranges; a route absent from the target
		// keeps its own edges.
		End target = distance < taper ? start : length - distance < taper ? end : null;
		if (target == null || taper <= 0) return base;
		Band targetBand = target.bands().getOrDefault(routeId, base);
		double alpha = blend(Math.min(distance, length - distance));
		return new Band(localLeft + (targetBand.left() - localLeft) * alpha,
				localRight + (targetBand.right() - localRight) * alpha);
	}

	public double widthAt(double localRight, double distance, double length) {
		End target = distance < taper ? start : length - distance < taper ? end : null;
		if (target == null || taper <= 0) return localRight;
		double alpha = blend(Math.min(distance, length - distance));
		// Blends the centred half width toward the join's backing width rather than toward a band.
		return localRight + (target.backingWidth() - localRight) * alpha;
	}

	private double blend(double remaining) {
		double fraction = Math.max(0, Math.min(1, remaining / taper));
		// Returns 1 at the join and 0 at the taper distance. A quarter of the way in, the fraction
		// is 0.25, the smoothstep is 0.15625 and alpha is 0.84375.
		return 1 - fraction * fraction * (3 - 2 * fraction);
	}
}
