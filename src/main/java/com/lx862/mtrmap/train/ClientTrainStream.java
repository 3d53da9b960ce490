/*
 * Client side of the global train stream. Map screens call cars() every frame, and through touch()
 * it records the viewed dimension and screen. While that screen stays open, tick() subscribes to
 * the dimension by sending a request every second, and it cancels when the screen closes. status()
 * handles the server's answer. chunk() collects the pieces of each transfer, hands the assembled
 * payload to one background decoder thread, and install(), run back on the game thread, applies
 * definitions or frames to the shared TrainAnchorBuffer. A generation counter is bumped on every
 * resubscribe, resync, cancel or clear, and together with the server epoch it lets replies and
 * decode results from an older subscription be discarded.
 */
package com.lx862.mtrmap.train;

import com.lx862.mtrmap.MTRMap;
import com.lx862.mtrmap.config.MTRMapConfig;
import com.lx862.mtrmap.mapdata.ClientTrainCollector;
import com.lx862.mtrmap.mapdata.MapCar;
import com.lx862.mtrmap.network.MTRNetworkClient;
import com.lx862.mtrmap.network.TrainStreamChunk;
import com.lx862.mtrmap.network.TrainStreamRequest;
import com.lx862.mtrmap.network.TrainStreamStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.mtr.client.MinecraftClientData;

public final class ClientTrainStream {
    /**
     * A definitions transfer and a frame transfer that share a sequence number are assembled
     * separately, because the key includes the kind.
     */
    private record Transfer(byte kind, long sequence) {
    }

