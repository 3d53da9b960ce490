// Stand-in for JourneyMap's IClientPlugin: a plugin that JourneyMap initialises with its client API.
package journeymap.api.v2.client;

public interface IClientPlugin {
    void initialize(IClientAPI api);

    String getModId();
}
