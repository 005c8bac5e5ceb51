// Stand-in for Minecraft 1.21.1: a player in a level, standing at a position and looking in one horizontal direction.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class Player {
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private final Direction facing;
    private double x;
    private double y;
    private double z;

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

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The block is in reach when the nearest point of its cube is within 4.5 blocks, plus distance, of the
     * eyes, which are 1.62 above the feet.
     */
    public boolean canInteractWithBlock(BlockPos pos, double distance) {
        double eyeY = y + 1.62;
        double dx = x - Math.max(pos.getX(), Math.min(x, pos.getX() + 1));
        double dy = eyeY - Math.max(pos.getY(), Math.min(eyeY, pos.getY() + 1));
        double dz = z - Math.max(pos.getZ(), Math.min(z, pos.getZ() + 1));
        double range = 4.5 + distance;
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }
}
