/*
 * Turns the MTR Core simulator's trains into one TrainSnapshot frame on each call. It walks every
 * siding's vehicles and keeps only trains. Each siding and vehicle pair gets an integer handle,
 * and each distinct car-and-route definition gets an id, and both stay stable across calls while
 * the train or definition keeps appearing. For each car it records two endpoint positions, stored
 * relative to the first point. A train whose geometry fails a check still yields a pose, but with
 * definition 0 and no points. The instance holds the handles, ids and frame sequence between
 * calls.
 */
package com.lx862.mtrmap.train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.mtr.core.data.TransportMode;
import org.mtr.core.data.Vehicle;
import org.mtr.core.data.VehicleCar;
import org.mtr.core.data.VehicleExtraData;
import org.mtr.core.simulation.Simulator;
import org.mtr.core.tool.Vector;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;

public final class CoreTrainAdapter {
    /**
     * Pairs a frame with only the definitions its poses use this call, keyed by id.
     */
    public record Capture(TrainSnapshot.Frame frame, Map<Integer, TrainSnapshot.Definition> definitions) {
    }

    private record Key(long siding, long vehicle) {
    }

    private final Map<Key, Integer> handles = new HashMap<>();
    private final Map<TrainSnapshot.Definition, Integer> definitionIds = new HashMap<>();
    /**
     * These counters only increase, so an id that is pruned from a map is not handed out again to
     * a different train or definition.
     */
    private int nextHandle = 1;
    private int nextDefinition = 1;
    private long sequence;

