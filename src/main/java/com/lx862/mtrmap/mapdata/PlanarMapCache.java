/*
 * Keeps the last static quad layer and the last car layer of a planar map so that repeated
 * requests for a similar view skip rebuilding. The static layer is built for a padded area around
 * the view. It is reused while the source revision and rail list are the same objects, the scale
 * and layer flags are unchanged, and the view stays inside the padded area. Curve meshes
 * tessellated at a power-of-two scale can survive a static rebuild. The car layer is rebuilt only
 * when the pose list changes. Any layer pushing the quad count past maxQuads is returned uncached
 * and empties the cache.
 */
package com.lx862.mtrmap.mapdata;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlanarMapCache {
    public static final int DEFAULT_MAX_QUADS = 100_000;
    private final int maxQuads;
    /**
     * Compared by identity through a weak reference. If the revision object is collected, get() no
     * longer matches and the next call rebuilds.
     */
    private WeakReference<Object> source;
    private double scale;
    private boolean tracks, routes;
    private double minX, minZ, maxX, maxZ, curveScale;
    private List<PlanarMapScene.Quad> geometry;
    private WeakReference<List<MapCar>> cars;
    private PlanarMapScene scene;
    private long staticBuilds, carBuilds, curveBuilds;
    private Map<String, MapTrack> meshes = Map.of();

    public PlanarMapCache() { this(DEFAULT_MAX_QUADS); }
    public PlanarMapCache(int maxQuads) {
        if (maxQuads < 0) throw new IllegalArgumentException("Negative cache budget");
        this.maxQuads = maxQuads;
    }

    /**
     * Invalid scale or bounds return an empty scene without touching the cache. The static layer
     * uses the exact pixelsPerBlock, while curves are tessellated at the rounded-up power-of-two
     * scale.
     */
    public PlanarMapScene get(Object sourceRevision, List<MapTrack> rails,
        Map<String, List<TrackRoutePalette.Entry>> palette, Map<String, TrackPatternLayout.Placement> patterns,
        List<MapCar> poses, boolean showTracks, boolean showRoutes, double pixelsPerBlock,
        double minX, double minZ, double maxX, double maxZ) {
        if (!valid(pixelsPerBlock, minX, minZ, maxX, maxZ))
            return PlanarMapScene.withCars(List.of(), List.of(), 1, 0, 0, 0, 0);
        if (geometry == null || source == null || source.get() != sourceRevision || scale != pixelsPerBlock
            || tracks != showTracks || routes != showRoutes || minX < this.minX || minZ < this.minZ || maxX > this.maxX || maxZ > this.maxZ) {
            // The padding is 15% of the view on each side, but at least 64 pixels' worth of
            // blocks. For a 200-block-wide view at 2 pixels per block this is max(30, 32) = 32
            // blocks.
            double xPadding = Math.max((maxX - minX) * 0.15, 64 / pixelsPerBlock), zPadding = Math.max((maxZ - minZ) * 0.15, 64 / pixelsPerBlock);
            double paddedMinX = minX - xPadding, paddedMinZ = minZ - zPadding, paddedMaxX = maxX + xPadding, paddedMaxZ = maxZ + zPadding;
            // If the padded bounds overflow to non-finite values, the exact view is cached
            // instead.
            boolean usePadding = valid(pixelsPerBlock, paddedMinX, paddedMinZ, paddedMaxX, paddedMaxZ);
            this.minX = usePadding ? paddedMinX : minX; this.minZ = usePadding ? paddedMinZ : minZ;
            this.maxX = usePadding ? paddedMaxX : maxX; this.maxZ = usePadding ? paddedMaxZ : maxZ;
            // Curves are tessellated at the next power of two at or above the current scale
            double bucket = Math.scalb(1.0, Math.getExponent(pixelsPerBlock)); if (bucket < pixelsPerBlock) bucket *= 2;
            double lodScale = Double.isFinite(bucket) ? bucket : pixelsPerBlock;
            // Earlier meshes are offered only for the same revision object and the same bucket;
            // otherwise every curve is tessellated again.
            Map<String, MapTrack> previous = source != null && source.get() == sourceRevision && curveScale == lodScale ? meshes : Map.of();
            Map<String, MapTrack> nextMeshes = new HashMap<>(); int[] keptPoints = { 0 };
            // Straight tracks pass through untouched. A curve reuses its earlier mesh only when it
            // is the same curve object. Meshes are kept for later only while their total point
            // count fits the budget, but every mesh is still used in this build. The counter is a
            // one-element array so the lambda can update it.
            var built = PlanarMapScene.buildStatic(rails, palette, patterns, showTracks, showRoutes, pixelsPerBlock, this.minX, this.minZ, this.maxX, this.maxZ, track -> {
                if (track.curve == null) return track;
                MapTrack reused = previous.get(track.id);
                if (reused == null || reused.curve != track.curve) { reused = track.forScale(lodScale); curveBuilds++; }
                if ((long)keptPoints[0] + reused.points.size() <= maxQuads) { nextMeshes.put(track.id, reused); keptPoints[0] += reused.points.size(); }
                return reused;
            });
            staticBuilds++;
            // When the static layer alone exceeds the budget, the whole cache is dropped, so the
            // next call rebuilds from scratch.
            if (built.size() > maxQuads) {
                var uncached = PlanarMapScene.withCars(built, poses, pixelsPerBlock, this.minX, this.minZ, this.maxX, this.maxZ);
                carBuilds++;
                clear();
                return uncached;
            }
            // Committing new static geometry also discards the car scene, because that scene was
            // built on the old static list.
            source = new WeakReference<>(sourceRevision); meshes = Map.copyOf(nextMeshes); curveScale = lodScale; scale = pixelsPerBlock; this.tracks = showTracks; routes = showRoutes;
            geometry = built; cars = null; scene = null;
        }
        // Poses are matched by list identity, so changing a list's contents in place does not
        // trigger a rebuild.
        if (scene == null || cars == null || cars.get() != poses) {
            var next = PlanarMapScene.withCars(geometry, poses, pixelsPerBlock, this.minX, this.minZ, this.maxX, this.maxZ);
            carBuilds++;
            // When static and car quads together exceed the budget, the fresh scene is returned
            // but nothing is kept.
            if ((long)geometry.size() + next.carQuadCount() > maxQuads) { clear(); return next; }
            cars = new WeakReference<>(poses); scene = next;
        }
        return scene;
    }
    private static boolean valid(double scale, double minX, double minZ, double maxX, double maxZ) {
        return Double.isFinite(scale) && scale > 0 && Double.isFinite(minX) && Double.isFinite(minZ) && Double.isFinite(maxX) && Double.isFinite(maxZ) && maxX >= minX && maxZ >= minZ;
    }
    public void clear() { source = null; geometry = null; cars = null; scene = null; meshes = Map.of(); }
    public long staticBuilds() { return staticBuilds; } public long curveBuilds() { return curveBuilds; } public long carBuilds() { return carBuilds; }
    /**
     * Counts the retained scene including car quads; this is 0 after clear() or before the car
     * layer is first built.
     */
    public int retainedQuads() { return scene != null ? scene.quads().size() : 0; }
}
