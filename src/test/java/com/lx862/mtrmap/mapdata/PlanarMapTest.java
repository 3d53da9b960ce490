/*
 * Tests three parts of the planar map. PlanarMapCache keeps its static build while the view pans
 * inside its padding and rebuilds only the car layer when cars move. PlanarMapScene.pick returns
 * the car whose footprint holds a point. TrainCarGeometry draws more quads as pixels per block
 * grow.
 */
package com.lx862.mtrmap.mapdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** PlanarMapCache, PlanarMapScene.pick and the car symbols. */
class PlanarMapTest {
	// A car 20 long and 3 wide along x, centred on (x, 0)
	static MapCar car(long id, int index, boolean leading, double x) {
		return new MapCar(id, index, 2, leading, "m", "Red", "North", 0xFF0000, new MapVertex(x + 10, 64, 1.5),
				new MapVertex(x - 10, 64, 1.5), new MapVertex(x - 10, 64, -1.5), new MapVertex(x + 10, 64, -1.5));
	}

	@Test
	void panningInsideThePaddingReusesTheStaticBuild() {
		var tracks = List.of(TrackLayoutTest.track("a", 0, 0, 100, 0));
		var palette = Map.of("a", List.of(TrackLayoutTest.RED));
		var patterns = TrackPatternLayout.build(tracks, palette);
		var cache = new PlanarMapCache();
		var source = new Object();
		List<MapCar> cars = List.of(car(1, 0, true, 50));
		// Scale 2 and a view window from (0, -10) to (50, 10); the next call pans 10 blocks along
		// x.
		var first = cache.get(source, tracks, palette, patterns, cars, true, true, 2, 0, -10, 50, 10);
		// With unchanged cars the very same scene object comes back.
		assertSame(first, cache.get(source, tracks, palette, patterns, cars, true, true, 2, 10, -10, 60, 10));
		assertEquals(1, cache.staticBuilds());
		// A moved car rebuilds only the car layer: still one static build, now two car builds.
		cache.get(source, tracks, palette, patterns, List.of(car(1, 0, true, 60)), true, true, 2, 10, -10, 60, 10);
		assertEquals(1, cache.staticBuilds());
		assertEquals(2, cache.carBuilds());
		// Doubling the scale forces a new static build.
		cache.get(source, tracks, palette, patterns, cars, true, true, 4, 10, -10, 60, 10);
		assertEquals(2, cache.staticBuilds());
		// A different source object counts as new data even with the same lists.
		cache.get(new Object(), tracks, palette, patterns, cars, true, true, 4, 10, -10, 60, 10);
		assertEquals(3, cache.staticBuilds());
	}

	@Test
	void pickFindsTheCarUnderAPoint() {
		var front = car(1, 0, true, 30);
		var back = car(1, 1, false, 10);
		var scene = PlanarMapScene.withCars(List.of(), List.of(front, back), 2, -50, -50, 50, 50);
		// front spans x 20 to 40 and back spans x 0 to 20, both from z -1.5 to 1.5; z 8 lies
		// outside both.
		assertSame(front, scene.pick(30, 0.5));
		assertSame(back, scene.pick(12, -1));
		assertNull(scene.pick(30, 8));
	}

	@Test
	void carsAreMarkersWhenSmallAndDetailedWhenLarge() {
		var quads = new ArrayList<PlanarMapScene.Quad>();
		// 20 blocks at 0.5 pixels a block: only the leading car, as a marker
		assertNull(TrainCarGeometry.draw(car(1, 1, false, 0), 0.5, quads::add));
		assertEquals(0, quads.size());
		TrainCarGeometry.draw(car(1, 0, true, 0), 0.5, quads::add);
		assertEquals(5, quads.size());
		quads.clear();
		// At 1 pixel a block a trailing car takes 4 quads; a leading car at 2 pixels takes 9.
		TrainCarGeometry.draw(car(1, 1, false, 0), 1, quads::add);
		assertEquals(4, quads.size());
		quads.clear();
		TrainCarGeometry.draw(car(1, 0, true, 0), 2, quads::add);
		assertEquals(9, quads.size());
	}
}
