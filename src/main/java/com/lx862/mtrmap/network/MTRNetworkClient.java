/*
 * Client-side network helpers: a check that the server registered the train request channel, and a
 * send through NeoForge's PacketDistributor.
 */
package com.lx862.mtrmap.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MTRNetworkClient {
    private MTRNetworkClient() {
    }

    // The server has MTRMap when it takes train stream requests
    public static boolean canSendTrains() {
        final ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // False when there is no connection, for example before joining a world, so callers need
        // no null check.
        return connection != null && connection.hasChannel(TrainStreamRequest.TYPE);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
