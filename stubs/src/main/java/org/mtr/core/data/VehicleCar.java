// Stand-in for MTR's VehicleCar: the size of one car and where its bogies sit (relative to its centre, + is forwards).
package org.mtr.core.data;

public class VehicleCar {

    private final String vehicleId;
    private final double length;
    private final double width;
    private final double bogie1Position;
    private final double bogie2Position;

    public VehicleCar(String vehicleId, double length, double width, double bogie1Position, double bogie2Position) {
        this.vehicleId = vehicleId;
        this.length = length;
        this.width = width;
        this.bogie1Position = bogie1Position;
        this.bogie2Position = bogie2Position;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public double getLength() {
        return length;
    }

    public double getWidth() {
        return width;
    }

    public double getBogie1Position() {
        return bogie1Position;
    }

    public double getBogie2Position() {
        return bogie2Position;
    }
}
