// Stand-in for MTR's RoutePlatformData: one stop of a route.
package org.mtr.core.data;

public class RoutePlatformData {

    private final Platform platform;

    public RoutePlatformData(Platform platform) {
        this.platform = platform;
    }

    public Platform getPlatform() {
        return platform;
    }
}
