/*
 * Client-side senders for the computer. Each method wraps its arguments in one of the computer
 * payload records, keyed by the computer's block position, and sends it to the server.
 */
package org.talrono.jscomputer.client;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.talrono.jscomputer.network.ComputerPayloads;

public final class ClientComputerNetwork {
    /**
     * Private constructor, because the class only has static methods.
     */
    private ClientComputerNetwork() {
    }

    public static void open(BlockPos pos) {
        PacketDistributor.sendToServer(new ComputerPayloads.Open(pos));
    }

    public static void close(BlockPos pos) {
        PacketDistributor.sendToServer(new ComputerPayloads.Close(pos));
    }

    public static void submitInput(BlockPos pos, String input) {
        PacketDistributor.sendToServer(new ComputerPayloads.Input(pos, input));
    }

    public static void interrupt(BlockPos pos) {
        PacketDistributor.sendToServer(new ComputerPayloads.Interrupt(pos));
    }

    public static void saveEditor(BlockPos pos, List<String> lines) {
        PacketDistributor.sendToServer(new ComputerPayloads.EditorSave(pos, lines));
    }

    public static void closeEditor(BlockPos pos) {
        PacketDistributor.sendToServer(new ComputerPayloads.EditorClose(pos));
    }
}
