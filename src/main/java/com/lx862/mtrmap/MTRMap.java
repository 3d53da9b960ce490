/*
 * Mod entry point that NeoForge constructs with the mod event bus: it registers the client config
 * spec and adds MTRNetwork.register as the listener that declares the mod's network payloads.
 */
package com.lx862.mtrmap;

import com.lx862.mtrmap.config.MTRMapConfig;
import com.lx862.mtrmap.network.MTRNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("mtrmap")
public final class MTRMap {
	public static final Logger LOGGER = LoggerFactory.getLogger("MTRMap");

	public MTRMap(IEventBus modBus, ModContainer container) {
		container.registerConfig(ModConfig.Type.CLIENT, MTRMapConfig.SPEC);
		modBus.addListener(RegisterPayloadHandlersEvent.class, MTRNetwork::register);
	}
}
