package org.brinevel;

/**
 * Console input and output for scripts, through the Shell of the active computer.
 */
public class IO {

    public static void print(String text) {
        Shell.print(text);
    }

    public static void println(String text) {
        Shell.println(text);
    }

    /**
     * Blocks until the next line typed on the console, which goes here instead of to the shell. Ctrl+C ends the
     * wait with JsEngine.UserInterruptException.
     */
    public static String readLine() {
        return Shell.awaitInput();
    }
}
