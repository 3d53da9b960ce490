// Stand-in for MTR's TwoPositionsBase: something lying between two positions, with an id that ignores their order.
package org.mtr.core.data;

public abstract class TwoPositionsBase {

    private final Position position1;
    private final Position position2;

    protected TwoPositionsBase(Position position1, Position position2) {
        this.position1 = position1;
        this.position2 = position2;
    }

    public Position getPosition1() {
        return position1;
    }

    public Position getPosition2() {
        return position2;
    }

    // Hex coordinates of the smaller position, then of the larger one, joined with '-'.
    public String getHexId() {
        final boolean swap = position1.compareTo(position2) > 0;
        final Position first = swap ? position2 : position1;
        final Position second = swap ? position1 : position2;
        return hex(first) + "-" + hex(second);
    }

    private static String hex(Position position) {
        return Long.toHexString(position.getX()) + "-" + Long.toHexString(position.getY()) + "-" + Long.toHexString(position.getZ());
    }
}
