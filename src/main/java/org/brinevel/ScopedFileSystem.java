/*
 * Exposes file operations to scripts, as FS, for whichever computer Shell marks active at the time
 * of each call. Each call fetches that instance's FileSystem anew. Every path, including both ends
 * of a move or copy, passes through Shell.resolveStoragePathForCurrentInstance before delegating.
 * This lets one object serve several computers in turn.
 */
package org.brinevel;

import java.util.List;

public class ScopedFileSystem {

    private FileSystem delegate() {
        return FileSystem.getInstance(Shell.getActiveInstanceId());
    }

    public void createFile(String path) {
        delegate().createFile(resolve(path));
    }

    public void createFile(String path, byte[] data) {
        delegate().createFile(resolve(path), data);
    }

    public void createDirectory(String path) {
        delegate().createDirectory(resolve(path));
    }

    public void deleteFile(String path) {
        delegate().deleteFile(resolve(path));
    }

    public void deleteDirectory(String path) {
        delegate().deleteDirectory(resolve(path));
    }

    public byte[] readFile(String path) {
        return delegate().readFile(resolve(path));
    }

    public void writeFile(String path, byte[] data) {
        delegate().writeFile(resolve(path), data);
    }

    public void appendFile(String path, byte[] data) {
        delegate().appendFile(resolve(path), data);
    }

    public void moveFile(String path, String newPath) {
        delegate().moveFile(resolve(path), resolve(newPath));
    }

    public void copyFile(String path, String newPath) {
        delegate().copyFile(resolve(path), resolve(newPath));
    }

    public List<String> listFiles(String path) {
        return delegate().listFiles(resolve(path));
    }

    public boolean isDirectory(String path) {
        return delegate().isDirectory(resolve(path));
    }

    public boolean exists(String path) {
        return delegate().exists(resolve(path));
    }

    /**
     * Only normalizes the path; unlike the other methods, it does not resolve it through Shell
     * first.
     */
    public String normalizePath(String path) {
        return delegate().normalizePath(path);
    }

    private String resolve(String path) {
        return Shell.resolveStoragePathForCurrentInstance(path);
    }
}
