// Stand-in for JourneyMap's IClientAPI: handed to plugins; nothing of it is used here.
package journeymap.api.v2.client;

public interface IClientAPI {
}
