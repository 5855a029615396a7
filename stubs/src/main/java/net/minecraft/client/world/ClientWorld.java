// Stand-in for the game's client world (Minecraft is not served by any registry): present while joined.
package net.minecraft.client.world;

public class ClientWorld {}
