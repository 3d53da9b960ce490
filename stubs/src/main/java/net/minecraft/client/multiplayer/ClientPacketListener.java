// Stand-in for Minecraft's ClientPacketListener: the client's connection and the payload channels the server has.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    private final Set<ResourceLocation> channels;

    public ClientPacketListener(Set<ResourceLocation> channels) {
        this.channels = Set.copyOf(channels);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }
}
