/*
 * Opens a new computer screen, replacing any screen already shown.
 */
package org.talrono.jscomputer.client;

import net.minecraft.client.Minecraft;

public class ClientHooks {
    public static void openComputerScreen() {
        Minecraft.getInstance().setScreen(new ComputerScreen());
    }
}
