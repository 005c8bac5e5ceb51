/*
 * Runs JavaScript through Rhino in one long-lived scope, so variables a script defines stay
 * visible to later exec calls. All contexts come from one factory and share a single interrupt
 * flag. Each context checks that flag, and its thread's interrupt status, every 10,000
 * instructions, and ends the script with UserInterruptException if either is set. A class filter
 * limits which Java classes scripts can reach. Build the engine, call initStandard to expose the
 * Java classes and API objects, then call exec. An interrupt requested before exec is discarded,
 * since each exec clears the flag first.
 */
package org.brinevel;

import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.ContextFactory;
import dev.latvian.mods.rhino.NativeJavaClass;
import dev.latvian.mods.rhino.Scriptable;
import dev.latvian.mods.rhino.ScriptableObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class JsEngine {

    /**
     * Thrown from the instruction check when an interrupt is pending.
     */
    public static class UserInterruptException extends RuntimeException {
    }

    /**
     * The java.lang types scripts may see: Object, those initStandard registers and the boxed values. Class,
     * ClassLoader and the reflection classes are not among them.
     */
    private static final Set<String> SCRIPT_LANG_TYPES = Set.of("java.lang.Object", "java.lang.Integer", "java.lang.Long",
        "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.String", "java.lang.Character",
        "java.lang.Math", "java.lang.Number", "java.lang.Byte", "java.lang.Short", "java.lang.reflect.Array");

    /**
     * Scripts see the computer's own classes, java.util and java.time (the types initStandard registers
     * and the values they hand back), ZoneInfo (what TimeZone hands back) and SCRIPT_LANG_TYPES. A
     * script therefore cannot turn getClass() into a way to load or run any other class.
     */
    private static boolean isVisibleToScripts(String className) {
        return className.startsWith("org.brinevel.") || className.startsWith("java.util.")
            || className.startsWith("java.time.") || className.equals("sun.util.calendar.ZoneInfo")
            || SCRIPT_LANG_TYPES.contains(className);
    }

    private static final class InterruptibleContext extends Context {
        private final AtomicBoolean interrupted;

        InterruptibleContext(ContextFactory factory, AtomicBoolean interrupted) {
            super(factory);
            this.interrupted = interrupted;
            // The threshold makes the engine call observeInstructionCount after about every 10,000
            // instructions. setGenerateObserverCount turns on the counting that this hook depends
            // on.
            setInstructionObserverThreshold(10_000);
            setGenerateObserverCount(true);
            setClassShutter(JsEngine::isVisibleToScripts);
        }

        @Override
        protected void observeInstructionCount(int instructionCount) {
            // Checks both the shared flag set by requestInterrupt and Thread.interrupt on the
            // running thread, so either one stops the script at the next check.
            if (interrupted.get() || Thread.currentThread().isInterrupted()) {
                throw new UserInterruptException();
            }
        }
    }

    private static final class InterruptibleContextFactory extends ContextFactory {
        /**
         * One flag serves all contexts this factory creates, so a single requestInterrupt reaches
         * whichever context is running.
         */
        private final AtomicBoolean interrupted = new AtomicBoolean(false);

        @Override
        protected Context createContext() {
            return new InterruptibleContext(this, interrupted);
        }

        void requestInterrupt() {
            interrupted.set(true);
        }

        void clearInterrupt() {
            interrupted.set(false);
        }
    }

    private final InterruptibleContextFactory contextFactory = new InterruptibleContextFactory();
    private final Scriptable scope;

    public JsEngine() {
        Context cx = contextFactory.enter();
        // The second argument seals the standard objects. Java types reach scripts only through
        // names registered with put and the values those hand back, as the class filter allows.
        Scriptable standardObjects = cx.initSafeStandardObjects(null, true);
        // Names added by put and top-level script variables land on this object. Lookups fall back
        // through the prototype to the sealed standard objects, and a null parent makes this the
        // top-level scope.
        scope = cx.newObject(standardObjects);
        scope.setPrototype(standardObjects);
        scope.setParentScope(null);
    }

    public void initStandard() {
        put("Integer", java.lang.Integer.class);
        put("Long", java.lang.Long.class);
        put("Double", java.lang.Double.class);
        put("Float", java.lang.Float.class);
        put("Boolean", java.lang.Boolean.class);
        put("String", java.lang.String.class);
        put("Character", java.lang.Character.class);
        put("Math", java.lang.Math.class);
        put("Random", java.util.Random.class);
        put("Number", java.lang.Number.class);
        put("Objects", java.util.Objects.class);
        put("Array", java.lang.reflect.Array.class);
        put("Date", java.util.Date.class);
        put("Calendar", java.util.Calendar.class);
        put("TimeZone", java.util.TimeZone.class);
        put("Locale", java.util.Locale.class);
        put("LocalDate", java.time.LocalDate.class);
        put("LocalDateTime", java.time.LocalDateTime.class);
        put("IO", IO.class);
        put("FS", new ScopedFileSystem());
        put("Shell", Shell.class);
        put("Utils", new Utils());
        put("Redstone", new RedstoneApi());
        put("Net", new NetApi());
    }

    /**
     * Classes become NativeJavaClass wrappers, so scripts can call their static members and
     * construct them with new. Other objects are wrapped as Java instances. Putting an existing
     * name replaces the old value.
     */
    public void put(String name, Object javaObject) {
        Context cx = contextFactory.enter();
        Object wrappedObject;
        if (javaObject instanceof Class) {
            wrappedObject = new NativeJavaClass(cx, scope, (Class<?>) javaObject);
        } else {
            wrappedObject = cx.javaToJS(javaObject, scope);
        }
        ScriptableObject.putProperty(scope, name, wrappedObject, cx);
    }

    public Object exec(String code) {
        Context cx = contextFactory.enter();
        contextFactory.clearInterrupt();
        // Here args is a wrapped empty Java array, whereas the two-argument exec builds a real
        // JavaScript array.
        put("args", new String[0]);
        return cx.evaluateString(scope, code, "<cmd>", 1, null);
    }

    public Object exec(String code, String[] args) {
        Context cx = contextFactory.enter();
        contextFactory.clearInterrupt();

        // Null args gives an empty array. Each string becomes one element, e.g. ["a","b"] gives
        // args[0] == "a" and args.length == 2.
        Object[] jsArgs = args == null ? new Object[0] : args;
        Scriptable jsArray = cx.newArray(scope, jsArgs.length);
        for (int i = 0; i < jsArgs.length; i++) {
            ScriptableObject.putProperty(jsArray, i, jsArgs[i], cx);
        }

        ScriptableObject.putProperty(scope, "args", jsArray, cx);

        return cx.evaluateString(scope, code, "<cmd>", 1, null);
    }

    public Object exec(File file) throws IOException {
        // Decodes the file with the platform default charset and runs it with empty args.
        return exec(new String(Files.readAllBytes(file.toPath())));
    }

    public void requestInterrupt() {
        contextFactory.requestInterrupt();
    }

    public void clearInterrupt() {
        contextFactory.clearInterrupt();
    }
}
