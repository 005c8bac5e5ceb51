// Stand-in for Minecraft 1.21.1: a packet for the listener T on the other side.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
