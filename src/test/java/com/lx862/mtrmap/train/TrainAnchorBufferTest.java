/*
 * Tests TrainAnchorBuffer, which holds train definitions and timed pose frames and yields
 * interpolated cars. It takes a frame once per sequence and needs the frame's definitions. It also
 * reports counts of trains and unlocatable trains, slowness and sample age. TrainViewportIndex is
 * checked to visit only entries inside a window.
 */
package com.lx862.mtrmap.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrainAnchorBufferTest {
	private static final TrainSnapshot.Definition ONE_CAR = new TrainSnapshot.Definition(
			List.of(new TrainSnapshot.Car("mtr:car", 10, 3, 0)), "Red", "North", 0xFF0000);

	// A car whose two anchors lie 10 blocks apart along x, starting at x
	static TrainSnapshot.Pose pose(int handle, int definition, double x) {
		// Handle, definition ID and x vary; y is 64 and z 0.
		return new TrainSnapshot.Pose(handle, definition, false, false, x, 64, 0, new float[] {0, 0, 0, 10, 0, 0});
	}

	private static TrainSnapshot.Frame frame(long sequence, long millis, TrainSnapshot.Pose... poses) {
		// Core and capture times are equal in these frames.
		return new TrainSnapshot.Frame(sequence, millis, millis, List.of(poses));
	}

	@Test
	void carsAreInterpolatedBetweenFrames() {
		var buffer = new TrainAnchorBuffer();
		buffer.define(List.of(new TrainSnapshot.NamedDefinition(1, ONE_CAR)));
		// A new sequence is taken; the second frame arrives 1 s after the first.
		assertTrue(buffer.accept(frame(1, 1000, pose(1, 1, 0)), 0));
		assertTrue(buffer.accept(frame(2, 1250, pose(1, 1, 10)), 1_000_000_000L));
		// A repeated sequence is refused even with different poses.
		assertFalse(buffer.accept(frame(2, 1500, pose(1, 1, 20)), 1_100_000_000L));
		// Halfway through the 250 ms between the samples the car is halfway from x 5 to x 15
		var cars = buffer.cars(1_125_000_000L, -100, -100, 100, 100, 10);
		assertEquals(1, cars.size());
		assertEquals(10, cars.getFirst().center().x(), 1e-6);
		// By 2 s the move has ended and the car rests at frame 2's centre, x 15.
		assertEquals(15, buffer.cars(2_000_000_000L, -100, -100, 100, 100, 10).getFirst().center().x(), 1e-6);
		// animating is true only while a move is under way.
		assertTrue(buffer.animating(1_125_000_000L) && !buffer.animating(2_000_000_000L));
	}

	@Test
	void framesNeedTheirDefinitions() {
		var buffer = new TrainAnchorBuffer();
		// Definition 2 was never defined, so the frame is refused.
		assertThrows(IllegalArgumentException.class, () -> buffer.accept(frame(1, 1000, pose(1, 2, 0)), 0));
		buffer.define(List.of(new TrainSnapshot.NamedDefinition(1, ONE_CAR)));
		// Defining the same ID again with equal content is allowed.
		buffer.define(List.of(new TrainSnapshot.NamedDefinition(1, ONE_CAR)));
		var other = new TrainSnapshot.Definition(ONE_CAR.cars(), "Blue", "South", 0x0000FF);
		assertEquals("Definition ID reused", assertThrows(IllegalArgumentException.class,
				() -> buffer.define(List.of(new TrainSnapshot.NamedDefinition(1, other)))).getMessage());
	}

	@Test
	void unlocatableSlowAndAge() {
		var buffer = new TrainAnchorBuffer();
		buffer.define(List.of(new TrainSnapshot.NamedDefinition(1, ONE_CAR)));
		// A pose with no anchors and definition 0 cannot be placed.
		var lost = new TrainSnapshot.Pose(2, 0, false, false, 0, 0, 0, new float[0]);
		buffer.accept(frame(1, 1000, pose(1, 1, 0), lost), 0);
		// Both trains count, but only the anchorless one is unlocatable.
		assertEquals(2, buffer.trains());
		assertEquals(1, buffer.unlocatable());
		assertFalse(buffer.slow());
		// Captured 600 ms after the last one: slow
		buffer.accept(frame(2, 1600, pose(1, 1, 0)), 0);
		assertTrue(buffer.slow());
		// Frame 2 has no anchorless pose, so the count drops to 0.
		assertEquals(0, buffer.unlocatable());
		// A sample already 2 s old when it arrived is 3.5 s old 1.5 s later, and slow
		buffer.accept(frame(3, 1700, pose(1, 1, 0)), 10_000_000_000L, 2_000_000_000L);
		assertTrue(buffer.slow());
		assertEquals(3_500_000_000L, buffer.ageNanos(11_500_000_000L));
	}

	@Test
	void viewportVisitsOnlyEntriesInTheWindow() {
		var entries = new ArrayList<TrainViewportIndex.Entry>();
		// 40 cars at x 0, 100, …, 3900 with handles 1 to 40, each spanning 10 blocks.
		for (var i = 0; i < 40; i++) {
			var pose = pose(i + 1, 1, i * 100);
			entries.add(new TrainViewportIndex.Entry(pose, pose, ONE_CAR));
		}
		var visited = new HashSet<Integer>();
		new TrainViewportIndex(entries).visit(450, -10, 620, 10, entry -> visited.add(entry.current().handle));
		// The window x 450 to 620 holds handle 6 at x 500 and handle 7 at x 600; handle 5 ends at
		// x 410.
		assertEquals(java.util.Set.of(6, 7), visited);
	}
}
