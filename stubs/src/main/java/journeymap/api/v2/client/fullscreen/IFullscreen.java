// Stand-in for JourneyMap's IFullscreen: the open full-screen map.
package journeymap.api.v2.client.fullscreen;

import journeymap.api.v2.client.util.UIState;

public interface IFullscreen {
    UIState getUiState();

    double getCenterBlockX(boolean raw);

    double getCenterBlockZ(boolean raw);
}
