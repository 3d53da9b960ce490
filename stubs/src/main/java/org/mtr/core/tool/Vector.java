// Stand-in for MTR's Vector: an immutable 3D point or direction with the few operations the mod uses.
package org.mtr.core.tool;

public record Vector(double x, double y, double z) {

    public static Vector getAverage(Vector a, Vector b) {
        return new Vector((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    public Vector add(double x, double y, double z) {
        return new Vector(this.x + x, this.y + y, this.z + z);
    }

    // Rotation about the x axis, right-handed: +y turns towards +z.
    public Vector rotateX(double angle) {
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Vector(x, y * cos - z * sin, y * sin + z * cos);
    }

    // Rotation about the y axis, right-handed: +z turns towards +x, so rotateY(atan2(dx, dz)) maps (0, 0, 1) onto (dx, dz).
    public Vector rotateY(double angle) {
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Vector(x * cos + z * sin, y, z * cos - x * sin);
    }

    // Rotation about the z axis, right-handed: +x turns towards +y.
    public Vector rotateZ(double angle) {
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Vector(x * cos - y * sin, x * sin + y * cos, z);
    }

    public double distanceTo(Vector other) {
        final double dx = x - other.x;
        final double dy = y - other.y;
        final double dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
