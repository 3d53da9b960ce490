/*
 * Turns one train car into coloured quads set around the car's centre and heading, sends them to a
 * sink, and returns the full outline quad without sending it. The car's size on the map picks one
 * of three looks: a fixed-size marker drawn only for the leading car, a plain rectangle, or a
 * detailed one with bevelled ends and end bars. Quads are sent in this order: body, outline, car
 * colour, roof strip, end bars and head mark.
 */
package com.lx862.mtrmap.mapdata;

import java.util.function.Consumer;

final class TrainCarGeometry {

    private static final int OUTLINE = 0x172431;
    private static final int ROOF = 0xf4eedc;
    private static final int HEAD = 0xffd166;

    static PlanarMapScene.Quad draw(MapCar car, double scale, Consumer<PlanarMapScene.Quad> sink) {
        MapVertex front = car.frontRight().lerp(car.frontLeft(), 0.5);
        MapVertex back = car.backRight().lerp(car.backLeft(), 0.5);
        double dx = front.x() - back.x(), dz = front.z() - back.z();
        double length = Math.hypot(dx, dz);
        // Front and back midpoints that coincide give no heading, so the car is not drawn.
        if (length < 1E-6) {
            return null;
        }

        boolean marker = TrainDisplayScale.marker(length, scale);
        boolean detailed = TrainDisplayScale.detailed(length, scale);
        if (marker && !car.leading()) {
            return null;
        }

        double width = Math.hypot(car.frontRight().x() - car.frontLeft().x(), car.frontRight().z() - car.frontLeft().z());
        // w and l are half sizes in map pixels, with w at least 3.5; markers use a fixed 3.5 by 6.
        // Example: length 20 and width 3 at scale 1 give w=max(3.5, 2.3)=3.5 and l=9.3.
        double w = marker ? 3.5 : Math.max(3.5, width * scale / 2 + .8), l = marker ? 6 : length * scale / 2 - .7;
        // Dividing the unit heading by scale turns local pixel offsets back into world units.
        Symbol symbol = new Symbol(car, sink, (front.x() + back.x()) / 2, (front.z() + back.z()) / 2, dx / length / scale, dz / length / scale);

        if (detailed) {
            double bevel = 1;
            symbol.rect(-w, -l + bevel, w, l - bevel, 0xffffff);
            symbol.quad(-w + bevel, -l, w - bevel, -l, w, -l + bevel, -w, -l + bevel, 0xffffff);
            symbol.quad(-w, l - bevel, w, l - bevel, w - bevel, l, -w + bevel, l, 0xffffff);
        } else {
            symbol.rect(-w, -l, w, l, 0xffffff);
        }
        symbol.rect(-w + .65, -l + .65, w - .65, l - .65, OUTLINE);
        symbol.rect(-w + 1.3, -l + 1.3, w - 1.3, l - 1.3, car.color());
        symbol.rect(-w * .36, -l + 2.3, w * .36, l - 2.3, ROOF);
        if (detailed) {
            symbol.rect(-w + 1.4, -l + 1.5, w - 1.4, -l + 2.15, OUTLINE);
            symbol.rect(-w + 1.4, l - 2.15, w - 1.4, l - 1.5, OUTLINE);
        }
        if (car.leading()) {
            double direction = car.reversed() ? -1 : 1;
            // Two equal corners make a triangle pointing to the front, or to the back when the car
            // is reversed.
            symbol.quad(-1.15, direction * (l - 2.7), 1.15, direction * (l - 2.7), 0, direction * (l - .9), 0, direction * (l - .9), HEAD);
        }
        // Built with shape, so it is returned without going to the sink.
        return symbol.shape(w, l, w, -l, -w, -l, -w, l, OUTLINE);
    }

    /**
     * Local x runs across the car along (uz, -ux) and local y along the heading (ux, uz), both
     * offset from the centre.
     */
    private record Symbol(MapCar car, Consumer<PlanarMapScene.Quad> sink, double x, double z, double ux, double uz) {
        /**
         * Corners go front-right, back-right, back-left, front-left.
         */
        PlanarMapScene.Quad rect(double left, double back, double right, double front, int color) {
            return quad(right, front, right, back, left, back, left, front, color);
        }

        PlanarMapScene.Quad quad(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, int color) {
            PlanarMapScene.Quad q = shape(x1, y1, x2, y2, x3, y3, x4, y4, color);
            sink.accept(q);
            return q;
        }

        PlanarMapScene.Quad shape(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, int color) {
            return new PlanarMapScene.Quad(x + x1 * uz + y1 * ux, z - x1 * ux + y1 * uz, x + x2 * uz + y2 * ux, z - x2 * ux + y2 * uz, x + x3 * uz + y3 * ux, z - x3 * ux + y3 * uz, x + x4 * uz + y4 * ux, z - x4 * ux + y4 * uz, color, 255, car);
        }
    }
}
