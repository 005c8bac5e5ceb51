/*
 * Gives scripts redstone input and output for the computer block that Shell reports as active.
 * Each call first builds a ContextData: the level for Shell's dimension, the computer's position,
 * and its current block state, which must belong to a ComputerBlock. Side names become directions
 * relative to the block's facing, power is clamped to 0..15, and world access runs on the server
 * thread through runOnLevelThread. Reads work on any level; writes need a ServerLevel and go
 * through ComputerBlockEntity.
 */
package org.brinevel;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.talrono.jscomputer.block.ComputerBlock;
import org.talrono.jscomputer.block.ComputerBlockEntity;

public class RedstoneApi {
    /**
     * Returns the strongest input over all six neighbours, e.g. signals 0, 7 and 15 give 15. The
     * whole scan runs as one task on the level thread.
     */
    public int read() {
        ContextData context = requireContext();
        return runOnLevelThread(context.level(), () -> {
            int maxSignal = 0;
            for (Direction side : Direction.values()) {
                maxSignal = Math.max(maxSignal, readFromSide(context, side));
            }
            return maxSignal;
        });
    }

    public int read(String side) {
        ContextData context = requireContext();
        Direction direction = resolveSide(side, context.computerState());
        return runOnLevelThread(context.level(), () -> readFromSide(context, direction));
    }

    /**
     * The side is resolved and the power clamped on the calling thread; only setOutput runs on the
     * level thread.
     */
    public int write(String side, int power) {
        ContextData context = requireWritableContext();
        Direction direction = resolveSide(side, context.computerState());
        int clamped = clampPower(power);
        return runOnLevelThread(context.level(), () -> requireComputerBlockEntity(context).setOutput(direction, clamped));
    }

    /**
     * Sets every side to the clamped power and returns that clamped value, e.g. write(20) returns
     * 15.
     */
    public int write(int power) {
        ContextData context = requireWritableContext();
        int clamped = clampPower(power);
        return runOnLevelThread(context.level(), () -> {
            requireComputerBlockEntity(context).setAllOutputs(clamped);
            return clamped;
        });
    }

    public int getOutput(String side) {
        ContextData context = requireContext();
        Direction direction = resolveSide(side, context.computerState());
        return runOnLevelThread(context.level(), () -> requireComputerBlockEntity(context).getOutput(direction));
    }

    public void clear() {
        ContextData context = requireWritableContext();
        // The task returns null only because runOnLevelThread needs a result.
        runOnLevelThread(context.level(), () -> {
            requireComputerBlockEntity(context).clearOutputs();
            return null;
        });
    }

    private int readFromSide(ContextData context, Direction side) {
        // The neighbour on the given side is asked, not the computer itself.
        BlockPos targetPos = context.computerPos().relative(side);
        BlockState targetState = context.level().getBlockState(targetPos);
        // Takes the larger of the weak and direct signal the neighbour reports. The game asks with the
        // direction from the asking block toward the source, which is side.
        int weak = targetState.getSignal(context.level(), targetPos, side);
        int strong = targetState.getDirectSignal(context.level(), targetPos, side);
        return Math.max(weak, strong);
    }

    private Direction resolveSide(String side, BlockState computerState) {
        if (side == null || side.isBlank()) {
            throw new IllegalArgumentException("Side is required");
        }

        // Matching ignores case and surrounding spaces, so " Front " means front.
        String key = side.trim().toLowerCase(Locale.ROOT);
        // Without a FACING property, the block is treated as facing north.
        Direction facing = computerState.hasProperty(ComputerBlock.FACING)
            ? computerState.getValue(ComputerBlock.FACING)
            : Direction.NORTH;

        return switch (key) {
            case "front" -> facing;
            case "back" -> facing.getOpposite();
            // Example, facing north: left is west, right is east and back is south.
            case "left" -> facing.getCounterClockWise();
            case "right" -> facing.getClockWise();
            case "top", "up" -> Direction.UP;
            case "bottom", "down" -> Direction.DOWN;
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east" -> Direction.EAST;
            case "west" -> Direction.WEST;
            default -> {
                // Any other key goes to Direction.byName, and a null result means the name is
                // unknown.
                Direction absolute = Direction.byName(key);
                if (absolute != null) {
                    yield absolute;
                }
                throw new IllegalArgumentException("Unknown side '" + side + "'. Use north/south/east/west/up/down or front/back/left/right/top/bottom.");
            }
        };
    }

    private ContextData requireContext() {
        Level level = resolveLevelContext();
        if (level == null) {
            throw new IllegalStateException("No computer context. Open a computer block first. (this is not supposed to happen)");
        }

        BlockPos pos = Shell.getComputerPos();
        // The block check runs as a task on the level thread, so it reads the world there.
        return runOnLevelThread(level, () -> {
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof ComputerBlock)) {
                throw new IllegalStateException("The active context is not a computer block. (this is not supposed to happen)");
            }
            // The state is a snapshot taken now. Later side lookups in the same call use its
            // facing even if the block changes in between.
            return new ContextData(level, pos, state);
        });
    }

    private ComputerBlockEntity requireComputerBlockEntity(ContextData context) {
        // Called inside tasks on the level thread, after requireContext has checked the block
        // type.
        BlockEntity blockEntity = context.level().getBlockEntity(context.computerPos());
        if (blockEntity instanceof ComputerBlockEntity computerBlockEntity) {
            return computerBlockEntity;
        }
        throw new IllegalStateException("Computer block entity not found at " + context.computerPos());
    }

    private ContextData requireWritableContext() {
        ContextData context = requireContext();
        // A level that is not a ServerLevel can only come from Shell's fallback in
        // resolveLevelContext, and writing to it is refused.
        if (!(context.level() instanceof ServerLevel)) {
            throw new IllegalStateException("redstone.write is only available in local/integrated server contexts. (this is not supposed to happen)");
        }
        return context;
    }

    /**
     * Example: -3 gives 0, 20 gives 15, and 9 stays 9.
     */
    private int clampPower(int power) {
        if (power < 0) {
            return 0;
        }
        return Math.min(power, 15);
    }

    private Level resolveLevelContext() {
        ResourceKey<Level> dimension = Shell.getComputerDimension();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Prefers the running server's level for the computer's dimension. When there is no server
        // or no such level, Shell's stored level is used instead.
        if (server != null && dimension != null) {
            ServerLevel serverLevel = server.getLevel(dimension);
            if (serverLevel != null) {
                return serverLevel;
            }
        }

        return Shell.getComputerLevel();
    }

    private <T> T runOnLevelThread(Level level, Supplier<T> work) {
        if (level instanceof ServerLevel serverLevel) {
            MinecraftServer server = serverLevel.getServer();
            // Runs inline when already on the server thread. Otherwise the work is queued on the
            // server, and the calling thread blocks in join until it finishes; an exception thrown
            // inside then arrives wrapped in a CompletionException.
            if (server.isSameThread()) {
                return work.get();
            }
            return server.submit(work).join();
        }

        // For levels that are not a ServerLevel, the work runs on the calling thread.
        return work.get();
    }

    /**
     * Built once per API call and handed to the tasks, so they all share one level, position and
     * state.
     */
    private record ContextData(Level level, BlockPos computerPos, BlockState computerState) {
    }
}
