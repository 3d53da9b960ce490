// Stand-in for MTR's RouteType: the service class of a route.
package org.mtr.core.data;

public enum RouteType {
    NORMAL, LIGHT_RAIL, HIGH_SPEED
}
