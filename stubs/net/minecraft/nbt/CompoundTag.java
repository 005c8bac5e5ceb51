// Stand-in for Minecraft 1.21.1: a named tag map. It is Serializable so the example can keep a world on disk.
package net.minecraft.nbt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> tags = new HashMap<>();

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public String getString(String key) {
        return tags.get(key) instanceof String value ? value : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof int[] value ? value.clone() : new int[0];
    }

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, value.clone());
    }
}
