// Stand-in for the Rhino fork's ScriptableObject: wraps a Mozilla Rhino object and hands every call on to it.
package dev.latvian.mods.rhino;

public class ScriptableObject implements Scriptable {
    final org.mozilla.javascript.Scriptable target;

    ScriptableObject(org.mozilla.javascript.Scriptable target) {
        this.target = target;
    }

    @Override
    public void setPrototype(Scriptable prototype) {
        target.setPrototype((org.mozilla.javascript.Scriptable) unwrap(prototype));
    }

    @Override
    public void setParentScope(Scriptable parent) {
        target.setParentScope((org.mozilla.javascript.Scriptable) unwrap(parent));
    }

    /**
     * The Context argument is ignored in this stub; the fork's version passes it on to the
     * property write.
     */
    public static void putProperty(Scriptable obj, String name, Object value, Context cx) {
        org.mozilla.javascript.ScriptableObject.putProperty((org.mozilla.javascript.Scriptable) unwrap(obj), name, unwrap(value));
    }

    public static void putProperty(Scriptable obj, int index, Object value, Context cx) {
        org.mozilla.javascript.ScriptableObject.putProperty((org.mozilla.javascript.Scriptable) unwrap(obj), index, unwrap(value));
    }

    static Object unwrap(Object value) {
        return value instanceof ScriptableObject wrapped ? wrapped.target : value;
    }
}
