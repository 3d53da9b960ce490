// Stand-in for NeoForge's IConfigSpec: a mod's configuration specification.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
