// Stand-in for MTR's TransportMode: the kinds of vehicles.
package org.mtr.core.data;

public enum TransportMode {
    TRAIN, BOAT, CABLE_CAR, AIRPLANE
}
