// Stand-in for Minecraft 1.21.1: the server's side of a connected player.
package net.minecraft.server.level;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, Direction facing) {
        super(level, facing);
    }
}
