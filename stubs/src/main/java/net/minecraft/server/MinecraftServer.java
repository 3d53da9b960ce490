// Stand-in for Minecraft's server: its task queue is run on the server thread.
package net.minecraft.server;

import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop {
}
