// Stand-in for Minecraft's RenderSystem: only the face-culling switch, which the recorded GUI has no use for.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void disableCull() {
    }

    public static void enableCull() {
    }
}
