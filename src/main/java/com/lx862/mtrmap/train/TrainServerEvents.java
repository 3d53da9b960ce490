/*
 * Forwards NeoForge server events to ServerTrainStream: tick after each server tick, stop when the
 * server is stopping, and disconnect with the player's UUID on logout. The EventBusSubscriber
 * annotation registers these handlers for mod id mtrmap.
 */
package com.lx862.mtrmap.train;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "mtrmap")
public final class TrainServerEvents {
	private TrainServerEvents() {
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		ServerTrainStream.tick(event.getServer());
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		ServerTrainStream.stop();
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		ServerTrainStream.disconnect(event.getEntity().getUUID());
	}
}
