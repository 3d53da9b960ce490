/*
 * Overlays MTR map data and train cars on JourneyMap's full-screen map. Each render event builds a
 * projection from the map centre and zoom, then works out the world box on screen plus a 16-pixel
 * margin. It fetches the cars in that box unless they are disabled in config, and passes the map
 * data, projection and cars to JourneyMapPathManager.render. The returned scene then picks the car
 * under the mouse for a tooltip, and the stream status is drawn last.
 */
package com.lx862.mtrmap.integration.journeymap;

import com.lx862.mtrmap.config.MTRMapConfig;
import com.lx862.mtrmap.integration.TrainMapTooltip;
import com.lx862.mtrmap.mapdata.MapCar;
import com.lx862.mtrmap.mapdata.MapDataCache;
import com.lx862.mtrmap.mapdata.PlanarMapScene;
import com.lx862.mtrmap.train.ClientTrainStream;

import java.util.List;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.JourneyMapPlugin;
import journeymap.api.v2.client.event.FullscreenRenderEvent;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

@JourneyMapPlugin(apiVersion = "2.0.0")
public final class MTRMapJourneyMapPlugin implements IClientPlugin {
	@Override
	public void initialize(IClientAPI api) {
		FullscreenEventRegistry.FULLSCREEN_RENDER_EVENT.subscribe(getModId(), MTRMapJourneyMapPlugin::render);
	}

	@Override
	public String getModId() {
		return "mtrmap";
	}

	private static void render(FullscreenRenderEvent event) {
		final IFullscreen fullscreen = event.getFullscreen();
		final ResourceLocation location = fullscreen.getUiState().dimension.location();
		// Same namespace/path key that MapDataCache.get compares with the client level.
		final String dimension = location.getNamespace() + "/" + location.getPath();
		final GuiGraphics graphics = event.getGraphics();
		final Minecraft minecraft = Minecraft.getInstance();
		// Dividing the block size by the GUI scale gives pixels per block in the GUI units that
		// graphics draws in.
		final JourneyMapScreenProjection projection = new JourneyMapScreenProjection(fullscreen.getCenterBlockX(true), fullscreen.getCenterBlockZ(true),
				fullscreen.getUiState().blockSize / minecraft.getWindow().getGuiScale(), graphics.guiWidth(), graphics.guiHeight());
		final JourneyMapScreenProjection.WorldBounds view = projection.visibleWorldBounds(graphics.guiWidth(), graphics.guiHeight(), 16);
		if(view == null) {
			return;
		}
		final List<MapCar> cars = MTRMapConfig.INSTANCE.trainCarsEnabled.get()
				? ClientTrainStream.cars(dimension, view.minX(), view.minZ(), view.maxX(), view.maxZ(), projection.pixelsPerBlock())
				: List.of();
		final PlanarMapScene scene = JourneyMapPathManager.render(graphics, MapDataCache.get(dimension), projection, cars);
		// With no scene, the method stops before picking a car or drawing the stream status.
		if(scene == null) {
			return;
		}
		final MapCar car = scene.pick(projection.worldX(event.getMouseX()), projection.worldZ(event.getMouseY()));
		if(car != null) {
			graphics.renderComponentTooltip(minecraft.font, TrainMapTooltip.lines(car), event.getMouseX(), event.getMouseY());
		}
		ClientTrainStream.drawStatus(graphics, dimension);
	}
}
