// Stand-in for JourneyMap's FullscreenEventRegistry: only the full-screen render event.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.FullscreenRenderEvent;
import journeymap.api.v2.common.event.impl.Event;

public final class FullscreenEventRegistry {
    public static final Event<FullscreenRenderEvent> FULLSCREEN_RENDER_EVENT = new Event<>();

    private FullscreenEventRegistry() {
    }
}
