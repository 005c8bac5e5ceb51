package org.brinevel;

import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Undefined;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.talrono.jscomputer.client.ClientComputerNetwork;

/**
 * The console of the active computer: its transcript, typed-line history, current directory, editor, and the one
 * program it runs at a time. The client and server threads of one process share it, so the state is guarded by
 * the class lock, and listeners are told outside it. In a process that runs no server, the Shell only mirrors
 * the server's state and sends what the player does to the server.
 */
public final class Shell {

    public record Snapshot(
            String instanceId,
            List<String> history,
            List<String> inputHistory,
            String currentDirectory,
            boolean waitingForInput,
            boolean lastLineComplete,
            boolean editorMode,
            String editorFilePath,
            List<String> editorBuffer
    ) {
    }

    /**
     * ComputerPayloads refuses longer lists, so the oldest lines are dropped past this.
     */
    private static final int MAX_LINES = 2048;

    public static final JsEngine js = new JsEngine();

    private static final List<Consumer<String>> outputs = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<String> pendingInput = new LinkedBlockingQueue<>();

    // ComputerData's default instance, which never gets a storage file.
    private static String activeInstanceId = "default";
    private static List<String> history = new ArrayList<>();
    private static List<String> inputHistory = new ArrayList<>();
    private static String currentDirectory = "/";
    private static boolean lastLineComplete = true;
    private static boolean waitingForInput = false;
    private static boolean editorMode = false;
    private static String editorFilePath;
    private static List<String> editorBuffer = new ArrayList<>();
    private static Thread program;

    private static Level computerLevel;
    private static BlockPos computerPos;
    private static ResourceKey<Level> computerDimension;

    static {
        js.initStandard();
    }

    private Shell() {
    }

    private static boolean isRemote() {
        return ServerLifecycleHooks.getCurrentServer() == null;
    }

    /**
     * The old computer's state goes back into its ComputerData and the new one's is loaded. The editor closes.
     */
    public static void setActiveInstance(String instanceId) {
        synchronized (Shell.class) {
            if (instanceId == null || instanceId.equals(activeInstanceId)) {
                return;
            }
            storeActiveInstance();
            ComputerData data = ComputerData.getInstance(instanceId);
            activeInstanceId = instanceId;
            history = data.getCommandHistorySnapshot();
            inputHistory = data.getInputHistorySnapshot();
            currentDirectory = data.getCurrentDirectory();
            lastLineComplete = data.isLastLineComplete();
            closeEditor();
        }
        notifyOutputs("");
    }

    public static synchronized String getActiveInstanceId() {
        return activeInstanceId;
    }

    private static void storeActiveInstance() {
        ComputerData data = ComputerData.getInstance(activeInstanceId);
        data.setCommandHistory(history);
        data.setInputHistory(inputHistory);
        data.setCurrentDirectory(currentDirectory);
        data.setLastLineComplete(lastLineComplete);
    }

    public static synchronized void setComputerContext(Level level, BlockPos pos) {
        computerLevel = level;
        computerPos = pos.immutable();
        computerDimension = level.dimension();
    }

    public static synchronized Level getComputerLevel() {
        return computerLevel;
    }

    public static synchronized BlockPos getComputerPos() {
        return computerPos;
    }

    public static synchronized ResourceKey<Level> getComputerDimension() {
        return computerDimension;
    }

    public static void addOutput(Consumer<String> output) {
        outputs.add(output);
    }

    public static void removeOutput(Consumer<String> output) {
        outputs.remove(output);
    }

    /**
     * Replaces every listener with the given one; null leaves none.
     */
    public static void setOutput(Consumer<String> output) {
        outputs.clear();
        if (output != null) {
            outputs.add(output);
        }
    }

    private static void notifyOutputs(String text) {
        for (Consumer<String> output : outputs) {
            output.accept(text);
        }
    }

    public static void print(String text) {
        String value = String.valueOf(text);
        if (value.isEmpty()) {
            return;
        }
        synchronized (Shell.class) {
            append(value);
        }
        notifyOutputs(value);
    }

    public static void println(String text) {
        print(text + "\n");
    }

