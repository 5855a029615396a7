/*
 * Names the kinds of menu click sent to the server; fromMouse maps buttons 0–2 and shift, and any
 * other button becomes LEFT.
 */
package com.talnero.ssavs.menu;

public enum ClickType {
    LEFT,
    RIGHT,
    MIDDLE,
    SHIFT_LEFT,
    SHIFT_RIGHT,
    DOUBLE_LEFT,
    LONG_LEFT;

    public static ClickType fromMouse(int button, boolean shift) {
        return switch (button) {
            case 0 -> shift ? SHIFT_LEFT : LEFT;
            case 1 -> shift ? SHIFT_RIGHT : RIGHT;
            case 2 -> MIDDLE;
            default -> LEFT;
        };
    }
}
