// Stand-in for NeoForge's PacketDistributor: hands payloads to the connection that the host set up.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /**
     * Throws until the host assigns a sender; NeoForge has no such field.
     */
    public static Consumer<CustomPacketPayload> serverbound = payload -> {
        throw new IllegalStateException("Not connected");
    };
    public static BiConsumer<ServerPlayer, CustomPacketPayload> clientbound = (player, payload) -> {
        throw new IllegalStateException("Not connected");
    };

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        serverbound.accept(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        clientbound.accept(player, payload);
    }
}
