// Stand-in for MTR's Siding: a depot holding the vehicles it has sent out.
package org.mtr.core.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Siding {

    private final long id;
    // Safe to add to from the host while the simulator thread iterates.
    private final List<Vehicle> vehicles = new CopyOnWriteArrayList<>();

    public Siding(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void addVehicle(Vehicle vehicle) {
        vehicles.add(vehicle);
    }

    public void iterateVehicles(Consumer<Vehicle> consumer) {
        vehicles.forEach(consumer);
    }
}
