// Stand-in for the game's TextRenderer (Minecraft is not served by any registry): a fixed-width
// font of 6 pixels a character and 9 pixels a line.
package net.minecraft.client.font;

import net.minecraft.text.OrderedText;
import net.minecraft.text.Text;

public class TextRenderer {
    public static final int CHAR_WIDTH = 6;
    public final int fontHeight = 9;

    public int getWidth(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int getWidth(Text text) {
        return getWidth(text.getString());
    }

    public int getWidth(OrderedText text) {
        return getWidth(text.getString());
    }

    public String trimToWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }
}
