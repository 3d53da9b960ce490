/*
 * Keeps two separate planar scene caches, one per map integration, and clear() empties both
 * together.
 */
package com.lx862.mtrmap.mapdata;

public final class ClientPlanarScenes {
	public static final PlanarMapCache XAERO = new PlanarMapCache();
	public static final PlanarMapCache JOURNEYMAP = new PlanarMapCache();

	private ClientPlanarScenes() {
	}

	public static void clear() {
		XAERO.clear();
		JOURNEYMAP.clear();
	}
}
