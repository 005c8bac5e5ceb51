// Stand-in for Minecraft 1.21.1: draws nothing; it keeps the strings drawn, in order, so the host can show
// what the screen holds.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public final List<String> drawnStrings = new ArrayList<>();

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawnStrings.add(text);
        return x + font.width(text);
    }
}
