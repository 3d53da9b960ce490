// Stand-in for Minecraft's GuiGraphics: records the vertices, strings and tooltip drawn on a GUI of a given size.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {
    }

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    public final List<MultiBufferSource.Vertex> vertices = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Component> tooltip = new ArrayList<>();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(vertices);

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(text.getString(), x, y, color));
        // Advances a fixed 6 per character and ignores font and shadow, where the game measures
        // the text with the font.
        return x + text.getString().length() * 6;
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        tooltip.addAll(lines);
    }
}
