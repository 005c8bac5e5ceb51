// Stand-in for the Rhino fork's NativeJavaClass: a Java class seen from scripts, through Mozilla Rhino.
package dev.latvian.mods.rhino;

public class NativeJavaClass extends ScriptableObject {
    public NativeJavaClass(Context cx, Scriptable scope, Class<?> javaClass) {
        super(new org.mozilla.javascript.NativeJavaClass((org.mozilla.javascript.Scriptable) unwrap(scope), javaClass));
    }
}
