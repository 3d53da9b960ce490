/*
 * Draws track, route and train geometry onto a JourneyMap screen. render asks the projection for
 * the visible world rectangle, then gets a planar scene for that view and zoom from the shared
 * JOURNEYMAP cache. It projects each quad's four world corners to screen space, writes them into
 * the GUI buffer and flushes it. The scene is returned to the caller, and null means nothing was
 * drawn.
 */
package com.lx862.mtrmap.integration.journeymap;

import com.lx862.mtrmap.config.MTRMapConfig;
import com.lx862.mtrmap.mapdata.ClientPlanarScenes;
import com.lx862.mtrmap.mapdata.MapCar;
import com.lx862.mtrmap.mapdata.MapDataCache;
import com.lx862.mtrmap.mapdata.PlanarMapScene;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class JourneyMapPathManager {
	private JourneyMapPathManager() {
	}

	static PlanarMapScene render(GuiGraphics graphics, MapDataCache.DimensionData data, JourneyMapScreenProjection projection, List<MapCar> cars) {
		final MTRMapConfig config = MTRMapConfig.INSTANCE;
		final JourneyMapScreenProjection.WorldBounds view = projection.visibleWorldBounds(graphics.guiWidth(), graphics.guiHeight(), 16);
		// With no visible area, or with the mod disabled, the method returns before touching the
		// cache or the buffer.
		if(view == null || !config.enabled.get()) {
			return null;
		}
		final PlanarMapScene scene = ClientPlanarScenes.JOURNEYMAP.get(
				data,
				data.tracks,
				data.routePalette,
				data.trackPatterns,
				cars,
				config.trackLinesEnabled.get(),
				config.routeLinesEnabled.get(),
				projection.pixelsPerBlock(),
				view.minX(),
				view.minZ(),
				view.maxX(),
				view.maxZ()
		);
		final VertexConsumer consumer = graphics.bufferSource().getBuffer(RenderType.gui());
		final Matrix4f matrix = graphics.pose().last().pose();
		for(PlanarMapScene.Quad quad : scene.quads()) {
			final int color = quad.color();
			// Colour is packed as 0xRRGGBB, so 0x123456 splits into r=0x12, g=0x34, b=0x56. Alpha
			// comes per vertex from the quad instead.
			final int r = color >> 16 & 0xFF;
			final int g = color >> 8 & 0xFF;
			final int b = color & 0xFF;
			// Corners go in order 1 to 4, matching vertex alpha indices 0 to 3. Each is mapped
			// from world x/z to screen x/y at depth 0.
			consumer.addVertex(matrix, (float)projection.x(quad.x1(), quad.z1()), (float)projection.y(quad.x1(), quad.z1()), 0).setColor(r, g, b, quad.vertexAlpha(0));
			consumer.addVertex(matrix, (float)projection.x(quad.x2(), quad.z2()), (float)projection.y(quad.x2(), quad.z2()), 0).setColor(r, g, b, quad.vertexAlpha(1));
			consumer.addVertex(matrix, (float)projection.x(quad.x3(), quad.z3()), (float)projection.y(quad.x3(), quad.z3()), 0).setColor(r, g, b, quad.vertexAlpha(2));
			consumer.addVertex(matrix, (float)projection.x(quad.x4(), quad.z4()), (float)projection.y(quad.x4(), quad.z4()), 0).setColor(r, g, b, quad.vertexAlpha(3));
		}
		// Culling is off only for the flush, so quads draw whatever winding their projected
		// corners end up with. It is restored right after.
		RenderSystem.disableCull();
		graphics.bufferSource().endBatch(RenderType.gui());
		RenderSystem.enableCull();
		return scene;
	}
}
