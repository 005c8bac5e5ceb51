/*
 * Checks that each computer, named by an instance id, keeps its own console and files. Its state
 * reaches computer/computer_<id>.data both when its screen closes and when the server stops. The
 * block entity's saved tag carries the id and the redstone outputs, which ties a reloaded block
 * back to the same storage. A storage file that cannot be read is kept under a .unreadable name
 * rather than overwritten.
 */
package org.talrono.jscomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talrono.jscomputer.TestHost.enter;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.brinevel.ComputerData;
import org.brinevel.Shell;
import org.junit.jupiter.api.Test;
import org.talrono.jscomputer.block.ComputerBlockEntity;
import org.talrono.jscomputer.example.ExampleHost;

class PersistenceTest {

    /**
     * Reads a computer's storage file back through Java deserialization, from the same path the
     * mod writes to.
     */
    private static ComputerData stored(String instanceId) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("computer/computer_" + instanceId + ".data"))) {
            return (ComputerData) in.readObject();
        }
    }

    @Test
    void eachComputerKeepsItsOwnStateAndItIsSavedOnCloseAndStop() throws Exception {
        TestHost.startWithComputerOpen();
        // The trailing 'first' is echoed into the console and marks this computer's transcript.
        // The up output of 9 is checked after the reload.
        enter("FS.writeFile('mine.txt', new String('A').getBytes()); Redstone.write('up', 9); 'first'");
        String first = Shell.getActiveInstanceId();

        // use x y z opens the computer at that position: here a second one, with its own id and a
        // fresh prompt.
        assertTrue(enter("use 1 64 0").endsWith("/> "));
        assertNotEquals(first, Shell.getActiveInstanceId());
        assertFalse(ExampleHost.screenText().contains("first"));
        assertTrue(enter("FS.exists('mine.txt')").endsWith("\nfalse\n/> "));

        // Back at the first computer, its earlier transcript is shown again.
        assertTrue(enter("use 0 64 0").contains("\nfirst\n/> "));
        // Esc closes the screen, and the storage file read right after already holds the history.
        enter("Esc");
        ComputerData closed = stored(first);
        assertTrue(closed.getCommandHistorySnapshot().contains("first"));
        // Index 0 of the input history is the first line that was entered.
        assertTrue(closed.getInputHistorySnapshot().get(0).startsWith("FS.writeFile('mine.txt'"));

        // 'second' is added after the close has saved, so only the server stop can put it in the
        // file.
        enter("use 0 64 0", "'second'");
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ComputerBlockEntity computer = (ComputerBlockEntity) server.overworld().getBlockEntity(ExampleHost.COMPUTER);
        // The tag is taken before the stop, to be loaded into a fresh block entity below.
        CompoundTag tag = computer.saveWithoutMetadata(null);
        server.stopServer();
        assertTrue(stored(first).getCommandHistorySnapshot().contains("second"));

        ComputerBlockEntity reloaded = new ComputerBlockEntity(ExampleHost.COMPUTER, computer.getBlockState());
        reloaded.loadWithComponents(tag, null);
        // The loaded block entity names the same instance id and keeps the up output of 9.
        assertEquals(first, reloaded.getInstanceId());
        assertEquals(9, reloaded.getOutput(Direction.UP));
    }

    @Test
    void anUnreadableStorageFileIsKeptAsideAndNotOverwritten() throws Exception {
        Files.createDirectories(Path.of("computer"));
        Files.writeString(Path.of("computer/computer_broken.data"), "not a computer");
        // The unreadable file still yields usable data, so the directory can be set and saved.
        ComputerData broken = ComputerData.getInstance("broken");
        broken.setCurrentDirectory("/docs");
        broken.save();
        assertEquals("/docs", stored("broken").getCurrentDirectory());
        // The old bytes survive under the .unreadable name, while the storage file now holds the
        // new save.
        assertEquals("not a computer", Files.readString(Path.of("computer/computer_broken.data.unreadable")));
    }
}
