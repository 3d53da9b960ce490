// Stand-in for Minecraft's ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private boolean disconnected;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, UUID uuid, ServerGamePacketListenerImpl connection) {
        super(uuid);
        this.server = server;
        this.connection = connection;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }
}
