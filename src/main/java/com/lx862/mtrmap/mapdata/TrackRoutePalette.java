package com.lx862.mtrmap.mapdata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes serving each track. Each route appears once per track, and every track lists its routes in
 * the same order, so shared bands line up across tracks.
 */
public final class TrackRoutePalette {
	public record Entry(String id, String name, int color, RouteLineStyle style) {}

	private final Map<String, Map<String, Entry>> tracks = new HashMap<>();

	public void add(String trackId, Entry entry) {
		tracks.computeIfAbsent(trackId, ignored -> new LinkedHashMap<>()).putIfAbsent(entry.id(), entry);
	}

	public Map<String, List<Entry>> build() {
		final Map<String, List<Entry>> result = new HashMap<>();
		tracks.forEach((trackId, entries) -> {
			final List<Entry> sorted = new ArrayList<>(entries.values());
			sorted.sort(Comparator.comparing(Entry::id));
			result.put(trackId, List.copyOf(sorted));
		});
		return Map.copyOf(result);
	}
}
