// Stand-in for the game's Screen (Minecraft is not served by any registry): holds its widgets,
// routes mouse presses to the widget under the pointer (which takes focus), releases and drags to
// the focused widget, keys and typed characters to the focused widget, and draws its background,
// then its widgets.
package net.minecraft.client.gui.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.font.TextRenderer;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.gui.widget.ClickableWidget;
import net.minecraft.client.util.InputUtil;
import net.minecraft.text.Text;

/**
 * Routes input and drawing to its widgets with less than the game's Screen does: there is no Tab
 * or arrow-key focus navigation.
 */
public abstract class Screen {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_RIGHT_SHIFT = 344;

    protected final Text title;
    protected MinecraftClient client;
    protected TextRenderer textRenderer;
    public int width;
    public int height;
    private final List<ClickableWidget> children = new ArrayList<>();
    private ClickableWidget focused;

    protected Screen(Text title) {
        this.title = title;
    }

    public Text getTitle() {
        return title;
    }

    public final void init(MinecraftClient client, int width, int height) {
        this.client = client;
        this.textRenderer = client.textRenderer;
        this.width = width;
        this.height = height;
        clearAndInit();
    }

    protected void init() {}

    protected void clearAndInit() {
        children.clear();
        focused = null;
        init();
    }

    protected <T extends ClickableWidget> T addDrawableChild(T widget) {
        children.add(widget);
        return widget;
    }

    public List<ClickableWidget> children() {
        return children;
    }

    public ClickableWidget getFocused() {
        return focused;
    }

    public void setFocused(ClickableWidget widget) {
        if (focused == widget) {
            return;
        }
        ClickableWidget old = focused;
        focused = widget;
        if (old != null) {
            old.setFocused(false);
        }
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public static boolean hasShiftDown() {
        return InputUtil.isKeyPressed(KEY_LEFT_SHIFT) || InputUtil.isKeyPressed(KEY_RIGHT_SHIFT);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here, while the game's Screen closes only when shouldCloseOnEsc
        // allows.
        if (keyCode == KEY_ESCAPE) {
            close();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        return focused != null && focused.charTyped(chr, modifiers);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (ClickableWidget child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && focused.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (ClickableWidget child : children) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
        children.forEach(child -> child.mouseMoved(mouseX, mouseY));
    }

    public void close() {
        client.setScreen(null);
    }

    public void removed() {}

    public boolean shouldPause() {
        return true;
    }

    public void renderBackground(DrawContext context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, width, height, 0xC0101010);
    }

    public void render(DrawContext context, int mouseX, int mouseY, float delta) {
        renderBackground(context, mouseX, mouseY, delta);
        for (ClickableWidget child : List.copyOf(children)) {
            child.render(context, mouseX, mouseY, delta);
        }
    }
}