    /**
     * Text continues the last line while it is incomplete, and each newline completes a line.
     */
    private static void append(String text) {
        String[] parts = text.split("\n", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i == 0 && !lastLineComplete && !history.isEmpty()) {
                int last = history.size() - 1;
                history.set(last, history.get(last) + parts[0]);
            } else if (i < parts.length - 1 || !parts[i].isEmpty()) {
                history.add(parts[i]);
            }
        }
        lastLineComplete = text.endsWith("\n");
        trim(history);
    }

    private static void trim(List<String> lines) {
        while (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
    }

    /**
     * The prompt, such as "/> ", starts a line of its own.
     */
    private static void printPrompt() {
        String prompt;
        synchronized (Shell.class) {
            prompt = (lastLineComplete ? "" : "\n") + currentDirectory + "> ";
        }
        print(prompt);
    }

    /**
     * Prints the prompt unless it already ends the console or a program is running.
     */
    public static void ensurePromptVisible() {
        if (isRemote()) {
            return;
        }
        synchronized (Shell.class) {
            boolean promptShown = !lastLineComplete && !history.isEmpty()
                    && history.get(history.size() - 1).endsWith(currentDirectory + "> ");
            if (program != null || promptShown) {
                return;
            }
        }
        printPrompt();
    }

    public static void exec(String line) {
        exec(line, null);
    }

    /**
     * Echoes the line onto the prompt row and runs it on a program thread of its own. The value, the error's
     * message or ^C is printed, then the prompt, then onDone runs. While a program runs, a line that no program
     * waits for is dropped.
     */
    public static void exec(String line, Runnable onDone) {
        String code = line == null ? "" : line;
        Thread started = null;
        boolean busy;
        synchronized (Shell.class) {
            busy = program != null;
            if (!busy) {
                append(code + "\n");
            }
            if (!busy && !code.isBlank()) {
                inputHistory.add(code);
                trim(inputHistory);
                started = new Thread(() -> run(code, onDone), "jscomputer-program");
                started.setDaemon(true);
                program = started;
            }
        }
        if (busy) {
            runDone(onDone);
            return;
        }
        notifyOutputs(code + "\n");
        if (started == null) {
            printPrompt();
            runDone(onDone);
            return;
        }
        started.start();
    }

    private static void run(String code, Runnable onDone) {
        try {
            Object result = js.exec(code);
            if (result != null && !Undefined.isUndefined(result)) {
                println(Context.toString(result));
            }
        } catch (RuntimeException e) {
            println(isUserInterrupt(e) ? "^C" : e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            synchronized (Shell.class) {
                program = null;
                waitingForInput = false;
            }
            printPrompt();
            runDone(onDone);
        }
    }

    /**
     * The script engine wraps exceptions thrown from Java calls, such as a sleep or a read that was stopped.
     */
    private static boolean isUserInterrupt(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof JsEngine.UserInterruptException) {
                return true;
            }
        }
        return false;
    }

    private static void runDone(Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Hands the line to a program waiting in IO.readLine and echoes it; false when no program waits.
     */
    public static boolean submitLine(String line) {
        if (isRemote()) {
            ClientComputerNetwork.submitInput(getComputerPos(), line);
            return true;
        }
        synchronized (Shell.class) {
            if (!waitingForInput) {
                return false;
            }
            waitingForInput = false;
            append(line + "\n");
        }
        notifyOutputs(line + "\n");
        pendingInput.add(line);
        return true;
    }

    static String awaitInput() {
        synchronized (Shell.class) {
            pendingInput.clear();
            waitingForInput = true;
        }
        notifyOutputs("");
        try {
            return pendingInput.take();
        } catch (InterruptedException e) {
            throw new JsEngine.UserInterruptException();
        } finally {
            synchronized (Shell.class) {
                waitingForInput = false;
            }
        }
    }

    /**
     * False when no program is running.
     */
    public static boolean interruptCurrentProgram() {
        if (isRemote()) {
            ClientComputerNetwork.interrupt(getComputerPos());
            return true;
        }
        synchronized (Shell.class) {
            if (program == null) {
                return false;
            }
            js.requestInterrupt();
            program.interrupt();
            return true;
        }
    }

    public static synchronized Snapshot snapshot() {
        return new Snapshot(activeInstanceId, List.copyOf(history), List.copyOf(inputHistory), currentDirectory,
                waitingForInput, lastLineComplete, editorMode, editorFilePath, List.copyOf(editorBuffer));
    }

    /**
     * Takes the server's state. With a server in this process the state already is the server's.
     */
    public static void applySnapshot(Snapshot snapshot) {
        if (!isRemote()) {
            return;
        }
        synchronized (Shell.class) {
            activeInstanceId = snapshot.instanceId();
            history = new ArrayList<>(snapshot.history());
            inputHistory = new ArrayList<>(snapshot.inputHistory());
            currentDirectory = snapshot.currentDirectory();
            waitingForInput = snapshot.waitingForInput();
            lastLineComplete = snapshot.lastLineComplete();
            editorMode = snapshot.editorMode();
            editorFilePath = snapshot.editorFilePath();
            editorBuffer = new ArrayList<>(snapshot.editorBuffer());
        }
        notifyOutputs("");
    }

    public static synchronized List<String> getHistory() {
        return new ArrayList<>(history);
    }

    public static synchronized List<String> getInputHistory() {
        return new ArrayList<>(inputHistory);
    }

    public static synchronized boolean isLastLineComplete() {
        return lastLineComplete;
    }

    /**
     * An absolute path stays as it is; a relative one is taken under the current directory.
     */
    public static synchronized String resolveStoragePathForCurrentInstance(String path) {
        if (path == null || path.startsWith("/")) {
            return path;
        }
        return currentDirectory + "/" + path;
    }

    public static void cd(String path) {
        FileSystem fs = FileSystem.getInstance(getActiveInstanceId());
        String target = fs.normalizePath(resolveStoragePathForCurrentInstance(path));
        if (!fs.isDirectory(target)) {
            println("cd: no such directory: " + path);
            return;
        }
        synchronized (Shell.class) {
            currentDirectory = target;
        }
    }

    /**
     * Opens the file in the screen's editor; a file that does not exist yet starts empty.
     */
    public static void edit(String path) {
        FileSystem fs = FileSystem.getInstance(getActiveInstanceId());
        String target = fs.normalizePath(resolveStoragePathForCurrentInstance(path));
        byte[] data = fs.readFile(target);
        synchronized (Shell.class) {
            editorMode = true;
            editorFilePath = target;
            editorBuffer = data == null
                    ? new ArrayList<>()
                    : new ArrayList<>(Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\n", -1)));
        }
        notifyOutputs("");
    }

    public static synchronized boolean isEditMode() {
        return editorMode;
    }

    public static synchronized String getEditorFilePath() {
        return editorFilePath;
    }

    public static synchronized List<String> getEditorBufferSnapshot() {
        return new ArrayList<>(editorBuffer);
    }

    /**
     * Writes the lines joined by "\n" to the edited file; false when nothing is being edited or the write fails.
     */
    public static boolean saveEditorFromUi(List<String> lines) {
        if (isRemote()) {
            ClientComputerNetwork.saveEditor(getComputerPos(), lines);
            return true;
        }
        String path;
        String instanceId;
        synchronized (Shell.class) {
            if (!editorMode) {
                return false;
            }
            path = editorFilePath;
            instanceId = activeInstanceId;
        }
        try {
            FileSystem.getInstance(instanceId).writeFile(path, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return false;
        }
        synchronized (Shell.class) {
            editorBuffer = new ArrayList<>(lines);
        }
        return true;
    }

    public static void closeEditorFromUi() {
        if (isRemote()) {
            ClientComputerNetwork.closeEditor(getComputerPos());
            return;
        }
        synchronized (Shell.class) {
            closeEditor();
        }
        ensurePromptVisible();
    }

    private static void closeEditor() {
        editorMode = false;
        editorFilePath = null;
        editorBuffer = new ArrayList<>();
    }

    /**
     * Writes the active computer's state into its ComputerData and saves every computer.
     */
    public static void saveHistory() {
        if (isRemote()) {
            ClientComputerNetwork.close(getComputerPos());
            return;
        }
        synchronized (Shell.class) {
            storeActiveInstance();
        }
        ComputerData.saveAll();
    }
}
