package org.talrono.jscomputer.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.brinevel.Shell;
import org.lwjgl.glfw.GLFW;
import org.talrono.jscomputer.Jscomputer;
import org.talrono.jscomputer.ModEvents;

/**
 * Plays the host's part on the stand-in host in stubs/: it loads the mod as NeoForge does, starts a server
 * with a small world, has the player use the computer at 0 64 0, and then takes each line of standard input as
 * the keyboard, printing what the screen draws once the output settles. At the end of input it saves the world
 * and stops the server; the next run loads that world.
 */
public final class ExampleHost {
    public static final BlockPos COMPUTER = new BlockPos(0, 64, 0);
    public static final BlockPos SECOND_COMPUTER = new BlockPos(1, 64, 0);
    public static final BlockPos POWER_SOURCE = new BlockPos(-1, 64, 0);
    private static final File WORLD = new File("world.dat");
    private static final Map<String, int[]> KEYS = Map.of(
            "Ctrl+C", new int[] {GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL},
            "Ctrl+O", new int[] {GLFW.GLFW_KEY_O, GLFW.GLFW_MOD_CONTROL},
            "Ctrl+X", new int[] {GLFW.GLFW_KEY_X, GLFW.GLFW_MOD_CONTROL},
            "Up", new int[] {GLFW.GLFW_KEY_UP, 0},
            "Down", new int[] {GLFW.GLFW_KEY_DOWN, 0},
            "Esc", new int[] {GLFW.GLFW_KEY_ESCAPE, 0});

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        loadMod();
        startServer();
        startClient();
        CreativeModeTab tab = Jscomputer.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        List<String> items = new ArrayList<>();
        for (ItemStack stack : tab.getDisplayItems()) {
            items.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
        System.out.println("Creative tab " + Jscomputer.TAB.getId() + " (" + tab.getDisplayName().getString() + "): " + items);

        use(COMPUTER);
        System.out.println(settle());
        BufferedReader keyboard = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = keyboard.readLine(); line != null; line = keyboard.readLine()) {
            input(line);
            System.out.println("=== " + line + "\n" + settle());
        }
        stop();
    }

    /**
     * Constructs the mod on a mod bus, posts the registry and payload events to it, and puts ModEvents on the
     * game bus, as the loader does for an event bus subscriber.
     */
    public static void loadMod() {
        IEventBus modBus = BusBuilder.builder().build();
        new Jscomputer(modBus, new ModContainer() {
        });
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        modBus.post(new RegisterEvent(BuiltInRegistries.CREATIVE_MODE_TAB));
        modBus.post(new RegisterPayloadHandlersEvent());
        NeoForge.EVENT_BUS.register(ModEvents.class);
    }

    /**
     * The computers of a saved world get their block entity tags back.
     */
    @SuppressWarnings("unchecked")
    public static MinecraftServer startServer() throws IOException {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server.overworld(), Direction.NORTH);
        server.getPlayers().add(player);
        build(server.overworld(), player);
        if (WORLD.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(WORLD))) {
                List<CompoundTag> tags = (List<CompoundTag>) in.readObject();
                server.overworld().getBlockEntity(COMPUTER).loadWithComponents(tags.get(0), null);
                server.overworld().getBlockEntity(SECOND_COMPUTER).loadWithComponents(tags.get(1), null);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        return server;
    }

    public static void startClient() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new Player(minecraft.level, Direction.NORTH);
        build(minecraft.level, minecraft.player);
    }

    /**
     * The player, two blocks south of it and looking north, places the computer and a second one on its east
     * side; a redstone block, a steady signal of 15, stands on its west side.
     */
    private static void build(Level level, Player player) {
        player.setPos(0.5, 64, 2.5);
        BlockState computer = Jscomputer.COMPUTER.get().getStateForPlacement(new BlockPlaceContext(player));
        level.setBlock(COMPUTER, computer, Block.UPDATE_ALL);
        level.setBlock(SECOND_COMPUTER, computer, Block.UPDATE_ALL);
        level.setBlock(POWER_SOURCE, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Right-clicks the block. An open screen is closed first, as the player has to.
     */
    public static void use(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.screen.onClose();
        }
        minecraft.level.getBlockState(pos).useWithoutItem(minecraft.level, minecraft.player, new BlockHitResult(pos));
    }

    public static void press(int keyCode, int modifiers) {
        Minecraft.getInstance().screen.keyPressed(keyCode, 0, modifiers);
    }

    public static void type(String text) {
        for (char c : text.toCharArray()) {
            Minecraft.getInstance().screen.charTyped(c, 0);
        }
        press(GLFW.GLFW_KEY_ENTER, 0);
    }

    /**
     * A key name, "use x y z", or a line that is typed and then Enter.
     */
    public static void input(String line) {
        int[] key = KEYS.get(line.trim());
        String[] words = line.trim().split("\\s+");
        if (key != null) {
            press(key[0], key[1]);
        } else if (words.length == 4 && words[0].equals("use")) {
            use(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
        } else {
            type(line);
        }
    }

    public static String screenText() {
        if (Minecraft.getInstance().screen == null) {
            return "(no screen)";
        }
        GuiGraphics graphics = new GuiGraphics();
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        return String.join("\n", graphics.drawnStrings);
    }

    /**
     * Runs the queued server and client tasks until the screen stays the same: 100 ms once the last line is
     * left open (a prompt or a program's question), a second while a program may still print.
     */
    public static String settle() {
        String shown = screenText();
        long steadySince = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return shown;
            }
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.submit(() -> null).join();
            }
            Minecraft.getInstance().runAllTasks();
            String now = screenText();
            long time = System.currentTimeMillis();
            if (!now.equals(shown)) {
                shown = now;
                steadySince = time;
            } else if (time - steadySince >= (Shell.isLastLineComplete() ? 1000 : 100)) {
                return shown;
            }
        }
    }

    /**
     * Saves the computers' block entity tags, then stops the server as the game does, which posts
     * LevelEvent.Save and ServerStoppedEvent.
     */
    public static void stop() throws IOException {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<CompoundTag> tags = List.of(
                server.overworld().getBlockEntity(COMPUTER).saveWithoutMetadata(null),
                server.overworld().getBlockEntity(SECOND_COMPUTER).saveWithoutMetadata(null));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(WORLD))) {
            out.writeObject(tags);
        }
        server.stopServer();
    }
}
