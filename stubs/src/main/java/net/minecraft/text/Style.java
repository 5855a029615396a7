// Stand-in for the game's text Style (Minecraft is not served by any registry); styles are not drawn.
package net.minecraft.text;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {}
}
