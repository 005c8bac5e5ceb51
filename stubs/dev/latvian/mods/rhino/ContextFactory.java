// Stand-in for the Rhino fork's ContextFactory: makes this factory's own contexts, each handing on to a Mozilla
// Rhino context.
package dev.latvian.mods.rhino;

public class ContextFactory {
    final org.mozilla.javascript.ContextFactory mozilla = new org.mozilla.javascript.ContextFactory() {
        @Override
        protected org.mozilla.javascript.Context makeContext() {
            return createContext().mozilla;
        }
    };

    protected Context createContext() {
        return new Context(this);
    }

    /**
     * Each factory's contexts are its own: a thread that entered another factory's context leaves it first.
     */
    public Context enter() {
        org.mozilla.javascript.Context current = org.mozilla.javascript.Context.getCurrentContext();
        while (current != null && current.getFactory() != mozilla) {
            org.mozilla.javascript.Context.exit();
            current = org.mozilla.javascript.Context.getCurrentContext();
        }
        return ((Context.Handle) mozilla.enterContext()).owner;
    }
}
