/*
 * Streams train positions for a whole dimension to subscribed players as fixed-size chunks.
 * request throttles each player's requests, orders them by generation, and attaches each
 * subscription to a per-dimension Source that every viewer of that dimension shares. tick runs
 * only for the owning server. It expires lapsed subscriptions and schedules at most one capture
 * per source every 250 ms: simulator.run captures, a single-thread encoder encodes, and
 * server.execute publishes. It then sends each subscriber's pending snapshot, limited by a
 * per-player token bucket and a per-tick server byte budget. stop discards all state and uses the
 * cancelled flags to make queued work return early.
 */
package com.lx862.mtrmap.train;

import com.lx862.mtrmap.MTRMap;
import com.lx862.mtrmap.mixin.MTRAccessorMixin;
import com.lx862.mtrmap.mixin.MainAccessorMixin;
import com.lx862.mtrmap.network.MTRNetwork;
import com.lx862.mtrmap.network.TrainStreamChunk;
import com.lx862.mtrmap.network.TrainStreamRequest;
import com.lx862.mtrmap.network.TrainStreamStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.mtr.core.simulation.Simulator;

public final class ServerTrainStream {
	/**
	 * Subscriptions not renewed within 5 s, in nanoseconds, are dropped in tick, so a client must
	 * keep re-sending an active request with the same generation.
	 */
	private static final long LEASE = 5_000_000_000L;
	/**
	 * Minimum spacing between captures of one source, 250 ms, which is the 4 Hz named in the
	 * accepted status.
	 */
	private static final long PERIOD = 250_000_000L;
	/**
	 * Refill rate of each subscriber's token bucket, 2 MiB per second; the bucket itself is capped
	 * at 393216 bytes (384 KiB).
	 */
	private static final double BYTES_PER_SECOND = 2.0 * 1024 * 1024;
	/**
	 * Volatile because the capture and encode tasks on other threads compare against it to abandon
	 * work after stop or a server change.
	 */
	private static volatile MinecraftServer owner;
	/**
	 * One thread with a queue of two; when both are busy, execute throws
	 * RejectedExecutionException, which the capture task's catch passes to failed.
	 */
	private static ThreadPoolExecutor encoder;
	/**
	 * Keyed by player UUID, holding at most one subscription per player, which a newer generation
	 * replaces.
	 */
	private static final Map<UUID, Subscription> subscriptions = new HashMap<>();
	/**
	 * Keyed by dimension; one Source serves every subscription to that dimension, so each
	 * dimension is captured and encoded once however many players view it.
	 */
	private static final Map<String, Source> sources = new HashMap<>();
	/**
	 * Time of each player's last request, used to drop requests that arrive under 100 ms apart.
	 */
	private static final Map<UUID, Long> requestTimes = new HashMap<>();
	private ServerTrainStream() {
	}

	/**
	 * Capture state for one dimension's simulator: pending and the timing fields change on the
	 * server thread, while cancelled is also read by the simulator and encoder tasks.
	 */
	private static final class Source {
		final Simulator simulator;
		/**
		 * New for each Source, so the epoch in chunks and statuses changes whenever the underlying
		 * simulator is replaced.
		 */
		final UUID epoch = UUID.randomUUID();
		final CoreTrainAdapter adapter = new CoreTrainAdapter();
		/**
		 * Per-definition encodings keyed by id, kept across samples so unchanged definitions are
		 * not re-encoded every capture.
		 */
		final Map<Integer, byte[]> encodedDefinitions = new HashMap<>();
		boolean pending;
		volatile boolean cancelled;
		long nextSample, lastWarning, lastSourceCheck;

		Source(Simulator simulator) {
			this.simulator = simulator;
		}
	}

	/**
	 * One encoded sample: the frame bytes plus an immutable map of every definition it references,
	 * each already encoded.
	 */
	private record Encoded(long sequence, long captureMillis, byte[] frame, Map<Integer, byte[]> definitions) {
	}

	private record Message(byte kind, long sequence, byte[] bytes) {
	}

	/**
	 * Transfer in progress for one subscriber; message and part form the cursor of the next chunk
	 * to send.
	 */
	private static final class Outbound {
		final Encoded snapshot;
		final List<Message> messages = new ArrayList<>();
		int message, part;

