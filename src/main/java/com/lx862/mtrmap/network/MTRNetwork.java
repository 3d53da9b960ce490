/*
 * Declares the train stream's network protocol: one optional channel, version "1". It carries a
 * request payload from client to server, and status and chunk payloads from server to client. Each
 * payload is handed straight to the server or client stream. The other helpers build
 * mod-namespaced IDs, tell whether a player's connection has the chunk channel, and send a payload
 * to one player.
 */
package com.lx862.mtrmap.network;

import com.lx862.mtrmap.train.ClientTrainStream;
import com.lx862.mtrmap.train.ServerTrainStream;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MTRNetwork {
    private MTRNetwork() {
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mtrmap", path);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection go ahead when the other side lacks these payloads, so
        // senders must check the channel with canSendTrains first.
        event.registrar("1").optional()
                .playToServer(TrainStreamRequest.TYPE, TrainStreamRequest.STREAM_CODEC,
                        (payload, context) -> ServerTrainStream.request((ServerPlayer) context.player(), payload))
                .playToClient(TrainStreamStatus.TYPE, TrainStreamStatus.STREAM_CODEC,
                        (payload, context) -> ClientTrainStream.status(payload))
                .playToClient(TrainStreamChunk.TYPE, TrainStreamChunk.STREAM_CODEC,
                        (payload, context) -> ClientTrainStream.chunk(payload));
    }

    // The player's client has MTRMap when it takes train chunks
    public static boolean canSendTrains(ServerPlayer player) {
        return player.connection.hasChannel(TrainStreamChunk.TYPE);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
