// Stand-in for MTR's MinecraftClientData: what the client knows about rails, routes and nearby vehicles.
package org.mtr.client;

import org.mtr.core.data.Rail;
import org.mtr.core.data.Route;
import org.mtr.data.VehicleExtension;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

public class MinecraftClientData {

    private static final MinecraftClientData INSTANCE = new MinecraftClientData();

    public final ObjectArraySet<Rail> rails = new ObjectArraySet<>();
    public final ObjectArraySet<Route> routes = new ObjectArraySet<>();
    public final ObjectArraySet<VehicleExtension> vehicles = new ObjectArraySet<>();

    public static MinecraftClientData getInstance() {
        return INSTANCE;
    }
}
