package org.talrono.jscomputer;

import java.io.IOException;

import net.minecraft.client.Minecraft;

import org.brinevel.Shell;
import org.talrono.jscomputer.example.ExampleHost;

/**
 * Starts the mod on the stand-in host as the example does, and drives the open screen.
 */
final class TestHost {
    private TestHost() {
    }

    static void startWithComputerOpen() throws IOException {
        ExampleHost.loadMod();
        ExampleHost.startServer();
        ExampleHost.startClient();
        ExampleHost.use(ExampleHost.COMPUTER);
        ExampleHost.settle();
    }

    /**
     * Types the text into the open screen without pressing Enter.
     */
    static void typeChars(String text) {
        for (char c : text.toCharArray()) {
            Minecraft.getInstance().screen.charTyped(c, 0);
        }
    }

    /**
     * Enters each line or key name as the example does, and returns the screen once the output settles.
     */
    static String enter(String... lines) {
        String screen = "";
        for (String line : lines) {
            ExampleHost.input(line);
            screen = ExampleHost.settle();
        }
        return screen;
    }

    /**
     * The console transcript as text, unwrapped.
     */
    static String console() {
        return String.join("\n", Shell.getHistory());
    }
}
