/*
 * Plays the client against a server that is not there. State packets are handed to the client with
 * PacketDistributor as if they came from a server, and every payload the client sends up is
 * recorded through handlers registered by catchSent. The first test drives the screen through
 * console input, an interrupt, an editor save and close, and Esc, then checks the payloads and
 * their exact order. The second checks the State codec's round trip, and that lists past 2048
 * entries are refused on both encoding and decoding.
 */
package org.talrono.jscomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.talrono.jscomputer.example.ExampleHost;
import org.talrono.jscomputer.network.ComputerPayloads;
import org.talrono.jscomputer.network.ComputerPayloads.State;

/**
 * A client whose server runs in another process: this process starts no server, and the payloads meant for
 * the server are caught here.
 */
class RemoteServerTest {
    /**
     * Payloads caught, in the order they were sent. JUnit makes a new instance for each test
     * method, so the list starts empty.
     */
    private final List<CustomPacketPayload> sent = new ArrayList<>();

    private <T extends CustomPacketPayload> void catchSent(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        // The handler records the payload instead of acting on it.
        new PayloadRegistrar("1").playToServer(type, codec, (payload, context) -> sent.add(payload));
    }

    /**
     * Builds a State for COMPUTER with a fixed id, one input history line, / as the directory and
     * one editor line. The tests vary only the transcript, the editor mode and the editor path.
     */
    private static State state(List<String> history, boolean editorMode, String editorFilePath) {
        return new State(ExampleHost.COMPUTER, "remote-id", history, List.of("1+1"), "/", false, false, editorMode,
                editorFilePath, List.of("let a = 1;"));
    }

    @Test
    void theClientForwardsWhatThePlayerDoesAndShowsTheStateItIsSent() {
        ExampleHost.loadMod();
        ExampleHost.startClient();
        catchSent(ComputerPayloads.Input.TYPE, ComputerPayloads.Input.CODEC);
        catchSent(ComputerPayloads.Interrupt.TYPE, ComputerPayloads.Interrupt.CODEC);
        catchSent(ComputerPayloads.EditorSave.TYPE, ComputerPayloads.EditorSave.CODEC);
        catchSent(ComputerPayloads.EditorClose.TYPE, ComputerPayloads.EditorClose.CODEC);
        catchSent(ComputerPayloads.Close.TYPE, ComputerPayloads.Close.CODEC);
        ExampleHost.use(ExampleHost.COMPUTER);

        // The client forwards these and does not run them; the transcript checked below comes only
        // from the State packet.
        ExampleHost.input("1+1");
        ExampleHost.input("Ctrl+C");
        // A null player delivers the State to this client, whose screen shows its history once
        // settled.
        PacketDistributor.sendToPlayer(null, state(List.of("/> 1+1", "2", "/> "), false, null));
        assertTrue(ExampleHost.settle().endsWith("/> 1+1\n2\n/> "));

        // editorMode true switches the screen to the editor, titled with the path and filled with
        // the State's editor lines.
        PacketDistributor.sendToPlayer(null, state(List.of("/> Shell.edit('a.js')"), true, "/a.js"));
        assertTrue(ExampleHost.settle().startsWith("EDIT /a.js\nlet a = 1;"));
        // Ctrl+O sends the editor's lines, which are unchanged from the State because nothing was
        // typed.
        ExampleHost.input("Ctrl+O");
        ExampleHost.input("Ctrl+X");
        // The editor stays open until a State with editorMode false arrives.
        PacketDistributor.sendToPlayer(null, state(List.of("/> "), false, null));
        ExampleHost.settle();
        ExampleHost.input("Esc");

        // Payloads are compared by value, and the list order must match the order of the inputs.
        assertEquals(List.of(
                new ComputerPayloads.Input(ExampleHost.COMPUTER, "1+1"),
                new ComputerPayloads.Interrupt(ExampleHost.COMPUTER),
                new ComputerPayloads.EditorSave(ExampleHost.COMPUTER, List.of("let a = 1;")),
                new ComputerPayloads.EditorClose(ExampleHost.COMPUTER),
                new ComputerPayloads.Close(ExampleHost.COMPUTER)), sent);
    }

    @Test
    void theStateCodecKeepsANullEditorPathAndRefusesListsPastTheLimit() {
        State state = state(List.of("/> "), false, null);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        State.CODEC.encode(buf, state);
        // A null editor path survives the round trip.
        assertEquals(state, State.CODEC.decode(buf));

        // 2049 entries is one past the 2048 limit, so encoding throws.
        List<String> tooLong = Collections.nCopies(2049, "x");
        assertThrows(IllegalArgumentException.class, () -> State.CODEC.encode(buf, state(tooLong, false, null)));
        RegistryFriendlyByteBuf forged = new RegistryFriendlyByteBuf(Unpooled.buffer());
        forged.writeBlockPos(ExampleHost.COMPUTER);
        forged.writeVarInt(2049);
        // No lines follow the count in the buffer, so the count of 2049 alone is refused.
        assertThrows(DecoderException.class, () -> ComputerPayloads.EditorSave.CODEC.decode(forged));
    }
}
