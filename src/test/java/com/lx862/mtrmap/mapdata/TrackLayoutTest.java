/*
 * Tests TrackPatternLayout, which places repeating pattern blocks along tracks and picks the
 * neighbour each track end continues into. It also tests RouteRibbonProfile, which gives each
 * route band its edges in a track's middle and at its ends. Junctions follow shared routes when a
 * palette is given, and bands narrow where routes leave.
 */
package com.lx862.mtrmap.mapdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** TrackPatternLayout and the route ribbon shapes it leads to at joins. */
class TrackLayoutTest {
	static final TrackRoutePalette.Entry RED = new TrackRoutePalette.Entry("red", "Red", 0xFF0000, RouteLineStyle.NORMAL);
	static final TrackRoutePalette.Entry BLUE = new TrackRoutePalette.Entry("blue", "Blue", 0x0000FF, RouteLineStyle.NORMAL);

	static MapTrack track(String id, double x1, double z1, double x2, double z2) {
		// Each test track is a straight two-point line.
		return new MapTrack(id, List.of(new double[] {x1, z1}, new double[] {x2, z2}));
	}

	@Test
	void ringBlocksDivideTheLoopEvenlyAndChainsKeepTheirLength() {
		// A closed square with 50-block sides, 200 blocks around, running a, b, c, d in order.
		var ring = List.of(track("a", 0, 0, 50, 0), track("b", 50, 0, 50, 50), track("c", 50, 50, 0, 50), track("d", 0, 50, 0, 0));
		var placements = TrackPatternLayout.build(ring);
		// 200 blocks of loop: 12 blocks of 16.67, so the pattern closes on itself
		assertEquals(200.0 / 12, placements.get("a").blockLength(), 1e-9);
		// d starts after a, b and c: 50 + 50 + 50 = 150 blocks along the loop.
		assertEquals(150, placements.get("d").distance(), 1e-9);
		// Without d the tracks no longer close, so the standard block length is kept.
		var chain = TrackPatternLayout.build(ring.subList(0, 3));
		assertEquals(TrackPatternLayout.BLOCK_LENGTH, chain.get("a").blockLength());
	}

	@Test
	void junctionContinuesAlongSharedRoutes() {
		// At (100, 0) the trunk meets a straight continuation and a 45-degree branch.
		var tracks = List.of(track("trunk", 0, 0, 100, 0), track("straight", 100, 0, 200, 0), track("branch", 100, 0, 170, 70));
		// Without routes the straight way continues, with them the branch that shares the trunk's route
		assertEquals("straight", TrackPatternLayout.build(tracks).get("trunk").end().neighborId());
		var palette = Map.of("trunk", List.of(RED), "branch", List.of(RED), "straight", List.of(BLUE));
		assertEquals("branch", TrackPatternLayout.build(tracks, palette).get("trunk").end().neighborId());
	}

	@Test
	void sharedRoutesNarrowAtAJoinAndOthersShrinkToNothing() {
		// trunk carries blue and red; only red goes on into branch.
		var tracks = List.of(track("trunk", 0, 0, 100, 0), track("branch", 100, 0, 200, 0));
		var palette = Map.of("trunk", List.of(BLUE, RED), "branch", List.of(RED));
		var scale = 2.0;
		var profile = RouteRibbonProfile.build(tracks, palette, TrackPatternLayout.build(tracks, palette), scale).get("trunk");
		var single = RouteRibbonGeometry.halfWidth(List.of(RED), scale);
		// At the join red takes the full width of a lone route, centred on the track.
		assertEquals(new RouteRibbonProfile.Band(-single, single), profile.end().bands().get("red"));
		var blue = profile.end().bands().get("blue");
		// Blue, absent from branch, has zero width at the join.
		assertEquals(blue.left(), blue.right());
		// The grey backing at the join is sized for one route.
		assertEquals(RailRenderStyle.backingWidth(single, scale, true), profile.end().backingWidth(), 1e-12);
		// Away from the join the trunk keeps both routes side by side
		assertEquals(profile.bands().get("blue").right(), profile.bands().get("red").left(), 1e-12);
		// Nothing joins at the trunk's start, so the start matches the middle.
		assertEquals(profile.bands(), profile.start().bands());
	}
}