    public Capture capture(Simulator simulator) {
        ArrayList<TrainSnapshot.Pose> poses = new ArrayList<>();
        HashSet<Key> seen = new HashSet<>();
        HashMap<Integer, TrainSnapshot.Definition> definitions = new HashMap<>();
        simulator.sidings.forEach(siding -> siding.iterateVehicles(vehicle -> {
            if (vehicle.getTransportMode() != TransportMode.TRAIN) {
                return;
            }
            // This throws outside the per-train try, so passing TrainSnapshot.MAX_TRAINS fails the
            // whole capture instead of producing a fallback pose.
            if (poses.size() >= TrainSnapshot.MAX_TRAINS) {
                throw new IllegalArgumentException("Global train capacity exceeded");
            }
            Key key = new Key(siding.getId(), vehicle.getId());
            seen.add(key);
            int handle = handles.computeIfAbsent(key, ignored -> nextHandle++);
            TrainSnapshot.Pose pose;
            try {
                VehicleExtraData extra = vehicle.vehicleExtraData;
                if (extra.immutablePath.isEmpty()) {
                    throw new IllegalArgumentException("No Core path");
                }
                ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<Vehicle.BogiePosition>>> positions = vehicle.getVehicleCarsAndPositions();
                if (positions.isEmpty() || positions.size() > TrainSnapshot.MAX_CARS) {
                    throw new IllegalArgumentException("Invalid Core consist");
                }
                ArrayList<TrainSnapshot.Car> cars = new ArrayList<>(positions.size());
                // Six doubles per car: the start x, y, z followed by the end x, y, z.
                double[] coordinates = new double[positions.size() * 6];
                for (int i = 0; i < positions.size(); i++) {
                    VehicleCar car = positions.get(i).left();
                    ObjectArrayList<Vehicle.BogiePosition> bogies = positions.get(i).right();
                    if (bogies.isEmpty() || bogies.size() > 2) {
                        throw new IllegalArgumentException("Invalid bogies");
                    }
                    Vector start;
                    Vector end;
                    // With one bogie, that bogie's two ends are the car's endpoints. With two
                    // bogies, the midpoint of each bogie is used instead.
                    if (bogies.size() == 1) {
                        start = bogies.getFirst().positionAndTiltAngle2().position();
                        end = bogies.getFirst().positionAndTiltAngle1().position();
                    } else {
                        start = midpoint(bogies.get(0));
                        end = midpoint(bogies.get(1));
                    }
                    int k = i * 6;
                    coordinates[k] = start.x();
                    coordinates[k + 1] = start.y();
                    coordinates[k + 2] = start.z();
                    coordinates[k + 3] = end.x();
                    coordinates[k + 4] = end.y();
                    coordinates[k + 5] = end.z();
                    cars.add(new TrainSnapshot.Car(car.getVehicleId(), (float) car.getLength(), (float) car.getWidth(), (float) ((car.getBogie1Position() + car.getBogie2Position()) / 2.0)));
                }
                Vehicle.PositionAndTiltAngle head = vehicle.getHeadPositionAndTiltAngle();
                if (head == null) {
                    throw new IllegalArgumentException("No Core head location");
                }
                // Every point must lie within max(16, 2 × train length + 16) blocks of the head. A
                // 100-block train allows 216 blocks. This rejects cars placed far from their
                // train.
                double limit = Math.max(16.0, extra.getTotalVehicleLength() * 2.0 + 16.0);
                for (int k = 0; k < coordinates.length; k += 3) {
                    double dx = coordinates[k] - head.position().x();
                    double dy = coordinates[k + 1] - head.position().y();
                    double dz = coordinates[k + 2] - head.position().z();
                    // The isFinite check also catches NaN or infinite coordinates, which would
                    // pass a plain distance comparison.
                    if (!Double.isFinite(dx + dy + dz) || Math.sqrt(dx * dx + dy * dy + dz * dz) > limit) {
                        throw new IllegalArgumentException("Unlocatable Core car");
                    }
                }
                TrainSnapshot.Definition definition = new TrainSnapshot.Definition(
                        cars, extra.getThisRouteName(), extra.getThisRouteDestination(),
                        extra.getThisRouteName().isBlank() ? 0xA6B3C1 : extra.getThisRouteColor());
                // A definition equal to one seen before reuses its id, so trains with the same
                // consist and route share a single entry.
                int definitionId = definitionIds.computeIfAbsent(definition, ignored -> nextDefinition++);
                // Points are stored as offsets from the first point of the first car
                float[] relative = new float[coordinates.length];
                for (int k = 0; k < relative.length; k++) {
                    // The index k % 3 always picks coordinates 0 to 2. For k = 4 (the first car's
                    // end y), the stored value is coordinates[4] − coordinates[1], and the first
                    // three entries are always 0.
                    relative[k] = (float) (coordinates[k] - coordinates[k % 3]);
                }
                pose = new TrainSnapshot.Pose(handle, definitionId, vehicle.getReversed(), extra.getIsCurrentlyManual(),
                        coordinates[0], coordinates[1], coordinates[2], relative);
                definitions.put(definitionId, definition);
            } catch (RuntimeException error) {
                // Any failure above still yields a pose under the same handle: definition 0, not
                // manual, origin at zero and no points.
                pose = new TrainSnapshot.Pose(handle, 0, vehicle.getReversed(), false, 0.0, 0.0, 0.0, new float[0]);
            }
            poses.add(pose);
        }));
        // Handles for trains that were not seen in this call are dropped.
        handles.keySet().retainAll(seen);
        // Only definitions that some train used in this call keep their ids.
        definitionIds.keySet().retainAll(new HashSet<>(definitions.values()));
        // The sequence is pre-incremented, so the first frame is 1. The frame also carries the
        // simulator's time and the current nanoTime in milliseconds.
        return new Capture(new TrainSnapshot.Frame(++sequence, simulator.getCurrentMillis(), System.nanoTime() / 1_000_000L, poses), Map.copyOf(definitions));
    }

    private static Vector midpoint(Vehicle.BogiePosition bogie) {
        return Vector.getAverage(bogie.positionAndTiltAngle1().position(), bogie.positionAndTiltAngle2().position());
    }
}
