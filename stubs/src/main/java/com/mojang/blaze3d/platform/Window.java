// Stand-in for Minecraft's Window: only its GUI scale.
package com.mojang.blaze3d.platform;

/**
 * The scale stays at 1 until set; Minecraft derives it from the window size and the GUI scale
 * option.
 */
public class Window {
    private double guiScale = 1;

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }
}
