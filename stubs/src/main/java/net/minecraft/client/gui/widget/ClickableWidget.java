// Stand-in for the game's ClickableWidget (Minecraft is not served by any registry): a rectangle
// that takes a left click when active and visible, tracks hover while drawn, and holds focus.
package net.minecraft.client.gui.widget;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.gui.screen.narration.NarrationMessageBuilder;
import net.minecraft.client.sound.SoundManager;
import net.minecraft.text.Text;

public abstract class ClickableWidget {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Text message;
    public boolean active = true;
    public boolean visible = true;
    protected boolean hovered;
    private boolean focused;

    public ClickableWidget(int x, int y, int width, int height, Text message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Text getMessage() {
        return message;
    }

    public boolean isHovered() {
        return hovered;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isNarratable() {
        return visible && active;
    }

    public void render(DrawContext context, int mouseX, int mouseY, float delta) {
        if (!visible) {
            return;
        }
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(context, mouseX, mouseY, delta);
    }

    protected abstract void renderWidget(DrawContext context, int mouseX, int mouseY, float delta);

    protected abstract void appendClickableNarrations(NarrationMessageBuilder builder);

    public void onClick(double mouseX, double mouseY) {}

    /**
     * Plays nothing in this stub, unlike Minecraft, which plays the button click sound through the
     * sound manager.
     */
    public void playDownSound(SoundManager soundManager) {}

    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOver(mouseX, mouseY)) {
            playDownSound(MinecraftClient.getInstance().getSoundManager());
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return button == 0 && isMouseOver(mouseX, mouseY);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {}

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char chr, int modifiers) {
        return false;
    }
}
