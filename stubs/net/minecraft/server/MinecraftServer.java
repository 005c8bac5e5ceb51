// Stand-in for Minecraft 1.21.1's integrated server: one server thread that runs queued tasks, the overworld and
// the players. Creating it starts it; stopServer saves its levels and stops it.
package net.minecraft.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /**
     * Runs queued tasks at once, one by one; the game's server runs them between ticks, and
     * nothing here ticks.
     */
    private final Thread serverThread = new Thread(this::runTasks, "Server thread");
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        serverThread.setDaemon(true);
        serverThread.start();
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    private void runTasks() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void stopServer() {
        // Waits for the queued tasks, as the game finishes its tick before it stops.
        submit(() -> null).join();
        // Only posts a save event for each level; the game's server also writes its chunks and
        // players.
        levels.values().forEach(ServerLevel::save);
        serverThread.interrupt();
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
