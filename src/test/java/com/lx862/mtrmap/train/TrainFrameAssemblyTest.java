/*
 * Tests TrainFrameAssembly, which collects the numbered parts of one train frame. Parts may arrive
 * in any order, an identical repeat counts once, and assemble fails until every part is in. Parts
 * that disagree with the declared count and size, or with an earlier copy, are refused.
 */
package com.lx862.mtrmap.train;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TrainFrameAssemblyTest {
	/**
	 * Size of each full part; the last part holds the rest, 10 bytes here.
	 */
	private static final int PART = 196608;

	@Test
	void partsCompleteInAnyOrder() {
		var whole = new byte[PART + 10];
		for (var i = 0; i < whole.length; i++)
			whole[i] = (byte) i;
		var assembly = new TrainFrameAssembly(2, whole.length, 0);
		// Part 1 alone does not complete the frame.
		assertFalse(assembly.add(1, 2, whole.length, Arrays.copyOfRange(whole, PART, whole.length)));
		assertThrows(IllegalStateException.class, assembly::assemble);
		// A repeated identical part counts once
		assertFalse(assembly.add(1, 2, whole.length, Arrays.copyOfRange(whole, PART, whole.length)));
		assertTrue(assembly.add(0, 2, whole.length, Arrays.copyOf(whole, PART)));
		assertArrayEquals(whole, assembly.assemble());
	}

	@Test
	void inconsistentAndConflictingPartsAreRefused() {
		// A single part cannot hold PART + 1 bytes.
		assertThrows(IllegalArgumentException.class, () -> new TrainFrameAssembly(1, PART + 1, 0));
		var assembly = new TrainFrameAssembly(2, PART + 10, 0);
		// Part 1 of a PART + 10 frame must be exactly 10 bytes.
		assertEquals("Inconsistent train part", assertThrows(IllegalArgumentException.class,
				() -> assembly.add(1, 2, PART + 10, new byte[9])).getMessage());
		// Index 2 is past the last of two parts.
		assertThrows(IllegalArgumentException.class, () -> assembly.add(2, 2, PART + 10, new byte[10]));
		// The total size differs from the one the assembly was made with.
		assertThrows(IllegalArgumentException.class, () -> assembly.add(1, 2, PART + 11, new byte[11]));
		// Part 1 with 10 zero bytes is accepted; a copy differing in one byte then conflicts.
		assembly.add(1, 2, PART + 10, new byte[10]);
		var other = new byte[10];
		other[3] = 1;
		assertEquals("Conflicting train part", assertThrows(IllegalArgumentException.class,
				() -> assembly.add(1, 2, PART + 10, other)).getMessage());
	}
}
