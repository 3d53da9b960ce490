/*
 * Server-to-client reply to a train stream request: it echoes the request's generation and
 * dimension and carries the server's stream epoch, a result code (ACCEPTED, UNAVAILABLE or ERROR)
 * and a message.
 */
package com.lx862.mtrmap.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TrainStreamStatus(long generation, String dimension, UUID epoch, int code, String message) implements CustomPacketPayload {
    public static final int ACCEPTED = 0;
    public static final int UNAVAILABLE = 1;
    public static final int ERROR = 2;
    public static final Type<TrainStreamStatus> TYPE = new Type<>(MTRNetwork.id("train_status_v1"));
    /**
     * Fields are written and read in the same fixed order. Both strings are capped at 256
     * characters, so a longer dimension or message fails to encode rather than being cut short.
     */
    public static final StreamCodec<FriendlyByteBuf, TrainStreamStatus> STREAM_CODEC = StreamCodec.of(
            (buffer, message) -> {
                buffer.writeVarLong(message.generation);
                buffer.writeUtf(message.dimension, 256);
                buffer.writeUUID(message.epoch);
                buffer.writeVarInt(message.code);
                buffer.writeUtf(message.message, 256);
            },
            buffer -> new TrainStreamStatus(buffer.readVarLong(), buffer.readUtf(256), buffer.readUUID(), buffer.readVarInt(), buffer.readUtf(256))
    );

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
