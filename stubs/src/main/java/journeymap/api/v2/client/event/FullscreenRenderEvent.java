// Stand-in for JourneyMap's FullscreenRenderEvent: one frame of the full-screen map being drawn.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import net.minecraft.client.gui.GuiGraphics;

public class FullscreenRenderEvent {
    private final IFullscreen fullscreen;
    private final GuiGraphics graphics;
    private final int mouseX;
    private final int mouseY;

    public FullscreenRenderEvent(IFullscreen fullscreen, GuiGraphics graphics, int mouseX, int mouseY) {
        this.fullscreen = fullscreen;
        this.graphics = graphics;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public IFullscreen getFullscreen() {
        return fullscreen;
    }

    public GuiGraphics getGraphics() {
        return graphics;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }
}
