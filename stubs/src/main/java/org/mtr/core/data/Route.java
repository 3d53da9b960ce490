// Stand-in for MTR's Route: a named, coloured route calling at platforms in order.
package org.mtr.core.data;

import java.util.List;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class Route {

    private final long id;
    private final String name;
    private final int color;
    private final RouteType routeType;
    private final TransportMode transportMode;
    private final ObjectArrayList<RoutePlatformData> routePlatforms = new ObjectArrayList<>();

    public Route(long id, String name, int color, RouteType routeType, TransportMode transportMode, List<Platform> platforms) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.routeType = routeType;
        this.transportMode = transportMode;
        platforms.forEach(platform -> routePlatforms.add(new RoutePlatformData(platform)));
    }

    public String getHexId() {
        return Long.toHexString(id);
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public RouteType getRouteType() {
        return routeType;
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public ObjectArrayList<RoutePlatformData> getRoutePlatforms() {
        return routePlatforms;
    }
}
