/*
 * Keeps one persistent state object per computer instance id. The state holds a virtual file
 * system, the command and input histories, the current directory and whether the last output line
 * was finished. getInstance normalizes the id, then either loads the object from
 * computer/computer_<sanitized id>.data or starts a fresh one, and caches it in a static map so
 * later calls share it. Setters change state only when the value differs, and then only mark it
 * dirty; writing happens in save or saveAll, while FileSystem saves after each of its own changes.
 * The instance with id default is never written to disk.
 */
package org.brinevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComputerData implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_INSTANCE_ID = "default";
    private static final String STORAGE_DIR = "computer";
    private static final String STORAGE_PREFIX = "computer_";
    private static final String STORAGE_SUFFIX = ".data";

    private static final Map<String, ComputerData> INSTANCES = new HashMap<>();

    private FileSystem fileSystem = new FileSystem();
    private List<String> commandHistory = new ArrayList<>();
    private List<String> inputHistory = new ArrayList<>();
    private String currentDirectory = "/";
    private boolean lastLineComplete = true;

    /**
     * Transient fields are not serialized, and deserialization does not run field initializers, so
     * after readObject these are null and false until afterLoad sets them.
     */
    private transient String instanceId = DEFAULT_INSTANCE_ID;
    private transient String storagePath = buildStoragePath(DEFAULT_INSTANCE_ID);
    private transient boolean dirty = false;

    private ComputerData() {
    }

    /**
     * computeIfAbsent reads from disk only on the first request for an id; later calls return the
     * cached object.
     */
    public static synchronized ComputerData getInstance(String instanceId) {
        String normalized = normalizeInstanceId(instanceId);
        return INSTANCES.computeIfAbsent(normalized, ComputerData::loadInstance);
    }

    /**
     * Holds the class lock for the whole loop, and each save also takes that instance's own lock.
     * A failing write throws out of the loop, so the instances after it are not saved.
     */
    public static synchronized void saveAll() {
        for (ComputerData data : INSTANCES.values()) {
            data.save();
        }
    }

    /**
     * A read failure or an object of another type gives a fresh state. The unreadable file is
     * moved aside to <storage file>.unreadable first, so the next write does not replace it.
     */
    private static ComputerData loadInstance(String instanceId) {
        String path = buildStoragePath(instanceId);
        File target = new File(path);

        if (target.exists()) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(target))) {
                Object loaded = ois.readObject();
                if (loaded instanceof ComputerData data) {
                    // Restores the transient id, path and owner link, which deserialization left
                    // unset.
                    data.afterLoad(instanceId, path);
                    return data;
                }
            } catch (Exception ignored) {
                // Fallback to fresh state.
            }
            target.renameTo(new File(path + ".unreadable"));
        }

        ComputerData fresh = new ComputerData();
        fresh.afterLoad(instanceId, path);
        return fresh;
    }

    private static List<String> toStringList(List<?> rawList) {
        List<String> out = new ArrayList<>();
        for (Object value : rawList) {
            if (value != null) out.add(String.valueOf(value));
        }
        return out;
    }

    private void afterLoad(String instanceId, String storagePath) {
        this.instanceId = instanceId;
        this.storagePath = storagePath;

        // A stream without these fields leaves them null, so each one gets a usable default here.
        if (fileSystem == null) fileSystem = new FileSystem();
        // The file system's owner link is transient too. Without rebinding, its changes would
        // neither mark this object dirty nor save it.
        this.fileSystem.bindOwner(this);

        if (commandHistory == null) commandHistory = new ArrayList<>();
        if (inputHistory == null) inputHistory = new ArrayList<>();
        if (currentDirectory == null || currentDirectory.isBlank()) currentDirectory = "/";

        this.dirty = false;
    }

    public synchronized FileSystem getFileSystem() {
        fileSystem.bindOwner(this);
        return fileSystem;
    }

    /**
     * Returns a copy, so callers can edit it without changing the stored history or bypassing the
     * dirty flag.
     */
    public synchronized List<String> getCommandHistorySnapshot() {
        return new ArrayList<>(commandHistory);
    }

    public synchronized void setCommandHistory(List<String> history) {
        // The list is copied in, so later edits to the caller's list do not reach stored state.
        // Null counts as empty, and an equal list leaves the dirty flag untouched.
        List<String> next = history == null ? new ArrayList<>() : new ArrayList<>(history);
        if (commandHistory.equals(next)) {
            return;
        }
        commandHistory = next;
        markDirty();
    }

    public synchronized List<String> getInputHistorySnapshot() {
        return new ArrayList<>(inputHistory);
    }

    public synchronized void setInputHistory(List<String> history) {
        List<String> next = history == null ? new ArrayList<>() : new ArrayList<>(history);
        if (inputHistory.equals(next)) {
            return;
        }
        inputHistory = next;
        markDirty();
    }

    public synchronized String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Null or blank becomes the root "/". Other values are stored as given, without path
     * normalization.
     */
    public synchronized void setCurrentDirectory(String currentDirectory) {
        String normalized = currentDirectory == null || currentDirectory.isBlank()
            ? "/"
            : currentDirectory;

        if (this.currentDirectory.equals(normalized)) {
            return;
        }

        this.currentDirectory = normalized;
        markDirty();
    }

    public synchronized boolean isLastLineComplete() {
        return lastLineComplete;
    }

    public synchronized void setLastLineComplete(boolean lastLineComplete) {
        if (this.lastLineComplete == lastLineComplete) {
            return;
        }
        this.lastLineComplete = lastLineComplete;
        markDirty();
    }

    synchronized void markDirty() {
        dirty = true;
    }

    /**
     * Returns without writing only when nothing changed and no file exists yet. If the file
     * exists, it is rewritten even when clean.
     */
    public synchronized void save() {
        File target = new File(storagePath);
        if (!dirty && !target.exists()) {
            return;
        }
        writeToDisk(target);
    }

    /**
     * Creates the storage file for a non-default instance even when nothing has changed. The
     * default instance and an existing file are left alone.
     */
    public synchronized void ensureStorageExists() {
        if (storagePath.equals(buildStoragePath(DEFAULT_INSTANCE_ID))) {
            return;
        }

        File target = new File(storagePath);
        if (target.exists()) {
            return;
        }

        writeToDisk(target);
    }

    /**
     * The default instance is never written, whichever caller asks. Otherwise the whole object,
     * file system included, is serialized into the file in one pass. dirty is cleared only after
     * that write succeeds, and an IOException comes back as an unchecked RuntimeException.
     */
    private void writeToDisk(File target) {
        if (storagePath.equals(buildStoragePath(DEFAULT_INSTANCE_ID))) {
            return;
        }

        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            // The storage path is relative, so the computer directory is created under the working
            // directory on the first write.
            parent.mkdirs();
        }

        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(target))) {
            oos.writeObject(this);
            dirty = false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Trims surrounding whitespace, so " lab " and "lab" map to the same cached instance. Null or
     * blank maps to default.
     */
    private static String normalizeInstanceId(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            return DEFAULT_INSTANCE_ID;
        }
        return instanceId.trim();
    }

    /**
     * Example: id "my lab" gives "computer/computer_my_lab.data".
     */
    private static String buildStoragePath(String instanceId) {
        return STORAGE_DIR + "/" + STORAGE_PREFIX + sanitizeForFileName(instanceId) + STORAGE_SUFFIX;
    }

    /**
     * Keeps letters, digits, '-', '_' and '.', and turns each other character into '_', so "a b"
     * and "a_b" share one file name. Only an empty id gives an empty result, which falls back to
     * default.
     */
    private static String sanitizeForFileName(String id) {
        StringBuilder safe = new StringBuilder();
        for (char c : id.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.') {
                safe.append(c);
            } else {
                safe.append('_');
            }
        }
        if (safe.isEmpty()) {
            return DEFAULT_INSTANCE_ID;
        }
        return safe.toString();
    }
}
