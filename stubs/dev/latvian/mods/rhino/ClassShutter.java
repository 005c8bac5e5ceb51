// Stand-in for the Rhino fork's ClassShutter: tells which Java classes scripts may see.
package dev.latvian.mods.rhino;

public interface ClassShutter {
    boolean visibleToScripts(String fullClassName);
}
