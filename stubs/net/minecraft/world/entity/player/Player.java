// Stand-in for Minecraft 1.21.1: a player in a level, looking in one horizontal direction.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class Player {
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private final Direction facing;

    public Player(Level level, Direction facing) {
        this.level = level;
        this.facing = facing;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Direction getDirection() {
        return facing;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }
}
