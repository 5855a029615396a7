/*
 * Builds a Minecraft client screen from a JSON menu definition: one or more pages of buttons, text
 * fields, toggles, dropdowns, images and labels, laid out on a base canvas (1920 by 1080 unless
 * the layout sets another) and mapped into the window's pixel viewport. The static open methods
 * parse the JSON, queue downloads for any http or https textures, and show the screen on the
 * client thread, keeping a static breadcrumb stack of earlier menus; goBack unwinds pages inside
 * the menu before it unwinds menus. Each init loads textures not yet loaded, checks their sizes
 * against the declared boxes and rebuilds the widgets, while render draws everything in viewport
 * pixels inside a PixelPerfectUiRenderer session and converts mouse input into the same space.
 * Clicks and committed field changes go to ClientMenuManager with a snapshot of every input,
 * toggle and dropdown value, and removed reports the close and closes every decoded texture
 * object.
 */
package com.talnero.securityclient.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.talnero.securityclient.SecurityClientMod;
import com.talnero.securityclient.render.PixelPerfectUiRenderer;
import com.talnero.ssavs.menu.ClickType;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.font.TextRenderer;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.gui.screen.ButtonTextures;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.screen.narration.NarrationMessageBuilder;
import net.minecraft.client.gui.widget.ButtonWidget;
import net.minecraft.client.gui.widget.ClickableWidget;
import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.client.render.RenderLayer;
import net.minecraft.client.texture.NativeImage;
import net.minecraft.client.texture.NativeImageBackedTexture;
import net.minecraft.client.util.math.MatrixStack;
import net.minecraft.registry.DynamicRegistryManager;
import net.minecraft.text.OrderedText;
import net.minecraft.text.Style;
import net.minecraft.text.Text;
import net.minecraft.util.Identifier;
import net.minecraft.util.Util;
import net.minecraft.util.math.MathHelper;
import org.lwjgl.glfw.GLFW;

/**
 * Dynamically built screen from JSON definition.
 */
public final class MenuScreen extends Screen {
    /**
     * Shared MiniMessage parser; parseText uses it to turn menu strings with tags into components
     * before converting them to Minecraft Text.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Base canvas size used when neither the root nor a page layout gives a positive base_width or
     * base_height; JSON coordinates and sizes are measured on this canvas before layout scaling.
     */
    private static final int DEFAULT_BASE_WIDTH = 1920;
    private static final int DEFAULT_BASE_HEIGHT = 1080;

    /**
     * Labels of the default page navigation buttons; the root or a page navigation entry can
     * replace them through text or translation_key.
     */
    private static final Text DEFAULT_PREVIOUS_LABEL = Text.translatable("menu.securityclient.nav.previous");
    private static final Text DEFAULT_NEXT_LABEL = Text.translatable("menu.securityclient.nav.next");
    /**
     * Writes to standard output with a fixed prefix; used for texture loading, menu opening and
     * size warnings.
     */
    private static void log(String msg) {
        System.out.println("[SecurityClient] " + msg);
    }

    /**
     * Resolves a declared field of TextFieldWidget by its exact name and opens it for reflection.
     * A failed lookup gives null, as in a normal install where the fields carry runtime names, not
     * these development names; TrackedTextFieldWidget then draws with the vanilla renderer.
     */
    private static Field findField(String name) {
        try {
            Field f = TextFieldWidget.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    /**
     * Unlike a failed findField, a missing TEXTURES field keeps the scaled drawing. Null makes the
     * scaled text field draw a plain white border instead of the sprite background.
     */
    private static ButtonTextures resolveTextures() {
        try {
            Field f = TextFieldWidget.class.getDeclaredField("TEXTURES");
            f.setAccessible(true);
            return (ButtonTextures) f.get(null);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    /**
     * Same lookup as findField for a declared method with the given parameter types; null when it
     * cannot be found, which makes TF_RESOLVED false and keeps text fields on the vanilla
     * renderer.
     */
    private static Method findMethod(String name, Class<?>... params) {
        try {
            Method m = TextFieldWidget.class.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    /**
     * Breadcrumb stack shared by every MenuScreen: the show step of open pushes the menu being
     * replaced by another menu, goBack pops one to request it again, and close empties it. The
     * head is the most recent entry.
     */
    private static final Deque<Breadcrumb> HISTORY = new ArrayDeque<>();
    /**
     * Set by goBack just before it requests the previous menu, so the show step of a following
     * open neither pushes the current menu nor clears the trail; show resets it either way.
     */
    private static boolean POPPING = false;

    /**
     * Shared renderer that supplies the pixel viewport, the per-frame render session and the
     * canvas-to-pixel layout.
     */
    private final PixelPerfectUiRenderer uiRenderer = PixelPerfectUiRenderer.getInstance();

    /**
     * Pixel viewport from the last capture or render session; updateViewport replaces it and
     * derives renderWidth and renderHeight from it.
     */
    private PixelPerfectUiRenderer.Viewport viewport = PixelPerfectUiRenderer.Viewport.EMPTY;

    /**
     * Viewport size in real pixels, at least 1 once updateViewport has run; widget positions,
     * clips and background fills all use this space rather than GUI-scaled units.
     */
    private int renderWidth = 1;
    private int renderHeight = 1;

    /**
     * One entry of the menu breadcrumb: the menu id used to request that menu again and the title
     * shown in the trail.
     */
    private record Breadcrumb(String id, Text title) {}

    /**
     * Parsed form of one page. The final fields come from JSON; texture ids and objects are filled
     * lazily by init, and the warned flags keep a size warning from being logged again on every
     * re-init.
     */
    private static class Page {
        final String id;
        final boolean dimBackground;
        final String bgData;
        final boolean useBgSize;
        final int baseWidth;
        final int baseHeight;
        NavButtonDef previousNav;
        NavButtonDef nextNav;
        /**
         * Registered identifier and, for decoded images only, the texture object; a namespaced
         * reference gets an id but no object, so its pixel size is never checked.
         */
        Identifier bgTextureId;
        NativeImageBackedTexture bgTextureObj;
        /**
         * Written by computeLayout: false when a decoded background differs from the layout size,
         * in which case renderBackground uses a plain fill instead of the texture.
         */
        boolean bgDimensionsValid = true;
        boolean bgSizeWarned = false;

        boolean baseSizeWarned = false;

        final List<ButtonDef> buttons = new ArrayList<>();
        final List<TextDef> texts = new ArrayList<>();
        final Map<String, TextDef> textById = new HashMap<>();
        final List<InputDef> inputs = new ArrayList<>();
        final List<ToggleDef> toggles = new ArrayList<>();
        final List<SelectDef> selects = new ArrayList<>();
        final List<ImageDef> images = new ArrayList<>();

        Page(String id, boolean dimBackground, String bgData, boolean useBgSize, int baseWidth, int baseHeight) {
            this.id = id;
            this.dimBackground = dimBackground;
            this.bgData = bgData;
            this.useBgSize = useBgSize;
            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
        }
    }

    /**
     * Menu id from JSON, sent with every click, change and close and used inside texture names;
     * empty when the definition has none.
     */
    private final String menuId;
    private final Text description;

    /**
     * Pages in JSON order; pageIndexById maps each page id to its position, and a later page with
     * the same id replaces the earlier mapping.
     */
    private final List<Page> pages = new ArrayList<>();
    private final Map<String, Integer> pageIndexById = new HashMap<>();
    /**
     * Indices of pages left through openPage or the navigation buttons; popPage returns to the
     * most recent one.
     */
    private final Deque<Integer> pageHistory = new ArrayDeque<>();
    private int pageIndex = 0;
    /**
     * Widgets of the current page keyed by their definition ids, rebuilt on each init and read by
     * handleClick and handleFieldChange to build the value snapshot.
     */
    private final Map<String, TextFieldWidget> inputWidgets = new HashMap<>();
    private final Map<String, ToggleWidget> toggleWidgets = new HashMap<>();
    private final Map<String, MenuDropdownWidget> selectWidgets = new HashMap<>();
    /**
     * Every widget added through addNavChild, in creation order; arrow keys move focus through
     * this list, and navIndex is the position last chosen by keyboard or reset by init.
     */
    private final List<ClickableWidget> navigables = new ArrayList<>();
    private int navIndex = 0;
    /**
     * From block_controls: init calls SecurityClientMod.freezeMovement, removed calls unfreeze,
     * and unused keys and characters are swallowed instead of reaching the Screen defaults.
     */
    private final boolean blockControls;
    /**
     * pendingLayout marks an init that was skipped for lack of a viewport size; rebuildingLayout
     * guards renderBackground so the clearAndInit it triggers cannot start another rebuild.
     */
    private boolean pendingLayout = false;
    private boolean rebuildingLayout = false;
    /**
     * Set by the first renderBackground of a frame, so the second call from Screen.render, made
     * after the texts are drawn, does not paint over them.
     */
    private boolean backgroundDrawn = false;

    /**
     * Metrics and viewport size of the last complete init; needsLayoutRefresh compares them with
     * the current viewport to decide when to rebuild.
     */
    private LayoutMetrics appliedMetrics = null;
    private int appliedWidth = -1;
    private int appliedHeight = -1;

    /**
     * Navigation settings from the root, used as the fallback under each page's own navigation
     * entry.
     */
    private final NavigationPair defaultNavigation;

    /**
     * Root layout base size, the fallback for each page's base_width and base_height.
     */
    private final int defaultBaseWidth;
    private final int defaultBaseHeight;

    /**
     * A length from JSON, either absolute canvas units or a fraction of the canvas. rel is -1 for
     * absolute values; explicit tells whether the key was present in JSON, which decides whether a
     * texture's own size may replace the value.
     */
    private static class Dim {
        final int abs;
        final float rel;
        final boolean explicit;
        private Dim(int abs, float rel, boolean explicit) {
            this.abs = abs;
            this.rel = rel;
            this.explicit = explicit;
        }
        static Dim absolute(int v) { return new Dim(v, -1f, false); }
        static Dim absolute(int v, boolean explicit) { return new Dim(v, -1f, explicit); }
        static Dim relative(float pct) { return new Dim(0, pct, false); }
        static Dim relative(float pct, boolean explicit) { return new Dim(0, pct, explicit); }
        /**
         * A relative value multiplies the total, so 25% of a 1920 canvas resolves to
         * Math.round(1920 * 0.25) = 480; an absolute value ignores the total.
         */
        int resolve(int total) { return rel >= 0 ? Math.round(total * rel) : abs; }
        boolean isExplicit() { return explicit; }
    }

    /**
     * Reads key as a Dim: absent or null gives the default marked not explicit; a string ending in
     * % gives an explicit relative value, so "12.5%" becomes 0.125; anything else, including a
     * percent string that does not parse, is read with getAsInt and marked explicit.
     */
    private static Dim parseDim(JsonObject obj, String key, int def) {
        if (!obj.has(key)) return Dim.absolute(def, false);
        var el = obj.get(key);
        if (el == null || el.isJsonNull()) return Dim.absolute(def, false);
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String s = el.getAsString().trim();
            if (s.endsWith("%")) {
                try {
                    float pct = Float.parseFloat(s.substring(0, s.length() - 1)) / 100f;
                    return Dim.relative(pct, true);
                } catch (NumberFormatException ignored) {}
            }
        }
        return Dim.absolute(el.getAsInt(), true);
    }

    /**
     * Parsed button: geometry, label, tooltip, optional target page, and up to three texture
     * references (normal, hover, pressed) with their lazily registered ids and decoded objects.
     */
    private static class ButtonDef {
        final String id;
        final Dim x;
        final Dim y;
        final Dim w;
        final Dim h;
        final Anchor anchor;
        final Text text;
        final Text tooltip;
        final float textScale;
        /**
         * openPage is the page id a plain left click switches to; hasActions makes that click also
         * send the action before switching.
         */
        final String openPage;
        final boolean hasActions;
        final String texNormal;
        final String texHover;
        final String texPressed;
        /**
         * Scale actually drawn with: init sets it to textScale times the layout font scale,
         * floored at 0.01.
         */
        float computedTextScale;
        Identifier texNormalId;
        Identifier texHoverId;
        Identifier texPressedId;
        NativeImageBackedTexture texNormalObj;
        NativeImageBackedTexture texHoverObj;
        NativeImageBackedTexture texPressedObj;
        /**
         * Set by init: false when a decoded texture disagrees with the expected size, and then a
         * plain MenuButtonWidget is built instead of the textured one.
         */
        boolean textureSizeValid = true;
        boolean textureSizeWarned = false;
        ButtonDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor, Text text, Text tooltip, float textScale, String openPage, boolean hasActions, String normal, String hover, String pressed) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.anchor = anchor;
            this.text = text;
            this.tooltip = tooltip;
            this.textScale = textScale;
            this.openPage = openPage;
            this.hasActions = hasActions;
            this.texNormal = normal;
            this.texHover = hover;
            this.texPressed = pressed;
            this.computedTextScale = textScale;
        }

        /**
         * True when any texture reference is non-blank, whether or not it has loaded; init uses it
         * to choose the expected size and the widget type.
         */
        boolean hasTexture() {
            return (texNormal != null && !texNormal.isBlank())
                || (texHover != null && !texHover.isBlank())
                || (texPressed != null && !texPressed.isBlank());
        }
    }

    /**
     * Parsed free text label. xRes to hRes hold the pixel box computed by init or applyUpdate;
     * render centers the scaled text in that box and clips to it, and applyUpdate may replace
     * text.
     */
    private static class TextDef {
        final String id;
        final Dim x;
        final Dim y;
        final Dim w;
        final Dim h;
        final Anchor anchor;
        final float scale;
        Text text;
        int xRes;
        int yRes;
        int wRes;
        int hRes;
        /**
         * Scale actually drawn with, the JSON scale times the font scale, floored at 0.01 because
         * positions are divided by it.
         */
        float renderScale;
        TextDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor, float scale, Text text) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.anchor = anchor;
            this.scale = scale;
            this.text = text;
            this.renderScale = scale;
        }
    }

    /**
     * Settings for one page navigation button. Offsets are viewport pixels measured from the
     * anchored edge, and autoWidth or autoHeight size the button to its label plus padding on each
     * side.
     */
    private static final class NavButtonDef {
        final boolean enabled;
        final Anchor anchor;
        final int offsetX;
        final int offsetY;
        final int baseWidth;
        final int baseHeight;
        final boolean autoWidth;
        final boolean autoHeight;
        final Text label;
        final float textScale;
        final int padding;
        /**
         * Set by init from textScale and the font scale just before the button is built.
         */
        float computedTextScale = 1f;

        private NavButtonDef(boolean enabled, Anchor anchor, int offsetX, int offsetY, int baseWidth, int baseHeight, boolean autoWidth, boolean autoHeight, Text label, float textScale, int padding) {
            this.enabled = enabled;
            this.anchor = anchor;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
            this.autoWidth = autoWidth;
            this.autoHeight = autoHeight;
            this.label = label;
            this.textScale = textScale;
            // Negative padding is stored as 0, which computeNavPadding replaces with its
            // scale-based default.
            this.padding = Math.max(0, padding);
        }

        /**
         * Bottom-left, 16 pixels from the left and 20 from the bottom, sized to its label with 8
         * pixels of padding.
         */
        static NavButtonDef defaultPrevious() {
            return new NavButtonDef(
                true,
                Anchor.BOTTOM_LEFT,
                16,
                20,
                132,
                28,
                true,
                true,
                DEFAULT_PREVIOUS_LABEL,
                1f,
                8
            );
        }

        /**
         * Mirror of defaultPrevious on the bottom-right corner, 16 pixels from the right edge.
         */
        static NavButtonDef defaultNext() {
            return new NavButtonDef(
                true,
                Anchor.BOTTOM_RIGHT,
                16,
                20,
                132,
                28,
                true,
                true,
                DEFAULT_NEXT_LABEL,
                1f,
                8
            );
        }
    }

    /**
     * Previous and next navigation settings handled as one value by parseNavigation and stored per
     * page.
     */
    private record NavigationPair(NavButtonDef previous, NavButtonDef next) {
        static NavigationPair defaults() {
            return new NavigationPair(NavButtonDef.defaultPrevious(), NavButtonDef.defaultNext());
        }
    }

    /**
     * Reference point for positioning: offsets on right or bottom anchors are measured inward from
     * that edge, and on center or middle anchors from the centered position.
     */
    private enum Anchor {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        MIDDLE_LEFT,
        MIDDLE_CENTER,
        MIDDLE_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT;

        /**
         * Case-insensitive match on the enum name; an unknown name, or any exception such as a
         * null string, gives TOP_LEFT.
         */
        static Anchor parse(String s) {
            try {
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (Exception ex) {
                return TOP_LEFT;
            }
        }
    }

    /**
     * Parsed text input: geometry, maximum length, placeholder, text scale and optional normal and
     * focused textures.
     */
    private static class InputDef {
        final String id;
        final Dim x;
        final Dim y;
        final Dim w;
        final Dim h;
        final Anchor anchor;
        /**
         * From max_length, 32 when absent, passed to setMaxLength on each widget built from this
         * definition.
         */
        final int maxLen;
        final Text placeholder;
        final float textScale;
        float computedTextScale;
        final String texNormal;
        final String texFocused;
        /**
         * The text typed so far; init builds the field with it, so a re-init keeps it.
         */
        String value = "";
        Identifier texNormalId;
        Identifier texFocusedId;
        NativeImageBackedTexture texNormalObj;
        NativeImageBackedTexture texFocusedObj;
        /**
         * Size check results and one-time warning flag, handled as for ButtonDef.
         */
        boolean textureSizeValid = true;
        boolean textureSizeWarned = false;
        InputDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor, int maxLen, Text placeholder, float textScale, String texNormal, String texFocused) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.anchor = anchor;
            this.maxLen = maxLen;
            this.placeholder = placeholder;
            this.textScale = textScale;
            this.computedTextScale = textScale;
            this.texNormal = texNormal;
            this.texFocused = texFocused;
        }

        /**
         * Non-blank normal or focused reference; only then does init load textures for this input.
         */
        boolean hasTexture() {
            return (texNormal != null && !texNormal.isBlank()) || (texFocused != null && !texFocused.isBlank());
        }
    }

