// Stand-in for NeoForge's mod loader: the container the loader hands to a mod's constructor.
package net.neoforged.fml;

public abstract class ModContainer {
}
