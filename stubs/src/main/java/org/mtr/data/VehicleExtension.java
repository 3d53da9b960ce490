// Stand-in for MTR's VehicleExtension: the client-side copy of a vehicle, here the same as Vehicle.
package org.mtr.data;

import org.mtr.core.data.TransportMode;
import org.mtr.core.data.Vehicle;
import org.mtr.core.data.VehicleExtraData;

public class VehicleExtension extends Vehicle {

    public VehicleExtension(long id, TransportMode transportMode, VehicleExtraData vehicleExtraData, double railProgress, double speed, boolean reversed) {
        super(id, transportMode, vehicleExtraData, railProgress, speed, reversed);
    }
}
