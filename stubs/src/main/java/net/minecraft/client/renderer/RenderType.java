// Stand-in for Minecraft's RenderType: names a batch of vertices.
package net.minecraft.client.renderer;

public record RenderType(String name) {
    private static final RenderType GUI = new RenderType("gui");

    public static RenderType gui() {
        return GUI;
    }
}
