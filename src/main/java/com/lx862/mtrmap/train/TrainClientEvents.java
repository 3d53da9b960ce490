/*
 * Client event hooks for the train stream. Each client tick drives the stream, which sends its
 * requests from tick. Logging out empties the stream, the collected trains, the planar scenes and
 * the map data cache, all reached through static calls, so nothing from one server carries into
 * the next session.
 */
package com.lx862.mtrmap.train;

import com.lx862.mtrmap.mapdata.ClientPlanarScenes;
import com.lx862.mtrmap.mapdata.ClientTrainCollector;
import com.lx862.mtrmap.mapdata.MapDataCache;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "mtrmap", value = Dist.CLIENT)
public final class TrainClientEvents {
	private TrainClientEvents() {
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		ClientTrainStream.tick();
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		ClientTrainStream.clear();
		ClientTrainCollector.clear();
		ClientPlanarScenes.clear();
		MapDataCache.clear();
	}
}
