/*
 * Rebuilds one chunked train transfer on the receiving side. The constructor fixes the expected
 * chunk count and byte total, add stores each chunk after checking it against that layout and
 * reports when all are present, and assemble then joins the chunks in index order.
 */
package com.lx862.mtrmap.train;

import java.util.Arrays;

public final class TrainFrameAssembly {
	private final byte[][] parts;
	private final int total;
	private int received, bytes;
	public final long createdNanos;

	public TrainFrameAssembly(int count, int total, long now) {
		// count must equal total divided by the chunk size, rounded up; with chunk size C and a
		// total of 2C + 10, count must be 3.
		if (total <= 0 || total > TrainSnapshot.MAX_BYTES
				|| count != (total + TrainSnapshot.CHUNK_BYTES - 1) / TrainSnapshot.CHUNK_BYTES)
			throw new IllegalArgumentException("Invalid train transfer size");
		this.total = total;
		parts = new byte[count][];
		createdNanos = now;
	}

	public boolean add(int index, int count, int total, byte[] data) {
		// Every part except the last must be one full chunk; in the 2C + 10 example, index 2 must
		// be 10 bytes.
		if (count != parts.length || total != this.total || index < 0 || index >= count
				|| data.length != Math.min(TrainSnapshot.CHUNK_BYTES, total - index * TrainSnapshot.CHUNK_BYTES))
			throw new IllegalArgumentException("Inconsistent train part");
		// A repeated part is accepted only if identical, so a re-sent chunk does no harm but a
		// changed one is rejected.
		if (parts[index] != null) {
			if (!Arrays.equals(parts[index], data)) throw new IllegalArgumentException("Conflicting train part");
		} else {
			// Cloned so later changes to the caller's array cannot alter the stored part.
			parts[index] = data.clone();
			bytes += data.length;
			received++;
		}
		return received == parts.length;
	}

	public byte[] assemble() {
		// Only valid after add has returned true; an earlier call throws.
		if (received != parts.length || bytes != total) throw new IllegalStateException("Incomplete train frame");
		final var result = new byte[total];
		int offset = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, result, offset, part.length);
			offset += part.length;
		}
		return result;
	}
}
