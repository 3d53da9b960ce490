/*
 * Holds the latest train frame on the receiving side, with the definitions it references, and
 * produces interpolated car outlines for a map view. define fills the definition cache, and every
 * pose with cars in a frame passed to accept must reference a cached definition with a matching
 * car count. accept keeps the previous frame's poses as starting points and rebuilds a spatial
 * index of the trains. cars blends each train from its previous to its current anchors by the time
 * since receipt and returns the car rectangles near a viewport. The other accessors report train
 * counts, staleness and whether animation is still running.
 */
package com.lx862.mtrmap.train;

import com.lx862.mtrmap.mapdata.MapCar;
import com.lx862.mtrmap.mapdata.MapVertex;
import com.lx862.mtrmap.mapdata.TrainDisplayScale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class TrainAnchorBuffer {
	/**
	 * Definitions by id, pruned on each accepted frame to the ids that frame uses.
	 */
	private final Map<Integer, TrainSnapshot.Definition> definitions = new HashMap<>();
	/**
	 * Poses from the frame before latest, keyed by handle, used as interpolation start points.
	 */
	private final Map<Integer, TrainSnapshot.Pose> previous = new HashMap<>();
	private TrainSnapshot.Frame latest;
	private TrainViewportIndex viewport = new TrainViewportIndex(List.of());
	private int unlocatable;
	private boolean motion, slow;
	/**
	 * intervalNanos is how long interpolation takes to reach the current pose; it starts at the
	 * 250 ms stream period.
	 */
	private long receivedNanos, sampledNanos, intervalNanos = 250_000_000L;

	/**
	 * Every check runs before any insert, so a rejected batch leaves the cache unchanged;
	 * re-sending an identical definition is allowed.
	 */
	public void define(List<TrainSnapshot.NamedDefinition> values) {
		for (var definition : values) {
			var existing = definitions.get(definition.id());
			if (existing != null && !existing.equals(definition.value())) throw new IllegalArgumentException("Definition ID reused");
		}
		// Only ids not already cached count toward the 40000 limit.
		if (definitions.size() + values.stream().filter(definition -> !definitions.containsKey(definition.id())).count() > 40000L)
			throw new IllegalArgumentException("Definition cache limit");
		for (var definition : values) definitions.put(definition.id(), definition.value());
	}

	public boolean accept(TrainSnapshot.Frame frame, long now) {
		return accept(frame, now, 0L);
	}

	/**
	 * sourceAgeNanos is how old the sample already was on arrival; it backdates the sample time
	 * and feeds the slow flag.
	 */
	public boolean accept(TrainSnapshot.Frame frame, long now, long sourceAgeNanos) {
		// Equal or older sequences return false, so duplicate or reordered frames never move the
		// view backwards.
		if (latest != null && frame.sequence() <= latest.sequence()) return false;
		for (final var pose : frame.trains()) {
			if (pose.cars() <= 0) continue;
			var definition = definitions.get(pose.definition);
			// Checked before any state changes, so a frame that would throw here leaves the buffer
			// as it was.
			if (definition == null || definition.cars().size() != pose.cars()) throw new IllegalArgumentException("Missing train definition");
		}
		previous.clear();
		// Slow when the sample arrived more than 750 ms old, or more than 500 ms of capture time
		// passed since the last frame.
		slow = sourceAgeNanos > 750_000_000L
				|| latest != null && frame.captureMillis() - latest.captureMillis() > 500L;
		// Old poses become start points only if both core and capture time moved forward;
		// otherwise each train is shown fixed at its new pose. Captures 250 ms apart give an
		// interval of 250,000,000 ns; any gap is clamped to 50 ms through 1 s.
		if (latest != null && frame.coreMillis() > latest.coreMillis() && frame.captureMillis() > latest.captureMillis()) {
			for (var pose : latest.trains()) previous.put(pose.handle, pose);
			intervalNanos = Math.min(1_000_000_000L, Math.max(50_000_000L, (frame.captureMillis() - latest.captureMillis()) * 1_000_000));
		}
		// A frame that repeats the same core time does not reset the sample time, so ageNanos
		// keeps growing while the simulation stands still.
		final boolean fresh = latest == null || frame.coreMillis() != latest.coreMillis();
		latest = frame;
		receivedNanos = now;
		if (fresh) sampledNanos = now - Math.max(0, sourceAgeNanos);
		unlocatable = 0;
		motion = false;
		final var visible = new ArrayList<TrainViewportIndex.Entry>();
		for (var pose : frame.trains()) {
			// Poses with no cars count as unlocatable and are kept out of the index.
			if (pose.cars() == 0) unlocatable++;
			var before = previous.get(pose.handle);
			if (pose.cars() == 0) continue;
			// Interpolate only between compatible poses that did not jump too far
			if (before == null || before.definition != pose.definition || before.reversed != pose.reversed || before.cars() != pose.cars() || Math.hypot(before.x - pose.x, before.z - pose.z) > 1024.0) {
				before = pose;
			}
			// motion makes animating report true until one interval has passed since receipt.
			if (!pose.sameAnchors(before)) motion = true;
			visible.add(new TrainViewportIndex.Entry(before, pose, definitions.get(pose.definition)));
		}
		viewport = new TrainViewportIndex(visible);
		final var active = new HashSet<Integer>();
		// Definitions this frame does not use are dropped, including ids of zero or below, so they
		// must be defined again before a later frame can use them.
		for (var pose : frame.trains()) if (pose.definition > 0) active.add(pose.definition);
		definitions.keySet().retainAll(active);
		return true;
	}

	/**
	 * Returns an empty list before the first frame or when scale is not finite or not positive.
	 */
	public List<MapCar> cars(long now, double minX, double minZ, double maxX, double maxZ, double scale) {
		if (latest == null || !Double.isFinite(scale) || scale <= 0) return List.of();
		// t runs from 0 at receipt to 1 after one interval; 125 ms after a frame with a 250 ms
		// interval, t is 0.5.
		final double t = Math.clamp((double) (now - receivedNanos) / intervalNanos, 0, 1);
		// The margin is 20 divided by scale, at least 2; scale 0.5 gives 40 and scale 20 gives 2.
		final double margin = Math.max(2.0, 20.0 / Math.max(scale, 1e-6));
		final var result = new ArrayList<MapCar>();
		viewport.visit(minX - margin, minZ - margin, maxX + margin, maxZ + margin, entry -> {
			var pose = entry.current();
			var before = entry.before();
			var definition = entry.definition();
			for (int i = 0; i < pose.cars(); i++) {
				var car = definition.cars().get(i);
				// Each car has two anchors of (x, y, z)
				int k = i * 6;
				// When this car length is drawn as a marker at this scale, only the leading car is
				// kept: the last one for a reversed train, otherwise the first.
				if (TrainDisplayScale.marker(car.length(), scale) && i != (pose.reversed ? pose.cars() - 1 : 0)) continue;
				final double radius = car.length() + Math.abs(car.offset()) + margin;
				// The box covers both anchors of the start and end poses, so a car is kept if any
				// point on its path could be in view.
				final double left = Math.min(Math.min(before.coordinate(k), before.coordinate(k + 3)), Math.min(pose.coordinate(k), pose.coordinate(k + 3)));
				final double right = Math.max(Math.max(before.coordinate(k), before.coordinate(k + 3)), Math.max(pose.coordinate(k), pose.coordinate(k + 3)));
				final double top = Math.min(Math.min(before.coordinate(k + 2), before.coordinate(k + 5)), Math.min(pose.coordinate(k + 2), pose.coordinate(k + 5)));
				final double bottom = Math.max(Math.max(before.coordinate(k + 2), before.coordinate(k + 5)), Math.max(pose.coordinate(k + 2), pose.coordinate(k + 5)));
				if (right + radius < minX || left - radius > maxX || bottom + radius < minZ || top - radius > maxZ) continue;

				final double ax = lerp(before, pose, k, t), az = lerp(before, pose, k + 2, t);
				final double bx = lerp(before, pose, k + 3, t), bz = lerp(before, pose, k + 5, t);
				double dx = bx - ax, dz = bz - az;
				double length = Math.hypot(dx, dz);
				// When the blended anchors coincide, the direction is taken from the current pose;
				// a car with no direction in either pose is skipped.
				if (length < 1e-6) {
					dx = pose.coordinate(k + 3) - pose.coordinate(k);
					dz = pose.coordinate(k + 5) - pose.coordinate(k + 2);
					length = Math.hypot(dx, dz);
				}
				if (length < 1e-6) continue;
				dx /= length;
				dz /= length;
				// The centre is the midpoint of the anchors, moved back along the car's direction
				// by its offset.
				final double x = (ax + bx) / 2 - dx * car.offset();
				final double z = (az + bz) / 2 - dz * car.offset();
				final double y = (lerp(before, pose, k + 1, t) + lerp(before, pose, k + 4, t)) / 2;
				final double lx = dx * car.length() / 2;
				final double lz = dz * car.length() / 2;
				// (dz, -dx) is the unit direction turned a quarter turn, and gives the width axis
				// for the four corners.
				final double wx = dz * car.width() / 2;
				final double wz = -dx * car.width() / 2;
				result.add(new MapCar(pose.handle, i, pose.cars(), i == (pose.reversed ? pose.cars() - 1 : 0),
						car.model(), definition.route(), definition.destination(), definition.color(),
						new MapVertex(x + lx + wx, y, z + lz + wz), new MapVertex(x - lx + wx, y, z - lz + wz),
						new MapVertex(x - lx - wx, y, z - lz - wz), new MapVertex(x + lx - wx, y, z + lz - wz),
						pose.reversed));
			}
		});
		return List.copyOf(result);
	}

	private static double lerp(TrainSnapshot.Pose before, TrainSnapshot.Pose current, int index, double t) {
		return before.coordinate(index) + (current.coordinate(index) - before.coordinate(index)) * t;
	}

	public int trains() {
		return latest == null ? 0 : latest.trains().size();
	}

	public int unlocatable() {
		return unlocatable;
	}

	public boolean animating(long now) {
		return motion && now - receivedNanos < intervalNanos;
	}

	public boolean slow() {
		return slow;
	}

	public long ageNanos(long now) {
		// Before any frame this returns Long.MAX_VALUE; otherwise age counts from the backdated
		// sample time, not from receipt.
		return latest == null ? Long.MAX_VALUE : Math.max(0, now - sampledNanos);
	}

	public long sequence() {
		return latest == null ? 0 : latest.sequence();
	}

	/**
	 * intervalNanos keeps its last value, and the first frame after a clear does not update it
	 * because no earlier frame exists to measure against.
	 */
	public void clear() {
		definitions.clear();
		previous.clear();
		latest = null;
		viewport = new TrainViewportIndex(List.of());
		receivedNanos = 0;
		unlocatable = 0;
		slow = false;
		motion = false;
	}
}
