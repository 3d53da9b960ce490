// Stand-in for MTR's PositionAndRotation: where a bogie or car body sits and which way it faces, to place model points in the world.
package org.mtr.render;

import org.mtr.core.data.VehicleCar;
import org.mtr.core.tool.Vector;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class PositionAndRotation {

    @FunctionalInterface
    public interface Transformation<T> {
        T transform(T value, double angle);
    }

    @FunctionalInterface
    public interface Translation<T> {
        T transform(T value, double x, double y, double z);
    }

    private final Vector position;
    // rotateX(pitch) then rotateY(yaw) turns the local front (0, 0, 1) into the facing direction.
    private final double yaw;
    private final double pitch;
    private final double roll = 0;

    // A bogie between two path points, position1 in front of position2.
    public PositionAndRotation(Vector position1, Vector position2, double tiltAngle1, double tiltAngle2, boolean flag) {
        position = Vector.getAverage(position1, position2);
        yaw = yaw(position1, position2);
        pitch = pitch(position1, position2);
    }

    // A car body hung on its bogies (in the order of their positions, so the last bogie is the front one), centred on the car.
    public PositionAndRotation(ObjectArrayList<PositionAndRotation> bogies, VehicleCar vehicleCar, boolean flag) {
        final PositionAndRotation first = bogies.getFirst();
        final PositionAndRotation last = bogies.getLast();
        final Vector centre;
        if (bogies.size() >= 2) {
            yaw = yaw(last.position, first.position);
            pitch = pitch(last.position, first.position);
            centre = Vector.getAverage(first.position, last.position);
        } else {
            yaw = first.yaw;
            pitch = first.pitch;
            centre = first.position;
        }
        // The bogies' midpoint is (bogie1Position + bogie2Position) / 2 ahead of the car centre.
        final double back = -(vehicleCar.getBogie1Position() + vehicleCar.getBogie2Position()) / 2;
        final double cosPitch = Math.cos(pitch);
        position = centre.add(back * cosPitch * Math.sin(yaw), -back * Math.sin(pitch), back * cosPitch * Math.cos(yaw));
    }

    private static double yaw(Vector front, Vector back) {
        return Math.atan2(front.x() - back.x(), front.z() - back.z());
    }

    private static double pitch(Vector front, Vector back) {
        return Math.atan2(back.y() - front.y(), Math.hypot(front.x() - back.x(), front.z() - back.z()));
    }

    // Places a local value (x across, y up, z along the car, front is +z) in the world.
    public <T> T transformForwards(T initialValue, Transformation<T> rotateX, Transformation<T> rotateY, Transformation<T> rotateZ, Translation<T> translate) {
        T value = rotateX.transform(initialValue, pitch);
        value = rotateY.transform(value, yaw);
        value = rotateZ.transform(value, roll);
        return translate.transform(value, position.x(), position.y(), position.z());
    }
}