		/**
		 * known holds the definition ids the client already has, so only the others are packed
		 * into the definitions message.
		 */
		Outbound(Encoded snapshot, Set<Integer> known) {
			this.snapshot = snapshot;
			final var missing = new ArrayList<byte[]>();
			snapshot.definitions.forEach((id, data) -> {
				if (!known.contains(id)) {
					missing.add(data);
				}
			});
			// Definitions the client does not know yet are sent ahead of the frame
			if (!missing.isEmpty()) {
				try {
					// All missing definitions go into one merged message that carries the frame's
					// sequence.
					messages.add(new Message(TrainSnapshot.DEFINITIONS, snapshot.sequence, TrainFrameCodec.mergeDefinitions(missing)));
				} catch (IOException exception) {
					// A merge failure leaves the constructor as an unchecked exception, raised
					// inside tick.
					throw new IllegalArgumentException("Cannot assemble train definitions", exception);
				}
			}
			messages.add(new Message(TrainSnapshot.FRAME, snapshot.sequence, snapshot.frame));
		}
	}

	/**
	 * One player's subscription; known is updated only once a whole snapshot has been delivered.
	 */
	private static final class Subscription {
		final ServerPlayer player;
		final long generation;
		final String dimension;
		final Source source;
		final Set<Integer> known = new HashSet<>();
		long renewed, lastRequest, tokenTime;
		/**
		 * Starts full at the bucket cap, so a new subscriber can receive up to 384 KiB before the
		 * refill rate limits it.
		 */
		double tokens = 393216.0;
		/**
		 * active is the snapshot being sent; latest is the newest one waiting, and a newer publish
		 * overwrites it.
		 */
		Outbound active;
		Encoded latest;

		Subscription(ServerPlayer player, TrainStreamRequest request, Source source, long now) {
			this.player = player;
			generation = request.generation();
			dimension = request.dimension();
			this.source = source;
			// lastRequest is not changed after construction, so it holds the time this
			// subscription was created.
			tokenTime = lastRequest = renewed = now;
		}
	}

