/*
 * Checks NativeRailCurve built from an MTR rail. Its binary form reads back to the same length and
 * positions, and a bad enum byte fails the read with a message. Tessellation gives more points at
 * a larger scale while keeping the curve's length and its far end.
 */
package com.lx862.mtrmap.mapdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.mtr.core.data.Position;
import org.mtr.core.data.Rail;
import org.mtr.core.data.TransportMode;
import org.mtr.core.tool.Angle;

class NativeRailCurveTest {
	// Stored with the larger end first, so the curve is taken from its other end
	private static final NativeRailCurve CURVE = NativeRailCurve.from(new Rail(new Position(32, 64, 32), Angle.N,
			new Position(0, 64, 0), Angle.E, Rail.Shape.QUADRATIC, TransportMode.TRAIN));

	private static NativeRailCurve read(byte[] bytes) throws IOException {
		return NativeRailCurve.read(new DataInputStream(new ByteArrayInputStream(bytes)));
	}

	@Test
	void curveSurvivesWriteAndRead() throws IOException {
		var bytes = new ByteArrayOutputStream();
		CURVE.write(new DataOutputStream(bytes));
		var copy = read(bytes.toByteArray());
		assertEquals(CURVE.length(), copy.length(), 1e-9);
		// Samples every seventh of the length, comparing original and copy.
		for (var d = 0.0; d <= CURVE.length(); d += CURVE.length() / 7)
			assertEquals(CURVE.position(d), copy.position(d));
		// Distance 0 lands on x 0, the rail's second stored end.
		assertEquals(0, copy.position(0).x());
		assertEquals(32, copy.maxZ());
		var corrupt = bytes.toByteArray();
		// Byte 48 is overwritten with 99, which read must refuse as an enum value.
		corrupt[48] = 99;
		assertEquals("Invalid native rail enum", assertThrows(IOException.class, () -> read(corrupt)).getMessage());
	}

	@Test
	void tessellationIsFinerAtALargerScale() {
		var coarse = CURVE.tessellate("r", 0.5);
		var fine = CURVE.tessellate("r", 16);
		// Even the coarse curve has more points than its two ends.
		assertTrue(fine.points.size() > coarse.points.size() && coarse.points.size() > 2);
		assertEquals(CURVE.length(), fine.length(), 1e-9);
		// The last point is (32, 32), the rail's first stored end.
		var end = fine.points.getLast();
		assertEquals(32, end[0], 1e-9);
		assertEquals(32, end[1], 1e-9);
	}
}
