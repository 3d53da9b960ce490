// Stand-in for Minecraft's PoseStack: the current transform of GUI drawing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    /**
     * The one identity pose never changes: there is no pushPose or popPose here, unlike
     * Minecraft's PoseStack.
     */
    private final Pose last = new Pose(new Matrix4f());

    public Pose last() {
        return last;
    }

    public record Pose(Matrix4f pose) {
    }
}
