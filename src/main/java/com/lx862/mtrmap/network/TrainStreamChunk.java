/*
 * Payload carrying one byte slice of a train stream together with its header fields. The codec
 * writes every field in declaration order, with integers as variable-length values, and the reader
 * reads them back in the same order.
 */
package com.lx862.mtrmap.network;

import com.lx862.mtrmap.train.TrainSnapshot;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TrainStreamChunk(long generation, String dimension, UUID epoch, long sequence, long sampleAgeMillis,
                               byte kind, int index, int count, int totalBytes, byte[] data) implements CustomPacketPayload {
    public static final Type<TrainStreamChunk> TYPE = new Type<>(MTRNetwork.id("train_chunk_v1"));
    public static final StreamCodec<FriendlyByteBuf, TrainStreamChunk> STREAM_CODEC = StreamCodec.of(
            (buffer, message) -> {
                buffer.writeVarLong(message.generation);
                // Dimensions longer than 256 characters fail on write and on read.
                buffer.writeUtf(message.dimension, 256);
                buffer.writeUUID(message.epoch);
                buffer.writeVarLong(message.sequence);
                buffer.writeVarLong(message.sampleAgeMillis);
                buffer.writeByte(message.kind);
                buffer.writeVarInt(message.index);
                buffer.writeVarInt(message.count);
                buffer.writeVarInt(message.totalBytes);
                // Slices longer than TrainSnapshot.CHUNK_BYTES are refused on decode, so a sender
                // has to keep each one within that size.
                buffer.writeByteArray(message.data);
            },
            buffer -> new TrainStreamChunk(buffer.readVarLong(), buffer.readUtf(256), buffer.readUUID(), buffer.readVarLong(),
                    buffer.readVarLong(), buffer.readByte(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readByteArray(TrainSnapshot.CHUNK_BYTES))
    );

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
