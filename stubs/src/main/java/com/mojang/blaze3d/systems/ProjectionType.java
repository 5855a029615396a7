// Stand-in for the game's ProjectionType (Minecraft is not served by any registry).
package com.mojang.blaze3d.systems;

public enum ProjectionType {
    ORTHOGRAPHIC
}
