/*
 * Payload asking the server to turn a dimension's train stream on or off, as the active flag says,
 * tagged with a generation number.
 */
package com.lx862.mtrmap.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TrainStreamRequest(long generation, String dimension, boolean active) implements CustomPacketPayload {
    /**
     * MTRNetworkClient.canSendTrains looks for this channel to tell whether the server has the
     * mod.
     */
    public static final Type<TrainStreamRequest> TYPE = new Type<>(MTRNetwork.id("train_request_v1"));
    public static final StreamCodec<FriendlyByteBuf, TrainStreamRequest> STREAM_CODEC = StreamCodec.of(
            (buffer, message) -> {
                buffer.writeVarLong(message.generation);
                buffer.writeUtf(message.dimension, 256);
                buffer.writeBoolean(message.active);
            },
            buffer -> new TrainStreamRequest(buffer.readVarLong(), buffer.readUtf(256), buffer.readBoolean())
    );

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
