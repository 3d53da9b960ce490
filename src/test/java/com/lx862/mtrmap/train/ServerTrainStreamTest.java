/*
 * Runs ServerTrainStream inside a host game with one overworld simulator. Each step records
 * whether the player got a status, chunks or nothing. Together the steps check that newer
 * generations win, that a stop request ends a subscription, and that a lease lapses without
 * renewal.
 */
package com.lx862.mtrmap.train;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lx862.mtrmap.network.TrainStreamChunk;
import com.lx862.mtrmap.network.TrainStreamRequest;
import com.lx862.mtrmap.network.TrainStreamStatus;

import host.Launch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.mtr.MTR;
import org.mtr.core.Main;
import org.mtr.core.simulation.Simulator;

class ServerTrainStreamTest {
	@Test
	void subscriptionsFollowGenerationsActivityAndLeases() throws Exception {
		// ServerTrainStream finds MTR's simulator through the mixin accessors: run inside a host game
		@SuppressWarnings("unchecked")
		var steps = (List<String>) ((Supplier<?>) Class.forName(InGame.class.getName(), true, Launch.gameLoader())
				.getConstructor().newInstance()).get();
		// Generation 2 subscribes (status 0, chunks); stale generation 1 leaves chunks flowing;
		// generation 2 stops, so nothing; generation 3 subscribes; 4.5 s on chunks still flow; a
		// further second later the lease has ended.
		assertEquals(List.of("status 0, chunks", "chunks", "nothing", "status 0, chunks", "chunks", "nothing"), steps);
	}

	/**
	 * Loaded by name through the game class loader and built through its public no-argument
	 * constructor, so it must stay public.
	 */
	public static final class InGame implements Supplier<List<String>> {
		private final List<CustomPacketPayload> sent = new ArrayList<>();
		private final MinecraftServer server = new MinecraftServer();
		/**
		 * The player's connection lists the chunk channel, so the stream may send trains to it.
		 */
		private final ServerPlayer player = new ServerPlayer(server, UUID.randomUUID(),
				new ServerGamePacketListenerImpl(Set.of(TrainStreamChunk.TYPE.id())));

		// Sends a request (if any), then runs the server for that long; says what reached the player
		private String step(TrainStreamRequest request, long millis) throws InterruptedException {
			// Only payloads from this step are reported.
			sent.clear();
			if (request != null)
				ServerTrainStream.request(player, request);
			// Ticks the stream and runs queued server tasks about every 20 ms until the time is
			// up.
			for (var end = System.nanoTime() + millis * 1_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
				ServerTrainStream.tick(server);
				server.runAllTasks();
			}
			// Only the first status is reported, followed by whether any chunk arrived.
			var status = sent.stream().filter(TrainStreamStatus.class::isInstance).map(p -> "status " + ((TrainStreamStatus) p).code() + ", ");
			var chunks = sent.stream().anyMatch(TrainStreamChunk.class::isInstance) ? "chunks" : "";
			var said = status.findFirst().orElse("") + chunks;
			return said.isEmpty() ? "nothing" : said;
		}

		@Override
		public List<String> get() {
			MTR.init(new Main(List.of(new Simulator("minecraft/overworld"))));
			// Every payload sent to a client lands in sent.
			PacketDistributor.clientbound = (target, payload) -> sent.add(payload);
			var steps = new ArrayList<String>();
			try {
				steps.add(step(new TrainStreamRequest(2, "minecraft/overworld", true), 700));
				// An older generation is ignored (the stream goes on), and stopping the current one ends it
				steps.add(step(new TrainStreamRequest(1, "minecraft/overworld", true), 300));
				steps.add(step(new TrainStreamRequest(2, "minecraft/overworld", false), 700));
				steps.add(step(new TrainStreamRequest(3, "minecraft/overworld", true), 700));
				// Without renewal the lease ends after 5 s
				steps.add(step(null, 4500));
				steps.add(step(null, 1000));
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// Ends the server stream once all steps are done.
			ServerTrainStream.stop();
			return steps;
		}
	}
}
