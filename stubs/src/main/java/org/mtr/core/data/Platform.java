// Stand-in for MTR's Platform: a platform lying along the rail between two positions.
package org.mtr.core.data;

public class Platform extends TwoPositionsBase {

    public Platform(Position position1, Position position2) {
        super(position1, position2);
    }
}
