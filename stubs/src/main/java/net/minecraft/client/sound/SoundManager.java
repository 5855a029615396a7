// Stand-in for the game's SoundManager (Minecraft is not served by any registry): plays nothing.
package net.minecraft.client.sound;

public class SoundManager {}
