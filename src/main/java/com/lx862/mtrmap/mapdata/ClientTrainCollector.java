/*
 * Turns the client's trains into flat map cars for the map overlays. get returns nothing unless
 * the loaded level matches the viewed dimension, and it reuses its last result for 50 ms.
 * Otherwise it walks every train, turning each sized car with at least one complete bogie into
 * four world corners. The level, the timestamps and the last result are static state shared by all
 * callers and reset by clear(). A failure in one vehicle is counted, and logged at most every five
 * seconds, without stopping the capture.
 */
package com.lx862.mtrmap.mapdata;

import com.lx862.mtrmap.MTRMap;
import com.lx862.mtrmap.config.MTRMapConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.mtr.client.MinecraftClientData;
import org.mtr.core.data.TransportMode;
import org.mtr.core.data.Vehicle;
import org.mtr.core.data.VehicleCar;
import org.mtr.core.tool.Vector;
import org.mtr.data.VehicleExtension;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;
import org.mtr.render.PositionAndRotation;

public final class ClientTrainCollector {
	/**
	 * The level the cached cars belong to. It is compared by identity, so a new level object
	 * forces a reset.
	 */
	private static Object world;
	private static long lastCapture;
	private static long lastWarning;
	private static long lastDiagnostic;
	private static List<MapCar> cars = List.of();

	private ClientTrainCollector() {
	}

	public static List<MapCar> get(String viewedDimension) {
		final ClientLevel level = Minecraft.getInstance().level;
		// The dimension key is "namespace/path", for example "minecraft/overworld". On a mismatch
		// with a level loaded, the cache is kept and only an empty list is returned.
		if(level == null || !(level.dimension().location().getNamespace() + "/" + level.dimension().location().getPath()).equals(viewedDimension)) {
			if(level == null) {
				clear();
			}
			return List.of();
		}

		final long now = System.nanoTime();
		if(world != level) {
			clear();
			world = level;
		}
		// Reuse the last capture for 50 ms
		if(lastCapture != 0 && now - lastCapture < 50_000_000L) {
			return cars;
		}
		// The timestamp is set before capturing, so even an early exit with no client data holds
		// off a retry for 50 ms.
		lastCapture = now;
		final List<MapCar> next = new ArrayList<>();
		final MinecraftClientData data = MinecraftClientData.getInstance();
		if(data == null) {
			cars = List.of();
			return cars;
		}
		int trains = 0;
		int withoutPath = 0;
		int failures = 0;
		for(VehicleExtension vehicle : data.vehicles) {
			if(vehicle.getTransportMode() != TransportMode.TRAIN) {
				continue;
			}
			trains++;
			try {
				// Trains with no path are counted and skipped, so their cars are never placed.
				if(vehicle.vehicleExtraData.immutablePath.isEmpty()) {
					withoutPath++;
					continue;
				}
				final ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<Vehicle.BogiePosition>>> positions = vehicle.getVehicleCarsAndPositions();
				for(int carIndex = 0; carIndex < positions.size(); carIndex++) {
					final VehicleCar vehicleCar = positions.get(carIndex).left();
					// The check is written as a negated positive test, so a NaN width or length is
					// skipped too.
					if(!(vehicleCar.getWidth() > 0 && vehicleCar.getLength() > 0)) {
						continue;
					}
					final ObjectArrayList<PositionAndRotation> bogies = new ObjectArrayList<>();
					for(Vehicle.BogiePosition bogie : positions.get(carIndex).right()) {
						final Vehicle.PositionAndTiltAngle front = bogie.positionAndTiltAngle1();
						final Vehicle.PositionAndTiltAngle back = bogie.positionAndTiltAngle2();
						// Only bogies with both ends known contribute, and a car with none is
						// dropped.
						if(front != null && back != null) {
							bogies.add(new PositionAndRotation(front.position(), back.position(), front.tiltAngle(), back.tiltAngle(), true));
						}
					}
					if(bogies.isEmpty()) {
						continue;
					}
					final PositionAndRotation body = new PositionAndRotation(bogies, vehicleCar, true);
					final double halfWidth = vehicleCar.getWidth() / 2D;
					final double halfLength = vehicleCar.getLength() / 2D;
					// The leading car is index 0, or the last index when reversed; with 8 cars
					// reversed, car 7 leads. A blank route name gets a fixed fallback colour.
					// Corners are the half-width and half-length offsets in the order frontRight,
					// backRight, backLeft, frontLeft.
					final MapCar mapCar = new MapCar(vehicle.getId(), carIndex, positions.size(), carIndex == (vehicle.getReversed() ? positions.size() - 1 : 0), vehicleCar.getVehicleId(), vehicle.vehicleExtraData.getThisRouteName(), vehicle.vehicleExtraData.getThisRouteDestination(), vehicle.vehicleExtraData.getThisRouteName().isBlank() ? 0xA6B3C1 : vehicle.vehicleExtraData.getThisRouteColor(), corner(body, halfWidth, halfLength), corner(body, halfWidth, -halfLength), corner(body, -halfWidth, -halfLength), corner(body, -halfWidth, halfLength), vehicle.getReversed());
					// Cars with non-finite or degenerate corners are dropped here.
					if(mapCar.valid()) {
						next.add(mapCar);
					}
				}
			} catch(RuntimeException exception) {
				failures++;
				if(now - lastWarning > 5_000_000_000L) {
					lastWarning = now;
					MTRMap.LOGGER.warn("[MTRMap] Cannot capture nearby train " + vehicle.getId(), exception);
				}
			}
		}
		// Copied to an immutable list so callers can keep it while later captures replace it.
		cars = List.copyOf(next);
		if(MTRMapConfig.INSTANCE.debugLog.get() && now - lastDiagnostic > 5_000_000_000L) {
			lastDiagnostic = now;
			MTRMap.LOGGER.info("[MTRMap] Train capture (nearby): {} vehicles, {} trains, {} without path, {} failures, {} cars{}", data.vehicles.size(), trains, withoutPath, failures, cars.size(), cars.isEmpty() ? "" : ", first=" + cars.getFirst().center());
		}
		return cars;
	}

	private static MapVertex corner(PositionAndRotation body, double x, double z) {
		// Maps a point in the car's local frame (x across, z along, y zero) through the body's
		// rotations and offset into world coordinates.
		final Vector point = body.transformForwards(new Vector(x, 0, z), (vector, angle) -> vector.rotateX(angle), (vector, angle) -> vector.rotateY(angle), (vector, angle) -> vector.rotateZ(angle), (vector, dx, dy, dz) -> vector.add(dx, dy, dz));
		return new MapVertex(point.x(), point.y(), point.z());
	}

	public static void clear() {
		// lastWarning is not reset, so warning throttling carries across clears.
		world = null;
		lastCapture = 0;
		lastDiagnostic = 0;
		cars = List.of();
	}
}
