/*
 * Round-trips train frames and definition tables through TrainFrameCodec. It checks that decoding
 * refuses trailing bytes, impossible train counts, counts that overflow an int, duplicate
 * definition IDs and oversized text.
 */
package com.lx862.mtrmap.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrainFrameCodecTest {
	private static final TrainSnapshot.Definition DEFINITION = new TrainSnapshot.Definition(
			List.of(new TrainSnapshot.Car("mtr:m_train", 20, 3, 0.5F), new TrainSnapshot.Car("mtr:m_train", 20, 3, -0.5F)),
			"Island Line", "Kennedy Town", 0x0075C2);

	@Test
	void frameAndDefinitionsSurviveEncodeDecode() throws IOException {
		// Distinct anchor values, so a misordered decode would not match.
		var anchors = new float[12];
		for (var i = 0; i < anchors.length; i++)
			anchors[i] = i * 1.5F;
		var moving = new TrainSnapshot.Pose(3, 7, true, false, 100.5, 64, -30.25, anchors);
		var lost = new TrainSnapshot.Pose(4, 0, false, true, 0, 0, 0, new float[0]);
		// Encodes the frame and decodes the bytes back.
		var frame = TrainFrameCodec.frame(TrainFrameCodec.frame(new TrainSnapshot.Frame(9, 1000, 2000, List.of(moving, lost))));
		assertEquals(9, frame.sequence());
		assertEquals(1000, frame.coreMillis());
		assertEquals(2000, frame.captureMillis());
		var decoded = frame.trains().get(0);
		assertEquals(7, decoded.definition);
		// The first pose is reversed and not manual; the second has them the other way round.
		assertTrue(decoded.reversed && !decoded.manual && decoded.sameAnchors(moving));
		var empty = frame.trains().get(1);
		// A pose with no anchors decodes with zero cars.
		assertEquals(0, empty.cars());
		assertTrue(empty.manual && !empty.reversed);

		// Two one-entry tables merged into one byte form decode to both entries, in the order
		// merged.
		var table = TrainFrameCodec.definitions(TrainFrameCodec.mergeDefinitions(List.of(
				TrainFrameCodec.definitions(List.of(new TrainSnapshot.NamedDefinition(7, DEFINITION))),
				TrainFrameCodec.definitions(List.of(new TrainSnapshot.NamedDefinition(300, DEFINITION))))));
		assertEquals(List.of(new TrainSnapshot.NamedDefinition(7, DEFINITION), new TrainSnapshot.NamedDefinition(300, DEFINITION)), table);
	}

	@Test
	void trailingBytesAreRefused() throws IOException {
		var frame = TrainFrameCodec.frame(new TrainSnapshot.Frame(1, 1, 1, List.of()));
		assertEquals(1, TrainFrameCodec.frame(frame).sequence());
		// One extra byte after a valid frame fails the decode.
		assertThrows(IOException.class, () -> TrainFrameCodec.frame(Arrays.copyOf(frame, frame.length + 1)));
		var table = TrainFrameCodec.definitions(List.of(new TrainSnapshot.NamedDefinition(1, DEFINITION)));
		assertEquals(1, TrainFrameCodec.definitions(table).size());
		assertThrows(IOException.class, () -> TrainFrameCodec.definitions(Arrays.copyOf(table, table.length + 1)));
	}

	private static byte[] bytes(int... values) {
		var out = new byte[values.length];
		for (var i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	@Test
	void malformedDataIsRefused() throws IOException {
		// 24 zero bytes stand in the place of the frame's leading fields, ahead of the count.
		var header = new byte[24];
		// A frame that claims 100 trains with no bytes left for them
		var impossible = new ByteArrayOutputStream();
		impossible.write(header);
		// A single byte 100 is read as the train count, with nothing after it.
		impossible.write(100);
		assertEquals("Impossible train count", assertThrows(IOException.class, () -> TrainFrameCodec.frame(impossible.toByteArray())).getMessage());
		// A count whose fifth byte carries bits past 32
		var overflow = new ByteArrayOutputStream();
		overflow.write(header);
		// Four bytes with the high bit set carry 28 bits; the fifth adds seven more.
		overflow.write(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x7F));
		assertEquals("Integer overflow", assertThrows(IOException.class, () -> TrainFrameCodec.frame(overflow.toByteArray())).getMessage());

		var single = TrainFrameCodec.definitions(List.of(new TrainSnapshot.NamedDefinition(5, DEFINITION)));
		// Merging does not check IDs, so the merged table holds ID 5 twice and only decoding
		// refuses it.
		var duplicate = TrainFrameCodec.mergeDefinitions(List.of(single, single));
		assertEquals("Duplicate definition", assertThrows(IOException.class, () -> TrainFrameCodec.definitions(duplicate)).getMessage());

		// A route name of 20000 bytes is longer than any text may be
		var oversize = new ByteArrayOutputStream();
		new DataOutputStream(oversize).write(bytes(1, 1, 0xA0, 0x9C, 0x01));
		oversize.write(new byte[20000]);
		// The route name is longer than text may be, so decoding fails.
		assertThrows(IOException.class, () -> TrainFrameCodec.definitions(oversize.toByteArray()));
	}
}
