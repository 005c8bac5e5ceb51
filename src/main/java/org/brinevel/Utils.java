/*
 * Provides helpers for reading blocks near the computer, the current dimension, the clock, bounded
 * sleeping and running another script file. Block and dimension calls first build a context. The
 * context holds the server level for the computer's recorded dimension when a server is running,
 * or else Shell's stored level, paired with the computer's position. Block lookups then run on
 * that level's server thread.
 */
package org.brinevel;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class Utils {
    /**
     * Upper bound on a single sleep call, so longer requests are cut to this.
     */
    private static final long MAX_SLEEP_MS = 60000L;

    /**
     * Runs the text of the file at path, resolved like the FS paths, with args set.
     */
    public void exec(String path, String[] args) {
        // A null from readFile is reported as a missing file, and the bytes are decoded as UTF-8
        // before they run.
        byte[] code = new ScopedFileSystem().readFile(path);
        if (code == null) {
            throw new IllegalArgumentException("No such file: " + path);
        }
        Shell.js.exec(new String(code, StandardCharsets.UTF_8), args);
    }

    public String getBlock(int x, int y, int z) {
        ContextData context = requireContext();
        BlockPos pos = new BlockPos(x, y, z);
        return runOnLevelThread(context.level(), () -> resolveBlockId(context.level(), pos));
    }

    public String getBlockRelative(int dx, int dy, int dz) {
        ContextData context = requireContext();
        // The offset is added to the computer's position, so (0, 1, 0) reads the block directly
        // above it.
        BlockPos pos = context.computerPos().offset(dx, dy, dz);
        return runOnLevelThread(context.level(), () -> resolveBlockId(context.level(), pos));
    }

    public String getDimension() {
        ContextData context = requireContext();
        return context.level().dimension().location().toString();
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public void sleep(long millis) {
        // Zero or negative durations return at once without sleeping.
        if (millis <= 0L) {
            return;
        }

        long clamped = Math.min(millis, MAX_SLEEP_MS);
        long remaining = clamped;
        while (remaining > 0L) {
            // Sleeps in slices of at most 200 ms, so 450 ms runs as 200, 200 and 50 when each
            // sleep is exact.
            long slice = Math.min(remaining, 200L);
            long start = System.currentTimeMillis();
            try {
                Thread.sleep(slice);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before it is turned into the engine's interrupt
                // exception.
                Thread.currentThread().interrupt();
                throw new JsEngine.UserInterruptException();
            }
            // The measured time is subtracted, so an oversleep shortens later slices, and the 1 ms
            // floor makes every pass reduce the remaining time.
            long elapsed = Math.max(1L, System.currentTimeMillis() - start);
            remaining -= elapsed;
        }
    }

    private String resolveBlockId(Level level, BlockPos pos) {
        // Positions in unloaded chunks report void air instead of reading the chunk.
        if (!level.hasChunkAt(pos)) {
            return "minecraft:void_air";
        }

        BlockState state = level.getBlockState(pos);
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    private ContextData requireContext() {
        Level level = resolveLevelContext();
        if (level == null) {
            throw new IllegalStateException("No computer context. Open a computer block first.");
        }
        return new ContextData(level, Shell.getComputerPos());
    }

    private Level resolveLevelContext() {
        ResourceKey<Level> dimension = Shell.getComputerDimension();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Falls back to Shell's stored level when no server runs, no dimension is recorded, or the
        // server has no such level.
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
            // On the server thread the work runs directly, and otherwise it is queued to the
            // server while the caller blocks on join for the result.
            if (server.isSameThread()) {
                return work.get();
            }
            return server.submit(work).join();
        }
        // Levels that are not server levels run the work on the calling thread.
        return work.get();
    }

    private record ContextData(Level level, BlockPos computerPos) {}
}
