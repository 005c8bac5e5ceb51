// Stand-in for the Rhino fork's Scriptable: a JavaScript object; this one hands on to a Mozilla Rhino object.
package dev.latvian.mods.rhino;

public interface Scriptable {
    void setPrototype(Scriptable prototype);

    void setParentScope(Scriptable parent);
}
