// Stand-in for Minecraft's RenderSystem: only the face-culling switch.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static boolean cull = true;

    private RenderSystem() {
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableCull() {
        cull = true;
    }

    public static boolean cull() {
        return cull;
    }
}
