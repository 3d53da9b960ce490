/*
 * Mixin accessor for MTR's static main field; its body throws only if the mixin was not applied.
 */
package com.lx862.mtrmap.mixin;

import org.mtr.MTR;
import org.mtr.core.Main;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = MTR.class, remap = false)
public interface MTRAccessorMixin {
	@Accessor("main")
	static Main getMain() {
		throw new AssertionError("Mixin accessor was not applied");
	}
}
