/*
 * Builds a small rail network in the shared client data, with two ways between the end platforms
 * of one route. It checks that MapDataCache turns every rail into a track but paints the route
 * only on the shorter way. It also checks that the cache reuses its result until the rails change
 * and keeps dimensions apart.
 */
package com.lx862.mtrmap.mapdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.mtr.client.MinecraftClientData;
import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Rail;
import org.mtr.core.data.Route;
import org.mtr.core.data.RouteType;
import org.mtr.core.data.TransportMode;
import org.mtr.core.tool.Angle;

class MapDataCacheTest {
	private static Rail rail(long x1, long z1, Angle a1, long x2, long z2, Angle a2) {
		return new Rail(new Position(x1, 64, z1), a1, new Position(x2, 64, z2), a2, Rail.Shape.QUADRATIC, TransportMode.TRAIN);
	}

	@Test
	void routesCoverTheShortestRailsBetweenTheirPlatforms() {
		// Two ways link x 16 to x 48: straight through (32, 0), 32 blocks, or by (32, 40), two
		// legs of about 43 blocks each, so the straight pair is shorter.
		var west = rail(0, 0, Angle.E, 16, 0, Angle.W);
		var short1 = rail(16, 0, Angle.E, 32, 0, Angle.W);
		var short2 = rail(32, 0, Angle.E, 48, 0, Angle.W);
		var detour1 = rail(16, 0, Angle.E, 32, 40, Angle.W);
		var detour2 = rail(32, 40, Angle.E, 48, 0, Angle.W);
		var east = rail(48, 0, Angle.E, 64, 0, Angle.W);
		var data = MinecraftClientData.getInstance();
		// The detour rails come before the straight ones in the list, so the shortest way is not
		// simply the first one listed.
		data.rails.addAll(List.of(west, detour1, detour2, short1, short2, east));
		data.routes.add(new Route(7, "Red", 0xFF0000, RouteType.HIGH_SPEED, TransportMode.TRAIN,
				List.of(new Platform(west.getPosition1(), west.getPosition2()), new Platform(east.getPosition2(), east.getPosition1()))));
		Minecraft.getInstance().level = new ClientLevel(new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld")));
		try {
			var map = MapDataCache.get("minecraft/overworld");
			// All six rails become tracks, whether a route uses them or not.
			assertEquals(6, map.tracks.size());
			var red = List.of(new TrackRoutePalette.Entry("7", "Red", 0xFF0000, RouteLineStyle.HIGH_SPEED));
			for (var rail : List.of(west, short1, short2, east))
				assertEquals(red, map.routePalette.get(rail.getHexId()));
			// Only west, short1, short2 and east get palette entries; the two detour rails get
			// none.
			assertEquals(4, map.routePalette.size());
			// The same instance comes back while the rail data is unchanged; removing a detour
			// rail below must give a new one.
			assertSame(map, MapDataCache.get("minecraft/overworld"));
			assertTrue(MapDataCache.get("minecraft/the_nether").tracks.isEmpty());
			data.rails.remove(detour2);
			assertNotSame(map, MapDataCache.get("minecraft/overworld"));
		} finally {
			// The client data and level are shared singletons, so they are reset even when an
			// assertion fails.
			data.rails.clear();
			data.routes.clear();
			Minecraft.getInstance().level = null;
			MapDataCache.clear();
		}
	}
}
