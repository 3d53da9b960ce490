// Stand-in for MTR's CustomResourceLoader: the registered vehicle models, per transport mode.
package org.mtr.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.mtr.core.data.TransportMode;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectIntImmutablePair;
import org.mtr.resource.VehicleResource;

public class CustomResourceLoader {

    private static final Map<TransportMode, List<VehicleResource>> VEHICLES = new EnumMap<>(TransportMode.class);

    public static synchronized void registerVehicle(TransportMode mode, VehicleResource resource) {
        VEHICLES.computeIfAbsent(mode, ignored -> new ArrayList<>()).add(resource);
    }

    // Calls the consumer with the resource and its index, only if one of that id was registered for that mode.
    public static void getVehicleById(TransportMode transportMode, String vehicleId, Consumer<ObjectIntImmutablePair<VehicleResource>> consumer) {
        ObjectIntImmutablePair<VehicleResource> found = null;
        synchronized (CustomResourceLoader.class) {
            final List<VehicleResource> resources = VEHICLES.getOrDefault(transportMode, List.of());
            for (int i = 0; i < resources.size(); i++) {
                if (resources.get(i).getId().equals(vehicleId)) {
                    found = new ObjectIntImmutablePair<>(resources.get(i), i);
                    break;
                }
            }
        }
        if (found != null) {
            consumer.accept(found);
        }
    }
}
