/*
 * Defines the wire format of the computer screen protocol: one record per message, each with a
 * TYPE id under the mod's namespace and a StreamCodec built from a paired encode and decode
 * method. Client requests carry the computer's block position and, for input and editor saves,
 * text; State carries a whole Shell snapshot back to the client. Shared helpers cap string length
 * and list size on both ends, and each decoder must read fields in exactly the order its encoder
 * writes them.
 */
package org.talrono.jscomputer.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.brinevel.Shell;
import org.talrono.jscomputer.Jscomputer;

public final class ComputerPayloads {
    /**
     * Length limit handed to readUtf and writeUtf for every string field; a longer string makes
     * encoding or decoding fail rather than being cut short.
     */
    private static final int MAX_TEXT_LENGTH = 32767;
    /**
     * Element limit for every string list, checked before writing and again after reading the size
     * prefix.
     */
    private static final int MAX_LIST_SIZE = 2048;

    private ComputerPayloads() {
    }

    /**
     * Open carries only the position; the server starts a session for it.
     */
    public record Open(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Open> TYPE = ComputerPayloads.type("computer_open");
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC =
                StreamCodec.of(ComputerPayloads::encodeOpen, ComputerPayloads::decodeOpen);

        @Override
        public CustomPacketPayload.Type<Open> type() {
            return TYPE;
        }
    }

    public record Close(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Close> TYPE = ComputerPayloads.type("computer_close");
        public static final StreamCodec<RegistryFriendlyByteBuf, Close> CODEC =
                StreamCodec.of(ComputerPayloads::encodeClose, ComputerPayloads::decodeClose);

        @Override
        public CustomPacketPayload.Type<Close> type() {
            return TYPE;
        }
    }

    /**
     * Input carries one line of typed text, bounded by MAX_TEXT_LENGTH on the wire.
     */
    public record Input(BlockPos pos, String input) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Input> TYPE = ComputerPayloads.type("computer_input");
        public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC =
                StreamCodec.of(ComputerPayloads::encodeInput, ComputerPayloads::decodeInput);

