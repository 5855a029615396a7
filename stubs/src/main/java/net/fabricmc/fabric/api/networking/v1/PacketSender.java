// Stand-in for Fabric API's PacketSender (not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {}
