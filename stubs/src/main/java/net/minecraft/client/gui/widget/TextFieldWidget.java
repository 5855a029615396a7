// Stand-in for the game's TextFieldWidget (Minecraft is not served by any registry): one line of
// editable text with a length limit, cursor and selection, kept in the private fields that the mod
// reads by reflection; every edit calls the change listener.
package net.minecraft.client.gui.widget;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.font.TextRenderer;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.gui.screen.ButtonTextures;
import net.minecraft.client.gui.screen.narration.NarrationMessageBuilder;
import net.minecraft.text.OrderedText;
import net.minecraft.text.Style;
import net.minecraft.text.Text;
import net.minecraft.util.Identifier;
import net.minecraft.util.Util;

public class TextFieldWidget extends ClickableWidget {
    private static final ButtonTextures TEXTURES = new ButtonTextures(
        Identifier.of("minecraft", "widget/text_field"), Identifier.of("minecraft", "widget/text_field"),
        Identifier.of("minecraft", "widget/text_field_highlighted"), Identifier.of("minecraft", "widget/text_field_highlighted"));
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final TextRenderer textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private boolean editable = true;
    private int firstCharacterIndex;
    private int selectionStart;
    private int selectionEnd;
    private int editableColor = 0xE0E0E0;
    private int uneditableColor = 0x707070;
    private String suggestion;
    private Consumer<String> changedListener;
    private BiFunction<String, Integer, OrderedText> renderTextProvider =
        (string, firstCharacterIndex) -> OrderedText.styledForwardsVisitedString(string, Style.EMPTY);
    private Text placeholder;
    private long lastSwitchFocusTime = Util.getMeasuringTimeMs();

    public TextFieldWidget(TextRenderer textRenderer, int x, int y, int width, int height, Text text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void setChangedListener(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged();
        }
    }

    public void setPlaceholder(Text placeholder) {
        this.placeholder = placeholder;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        setCursor(this.text.length());
        onChanged();
    }

    public int getCursor() {
        return selectionStart;
    }

    private void setCursor(int cursor) {
        selectionStart = selectionEnd = Math.max(0, Math.min(cursor, text.length()));
        firstCharacterIndex = Math.min(firstCharacterIndex, selectionStart);
        while (textRenderer.getWidth(text.substring(firstCharacterIndex, selectionStart)) > getInnerWidth()) {
            firstCharacterIndex++;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean drawsBackground() {
        return drawsBackground;
    }

    public void setDrawsBackground(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public int getInnerWidth() {
        return drawsBackground ? width - 8 : width;
    }

    @Override
    public void setFocused(boolean focused) {
        if (focused != isFocused()) {
            lastSwitchFocusTime = Util.getMeasuringTimeMs();
        }
        super.setFocused(focused);
    }

    private boolean isActive() {
        return visible && isFocused() && editable;
    }

    /** Replaces the selection with the string, cut to what the length limit leaves room for. */
    public void write(String string) {
        // No invalid characters are stripped and no text predicate is checked here, unlike
        // Minecraft.
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        int room = maxLength - text.length() + (end - start);
        String insert = string.length() > room ? string.substring(0, Math.max(0, room)) : string;
        text = text.substring(0, start) + insert + text.substring(end);
        setCursor(start + insert.length());
        onChanged();
    }

    private void erase(int offset) {
        if (selectionStart != selectionEnd) {
            write("");
            return;
        }
        int from = Math.max(0, Math.min(selectionStart, selectionStart + offset));
        int to = Math.min(text.length(), Math.max(selectionStart, selectionStart + offset));
        if (from == to) {
            return;
        }
        text = text.substring(0, from) + text.substring(to);
        setCursor(from);
        onChanged();
    }

    private void onChanged() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Only control characters and 127 are refused here, while Minecraft also refuses the
        // section sign and runs the text predicate.
        if (!isActive() || chr < ' ' || chr == 127) {
            return false;
        }
        write(Character.toString(chr));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive()) {
            return false;
        }
        // Only these keys act here, while Minecraft also handles Shift selection, Ctrl word moves,
        // select all, copy, cut and paste.
        switch (keyCode) {
            case KEY_BACKSPACE -> erase(-1);
            case KEY_DELETE -> erase(1);
            case KEY_LEFT -> setCursor(selectionStart - 1);
            case KEY_RIGHT -> setCursor(selectionStart + 1);
            case KEY_HOME -> setCursor(0);
            case KEY_END -> setCursor(text.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The cursor always goes to the end here, unlike Minecraft, which places it at the clicked
        // character.
        setCursor(text.length());
    }

    /**
     * No cursor is drawn here, unlike Minecraft, which draws a blinking one while the field is
     * focused.
     */
    @Override
    public void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
        if (!isVisible()) {
            return;
        }
        if (drawsBackground) {
            context.drawGuiTexture(null, TEXTURES.get(isNarratable(), isFocused()), getX(), getY(), width, height);
        }
        int x = drawsBackground ? getX() + 4 : getX();
        int y = drawsBackground ? getY() + (height - 8) / 2 : getY();
        String visibleText = textRenderer.trimToWidth(text.substring(firstCharacterIndex), getInnerWidth());
        if (!visibleText.isEmpty()) {
            context.drawTextWithShadow(textRenderer, renderTextProvider.apply(visibleText, firstCharacterIndex), x, y, editable ? editableColor : uneditableColor);
        } else if (placeholder != null && !isFocused()) {
            context.drawTextWithShadow(textRenderer, placeholder, x, y, editableColor);
        }
        if (selectionEnd != selectionStart) {
            int a = x + textRenderer.getWidth(text.substring(firstCharacterIndex, Math.max(firstCharacterIndex, selectionStart)));
            int b = x + textRenderer.getWidth(text.substring(firstCharacterIndex, Math.max(firstCharacterIndex, selectionEnd)));
            drawSelectionHighlight(context, Math.min(a, b), y - 1, Math.max(a, b), y + textRenderer.fontHeight);
        }
        if (suggestion != null && selectionStart == text.length()) {
            context.drawTextWithShadow(textRenderer, suggestion, x + textRenderer.getWidth(visibleText), y, 0xFF808080);
        }
    }

    private void drawSelectionHighlight(DrawContext context, int x1, int y1, int x2, int y2) {
        context.fill(x1, y1, x2, y2, 0xFF0000FF);
    }

    @Override
    protected void appendClickableNarrations(NarrationMessageBuilder builder) {}
}
