// Stand-in for the Rhino fork's Undefined: tells the undefined value of Mozilla Rhino.
package dev.latvian.mods.rhino;

public final class Undefined {
    private Undefined() {
    }

    public static boolean isUndefined(Object value) {
        return org.mozilla.javascript.Undefined.isUndefined(value);
    }
}
