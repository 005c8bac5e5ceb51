/*
 * Server-side handling of a computer's terminal screen: it registers the mod's payloads and, for
 * each client request, first runs prepareComputer, which points the shared static Shell at that
 * block's instance, then acts on Shell and answers with a State snapshot. SESSIONS maps each
 * player to the computer position they view, plus an output listener registered on Shell, so later
 * output pushes fresh snapshots without a request. Shell holds one active instance at a time, so
 * every handler that touches it must run prepareComputer first. Snapshots built off the server
 * thread are handed back to it before sending.
 */
package org.talrono.jscomputer.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.brinevel.FileSystem;
import org.brinevel.Shell;
import org.talrono.jscomputer.block.ComputerBlockEntity;

public final class ComputerNetwork {
    /**
     * Keyed by player UUID, so each player has at most one session; opening another replaces the
     * earlier one.
     */
    private static final Map<UUID, ServerSession> SESSIONS = new ConcurrentHashMap<>();

    private ComputerNetwork() {
    }

    /**
     * Six client-to-server requests and one server-to-client State payload; each TYPE and CODEC
     * comes from ComputerPayloads, so both sides read the same format.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(
                ComputerPayloads.Open.TYPE,
                ComputerPayloads.Open.CODEC,
                ComputerNetwork::handleOpen);
        registrar.playToServer(
                ComputerPayloads.Close.TYPE,
                ComputerPayloads.Close.CODEC,
                ComputerNetwork::handleClose);
        registrar.playToServer(
                ComputerPayloads.Input.TYPE,
                ComputerPayloads.Input.CODEC,
                ComputerNetwork::handleInput);
        registrar.playToServer(
                ComputerPayloads.Interrupt.TYPE,
                ComputerPayloads.Interrupt.CODEC,
                ComputerNetwork::handleInterrupt);
        registrar.playToServer(
                ComputerPayloads.EditorSave.TYPE,
                ComputerPayloads.EditorSave.CODEC,
                ComputerNetwork::handleEditorSave);
        registrar.playToServer(
                ComputerPayloads.EditorClose.TYPE,
                ComputerPayloads.EditorClose.CODEC,
                ComputerNetwork::handleEditorClose);
        registrar.playToClient(
                ComputerPayloads.State.TYPE,
                ComputerPayloads.State.CODEC,
                ComputerNetwork::handleState);
    }

    private static void handleOpen(ComputerPayloads.Open payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            openSession(player, payload.pos());
        }
    }

    private static void handleClose(ComputerPayloads.Close payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Close skips prepareComputer, so the listener is detached even when the computer is
            // out of reach or has been removed.
            removeSession(player);
            Shell.saveHistory();
        }
    }

    private static void handleInput(ComputerPayloads.Input payload, IPayloadContext context) {
        // Drops the request unless the sender is a server player and the computer passes
        // prepareComputer, which also makes it Shell's active instance.
        if (!(context.player() instanceof ServerPlayer player) || !prepareComputer(player, payload.pos())) {
            return;
        }

        // Re-creates the session when the player has none or was viewing another position, so
        // later output keeps reaching this player.
        ensureSession(player, payload.pos());
        // When submitLine returns true the line is consumed without exec and the screen refreshes
        // at once; otherwise exec runs it and its callback sends the snapshot whenever it
        // completes.
        if (Shell.submitLine(payload.input())) {
            sendSnapshot(player, payload.pos(), Shell.snapshot());
            return;
        }

        Shell.exec(payload.input(), () -> sendSnapshot(player, payload.pos(), Shell.snapshot()));
    }

    private static void handleInterrupt(ComputerPayloads.Interrupt payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !prepareComputer(player, payload.pos())) {
            return;
        }

        ensureSession(player, payload.pos());
        // When no program was interrupted, a ^C line and a fresh prompt are shown instead; a
        // snapshot follows in both cases.
        if (!Shell.interruptCurrentProgram()) {
            Shell.println("^C");
            Shell.ensurePromptVisible();
        }
        sendSnapshot(player, payload.pos(), Shell.snapshot());
    }

    private static void handleEditorSave(ComputerPayloads.EditorSave payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !prepareComputer(player, payload.pos())) {
            return;
        }

        ensureSession(player, payload.pos());
        Shell.saveEditorFromUi(payload.lines());
        sendSnapshot(player, payload.pos(), Shell.snapshot());
    }

    private static void handleEditorClose(ComputerPayloads.EditorClose payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !prepareComputer(player, payload.pos())) {
            return;
        }

        ensureSession(player, payload.pos());
        Shell.closeEditorFromUi();
        sendSnapshot(player, payload.pos(), Shell.snapshot());
    }

    private static void handleState(ComputerPayloads.State payload, IPayloadContext context) {
        // Client side: points the local Shell at the received position, then replaces its
        // displayed state with the snapshot.
        Shell.setComputerContext(context.player().level(), payload.pos());
        Shell.applySnapshot(payload.toSnapshot());
    }

    private static void ensureSession(ServerPlayer player, BlockPos pos) {
        ServerSession session = SESSIONS.get(player.getUUID());
        // Example: a session at A and a request for B fails equals, so openSession(B) replaces it;
        // a request for A keeps the existing listener.
        if (session == null || !session.pos().equals(pos)) {
            openSession(player, pos);
        }
    }

    private static void openSession(ServerPlayer player, BlockPos pos) {
        if (!prepareComputer(player, pos)) {
            return;
        }

        // Detaches any earlier listener first, so a player never has two listeners both sending
        // snapshots.
        removeSession(player);
        Shell.ensurePromptVisible();

        String instanceId = Shell.getActiveInstanceId();
        // The output text is ignored; comparing the captured id with Shell's active one keeps
        // output from another computer from pushing snapshots to this player.
        Consumer<String> listener = ignored -> {
            if (instanceId.equals(Shell.getActiveInstanceId())) {
                sendSnapshot(player, pos, Shell.snapshot());
            }
        };
        // Stores an immutable copy because the caller's BlockPos may be mutable, and ensureSession
        // later compares against it.
        SESSIONS.put(player.getUUID(), new ServerSession(pos.immutable(), instanceId, listener));
        Shell.addOutput(listener);
        sendSnapshot(player, pos, Shell.snapshot());
    }

    private static boolean prepareComputer(ServerPlayer player, BlockPos pos) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }

        // Only a computer within the player's reach, with the slack of an open container, and so in a
        // loaded chunk: a payload cannot run or write on a computer the player could not use.
        if (!player.canInteractWithBlock(pos, 4.0)) {
            return false;
        }

        if (!(level.getBlockEntity(pos) instanceof ComputerBlockEntity blockEntity)) {
            return false;
        }

        if (!blockEntity.hasInstanceId()) {
            // On first use the block gets a random UUID string, which selects its FileSystem from
            // then on.
            blockEntity.setInstanceId(UUID.randomUUID().toString());
        }

        // The active instance and context are set before storage is checked and before the caller
        // touches Shell.
        Shell.setActiveInstance(blockEntity.getInstanceId());
        Shell.setComputerContext(level, pos);
        FileSystem.getInstance(blockEntity.getInstanceId()).ensureStorageExists();
        return true;
    }

    public static void removeSession(ServerPlayer player) {
        ServerSession previous = SESSIONS.remove(player.getUUID());
        if (previous != null) {
            Shell.removeOutput(previous.listener());
        }
    }

    private static void sendSnapshot(ServerPlayer player, BlockPos pos, Shell.Snapshot snapshot) {
        // The payload is built now from the given snapshot, so a deferred send still carries the
        // state as of this call.
        ComputerPayloads.State payload = ComputerPayloads.State.fromSnapshot(pos, snapshot);
        MinecraftServer server = player.getServer();
        Runnable send = () -> PacketDistributor.sendToPlayer(player, payload);
        // Off the server thread the send is queued on the server; with no server, or already on
        // its thread, it goes out directly.
        if (server != null && !server.isSameThread()) {
            server.execute(send);
            return;
        }

        send.run();
    }

    /**
     * pos is what ensureSession compares; listener is what removeSession detaches from Shell.
     */
    private record ServerSession(BlockPos pos, String instanceId, Consumer<String> listener) {
    }
}
