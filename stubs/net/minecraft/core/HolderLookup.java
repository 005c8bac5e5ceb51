// Stand-in for Minecraft 1.21.1: registry lookups handed to NBT reads and writes; nothing here reads them.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
