// Stand-in for MTR's Position: an integer block position, ordered by x, then y, then z.
package org.mtr.core.data;

public class Position implements Comparable<Position> {

    private final long x;
    private final long y;
    private final long z;

    public Position(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long getX() {
        return x;
    }

    public long getY() {
        return y;
    }

    public long getZ() {
        return z;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Position other && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (Long.hashCode(x) * 31 + Long.hashCode(y)) * 31 + Long.hashCode(z);
    }

    @Override
    public int compareTo(Position other) {
        if (x != other.x) {
            return Long.compare(x, other.x);
        }
        if (y != other.y) {
            return Long.compare(y, other.y);
        }
        return Long.compare(z, other.z);
    }

    @Override
    public String toString() {
        return "Position(" + x + ", " + y + ", " + z + ")";
    }
}
