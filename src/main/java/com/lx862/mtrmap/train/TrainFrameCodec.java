/*
 * Serializes train frames and train definitions to a compact big-endian binary form and parses
 * them back, failing with IOException on anything malformed. Encoders write through
 * DataOutputStream and finish in bounded, which enforces TrainSnapshot.MAX_BYTES. Decoders start
 * in input, which applies the same limit, and read counts through count, so no list or array is
 * sized beyond what the remaining bytes could hold. They finish in end, which rejects leftover
 * bytes. Counts, ids and string lengths use the unsigned varint in number, and
 * IllegalArgumentException from the TrainSnapshot constructors is rethrown as IOException.
 */
package com.lx862.mtrmap.train;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class TrainFrameCodec {
	private TrainFrameCodec() {
	}

	public static byte[] frame(TrainSnapshot.Frame frame) throws IOException {
		var bytes = new ByteArrayOutputStream();
		var out = new DataOutputStream(bytes);
		out.writeLong(frame.sequence());
		out.writeLong(frame.coreMillis());
		out.writeLong(frame.captureMillis());
		number(out, frame.trains().size());
		for (var p : frame.trains()) {
			number(out, p.handle);
			number(out, p.definition);
			// Flags byte: bit 0 is reversed and bit 1 is manual; the decoder rejects any other
			// bit.
			out.writeByte((p.reversed ? 1 : 0) | (p.manual ? 2 : 0));
			number(out, p.cars());
			// A pose with no cars stores no origin or anchors, and the decoder fills in 0 for x, y
			// and z.
			if (p.cars() == 0)
				continue;
			out.writeDouble(p.x);
			out.writeDouble(p.y);
			out.writeDouble(p.z);
			// Six floats per car, read back in the same order by the decoder.
			for (int i = 0; i < p.cars() * 6; i++) {
				out.writeFloat(p.relative(i));
			}
		}
		return bounded(bytes);
	}

	public static TrainSnapshot.Frame frame(byte[] bytes) throws IOException {
		var in = input(bytes);
		try {
			var seq = in.readLong();
			var core = in.readLong();
			var capture = in.readLong();
			// 4 is the fewest bytes a pose can take: one varint byte each for handle, definition
			// and car count, plus the flags byte.
			var n = count(in, TrainSnapshot.MAX_TRAINS, 4);
			var poses = new ArrayList<TrainSnapshot.Pose>(n);
			var total = 0;
			for (var i = 0; i < n; i++) {
				var id = number(in);
				var definition = number(in);
				var flags = in.readUnsignedByte();
				if ((flags & ~3) != 0)
					throw new IOException("Unknown pose flags");
				// Each car carries six 4-byte floats, so 24 bytes per car bounds the count against
				// the remaining input.
				var cars = count(in, TrainSnapshot.MAX_CARS, 24);
				// Running total over all poses, checked while reading so a hostile count fails
				// before its floats are read.
				if ((total += cars) > TrainSnapshot.MAX_TOTAL_CARS)
					throw new IOException("Too many cars");
				double x = 0, y = 0, z = 0;
				if (cars > 0) {
					x = in.readDouble();
					y = in.readDouble();
					z = in.readDouble();
				}
				var relative = new float[cars * 6];
				for (var j = 0; j < relative.length; j++) {
					relative[j] = in.readFloat();
				}
				poses.add(new TrainSnapshot.Pose(id, definition, (flags & 1) != 0, (flags & 2) != 0, x, y, z, relative));
			}
			// Leftover bytes mean the payload does not match this layout, so it is rejected rather
			// than partly accepted.
			end(in);
			return new TrainSnapshot.Frame(seq, core, capture, poses);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid train data", e);
		}
	}

	public static byte[] definitions(List<TrainSnapshot.NamedDefinition> definitions) throws IOException {
		var bytes = new ByteArrayOutputStream();
		var out = new DataOutputStream(bytes);
		number(out, definitions.size());
		for (var named : definitions) {
			number(out, named.id());
			var d = named.value();
			text(out, d.route());
			text(out, d.destination());
			out.writeInt(d.color());
			number(out, d.cars().size());
			for (var car : d.cars()) {
				text(out, car.model());
				out.writeFloat(car.length());
				out.writeFloat(car.width());
				out.writeFloat(car.offset());
			}
		}
		return bounded(bytes);
	}

	public static List<TrainSnapshot.NamedDefinition> definitions(byte[] bytes) throws IOException {
		var in = input(bytes);
		try {
			// 10 and 13 are per-entry minimums; a car needs at least a one-byte model length plus
			// three 4-byte floats.
			var n = count(in, TrainSnapshot.MAX_TRAINS, 10);
			var total = 0;
			var result = new ArrayList<TrainSnapshot.NamedDefinition>(n);
			var ids = new HashSet<Integer>();
			for (var i = 0; i < n; i++) {
				var id = number(in);
				// Ids must be unique within one payload.
				if (!ids.add(id))
					throw new IOException("Duplicate definition");
				var route = text(in);
				var destination = text(in);
				var color = in.readInt();
				var cars = count(in, TrainSnapshot.MAX_CARS, 13);
				if ((total += cars) > TrainSnapshot.MAX_TOTAL_CARS)
					throw new IOException("Too many definition cars");
				var list = new ArrayList<TrainSnapshot.Car>(cars);
				for (var j = 0; j < cars; j++)
					list.add(new TrainSnapshot.Car(text(in), in.readFloat(), in.readFloat(), in.readFloat()));
				result.add(new TrainSnapshot.NamedDefinition(id,
						new TrainSnapshot.Definition(list, route, destination, color)));
			}
			end(in);
			return List.copyOf(result);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid definition", e);
		}
	}

	/**
	 * Joins outputs of definitions(List) that each hold one entry. Such an output starts with the
	 * single varint byte 1 as its count, which is dropped and replaced by one count for the whole
	 * batch. For example, singletons [1, A], [1, B] and [1, C] become [3, A, B, C]. Entries are
	 * copied without being parsed.
	 */
	public static byte[] mergeDefinitions(List<byte[]> singletons) throws IOException {
		var bytes = new ByteArrayOutputStream();
		var out = new DataOutputStream(bytes);
		number(out, singletons.size());
		for (var singleton : singletons) {
			if (singleton.length < 2 || singleton[0] != 1)
				throw new IOException("Not a singleton definition");
			// Checked before each write so an oversized batch fails without copying further;
			// bounded checks the finished size again.
			if (bytes.size() + singleton.length - 1 > TrainSnapshot.MAX_BYTES)
				throw new IOException("Definition batch too large");
			out.write(singleton, 1, singleton.length - 1);
		}
		return bounded(bytes);
	}

	private static byte[] bounded(ByteArrayOutputStream bytes) throws IOException {
		if (bytes.size() > TrainSnapshot.MAX_BYTES)
			throw new IOException("Train transfer exceeds limit");
		return bytes.toByteArray();
	}

	private static DataInputStream input(byte[] bytes) throws IOException {
		if (bytes.length > TrainSnapshot.MAX_BYTES)
			throw new IOException("Train transfer exceeds limit");
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	private static int count(DataInputStream in, int max, int minBytes) throws IOException {
		var n = number(in);
		// available() on a ByteArrayInputStream is the exact number of unread bytes, so a count
		// that needs more than those bytes is rejected before anything is allocated.
		if (n > max || n > in.available() / minBytes)
			throw new IOException("Impossible train count");
		return n;
	}

	private static void end(DataInputStream in) throws IOException {
		if (in.available() != 0)
			throw new IOException("Trailing train data");
	}

	private static void text(DataOutputStream out, String text) throws IOException {
		var data = text.getBytes(StandardCharsets.UTF_8);
		// The limit is on UTF-8 bytes, not characters.
		if (data.length > 16384)
			throw new IOException("Oversize train text");
		number(out, data.length);
		out.write(data);
	}

	private static String text(DataInputStream in) throws IOException {
		var n = count(in, 16384, 1);
		return new String(in.readNBytes(n), StandardCharsets.UTF_8);
	}

	// Unsigned variable-length integer, 7 bits per byte, low bits first
	private static void number(DataOutputStream out, int value) throws IOException {
		// Only non-negative values are encoded, which matches the decoder's 31-bit limit.
		if (value < 0)
			throw new IOException("Negative integer");
		// Example: 300 is written as 0xAC (low 7 bits 0x2C with the continuation bit set), then
		// 0x02.
		while ((value & ~0x7f) != 0) {
			out.writeByte((value & 0x7f) | 0x80);
			value >>>= 7;
		}
		out.writeByte(value);
	}

	private static int number(DataInputStream in) throws IOException {
		var value = 0;
		for (var shift = 0; shift < 35; shift += 7) {
			var b = in.readUnsignedByte();
			// The fifth byte may only supply bits 28 to 30. Any higher bit, including the
			// continuation bit, would overflow or make the int negative.
			if (shift == 28 && (b & 0xf8) != 0)
				throw new IOException("Integer overflow");
			value |= (b & 0x7f) << shift;
			if ((b & 0x80) == 0)
				return value;
		}
		throw new IOException("Invalid integer");
	}
}
