/*
 * Drives ClientTrainStream through a subscribe, an accepted status and bad chunks. It checks that
 * a chunk with an unknown kind or a negative age turns the drawn status into the error text and
 * triggers a resync that can be accepted again.
 */
package com.lx862.mtrmap.train;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lx862.mtrmap.network.TrainStreamChunk;
import com.lx862.mtrmap.network.TrainStreamRequest;
import com.lx862.mtrmap.network.TrainStreamStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class ClientTrainStreamTest {
	private static final String DIMENSION = "minecraft/overworld";
	private static final UUID EPOCH = UUID.randomUUID();

	/**
	 * Draws the status for the dimension and returns the first text drawn, here a translation key.
	 */
	private static String status() {
		var graphics = new GuiGraphics(480, 270);
		ClientTrainStream.drawStatus(graphics, DIMENSION);
		return graphics.texts.getFirst().text();
	}

	private static TrainStreamChunk chunk(long generation, byte kind, long age) {
		// Only generation, kind and age vary; the other fields stay fixed, with a one-byte body.
		return new TrainStreamChunk(generation, DIMENSION, EPOCH, 1, age, kind, 0, 1, 1, new byte[1]);
	}

	@Test
	void invalidChunkKindOrAgeResyncs() {
		var requests = new ArrayList<TrainStreamRequest>();
		// Collects every request the client sends to the server.
		PacketDistributor.serverbound = payload -> requests.add((TrainStreamRequest) payload);
		var minecraft = Minecraft.getInstance();
		// The connection lists the request channel, so requests may be sent.
		minecraft.setConnection(new ClientPacketListener(Set.of(TrainStreamRequest.TYPE.id())));
		minecraft.player = new LocalPlayer(UUID.randomUUID());
		minecraft.screen = new Screen(Component.literal("map"));
		ClientTrainStream.clear();
		// Registers a view of the dimension; the tick then sends exactly one subscribe request.
		ClientTrainStream.cars(DIMENSION, 0, 0, 1, 1, 1);
		ClientTrainStream.tick();
		// The generation is taken from the request rather than chosen by the test.
		var generation = requests.getLast().generation();
		assertEquals(List.of(new TrainStreamRequest(generation, DIMENSION, true)), requests);

		ClientTrainStream.status(new TrainStreamStatus(generation, DIMENSION, EPOCH, TrainStreamStatus.ACCEPTED, ""));
		assertEquals("mtrmap.train.loading", status());
		// Kind 7 is not a chunk kind the stream accepts.
		ClientTrainStream.chunk(chunk(generation, (byte) 7, 0));
		assertEquals("mtrmap.train.error", status());
		// The resync moved to the next generation; accepted again, an impossible age resyncs too
		ClientTrainStream.status(new TrainStreamStatus(generation + 1, DIMENSION, EPOCH, TrainStreamStatus.ACCEPTED, ""));
		assertEquals("mtrmap.train.loading", status());
		ClientTrainStream.chunk(chunk(generation + 1, TrainSnapshot.FRAME, -1));
		assertEquals("mtrmap.train.error", status());
		// Static stream state is reset for other tests.
		ClientTrainStream.clear();
	}
}
