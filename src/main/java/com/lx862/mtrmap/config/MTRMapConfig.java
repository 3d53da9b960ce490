/*
 * Client config holder built once in the static initialiser, which returns this instance together
 * with the spec that the mod entry point registers; callers read the live values through get() on
 * the fields.
 */
package com.lx862.mtrmap.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class MTRMapConfig {
	public static final MTRMapConfig INSTANCE;
	public static final ModConfigSpec SPEC;

	static {
		final Pair<MTRMapConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(MTRMapConfig::new);
		INSTANCE = pair.getLeft();
		SPEC = pair.getRight();
	}

	public final ModConfigSpec.BooleanValue enabled;
	public final ModConfigSpec.BooleanValue trackLinesEnabled;
	public final ModConfigSpec.BooleanValue routeLinesEnabled;
	public final ModConfigSpec.BooleanValue trainCarsEnabled;
	public final ModConfigSpec.BooleanValue networkSyncEnabled;
	public final ModConfigSpec.BooleanValue debugLog;

	private MTRMapConfig(ModConfigSpec.Builder builder) {
		// Each define adds a key with its default: all switches start on except debugLog, which
		// starts off.
		enabled = builder.define("enabled", true);
		trackLinesEnabled = builder.define("trackLinesEnabled", true);
		routeLinesEnabled = builder.define("routeLinesEnabled", true);
		trainCarsEnabled = builder.define("trainCarsEnabled", true);
		networkSyncEnabled = builder.define("networkSyncEnabled", true);
		debugLog = builder.define("debugLog", false);
	}
}