    /**
     * Parsed checkbox: geometry of the box, label drawn to its right, initial state and optional
     * checked and unchecked textures.
     */
    private static class ToggleDef {
        final String id;
        final Dim x;
        final Dim y;
        final Dim w;
        final Dim h;
        final Anchor anchor;
        final Text text;
        /**
         * Follows the widget, so a re-init keeps the state.
         */
        boolean checked;
        final float textScale;
        final String texOn;
        final String texOff;
        float computedTextScale;
        Identifier texOnId;
        Identifier texOffId;
        NativeImageBackedTexture texOnObj;
        NativeImageBackedTexture texOffObj;
        boolean textureSizeValid = true;
        boolean textureSizeWarned = false;
        ToggleDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor, Text text, boolean checked, float textScale, String texOn, String texOff) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.anchor = anchor;
            this.text = text;
            this.checked = checked;
            this.textScale = textScale;
            this.texOn = texOn;
            this.texOff = texOff;
            this.computedTextScale = textScale;
        }

        boolean hasTexture() {
            return (texOn != null && !texOn.isBlank()) || (texOff != null && !texOff.isBlank());
        }
    }

    /**
     * Parsed image: one texture drawn into the pixel box that init stores in xRes to hRes; a zero
     * width or height makes renderBackground skip it.
     */
    private static class ImageDef {
        final String id;
        final Dim x;
        final Dim y;
        final Dim w;
        final Dim h;
        final Anchor anchor;
        final String texture;
        Identifier texId;
        NativeImageBackedTexture texObj;
        int xRes;
        int yRes;
        int wRes;
        int hRes;
        boolean textureSizeValid = true;
        boolean textureSizeWarned = false;
        ImageDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor, String texture) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.anchor = anchor;
            this.texture = texture;
        }
    }

    /**
     * Parsed dropdown: option values in JSON order, labels and per-option textures keyed by value,
     * and default textures for the closed button and the option rows.
     */
    private static class SelectDef {
        final String id;
        final Dim x;
        final Dim y;
        final Dim w;
        final Dim h;
        final Anchor anchor;
        /**
         * Selected position, initially from JSON and then following each pick, so a re-init keeps
         * it. MenuDropdownWidget clamps values past the end to the last entry.
         */
        int index;
        /**
         * values may hold the same value twice, while labels and optionTextures keep one entry per
         * value, the last one parsed.
         */
        final List<String> values;
        final Map<String, Text> labels;
        final Map<String, OptionTex> optionTextures;
        final float textScale;
        float computedTextScale;
        final String texButton;
        final String texButtonHover;
        final String texOption;
        final String texOptionHover;
        Identifier texButtonId;
        Identifier texButtonHoverId;
        Identifier texOptionId;
        Identifier texOptionHoverId;
        NativeImageBackedTexture texButtonObj;
        NativeImageBackedTexture texButtonHoverObj;
        NativeImageBackedTexture texOptionObj;
        NativeImageBackedTexture texOptionHoverObj;
        boolean textureSizeValid = true;
        boolean textureSizeWarned = false;
        SelectDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor, List<String> values, Map<String, Text> labels, Map<String, OptionTex> optionTextures, int index, float textScale, String texButton, String texButtonHover, String texOption, String texOptionHover) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.anchor = anchor;
            this.values = values;
            this.labels = labels;
            this.optionTextures = optionTextures;
            this.index = index;
            this.textScale = textScale;
            this.texButton = texButton;
            this.texButtonHover = texButtonHover;
            this.texOption = texOption;
            this.texOptionHover = texOptionHover;
            this.computedTextScale = textScale;
        }

        /**
         * Also true when only a per-option texture is set, so such a dropdown still goes through
         * texture loading and size checks.
         */
        boolean hasTexture() {
            return (texButton != null && !texButton.isBlank())
                || (texButtonHover != null && !texButtonHover.isBlank())
                || (texOption != null && !texOption.isBlank())
                || (texOptionHover != null && !texOptionHover.isBlank())
                || optionTextures.values().stream().anyMatch(OptionTex::hasTexture);
        }
    }

    /**
     * Per-option textures: button ones replace the dropdown's while that option is the current
     * value, option ones replace the row texture for that option.
     */
    private static class OptionTex {
        final String button;
        final String buttonHover;
        final String option;
        final String optionHover;
        Identifier buttonId;
        Identifier buttonHoverId;
        Identifier optionId;
        Identifier optionHoverId;
        NativeImageBackedTexture buttonObj;
        NativeImageBackedTexture buttonHoverObj;
        NativeImageBackedTexture optionObj;
        NativeImageBackedTexture optionHoverObj;
        boolean textureSizeValid = true;
        boolean textureSizeWarned = false;
        OptionTex(String button, String buttonHover, String option, String optionHover) {
            this.button = button;
            this.buttonHover = buttonHover;
            this.option = option;
            this.optionHover = optionHover;
        }

        boolean hasTexture() {
            return (button != null && !button.isBlank())
                || (buttonHover != null && !buttonHover.isBlank())
                || (option != null && !option.isBlank())
                || (optionHover != null && !optionHover.isBlank());
        }
    }

    /**
     * Checkbox widget whose click area spans the box and the label. state starts from the
     * definition and is written back to it on every click.
     */
    private static class ToggleWidget extends ClickableWidget {
        private final ToggleDef def;
        /**
         * Box size in pixels; the remaining widget width holds the label.
         */
        private final int boxWidth;
        private final int boxHeight;
        private boolean state;

        ToggleWidget(ToggleDef def, int x, int y, int w, int h, int boxWidth, int boxHeight) {
            super(x, y, w, h, Text.empty());
            this.def = def;
            this.boxWidth = boxWidth;
            this.boxHeight = boxHeight;
            this.state = def.checked;
        }

        boolean isChecked() {
            return state;
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Writing the state back into def keeps it when init rebuilds the widget, as after a
            // page switch or viewport resize.
            state = !state;
            def.checked = state;
        }

        @Override
        protected void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
            // A texture is drawn only when init found its size valid; otherwise a white border
            // with a filled inner square, inset 4 pixels, shows the checked state.
            Identifier tex = state ? def.texOnId : def.texOffId;
            if (tex != null && def.textureSizeValid) {
                RenderSystem.enableBlend();
                NativeImageBackedTexture texObj = state ? def.texOnObj : def.texOffObj;
                int texW = boxWidth;
                // Texture size defaults to the box size when there is no decoded image, as with a
                // namespaced id, so the whole sprite is still mapped onto the box.
                int texH = boxHeight;
                if (texObj != null && texObj.getImage() != null) {
                    texW = Math.max(1, texObj.getImage().getWidth());
                    texH = Math.max(1, texObj.getImage().getHeight());
                }
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                // Region and texture size are the same, so the full image is stretched into the
                // box.
                context.drawTexture(RenderLayer::getGuiTextured, tex, getX(), getY(), 0, 0, boxWidth, boxHeight, texW, texH, texW, texH, -1);
                RenderSystem.disableBlend();
            } else {
                context.drawBorder(getX(), getY(), boxWidth, boxHeight, 0xFFFFFFFF);
                if (state) {
                    context.fill(getX() + 4, getY() + 4, getX() + boxWidth - 4, getY() + boxHeight - 4, 0xFFFFFFFF);
                }
            }
            int color = active ? 0xFFFFFF : 0xA0A0A0;
            int tx = getX() + boxWidth + 4;
            // Label sits 4 pixels right of the box, vertically centered on a glyph height of 8
            // times the scale; a height of 20 at scale 1 gives (20 - 8) / 2 = 6.
            int ty = getY() + (height - Math.max(1, Math.round(8f * def.computedTextScale))) / 2;
            MatrixStack ms = context.getMatrices();
            ms.push();
            ms.scale(def.computedTextScale, def.computedTextScale, 1f);
            // Coordinates are divided by the scale because the matrix multiplies them back; at
            // scale 0.5 an x of 100 is passed as 200.
            context.drawTextWithShadow(MinecraftClient.getInstance().textRenderer, def.text, Math.round(tx / def.computedTextScale), Math.round(ty / def.computedTextScale), color);
            ms.pop();
        }

        @Override
        protected void appendClickableNarrations(NarrationMessageBuilder builder) {}
    }

    /**
     * Text field that reports changes only when they are committed, and can draw its text at a
     * custom scale. The scaled path reproduces the vanilla field drawing by reading its private
     * state through reflection.
     */
    private class TrackedTextFieldWidget extends TextFieldWidget {
        /**
         * Handles to private TextFieldWidget state used by renderScaled; any that fails to resolve
         * is null.
         */
        private static final Field TF_TEXT = findField("text");
        private static final Field TF_RENDERER = findField("textRenderer");
        private static final Field TF_PROVIDER = findField("renderTextProvider");
        private static final Field TF_SELECTION_START = findField("selectionStart");
        private static final Field TF_SELECTION_END = findField("selectionEnd");
        private static final Field TF_FIRST_INDEX = findField("firstCharacterIndex");
        private static final Field TF_LAST_FOCUS = findField("lastSwitchFocusTime");
        private static final Field TF_SUGGESTION = findField("suggestion");
        private static final Field TF_PLACEHOLDER = findField("placeholder");
        private static final Field TF_EDITABLE = findField("editable");
        private static final Field TF_EDITABLE_COLOR = findField("editableColor");
        private static final Field TF_UNEDITABLE_COLOR = findField("uneditableColor");
        private static final Field TF_MAX_LENGTH = findField("maxLength");
        private static final Method TF_DRAW_SELECTION = findMethod("drawSelectionHighlight", DrawContext.class, int.class, int.class, int.class, int.class);
        private static final ButtonTextures TF_TEXTURES = resolveTextures();
        /**
         * True only when all fourteen field and method handles above resolved; TF_TEXTURES is left
         * out because drawBackgroundTexture has its own fallback.
         */
        private static final boolean TF_RESOLVED = !Arrays.asList(TF_TEXT, TF_RENDERER, TF_PROVIDER, TF_SELECTION_START,
            TF_SELECTION_END, TF_FIRST_INDEX, TF_LAST_FOCUS, TF_SUGGESTION, TF_PLACEHOLDER, TF_EDITABLE, TF_EDITABLE_COLOR,
            TF_UNEDITABLE_COLOR, TF_MAX_LENGTH, TF_DRAW_SELECTION).contains(null);

        final String id;
        private final float textScale;
        private final int maxLength;
        /**
         * Set by the change listener and cleared by fireIfDirty, so many keystrokes lead to one
         * change message.
         */
        private boolean dirty = false;
        TrackedTextFieldWidget(TextRenderer tr, int x, int y, int w, int h, InputDef def) {
            super(tr, x, y, w, h, Text.empty());
            this.id = def.id;
            // Floored at 0.01 because every draw position is divided by it.
            this.textScale = Math.max(0.01f, def.computedTextScale);
            this.maxLength = def.maxLen;
            this.setMaxLength(def.maxLen);
            if (def.placeholder != null) setPlaceholder(def.placeholder);
            // Restores the text kept in the def; this runs before the listener below is attached,
            // so restoring does not mark the field dirty or send a change.
            this.setText(def.value);
            // The listener marks the field and keeps the text in the def; nothing is sent per
            // keystroke.
            this.setChangedListener(s -> {
                dirty = true;
                def.value = s;
            });
        }
        /**
         * Sends one change for this field through handleFieldChange if it was edited since the
         * last send; called on Enter and when the field loses focus.
         */
        void fireIfDirty() {
            if (dirty) {
                MenuScreen.this.handleFieldChange(id);
                dirty = false;
            }
        }

        /**
         * Only a switch from focused to unfocused commits pending text; gaining focus or setting
         * the same state sends nothing.
         */
        @Override
        public void setFocused(boolean focused) {
            boolean wasFocused = isFocused();
            super.setFocused(focused);
            if (wasFocused && !focused) {
                fireIfDirty();
            }
        }

        @Override
        public void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
            // Within 0.001 of 1, or when the private state cannot be read, the vanilla renderer is
            // used unchanged.
            if (Math.abs(textScale - 1f) < 0.001f || !TF_RESOLVED) {
                super.renderWidget(context, mouseX, mouseY, delta);
                return;
            }
            renderScaled(context);
        }

        /**
         * Mirrors the vanilla field drawing step by step, with every x and y kept in unscaled
         * pixels and each draw scaled about the origin; returns without drawing when the field is
         * hidden.
         */
        private void renderScaled(DrawContext context) {
            if (!this.isVisible()) {
                return;
            }

            TextRenderer renderer = getRenderer();
            BiFunction<String, Integer, OrderedText> renderTextProvider = getRenderTextProvider(renderer);

            // The raw field is read rather than getText, and firstCharacterIndex is clamped to its
            // length so the substring below cannot fail.
            String fullText = getInternalText();
            int firstCharacterIndex = getFirstCharacterIndex();
            if (firstCharacterIndex > fullText.length()) {
                firstCharacterIndex = fullText.length();
            }

            // Visible text starts at the scroll position and is trimmed to the inner width
            // measured with the unscaled font.
            String visibleText = renderer.trimToWidth(fullText.substring(firstCharacterIndex), this.getInnerWidth());
            // selectionStart is the cursor; its offset inside the visible text may be negative or
            // past the end when the cursor is scrolled out of view.
            int selectionStart = getSelectionStart();
            int relativeSelectionStart = selectionStart - firstCharacterIndex;
            boolean selectionVisible = relativeSelectionStart >= 0 && relativeSelectionStart <= visibleText.length();
            // The caret blinks in 300 ms phases counted from the last focus switch: shown for 0 to
            // 299 ms, hidden for 300 to 599, and so on; at 450 ms, 450 / 300 = 1 is odd, so it is
            // hidden.
            boolean showCaret = this.isFocused()
                && (Util.getMeasuringTimeMs() - getLastFocusSwitch()) / 300L % 2L == 0L
                && selectionVisible;

            // With a background the text is inset 4 pixels and centered on an 8-pixel glyph
            // height, as in the vanilla field; a height of 20 puts it 6 pixels down.
            int baseX = this.drawsBackground() ? this.getX() + 4 : this.getX();
            int baseY = this.drawsBackground() ? this.getY() + (this.getHeight() - 8) / 2 : this.getY();

            if (this.drawsBackground()) {
                drawBackgroundTexture(context);
            }

            int textColor = isEditableField() ? getEditableColor() : getUneditableColor();
            int textStartX = baseX;
            int caretX = baseX;
            // Other end of the selection, converted to a visible offset and clamped into the
            // visible text.
            int selectionEnd = MathHelper.clamp(getSelectionEnd() - firstCharacterIndex, 0, visibleText.length());

            // Text before the cursor is drawn first, then the rest from the cursor; caretX ends at
            // the cursor's pixel position and textStartX is moved back to it.
            if (!visibleText.isEmpty()) {
                String beforeSelection = selectionVisible ? visibleText.substring(0, relativeSelectionStart) : visibleText;
                caretX = drawOrderedText(context, renderer, renderTextProvider.apply(beforeSelection, firstCharacterIndex), textStartX, baseY, textColor, true);
                textStartX = caretX;
                if (selectionVisible && relativeSelectionStart < visibleText.length()) {
                    int selectionStartX = caretX;
                    caretX = drawOrderedText(context, renderer, renderTextProvider.apply(visibleText.substring(relativeSelectionStart), selectionStart), caretX, baseY, textColor, true);
                    textStartX = selectionStartX;
                }
            }

            // True when the cursor is at the end and the field is not full; then the caret is a
            // thin bar one pixel left of the text end, otherwise an underscore.
            boolean cursorAtEnd = selectionStart >= fullText.length() && fullText.length() < getMaxLengthValue();
            caretX = textStartX;
            // A cursor outside the visible text puts the caret at the right edge when it lies past
            // the view and at the left edge otherwise.
            if (!selectionVisible) {
                caretX = relativeSelectionStart > 0 ? baseX + getWidth() : baseX;
            } else if (cursorAtEnd) {
                caretX = textStartX - 1;
                textStartX--;
            }

            Text placeholderText = getPlaceholderText();
            // Placeholder is drawn only while nothing is visible and the field is unfocused.
            if (placeholderText != null && visibleText.isEmpty() && !this.isFocused()) {
                drawText(context, renderer, placeholderText, textStartX, baseY, textColor, true);
            }

            String suggestion = getSuggestionText();
            // The grey suggestion starts right at the caret and is shown only when the cursor is
            // not at the end.
            if (!cursorAtEnd && suggestion != null) {
                drawString(context, renderer, suggestion, caretX - 1, baseY, 0xFF808080, true);
            }

            if (showCaret) {
                if (cursorAtEnd) {
                    // Bar height follows the 9-pixel line height times the text scale, one pixel
                    // above and below the glyphs.
                    drawFill(context, caretX, baseY - 1, caretX + 1, baseY + 1 + Math.round(9f * textScale), 0xFFD0D0D0);
                } else {
                    drawString(context, renderer, "_", caretX, baseY, textColor, true);
                }
            }

            // A non-empty selection is highlighted between the caret and the x of its other end,
            // measured with the scaled font width, both shifted one pixel left.
            if (selectionEnd != relativeSelectionStart) {
                int baseSelectionX = baseX + Math.round(renderer.getWidth(visibleText.substring(0, selectionEnd)) * textScale);
                int selectionStartPx = Math.min(caretX, baseSelectionX) - 1;
                int selectionEndPx = Math.max(caretX, baseSelectionX) - 1;
                drawSelection(context, selectionStartPx, baseY - 1, selectionEndPx, baseY + 1 + Math.round(9f * textScale));
            }
        }

        /**
         * Sprite chosen by narratable and focused state; when the reflected sprite set is
         * unavailable a white border is drawn instead.
         */
        private void drawBackgroundTexture(DrawContext context) {
            if (TF_TEXTURES != null) {
                Identifier identifier = TF_TEXTURES.get(this.isNarratable(), this.isFocused());
                context.drawGuiTexture(RenderLayer::getGuiTextured, identifier, this.getX(), this.getY(), this.getWidth(), this.getHeight());
            } else {
                context.drawBorder(getX(), getY(), getWidth(), getHeight(), 0xFFFFFFFF);
            }
        }

        /**
         * Draws at the scale and returns the x just after the drawn text in unscaled pixels, so
         * calls can be chained; null text draws nothing and returns x.
         */
        private int drawOrderedText(DrawContext context, TextRenderer renderer, OrderedText text, int x, int y, int color, boolean shadow) {
            if (text == null) {
                return x;
            }
            MatrixStack matrices = context.getMatrices();
            matrices.push();
            matrices.scale(textScale, textScale, 1f);
            int drawX = Math.round(x / textScale);
            int drawY = Math.round(y / textScale);
            if (shadow) {
                context.drawTextWithShadow(renderer, text, drawX, drawY, color);
            } else {
                context.drawText(renderer, text, drawX, drawY, color, false);
            }
            matrices.pop();
            return x + Math.round(renderer.getWidth(text) * textScale);
        }

        /**
         * Same as drawOrderedText for a Text value; used for the placeholder.
         */
        private int drawText(DrawContext context, TextRenderer renderer, Text text, int x, int y, int color, boolean shadow) {
            if (text == null) {
                return x;
            }
            MatrixStack matrices = context.getMatrices();
            matrices.push();
            matrices.scale(textScale, textScale, 1f);
            int drawX = Math.round(x / textScale);
            int drawY = Math.round(y / textScale);
            if (shadow) {
                context.drawTextWithShadow(renderer, text, drawX, drawY, color);
            } else {
                context.drawText(renderer, text, drawX, drawY, color, false);
            }
            matrices.pop();
            return x + Math.round(renderer.getWidth(text) * textScale);
        }

        /**
         * Same for a plain string; null or empty draws nothing and returns x unchanged.
         */
        private int drawString(DrawContext context, TextRenderer renderer, String text, int x, int y, int color, boolean shadow) {
            if (text == null || text.isEmpty()) {
                return x;
            }
            MatrixStack matrices = context.getMatrices();
            matrices.push();
            matrices.scale(textScale, textScale, 1f);
            int drawX = Math.round(x / textScale);
            int drawY = Math.round(y / textScale);
            if (shadow) {
                context.drawTextWithShadow(renderer, text, drawX, drawY, color);
            } else {
                context.drawText(renderer, text, drawX, drawY, color, false);
            }
            matrices.pop();
            return x + Math.round(renderer.getWidth(text) * textScale);
        }

        /**
         * Fills a rectangle given in unscaled pixels by dividing its corners by the scale inside
         * the scaled matrix, so it lands where given.
         */
        private void drawFill(DrawContext context, int x1, int y1, int x2, int y2, int color) {
            MatrixStack matrices = context.getMatrices();
            matrices.push();
            matrices.scale(textScale, textScale, 1f);
            context.fill(RenderLayer.getGuiOverlay(), Math.round(x1 / textScale), Math.round(y1 / textScale), Math.round(x2 / textScale), Math.round(y2 / textScale), color);
            matrices.pop();
        }

        /**
         * Converts the corners as drawFill does and calls the private highlight method; if the
         * call fails a translucent blue fill marks the selection.
         */
        private void drawSelection(DrawContext context, int x1, int y1, int x2, int y2) {
            MatrixStack matrices = context.getMatrices();
            matrices.push();
            matrices.scale(textScale, textScale, 1f);
            int startX = Math.round(x1 / textScale);
            int startY = Math.round(y1 / textScale);
            int endX = Math.round(x2 / textScale);
            int endY = Math.round(y2 / textScale);
            try {
                TF_DRAW_SELECTION.invoke(this, context, startX, startY, endX, endY);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                context.fill(RenderLayer.getGuiOverlay(), startX, startY, endX, endY, 0x805555FF);
            }
            matrices.pop();
        }

        /**
         * Accessors below read private fields; each falls back to a public equivalent or a
         * constant if access is refused.
         */
        private TextRenderer getRenderer() {
            try {
                return (TextRenderer) TF_RENDERER.get(this);
            } catch (IllegalAccessException e) {
                return MinecraftClient.getInstance().textRenderer;
            }
        }

        private String getInternalText() {
            try {
                return (String) TF_TEXT.get(this);
            } catch (IllegalAccessException e) {
                return getText();
            }
        }

        @SuppressWarnings("unchecked")
        private BiFunction<String, Integer, OrderedText> getRenderTextProvider(TextRenderer renderer) {
            try {
                BiFunction<String, Integer, OrderedText> fn = (BiFunction<String, Integer, OrderedText>) TF_PROVIDER.get(this);
                if (fn != null) {
                    return fn;
                }
            } catch (IllegalAccessException ignored) {
            }
            // Without a provider each chunk is drawn unstyled.
            return (text, first) -> OrderedText.styledForwardsVisitedString(text, Style.EMPTY);
        }

        private int getSelectionStart() {
            try {
                return TF_SELECTION_START.getInt(this);
            } catch (IllegalAccessException e) {
                return super.getCursor();
            }
        }

        private int getSelectionEnd() {
            try {
                return TF_SELECTION_END.getInt(this);
            } catch (IllegalAccessException e) {
                return super.getCursor();
            }
        }

        private int getFirstCharacterIndex() {
            try {
                return TF_FIRST_INDEX.getInt(this);
            } catch (IllegalAccessException e) {
                return 0;
            }
        }

        private long getLastFocusSwitch() {
            try {
                return TF_LAST_FOCUS.getLong(this);
            } catch (IllegalAccessException e) {
                return 0L;
            }
        }

        private String getSuggestionText() {
            try {
                return (String) TF_SUGGESTION.get(this);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        private Text getPlaceholderText() {
            try {
                return (Text) TF_PLACEHOLDER.get(this);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        private boolean isEditableField() {
            try {
                return TF_EDITABLE.getBoolean(this);
            } catch (IllegalAccessException e) {
                return true;
            }
        }

        private int getEditableColor() {
            try {
                return TF_EDITABLE_COLOR.getInt(this);
            } catch (IllegalAccessException e) {
                return 0xE0E0E0;
            }
        }

        private int getUneditableColor() {
            try {
                return TF_UNEDITABLE_COLOR.getInt(this);
            } catch (IllegalAccessException e) {
                return 0x707070;
            }
        }

        private int getMaxLengthValue() {
            try {
                return TF_MAX_LENGTH.getInt(this);
            } catch (IllegalAccessException e) {
                return maxLength;
            }
        }

    }

    /**
     * Dropdown whose list opens below it as rows of the widget's own height. The selection is kept
     * both here and in the definition so it survives a re-init, and each pick sends a change.
     */
    private class MenuDropdownWidget extends ClickableWidget {
        private final SelectDef def;
        private int index;
        private boolean open = false;
        MenuDropdownWidget(SelectDef def, int x, int y, int w, int h) {
            super(x, y, w, h, Text.empty());
            this.def = def;
            // With no options this gives 0, and getValue then returns an empty string.
            this.index = Math.min(def.index, Math.max(0, def.values.size() - 1));
        }
        String getValue() {
            // Clamped again on read so an index past the end cannot overrun the list.
            return def.values.isEmpty() ? "" : def.values.get(Math.min(index, def.values.size() - 1));
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Clicking the closed widget only opens or closes the list; picking a row happens in
            // mouseClicked.
            open = !open;
        }

        @Override
        protected void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
            // The current value's own button textures win over the dropdown defaults; hovering
            // picks the hover variant.
            OptionTex current = def.optionTextures.get(getValue());
            Identifier tex = isHovered() ? (current != null && current.buttonHoverId != null ? current.buttonHoverId : def.texButtonHoverId)
                                         : (current != null && current.buttonId != null ? current.buttonId : def.texButtonId);
            boolean texturesEnabled = def.textureSizeValid;
            if (tex != null && texturesEnabled) {
                RenderSystem.enableBlend();
                // Clipped to the widget box, given in pixels and converted by enablePixelScissor.
                enablePixelScissor(context, getX(), getY(), getX()+width, getY()+height);
                // The texture object gives the image's real size for the draw; without one the
                // widget size is used.
                NativeImageBackedTexture texObj = resolveButtonTexture(tex, current);
                int texW = width;
                int texH = height;
                if (texObj != null && texObj.getImage() != null) {
                    texW = Math.max(1, texObj.getImage().getWidth());
                    texH = Math.max(1, texObj.getImage().getHeight());
                }
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                context.drawTexture(RenderLayer::getGuiTextured, tex, getX(), getY(), 0, 0, width, height, texW, texH, texW, texH, -1);
                context.disableScissor();
                RenderSystem.disableBlend();
            } else {
                context.fill(getX(), getY(), getX()+width, getY()+height, 0xFF000000);
            }
            var mc = MinecraftClient.getInstance();
            // Label falls back to the raw value when no label is stored for it.
            Text lbl = def.labels.getOrDefault(getValue(), Text.literal(getValue()));
            int color = active ? 0xFFFFFF : 0xA0A0A0;
            int tw = Math.max(1, Math.round(mc.textRenderer.getWidth(lbl) * def.computedTextScale));
            int th = Math.max(1, Math.round(8f * def.computedTextScale));
            int tx = getX() + (width - tw) / 2;
            int ty = getY() + (height - th) / 2;
            MatrixStack ms = context.getMatrices();
            ms.push();
            ms.scale(def.computedTextScale, def.computedTextScale, 1f);
            context.drawTextWithShadow(mc.textRenderer, lbl, Math.round(tx / def.computedTextScale), Math.round(ty / def.computedTextScale), color);
            ms.pop();
            if (open) {
                // Row i starts at y + height * (i + 1). The row of the current selection, not the
                // row under the mouse, uses the hover texture or the lighter fill.
                for (int i=0;i<def.values.size();i++) {
                    int oy = getY()+height+i*height;
                    String val = def.values.get(i);
                    OptionTex ot = def.optionTextures.get(val);
                    boolean selected = i==index;
                    Identifier itex = selected ? (ot != null && ot.optionHoverId != null ? ot.optionHoverId : def.texOptionHoverId)
                            : (ot != null && ot.optionId != null ? ot.optionId : def.texOptionId);
                    if (itex != null && texturesEnabled) {
                        RenderSystem.enableBlend();
                        enablePixelScissor(context, getX(), oy, getX()+width, oy+height);
                        NativeImageBackedTexture texObj = resolveOptionTexture(itex, ot);
                        int texW = width;
                        int texH = height;
                        if (texObj != null && texObj.getImage() != null) {
                            texW = Math.max(1, texObj.getImage().getWidth());
                            texH = Math.max(1, texObj.getImage().getHeight());
                        }
                        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                        context.drawTexture(RenderLayer::getGuiTextured, itex, getX(), oy, 0, 0, width, height, texW, texH, texW, texH, -1);
                        context.disableScissor();
                        RenderSystem.disableBlend();
                    } else {
                        int col = selected ? 0xFF555555 : 0xFF000000;
                        context.fill(getX(), oy, getX()+width, oy+height, col);
                    }
                    // Rows reuse th from the closed label, so every row is centered on the same
                    // glyph height.
                    Text opt = def.labels.getOrDefault(val, Text.literal(val));
                    tw = Math.max(1, Math.round(mc.textRenderer.getWidth(opt) * def.computedTextScale));
                    tx = getX() + (width - tw) / 2;
                    ty = oy + (height - th) / 2;
                    ms.push();
                    ms.scale(def.computedTextScale, def.computedTextScale, 1f);
                    context.drawTextWithShadow(mc.textRenderer, opt, Math.round(tx / def.computedTextScale), Math.round(ty / def.computedTextScale), color);
                    ms.pop();
                }
            }
        }
        /**
         * Finds the texture object behind an id by matching it against the option's ids first,
         * then the dropdown's, so the draw can use the image size; null when the id has no decoded
         * object.
         */
        private NativeImageBackedTexture resolveButtonTexture(Identifier tex, OptionTex current) {
            if (tex == null) {
                return null;
            }
            if (current != null) {
                if (tex.equals(current.buttonHoverId) && current.buttonHoverObj != null) {
                    return current.buttonHoverObj;
                }
                if (tex.equals(current.buttonId) && current.buttonObj != null) {
                    return current.buttonObj;
                }
            }
            if (tex.equals(def.texButtonHoverId) && def.texButtonHoverObj != null) {
                return def.texButtonHoverObj;
            }
            if (tex.equals(def.texButtonId) && def.texButtonObj != null) {
                return def.texButtonObj;
            }
            return null;
        }
        /**
         * Same lookup for option-row textures.
         */
        private NativeImageBackedTexture resolveOptionTexture(Identifier tex, OptionTex ot) {
            if (tex == null) {
                return null;
            }
            if (ot != null) {
                if (tex.equals(ot.optionHoverId) && ot.optionHoverObj != null) {
                    return ot.optionHoverObj;
                }
                if (tex.equals(ot.optionId) && ot.optionObj != null) {
                    return ot.optionObj;
                }
            }
            if (tex.equals(def.texOptionHoverId) && def.texOptionHoverObj != null) {
                return def.texOptionHoverObj;
            }
            if (tex.equals(def.texOptionId) && def.texOptionObj != null) {
                return def.texOptionObj;
            }
            return null;
        }
        /**
         * When open, a click inside a row selects it, stores it in def, closes the list and sends
         * a change. Example: y 100 and height 20 put row 0 at 120; a click at y 145 falls in row
         * (145 - 120) / 20 = 1.
         */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Inactive or hidden dropdowns ignore clicks entirely.
            if (!active || !visible) return false;
            if (open) {
                for (int i=0;i<def.values.size();i++) {
                    int oy = getY()+height+i*height;
                    if (mouseX >= getX() && mouseX < getX()+width && mouseY >= oy && mouseY < oy+height) {
                        index = i;
                        def.index = i;
                        open = false;
                        MenuScreen.this.handleFieldChange(def.id);
                        return true;
                    }
                }
                // A click outside every row closes the list; it counts as handled only if it
                // landed inside the expanded area.
                open = false;
                return isMouseOver(mouseX, mouseY);
            }
            if (isMouseOver(mouseX, mouseY)) {
                onClick(mouseX, mouseY);
                return true;
            }
            return false;
        }
        /**
         * While open the hit area covers the button and every row: with 3 options of height 20 it
         * spans 20 * 4 = 80 pixels.
         */
        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            if (open) {
                return mouseX >= getX() && mouseX < getX()+width &&
                        mouseY >= getY() && mouseY < getY()+height*(def.values.size()+1);
            }
            return super.isMouseOver(mouseX, mouseY);
        }
        @Override
        protected void appendClickableNarrations(NarrationMessageBuilder builder) {}
    }

    /**
     * Button that turns mouse gestures into ClickType values: the left button acts on release so
     * it can tell long and double clicks, other buttons act at once on press.
     */
    private class MenuButtonWidget extends ButtonWidget {
        protected final ButtonDef def;
        protected final String actionId;
        protected final Text tooltip;
        protected final Text message;
        protected final float textScale;
        /**
         * True between a left press on the button and its release; TexturedButtonWidget shows the
         * pressed texture meanwhile.
         */
        protected boolean pressing = false;
        private long pressStart = 0L;
        private long lastRelease = 0L;
        MenuButtonWidget(ButtonDef def, int x, int y, int w, int h) {
            // Empty press action and label: clicks are handled by the overrides below, and the
            // label is drawn in renderWidget at the definition scale.
            super(x, y, w, h, Text.empty(), b -> {}, DEFAULT_NARRATION_SUPPLIER);
            this.def = def;
            this.actionId = def.id;
            this.tooltip = def.tooltip;
            this.message = def.text;
            this.textScale = def.computedTextScale;
        }
        /**
         * Keyboard path, reached from keyPressed on Enter: treated as a left click with the shift
         * state, under the same page-opening rule as a mouse release.
         */
        @Override
        public void onPress() {
            if (!active) {
                return;
            }
            ClickType type = ClickType.fromMouse(0, hasShiftDown());
            // A LEFT click on a button with open_page switches pages and sends the action only
            // when has_actions is set; any other click type sends the action and never switches.
            if (type == ClickType.LEFT && def.openPage != null) {
                if (def.hasActions) MenuScreen.this.handleClick(actionId, type);
                MenuScreen.this.openPage(def.openPage);
            } else {
                MenuScreen.this.handleClick(actionId, type);
            }
            playDownSound(MinecraftClient.getInstance().getSoundManager());
        }
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Ignored unless the button is active, visible and under the pointer.
            if (!active || !visible) return false;
            if (!isMouseOver(mouseX, mouseY)) return false;
            // A left press is only recorded; the click is classified and sent on release.
            if (button == 0) {
                pressing = true;
                pressStart = System.currentTimeMillis();
                return true;
            }
            // Other mouse buttons are classified with the shift state and sent at once; they never
            // open a page.
            ClickType type = ClickType.fromMouse(button, hasShiftDown());
            MenuScreen.this.handleClick(actionId, type);
            return true;
        }
        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            // Release over the button after a left press on it. Held 500 ms or more is LONG_LEFT;
            // otherwise a release within 250 ms of the previous one is DOUBLE_LEFT. Example:
            // releases at 1100 and 1300 with short holds classify the first through
            // ClickType.fromMouse and the second as DOUBLE_LEFT, since 200 < 250.
            if (pressing && button == 0 && active && visible && isMouseOver(mouseX, mouseY)) {
                long now = System.currentTimeMillis();
                long duration = now - pressStart;
                ClickType type;
                if (duration >= 500L) {
                    type = ClickType.LONG_LEFT;
                } else if (now - lastRelease < 250L) {
                    type = ClickType.DOUBLE_LEFT;
                } else {
                    type = ClickType.fromMouse(0, hasShiftDown());
                }
                // Updated on every accepted release, so in three quick clicks the second and third
                // are both DOUBLE_LEFT.
                lastRelease = now;
                if (type == ClickType.LEFT && def.openPage != null) {
                    if (def.hasActions) MenuScreen.this.handleClick(actionId, type);
                    MenuScreen.this.openPage(def.openPage);
                } else {
                    MenuScreen.this.handleClick(actionId, type);
                }
                playDownSound(MinecraftClient.getInstance().getSoundManager());
                pressing = false;
                return true;
            }
            // Any other release cancels the press without sending anything.
            pressing = false;
            return super.mouseReleased(mouseX, mouseY, button);
        }
        @Override
        public void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
            // Vanilla button frame first, then the label centered on an 8-pixel glyph height at
            // the stored scale.
            super.renderWidget(context, mouseX, mouseY, delta);
            var client = MinecraftClient.getInstance();
            int color = active ? 0xFFFFFF : 0xA0A0A0;
            int tw = Math.max(1, Math.round(client.textRenderer.getWidth(message) * textScale));
            int th = Math.max(1, Math.round(8f * textScale));
            int tx = getX() + (width - tw) / 2;
            int ty = getY() + (height - th) / 2;
            MatrixStack ms = context.getMatrices();
            ms.push();
            ms.scale(textScale, textScale, 1f);
            context.drawTextWithShadow(client.textRenderer, message, Math.round(tx / textScale), Math.round(ty / textScale), color);
            ms.pop();
        }
    }

    /**
     * Page navigation button drawn as a filled box with a border; buildNavigationButton gives its
     * size and position in viewport pixels.
     */
    private class NavigationButtonWidget extends ClickableWidget {
        private final NavButtonDef def;
        private final Runnable onPress;
        private final int padding;

        NavigationButtonWidget(NavButtonDef def, int x, int y, int w, int h, int padding, Runnable onPress) {
            super(x, y, w, h, def.label);
            this.def = def;
            this.onPress = onPress;
            this.padding = Math.max(0, padding);
        }

        /**
         * Runs the page change supplied by init, then plays the click sound.
         */
        public void onClick(double mouseX, double mouseY) {
            if (onPress != null) {
                onPress.run();
            }
            playDownSound(MinecraftClient.getInstance().getSoundManager());
        }

        @Override
        protected void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
            // Hover lightens the fill and turns the border white.
            int fillColor = isHovered() ? 0xFF3F3F3F : 0xFF2B2B2B;
            int borderColor = isHovered() ? 0xFFFFFFFF : 0xFF6F6F6F;
            context.fill(getX(), getY(), getX() + width, getY() + height, fillColor);
            context.drawBorder(getX(), getY(), width, height, borderColor);
            MinecraftClient client = MinecraftClient.getInstance();
            TextRenderer tr = client.textRenderer;
            float textScale = Math.max(0.01f, def.computedTextScale);
            int tw = Math.max(1, Math.round(tr.getWidth(getMessage()) * textScale));
            // Text is centered in the space inside the padding on a height of 9 times the scale,
            // and never starts above the top padding.
            int th = Math.max(1, Math.round(9f * textScale));
            int innerWidth = Math.max(0, width - padding * 2);
            // Centered in the width between the paddings, never starting left of the left padding.
            int tx = getX() + padding + Math.max(0, (innerWidth - tw) / 2);
            int ty = getY() + Math.max(padding, (height - th) / 2);
            MatrixStack matrices = context.getMatrices();
            matrices.push();
            matrices.scale(textScale, textScale, 1f);
            context.drawTextWithShadow(tr, getMessage(), Math.round(tx / textScale), Math.round(ty / textScale), active ? 0xFFFFFF : 0xA0A0A0);
            matrices.pop();
        }

        @Override
        protected void appendClickableNarrations(NarrationMessageBuilder builder) {}
    }

    /**
     * Button drawn from textures: pressed while held, hover while hovered, otherwise normal, each
     * only when set.
     */
    private class TexturedButtonWidget extends MenuButtonWidget {
        private final Identifier normalTex;
        private final Identifier hoverTex;
        private final Identifier pressedTex;

        TexturedButtonWidget(ButtonDef def, int x, int y, int w, int h) {
            super(def, x, y, w, h);
            this.normalTex = def.texNormalId;
            this.hoverTex = def.texHoverId;
            this.pressedTex = def.texPressedId;
        }
        @Override
        public void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
            // Sizes that failed validation fall back to the vanilla frame and label.
            if (!def.textureSizeValid) {
                super.renderWidget(context, mouseX, mouseY, delta);
                return;
            }
            Identifier tex = normalTex;
            // A missing pressed or hover texture keeps the normal one; with no normal texture only
            // the label is drawn.
            if (pressing && pressedTex != null) tex = pressedTex;
            else if (isHovered() && hoverTex != null) tex = hoverTex;
            if (tex != null) {
                RenderSystem.enableBlend();
                NativeImageBackedTexture texObj = null;
                // Matches the chosen id to its texture object so the draw can use the image size;
                // a namespaced id has no object and the button size is used.
                if (pressedTex != null && pressedTex.equals(tex) && def.texPressedObj != null) {
                    texObj = def.texPressedObj;
                } else if (hoverTex != null && hoverTex.equals(tex) && def.texHoverObj != null) {
                    texObj = def.texHoverObj;
                } else if (normalTex != null && normalTex.equals(tex) && def.texNormalObj != null) {
                    texObj = def.texNormalObj;
                }
                int texW = width;
                int texH = height;
                if (texObj != null && texObj.getImage() != null) {
                    texW = Math.max(1, texObj.getImage().getWidth());
                    texH = Math.max(1, texObj.getImage().getHeight());
                }
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                context.drawTexture(RenderLayer::getGuiTextured, tex, getX(), getY(), 0, 0, width, height, texW, texH, texW, texH, -1);
                RenderSystem.disableBlend();
            }
            var client = MinecraftClient.getInstance();
            int color = active ? 0xFFFFFF : 0xA0A0A0;
            int tw = Math.max(1, Math.round(client.textRenderer.getWidth(message) * textScale));
            int th = Math.max(1, Math.round(8f * textScale));
            int tx = getX() + (width - tw) / 2;
            int ty = getY() + (height - th) / 2;
            MatrixStack ms = context.getMatrices();
            ms.push();
            ms.scale(textScale, textScale, 1f);
            context.drawTextWithShadow(client.textRenderer, message, Math.round(tx / textScale), Math.round(ty / textScale), color);
            ms.pop();
        }
    }

    /**
     * Text field drawn over its own normal and focused textures; the vanilla background is
     * switched off so the inherited drawing paints only text, caret and selection.
     */
    private class TexturedTextFieldWidget extends TrackedTextFieldWidget {
        private final Identifier normalTex;
        private final Identifier focusedTex;
        private final InputDef defRef;
        TexturedTextFieldWidget(TextRenderer tr, int x, int y, int w, int h, InputDef def) {
            super(tr, x, y, w, h, def);
            this.normalTex = def.texNormalId;
            this.focusedTex = def.texFocusedId;
            this.defRef = def;
            this.setDrawsBackground(false);
        }
        @Override
        public void renderWidget(DrawContext context, int mouseX, int mouseY, float delta) {
            if (!defRef.textureSizeValid) {
                // Invalid sizes fall back to the vanilla background, enabled only for this draw
                // and switched off again after it.
                boolean prev = drawsBackground();
                if (!prev) setDrawsBackground(true);
                super.renderWidget(context, mouseX, mouseY, delta);
                if (!prev) setDrawsBackground(false);
                return;
            }
            Identifier tex = isFocused() ? focusedTex : normalTex;
            if (tex != null) {
                RenderSystem.enableBlend();
                NativeImageBackedTexture texObj = null;
                if (focusedTex != null && focusedTex.equals(tex) && defRef.texFocusedObj != null) {
                    texObj = defRef.texFocusedObj;
                } else if (normalTex != null && normalTex.equals(tex) && defRef.texNormalObj != null) {
                    texObj = defRef.texNormalObj;
                }
                int texW = width;
                int texH = height;
                if (texObj != null && texObj.getImage() != null) {
                    texW = Math.max(1, texObj.getImage().getWidth());
                    texH = Math.max(1, texObj.getImage().getHeight());
                }
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                context.drawTexture(RenderLayer::getGuiTextured, tex, getX(), getY(), 0, 0, width, height, texW, texH, texW, texH, -1);
                RenderSystem.disableBlend();
            }
            // Text, caret and selection are drawn by TrackedTextFieldWidget on top of the texture.
            super.renderWidget(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Positive integer under key, otherwise the default: a null object and missing, null,
     * non-numeric, zero or negative values all give the default.
     */
    private int readBaseDimension(JsonObject obj, String key, int def) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return def;
        }
        try {
            int value = obj.get(key).getAsInt();
            if (value <= 0) {
                return def;
            }
            return value;
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * Builds previous and next settings from a navigation entry layered on the fallback: null or a
     * non-object keeps copies, a boolean only turns both on or off, and an object may set enabled,
     * text_scale and padding for both before previous and next override each one.
     */
    private NavigationPair parseNavigation(JsonElement element, NavigationPair fallback) {
        NavigationPair base = fallback != null ? fallback : NavigationPair.defaults();
        if (element == null || element.isJsonNull()) {
            // Copies are returned because init writes computedTextScale into each page's own
            // settings.
            return new NavigationPair(cloneNav(base.previous()), cloneNav(base.next()));
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            boolean enabled = element.getAsBoolean();
            return new NavigationPair(
                new NavButtonDef(enabled, base.previous.anchor, base.previous.offsetX, base.previous.offsetY, base.previous.baseWidth, base.previous.baseHeight, base.previous.autoWidth, base.previous.autoHeight, base.previous.label, base.previous.textScale, base.previous.padding),
                new NavButtonDef(enabled, base.next.anchor, base.next.offsetX, base.next.offsetY, base.next.baseWidth, base.next.baseHeight, base.next.autoWidth, base.next.autoHeight, base.next.label, base.next.textScale, base.next.padding)
            );
        }
        if (!element.isJsonObject()) {
            return new NavigationPair(cloneNav(base.previous()), cloneNav(base.next()));
        }
        JsonObject obj = element.getAsJsonObject();
        NavButtonDef prev = cloneNav(base.previous());
        NavButtonDef next = cloneNav(base.next());
        if (obj.has("enabled")) {
            boolean enabled = obj.get("enabled").getAsBoolean();
            prev = new NavButtonDef(enabled, prev.anchor, prev.offsetX, prev.offsetY, prev.baseWidth, prev.baseHeight, prev.autoWidth, prev.autoHeight, prev.label, prev.textScale, prev.padding);
            next = new NavButtonDef(enabled, next.anchor, next.offsetX, next.offsetY, next.baseWidth, next.baseHeight, next.autoWidth, next.autoHeight, next.label, next.textScale, next.padding);
        }
        if (obj.has("text_scale")) {
            float scale = obj.get("text_scale").getAsFloat();
            prev = new NavButtonDef(prev.enabled, prev.anchor, prev.offsetX, prev.offsetY, prev.baseWidth, prev.baseHeight, prev.autoWidth, prev.autoHeight, prev.label, scale, prev.padding);
            next = new NavButtonDef(next.enabled, next.anchor, next.offsetX, next.offsetY, next.baseWidth, next.baseHeight, next.autoWidth, next.autoHeight, next.label, scale, next.padding);
        }
        if (obj.has("padding")) {
            int padding = Math.max(0, obj.get("padding").getAsInt());
            prev = new NavButtonDef(prev.enabled, prev.anchor, prev.offsetX, prev.offsetY, prev.baseWidth, prev.baseHeight, prev.autoWidth, prev.autoHeight, prev.label, prev.textScale, padding);
            next = new NavButtonDef(next.enabled, next.anchor, next.offsetX, next.offsetY, next.baseWidth, next.baseHeight, next.autoWidth, next.autoHeight, next.label, next.textScale, padding);
        }
        if (obj.has("previous")) {
            prev = parseNavButton(obj.get("previous"), prev);
        }
        if (obj.has("next")) {
            next = parseNavButton(obj.get("next"), next);
        }
        return new NavigationPair(prev, next);
    }

    /**
     * Applies one button's entry onto base: null or a non-object keeps a copy, a boolean sets only
     * enabled, and an object overrides any key it has. A width or height that is null, zero or
     * negative switches to auto size; a positive one becomes a minimum size.
     */
    private NavButtonDef parseNavButton(JsonElement element, NavButtonDef fallback) {
        NavButtonDef base = fallback != null ? fallback : NavButtonDef.defaultPrevious();
        if (element == null || element.isJsonNull()) {
            return cloneNav(base);
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            boolean enabled = element.getAsBoolean();
            return new NavButtonDef(enabled, base.anchor, base.offsetX, base.offsetY, base.baseWidth, base.baseHeight, base.autoWidth, base.autoHeight, base.label, base.textScale, base.padding);
        }
        if (!element.isJsonObject()) {
            return cloneNav(base);
        }
        JsonObject obj = element.getAsJsonObject();
        boolean enabled = obj.has("enabled") ? obj.get("enabled").getAsBoolean() : base.enabled;
        Anchor anchor = obj.has("anchor") ? Anchor.parse(obj.get("anchor").getAsString()) : base.anchor;
        int offsetX = obj.has("offset_x") ? obj.get("offset_x").getAsInt() : base.offsetX;
        int offsetY = obj.has("offset_y") ? obj.get("offset_y").getAsInt() : base.offsetY;
        float textScale = obj.has("text_scale") ? obj.get("text_scale").getAsFloat() : base.textScale;
        int padding = obj.has("padding") ? Math.max(0, obj.get("padding").getAsInt()) : base.padding;
        Text label = base.label;
        // text wins over translation_key; with neither the fallback label stays.
        if (obj.has("text") && !obj.get("text").isJsonNull()) {
            label = parseText(obj.get("text").getAsString());
        } else if (obj.has("translation_key") && !obj.get("translation_key").isJsonNull()) {
            label = Text.translatable(obj.get("translation_key").getAsString());
        }
        boolean autoWidth = base.autoWidth;
        int baseW = base.baseWidth;
        if (obj.has("width")) {
            var widthEl = obj.get("width");
            if (widthEl == null || widthEl.isJsonNull()) {
                autoWidth = true;
                baseW = 0;
            } else {
                int w = widthEl.getAsInt();
                if (w <= 0) {
                    autoWidth = true;
                    baseW = Math.max(0, w);
                } else {
                    autoWidth = false;
                    baseW = w;
                }
            }
        }
        boolean autoHeight = base.autoHeight;
        int baseH = base.baseHeight;
        if (obj.has("height")) {
            var heightEl = obj.get("height");
            if (heightEl == null || heightEl.isJsonNull()) {
                autoHeight = true;
                baseH = 0;
            } else {
                int h = heightEl.getAsInt();
                if (h <= 0) {
                    autoHeight = true;
                    baseH = Math.max(0, h);
                } else {
                    autoHeight = false;
                    baseH = h;
                }
            }
        }
        return new NavButtonDef(enabled, anchor, offsetX, offsetY, baseW, baseH, autoWidth, autoHeight, label, textScale, padding);
    }

    private NavButtonDef cloneNav(NavButtonDef def) {
        return new NavButtonDef(def.enabled, def.anchor, def.offsetX, def.offsetY, def.baseWidth, def.baseHeight, def.autoWidth, def.autoHeight, def.label, def.textScale, def.padding);
    }

    /**
     * Result of computeLayout: canvas size in base units, its scale and pixel offset in the
     * viewport, and the font scale, which computeLayout always sets to 1.
     */
    private record LayoutMetrics(
        int layoutWidth,
        int layoutHeight,
        float scaleX,
        float scaleY,
        float fontScale,
        int offsetX,
        int offsetY
    ) {
        /**
         * Canvas size in pixels, at least 1; renderBackground stretches the background image over
         * it.
         */
        int scaledWidth() { return Math.max(1, Math.round(layoutWidth * scaleX)); }
        int scaledHeight() { return Math.max(1, Math.round(layoutHeight * scaleY)); }
    }

    /**
     * Picks the canvas size, the page base size or the decoded background size when
     * use_texture_size is set, then checks a decoded background against it with a once-per-page
     * warning. Scale and offset come from uiRenderer.layoutFor for the current viewport, and the
     * scroll offsets and limits are reset to 0.
     */
    private LayoutMetrics computeLayout(Page page) {
        int layoutW = page.baseWidth > 0 ? page.baseWidth : defaultBaseWidth;
        int layoutH = page.baseHeight > 0 ? page.baseHeight : defaultBaseHeight;
        if (page.useBgSize && page.bgTextureObj != null && page.bgTextureObj.getImage() != null) {
            NativeImage bgImg = page.bgTextureObj.getImage();
            layoutW = Math.max(1, bgImg.getWidth());
            layoutH = Math.max(1, bgImg.getHeight());
        }
        if (page.bgTextureObj != null && page.bgTextureObj.getImage() != null) {
            NativeImage img = page.bgTextureObj.getImage();
            // With use_texture_size the canvas is the image size, so this passes; otherwise the
            // image must exactly equal the base size.
            page.bgDimensionsValid = img.getWidth() == layoutW && img.getHeight() == layoutH;
            if (!page.bgDimensionsValid && !page.bgSizeWarned) {
                log("Background texture for menu " + menuId + " has size " + img.getWidth() + "x" + img.getHeight()
                    + " (expected " + layoutW + "x" + layoutH + ")");
                page.bgSizeWarned = true;
            }
        } else {
            page.bgDimensionsValid = true;
        }
        if (renderWidth > 0 && renderHeight > 0) {
            PixelPerfectUiRenderer.Layout layout = uiRenderer.layoutFor(viewport, layoutW, layoutH);
            float scaleX = layout.scaleX();
            float scaleY = layout.scaleY();
            float fontScale = 1f;
            int offsetX = layout.offsetX();
            int offsetY = layout.offsetY();
            maxScrollX = 0f;
            maxScrollY = 0f;
            scrollX = 0f;
            scrollY = 0f;
            return new LayoutMetrics(layoutW, layoutH, scaleX, scaleY, fontScale, offsetX, offsetY);
        }
        return new LayoutMetrics(layoutW, layoutH, 1f, 1f, 1f, 0, 0);
    }

    /**
     * A rebuild is due before the first complete init, after a deferred one, or when the pixel
     * viewport size has changed since the last.
     */
    private boolean needsLayoutRefresh() {
        if (pendingLayout || appliedMetrics == null) {
            return true;
        }
        return renderWidth != appliedWidth || renderHeight != appliedHeight;
    }

    /**
     * Turns a canvas x into a pixel x for a box already w pixels wide. The offset is scaled, then
     * measured from the left, from the centered position, or inward from the right. Example:
     * canvas 1920, scale 0.5, x 10, w 100 give base 5 and total 960, so left 5, center (960 - 100)
     * / 2 + 5 = 435, right 960 - 100 - 5 = 855, each plus offsetX.
     */
    private int resolveX(Dim x, int w, Anchor anchor, int totalW, float scaleX, int offsetX) {
        int base = x.resolve(totalW);
        if (scaleX != 1f) {
            base = Math.round(base * scaleX);
        }
        int scaledTotal = scaleX != 1f ? Math.max(1, Math.round(totalW * scaleX)) : totalW;
        return switch (anchor) {
            case TOP_CENTER, MIDDLE_CENTER, BOTTOM_CENTER -> offsetX + (scaledTotal - w) / 2 + base;
            case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> offsetX + scaledTotal - w - base;
            default -> offsetX + base;
        };
    }

    /**
     * Vertical counterpart of resolveX; on bottom anchors the offset is measured upward from the
     * bottom edge.
     */
    private int resolveY(Dim y, int h, Anchor anchor, int totalH, float scaleY, int offsetY) {
        int base = y.resolve(totalH);
        if (scaleY != 1f) {
            base = Math.round(base * scaleY);
        }
        int scaledTotal = scaleY != 1f ? Math.max(1, Math.round(totalH * scaleY)) : totalH;
        return switch (anchor) {
            case MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT -> offsetY + (scaledTotal - h) / 2 + base;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> offsetY + scaledTotal - h - base;
            default -> offsetY + base;
        };
    }

    /**
     * Texture reference under key, or null when the object or key is missing.
     */
    private String extractTexture(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) {
            return null;
        }
        return readTextureElement(obj.get(key));
    }

    /**
     * A reference may be a plain string or an object; for an object the first present of id,
     * namespace or url is used, and a url with an extension is registered with ClientMenuManager
     * before being returned.
     */
    private String readTextureElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            try {
                return element.getAsString();
            } catch (Exception ignored) {
                return null;
            }
        }
        if (element.isJsonObject()) {
            JsonObject textureJson = element.getAsJsonObject();
            String id = getString(textureJson, "id");
            if (id != null) {
                return id;
            }
            String namespace = getString(textureJson, "namespace");
            if (namespace != null) {
                return namespace;
            }
            String url = getString(textureJson, "url");
            if (url != null) {
                String ext = getString(textureJson, "extension");
                if (ext != null && !ext.isBlank()) {
                    ClientMenuManager.registerRemoteTexture(url, ext);
                }
                return url;
            }
        }
        return null;
    }

    /**
     * Primitive value under key as a string; missing, null or non-primitive values give null.
     */
    private String getString(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) {
            return null;
        }
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (el.isJsonPrimitive()) {
            try {
                return el.getAsString();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parses the definition only; open also queues texture downloads and updates the breadcrumb
     * stack.
     */
    public MenuScreen(String jsonDef) {
        this(JsonParser.parseString(jsonDef).getAsJsonObject());
    }

    public static void open(String json) {
        open(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Queues downloads for the root remote_textures list and for every http or https texture in
     * the pages, then shows the screen on the client thread at once or after all downloads end. A
     * failed download is only logged and the screen still opens.
     */
    public static void open(JsonObject root) {
        MinecraftClient mc = MinecraftClient.getInstance();

        List<CompletableFuture<byte[]>> downloads = new ArrayList<>();
        if (root.has("remote_textures") && root.get("remote_textures").isJsonArray()) {
            JsonArray remote = root.getAsJsonArray("remote_textures");
            for (int i = 0; i < remote.size(); i++) {
                String url = null;
                String ext = null;
                // Entries are objects with url and optional extension, or plain url strings; blank
                // or missing urls are skipped.
                if (remote.get(i).isJsonObject()) {
                    JsonObject obj = remote.get(i).getAsJsonObject();
                    if (obj.has("url")) {
                        url = obj.get("url").getAsString();
                    }
                    if (obj.has("extension") && !obj.get("extension").isJsonNull()) {
                        ext = obj.get("extension").getAsString();
                    }
                } else if (remote.get(i).isJsonPrimitive()) {
                    url = remote.get(i).getAsString();
                }
                if (url == null || url.isBlank()) {
                    continue;
                }
                ClientMenuManager.registerRemoteTexture(url, ext);
                log("Preloading remote menu texture: " + url + (ext != null ? " (ext=" + ext + ")" : ""));
                downloads.add(ClientMenuManager.fetchRemoteTexture(url));
            }
            root.remove("remote_textures");
        }

        MenuScreen menu = new MenuScreen(root);
        menu.collectRemoteTextures(downloads);

        // Decided at show time: replacing another menu pushes that menu unless goBack set POPPING,
        // and opening over a non-menu screen or none starts a fresh trail.
        Runnable show = () -> {
            if (!POPPING && mc.currentScreen instanceof MenuScreen ms) {
                HISTORY.push(new Breadcrumb(ms.menuId, ms.title));
            } else if (!(mc.currentScreen instanceof MenuScreen)) {
                HISTORY.clear();
            }
            POPPING = false;
            mc.setScreen(menu);
        };

        // Nothing to wait for, but the screen is still shown through execute on the client thread.
        if (downloads.isEmpty()) {
            log("Opening menu " + menu.menuId + " without remote texture wait");
            mc.execute(show);
            return;
        }

        // allOf completes once every download has finished, normally or not; whenComplete then
        // hands the show step to the client thread.
        CompletableFuture.allOf(downloads.toArray(new CompletableFuture[0])).whenComplete((ignored, throwable) ->
            mc.execute(() -> {
                if (throwable != null) {
                    log("Failed to preload remote menu textures: " + throwable.getMessage());
                }
                log("Opening menu " + menu.menuId + " after remote texture preload");
                show.run();
            })
        );
    }

    /**
     * Queues a download for every http or https reference in every page, including per-option
     * dropdown textures, so open waits for all pages and not only the first.
     */
    private void collectRemoteTextures(List<CompletableFuture<byte[]>> downloads) {
        for (Page page : pages) {
            addIfRemote(downloads, page.bgData);
            for (ImageDef def : page.images) {
                addIfRemote(downloads, def.texture);
            }
            for (ButtonDef def : page.buttons) {
                addIfRemote(downloads, def.texNormal);
                addIfRemote(downloads, def.texHover);
                addIfRemote(downloads, def.texPressed);
            }
            for (InputDef def : page.inputs) {
                addIfRemote(downloads, def.texNormal);
                addIfRemote(downloads, def.texFocused);
            }
            for (ToggleDef def : page.toggles) {
                addIfRemote(downloads, def.texOn);
                addIfRemote(downloads, def.texOff);
            }
            for (SelectDef def : page.selects) {
                addIfRemote(downloads, def.texButton);
                addIfRemote(downloads, def.texButtonHover);
                addIfRemote(downloads, def.texOption);
                addIfRemote(downloads, def.texOptionHover);
                for (OptionTex ot : def.optionTextures.values()) {
                    addIfRemote(downloads, ot.button);
                    addIfRemote(downloads, ot.buttonHover);
                    addIfRemote(downloads, ot.option);
                    addIfRemote(downloads, ot.optionHover);
                }
            }
        }
    }

    private void addIfRemote(List<CompletableFuture<byte[]>> downloads, String ref) {
        if (ref == null || ref.isBlank()) {
            return;
        }
        if (isRemoteTexture(ref)) {
            log("Queuing widget remote texture: " + ref);
            ClientMenuManager.registerRemoteTexture(ref, null);
            downloads.add(ClientMenuManager.fetchRemoteTexture(ref));
        }
    }

    /**
     * Case-insensitive check that ignores surrounding whitespace.
     */
    private boolean isRemoteTexture(String ref) {
        String lower = ref.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Steps back inside the showing menu first; only when it has no page history does it pop the
     * menu trail and ask ClientMenuManager for that menu, with POPPING set. Returns false when
     * there is nowhere to go back to.
     */
    public static boolean goBack() {
        MinecraftClient mc = MinecraftClient.getInstance();
        if (mc.currentScreen instanceof MenuScreen ms && ms.popPage()) {
            return true;
        }
        if (!HISTORY.isEmpty()) {
            POPPING = true;
            Breadcrumb prev = HISTORY.pop();
            ClientMenuManager.requestMenu(prev.id());
            return true;
        }
        return false;
    }

    /**
     * Reads root settings in order: the layout and navigation defaults must be set before
     * parsePage, which falls back to them. Without a non-empty pages array the root itself is
     * parsed as the only page.
     */
    private MenuScreen(JsonObject root) {
        // Title and description go through parseText, so MiniMessage tags are allowed; a missing
        // one becomes empty text.
        super(parseText(root.has("title") ? root.get("title").getAsString() : ""));
        this.menuId = root.has("id") ? root.get("id").getAsString() : "";
        this.description = parseText(root.has("description") ? root.get("description").getAsString() : "");
        this.blockControls = root.has("block_controls") && root.get("block_controls").getAsBoolean();
        JsonObject layoutObj = root.has("layout") && root.get("layout").isJsonObject()
            ? root.getAsJsonObject("layout") : null;
        this.defaultBaseWidth = readBaseDimension(layoutObj, "base_width", DEFAULT_BASE_WIDTH);
        this.defaultBaseHeight = readBaseDimension(layoutObj, "base_height", DEFAULT_BASE_HEIGHT);
        // Root navigation layered on the built-in defaults; each page layers its own entry on
        // this.
        this.defaultNavigation = parseNavigation(root.get("navigation"), NavigationPair.defaults());
        JsonArray pagesArr = root.has("pages") && root.get("pages").isJsonArray()
            ? root.getAsJsonArray("pages") : null;
        if (pagesArr != null && pagesArr.size() > 0) {
            for (int i = 0; i < pagesArr.size(); i++) {
                JsonObject p = pagesArr.get(i).getAsJsonObject();
                pages.add(parsePage(p, i));
            }
        } else {
            pages.add(parsePage(root, 0));
        }
    }

    /**
     * Builds one page and records its id in pageIndexById. Each element list is optional, and an
     * element without id is named by its position within its own list, so ids may repeat across
     * lists.
     */
    private Page parsePage(JsonObject obj, int index) {
        // The background may be an object with texture, dim and use_texture_size, or a bare
        // texture reference.
        JsonElement rawBg = obj.has("background") ? obj.get("background") : null;
        JsonObject bg = rawBg != null && rawBg.isJsonObject() ? rawBg.getAsJsonObject() : null;
        String bgData = null;
        boolean dim = false;
        boolean useSize = false;
        if (bg != null) {
            if (bg.has("texture")) {
                bgData = extractTexture(bg, "texture");
            }
            if (bg.has("dim")) {
                dim = bg.get("dim").getAsBoolean();
            }
            if (bg.has("use_texture_size")) {
                useSize = bg.get("use_texture_size").getAsBoolean();
            }
        } else if (rawBg != null && rawBg.isJsonPrimitive()) {
            bgData = readTextureElement(rawBg);
        }
        // Pages without id are named page0, page1 and so on by position.
        String pid = obj.has("id") ? obj.get("id").getAsString() : "page" + index;
        JsonObject layoutObj = obj.has("layout") && obj.get("layout").isJsonObject()
            ? obj.getAsJsonObject("layout") : null;
        // Page base size falls back to the root layout's, which falls back to 1920 by 1080.
        int baseW = readBaseDimension(layoutObj, "base_width", defaultBaseWidth);
        int baseH = readBaseDimension(layoutObj, "base_height", defaultBaseHeight);
        NavigationPair nav = parseNavigation(obj.get("navigation"), defaultNavigation);
        // A page without a background texture always dims.
        Page page = new Page(pid, dim || bgData == null, bgData, useSize, baseW, baseH);
        page.previousNav = nav.previous();
        page.nextNav = nav.next();
        pageIndexById.put(pid, index);

        JsonArray btnArr = obj.has("buttons") && obj.get("buttons").isJsonArray() ? obj.getAsJsonArray("buttons") : new JsonArray();
        for (int i = 0; i < btnArr.size(); i++) {
            JsonObject b = btnArr.get(i).getAsJsonObject();
            String id = b.has("id") ? b.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(b, "x", 0);
            Dim y = parseDim(b, "y", 0);
            // Button size defaults to 200 by 20 canvas units; defaults are not explicit, so a
            // loaded texture may replace them.
            Dim w = parseDim(b, "width", 200);
            Dim h = parseDim(b, "height", 20);
            Anchor anchor = b.has("anchor") ? Anchor.parse(b.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            // Missing text gives an empty label; the tooltip stays null when absent, so render
            // shows none.
            Text text = parseText(b.has("text") ? b.get("text").getAsString() : "");
            Text tooltip = b.has("tooltip") ? parseText(b.get("tooltip").getAsString()) : null;
            float textScale = b.has("text_scale") ? b.get("text_scale").getAsFloat() : 1f;
            String openPage = b.has("open_page") ? b.get("open_page").getAsString() : null;
            boolean hasActions = b.has("has_actions") && b.get("has_actions").getAsBoolean();
            String texNormal = null;
            String texHover = null;
            String texPressed = null;
            // A textures object takes precedence; a single texture key sets only the normal state.
            if (b.has("textures") && b.get("textures").isJsonObject()) {
                JsonObject textures = b.getAsJsonObject("textures");
                if (textures.has("normal")) {
                    texNormal = readTextureElement(textures.get("normal"));
                }
                if (textures.has("hover")) {
                    texHover = readTextureElement(textures.get("hover"));
                }
                if (textures.has("pressed")) {
                    texPressed = readTextureElement(textures.get("pressed"));
                }
            } else if (b.has("texture")) {
                texNormal = extractTexture(b, "texture");
            }
            page.buttons.add(new ButtonDef(id, x, y, w, h, anchor, text, tooltip, textScale, openPage, hasActions, texNormal, texHover, texPressed));
        }

        JsonArray textArr = obj.has("texts") && obj.get("texts").isJsonArray() ? obj.getAsJsonArray("texts") : new JsonArray();
        for (int i = 0; i < textArr.size(); i++) {
            JsonObject t = textArr.get(i).getAsJsonObject();
            String id = t.has("id") ? t.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(t, "x", 0);
            Dim y = parseDim(t, "y", 0);
            // Default -1 is not explicit, so init sizes the box from the rendered text.
            Dim w = parseDim(t, "width", -1);
            Dim h = parseDim(t, "height", -1);
            Anchor anchor = t.has("anchor") ? Anchor.parse(t.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            float scale = t.has("scale") ? t.get("scale").getAsFloat() : 1f;
            var txt = parseText(t.has("text") ? t.get("text").getAsString() : "");
            TextDef def = new TextDef(id, x, y, w, h, anchor, scale, txt);
            page.texts.add(def);
            // With repeated ids the map keeps the last, so applyUpdate changes only that label.
            page.textById.put(id, def);
        }

        JsonArray imgArr = obj.has("images") && obj.get("images").isJsonArray() ? obj.getAsJsonArray("images") : new JsonArray();
        for (int i = 0; i < imgArr.size(); i++) {
            JsonObject im = imgArr.get(i).getAsJsonObject();
            String id = im.has("id") ? im.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(im, "x", 0);
            Dim y = parseDim(im, "y", 0);
            // The -1 defaults let the image take its texture size.
            Dim w = parseDim(im, "width", -1);
            Dim h = parseDim(im, "height", -1);
            Anchor anchor = im.has("anchor") ? Anchor.parse(im.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            String tex = im.has("texture") ? extractTexture(im, "texture") : null;
            page.images.add(new ImageDef(id, x, y, w, h, anchor, tex));
        }

        JsonArray inputArr = obj.has("inputs") && obj.get("inputs").isJsonArray() ? obj.getAsJsonArray("inputs") : new JsonArray();
        for (int i = 0; i < inputArr.size(); i++) {
            JsonObject in = inputArr.get(i).getAsJsonObject();
            String id = in.has("id") ? in.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(in, "x", 0);
            Dim y = parseDim(in, "y", 0);
            Dim w = parseDim(in, "width", 200);
            Dim h = parseDim(in, "height", 20);
            Anchor anchor = in.has("anchor") ? Anchor.parse(in.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            int max = in.has("max_length") ? in.get("max_length").getAsInt() : 32;
            // A missing placeholder parses the empty string, so every field gets a placeholder
            // Text, possibly empty.
            var placeholder = parseText(in.has("placeholder") ? in.get("placeholder").getAsString() : "");
            float textScale = in.has("text_scale") ? in.get("text_scale").getAsFloat() : 1f;
            String texNormal = null;
            String texFocused = null;
            if (in.has("textures") && in.get("textures").isJsonObject()) {
                JsonObject textures = in.getAsJsonObject("textures");
                if (textures.has("normal")) {
                    texNormal = readTextureElement(textures.get("normal"));
                }
                if (textures.has("focused")) {
                    texFocused = readTextureElement(textures.get("focused"));
                }
            }
            page.inputs.add(new InputDef(id, x, y, w, h, anchor, max, placeholder, textScale, texNormal, texFocused));
        }

        JsonArray toggleArr = obj.has("toggles") && obj.get("toggles").isJsonArray() ? obj.getAsJsonArray("toggles") : new JsonArray();
        for (int i = 0; i < toggleArr.size(); i++) {
            JsonObject tog = toggleArr.get(i).getAsJsonObject();
            String id = tog.has("id") ? tog.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(tog, "x", 0);
            Dim y = parseDim(tog, "y", 0);
            Dim w = parseDim(tog, "width", 20);
            Dim h = parseDim(tog, "height", 20);
            Anchor anchor = tog.has("anchor") ? Anchor.parse(tog.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            var txt = parseText(tog.has("text") ? tog.get("text").getAsString() : "");
            boolean checked = tog.has("checked") && tog.get("checked").getAsBoolean();
            float textScale = tog.has("text_scale") ? tog.get("text_scale").getAsFloat() : 1f;
            String texOn = null;
            String texOff = null;
            if (tog.has("textures") && tog.get("textures").isJsonObject()) {
                JsonObject textures = tog.getAsJsonObject("textures");
                if (textures.has("checked")) {
                    texOn = readTextureElement(textures.get("checked"));
                }
                if (textures.has("unchecked")) {
                    texOff = readTextureElement(textures.get("unchecked"));
                }
            }
            page.toggles.add(new ToggleDef(id, x, y, w, h, anchor, txt, checked, textScale, texOn, texOff));
        }

        JsonArray selArr = obj.has("dropdowns") && obj.get("dropdowns").isJsonArray() ? obj.getAsJsonArray("dropdowns") : new JsonArray();
        for (int i = 0; i < selArr.size(); i++) {
            JsonObject so = selArr.get(i).getAsJsonObject();
            String id = so.has("id") ? so.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(so, "x", 0);
            Dim y = parseDim(so, "y", 0);
            // Dropdown width defaults to 100 canvas units.
            Dim w = parseDim(so, "width", 100);
            Dim h = parseDim(so, "height", 20);
            Anchor anchor = so.has("anchor") ? Anchor.parse(so.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            int idx = so.has("index") ? so.get("index").getAsInt() : 0;
            float textScale = so.has("text_scale") ? so.get("text_scale").getAsFloat() : 1f;
            String texBtn = null;
            String texBtnHover = null;
            String texOpt = null;
            String texOptHover = null;
            if (so.has("textures") && so.get("textures").isJsonObject()) {
                JsonObject textures = so.getAsJsonObject("textures");
                if (textures.has("button")) {
                    texBtn = readTextureElement(textures.get("button"));
                }
                if (textures.has("button_hover")) {
                    texBtnHover = readTextureElement(textures.get("button_hover"));
                }
                if (textures.has("option")) {
                    texOpt = readTextureElement(textures.get("option"));
                }
                if (textures.has("option_hover")) {
                    texOptHover = readTextureElement(textures.get("option_hover"));
                }
            }
            List<String> values = new ArrayList<>();
            Map<String, Text> labels = new LinkedHashMap<>();
            Map<String, OptionTex> optTextures = new LinkedHashMap<>();
            JsonArray optsArr = so.has("options") && so.get("options").isJsonArray() ? so.getAsJsonArray("options") : new JsonArray();
            for (int j = 0; j < optsArr.size(); j++) {
                JsonElement el = optsArr.get(j);
                // An option object sends value, falling back to text and then an empty string; its
                // label comes from text, falling back to the value. A plain entry is both value
                // and label.
                if (el.isJsonObject()) {
                    JsonObject oo = el.getAsJsonObject();
                    String val = oo.has("value") ? oo.get("value").getAsString() : oo.has("text") ? oo.get("text").getAsString() : "";
                    Text label = parseText(oo.has("text") ? oo.get("text").getAsString() : val);
                    values.add(val);
                    labels.put(val, label);
                    String button = null; String buttonHover = null; String option = null; String optionHover = null;
                    if (oo.has("textures") && oo.get("textures").isJsonObject()) {
                        JsonObject textures = oo.getAsJsonObject("textures");
                        if (textures.has("button")) {
                            button = readTextureElement(textures.get("button"));
                        }
                        if (textures.has("button_hover")) {
                            buttonHover = readTextureElement(textures.get("button_hover"));
                        }
                        if (textures.has("option")) {
                            option = readTextureElement(textures.get("option"));
                        }
                        if (textures.has("option_hover")) {
                            optionHover = readTextureElement(textures.get("option_hover"));
                        }
                    }
                    // Every option gets an OptionTex, even without textures, so lookups by value
                    // miss only for values not in the list.
                    optTextures.put(val, new OptionTex(button, buttonHover, option, optionHover));
                } else {
                    // Primitive entries are read with getAsString, so numbers and booleans become
                    // their string form.
                    String val = el.getAsString();
                    values.add(val);
                    labels.put(val, parseText(val));
                    optTextures.put(val, new OptionTex(null, null, null, null));
                }
            }
            page.selects.add(new SelectDef(id, x, y, w, h, anchor, values, labels, optTextures, idx, textScale, texBtn, texBtnHover, texOpt, texOptHover));
        }
        return page;
    }

    /**
     * Switches to a page by id, remembering the current index; an unknown id or the current page
     * does nothing.
     */
    private void openPage(String id) {
        Integer idx = pageIndexById.get(id);
        // Comparing the Integer with an int unboxes it, so this is a value comparison.
        if (idx != null && idx != pageIndex) {
            pageHistory.push(pageIndex);
            pageIndex = idx;
            clearAndInit();
        }
    }

    /**
     * Returns to the last remembered page and rebuilds; false when there is none, which lets
     * goBack move on to the menu trail.
     */
    private boolean popPage() {
        if (!pageHistory.isEmpty()) {
            pageIndex = pageHistory.pop();
            clearAndInit();
            return true;
        }
        return false;
    }

    /**
     * Converts MiniMessage markup to Minecraft Text by serializing to JSON and reading it with the
     * current connection's registries, or empty ones when not connected. If that conversion
     * throws, the component is flattened to a section-coded string; if MiniMessage fails, or the
     * JSON reads as null, the input is returned as literal text.
     */
    private static Text parseText(String mm) {
        String input = mm == null ? "" : mm;
        try {
            Component comp = MINI.deserialize(input);
            try {
                String json = GsonComponentSerializer.gson().serialize(comp);
                Text parsed = Text.Serialization.fromJson(json, MinecraftClient.getInstance().getNetworkHandler() != null ? MinecraftClient.getInstance().getNetworkHandler().getRegistryManager() : DynamicRegistryManager.EMPTY);
                if (parsed != null) {
                    return parsed;
                }
            } catch (Throwable ex) {
                return Text.of(LegacyComponentSerializer.legacySection().serialize(comp));
            }
        } catch (Throwable ex) {
            log("Failed to parse text: " + ex.getMessage());
        }
        return Text.literal(input);
    }

    public String getMenuId() {
        return menuId;
    }

    /**
     * Replaces label texts by id in every page and recomputes each updated label's pixel box with
     * the current layout, without a full re-init. Entries without id or text are skipped; any
     * exception ends the update silently, leaving earlier entries applied.
     */
    public void applyUpdate(String json) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            JsonArray texts = obj.has("texts") && obj.get("texts").isJsonArray() ? obj.getAsJsonArray("texts") : null;
            if (texts != null) {
                for (int i = 0; i < texts.size(); i++) {
                    JsonObject t = texts.get(i).getAsJsonObject();
                    if (t.has("id") && t.has("text")) {
                        String id = t.get("id").getAsString();
                        var newTxt = parseText(t.get("text").getAsString());
                        // A label id present in several pages is updated in each, with that page's
                        // own layout.
                        for (Page p : pages) {
                            TextDef td = p.textById.get(id);
                            if (td != null) {
                                td.text = newTxt;
                                LayoutMetrics metrics = computeLayout(p);
                                int layoutW = metrics.layoutWidth();
                                int layoutH = metrics.layoutHeight();
                                float scaleX = metrics.scaleX();
                                float scaleY = metrics.scaleY();
                                float fontScale = metrics.fontScale();
                                // Same geometry rules as in init: explicit sizes scale with the
                                // layout, others follow the new text's width and the font height.
                                td.renderScale = Math.max(0.01f, td.scale * fontScale);
                                int baseW = td.w.resolve(layoutW);
                                int baseH = td.h.resolve(layoutH);
                                if (td.w.isExplicit()) {
                                    td.wRes = Math.max(1, Math.round(baseW * scaleX));
                                } else {
                                    td.wRes = Math.max(1, Math.round(this.textRenderer.getWidth(newTxt) * td.renderScale));
                                }
                                if (td.h.isExplicit()) {
                                    td.hRes = Math.max(1, Math.round(baseH * scaleY));
                                } else {
                                    td.hRes = Math.max(1, Math.round(this.textRenderer.fontHeight * td.renderScale));
                                }
                                td.xRes = resolveX(td.x, td.wRes, td.anchor, layoutW, scaleX, metrics.offsetX());
                                td.yRes = resolveY(td.y, td.hRes, td.anchor, layoutH, scaleY, metrics.offsetY());
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves a reference to an identifier, or null if not available yet. http or https: cached
     * bytes are registered now, otherwise a fetch starts and null is returned. A colon: used as a
     * resource id with no texture object. Anything else: bundled bytes looked up by that string.
     * texOut and idOut receive the object and id when they exist.
     */
    private Identifier loadTexture(String data, String name, Consumer<NativeImageBackedTexture> texOut, Consumer<Identifier> idOut) {
        // Blank or missing reference gives null with nothing registered.
        if (data == null || data.isBlank()) return null;
        if (data.startsWith("http://") || data.startsWith("https://")) {
            log("Resolving remote texture for " + name + ": " + data);
            byte[] cached = ClientMenuManager.getTextureData(data);
            if (cached != null) {
                log("Using cached remote texture for " + name + " (" + cached.length + " bytes)");
                return registerTexture(cached, name, texOut, idOut);
            }
            // On arrival the texture is registered on the client thread and, if this screen is
            // still showing, init runs again so the element picks up its size; empty results are
            // ignored.
            ClientMenuManager.fetchRemoteTexture(data).thenAccept(bytes -> {
                if (bytes == null || bytes.length == 0) {
                    return;
                }
                MinecraftClient client = MinecraftClient.getInstance();
                client.execute(() -> {
                    Identifier id = registerTexture(bytes, name, texOut, idOut);
                    if (id != null && client.currentScreen == this) {
                        log("Deferred remote texture applied for " + name + ": " + data);
                        clearAndInit();
                    }
                });
            });
            return null;
        }
        // Anything with a colon is taken as a namespaced id; Identifier.of throws on characters it
        // does not accept, which is logged and gives null.
        if (data.contains(":")) {
            try {
                Identifier id = Identifier.of(data);
                log("Using namespaced texture for " + name + ": " + data);
                if (idOut != null) {
                    idOut.accept(id);
                }
                // Only idOut is called, so for this texture no object exists and size checks and
                // draws use the widget size.
                return id;
            } catch (Exception ignored) {
                log("Failed to parse namespaced texture " + data + " for " + name);
                return null;
            }
        }
        // The reference is the key into ClientMenuManager's texture bytes; no bytes gives null.
        byte[] raw = ClientMenuManager.getTextureData(data);
        if (raw == null) return null;
        log("Using bundled texture for " + name + " (" + raw.length + " bytes)");
        return registerTexture(raw, name, texOut, idOut);
    }

    /**
     * Decodes the bytes with NativeImage.read and registers the result as securityclient:<name>.
     * Identifier paths accept only lowercase letters, digits and '/', '.', '_', '-', so the name is
     * lowercased and any other character becomes '_'. A decoding error is logged and gives null.
     */
    private Identifier registerTexture(byte[] raw, String name, Consumer<NativeImageBackedTexture> texOut, Consumer<Identifier> idOut) {
        try {
            NativeImage img = NativeImage.read(new ByteArrayInputStream(raw));
            NativeImageBackedTexture tex = new NativeImageBackedTexture(img);
            // Example: "menu_btn_Main_0_Play Now_n" is registered as
            // securityclient:menu_btn_main_0_play_now_n.
            Identifier id = Identifier.of("securityclient", name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
            MinecraftClient.getInstance().getTextureManager().registerTexture(id, tex);
            if (texOut != null) texOut.accept(tex);
            if (idOut != null) idOut.accept(id);
            if (img != null) {
                log("Registered texture " + name + " as " + id + " (" + img.getWidth() + "x" + img.getHeight() + ")");
            } else {
                log("Registered texture " + name + " as " + id);
            }
            return id;
        } catch (Exception ex) {
            log("Failed to register texture " + name + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * First texture with a decoded image, in argument order; null when none has one.
     */
    private NativeImageBackedTexture firstTexture(NativeImageBackedTexture... textures) {
        if (textures == null) {
            return null;
        }
        for (NativeImageBackedTexture texture : textures) {
            if (texture != null && texture.getImage() != null) {
                return texture;
            }
        }
        return null;
    }

    /**
     * True when the texture matches or has nothing to check; on mismatch logs both sizes unless
     * alreadyWarned and returns false.
     */
    private boolean validateTextureDimensions(String subject, NativeImageBackedTexture texture, int expectedWidth, int expectedHeight, boolean alreadyWarned) {
        if (texture == null || texture.getImage() == null) {
            return true;
        }
        int texW = texture.getImage().getWidth();
        int texH = texture.getImage().getHeight();
        if (texW == expectedWidth && texH == expectedHeight) {
            return true;
        }
        if (!alreadyWarned) {
            log("Menu " + menuId + ": " + subject + " has size " + texW + "x" + texH
                + " (expected " + expectedWidth + "x" + expectedHeight + ")");
        }
        return false;
    }

    /**
     * Rebuilds the current page's widgets and pixel geometry: captures the viewport, loads
     * textures not yet loaded, computes the layout and text scales, then sizes and places images,
     * buttons, inputs, toggles, dropdowns, labels and navigation buttons in that order, which is
     * also the arrow-key order. clearAndInit, page switches and viewport changes all run it again.
     */
    @Override
    protected void init() {
        if (blockControls) {
            // Runs on every init while block_controls is set; removed calls unfreeze.
            SecurityClientMod.freezeMovement();
        }
        updateViewport(uiRenderer.captureViewport());
        // Without a usable size no widgets are built; the cleared metrics make needsLayoutRefresh
        // true so renderBackground retries.
        if (renderWidth <= 0 || renderHeight <= 0) {
            pendingLayout = true;
            appliedMetrics = null;
            appliedWidth = -1;
            appliedHeight = -1;
            return;
        }
        pendingLayout = false;
        // Maps and the focus list are cleared so they hold only this pass's widgets.
        inputWidgets.clear();
        toggleWidgets.clear();
        selectWidgets.clear();
        navigables.clear();
        navIndex = 0;

        Page page = pages.get(pageIndex);

        // A back button in the top-left corner appears when page or menu history exists; it is
        // added first, so it gets the initial focus.
        if (!HISTORY.isEmpty() || !pageHistory.isEmpty()) {
            addNavChild(ButtonWidget.builder(Text.literal("<"), b -> goBack())
                .size(20, 20)
                .position(10, 10)
                .build());
        }

        // Each texture is loaded once per definition; a null id means not loaded yet or still
        // downloading, so a later init tries again.
        if (page.bgTextureId == null) {
            page.bgTextureId = loadTexture(page.bgData, "menu_bg_" + menuId + "_" + pageIndex, tex -> page.bgTextureObj = tex, id -> page.bgTextureId = id);
        }

        // Layout follows the background load because use_texture_size reads the decoded
        // background's size.
        LayoutMetrics metrics = computeLayout(page);
        int layoutW = metrics.layoutWidth();
        int layoutH = metrics.layoutHeight();
        float scaleX = metrics.scaleX();
        float scaleY = metrics.scaleY();
        float fontScale = metrics.fontScale();
        int offsetX = metrics.offsetX();
        int offsetY = metrics.offsetY();

        // fontScale is 1 from computeLayout, so these become the JSON scales floored at 0.01.
        for (ButtonDef def : page.buttons) {
            def.computedTextScale = Math.max(0.01f, def.textScale * fontScale);
        }
        for (ToggleDef def : page.toggles) {
            def.computedTextScale = Math.max(0.01f, def.textScale * fontScale);
        }
        for (SelectDef def : page.selects) {
            def.computedTextScale = Math.max(0.01f, def.textScale * fontScale);
        }
        for (InputDef def : page.inputs) {
            def.computedTextScale = Math.max(0.01f, def.textScale * fontScale);
        }
        for (TextDef td : page.texts) {
            td.renderScale = Math.max(0.01f, td.scale * fontScale);
        }

        // Expected size is the explicit JSON size, or the texture's own size for each missing
        // dimension; a mismatch hides the image by zeroing its size. Example: a 300x200 texture
        // with no size on a 0.5 layout scale gives a 150x100 pixel box.
        for (ImageDef def : page.images) {
            if (def.texId == null) {
                def.texId = loadTexture(def.texture, "menu_img_" + menuId + "_" + pageIndex + "_" + def.id, tex -> def.texObj = tex, id -> def.texId = id);
            }
            def.textureSizeValid = true;
            int baseW = def.w.resolve(layoutW);
            int baseH = def.h.resolve(layoutH);
            int expectedW = baseW;
            int expectedH = baseH;
            boolean warn = def.textureSizeWarned;
            if (def.texObj != null && def.texObj.getImage() != null) {
                int texW = def.texObj.getImage().getWidth();
                int texH = def.texObj.getImage().getHeight();
                expectedW = def.w.isExplicit() ? baseW : texW;
                expectedH = def.h.isExplicit() ? baseH : texH;
                if (!validateTextureDimensions("image \"" + def.id + "\" texture", def.texObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
            }
            // The warned flag stays set only while the mismatch lasts, so a mismatch after a later
            // match is logged again.
            def.textureSizeWarned = warn && !def.textureSizeValid;
            if (!def.textureSizeValid) {
                def.wRes = 0;
                def.hRes = 0;
                def.xRes = resolveX(def.x, Math.max(1, baseW), def.anchor, layoutW, scaleX, offsetX);
                def.yRes = resolveY(def.y, Math.max(1, baseH), def.anchor, layoutH, scaleY, offsetY);
                continue;
            }

            // With no decoded texture and no explicit size, -1 falls back to Math.max(1, -1) = 1
            // canvas unit, which scales to at least 1 pixel.
            int resolvedW = expectedW > 0 ? expectedW : (def.texObj != null && def.texObj.getImage() != null ? def.texObj.getImage().getWidth() : Math.max(1, baseW));
            int resolvedH = expectedH > 0 ? expectedH : (def.texObj != null && def.texObj.getImage() != null ? def.texObj.getImage().getHeight() : Math.max(1, baseH));

            def.wRes = Math.max(1, Math.round(resolvedW * scaleX));
            def.hRes = Math.max(1, Math.round(resolvedH * scaleY));
            def.xRes = resolveX(def.x, def.wRes, def.anchor, layoutW, scaleX, offsetX);
            def.yRes = resolveY(def.y, def.hRes, def.anchor, layoutH, scaleY, offsetY);
        }

        // Texture size replaces each non-explicit dimension, taken from the first decoded of
        // normal, hover and pressed, and every loaded state must match it. Example: a 300x60
        // texture with no JSON size gives 150x30 pixels at scale 0.5; with an explicit width of
        // 200 the check fails, a warning is logged and a plain button 200 units wide is built.
        for (ButtonDef def : page.buttons) {
            if (def.texNormalId == null) def.texNormalId = loadTexture(def.texNormal, "menu_btn_" + menuId + "_" + pageIndex + "_" + def.id + "_n", tex -> def.texNormalObj = tex, id -> def.texNormalId = id);
            if (def.texHoverId == null) def.texHoverId = loadTexture(def.texHover, "menu_btn_" + menuId + "_" + pageIndex + "_" + def.id + "_h", tex -> def.texHoverObj = tex, id -> def.texHoverId = id);
            if (def.texPressedId == null) def.texPressedId = loadTexture(def.texPressed, "menu_btn_" + menuId + "_" + pageIndex + "_" + def.id + "_p", tex -> def.texPressedObj = tex, id -> def.texPressedId = id);
            def.textureSizeValid = true;
            int baseW = def.w.resolve(layoutW);
            int baseH = def.h.resolve(layoutH);
            int expectedW = baseW;
            int expectedH = baseH;
            boolean warn = def.textureSizeWarned;
            // hasTexture counts references, not loaded images, so a textured button whose image
            // has not arrived has no reference and keeps its JSON size.
            NativeImageBackedTexture reference = def.hasTexture()
                ? firstTexture(def.texNormalObj, def.texHoverObj, def.texPressedObj)
                : null;
            if (reference != null && reference.getImage() != null) {
                int texW = reference.getImage().getWidth();
                int texH = reference.getImage().getHeight();
                if (!def.w.isExplicit()) {
                    expectedW = texW;
                }
                if (!def.h.isExplicit()) {
                    expectedH = texH;
                }
            }
            if (def.hasTexture()) {
                if (!validateTextureDimensions("button \"" + def.id + "\" normal texture", def.texNormalObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
                // Each later check runs only if the earlier ones passed, so at most one mismatch
                // is logged per pass, and none while already warned.
                if (def.textureSizeValid && !validateTextureDimensions("button \"" + def.id + "\" hover texture", def.texHoverObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
                if (def.textureSizeValid && !validateTextureDimensions("button \"" + def.id + "\" pressed texture", def.texPressedObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
            }
            def.textureSizeWarned = warn && !def.textureSizeValid;

            // Size fallback chain: expected size, then the reference image, then the JSON value,
            // then 200 by 20.
            int rawW = def.hasTexture() ? expectedW : baseW;
            int rawH = def.hasTexture() ? expectedH : baseH;
            if (def.hasTexture() && reference != null && reference.getImage() != null) {
                if (rawW <= 0) {
                    rawW = reference.getImage().getWidth();
                }
                if (rawH <= 0) {
                    rawH = reference.getImage().getHeight();
                }
            }
            if (rawW <= 0) {
                rawW = baseW > 0 ? baseW : 200;
            }
            if (rawH <= 0) {
                rawH = baseH > 0 ? baseH : 20;
            }
            int w = Math.max(1, Math.round(rawW * scaleX));
            int h = Math.max(1, Math.round(rawH * scaleY));
            int x = resolveX(def.x, w, def.anchor, layoutW, scaleX, offsetX);
            int y = resolveY(def.y, h, def.anchor, layoutH, scaleY, offsetY);
            // Textured widget only when textures are referenced and every loaded one matched.
            ClickableWidget wgt = (def.hasTexture() && def.textureSizeValid) ? new TexturedButtonWidget(def, x, y, w, h) : new MenuButtonWidget(def, x, y, w, h);
            addNavChild(wgt);
        }

        // Same loading, sizing and validation as buttons, with focused then normal as the
        // reference and 200 by 20 as the last fallback.
        for (InputDef def : page.inputs) {
            if (def.hasTexture()) {
                if (def.texNormalId == null) def.texNormalId = loadTexture(def.texNormal, "menu_in_" + menuId + "_" + pageIndex + "_" + def.id + "_n", tex -> def.texNormalObj = tex, id -> def.texNormalId = id);
                if (def.texFocusedId == null) def.texFocusedId = loadTexture(def.texFocused, "menu_in_" + menuId + "_" + pageIndex + "_" + def.id + "_f", tex -> def.texFocusedObj = tex, id -> def.texFocusedId = id);
            }
            def.textureSizeValid = true;
            int baseW = def.w.resolve(layoutW);
            int baseH = def.h.resolve(layoutH);
            int expectedW = baseW;
            int expectedH = baseH;
            boolean warn = def.textureSizeWarned;
            NativeImageBackedTexture reference = def.hasTexture()
                ? firstTexture(def.texFocusedObj, def.texNormalObj)
                : null;
            if (reference != null && reference.getImage() != null) {
                int texW = reference.getImage().getWidth();
                int texH = reference.getImage().getHeight();
                if (!def.w.isExplicit()) {
                    expectedW = texW;
                }
                if (!def.h.isExplicit()) {
                    expectedH = texH;
                }
            }
            if (def.hasTexture()) {
                if (!validateTextureDimensions("input \"" + def.id + "\" normal texture", def.texNormalObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
                if (def.textureSizeValid && !validateTextureDimensions("input \"" + def.id + "\" focused texture", def.texFocusedObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
            }
            def.textureSizeWarned = warn && !def.textureSizeValid;

            int rawW = def.hasTexture() ? expectedW : baseW;
            int rawH = def.hasTexture() ? expectedH : baseH;
            if (def.hasTexture() && reference != null && reference.getImage() != null) {
                if (rawW <= 0) {
                    rawW = reference.getImage().getWidth();
                }
                if (rawH <= 0) {
                    rawH = reference.getImage().getHeight();
                }
            }
            if (rawW <= 0) {
                rawW = baseW > 0 ? baseW : 200;
            }
            if (rawH <= 0) {
                rawH = baseH > 0 ? baseH : 20;
            }
            int w = Math.max(1, Math.round(rawW * scaleX));
            int h = Math.max(1, Math.round(rawH * scaleY));
            int x = resolveX(def.x, w, def.anchor, layoutW, scaleX, offsetX);
            int y = resolveY(def.y, h, def.anchor, layoutH, scaleY, offsetY);
            // Both kinds keep their text in def.value, so rebuilding keeps what was typed.
            TrackedTextFieldWidget tf = (def.hasTexture() && def.textureSizeValid) ? new TexturedTextFieldWidget(this.textRenderer, x, y, w, h, def) : new TrackedTextFieldWidget(this.textRenderer, x, y, w, h, def);
            addNavChild(tf);
            // Keyed by the def id; a repeated id keeps only the later widget in the map, though
            // both stay on screen.
            inputWidgets.put(def.id, tf);
        }

        // Same sizing applies to the box only; the widget adds 4 pixels and the scaled label to
        // the right and is at least 20 times the text scale tall. Example: a 20x20 box at layout
        // scale 0.5 is 10x10, and a 60-pixel label at scale 1 makes the widget 74 wide and 20
        // tall.
        for (ToggleDef def : page.toggles) {
            if (def.hasTexture()) {
                if (def.texOnId == null) def.texOnId = loadTexture(def.texOn, "menu_tog_" + menuId + "_" + pageIndex + "_" + def.id + "_on", tex -> def.texOnObj = tex, id -> def.texOnId = id);
                if (def.texOffId == null) def.texOffId = loadTexture(def.texOff, "menu_tog_" + menuId + "_" + pageIndex + "_" + def.id + "_off", tex -> def.texOffObj = tex, id -> def.texOffId = id);
            }
            def.textureSizeValid = true;
            int baseW = def.w.resolve(layoutW);
            int baseH = def.h.resolve(layoutH);
            int expectedW = baseW;
            int expectedH = baseH;
            boolean warn = def.textureSizeWarned;
            NativeImageBackedTexture reference = def.hasTexture()
                ? firstTexture(def.texOnObj, def.texOffObj)
                : null;
            if (reference != null && reference.getImage() != null) {
                int texW = reference.getImage().getWidth();
                int texH = reference.getImage().getHeight();
                if (!def.w.isExplicit()) {
                    expectedW = texW;
                }
                if (!def.h.isExplicit()) {
                    expectedH = texH;
                }
            }
            if (def.hasTexture()) {
                if (!validateTextureDimensions("toggle \"" + def.id + "\" checked texture", def.texOnObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
                if (def.textureSizeValid && !validateTextureDimensions("toggle \"" + def.id + "\" unchecked texture", def.texOffObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
            }
            def.textureSizeWarned = warn && !def.textureSizeValid;

            int boxW = def.hasTexture() ? expectedW : baseW;
            int boxH = def.hasTexture() ? expectedH : baseH;
            if (def.hasTexture() && reference != null && reference.getImage() != null) {
                if (boxW <= 0) {
                    boxW = reference.getImage().getWidth();
                }
                if (boxH <= 0) {
                    boxH = reference.getImage().getHeight();
                }
            }
            if (boxW <= 0) {
                boxW = baseW > 0 ? baseW : 20;
            }
            if (boxH <= 0) {
                boxH = baseH > 0 ? baseH : 20;
            }
            int boxWScaled = Math.max(1, Math.round(boxW * scaleX));
            int boxHScaled = Math.max(1, Math.round(boxH * scaleY));
            // The label width uses the text scale, not the layout scale.
            int widgetW = boxWScaled + 4 + Math.round(this.textRenderer.getWidth(def.text) * def.computedTextScale);
            int widgetH = Math.max(boxHScaled, Math.max(1, Math.round(20f * def.computedTextScale)));

            // Placed by the full widget size, so right and center anchors include the label.
            int x = resolveX(def.x, widgetW, def.anchor, layoutW, scaleX, offsetX);
            int y = resolveY(def.y, widgetH, def.anchor, layoutH, scaleY, offsetY);
            ToggleWidget cb = new ToggleWidget(def, x, y, widgetW, widgetH, boxWScaled, boxHScaled);
            addNavChild(cb);
            toggleWidgets.put(def.id, cb);
        }

        // Loads the dropdown's textures and every option's. The reference size comes from the
        // first decoded default texture, else from the first option that has one; all default and
        // per-option textures must then match it.
        for (SelectDef def : page.selects) {
            if (def.hasTexture()) {
                if (def.texButtonId == null) def.texButtonId = loadTexture(def.texButton, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_btn", tex -> def.texButtonObj = tex, id -> def.texButtonId = id);
                if (def.texButtonHoverId == null) def.texButtonHoverId = loadTexture(def.texButtonHover, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_btnh", tex -> def.texButtonHoverObj = tex, id -> def.texButtonHoverId = id);
                if (def.texOptionId == null) def.texOptionId = loadTexture(def.texOption, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_opt", tex -> def.texOptionObj = tex, id -> def.texOptionId = id);
                if (def.texOptionHoverId == null) def.texOptionHoverId = loadTexture(def.texOptionHover, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_opth", tex -> def.texOptionHoverObj = tex, id -> def.texOptionHoverId = id);
                for (var e : def.optionTextures.entrySet()) {
                    String val = e.getKey();
                    OptionTex ot = e.getValue();
                    if (ot.buttonId == null) ot.buttonId = loadTexture(ot.button, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_" + val + "_btn", tex -> ot.buttonObj = tex, id -> ot.buttonId = id);
                    if (ot.buttonHoverId == null) ot.buttonHoverId = loadTexture(ot.buttonHover, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_" + val + "_btnh", tex -> ot.buttonHoverObj = tex, id -> ot.buttonHoverId = id);
                    if (ot.optionId == null) ot.optionId = loadTexture(ot.option, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_" + val + "_opt", tex -> ot.optionObj = tex, id -> ot.optionId = id);
                    if (ot.optionHoverId == null) ot.optionHoverId = loadTexture(ot.optionHover, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_" + val + "_opth", tex -> ot.optionHoverObj = tex, id -> ot.optionHoverId = id);
                }
            }
            def.textureSizeValid = true;
            int baseW = def.w.resolve(layoutW);
            int baseH = def.h.resolve(layoutH);
            int expectedW = baseW;
            int expectedH = baseH;
            boolean warn = def.textureSizeWarned;
            NativeImageBackedTexture reference = def.hasTexture()
                ? firstTexture(def.texButtonObj, def.texButtonHoverObj, def.texOptionObj, def.texOptionHoverObj)
                : null;
            if (reference == null && def.hasTexture()) {
                for (OptionTex ot : def.optionTextures.values()) {
                    reference = firstTexture(ot.buttonObj, ot.buttonHoverObj, ot.optionObj, ot.optionHoverObj);
                    if (reference != null && reference.getImage() != null) {
                        break;
                    }
                }
            }
            if (reference != null && reference.getImage() != null) {
                int texW = reference.getImage().getWidth();
                int texH = reference.getImage().getHeight();
                if (!def.w.isExplicit()) {
                    expectedW = texW;
                }
                if (!def.h.isExplicit()) {
                    expectedH = texH;
                }
            }
            if (def.hasTexture()) {
                if (!validateTextureDimensions("dropdown \"" + def.id + "\" button texture", def.texButtonObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
                if (def.textureSizeValid && !validateTextureDimensions("dropdown \"" + def.id + "\" button hover texture", def.texButtonHoverObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
                if (def.textureSizeValid && !validateTextureDimensions("dropdown \"" + def.id + "\" option texture", def.texOptionObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
                if (def.textureSizeValid && !validateTextureDimensions("dropdown \"" + def.id + "\" option hover texture", def.texOptionHoverObj, expectedW, expectedH, warn)) {
                    def.textureSizeValid = false;
                    warn = true;
                }
                // Options are checked in order and the loop stops at the first mismatch, which
                // marks that option and the whole dropdown; options after it keep their earlier
                // flags.
                if (def.textureSizeValid) {
                    for (Map.Entry<String, OptionTex> entry : def.optionTextures.entrySet()) {
                        String val = entry.getKey();
                        OptionTex ot = entry.getValue();
                        boolean optionValid = true;
                        // Each option passes its own warned flag, so each option logs at most once
                        // until it matches again.
                        if (!validateTextureDimensions("dropdown \"" + def.id + "\" option \"" + val + "\" button texture", ot.buttonObj, expectedW, expectedH, ot.textureSizeWarned)) {
                            optionValid = false;
                        }
                        if (optionValid && !validateTextureDimensions("dropdown \"" + def.id + "\" option \"" + val + "\" button hover texture", ot.buttonHoverObj, expectedW, expectedH, ot.textureSizeWarned)) {
                            optionValid = false;
                        }
                        if (optionValid && !validateTextureDimensions("dropdown \"" + def.id + "\" option \"" + val + "\" texture", ot.optionObj, expectedW, expectedH, ot.textureSizeWarned)) {
                            optionValid = false;
                        }
                        if (optionValid && !validateTextureDimensions("dropdown \"" + def.id + "\" option \"" + val + "\" hover texture", ot.optionHoverObj, expectedW, expectedH, ot.textureSizeWarned)) {
                            optionValid = false;
                        }
                        ot.textureSizeValid = optionValid;
                        if (!optionValid) {
                            ot.textureSizeWarned = true;
                            def.textureSizeValid = false;
                            warn = true;
                            break;
                        } else {
                            ot.textureSizeWarned = false;
                        }
                    }
                }
            }
            def.textureSizeWarned = warn && !def.textureSizeValid;

            int rawW = def.hasTexture() ? expectedW : baseW;
            int rawH = def.hasTexture() ? expectedH : baseH;
            if (def.hasTexture() && reference != null && reference.getImage() != null) {
                if (rawW <= 0) {
                    rawW = reference.getImage().getWidth();
                }
                if (rawH <= 0) {
                    rawH = reference.getImage().getHeight();
                }
            }
            if (rawW <= 0) {
                rawW = baseW > 0 ? baseW : 100;
            }
            if (rawH <= 0) {
                rawH = baseH > 0 ? baseH : 20;
            }
            int w = Math.max(1, Math.round(rawW * scaleX));
            int h = Math.max(1, Math.round(rawH * scaleY));
            int x = resolveX(def.x, w, def.anchor, layoutW, scaleX, offsetX);
            int y = resolveY(def.y, h, def.anchor, layoutH, scaleY, offsetY);
            MenuDropdownWidget dw = new MenuDropdownWidget(def, x, y, w, h);
            addNavChild(dw);
            selectWidgets.put(def.id, dw);
        }

        // Labels without explicit size take their box from the scaled text width and font height;
        // an explicit size only sets the box the text is centered and clipped in.
        int fontHeight = this.textRenderer.fontHeight;
        for (TextDef td : page.texts) {
            int baseW = td.w.resolve(layoutW);
            int baseH = td.h.resolve(layoutH);
            if (td.w.isExplicit()) {
                td.wRes = Math.max(1, Math.round(baseW * scaleX));
            } else {
                td.wRes = Math.max(1, Math.round(this.textRenderer.getWidth(td.text) * td.renderScale));
            }
            if (td.h.isExplicit()) {
                td.hRes = Math.max(1, Math.round(baseH * scaleY));
            } else {
                td.hRes = Math.max(1, Math.round(fontHeight * td.renderScale));
            }
            td.xRes = resolveX(td.x, td.wRes, td.anchor, layoutW, scaleX, offsetX);
            td.yRes = resolveY(td.y, td.hRes, td.anchor, layoutH, scaleY, offsetY);
        }

        // Navigation buttons appear only with more than one page: previous on all but the first,
        // next on all but the last. Each pushes the current index so going back returns here.
        if (pages.size() > 1) {
            if (pageIndex > 0 && page.previousNav != null && page.previousNav.enabled) {
                page.previousNav.computedTextScale = Math.max(0.01f, page.previousNav.textScale * fontScale);
                NavigationButtonWidget prev = buildNavigationButton(page.previousNav, () -> {
                    pageHistory.push(pageIndex);
                    pageIndex--;
                    clearAndInit();
                });
                if (prev != null) {
                    addNavChild(prev);
                }
            }
            if (pageIndex < pages.size() - 1 && page.nextNav != null && page.nextNav.enabled) {
                page.nextNav.computedTextScale = Math.max(0.01f, page.nextNav.textScale * fontScale);
                NavigationButtonWidget next = buildNavigationButton(page.nextNav, () -> {
                    pageHistory.push(pageIndex);
                    pageIndex++;
                    clearAndInit();
                });
                if (next != null) {
                    addNavChild(next);
                }
            }
        }

        // Focus goes to the entry at navIndex, which this init reset to 0.
        if (!navigables.isEmpty()) {
            this.setFocused(navigables.get(navIndex));
        }

        // Recorded last, so needsLayoutRefresh stays true until a full pass completes.
        appliedMetrics = metrics;
        appliedWidth = renderWidth;
        appliedHeight = renderHeight;
    }

    /**
     * Adds a widget both to the screen and to the arrow-key focus list.
     */
    private <T extends ClickableWidget> T addNavChild(T widget) {
        navigables.add(widget);
        return addDrawableChild(widget);
    }

    /**
     * Scroll offsets and limits in pixels; computeLayout sets all four to 0, mouseScrolled clamps
     * the offsets into [0, limit], and render draws bars only for a positive limit.
     */
    private float scrollX = 0;
    private float scrollY = 0;
    private float maxScrollX = 0;
    private float maxScrollY = 0;
    private static final float SCROLL_SPEED = 20;

    /**
     * Sizes the button from its label at the computed scale plus padding on both sides, at least
     * 16 pixels each way, places it against the viewport edges and clamps it inside. Example: a
     * 40-pixel label at scale 1 with padding 8 and a 9-pixel font gives 56 by 25; bottom-left with
     * offsets 16 and 20 in a 1080-high viewport puts it at (16, 1035).
     */
    private NavigationButtonWidget buildNavigationButton(NavButtonDef def, Runnable onPress) {
        if (def == null || !def.enabled) {
            return null;
        }
        float scale = Math.max(0.01f, def.computedTextScale);
        TextRenderer tr = MinecraftClient.getInstance().textRenderer;
        int padding = computeNavPadding(def, scale);
        int textWidth = Math.max(1, Math.round(tr.getWidth(def.label) * scale));
        int textHeight = Math.max(1, Math.round(tr.fontHeight * scale));

        // A fixed size is a minimum: the button still grows to fit its label and padding.
        int width = def.autoWidth ? textWidth + padding * 2 : Math.max(def.baseWidth, textWidth + padding * 2);
        int height = def.autoHeight ? textHeight + padding * 2 : Math.max(def.baseHeight, textHeight + padding * 2);

        width = Math.max(16, width);
        height = Math.max(16, height);

        int x = resolveViewportX(def, width);
        int y = resolveViewportY(def, height);

        // Clamping keeps the button inside the viewport whatever the offsets; when wider than the
        // viewport it sits at 0.
        x = MathHelper.clamp(x, 0, Math.max(0, renderWidth - width));
        y = MathHelper.clamp(y, 0, Math.max(0, renderHeight - height));

        return new NavigationButtonWidget(def, x, y, width, height, padding, onPress);
    }

    /**
     * Positive padding scales with the text, at least 1 pixel: 8 at scale 0.5 is 4. Zero gives 4
     * times the scale, at least 2.
     */
    private int computeNavPadding(NavButtonDef def, float scale) {
        int base = def.padding;
        if (base <= 0) {
            return Math.max(2, Math.round(4f * scale));
        }
        return Math.max(1, Math.round(base * scale));
    }

    /**
     * Viewport-relative, unlike resolveX: the canvas scale and offset are not applied.
     */
    private int resolveViewportX(NavButtonDef def, int width) {
        return switch (def.anchor) {
            case TOP_CENTER, MIDDLE_CENTER, BOTTOM_CENTER -> (renderWidth - width) / 2 + def.offsetX;
            case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> renderWidth - width - def.offsetX;
            default -> def.offsetX;
        };
    }

    private int resolveViewportY(NavButtonDef def, int height) {
        return switch (def.anchor) {
            case MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT -> (renderHeight - height) / 2 + def.offsetY;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> renderHeight - height - def.offsetY;
            default -> def.offsetY;
        };
    }

    /**
     * Sends an action with a snapshot of every current input, toggle and dropdown value keyed by
     * id, plus the page index. An id shared between element kinds keeps the value added last, so
     * dropdowns win over toggles and toggles over inputs.
     */
    private void handleClick(String actionId, ClickType type) {
        JsonObject state = new JsonObject();
        inputWidgets.forEach((k, v) -> state.addProperty(k, v.getText()));
        toggleWidgets.forEach((k, v) -> state.addProperty(k, v.isChecked()));
        selectWidgets.forEach((k, v) -> state.addProperty(k, v.getValue()));
        ClientMenuManager.sendMenuClick(menuId, pageIndex, actionId, type, state);
    }

    /**
     * Same snapshot, sent as a change of fieldId.
     */
    private void handleFieldChange(String fieldId) {
        JsonObject state = new JsonObject();
        inputWidgets.forEach((k, v) -> state.addProperty(k, v.getText()));
        toggleWidgets.forEach((k, v) -> state.addProperty(k, v.isChecked()));
        selectWidgets.forEach((k, v) -> state.addProperty(k, v.getValue()));
        ClientMenuManager.sendMenuChange(menuId, pageIndex, fieldId, state);
    }

    /**
     * Key order: a focused text field gets every key; otherwise Escape, arrows and Enter act on
     * the screen; with block_controls everything else is swallowed, without it the rest goes to
     * the Screen defaults.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (getFocused() instanceof TrackedTextFieldWidget tf) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                tf.fireIfDirty();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Escape leaves the page or menu first and closes only when there is nowhere to go
                // back to.
                if (!goBack()) close();
                return true;
            }
            if (tf.keyPressed(keyCode, scanCode, modifiers)) return true;
            // Always capture keys while text field is focused
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (!goBack()) close();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_RIGHT) {
            if (!navigables.isEmpty()) {
                // Wraps both ways: with 5 widgets, down from 4 goes to 0 and up from 0 goes to (0
                // - 1 + 5) % 5 = 4. Mouse focus does not move navIndex.
                navIndex = (navIndex + 1) % navigables.size();
                this.setFocused(navigables.get(navIndex));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_LEFT) {
            if (!navigables.isEmpty()) {
                navIndex = (navIndex - 1 + navigables.size()) % navigables.size();
                this.setFocused(navigables.get(navIndex));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Covers menu buttons and the back button; an inactive one consumes Enter without
            // acting.
            if (getFocused() instanceof ButtonWidget bw) {
                if (bw.active) bw.onPress();
                return true;
            }
            if (getFocused() instanceof ToggleWidget cb) {
                cb.onClick(0, 0);
                // The toggle's id is found by comparing widgets in toggleWidgets.
                toggleWidgets.forEach((id, w) -> { if (w == cb) handleFieldChange(id); });
                return true;
            }
            if (getFocused() instanceof MenuDropdownWidget dw) {
                // Enter only opens or closes the list.
                dw.onClick(0, 0);
                return true;
            }
        }
        if (blockControls) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                if (!goBack()) close();
                return true;
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go to the focused text field and stop there; with block_controls any others
     * are swallowed too.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (getFocused() instanceof TrackedTextFieldWidget tf) {
            if (tf.charTyped(chr, modifiers)) return true;
            return true;
        }
        if (blockControls) {
            return true;
        }
        return super.charTyped(chr, modifiers);
    }

    /**
     * Mouse input arrives in GUI-scaled units and is converted to viewport pixels, the space where
     * every widget is placed.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double px = toPixelX(mouseX);
        double py = toPixelY(mouseY);
        // An open dropdown list lies over the widgets below it, so it takes the click first.
        for (MenuDropdownWidget dropdown : selectWidgets.values()) {
            // Only open dropdowns are asked first; a miss closes the list and the click continues
            // to normal dispatch.
            if (dropdown.open && dropdown.mouseClicked(px, py, button)) {
                setFocused(dropdown);
                return true;
            }
        }
        // After normal dispatch each toggle under the pointer reports a change; its state was
        // already flipped by its own click.
        boolean result = super.mouseClicked(px, py, button);
        if (result) {
            toggleWidgets.forEach((id, widget) -> {
                if (widget.isMouseOver(px, py)) {
                    handleFieldChange(id);
                }
            });
        }
        return result;
    }

    /**
     * Once a layout exists, wheel input only moves the scroll offsets by 20 per unit and is
     * consumed; shift with a vertical wheel scrolls horizontally.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (appliedMetrics != null) {
            if (verticalAmount != 0) {
                scrollY -= verticalAmount * SCROLL_SPEED;
                scrollY = MathHelper.clamp(scrollY, 0, maxScrollY);
            }
            if (horizontalAmount != 0 || (verticalAmount != 0 && hasShiftDown())) {
                float amount = horizontalAmount != 0 ? (float) horizontalAmount : (float) verticalAmount;
                scrollX -= amount * SCROLL_SPEED;
                scrollX = MathHelper.clamp(scrollX, 0, maxScrollX);
            }
            return true;
        }
        // Before any layout, the wheel goes to the widgets in pixel coordinates.
        double px = toPixelX(mouseX);
        double py = toPixelY(mouseY);
        return super.mouseScrolled(px, py, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(toPixelX(mouseX), toPixelY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag deltas are scaled by the same GUI-to-pixel ratio as positions.
        return super.mouseDragged(toPixelX(mouseX), toPixelY(mouseY), button, toPixelDeltaX(deltaX), toPixelDeltaY(deltaY));
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(toPixelX(mouseX), toPixelY(mouseY));
    }

    /**
     * Closing ends the whole trail: both page and menu history are emptied.
     */
    @Override
    public void close() {
        super.close();
        HISTORY.clear();
        pageHistory.clear();
    }

    /**
     * Runs whenever this screen is replaced or closed: reports the close, releases the control
     * freeze and closes every texture object of every page, setting each to null.
     */
    @Override
    public void removed() {
        // Sent on every removal, including when another menu replaces this one.
        ClientMenuManager.sendMenuClose(menuId);
        if (blockControls) {
            SecurityClientMod.unfreeze();
        }
        for (Page p : pages) {
            if (p.bgTextureObj != null) { p.bgTextureObj.close(); p.bgTextureObj = null; }
            for (ButtonDef def : p.buttons) {
                if (def.texNormalObj != null) { def.texNormalObj.close(); def.texNormalObj = null; }
                if (def.texHoverObj != null) { def.texHoverObj.close(); def.texHoverObj = null; }
                if (def.texPressedObj != null) { def.texPressedObj.close(); def.texPressedObj = null; }
            }
            for (InputDef def : p.inputs) {
                if (def.texNormalObj != null) { def.texNormalObj.close(); def.texNormalObj = null; }
                if (def.texFocusedObj != null) { def.texFocusedObj.close(); def.texFocusedObj = null; }
            }
            for (ToggleDef def : p.toggles) {
                if (def.texOnObj != null) { def.texOnObj.close(); def.texOnObj = null; }
                if (def.texOffObj != null) { def.texOffObj.close(); def.texOffObj = null; }
            }
            for (SelectDef def : p.selects) {
                if (def.texButtonObj != null) { def.texButtonObj.close(); def.texButtonObj = null; }
                if (def.texButtonHoverObj != null) { def.texButtonHoverObj.close(); def.texButtonHoverObj = null; }
                if (def.texOptionObj != null) { def.texOptionObj.close(); def.texOptionObj = null; }
                if (def.texOptionHoverObj != null) { def.texOptionHoverObj.close(); def.texOptionHoverObj = null; }
                for (OptionTex ot : def.optionTextures.values()) {
                    if (ot.buttonObj != null) { ot.buttonObj.close(); ot.buttonObj = null; }
                    if (ot.buttonHoverObj != null) { ot.buttonHoverObj.close(); ot.buttonHoverObj = null; }
                    if (ot.optionObj != null) { ot.optionObj.close(); ot.optionObj = null; }
                    if (ot.optionHoverObj != null) { ot.optionHoverObj.close(); ot.optionHoverObj = null; }
                }
            }
            for (ImageDef def : p.images) {
                if (def.texObj != null) { def.texObj.close(); def.texObj = null; }
            }
        }
    }

    /**
     * Pauses the game while shown, in the cases where Minecraft allows pausing, such as single
     * player.
     */
    @Override
    public boolean shouldPause() {
        return true;
    }

    /**
     * Also performs deferred layout: on the first call of a frame, a needed rebuild runs
     * clearAndInit and returns without drawing, so that frame shows no background.
     */
    @Override
    public void renderBackground(DrawContext context, int mouseX, int mouseY, float delta) {
        if (backgroundDrawn) {
            return;
        }
        backgroundDrawn = true;
        if (!rebuildingLayout && renderWidth > 0 && renderHeight > 0) {
            if (needsLayoutRefresh()) {
                rebuildingLayout = true;
                clearAndInit();
                rebuildingLayout = false;
                return;
            }
        }

        Page p = pages.get(pageIndex);
        // Before any complete init the layout is computed on the spot.
        LayoutMetrics metrics = appliedMetrics != null ? appliedMetrics : computeLayout(p);
        // The background is drawn only when decoded and of the expected size, stretched over the
        // scaled canvas; otherwise the whole viewport is filled.
        if (p.bgTextureId != null && p.bgTextureObj != null && p.bgTextureObj.getImage() != null && p.bgDimensionsValid) {
            RenderSystem.enableBlend();
            int texW = Math.max(1, p.bgTextureObj.getImage().getWidth());
            int texH = Math.max(1, p.bgTextureObj.getImage().getHeight());
            int drawW = metrics.scaledWidth();
            int drawH = metrics.scaledHeight();
            int drawX = metrics.offsetX();
            int drawY = metrics.offsetY();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            context.drawTexture(RenderLayer::getGuiTextured, p.bgTextureId, drawX, drawY, 0, 0, drawW, drawH, texW, texH, texW, texH, -1);
            RenderSystem.disableBlend();
            // Dimming over a texture uses a lighter 0x66 alpha than the full-viewport 0xAA fill.
            if (p.dimBackground) {
                context.fill(drawX, drawY, drawX + drawW, drawY + drawH, 0x66000000);
            }
        } else if (p.dimBackground) {
            context.fill(0, 0, renderWidth, renderHeight, 0xAA000000);
        } else {
            context.fill(0, 0, renderWidth, renderHeight, 0xC0101010);
        }

        // Images are drawn here, under the widgets, each clipped to its box with the whole texture
        // mapped onto it.
        for (ImageDef img : p.images) {
            if (img.texId != null && img.wRes > 0 && img.hRes > 0 && img.textureSizeValid) {
                RenderSystem.enableBlend();
                int clipX = img.xRes;
                int clipY = img.yRes;
                int clipW = Math.max(1, img.wRes);
                int clipH = Math.max(1, img.hRes);
                enablePixelScissor(context, clipX, clipY, clipX + clipW, clipY + clipH);
                int texW = clipW;
                int texH = clipH;
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                context.drawTexture(RenderLayer::getGuiTextured, img.texId, clipX, clipY, 0, 0, clipW, clipH, texW, texH, -1);
                context.disableScissor();
                RenderSystem.disableBlend();
            }
        }
    }

    /**
     * Per frame: open a renderer session, refresh the viewport, convert the mouse to pixels, then
     * draw background, breadcrumb, title, description, labels, widgets, tooltips and scroll bars
     * in that order; the session closes when the block ends.
     */
    @Override
    public void render(DrawContext context, int mouseX, int mouseY, float delta) {
        try (PixelPerfectUiRenderer.RenderSession session = uiRenderer.begin(context)) {
            updateViewport(session.viewport());
            // Reset so the first renderBackground of this frame draws.
            backgroundDrawn = false;

            int mouseXi = (int) Math.round(toPixelX(mouseX));
            int mouseYi = (int) Math.round(toPixelY(mouseY));

            this.renderBackground(context, mouseXi, mouseYi, delta);

            // Oldest first: the deque head is the newest entry, so the list is reversed before the
            // current title is added. With A then B pushed and C showing it reads A > B > C.
            if (!HISTORY.isEmpty()) {
                List<String> crumbs = HISTORY.stream()
                        .map(b -> b.title().getString())
                        .collect(Collectors.toList());
                Collections.reverse(crumbs);
                crumbs.add(title.getString());
                String joined = String.join(" > ", crumbs);
                context.drawText(this.textRenderer, joined, 40, 15, 0xFFFFFFFF, false);
            }

            // Title at y 30 and description at y 50, centered in the viewport at the unscaled font
            // size.
            if (this.title != null) {
                int tw = this.textRenderer.getWidth(this.title);
                context.drawText(this.textRenderer, this.title, (renderWidth - tw) / 2, 30, 0xFFFFFFFF, false);
            }
            if (this.description != null && !this.description.getString().isBlank()) {
                int dw = this.textRenderer.getWidth(this.description);
                context.drawText(this.textRenderer, this.description, (renderWidth - dw) / 2, 50, 0xFFFFFFFF, false);
            }

            Page p = pages.get(pageIndex);
            for (TextDef td : p.texts) {
                // Centers the scaled text in its box; for a box sized from the text the offsets
                // are about 0.
                int tw = Math.round(this.textRenderer.getWidth(td.text) * td.renderScale);
                int th = Math.round(8f * td.renderScale);
                int tx = td.xRes;
                int ty = td.yRes;
                if (td.wRes > 0) {
                    tx += (td.wRes - tw) / 2;
                }
                if (td.hRes > 0) {
                    ty += (td.hRes - th) / 2;
                }
                boolean clipped = td.wRes > 0 && td.hRes > 0;
                // The clip is set before scaling, since the scissor is transformed by the matrix.
                if (clipped) {
                    enablePixelScissor(context, td.xRes, td.yRes, td.xRes + td.wRes, td.yRes + td.hRes);
                }
                MatrixStack ms = context.getMatrices();
                ms.push();
                ms.scale(td.renderScale, td.renderScale, 1f);
                int drawX = Math.round(tx / td.renderScale);
                int drawY = Math.round(ty / td.renderScale);
                context.drawText(this.textRenderer, td.text, drawX, drawY, 0xFFFFFFFF, false);
                ms.pop();
                if (clipped) {
                    context.disableScissor();
                }
            }

            // Widgets receive the pixel mouse position so hover matches their pixel placement.
            super.render(context, mouseXi, mouseYi, delta);

            // Tooltips are drawn after all widgets so they sit on top.
            for (ClickableWidget w : navigables) {
                if (w instanceof MenuButtonWidget mb) {
                    if (mb.tooltip != null && !mb.tooltip.getString().isBlank() && w.isHovered()) {
                        context.drawTooltip(this.textRenderer, mb.tooltip, mouseXi, mouseYi);
                    }
                }
            }

            if (maxScrollY > 0 || maxScrollX > 0) {
                // Scroll bar color and size
                int indicatorColor = 0x80FFFFFF;
                int indicatorSize = 4;

                if (maxScrollY > 0) {
                    // Vertical scroll bar
                    float scrollRatio = scrollY / maxScrollY;
                    // Bar length is the viewport's share of viewport plus scroll range, at least
                    // 20. Example: height 1000 and limit 500 give 666; at scrollY 250 the bar
                    // starts at 0.5 * 334 = 167.
                    int barHeight = Math.max(20, (int)(renderHeight * (renderHeight / (renderHeight + maxScrollY))));
                    int barY = (int)(scrollRatio * (renderHeight - barHeight));
                    context.fill(renderWidth - indicatorSize, barY, renderWidth, barY + barHeight, indicatorColor);
                }

                if (maxScrollX > 0) {
                    // Horizontal scroll bar
                    float scrollRatio = scrollX / maxScrollX;
                    int barWidth = Math.max(20, (int)(renderWidth * (renderWidth / (renderWidth + maxScrollX))));
                    int barX = (int)(scrollRatio * (renderWidth - barWidth));
                    context.fill(barX, renderHeight - indicatorSize, barX + barWidth, renderHeight, indicatorColor);
                }
            }
        }
    }

    /**
     * Null gives an empty viewport of 1 by 1; otherwise both sizes are clamped to at least 1.
     */
    private void updateViewport(PixelPerfectUiRenderer.Viewport viewport) {
        if (viewport == null) {
            this.viewport = PixelPerfectUiRenderer.Viewport.EMPTY;
            this.renderWidth = 1;
            this.renderHeight = 1;
            return;
        }
        this.viewport = viewport;
        this.renderWidth = Math.max(1, viewport.pixelWidth());
        this.renderHeight = Math.max(1, viewport.pixelHeight());
    }

    /**
     * GUI-scaled to pixel conversion, delegated to the viewport.
     */
    private double toPixelX(double scaledX) {
        return viewport == null ? scaledX : viewport.toPixelX(scaledX);
    }

    private double toPixelY(double scaledY) {
        return viewport == null ? scaledY : viewport.toPixelY(scaledY);
    }

    /**
     * Pixel to GUI-scaled by the scaled-to-pixel width ratio; unchanged when either width is not
     * positive.
     */
    private double toScaledX(double pixelX) {
        if (viewport == null) {
            return pixelX;
        }
        double pixelWidth = viewport.pixelWidth();
        double scaledWidth = viewport.scaledWidth();
        if (pixelWidth <= 0.0 || scaledWidth <= 0.0) {
            return pixelX;
        }
        return pixelX * (scaledWidth / pixelWidth);
    }

    /**
     * Vertical counterpart of toScaledX.
     */
    private double toScaledY(double pixelY) {
        if (viewport == null) {
            return pixelY;
        }
        double pixelHeight = viewport.pixelHeight();
        double scaledHeight = viewport.scaledHeight();
        if (pixelHeight <= 0.0 || scaledHeight <= 0.0) {
            return pixelY;
        }
        return pixelY * (scaledHeight / pixelHeight);
    }

    /**
     * Scales a drag delta by pixels per scaled unit: 1920 pixels over 480 units turns a delta of 2
     * into 8.
     */
    private double toPixelDeltaX(double deltaX) {
        if (viewport == null) {
            return deltaX;
        }
        int scaledWidth = Math.max(1, viewport.scaledWidth());
        return deltaX * ((double) viewport.pixelWidth() / scaledWidth);
    }

    private double toPixelDeltaY(double deltaY) {
        if (viewport == null) {
            return deltaY;
        }
        int scaledHeight = Math.max(1, viewport.scaledHeight());
        return deltaY * ((double) viewport.pixelHeight() / scaledHeight);
    }

    /**
     * Converts a pixel box to GUI-scaled units for enableScissor, rounding outward so the clip
     * covers the whole box. Example: with a ratio of 0.25, pixels 101 to 203 become 25 to 51.
     */
    private void enablePixelScissor(DrawContext context, int left, int top, int right, int bottom) {
        if (viewport == null) {
            context.enableScissor(left, top, right, bottom);
            return;
        }
        int scaledLeft = (int) Math.floor(toScaledX(left));
        int scaledTop = (int) Math.floor(toScaledY(top));
        int scaledRight = (int) Math.ceil(toScaledX(right));
        int scaledBottom = (int) Math.ceil(toScaledY(bottom));
        context.enableScissor(scaledLeft, scaledTop, scaledRight, scaledBottom);
    }
}
