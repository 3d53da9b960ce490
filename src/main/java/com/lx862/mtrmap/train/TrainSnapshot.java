/*
 * Holds the validated data model carried by TrainFrameCodec: car shapes grouped into definitions
 * with positive ids, and frames of poses that place each train's cars as offsets from a world
 * origin. Every constructor checks its ranges and throws IllegalArgumentException, so any instance
 * already satisfies the limits declared here. Lists are copied with List.copyOf and anchor arrays
 * are cloned.
 */
package com.lx862.mtrmap.train;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Immutable transport model for train poses. */
public final class TrainSnapshot {
	/**
	 * Limits shared with TrainFrameCodec: trains per frame, cars per train, cars across one frame
	 * or definition batch, and bytes per encoded payload.
	 */
	public static final int MAX_TRAINS = 20_000;
	public static final int MAX_CARS = 256;
	public static final int MAX_TOTAL_CARS = 100_000;
	public static final int MAX_BYTES = 16 * 1024 * 1024;
	public static final int CHUNK_BYTES = 192 * 1024;
	public static final byte DEFINITIONS = 0;
	public static final byte FRAME = 1;

	private TrainSnapshot() {
	}

	public record Car(String model, float length, float width, float offset) {
		public Car {
			if (model == null || model.length() > 1024 || !Float.isFinite(length) || length <= 0
					|| length > 1024
					|| !Float.isFinite(width)
					|| width <= 0
					|| width > 1024
					|| !Float.isFinite(offset)
					|| Math.abs(offset) > 1024) {
				throw new IllegalArgumentException("Invalid car definition");
			}
		}
	}

	public record Definition(List<Car> cars, String route, String destination, int color) {
		public Definition {
			// Copied before the checks, so later changes to the caller's list cannot reach the
			// validated one; List.copyOf also rejects null cars.
			cars = List.copyOf(cars);
			if (cars.isEmpty() || cars.size() > MAX_CARS || route == null
					|| destination == null
					|| route.length() > 4096
					|| destination.length() > 4096) {
				throw new IllegalArgumentException("Invalid train definition");
			}
		}
	}

	public record NamedDefinition(int id, Definition value) {
		public NamedDefinition {
			// Id 0 and negative ids are rejected, so a decoded definition with id 0 fails.
			if (id <= 0 || value == null)
				throw new IllegalArgumentException("Invalid definition ID");
		}
	}

	public static final class Pose {
		public final int handle;
		public final int definition;
		public final boolean reversed;
		public final boolean manual;
		public final double x;
		public final double y;
		public final double z;
		/**
		 * Six floats per car: two points, each an x, y, z offset from the origin; see coordinate.
		 */
		private final float[] anchors;

		public Pose(int handle, int definition, boolean reversed, boolean manual, double x, double y, double z, float[] anchors) {
			// Definition 0 is accepted only together with an empty anchor array.
			if (handle <= 0 || definition < 0 || !finite(x) || !finite(y) || !finite(z) || anchors.length % 6 != 0 ||
					anchors.length > MAX_CARS * 6 ||
					anchors.length != 0 && definition == 0)
				throw new IllegalArgumentException("Invalid train pose");
			for (var v : anchors)
				if (!Float.isFinite(v) || Math.abs(v) > 1_000_000F)
					throw new IllegalArgumentException("Invalid relative anchor");
			this.handle = handle;
			this.definition = definition;
			this.reversed = reversed;
			this.manual = manual;
			this.x = x;
			this.y = y;
			this.z = z;
			// Cloned so the caller cannot later change a validated pose.
			this.anchors = anchors.clone();
		}

		public int cars() {
			return anchors.length / 6;
		}

		public float relative(int index) {
			return anchors[index];
		}

		/**
		 * Compares position data only; handle, definition and flags are ignored.
		 */
		public boolean sameAnchors(Pose other) {
			return other != null && x == other.x && y == other.y && z == other.z && Arrays.equals(anchors, other.anchors);
		}

		public double coordinate(int index) {
			// index % 3 picks the axis. For example, index 7 is car 1's first point on the y axis,
			// giving y + anchors[7].
			return (index % 3 == 0 ? x : index % 3 == 1 ? y : z) + anchors[index];
		}

		private static boolean finite(double value) {
			// Coordinates beyond 60,000,000 in either direction are rejected along with NaN and
			// infinities.
			return Double.isFinite(value) && Math.abs(value) <= 60_000_000D;
		}
	}

	public record Frame(long sequence, long coreMillis, long captureMillis, List<Pose> trains) {
		public Frame {
			trains = List.copyOf(trains);
			// Sequence must be positive; duplicate handles and the total car limit are checked in
			// the loop below.
			if (sequence <= 0 || trains.size() > MAX_TRAINS)
				throw new IllegalArgumentException("Invalid frame");
			var handles = new HashSet<Integer>();
			var count = 0;
			for (var pose : trains)
				if (!handles.add(pose.handle) || (count += pose.cars()) > MAX_TOTAL_CARS)
					throw new IllegalArgumentException("Duplicate train or excessive car count");
		}
	}
}