	/**
	 * Binds the stream to a server; a call with a different server first runs stop, so state from
	 * the previous server is discarded.
	 */
	private static void initialize(MinecraftServer server) {
		if (owner == server)
			return;
		stop();
		owner = server;
		encoder = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2), runnable -> {
			final var thread = new Thread(runnable, "MTRMap-train-encoder");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Handles subscribe, renew and cancel. A request with the current generation renews the lease,
	 * or ends the subscription if inactive; a higher generation creates a new subscription; a
	 * lower one is ignored as stale.
	 */
	public static void request(ServerPlayer player, TrainStreamRequest request) {
		final var server = player.getServer();
		if (server == null || !MTRNetwork.canSendTrains(player) || request.generation() <= 0)
			return;
		initialize(server);
		final long now = System.nanoTime();
		// The timestamp is stored before the check, so even a rejected request moves the 100 ms
		// window forward.
		final Long requestedAt = requestTimes.put(player.getUUID(), now);
		if (requestedAt != null && (now - requestedAt) < 100_000_000L)
			return;
		Subscription old = subscriptions.get(player.getUUID());
		if (old != null && request.generation() < old.generation)
			return;
		// A request with the same generation but a different dimension is ignored instead of
		// switching dimensions.
		if (old != null && request.generation() == old.generation) {
			if (!old.dimension.equals(request.dimension()))
				return;
			if (!request.active()) {
				subscriptions.remove(player.getUUID());
				return;
			}
			old.renewed = now;
			return;
		}
		// An inactive request with a new generation leaves any existing subscription as it is.
		if (!request.active())
			return;
		// Refuses to replace a subscription less than 200 ms after it was created.
		if (old != null && now - old.lastRequest < 200_000_000L)
			return;
		final var simulator = findSimulator(request.dimension());
		if (simulator == null) {
			MTRNetwork.sendToPlayer(player, new TrainStreamStatus(request.generation(), request.dimension(), new UUID(0, 0), TrainStreamStatus.UNAVAILABLE, "No simulator for this dimension"));
			return;
		}
		var source = sources.get(request.dimension());
		// A Source is reused only while it wraps the same simulator instance; otherwise a new one
		// with a new epoch takes its place in the map.
		if (source == null || source.simulator != simulator) {
			source = new Source(simulator);
			sources.put(request.dimension(), source);
		}
		final var sub = new Subscription(player, request, source, now);
		subscriptions.put(player.getUUID(), sub);
		status(sub, TrainStreamStatus.ACCEPTED, "Whole-dimension stream; target 4 Hz");
	}

	/**
	 * Returns the simulator whose dimension matches, found through the accessor mixins; a
	 * RuntimeException during the lookup is logged at debug level and yields null.
	 */
	private static Simulator findSimulator(String dimension) {
		try {
			final var main = MTRAccessorMixin.getMain();
			if (main == null) return null;

			for (final var simulator : ((MainAccessorMixin) main).getSimulators()) {
				if (simulator.dimension.equals(dimension)) {
					return simulator;
				}
			}
			return null;
		} catch (RuntimeException exception) {
			MTRMap.LOGGER.debug("[MTRMap] Train source not ready", exception);
			return null;
		}
	}

	/**
	 * Must be called on every server tick with the owning server; calls with any other server
	 * return at once.
	 */
	public static void tick(MinecraftServer server) {
		if (owner != server)
			return;
		final long now = System.nanoTime();
		// Expiry runs first so the next step can cancel sources whose last viewer has just gone.
		subscriptions.values().removeIf(sub -> now - sub.renewed > LEASE || sub.player.hasDisconnected());
		sources.entrySet().removeIf(entry -> {
			if (subscriptions.values().stream().anyMatch(sub -> sub.source == entry.getValue()))
				return false;
			// Setting cancelled makes any capture or encode task already queued for this source
			// return without work.
			entry.getValue().cancelled = true;
			return true;
		});
		// Iterates a copy because the loop body removes entries when a simulator has changed.
		for (final var entry : List.copyOf(sources.entrySet())) {
			final var source = entry.getValue();
			// Once a second each source checks that it still wraps the simulator found for its
			// dimension; if not, its subscribers are told to resubscribe and are dropped.
			if (now - source.lastSourceCheck >= 1_000_000_000L) {
				source.lastSourceCheck = now;
				if (findSimulator(entry.getKey()) != source.simulator) {
					for (final var sub : subscriptions.values()) {
						if (sub.source == source)
							status(sub, TrainStreamStatus.UNAVAILABLE, "Simulator changed; resubscribe");
					}
					subscriptions.values().removeIf(sub -> sub.source == source);
					source.cancelled = true;
					sources.remove(entry.getKey());
					continue;
				}
			}
			// pending keeps one sample in flight per source; only the publish step or failed
			// clears it.
			if (source.pending || now < source.nextSample)
				continue;
			source.pending = true;
			// The next sample time is set when a sample is scheduled, and no new one starts while
			// pending is set, so a slow pipeline lowers the rate below 4 Hz instead of queueing
			// work.
			source.nextSample = now + PERIOD;
			final String dimension = entry.getKey();
			// Capture on the simulator thread, encode on the encoder thread, publish on the server thread
			source.simulator.run(() -> {
				if (owner != server || source.cancelled)
					return;
				try {
					final var capture = source.adapter.capture(source.simulator);
					// Read into a local so the null check and execute see the same executor even
					// if stop clears the field in between.
					final var executor = encoder;
					if (owner != server || executor == null) return;
					executor.execute(() -> {
						if (owner != server || source.cancelled)
							return;
						try {
							final byte[] frame = TrainFrameCodec.frame(capture.frame());
							// Drops cached encodings for definitions the capture no longer
							// references, so the cache follows the current capture.
							source.encodedDefinitions.keySet().retainAll(capture.definitions().keySet());
							int total = 0;
							for (final var definition : capture.definitions().entrySet()) {
								if (!source.encodedDefinitions.containsKey(definition.getKey())) {
									source.encodedDefinitions.put(definition.getKey(), TrainFrameCodec.definitions(
											List.of(new TrainSnapshot.NamedDefinition(definition.getKey(), definition.getValue()))));
								}
								// The limit applies to the sum of every referenced definition, not
								// only new ones; for example three cached definitions of 400 bytes
								// give a total of 1200.
								total += source.encodedDefinitions.get(definition.getKey()).length;
								if (total > TrainSnapshot.MAX_BYTES)
									throw new IOException("Global train definitions exceed capacity");
							}
							// Map.copyOf makes an immutable map, so later edits to the cache on
							// the encoder thread cannot change a published Encoded.
							final var encoded = new Encoded(capture.frame().sequence(), capture.frame().captureMillis(), frame, Map.copyOf(source.encodedDefinitions));

							if (owner == server) {
								// Publishing runs on the server thread, where the subscriptions
								// map is read and written.
								server.execute(() -> {
									// Drops the result if the source was removed or replaced while
									// encoding ran.
									if (owner != server || sources.get(dimension) != source)
										return;
									source.pending = false;
									for (final var sub : subscriptions.values()) {
										if (sub.source == source)
											sub.latest = encoded;
									}
								});
							}
						} catch (Exception exception) {
							failed(server, dimension, source, exception);
						}
					});
				} catch (Exception exception) {
					failed(server, dimension, source, exception);
				}
			});
		}
		// Bytes that all subscribers together may be sent in this tick, 4 MiB, used up in map
		// iteration order.
		int serverBudget = 4194304;
		for (final var sub : subscriptions.values()) {
			// Refill the per-subscriber token bucket
			sub.tokens = Math.min(393216.0, sub.tokens + (now - sub.tokenTime) / 1e9 * BYTES_PER_SECOND);
			// Refill uses time since the last tick even when nothing was sent; a 100 ms gap adds
			// 0.1 × 2097152 ≈ 209715 bytes, up to the cap.
			sub.tokenTime = now;
			// A new transfer starts only after the previous one has completed, so the parts of two
			// snapshots are never interleaved.
			if (sub.active == null && sub.latest != null) {
				sub.active = new Outbound(sub.latest, sub.known);
				sub.latest = null;
			}
			int sentParts = 0;
			// At most two chunks per subscriber per tick, however many tokens remain.
			while (sub.active != null && sentParts < 2) {
				final var active = sub.active;
				final var message = active.messages.get(active.message);
				final int offset = active.part * TrainSnapshot.CHUNK_BYTES;
				final int length = Math.min(TrainSnapshot.CHUNK_BYTES, message.bytes.length - offset);
				// A chunk that does not fit stays at the cursor and is retried on a later tick,
				// after tokens refill or the budget resets.
				if (length > sub.tokens || length > serverBudget)
					break;
				// Ceiling division: with chunk size C, a message of 2C + 1 bytes gives count 3,
				// and the last part is 1 byte long.
				final int count = (message.bytes.length + TrainSnapshot.CHUNK_BYTES - 1) / TrainSnapshot.CHUNK_BYTES;
				MTRNetwork.sendToPlayer(sub.player, new TrainStreamChunk(sub.generation, sub.dimension, sub.source.epoch, message.sequence, Math.max(0, now / 1_000_000 - active.snapshot.captureMillis), message.kind, active.part, count, message.bytes.length, Arrays.copyOfRange(message.bytes, offset, offset + length)));
				sub.tokens -= length;
				serverBudget -= length;
				sentParts++;
				if (++active.part == count) {
					active.part = 0;
					if (++active.message == active.messages.size()) {
						// known is replaced rather than extended, so ids missing from this
						// snapshot count as unknown again and are re-sent if they return.
						sub.known.clear();
						sub.known.addAll(active.snapshot.definitions.keySet());
						sub.active = null;
					}
				}
			}
		}
	}

	/**
	 * Moves failure handling to the server thread. pending is cleared on every failure so sampling
	 * resumes, but the warning and ERROR statuses go out at most once per 5 s per source.
	 */
	private static void failed(MinecraftServer server, String dimension, Source source, Exception exception) {
		if (owner != server)
			return;
		server.execute(() -> {
			if (owner != server || sources.get(dimension) != source)
				return;
			source.pending = false;
			final long now = System.nanoTime();
			if (now - source.lastWarning > 5_000_000_000L) {
				source.lastWarning = now;
				MTRMap.LOGGER.warn("[MTRMap] Global train capture failed for {}", dimension, exception);
				for (final var sub : subscriptions.values()) {
					if (sub.source == source)
						status(sub, TrainStreamStatus.ERROR, "Source/encoding failed; retaining last measured frame");
				}
			}
		});
	}

	/**
	 * A status carries the same generation, dimension and source epoch that the subscription's
	 * chunks carry.
	 */
	private static void status(Subscription sub, int code, String message) {
		MTRNetwork.sendToPlayer(sub.player, new TrainStreamStatus(sub.generation, sub.dimension, sub.source.epoch, code, message));
	}

	/**
	 * Removes only this player's records; a Source left without subscribers is cancelled on the
	 * next tick.
	 */
	public static void disconnect(UUID player) {
		subscriptions.remove(player);
		requestTimes.remove(player);
	}

	/**
	 * shutdownNow interrupts the encoder thread and drops its queued tasks, and tasks already
	 * handed to a simulator find owner null and return.
	 */
	public static void stop() {
		owner = null;
		subscriptions.clear();
		sources.values().forEach(source -> source.cancelled = true);
		sources.clear();
		requestTimes.clear();
		if (encoder != null) {
			encoder.shutdownNow();
			encoder = null;
		}
	}
}