        @Override
        public CustomPacketPayload.Type<Input> type() {
            return TYPE;
        }
    }

    public record Interrupt(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Interrupt> TYPE = ComputerPayloads.type("computer_interrupt");
        public static final StreamCodec<RegistryFriendlyByteBuf, Interrupt> CODEC =
                StreamCodec.of(ComputerPayloads::encodeInterrupt, ComputerPayloads::decodeInterrupt);

        @Override
        public CustomPacketPayload.Type<Interrupt> type() {
            return TYPE;
        }
    }

    public record EditorSave(BlockPos pos, List<String> lines) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EditorSave> TYPE = ComputerPayloads.type("computer_editor_save");
        public static final StreamCodec<RegistryFriendlyByteBuf, EditorSave> CODEC =
                StreamCodec.of(ComputerPayloads::encodeEditorSave, ComputerPayloads::decodeEditorSave);

        public EditorSave {
            // A null list becomes empty, and List.copyOf gives an unmodifiable list detached from
            // the caller's; a null element throws NullPointerException.
            lines = List.copyOf(lines == null ? List.of() : lines);
        }

        @Override
        public CustomPacketPayload.Type<EditorSave> type() {
            return TYPE;
        }
    }

    public record EditorClose(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EditorClose> TYPE = ComputerPayloads.type("computer_editor_close");
        public static final StreamCodec<RegistryFriendlyByteBuf, EditorClose> CODEC =
                StreamCodec.of(ComputerPayloads::encodeEditorClose, ComputerPayloads::decodeEditorClose);

        @Override
        public CustomPacketPayload.Type<EditorClose> type() {
            return TYPE;
        }
    }

    /**
     * Full screen state for one computer; pos has no field in Shell.Snapshot, so fromSnapshot adds
     * it and toSnapshot drops it.
     */
    public record State(
            BlockPos pos,
            String instanceId,
            List<String> history,
            List<String> inputHistory,
            String currentDirectory,
            boolean waitingForInput,
            boolean lastLineComplete,
            boolean editorMode,
            String editorFilePath,
            List<String> editorBuffer
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = ComputerPayloads.type("computer_state");
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
                StreamCodec.of(ComputerPayloads::encodeState, ComputerPayloads::decodeState);

        public State {
            // Same null-to-empty copying as EditorSave for all three lists; string fields may stay
            // null here, though only editorFilePath keeps null on the wire.
            history = List.copyOf(history == null ? List.of() : history);
            inputHistory = List.copyOf(inputHistory == null ? List.of() : inputHistory);
            editorBuffer = List.copyOf(editorBuffer == null ? List.of() : editorBuffer);
        }

        public static State fromSnapshot(BlockPos pos, Shell.Snapshot snapshot) {
            // Copies each Snapshot field in order; the compact constructor then copies the lists,
            // so later changes to the snapshot's lists do not reach the payload.
            return new State(
                    pos,
                    snapshot.instanceId(),
                    snapshot.history(),
                    snapshot.inputHistory(),
                    snapshot.currentDirectory(),
                    snapshot.waitingForInput(),
                    snapshot.lastLineComplete(),
                    snapshot.editorMode(),
                    snapshot.editorFilePath(),
                    snapshot.editorBuffer());
        }

        public Shell.Snapshot toSnapshot() {
            // The lists passed on are this record's unmodifiable copies.
            return new Shell.Snapshot(
                    instanceId,
                    history,
                    inputHistory,
                    currentDirectory,
                    waitingForInput,
                    lastLineComplete,
                    editorMode,
                    editorFilePath,
                    editorBuffer);
        }

        @Override
        public CustomPacketPayload.Type<State> type() {
            return TYPE;
        }
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        // Builds the payload id from the mod id and the given path; each record uses a distinct
        // path so the ids do not collide.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(Jscomputer.MODID, path));
    }

    private static void encodeOpen(RegistryFriendlyByteBuf buf, Open payload) {
        buf.writeBlockPos(payload.pos());
    }

    private static Open decodeOpen(RegistryFriendlyByteBuf buf) {
        return new Open(buf.readBlockPos());
    }

    private static void encodeClose(RegistryFriendlyByteBuf buf, Close payload) {
        buf.writeBlockPos(payload.pos());
    }

    private static Close decodeClose(RegistryFriendlyByteBuf buf) {
        return new Close(buf.readBlockPos());
    }

    private static void encodeInput(RegistryFriendlyByteBuf buf, Input payload) {
        buf.writeBlockPos(payload.pos());
        writeString(buf, payload.input());
    }

    private static Input decodeInput(RegistryFriendlyByteBuf buf) {
        return new Input(buf.readBlockPos(), readString(buf));
    }

    private static void encodeInterrupt(RegistryFriendlyByteBuf buf, Interrupt payload) {
        buf.writeBlockPos(payload.pos());
    }

    private static Interrupt decodeInterrupt(RegistryFriendlyByteBuf buf) {
        return new Interrupt(buf.readBlockPos());
    }

    private static void encodeEditorSave(RegistryFriendlyByteBuf buf, EditorSave payload) {
        buf.writeBlockPos(payload.pos());
        writeStringList(buf, payload.lines());
    }

    private static EditorSave decodeEditorSave(RegistryFriendlyByteBuf buf) {
        return new EditorSave(buf.readBlockPos(), readStringList(buf));
    }

    private static void encodeEditorClose(RegistryFriendlyByteBuf buf, EditorClose payload) {
        buf.writeBlockPos(payload.pos());
    }

    private static EditorClose decodeEditorClose(RegistryFriendlyByteBuf buf) {
        return new EditorClose(buf.readBlockPos());
    }

    private static void encodeState(RegistryFriendlyByteBuf buf, State payload) {
        // Wire layout: position, id, history, input history, directory, three flags, optional file
        // path, editor buffer; decodeState must read in this same order.
        buf.writeBlockPos(payload.pos());
        writeString(buf, payload.instanceId());
        writeStringList(buf, payload.history());
        writeStringList(buf, payload.inputHistory());
        writeString(buf, payload.currentDirectory());
        buf.writeBoolean(payload.waitingForInput());
        buf.writeBoolean(payload.lastLineComplete());
        buf.writeBoolean(payload.editorMode());
        // The flagged form lets null survive the trip, unlike instanceId and currentDirectory,
        // which arrive as empty strings when null.
        writeNullableString(buf, payload.editorFilePath());
        writeStringList(buf, payload.editorBuffer());
    }

    private static State decodeState(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so each read takes the next field in
        // the order encodeState wrote them.
        return new State(
                buf.readBlockPos(),
                readString(buf),
                readStringList(buf),
                readStringList(buf),
                readString(buf),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                readNullableString(buf),
                readStringList(buf));
    }

    private static String readString(RegistryFriendlyByteBuf buf) {
        return buf.readUtf(MAX_TEXT_LENGTH);
    }

    private static void writeString(RegistryFriendlyByteBuf buf, String value) {
        // Null goes out as an empty string, so readString never returns null.
        buf.writeUtf(value == null ? "" : value, MAX_TEXT_LENGTH);
    }

    private static String readNullableString(RegistryFriendlyByteBuf buf) {
        // Reads the presence flag written by writeNullableString; false yields null without
        // reading any string.
        return buf.readBoolean() ? readString(buf) : null;
    }

    private static void writeNullableString(RegistryFriendlyByteBuf buf, String value) {
        buf.writeBoolean(value != null);
        if (value != null) {
            writeString(buf, value);
        }
    }

    private static List<String> readStringList(RegistryFriendlyByteBuf buf) {
        // readVarInt can yield a negative value from malformed data, hence the lower bound; a
        // prefix of 3000 exceeds 2048 and throws DecoderException before any list is allocated.
        int size = buf.readVarInt();
        if (size < 0 || size > MAX_LIST_SIZE) {
            throw new DecoderException("Invalid string list size: " + size);
        }

        // Presized with the checked count, so at most 2048 slots.
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(readString(buf));
        }
        return values;
    }

    private static void writeStringList(RegistryFriendlyByteBuf buf, List<String> values) {
        // A null list is written as size 0 and decodes as an empty list.
        List<String> safeValues = values == null ? List.of() : values;
        // Fails the send with IllegalArgumentException instead of writing a list that
        // readStringList would reject.
        if (safeValues.size() > MAX_LIST_SIZE) {
            throw new IllegalArgumentException("String list is too large: " + safeValues.size());
        }

        // VarInt count followed by each string, the layout readStringList expects.
        buf.writeVarInt(safeValues.size());
        for (String value : safeValues) {
            writeString(buf, value);
        }
    }
}
