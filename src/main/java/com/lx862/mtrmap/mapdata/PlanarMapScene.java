/*
 * Builds the flat list of 2D quads that draws a planar map. buildStatic() produces the track and
 * route layer from tracks near the view: backing strips come first, then layered route quads, then
 * detail quads on top. withCars() wraps a static list in a new scene and adds quads for the cars
 * in view, recording one hit target per car. quads() presents static and car quads as a single
 * list with static quads first. pick() hit-tests the car targets.
 */
package com.lx862.mtrmap.mapdata;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.function.UnaryOperator;

public final class PlanarMapScene {
    public record Quad(double x1, double z1, double x2, double z2, double x3, double z3, double x4, double z4, int color, int alpha, MapCar car, boolean feather) {
        public Quad(double x1, double z1, double x2, double z2, double x3, double z3, double x4, double z4, int color, int alpha, MapCar car) { this(x1,z1,x2,z2,x3,z3,x4,z4,color,alpha,car,false); }
        /**
         * On a feathered quad, vertices 0 and 1 get alpha 0 and the other two get the quad's
         * alpha.
         */
        public int vertexAlpha(int index) { return feather && index < 2 ? 0 : alpha; }
        /**
         * The point counts as inside when it lies on the same side of all four edges, in either
         * winding. A tolerance of 1e-8 lets points on an edge count as inside. This test holds for
         * convex quads.
         */
        public boolean contains(double px, double pz) {
            double d1=cross(x1,z1,x2,z2,px,pz), d2=cross(x2,z2,x3,z3,px,pz), d3=cross(x3,z3,x4,z4,px,pz), d4=cross(x4,z4,x1,z1,px,pz);
            return !(d1>1e-8||d2>1e-8||d3>1e-8||d4>1e-8)||!(d1<-1e-8||d2<-1e-8||d3<-1e-8||d4<-1e-8);
        }
        private static double cross(double ox, double oz, double ax, double az, double px, double pz) { return (ax-ox)*(pz-oz)-(az-oz)*(px-ox); }
    }
    private final List<Quad> staticQuads;
    private final List<Quad> carQuads = new ArrayList<>(), carTargets = new ArrayList<>();
    private final List<Quad> quads;
    private PlanarMapScene(List<Quad> staticQuads) { this.staticQuads = staticQuads; quads = new Layers(staticQuads, carQuads); }
    public List<Quad> quads(){return quads;}
    public List<Quad> staticQuads(){return staticQuads;}
    public int carQuadCount(){return carQuads.size();}
    /**
     * Presents the two lists as a live, read-only concatenation. Car quads added to the second
     * list after construction appear without copying.
     */
    private static final class Layers extends AbstractList<Quad> implements RandomAccess {
        private final List<Quad> first;
        private final List<Quad> second;
        private Layers(List<Quad> first, List<Quad> second) {
            this.first = first;
            this.second = second;
        }
        @Override public Quad get(int index) {
            return index < first.size() ? first.get(index) : second.get(index - first.size());
        }
        @Override public int size() {
            return first.size() + second.size();
        }
    }
    /**
     * Targets are searched from last to first, so the most recently drawn car wins where targets
     * overlap. It returns null when no target contains the point.
     */
    public MapCar pick(double x, double z) {
        for (int i = carTargets.size() - 1; i >= 0; i--) {
            Quad quad = carTargets.get(i);
            if (quad.contains(x, z)) return quad.car;
        }
        return null;
    }

