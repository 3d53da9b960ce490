/*
 * Keeps the map geometry for the client's current level and rebuilds it only when the level or
 * MTR's rail or route objects change. A build makes a track for every train rail. Then, for every
 * train route, it tags each platform rail, and each rail on the shortest chain between consecutive
 * platforms, with that route. clear empties the cache so the next get rebuilds.
 */
package com.lx862.mtrmap.mapdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.mtr.client.MinecraftClientData;
import org.mtr.core.data.Position;
import org.mtr.core.data.Rail;
import org.mtr.core.data.Route;
import org.mtr.core.data.RoutePlatformData;
import org.mtr.core.data.TransportMode;
import org.mtr.core.tool.Vector;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

/**
 * Map geometry of MTR's client rails and routes for the level the client is in, rebuilt only when that data changes.
 */
public final class MapDataCache {
	/**
	 * Result of one build; trackPatterns is derived in the constructor, so it always matches
	 * tracks and routePalette.
	 */
	public static final class DimensionData {
		public final List<MapTrack> tracks;
		public final Map<String, List<TrackRoutePalette.Entry>> routePalette;
		public final Map<String, TrackPatternLayout.Placement> trackPatterns;

		private DimensionData(List<MapTrack> tracks, Map<String, List<TrackRoutePalette.Entry>> routePalette) {
			this.tracks = tracks;
			this.routePalette = routePalette;
			this.trackPatterns = TrackPatternLayout.build(tracks, routePalette);
		}
	}

	private static final DimensionData EMPTY = new DimensionData(List.of(), Map.of());
	/**
	 * Compared by identity only, to detect a level change.
	 */
	private static Object world;
	private static List<Rail> rails = List.of();
	private static List<Route> routes = List.of();
	private static DimensionData data;

	private MapDataCache() {
	}

	public static DimensionData get(String dimension) {
		final ClientLevel level = Minecraft.getInstance().level;
		final MinecraftClientData client = MinecraftClientData.getInstance();
		// Any other dimension, or a missing level or MTR client, gives EMPTY without touching the
		// cache.
		if(level == null || client == null || !(level.dimension().location().getNamespace() + "/" + level.dimension().location().getPath()).equals(dimension)) {
			return EMPTY;
		}
		// Rebuilds on the first call, on a new level, or when any rail or route object was added,
		// removed, reordered or replaced; the copies are what let same() see later changes.
		if(data == null || world != level || !same(rails, client.rails) || !same(routes, client.routes)) {
			world = level;
			rails = List.copyOf(client.rails);
			routes = List.copyOf(client.routes);
			data = build(rails, routes);
		}
		return data;
	}

	public static void clear() {
		world = null;
		rails = List.of();
		routes = List.of();
		data = null;
	}

	private static DimensionData build(List<Rail> rails, List<Route> routes) {
		final List<MapTrack> tracks = new ArrayList<>();
		final Map<String, Rail> railsById = new HashMap<>();
		final Map<Position, List<Rail>> connections = new HashMap<>();
		for(Rail rail : rails) {
			if(rail.getTransportMode() != TransportMode.TRAIN) {
				continue;
			}
			final NativeRailCurve curve = NativeRailCurve.from(rail);
			// Each track stores its two end points as x, z, y arrays along with the curve.
			tracks.add(new MapTrack(rail.getHexId(), List.of(point(curve.position(0)), point(curve.position(curve.length()))), curve));
			railsById.put(rail.getHexId(), rail);
			for(Position position : ends(rail)) {
				connections.computeIfAbsent(position, ignored -> new ArrayList<>()).add(rail);
			}
		}
		final TrackRoutePalette palette = new TrackRoutePalette();
		for(Route route : routes) {
			if(route.getTransportMode() != TransportMode.TRAIN) {
				continue;
			}
			final TrackRoutePalette.Entry entry = new TrackRoutePalette.Entry(route.getHexId(), route.getName(), route.getColor(), RouteLineStyle.fromName(route.getRouteType().name()));
			Rail previous = null;
			// A platform's hex id is the hex id of the rail between the same two positions
			for(RoutePlatformData routePlatform : route.getRoutePlatforms()) {
				// Platforms with no train rail of that id are skipped without resetting previous,
				// so the chain bridges from the last known platform.
				final Rail platform = railsById.get(routePlatform.getPlatform().getHexId());
				if(platform == null) {
					continue;
				}
				palette.add(platform.getHexId(), entry);
				// A pair with no connecting rails adds only the platforms.
				if(previous != null) {
					for(Rail rail : shortestPath(previous, platform, connections)) {
						palette.add(rail.getHexId(), entry);
					}
				}
				previous = platform;
			}
		}
		return new DimensionData(List.copyOf(tracks), palette.build());
	}

	// Shortest chain of rails, by length, from either end of one rail to either end of another
	private static List<Rail> shortestPath(Rail from, Rail to, Map<Position, List<Rail>> connections) {
		// Dijkstra over rail end positions: distances holds the best length found to each
		// position, and via holds the rail used to reach it.
		final Map<Position, Double> distances = new HashMap<>();
		final Map<Position, Rail> via = new HashMap<>();
		final PriorityQueue<Map.Entry<Position, Double>> queue = new PriorityQueue<>(Map.Entry.comparingByValue());
		for(Position start : ends(from)) {
			// Start ends get no via entry, so the walk back stops there.
			distances.put(start, 0D);
			queue.add(Map.entry(start, 0D));
		}
		final List<Position> targets = ends(to);
		while(!queue.isEmpty()) {
			final Map.Entry<Position, Double> next = queue.poll();
			// Entries superseded by a shorter distance are skipped rather than removed from the
			// queue.
			if(next.getValue() > distances.get(next.getKey())) {
				continue;
			}
			// Entries leave the queue in distance order, so the first target polled is the
			// nearest; if the two rails share an end, that end is polled at 0 and the path is
			// empty.
			if(targets.contains(next.getKey())) {
				final List<Rail> path = new ArrayList<>();
				Position position = next.getKey();
				for(Rail rail = via.get(position); rail != null; rail = via.get(position)) {
					path.add(rail);
					position = other(rail, position);
				}
				return path;
			}
			for(Rail rail : connections.getOrDefault(next.getKey(), List.of())) {
				final Position other = other(rail, next.getKey());
				// E.g. at 40 along, a 25-long rail offers 65 to its far end, kept only if below
				// that end's current value, which is infinite when unseen.
				final double distance = next.getValue() + rail.railMath.getLength();
				if(distance < distances.getOrDefault(other, Double.POSITIVE_INFINITY)) {
					distances.put(other, distance);
					via.put(other, rail);
					queue.add(Map.entry(other, distance));
				}
			}
		}
		return List.of();
	}

	private static List<Position> ends(Rail rail) {
		final ObjectArraySet<Position> positions = new ObjectArraySet<>();
		rail.writePositions(positions);
		return List.copyOf(positions);
	}

	private static Position other(Rail rail, Position position) {
		final List<Position> ends = ends(rail);
		return ends.get(0).equals(position) ? ends.get(1) : ends.get(0);
	}

	// The same objects in the same order: MTR replaces its client data objects when they change
	private static boolean same(List<?> cached, Collection<?> current) {
		if(cached.size() != current.size()) {
			return false;
		}
		int i = 0;
		for(Object value : current) {
			if(cached.get(i++) != value) {
				return false;
			}
		}
		return true;
	}

	private static double[] point(Vector vector) {
		return new double[] {vector.x(), vector.z(), vector.y()};
	}
}
