// Stand-in for JourneyMap's UIState: the viewed dimension and the size of a block in screen pixels.
package journeymap.api.v2.client.util;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class UIState {
    public final ResourceKey<Level> dimension;
    public final double blockSize;

    public UIState(ResourceKey<Level> dimension, double blockSize) {
        this.dimension = dimension;
        this.blockSize = blockSize;
    }
}
