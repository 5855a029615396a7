// Stand-in for the game's narration builder (Minecraft is not served by any registry); nothing is narrated.
package net.minecraft.client.gui.screen.narration;

public interface NarrationMessageBuilder {}
