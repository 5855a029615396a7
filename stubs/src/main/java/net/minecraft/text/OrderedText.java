// Stand-in for the game's OrderedText (Minecraft is not served by any registry): a string ready to draw.
package net.minecraft.text;

public final class OrderedText {
    private final String string;

    private OrderedText(String string) {
        this.string = string;
    }

    public static OrderedText styledForwardsVisitedString(String string, Style style) {
        return new OrderedText(string);
    }

    public String getString() {
        return string;
    }
}
