/*
 * Checks the console end to end on the example host: one server and client, started once for the
 * class with the computer already open, serve every test. Each test types lines or presses keys
 * and compares the tail of the screen or console text with what the shell should print. Shell's
 * state and the world are static and shared across tests, so each test must leave an empty prompt
 * behind for the next one's endsWith checks to hold, whatever order they run in.
 */
package org.talrono.jscomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talrono.jscomputer.TestHost.console;
import static org.talrono.jscomputer.TestHost.enter;
import static org.talrono.jscomputer.TestHost.typeChars;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.brinevel.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.talrono.jscomputer.block.ComputerBlockEntity;
import org.talrono.jscomputer.client.ClientComputerNetwork;
import org.talrono.jscomputer.client.ComputerScreen;
import org.talrono.jscomputer.example.ExampleHost;
import org.talrono.jscomputer.network.ComputerPayloads;

class ConsoleTest {

    /**
     * This runs once, so a test that moves the player or leaves a program running changes what the
     * later tests see.
     */
    @BeforeAll
    static void start() throws IOException {
        TestHost.startWithComputerOpen();
    }

    @Test
    void usingTheComputerGivesItAnIdAStorageFileAndAPrompt() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ComputerBlockEntity computer = (ComputerBlockEntity) server.overworld().getBlockEntity(ExampleHost.COMPUTER);
        assertTrue(computer.hasInstanceId());
        assertEquals(computer.getInstanceId(), Shell.getActiveInstanceId());
        // The instance id also names the computer's storage file under computer/.
        assertTrue(new File("computer/computer_" + computer.getInstanceId() + ".data").isFile());
        assertInstanceOf(ComputerScreen.class, Minecraft.getInstance().screen);
        // The prompt is the current directory "/" followed by "> ".
        assertTrue(ExampleHost.screenText().endsWith("/> "));
    }

    @Test
    void enterRunsTheLineAndShowsItsValueAndANewPrompt() {
        assertTrue(enter("1+1").endsWith("/> 1+1\n2\n/> "));
    }

    @Test
    void keysEditTheLineAndUpDownRecallEarlierLines() {
        typeChars("12+3");
        ExampleHost.press(GLFW.GLFW_KEY_HOME, 0);
        ExampleHost.press(GLFW.GLFW_KEY_DELETE, 0);
        ExampleHost.press(GLFW.GLFW_KEY_END, 0);
        ExampleHost.press(GLFW.GLFW_KEY_BACKSPACE, 0);
        ExampleHost.press(GLFW.GLFW_KEY_LEFT, 0);
        typeChars("1");
        ExampleHost.press(GLFW.GLFW_KEY_RIGHT, 0);
        // Trace: "12+3", then Home and Delete give "2+3", End and Backspace give "2+", Left puts
        // the cursor before "+", "1" gives "21+", Right returns to the end, and "5" completes
        // "21+5", which is 26.
        assertTrue(enter("5").endsWith("/> 21+5\n26\n/> "));

        enter("6*7");
        typeChars("draft");
        // With "draft" not yet sent, two Ups pass "6*7" and reach "21+5"; two Downs come back to
        // the draft.
        enter("Up", "Up");
        assertTrue(ExampleHost.screenText().endsWith("/> 21+5"));
        assertTrue(enter("Down", "Down").endsWith("/> draft"));
        // Ctrl+C drops the unsent draft and gives a fresh prompt, so the next test starts from an
        // empty line.
        enter("Ctrl+C");
    }

    @Test
    void ctrlCStopsARunningProgramOrGivesAFreshPrompt() {
        // A busy loop, a sleep and a read each block in a different way, yet each ends as ^C,
        // since Shell looks for the interrupt through the exception's causes. With no program
        // running, Ctrl+C still prints ^C and a prompt.
        assertTrue(enter("while(true){}", "Ctrl+C").endsWith("/> while(true){}\n^C\n/> "));
        assertTrue(enter("Utils.sleep(30000)", "Ctrl+C").endsWith("/> Utils.sleep(30000)\n^C\n/> "));
        assertTrue(enter("IO.readLine()", "Ctrl+C").endsWith("/> IO.readLine()\n^C\n/> "));
        assertTrue(enter("Ctrl+C").endsWith("/> ^C\n/> "));
    }

    @Test
    void aProgramWaitingInReadLineGetsTheNextTypedLine() {
        String screen = enter("var n = IO.readLine(); 'got ' + n", "abc");
        assertTrue(screen.endsWith("/> var n = IO.readLine(); 'got ' + n\nabc\ngot abc\n/> "));
        // A line handed to a waiting program is echoed but, unlike a line run by exec, is not kept
        // in the input history.
        assertFalse(Shell.getInputHistory().contains("abc"));
    }

    @Test
    void scriptsSeeTheJavaTypesAndTheComputerApis() {
        enter("[Integer.MAX_VALUE, new Random(1).nextInt(10), LocalDate.of(2024, 2, 29).getDayOfYear(),"
                + " [IO, FS, Shell, Utils, Redstone, Net].every(function (g) { return g != null; })].join(' ')");
        // 2147483647 is Integer.MAX_VALUE, 5 is what the Random seeded with 1 gives, and 2024 is a
        // leap year, so 29 February is day 31 + 29 = 60.
        assertTrue(console().endsWith("\n2147483647 5 60 true\n/> "));
        enter("new Random().getClass()");
        // Scripts can make Java objects but may not reach java.lang.Class through them.
        assertTrue(console().endsWith("\nAccess to Java class \"java.lang.Class\" is prohibited. (<cmd>#1)\n/> "));
    }

    @Test
    void badJavaScriptPrintsItsMessageAndAPrompt() {
        enter("nosuchname");
        assertTrue(console().endsWith("/> nosuchname\nReferenceError: \"nosuchname\" is not defined. (<cmd>#1)\n/> "));
    }

    @Test
    void theServerRunsALineSentForAComputerOnlyWhileThePlayerIsWithinReach() {
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer().getPlayers().get(0);
        // About 20 blocks from the computer; the settle after each send lets the server handle
        // that line before the player moves again.
        player.setPos(0.5, 64, 20.5);
        ClientComputerNetwork.submitInput(ExampleHost.COMPUTER, "'from afar'");
        ExampleHost.settle();
        player.setPos(0.5, 64, 2.5);
        ClientComputerNetwork.submitInput(ExampleHost.COMPUTER, "'near'");
        ExampleHost.settle();
        assertFalse(console().contains("from afar"));
        assertTrue(console().endsWith("/> 'near'\nnear\n/> "));
    }

    @Test
    void aStateSentInSinglePlayerChangesNothing() {
        List<String> before = Shell.getHistory();
        // The payload carries another instance, other history and an open editor; with the server
        // in this process, Shell.applySnapshot keeps the server's own state, so none of it shows.
        PacketDistributor.sendToPlayer(ServerLifecycleHooks.getCurrentServer().getPlayers().get(0), new ComputerPayloads.State(
                ExampleHost.COMPUTER, "other", List.of("elsewhere"), List.of(), "/", false, true, true, "/x", List.of()));
        // Runs the queued client tasks so that any handling of the payload is done before the
        // checks.
        Minecraft.getInstance().runAllTasks();
        assertEquals(before, Shell.getHistory());
        assertFalse(Shell.isEditMode());
    }
}
