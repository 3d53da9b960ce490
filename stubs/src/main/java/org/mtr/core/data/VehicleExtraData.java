// Stand-in for MTR's VehicleExtraData: a vehicle's path, cars and route labels.
package org.mtr.core.data;

import java.util.List;

public class VehicleExtraData {

    public final List<Rail> immutablePath;
    private final List<VehicleCar> vehicleCars;
    private final double totalVehicleLength;
    private final String routeName;
    private final String routeDestination;
    private final int routeColor;
    private final boolean manual;

    public VehicleExtraData(List<Rail> path, List<VehicleCar> cars, String routeName, String routeDestination, int routeColor, boolean manual) {
        immutablePath = List.copyOf(path);
        vehicleCars = List.copyOf(cars);
        totalVehicleLength = vehicleCars.stream().mapToDouble(VehicleCar::getLength).sum();
        this.routeName = routeName;
        this.routeDestination = routeDestination;
        this.routeColor = routeColor;
        this.manual = manual;
    }

    public List<VehicleCar> getVehicleCars() {
        return vehicleCars;
    }

    public double getTotalVehicleLength() {
        return totalVehicleLength;
    }

    public String getThisRouteName() {
        return routeName;
    }

    public String getThisRouteDestination() {
        return routeDestination;
    }

    public int getThisRouteColor() {
        return routeColor;
    }

    public boolean getIsCurrentlyManual() {
        return manual;
    }
}
