/*
 * Builds the three coloured tooltip lines for one train car on the map: the vehicle name, a
 * route-to-destination line and the car count.
 */
package com.lx862.mtrmap.integration;

import com.lx862.mtrmap.mapdata.MapCar;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.mtr.client.CustomResourceLoader;
import org.mtr.core.data.TransportMode;

public final class TrainMapTooltip {
	private TrainMapTooltip() {
	}

	public static List<Component> lines(MapCar car) {
		// The name starts as the translated default title. It is replaced only if the model lookup
		// calls back; the one-element array lets the lambda write to it.
		Component[] name = {Component.translatable("mtrmap.train.title")};
		try {
			CustomResourceLoader.getVehicleById(TransportMode.TRAIN, car.modelId(), vehicle -> name[0] = vehicle.left().getName());
		} catch (RuntimeException ignored) {
		}
		return List.of(
				name[0].copy().withStyle(style -> style.withColor(0xFFEFEF)),
				Component.literal("› " + clean(car.routeName()) + " → " + clean(car.destination())).withStyle(style -> style.withColor(0x92A9BD)),
				Component.translatable("mtrmap.train.cars", car.count()).withStyle(style -> style.withColor(0x92A9BD))
		);
	}

	/**
	 * Null or blank text becomes a dash, and pipes become spaces, so "A|B" shows as "A B".
	 */
	private static String clean(String value) {
		return value == null || value.isBlank() ? "—" : value.replace('|', ' ');
	}
}
