// Stand-in for the Rhino fork's Context: runs scripts with Mozilla Rhino. Array and object literals take their
// prototypes from the builtins cached in a Mozilla TopLevel, so a scope may put Java classes under the names
// Array, String and the like.
package dev.latvian.mods.rhino;

import org.mozilla.javascript.TopLevel;

public class Context {
    final Handle mozilla;

    protected Context(ContextFactory factory) {
        mozilla = new Handle(factory, this);
        mozilla.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        // Interpreted, so that instruction counting works without compiled observer calls.
        mozilla.setOptimizationLevel(-1);
    }

    public static String toString(Object value) {
        return org.mozilla.javascript.Context.toString(value);
    }

    public void setInstructionObserverThreshold(int threshold) {
        mozilla.setInstructionObserverThreshold(threshold);
    }

    public void setGenerateObserverCount(boolean generateObserverCount) {
        mozilla.setGenerateObserverCount(generateObserverCount);
    }

    protected void observeInstructionCount(int instructionCount) {
    }

    public final void setClassShutter(ClassShutter shutter) {
        mozilla.setClassShutter(shutter::visibleToScripts);
    }

    public Scriptable initSafeStandardObjects(Scriptable scope, boolean sealed) {
        return new ScriptableObject(mozilla.initSafeStandardObjects(
                (org.mozilla.javascript.ScriptableObject) ScriptableObject.unwrap(scope), sealed));
    }

    /**
     * Unlike the fork, which gives a plain object, this stub returns a Mozilla TopLevel chained
     * onto the scope, with its own builtin cache.
     */
    public Scriptable newObject(Scriptable scope) {
        TopLevel object = new TopLevel();
        object.setPrototype((org.mozilla.javascript.Scriptable) ScriptableObject.unwrap(scope));
        object.cacheBuiltins(object, false);
        return new ScriptableObject(object);
    }

    public Scriptable newArray(Scriptable scope, int length) {
        return new ScriptableObject(mozilla.newArray((org.mozilla.javascript.Scriptable) ScriptableObject.unwrap(scope), length));
    }

    public Object javaToJS(Object value, Scriptable scope) {
        return org.mozilla.javascript.Context.javaToJS(value, (org.mozilla.javascript.Scriptable) ScriptableObject.unwrap(scope), mozilla);
    }

    public Object evaluateString(Scriptable scope, String source, String sourceName, int lineno, Object securityDomain) {
        return mozilla.evaluateString((org.mozilla.javascript.Scriptable) ScriptableObject.unwrap(scope), source, sourceName, lineno, securityDomain);
    }

    static final class Handle extends org.mozilla.javascript.Context {
        final Context owner;

        Handle(ContextFactory factory, Context owner) {
            super(factory.mozilla);
            this.owner = owner;
        }

        @Override
        protected void observeInstructionCount(int instructionCount) {
            owner.observeInstructionCount(instructionCount);
        }
    }
}
