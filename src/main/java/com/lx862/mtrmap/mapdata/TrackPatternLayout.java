/*
 * Gives each rail a Placement so that a repeating block pattern runs on without a break along
 * connected rails. Rails of nonzero length are sorted by id and grouped by snapped endpoints. Each
 * endpoint then keeps at most two rails that pass through it. Walks follow these pairs from open
 * ends first and around closed rings after, recording each rail's direction and the distance
 * covered before it. Rails meeting at a two-rail joint then get matching end normals, which
 * Placement.normalX and normalZ return in place of the rail's own normals.
 */
package com.lx862.mtrmap.mapdata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TrackPatternLayout {
    /**
     * Block length for open chains; a ring replaces it with a length that divides its total
     * evenly.
     */
    public static final double BLOCK_LENGTH = 16;

    /**
     * End-point normal override, plus the id of the rail on the other side of the joint.
     */
    public record Join(double normalX, double normalZ, String neighborId) {}

    /**
     * Key for a rail end. Input points are read as x, z, then an optional height; a 2D point gets
     * NaN height, which record equality still matches to another NaN.
     */
    private record Endpoint(double x, double y, double z) {
        static Endpoint at(double[] point) {
            return new Endpoint(snap(point[0]), point.length >= 3 ? snap(point[2]) : Double.NaN, snap(point[1]));
        }
        private static double snap(double value) {
            // Rounds to four decimals so nearly equal coordinates share one key; negative zero
            // becomes zero because record equality tells signed zeros apart.
            double snapped = Math.rint(value * 10000) / 10000;
            return snapped == 0 ? 0 : snapped;
        }
    }

    /**
     * reversed means the walk entered at the last point; distance is the chain length covered
     * before this rail; start and end are optional joins for the first and last points.
     */
    public record Placement(boolean reversed, double distance, double blockLength, Join start, Join end) {
        public Placement(boolean reversed, double distance, double blockLength) {
            this(reversed, distance, blockLength, null, null);
        }
        public static final Placement DEFAULT = new Placement(false, 0, BLOCK_LENGTH);
        public double normalX(MapTrack track, int point) {
            // The first point takes the start join and the last point the end join; a null join or
            // a middle point falls back to the rail's own normal.
            Join join = point == 0 ? start : point == track.points.size() - 1 ? end : null;
            return join == null ? track.normalX[point] : join.normalX;
        }
        public double normalZ(MapTrack track, int point) {
            Join join = point == 0 ? start : point == track.points.size() - 1 ? end : null;
            return join == null ? track.normalZ[point] : join.normalZ;
        }
    }

    public static Map<String, Placement> build(List<MapTrack> tracks) {
        return build(tracks, Map.of());
    }

    public static Map<String, Placement> build(List<MapTrack> tracks, Map<String, List<TrackRoutePalette.Entry>> palette) {
        // Sorting by id fixes the order in which walks start, and ties between equally scored
        // pairs in continuation keep the earlier pair.
        List<MapTrack> ordered = tracks.stream()
            .filter(track -> track.length() > 0)
            .sorted(Comparator.comparing(track -> track.id))
            .toList();
        Map<Endpoint, List<MapTrack>> incident = new HashMap<>();
        for (MapTrack track : ordered) {
            // A rail whose two ends snap to the same point is listed twice under that key.
            incident.computeIfAbsent(start(track), ignored -> new ArrayList<>()).add(track);
            incident.computeIfAbsent(end(track), ignored -> new ArrayList<>()).add(track);
        }

        // Each endpoint keeps at most two rails that continue through it; walks only pass along these pairs.
        Map<Endpoint, List<MapTrack>> continuations = new HashMap<>();
        incident.forEach((point, rails) -> continuations.put(point, continuation(point, rails, palette)));

        Map<String, Placement> result = new HashMap<>();
        Set<String> visited = new HashSet<>();
        // Begin at openings, where a chain of continuations ends. Closed rings have no
        // opening, so they are walked from their lexically first segment.
        for (MapTrack track : ordered) {
            // Rails continuing at both ends are reached by walks from elsewhere, so only rails
            // with an open end start one here.
            if (continuations.get(start(track)).contains(track) && continuations.get(end(track)).contains(track)) continue;
            // Start from the open end, or from the first point if both ends are open.
            Endpoint origin = !continuations.get(start(track)).contains(track) ? start(track) : end(track);
            walk(track, origin, continuations, visited, result);
        }
        // Rails still unvisited are walked from their first point, which is how closed rings get
        // placed; walk skips visited rails.
        for (MapTrack track : ordered) walk(track, start(track), continuations, visited, result);

        // At each two-rail junction both arms get an end normal along the bisector,
        // lengthened with the angle up to a factor of two.
        for (Map.Entry<Endpoint, List<MapTrack>> entry : continuations.entrySet()) {
            if (entry.getValue().size() != 2) continue;
            MapTrack a = entry.getValue().get(0);
            MapTrack b = entry.getValue().get(1);
            // A rail looping onto its own endpoint appears twice and gets no join.
            if (a == b) continue;
            boolean aStart = start(a).equals(entry.getKey());
            boolean bStart = start(b).equals(entry.getKey());
            double[] ta = outward(a, aStart);
            double[] tb = outward(b, bStart);
            // Example: a straight joint with ta=(1,0) and tb=(-1,0) gives n=(0,-2), length 2, dot
            // 1 and factor 0.5, so each join is a unit normal.
            double nx = ta[1] - tb[1];
            double nz = tb[0] - ta[0];
            double length = Math.hypot(nx, nz);
            // Tangents pointing the same way give a zero normal, and the joint keeps the rails'
            // own normals.
            if (length < 1e-8) continue;
            double dot = (nx * -tb[1] + nz * tb[0]) / length;
            double factor = Math.min(2.0, 1.0 / Math.max(0.5, dot)) / length;
            // When a ends and b begins at the joint, both get the same vector; a rail meeting the
            // joint at the other end gets the sign flipped.
            attach(result, a, aStart, new Join(nx * factor * (aStart ? -1 : 1), nz * factor * (aStart ? -1 : 1), b.id));
            attach(result, b, bStart, new Join(nx * factor * (bStart ? 1 : -1), nz * factor * (bStart ? 1 : -1), a.id));
        }
        return Map.copyOf(result);
    }

    /**
     * Picks the rails that pass through an endpoint. Two rails are kept whatever their angle, and
     * a lone rail yields an empty list, so walks stop there. With three or more rails, only pairs
     * at least 120 degrees apart qualify, scoring four per shared palette route id plus
     * straightness. Example: a straight pair (dot -1) sharing one route scores 5, while a straight
     * pair sharing none scores 1.
     */
    private static List<MapTrack> continuation(Endpoint point, List<MapTrack> rails, Map<String, List<TrackRoutePalette.Entry>> palette) {
        if (rails.size() == 2) return rails;
        List<MapTrack> best = List.of();
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < rails.size(); i++) {
            MapTrack a = rails.get(i);
            double[] ta = outward(a, start(a).equals(point));
            for (int j = i + 1; j < rails.size(); j++) {
                MapTrack b = rails.get(j);
                double[] tb = outward(b, start(b).equals(point));
                double dot = ta[0] * tb[0] + ta[1] * tb[1];
                // A dot above -0.5 means the pair bends by more than 60 degrees from straight.
                if (dot > -0.5) continue;
                int common = 0;
                for (TrackRoutePalette.Entry route : palette.getOrDefault(a.id, List.of())) {
                    if (palette.getOrDefault(b.id, List.of()).stream().anyMatch(other -> other.id().equals(route.id()))) common++;
                }
                double score = common * 4 - dot;
                if (score > bestScore) { bestScore = score; best = List.of(a, b); }
            }
        }
        return best;
    }

    /**
     * Unit direction leaving the endpoint, in the first two point coordinates. Curves turn the
     * stored end normal by 90 degrees, with the sign flipped at the last point. Polylines aim at
     * the first later point more than 1e-8 away, and coincident points return zero.
     */
    private static double[] outward(MapTrack track, boolean start) {
        if (track.curve != null) {
            int i = start ? 0 : track.points.size() - 1;
            return new double[] { track.normalZ[i] * (start ? 1 : -1), track.normalX[i] * (start ? -1 : 1) };
        }
        double[] p = start ? track.points.getFirst() : track.points.getLast();
        for (int i = 1; i < track.points.size(); i++) {
            double[] q = track.points.get(start ? i : track.points.size() - 1 - i);
            double length = Math.hypot(q[0] - p[0], q[1] - p[1]);
            if (length > 1e-8) return new double[] { (q[0] - p[0]) / length, (q[1] - p[1]) / length };
        }
        return new double[] { 0, 0 };
    }

    /**
     * Replaces one end's join and keeps the other; the rail must already have a placement, which
     * the walks in build give every kept rail.
     */
    private static void attach(Map<String, Placement> result, MapTrack track, boolean start, Join join) {
        Placement p = result.get(track.id);
        result.put(track.id, new Placement(p.reversed, p.distance, p.blockLength, start ? join : p.start, start ? p.end : join));
    }

    /**
     * Follows continuation pairs from origin, stopping at a point whose pair is missing or lacks
     * the current rail, or at a rail already visited.
     */
    private static void walk(MapTrack track, Endpoint origin, Map<Endpoint, List<MapTrack>> incident, Set<String> visited, Map<String, Placement> result) {
        Endpoint point = origin;
        double distance = 0;
        List<String> chain = new ArrayList<>();
        while (visited.add(track.id)) {
            boolean reversed = !start(track).equals(point);
            result.put(track.id, new Placement(reversed, distance, BLOCK_LENGTH));
            chain.add(track.id);
            distance += track.length();
            point = reversed ? start(track) : end(track);
            List<MapTrack> next = incident.get(point);
            if (next.size() != 2 || !next.contains(track)) break;
            track = next.get(0).id.equals(track.id) ? next.get(1) : next.get(0);
        }
        // A chain back at origin is a ring, and an even count of blocks is fitted to it. Example:
        // length 100 gives round(100/32)=3, so block=100/6≈16.67; length 10 gives max(1,0)=1, so
        // block=5.
        if (!chain.isEmpty() && point.equals(origin)) {
            double block = distance / (2 * Math.max(1, Math.round(distance / (BLOCK_LENGTH * 2))));
            for (String id : chain) {
                Placement placement = result.get(id);
                result.put(id, new Placement(placement.reversed, placement.distance, block));
            }
        }
    }

    private static Endpoint start(MapTrack track) {
        return Endpoint.at(track.points.getFirst());
    }

    private static Endpoint end(MapTrack track) {
        return Endpoint.at(track.points.getLast());
    }

    private TrackPatternLayout() {}
}
