/*
 * Holds a computer's files as a map from normalized absolute paths to byte contents, plus a
 * separate list of directory paths. The root "/" counts as existing even without an entry. Every
 * public mutation normalizes its path, then marks the bound ComputerData dirty and saves it at
 * once, so each change rewrites the whole storage file. Files and directories are independent:
 * creating a file does not create its parent directories. The static getInstance methods reach the
 * file system owned by the ComputerData for an id, and the silent variants change state without
 * marking or saving.
 */
package org.brinevel;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileSystem implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_INSTANCE_ID = "default";

    private Map<String, byte[]> files;
    private List<String> directories;
    /**
     * Transient, so after loading it is null until ComputerData binds itself. While it is unbound,
     * changes stay in memory only.
     */
    private transient ComputerData owner;

    FileSystem() {
        files = new HashMap<>();
        directories = new ArrayList<>();
    }

    /**
     * Uses id "default", whose state ComputerData keeps in memory and never writes to disk.
     */
    public static FileSystem getInstance() {
        return getInstance(DEFAULT_INSTANCE_ID);
    }

    public static FileSystem getInstance(String instanceId) {
        return ComputerData.getInstance(instanceId).getFileSystem();
    }

    public static void saveAll() {
        ComputerData.saveAll();
    }

    public void createFile(String path) {
        // Overwrites an existing file with empty content rather than keeping it.
        files.put(normalizePath(path), new byte[0]);
        markDirty();
    }

    public void createFile(String path, byte[] data) {
        // Stores the caller's array itself, not a copy of it.
        files.put(normalizePath(path), data);
        markDirty();
    }

    public void createDirectory(String path) {
        String normalizedPath = normalizePath(path);
        if (!directories.contains(normalizedPath)) {
            directories.add(normalizedPath);
            markDirty();
        }
    }

    public void deleteFile(String path) {
        if (files.remove(normalizePath(path)) != null) {
            markDirty();
        }
    }

    public void deleteDirectory(String path) {
        String normalizedPath = normalizePath(path);
        // The root cannot be deleted.
        if (normalizedPath.equals("/")) {
            return;
        }
        // Example: deleting "/a" removes the "/a" entry, the file "/a/b.txt" and the directory
        // "/a/c". It leaves "/ab", because matches need "/a/" as a prefix, and it also leaves a
        // file stored at exactly "/a".
        boolean changed = directories.remove(normalizedPath);
        changed |= files.keySet().removeIf(p -> p.startsWith(normalizedPath + "/"));
        changed |= directories.removeIf(p -> p.startsWith(normalizedPath + "/"));

        if (changed) {
            markDirty();
        }
    }

    public byte[] readFile(String path) {
        return files.get(normalizePath(path));
    }

    public void writeFile(String path, byte[] data) {
        files.put(normalizePath(path), data);
        markDirty();
    }

    public void appendFile(String path, byte[] data) {
        String normalizedPath = normalizePath(path);
        byte[] oldData = files.get(normalizedPath);
        if (oldData == null) {
            files.put(normalizedPath, data);
            markDirty();
            return;
        }

        // Example: 3 bytes of old content plus 2 appended bytes give a new 5-byte array with the
        // old bytes first. A missing file simply takes the appended array as its content.
        byte[] newData = new byte[data.length + oldData.length];
        System.arraycopy(oldData, 0, newData, 0, oldData.length);
        System.arraycopy(data, 0, newData, oldData.length, data.length);
        files.put(normalizedPath, newData);
        markDirty();
    }

    public void moveFile(String path, String newPath) {
        String normalizedPath = normalizePath(path);
        byte[] data = files.get(normalizedPath);
        // A missing source does nothing, and an existing target is overwritten. Only files move;
        // directory entries are untouched.
        if (data != null) {
            files.remove(normalizedPath);
            files.put(normalizePath(newPath), data);
            markDirty();
        }
    }

    public void copyFile(String path, String newPath) {
        byte[] data = files.get(normalizePath(path));
        if (data != null) {
            // Both paths then hold the same array object.
            files.put(normalizePath(newPath), data);
            markDirty();
        }
    }


    /**
     * Returns direct children only: files by name and directories with a trailing "/". Example:
     * with files "/a/x" and "/a/b/y" and directory "/a/b", listing "/a" gives "x" and "b/". File
     * order follows the map, and directories follow creation order.
     */
    public List<String> listFiles(String path) {
        String normalizedPath = normalizePath(path);
        List<String> result = new ArrayList<>();
        // The root already ends in "/", so the prefix is not doubled to "//".
        String prefix = normalizedPath.equals("/") ? "/" : normalizedPath + "/";

        for (String f : files.keySet()) {
            if (f.startsWith(prefix)) {
                String relative = f.substring(prefix.length());
                if (!relative.contains("/")) {
                    result.add(relative);
                }
            }
        }

        for (String d : directories) {
            // Skips a stored root entry "/", which would otherwise be listed as an empty name.
            if (d.startsWith(prefix) && !d.equals(normalizedPath)) {
                String relative = d.substring(prefix.length());
                if (!relative.contains("/")) {
                    result.add(relative + "/");
                }
            }
        }

        return result;
    }

    public void save() {
        if (owner != null) {
            owner.save();
        }
    }

    public void ensureStorageExists() {
        if (owner != null) {
            owner.ensureStorageExists();
        }
    }

    void bindOwner(ComputerData owner) {
        this.owner = owner;
    }

    /**
     * Saves straight after marking, so every change reaches disk immediately rather than waiting
     * for saveAll.
     */
    private void markDirty() {
        if (owner != null) {
            owner.markDirty();
            owner.save();
        }
    }

    public boolean isDirectory(String path) {
        String normalizedPath = normalizePath(path);
        // The root counts as a directory even without a stored entry.
        return normalizedPath.equals("/") || directories.contains(normalizedPath);
    }

    public boolean exists(String path) {
        String normalizedPath = normalizePath(path);
        return normalizedPath.equals("/") || directories.contains(normalizedPath) || files.containsKey(normalizedPath);
    }

    /**
     * Normalizes a given file path by resolving relative components,
     * removing redundant separators, and ensuring it starts with a '/'.
     *
     * example: "a/b/../../c/d/" → "/c/d"
     *
     * @param path the input path
     * @return a normalized absolute path
     */
    public String normalizePath(String path) {
        if (path == null) return "/";
        // Backslashes count as separators, so "a\\b" gives "/a/b".
        path = path.replace("\\", "/");
        if (!path.startsWith("/")) path = "/" + path;

        String[] parts = path.split("/");
        Deque<String> stack = new ArrayDeque<>();

        for (String part : parts) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                // A ".." above the root is ignored, so "/../x" gives "/x".
                if (!stack.isEmpty()) stack.pop();
            } else {
                stack.push(part);
            }
        }

        StringBuilder sb = new StringBuilder();
        // push adds at the head, so iterating from the tail rebuilds the path in its original
        // order.
        Iterator<String> it = stack.descendingIterator();
        while (it.hasNext()) {
            sb.append("/").append(it.next());
        }

        String result = sb.toString();
        return result.isEmpty() ? "/" : result;
    }

    /**
     * Shallow copy: the map is new, but the byte arrays are shared with this file system.
     */
    Map<String, byte[]> copyFiles() {
        return new HashMap<>(files);
    }

    List<String> copyDirectories() {
        return new ArrayList<>(directories);
    }

    /**
     * Changes state without marking it dirty or saving, so nothing reaches disk until a later
     * save.
     */
    void createFileSilently(String path, byte[] data) {
        files.put(normalizePath(path), data);
    }

    void createDirectorySilently(String path) {
        String normalizedPath = normalizePath(path);
        if (!directories.contains(normalizedPath)) {
            directories.add(normalizedPath);
        }
    }

    boolean isEmpty() {
        return files.isEmpty() && directories.isEmpty();
    }
}