    public static PlanarMapScene build(List<MapTrack> tracks, Map<String, List<TrackRoutePalette.Entry>> palette,
        Map<String, TrackPatternLayout.Placement> patterns, List<MapCar> cars, boolean showTracks,
        boolean showRoutes, double scale, double minX, double minZ, double maxX, double maxZ) {
        return withCars(buildStatic(tracks, palette, patterns, showTracks, showRoutes, scale, minX, minZ, maxX, maxZ),
            cars, scale, minX, minZ, maxX, maxZ);
    }
    /**
     * The public overload tessellates each visible track at exactly the given scale. The
     * package-private overload lets the cache supply reused meshes instead.
     */
    public static List<Quad> buildStatic(List<MapTrack> tracks, Map<String, List<TrackRoutePalette.Entry>> palette,
        Map<String, TrackPatternLayout.Placement> patterns, boolean showTracks, boolean showRoutes, double scale,
        double minX, double minZ, double maxX, double maxZ) {
        return buildStatic(tracks, palette, patterns, showTracks, showRoutes, scale,
            minX, minZ, maxX, maxZ, track -> track.forScale(scale));
    }
    static List<Quad> buildStatic(List<MapTrack> tracks, Map<String, List<TrackRoutePalette.Entry>> palette,
        Map<String, TrackPatternLayout.Placement> patterns, boolean showTracks, boolean showRoutes, double scale,
        double minX, double minZ, double maxX, double maxZ, UnaryOperator<MapTrack> tessellator) {
        if (!Double.isFinite(scale) || scale <= 0) return List.of();
        List<Quad> target = new ArrayList<>();
        // The margin is 32 pixels plus 16 blocks, so at 2 pixels per block tracks up to 32 blocks
        // outside the view are kept. Only these tracks are passed to the tessellator.
        double curveMargin = 32 / scale + 16;
        List<MapTrack> visible = tracks.stream().filter(t -> t.intersects(minX - curveMargin, minZ - curveMargin, maxX + curveMargin, maxZ + curveMargin)).map(tessellator).toList();
        // Route profiles are built from all tracks, not only the visible ones.
        Map<String, RouteRibbonProfile> profiles = showRoutes ? RouteRibbonProfile.build(tracks, palette, patterns, scale, showTracks) : Map.of();
        var sink = new RouteRibbonGeometry.QuadSink() {
            @Override public void quad(double x1, double z1, double x2, double z2, double x3, double z3, double x4, double z4, int color, int alpha) {
                addTo(target, x1, z1, x2, z2, x3, z3, x4, z4, color, alpha, null);
            }
            @Override public void feather(double x1, double z1, double x2, double z2, double x3, double z3, double x4, double z4, int color, int alpha) {
                Quad quad = addTo(target, x1, z1, x2, z2, x3, z3, x4, z4, color, alpha, null);
                // After addTo() accepts the quad, it is the last element, so it is replaced with a
                // copy whose feather flag is set.
                if (quad != null) target.set(target.size() - 1, new Quad(x1, z1, x2, z2, x3, z3, x4, z4, color, alpha, null, true));
            }
        };
        for (var track : visible) {
            List<TrackRoutePalette.Entry> routeBands = palette.getOrDefault(track.id, List.of());
            double routeHalfWidth = showRoutes ? RouteRibbonGeometry.halfWidth(routeBands, scale) : 0;
            // A track is skipped when tracks are hidden and it has no route width. The negated
            // comparison also skips a NaN width.
            if (!showTracks && !(routeHalfWidth > 0)) continue;
            double halfWidth = RailRenderStyle.backingWidth(routeHalfWidth, scale, showTracks);
            RouteRibbonGeometry.drawStrip(track, patterns.getOrDefault(track.id, TrackPatternLayout.Placement.DEFAULT),
                showRoutes ? profiles.get(track.id) : null, halfWidth, scale, minX, minZ, maxX, maxZ, sink);
        }
        // In the layered pass, main route quads go straight into the target, while detail quads
        // are held back and appended once every track is done. Details from one track therefore
        // cannot be covered by another track's route quads.
        if (showRoutes) {
            // Detail quads are drawn after all route bodies
            List<Quad> details = new ArrayList<>();
            for (var track : visible) RouteRibbonGeometry.drawLayered(track, palette.getOrDefault(track.id, List.of()),
                patterns.getOrDefault(track.id, TrackPatternLayout.Placement.DEFAULT), profiles.get(track.id), scale, minX, minZ, maxX, maxZ,
                (x1, z1, x2, z2, x3, z3, x4, z4, color, alpha) -> addTo(target, x1, z1, x2, z2, x3, z3, x4, z4, color, alpha, null),
                (x1, z1, x2, z2, x3, z3, x4, z4, color, alpha) -> addTo(details, x1, z1, x2, z2, x3, z3, x4, z4, color, alpha, null));
            target.addAll(details);
        }
        return List.copyOf(target);
    }

    /**
     * Each call makes a new scene over the given static list. With an invalid scale the scene has
     * no cars. The car margin is 8 pixels, so 8 / scale blocks.
     */
    public static PlanarMapScene withCars(List<Quad> staticQuads, List<MapCar> cars,
        double scale, double minX, double minZ, double maxX, double maxZ) {
        PlanarMapScene scene = new PlanarMapScene(staticQuads);
        if (!Double.isFinite(scale) || scale <= 0) return scene;
        double carMargin = 8 / scale;
        for (MapCar car : cars) {
            if (!car.valid() || !car.intersects(minX - carMargin, minZ - carMargin, maxX + carMargin, maxZ + carMargin)) continue;
            // The geometry call appends the car's draw quads and returns its hit target. A null
            // target leaves the car drawn but unpickable.
            Quad target = TrainCarGeometry.draw(car, scale, scene.carQuads::add);
            if (target != null) scene.carTargets.add(target);
        }
        return scene;
    }

    /**
     * Rejects quads with any non-finite corner or with almost no area, and returns null for them.
     * The area term adds the cross products of triangles 1-2-3 and 1-3-4, giving twice the signed
     * area.
     */
    private static Quad addTo(List<Quad> target, double x1, double z1, double x2, double z2, double x3, double z3, double x4, double z4, int color, int alpha, MapCar car) {
        if (!(Double.isFinite(x1) && Double.isFinite(z1) && Double.isFinite(x2) && Double.isFinite(z2)
            && Double.isFinite(x3) && Double.isFinite(z3) && Double.isFinite(x4) && Double.isFinite(z4))) return null;
        double area=(x2-x1)*(z3-z1)-(z2-z1)*(x3-x1)+(x3-x1)*(z4-z1)-(z3-z1)*(x4-x1);
        if (Math.abs(area)<1e-9) return null;
        Quad quad = new Quad(x1, z1, x2, z2, x3, z3, x4, z4, color, alpha, car);
        target.add(quad); return quad;
    }
}