    private static final TrainAnchorBuffer buffer = new TrainAnchorBuffer();
    private static final Map<Transfer, TrainFrameAssembly> transfers = new HashMap<>();
    /**
     * One worker thread with a queue of four tasks. When the queue is full, the default abort
     * policy throws RejectedExecutionException from execute. chunk() catches it as a
     * RuntimeException and resyncs.
     */
    private static final ThreadPoolExecutor decoder = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4),
            runnable -> {
                Thread thread = new Thread(runnable, "MTRMap-train-decoder");
                thread.setDaemon(true);
                return thread;
            }
    );
    /**
     * Every incoming status or chunk must carry this value. Incrementing it makes anything still
     * in flight for an older request obsolete.
     */
    private static long generation;
    /**
     * Time of the last touch() in nanoseconds. tick() treats the map as hidden once this is 2
     * seconds old.
     */
    private static long lastSeen;
    private static long lastRequest;
    /**
     * No request is sent before this time. It is set 2 seconds ahead after UNAVAILABLE and 1
     * second ahead after a resync.
     */
    private static long retryAt;
    private static String viewed;
    private static String subscribed;
    /**
     * The screen object that was open at the last touch(). tick() requires that same instance to
     * still be the open screen.
     */
    private static Object screen;
    /**
     * Epoch from the last ACCEPTED status. Chunks carrying any other epoch are ignored.
     */
    private static UUID epoch;
    private static boolean unsupported;
    private static boolean accepted;
    private static boolean error;
    private static String errorMessage = "";
    /**
     * These fields are the memo key for cars(). Resetting cachedTime to 0 after a new frame or a
     * cancel invalidates the cached list.
     */
    private static long cachedTime;
    private static long cachedSequence;
    private static double cachedMinX;
    private static double cachedMinZ;
    private static double cachedMaxX;
    private static double cachedMaxZ;
    private static double cachedScale;
    private static List<MapCar> cached = List.of();
    private static long lastDiagnostic;

    private ClientTrainStream() {
    }

    /**
     * A null dimension is ignored, so viewed, lastSeen and screen keep their old values.
     */
    public static void touch(String dimension) {
        if (dimension == null) {
            return;
        }
        viewed = dimension;
        lastSeen = System.nanoTime();
        screen = Minecraft.getInstance().screen;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // The map counts as visible only while a connection, a player and the touched screen all
        // exist, touch() ran within the last 2 seconds, and all three config switches are on.
        boolean visible = mc.getConnection() != null && mc.player != null && mc.screen != null && mc.screen == screen
                && now - lastSeen < 2_000_000_000L
                && MTRMapConfig.INSTANCE.enabled.get()
                && MTRMapConfig.INSTANCE.trainCarsEnabled.get()
                && MTRMapConfig.INSTANCE.networkSyncEnabled.get();
        if (!visible) {
            if (subscribed != null)
                cancel();
            return;
        }
        // When the server cannot take train requests, unsupported makes cars() fall back to
        // ClientTrainCollector and drawStatus() show the "nearby" state.
        if (!MTRNetworkClient.canSendTrains()) {
            unsupported = true;
            return;
        }
        unsupported = false;
        // On a dimension change the old subscription is cancelled and a new generation starts. The
        // timers are zeroed so the first request goes out on this same tick.
        if (!Objects.equals(viewed, subscribed)) {
            cancel();
            subscribed = viewed;
            generation++;
            lastRequest = 0L;
            retryAt = 0L;
        }
        if (now < retryAt) {
            return;
        }
        // The request is re-sent every second as a keepalive. Its flag is true here and false in
        // cancel().
        if (lastRequest == 0L || now - lastRequest >= 1_000_000_000L) {
            lastRequest = now;
            MTRNetworkClient.sendToServer(new TrainStreamRequest(generation, subscribed, true));
        }
        // Any partial transfer older than 5 seconds forces a resync, so a lost chunk cannot leave
        // a slot taken forever.
        if (!transfers.isEmpty() && transfers.values().stream().anyMatch(transfer -> now - transfer.createdNanos > 5_000_000_000L)) {
            resync("Incomplete train frame timed out");
        }
    }

    public static void status(TrainStreamStatus message) {
        if (!current(message.generation(), message.dimension())) {
            return;
        }
        if (message.code() == TrainStreamStatus.ACCEPTED) {
            // A new epoch means the server restarted the stream. Old frames, partial transfers and
            // queued decodes are thrown away. A decode already running is later rejected by
            // matches(), because its epoch no longer matches.
            if (!Objects.equals(epoch, message.epoch())) {
                buffer.clear();
                transfers.clear();
                decoder.getQueue().clear();
            }
            epoch = message.epoch();
            accepted = true;
            error = false;
        } else {
            error = true;
            errorMessage = message.message();
            if (message.code() == TrainStreamStatus.UNAVAILABLE) {
                accepted = false;
                generation++;
                retryAt = System.nanoTime() + 2_000_000_000L;
                lastRequest = 0L;
            }
        }
    }

    public static void chunk(TrainStreamChunk message) {
        if (!accepted || !current(message.generation(), message.dimension()) || !Objects.equals(epoch, message.epoch())) {
            return;
        }
        // A frame at or below the newest sequence already buffered is superseded and dropped
        // without an error.
        if (message.kind() == TrainSnapshot.FRAME && message.sequence() <= buffer.sequence()) {
            return;
        }
        // Any other kind, a sequence of 0 or less, or a sample age outside 0 to 86,400,000 ms (one
        // day) is treated as a broken stream.
        if ((message.kind() != TrainSnapshot.FRAME && message.kind() != TrainSnapshot.DEFINITIONS)
                || message.sequence() <= 0L
                || message.sampleAgeMillis() < 0L
                || message.sampleAgeMillis() > 86_400_000L) {
            resync("Invalid train frame type/age");
            return;
        }
        try {
            Transfer key = new Transfer(message.kind(), message.sequence());
            // At most two transfers can be assembled at once. Starting a third distinct kind and
            // sequence throws, and the catch below turns that into a resync.
            if (!transfers.containsKey(key) && transfers.size() >= 2) {
                throw new IllegalArgumentException("Too many train transfers");
            }
            TrainFrameAssembly transfer = transfers.computeIfAbsent(key, ignored -> new TrainFrameAssembly(
                    message.count(), message.totalBytes(), System.nanoTime()));
            // The method returns early until add reports the transfer complete. Only then is the
            // transfer removed from the map and its bytes joined.
            if (!transfer.add(message.index(), message.count(), message.totalBytes(), message.data())) {
                return;
            }
            transfers.remove(key);
            byte[] payload = transfer.assemble();
            // Decoding runs off the game thread. Both the result and any failure are posted back
            // through Minecraft.execute, so install and resync run on the game thread.
            decoder.execute(() -> {
                try {
                    Object value = message.kind() == TrainSnapshot.FRAME
                            ? TrainFrameCodec.frame(payload)
                            : TrainFrameCodec.definitions(payload);
                    Minecraft.getInstance().execute(() -> install(message, value));
                } catch (Exception exception) {
                    Minecraft.getInstance().execute(() -> {
                        // A failure from a subscription that has since been replaced is dropped
                        // instead of resyncing the new one.
                        if (matches(message)) {
                            resync(exception.getMessage());
                        }
                    });
                }
            });
        } catch (RuntimeException exception) {
            resync(exception.getMessage());
        }
    }

    private static void install(TrainStreamChunk message, Object value) {
        // The subscription may have changed while the payload was being decoded, so the check is
        // repeated here.
        if (!matches(message)) {
            return;
        }
        try {
            if (message.kind() == TrainSnapshot.DEFINITIONS) {
                buffer.define((List<TrainSnapshot.NamedDefinition>) value);
            } else {
                TrainSnapshot.Frame frame = (TrainSnapshot.Frame) value;
                // The decoded frame must agree with the chunk header. Otherwise an out-of-order
                // guard would be checked against the wrong number.
                if (frame.sequence() != message.sequence()) {
                    throw new IllegalArgumentException("Mismatched train sequence");
                }
                // The sample age is converted to nanoseconds, so 250 ms becomes 250,000,000 ns.
                // When the buffer takes the frame, the error flag is cleared and the cars() cache
                // is invalidated.
                if (buffer.accept(frame, System.nanoTime(), message.sampleAgeMillis() * 1_000_000L)) {
                    error = false;
                    cachedTime = 0L;

                    long now = System.nanoTime();
                    // Diagnostics are logged at most once every 5 seconds, and only with debug
                    // logging on.
                    if (MTRMapConfig.INSTANCE.debugLog.get() && now - lastDiagnostic > 5_000_000_000L) {
                        lastDiagnostic = now;
                        Optional<TrainSnapshot.Pose> first = frame.trains().stream()
                                .filter(pose -> pose.cars() > 0).findFirst();
                        var nativeClient = MinecraftClientData.getInstance();
                        MTRMap.LOGGER.info(
                                "[MTRMap] Global trains: {} trains, {} cars, {} unlocatable, {} bytes/frame; native nearby={}{}",
                                buffer.trains(), frame.trains().stream().mapToInt(TrainSnapshot.Pose::cars).sum(),
                                buffer.unlocatable(), message.totalBytes(),
                                nativeClient == null ? 0 : nativeClient.vehicles.size(),
                                first.isEmpty() ? "" : ", first XYZ=" + first.get().x + "/" + first.get().y + "/" + first.get().z);
                    }
                }
            }
        } catch (RuntimeException exception) {
            resync(exception.getMessage());
        }
    }

    private static boolean matches(TrainStreamChunk message) {
        return accepted && current(message.generation(), message.dimension()) && Objects.equals(epoch, message.epoch());
    }

    /**
     * Requires an active subscription, so everything is dropped after cancel() or clear().
     */
    private static boolean current(long generation, String dimension) {
        return subscribed != null && ClientTrainStream.generation == generation && subscribed.equals(dimension);
    }

    /**
     * Unlike cancel(), this keeps the buffer, so the last known trains stay drawn while a fresh
     * request, with a new generation, is sent after 1 second.
     */
    private static void resync(String reason) {
        error = true;
        errorMessage = reason == null ? "Train stream error" : reason;
        MTRMap.LOGGER.debug("[MTRMap] Train stream resync: {}", errorMessage);
        accepted = false;
        epoch = null;
        transfers.clear();
        decoder.getQueue().clear();
        generation++;
        lastRequest = 0L;
        retryAt = System.nanoTime() + 1_000_000_000L;
    }

    /**
     * The unsubscribe is sent with the current generation before it is incremented, so the server
     * can match it to the open subscription.
     */
    private static void cancel() {
        if (subscribed != null && MTRNetworkClient.canSendTrains()) {
            MTRNetworkClient.sendToServer(new TrainStreamRequest(generation, subscribed, false));
        }
        subscribed = null;
        generation++;
        accepted = false;
        epoch = null;
        error = false;
        buffer.clear();
        transfers.clear();
        decoder.getQueue().clear();
        cached = List.of();
        cachedTime = 0L;
    }

    /**
     * Full local reset, including the viewed dimension and screen. Unlike cancel(), it sends
     * nothing to the server.
     */
    public static void clear() {
        viewed = null;
        subscribed = null;
        screen = null;
        retryAt = 0L;
        lastRequest = 0L;
        lastSeen = 0L;
        generation++;
        error = false;
        accepted = false;
        unsupported = false;
        epoch = null;
        buffer.clear();
        transfers.clear();
        decoder.getQueue().clear();
        cached = List.of();
        cachedTime = 0L;
    }

    /**
     * Returns the local ClientTrainCollector list when sync is off or unsupported. It returns an
     * empty list until tick() has subscribed to the requested dimension.
     */
    public static List<MapCar> cars(String dimension, double minX, double minZ, double maxX, double maxZ, double scale) {
        touch(dimension);
        if (!MTRMapConfig.INSTANCE.networkSyncEnabled.get() || unsupported) {
            return ClientTrainCollector.get(dimension);
        }
        if (!Objects.equals(dimension, subscribed)) {
            return List.of();
        }
        long now = System.nanoTime();
        // While animating, time is a 1/60-second tick index, so a now of 1,000,000,000 ns gives 59
        // and the list is rebuilt about sixty times a second. Otherwise time is -1, and the list
        // is rebuilt only on a new sequence or a changed view.
        long time = buffer.animating(now) ? now / 16_666_667L : -1L;
        if (cachedTime != time || cachedSequence != buffer.sequence()
                || minX != cachedMinX || minZ != cachedMinZ
                || maxX != cachedMaxX || maxZ != cachedMaxZ
                || scale != cachedScale) {
            cached = buffer.cars(now, minX, minZ, maxX, maxZ, scale);
            cachedTime = time;
            cachedSequence = buffer.sequence();
            cachedMinX = minX;
            cachedMinZ = minZ;
            cachedMaxX = maxX;
            cachedMaxZ = maxZ;
            cachedScale = scale;
        }
        return cached;
    }

    public static void drawStatus(GuiGraphics graphics, String dimension) {
        if (!MTRMapConfig.INSTANCE.trainCarsEnabled.get()) {
            return;
        }
        long age = buffer.ageNanos(System.nanoTime());
        // States are checked in this order: nearby, error, loading (wrong dimension or no frame
        // yet), stale (newest data older than 3 seconds), slow, global. Global gets one colour and
        // every other state gets another.
        String key = unsupported || !MTRMapConfig.INSTANCE.networkSyncEnabled.get()
                ? "nearby"
                : error ? "error"
                : !Objects.equals(dimension, subscribed) || buffer.sequence() == 0L ? "loading"
                : age > 3_000_000_000L ? "stale"
                : buffer.slow() ? "slow" : "global";
        MutableComponent text = Component.translatable("mtrmap.train." + key, buffer.trains());
        if (buffer.unlocatable() > 0 && (key.equals("global") || key.equals("slow"))) {
            text.append(Component.translatable("mtrmap.train.unlocatable", buffer.unlocatable()));
        }
        graphics.drawString(Minecraft.getInstance().font, text, 8, graphics.guiHeight() - 14, key.equals("global") ? 0x92A9BD : 0xFFAD60, true);
    }
}
