// Stand-in for the game's ButtonWidget (Minecraft is not served by any registry): a framed label
// whose click runs its press action.
package net.minecraft.client.gui.widget;

import java.util.function.Supplier;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.gui.screen.narration.NarrationMessageBuilder;
import net.minecraft.text.Text;

public class ButtonWidget extends ClickableWidget {
    protected static final NarrationSupplier DEFAULT_NARRATION_SUPPLIER = Supplier::get;
    private final PressAction onPress;

    /**
     * The narration supplier is dropped here, unlike Minecraft, which keeps it to build the
     * button's narration.
     */
    protected ButtonWidget(int x, int y, int width, int height, Text message, PressAction onPress, NarrationSupplier narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Text message, PressAction onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    protected void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
        // A flat fill stands in for the button sprite textures that Minecraft draws.
        context.fill(getX(), getY(), getX() + width, getY() + height, isHovered() ? 0xFF5A5A5A : 0xFF3A3A3A);
        if (!getMessage().getString().isEmpty()) {
            context.drawTextWithShadow(MinecraftClient.getInstance().textRenderer, getMessage(), getX() + 4, getY() + (height - 8) / 2, 0xFFFFFF);
        }
    }

    @Override
    protected void appendClickableNarrations(NarrationMessageBuilder builder) {}

    public interface PressAction {
        void onPress(ButtonWidget button);
    }

    public interface NarrationSupplier {
        Text createNarrationMessage(Supplier<Text> textSupplier);
    }

    public static class Builder {
        private final Text message;
        private final PressAction onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Text message, PressAction onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder position(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public ButtonWidget build() {
            return new ButtonWidget(x, y, width, height, message, onPress, DEFAULT_NARRATION_SUPPLIER);
        }
    }
}
