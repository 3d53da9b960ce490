// Stand-in for MTR's Vehicle: a train running along its path of rails, with its cars and bogies placed behind its head.
package org.mtr.core.data;

import java.util.List;

import org.mtr.core.tool.Vector;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;

public class Vehicle {

    public record PositionAndTiltAngle(Vector position, double tiltAngle) {
    }

    public record BogiePosition(PositionAndTiltAngle positionAndTiltAngle1, PositionAndTiltAngle positionAndTiltAngle2) {
    }

    public final VehicleExtraData vehicleExtraData;
    private final long id;
    private final TransportMode transportMode;
    private final double speed;
    private final boolean reversed;
    // The path: each rail, whether it is walked from position2, and the path distance where it starts.
    private final Rail[] rails;
    private final boolean[] railReversed;
    private final double[] railStarts;
    private final double pathLength;
    // Distance of the head along the path; written only by the simulator thread.
    private volatile double railProgress;

    public Vehicle(long id, TransportMode transportMode, VehicleExtraData vehicleExtraData, double railProgress, double speed, boolean reversed) {
        this.id = id;
        this.transportMode = transportMode;
        this.vehicleExtraData = vehicleExtraData;
        this.speed = speed;
        this.reversed = reversed;

        final List<Rail> path = vehicleExtraData.immutablePath;
        rails = path.toArray(new Rail[0]);
        railReversed = new boolean[rails.length];
        railStarts = new double[rails.length];
        double distance = 0;
        Position previousEnd = null;
        for (int i = 0; i < rails.length; i++) {
            final Rail rail = rails[i];
            if (previousEnd == null) {
                // The first rail runs from position1, unless it is its position1 that joins the next rail.
                railReversed[i] = i + 1 < rails.length && touches(rails[i + 1], rail.getPosition1()) && !touches(rails[i + 1], rail.getPosition2());
            } else {
                // Later rails run away from the end nearest to where the previous rail stopped.
                railReversed[i] = distanceSquared(rail.getPosition2(), previousEnd) < distanceSquared(rail.getPosition1(), previousEnd);
            }
            previousEnd = railReversed[i] ? rail.getPosition1() : rail.getPosition2();
            railStarts[i] = distance;
            distance += rail.railMath.getLength();
        }
        pathLength = distance;
        this.railProgress = wrap(railProgress);
    }

    public long getId() {
        return id;
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public boolean getReversed() {
        return reversed;
    }

    public void simulate(long millis) {
        railProgress = wrap(railProgress + speed * millis / 1000);
    }

    public ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<BogiePosition>>> getVehicleCarsAndPositions() {
        final ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<BogiePosition>>> result = new ObjectArrayList<>();
        if (rails.length == 0) {
            return result;
        }
        double carFront = railProgress;
        for (final VehicleCar car : vehicleExtraData.getVehicleCars()) {
            final double centre = carFront - car.getLength() / 2;
            final ObjectArrayList<BogiePosition> bogies = new ObjectArrayList<>();
            bogies.add(bogieAt(centre + car.getBogie1Position()));
            if (car.getBogie2Position() != car.getBogie1Position()) {
                bogies.add(bogieAt(centre + car.getBogie2Position()));
            }
            result.add(new ObjectObjectImmutablePair<>(car, bogies));
            carFront -= car.getLength();
        }
        return result;
    }

    public PositionAndTiltAngle getHeadPositionAndTiltAngle() {
        return rails.length == 0 ? null : new PositionAndTiltAngle(pathPosition(railProgress), 0);
    }

    private BogiePosition bogieAt(double distance) {
        return new BogiePosition(new PositionAndTiltAngle(pathPosition(distance + 1), 0), new PositionAndTiltAngle(pathPosition(distance - 1), 0));
    }

    // The point at this distance along the whole path (clamped to the path).
    private Vector pathPosition(double distance) {
        int index = rails.length - 1;
        while (index > 0 && railStarts[index] > distance) {
            index--;
        }
        return rails[index].railMath.getPosition(distance - railStarts[index], railReversed[index]);
    }

    // Keeps the head within [total car length, path length], wrapping back to the start when it runs off either end.
    private double wrap(double progress) {
        final double min = Math.min(vehicleExtraData.getTotalVehicleLength(), pathLength);
        final double span = pathLength - min;
        if (!(span > 0)) {
            return pathLength;
        }
        if (progress > pathLength) {
            return min + (progress - min) % span;
        }
        if (progress < min) {
            return pathLength - (min - progress) % span;
        }
        return progress;
    }

    private static boolean touches(Rail rail, Position position) {
        return rail.getPosition1().equals(position) || rail.getPosition2().equals(position);
    }

    private static double distanceSquared(Position a, Position b) {
        final double dx = a.getX() - b.getX();
        final double dy = a.getY() - b.getY();
        final double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
