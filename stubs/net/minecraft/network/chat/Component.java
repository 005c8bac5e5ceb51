// Stand-in for Minecraft 1.21.1: display text. No language is loaded, so a translatable text shows its key.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component translatable(String key) {
        return () -> key;
    }
}
