/*
 * Drives one shared computer, opened once before all tests, by typing script lines and keys into
 * its screen. It then checks the console transcript, the editor screen, the storage file and the
 * filesystem. Scripts work through the FS, Shell and Utils objects. The current directory changes
 * what relative paths mean, so each test that changes directory ends with Shell.cd('/'). Test
 * order is not fixed, so no test may rely on another having run first.
 */
package org.talrono.jscomputer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talrono.jscomputer.TestHost.console;
import static org.talrono.jscomputer.TestHost.enter;
import static org.talrono.jscomputer.TestHost.typeChars;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.brinevel.ComputerData;
import org.brinevel.FileSystem;
import org.brinevel.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.talrono.jscomputer.example.ExampleHost;

class FilesAndEditorTest {

    @BeforeAll
    static void start() throws IOException {
        TestHost.startWithComputerOpen();
    }

    /**
     * Sends each key in turn with no modifier held.
     */
    private static void press(int... keys) {
        for (int key : keys) {
            ExampleHost.press(key, 0);
        }
    }

    private static void ctrl(int key) {
        ExampleHost.press(key, GLFW.GLFW_MOD_CONTROL);
    }

    @Test
    void scriptFilesResolveAgainstTheCurrentDirectoryAndReachTheStorageFile() throws Exception {
        // These run in /docs, so 'a.txt' is /docs/a.txt and the copy b is moved to ../c, that is
        // /c. The file y and the whole old directory, file and all, are removed again.
        enter("FS.createDirectory('docs'); Shell.cd('docs'); FS.writeFile('a.txt', new String('hi').getBytes())",
                "FS.appendFile('/docs/a.txt', new String('!').getBytes()); FS.copyFile('a.txt', 'b'); FS.moveFile('b', '../c')",
                "FS.createDirectory('old'); FS.createFile('old/x'); FS.deleteDirectory('old'); FS.createFile('y'); FS.deleteFile('y')",
                "[new String(FS.readFile('/c')), FS.listFiles('.'), FS.isDirectory('/docs'), FS.exists('old/x'), FS.normalizePath('p/../q')].join(' ')",
                "Shell.cd('/')");
        // In order: /c holds hi plus the appended !, only a.txt is left in /docs, /docs is a
        // directory, old/x is gone, and p/../q normalizes to /q.
        assertTrue(console().contains("\nhi! [a.txt] true false /q\n"));

        // The storage file is read right after the commands settle, so by then the writes must
        // already be saved to it.
        String file = "computer/computer_" + Shell.getActiveInstanceId() + ".data";
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            FileSystem stored = ((ComputerData) in.readObject()).getFileSystem();
            assertArrayEquals("hi!".getBytes(StandardCharsets.UTF_8), stored.readFile("/docs/a.txt"));
        }
    }

    @Test
    void cdChangesThePromptAndAnUnknownDirectoryKeepsTheOldOne() {
        enter("FS.createDirectory('/w')");
        // The prompt is the current directory followed by '> ', so the line after the cd shows /w.
        assertTrue(enter("Shell.cd('w')").endsWith("/> Shell.cd('w')\n/w> "));
        // A failed cd prints an error and leaves the prompt at /w.
        assertTrue(enter("Shell.cd('nowhere')").endsWith("/w> Shell.cd('nowhere')\ncd: no such directory: nowhere\n/w> "));
        enter("Shell.cd('/')");
    }

    @Test
    void theEditorEditsSavesAndAsksBeforeLeavingUnsavedChanges() {
        assertTrue(enter("Shell.edit('e.txt')").startsWith("EDIT /e.txt"));
        typeChars("ab");
        press(GLFW.GLFW_KEY_ENTER);
        typeChars("cd");
        press(GLFW.GLFW_KEY_ENTER);
        typeChars("zz");
        // The saved text has no zz, so Ctrl+K must take that text out.
        ctrl(GLFW.GLFW_KEY_K);
        // Backspace at the start of a line joins it to the one above, Delete at the end joins the next.
        press(GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_END,
                GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT);
        typeChars("x");
        // These keys only move the cursor; the text checked at the end is already final here.
        press(GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP);
        ctrl(GLFW.GLFW_KEY_G);
        assertTrue(ExampleHost.screenText().contains("Ctrl+O save, Ctrl+X exit, arrows move"));

        // With unsaved changes, the first Ctrl+X does not leave the editor.
        ctrl(GLFW.GLFW_KEY_X);
        assertTrue(Shell.isEditMode());
        ctrl(GLFW.GLFW_KEY_O);
        assertTrue(ExampleHost.screenText().contains("Saved /e.txt"));
        // After the save, Ctrl+X leaves at once.
        ctrl(GLFW.GLFW_KEY_X);
        assertFalse(Shell.isEditMode());
        // The editor's screen is not kept in the transcript: only the edit command and a new
        // prompt follow.
        assertTrue(ExampleHost.settle().endsWith("/> Shell.edit('e.txt')\n/> "));
        assertArrayEquals("ab x cd".getBytes(StandardCharsets.UTF_8),
                FileSystem.getInstance(Shell.getActiveInstanceId()).readFile("/e.txt"));
    }

    @Test
    void savingFailsWhenNoFileIsOpenInTheEditor() {
        // Gives false when no file is open in the editor. The editor test leaves edit mode before
        // it ends, so no file is open whichever test ran first.
        assertFalse(Shell.saveEditorFromUi(List.of("lost")));
    }

    @Test
    void utilsExecRunsAProgramFileWithItsArguments() {
        // The program prints its args joined with '+'.
        enter("FS.createDirectory('bin'); FS.writeFile('bin/p.js', new String(\"Shell.println(args.join('+'))\").getBytes())");
        enter("Utils.exec('bin/p.js', ['a', 'b'])");
        assertTrue(console().endsWith("\na+b\n/> "));
        // From /bin the same file is found by its bare name, and the prompt becomes /bin.
        enter("Shell.cd('bin')", "Utils.exec('p.js', ['c', 'd'])");
        assertTrue(console().endsWith("\nc+d\n/bin> "));
        // A missing program prints an error into the console instead of stopping the test.
        enter("Utils.exec('gone.js', [])", "Shell.cd('/')");
        assertTrue(console().contains("No such file: gone.js"));
    }
}
