// Stand-in for MTR's VehicleResource: a vehicle model, known by id and display name.
package org.mtr.resource;

import net.minecraft.network.chat.Component;

public class VehicleResource {

    private final String id;
    private final String name;

    public VehicleResource(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
