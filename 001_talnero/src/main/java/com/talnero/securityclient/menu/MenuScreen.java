/*
 * Builds and runs a menu screen described by JSON. The constructor parses pages of buttons, texts,
 * images, inputs, toggles and dropdowns into definition objects, and method_25426 turns the
 * current page's definitions into positioned widgets and loads their textures; the render
 * overrides then paint the background, images, title and texts under the widgets. Positions are
 * Dim values, in pixels or percentages, resolved against field_22789/field_22790 or, when a page
 * asks for it, against its background texture's size and then scaled. Clicks and value changes go
 * to ClientMenuManager through handleClick and handleFieldChange, each with a snapshot of every
 * input, toggle and dropdown on the page. Two stacks drive going back: pageHistory for pages
 * inside one instance, then the static HISTORY of menus, in that order.
 */
package com.talnero.securityclient.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.talnero.securityclient.SecurityClientMod;
import com.talnero.ssavs.menu.ClickType;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5455;
import net.minecraft.class_6382;
import net.minecraft.class_7225;

public final class MenuScreen extends class_437 {
    /**
     * Shared by parseText for every title, description, label, tooltip and placeholder this class
     * builds.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    // Navigation history for "go back" navigation between menus, including breadcrumbs
    private static final Deque<Breadcrumb> HISTORY = new ArrayDeque<>();
    /**
     * Set by goBack just before asking for the previous menu, so that a following open call does
     * not push the menu being left back onto HISTORY; open resets it to false on every call.
     */
    private static boolean POPPING = false;
    //region Breadcrumb record for navigation history
    private record Breadcrumb(String id, class_2561 title) {}

    //endregion

    //region Page definition
    private static class Page {
        /**
         * Key in pageIndexById; when the JSON gives no id it is "page" followed by the page's
         * array index, e.g. "page1".
         */
        final String id;
        final boolean dimBackground; // true when requested or when there is no background texture
        final String bgData; // texture identifier or cache key
        final boolean useBgSize; // whether to scale coordinates to background texture
        /**
         * Set by method_25426 through loadTexture; it stays null with no texture string or on a
         * failed load, and method_25420 then falls back to a plain fill or the base background.
         */
        class_2960 bgTextureId;     // identifier when registered or external
        /**
         * Only filled for textures decoded from cached bytes; an identifier string leaves it null,
         * so use_texture_size then has no size to read and layout stays in field_22789/field_22790
         * units.
         */
        class_1043 bgTextureObj;    // object so we can query dimensions

        /**
         * Each list keeps JSON order, which is also the order method_25426 adds the widgets and so
         * the arrow-key order within each kind.
         */
        final List<ButtonDef> buttons = new ArrayList<>();
        final List<TextDef> texts = new ArrayList<>();
        /**
         * Used by applyUpdate to find texts by id; when two texts share an id, the later one wins
         * here while both stay in texts.
         */
        final Map<String, TextDef> textById = new HashMap<>();
        final List<InputDef> inputs = new ArrayList<>();
        final List<ToggleDef> toggles = new ArrayList<>();
        final List<SelectDef> selects = new ArrayList<>();
        final List<ImageDef> images = new ArrayList<>();

        Page(String id, boolean dimBackground, String bgData, boolean useBgSize) {
            this.id = id;
            this.dimBackground = dimBackground;
            this.bgData = bgData;
            this.useBgSize = useBgSize;
        }
    }

    //endregion
    //region Anchor enum defines anchor positions for widgets
    private enum Anchor {
        /**
         * The row part of a name (TOP, MIDDLE, BOTTOM) only affects resolveY, and the column part
         * (LEFT, CENTER, RIGHT) only resolveX.
         */
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

        /**
         * Case-insensitive, so "bottom_center" gives BOTTOM_CENTER; an unknown name such as
         * "middle" gives TOP_LEFT instead of failing the whole definition.
         */
        static Anchor parse(String s) {
            try {
                return Anchor.valueOf(s.toUpperCase(Locale.ROOT));
            } catch (Exception ex) {
                return TOP_LEFT;
            }
        }
    }

    //endregion
    //region Dim class holds either an absolute or relative dimension
    // dimension can be numeric (absolute) or percentage (relative)
    private static class Dim {
        /**
         * Only read when rel is negative, which is how absolute() marks a pixel value.
         */
        final int abs;      // absolute value
        /**
         * relative() stores the fraction, so "25%" is held as 0.25 and abs stays 0.
         */
        final float rel;    // relative percentage [0..1] if >=0

        private Dim(int abs, float rel) {
            this.abs = abs;
            this.rel = rel;
        }

        static Dim absolute(int v) { return new Dim(v, -1f); }
        static Dim relative(float pct) { return new Dim(0, pct); }

        /**
         * A relative value is rounded against total, e.g. 0.25 of 320 gives 80; an absolute one
         * ignores total. A negative percentage such as "-10%" has rel below 0 and so resolves as
         * absolute 0.
         */
        int resolve(int total) {
            return rel >= 0 ? Math.round(total * rel) : abs;
        }
    }

    /**
     * A JSON number, or a string that getAsInt accepts, is read as pixels, and a string ending in
     * '%' as a fraction of the layout size. A missing key gives def in pixels, which is why
     * callers pass -1 where an unset size must be detectable later. A percentage whose number
     * fails to parse falls through to getAsInt on the whole string, which throws for text like
     * "abc%", and that exception leaves page parsing.
     */
    private static Dim parseDim(JsonObject obj, String key, int def) {
        if (!obj.has(key)) return Dim.absolute(def);
        JsonElement el = obj.get(key);
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String s = el.getAsString().trim();
            if (s.endsWith("%")) {
                try {
                    float pct = Float.parseFloat(s.substring(0, s.length() - 1)) / 100f;
                    return Dim.relative(pct);
                } catch (NumberFormatException ignored) { }
            }
        }
        return Dim.absolute(el.getAsInt());
    }

    /**
     * Turns a Dim offset into the left edge of a widget w wide. The offset is resolved against
     * totalW, multiplied by scaleX, then measured from the chosen edge of field_22789: left uses
     * it as is, center adds it to the centered position, right subtracts it from the right edge.
     * With field_22789 = 400, w = 100 and offset 10, left gives 10, center 160 and right 290.
     */
    private int resolveX(Dim x, int w, Anchor anchor, int totalW, float scaleX) {
        int base = x.resolve(totalW);
        if (scaleX != 1f) base = Math.round(base * scaleX);
        return switch (anchor) {
            case TOP_CENTER, MIDDLE_CENTER, BOTTOM_CENTER -> (field_22789 - w) / 2 + base;
            case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> field_22789 - w - base;
            default -> base; // left
        };
    }

    /**
     * Same as resolveX on the vertical axis with field_22790; for bottom anchors the offset counts
     * upward, so field_22790 = 240, h = 20 and offset 30 give 190.
     */
    private int resolveY(Dim y, int h, Anchor anchor, int totalH, float scaleY) {
        int base = y.resolve(totalH);
        if (scaleY != 1f) base = Math.round(base * scaleY);
        return switch (anchor) {
            case MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT -> (field_22790 - h) / 2 + base;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> field_22790 - h - base;
            default -> base; // top
        };
    }

    //endregion
    //region ButtonDef holds button configuration
    // button slot definitions
    private static class ButtonDef {
        /**
         * Sent as the action id with every click; defaults to the button's index in the page's
         * button array as a string.
         */
        final String id;
        final Dim x, y, w, h;
        final Anchor anchor;
        final class_2561 text;
        final class_2561 tooltip;
        final float textScale;
        /**
         * Page id switched to on a plain left click; null means every click is only reported
         * through handleClick.
         */
        final String openPage;
        // if true, clicking will send the normal menu click in addition to page switch
        final boolean hasActions;
        // texture identifiers or cache keys; if non-null we will attempt to load them
        final String texNormal, texHover, texPressed;
        // runtime texture handles, loaded lazily
        class_2960 texNormalId;
        class_2960 texHoverId;
        class_2960 texPressedId;
        class_1043 texNormalObj;
        class_1043 texHoverObj;
        class_1043 texPressedObj;

        ButtonDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor, class_2561 text,
                  class_2561 tooltip, float textScale, String openPage, boolean hasActions,
                  String texNormal, String texHover, String texPressed) {
            this.id = id;
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.anchor = anchor;
            this.text = text; this.tooltip = tooltip;
            this.textScale = textScale;
            this.openPage = openPage;
            this.hasActions = hasActions;
            this.texNormal = texNormal; this.texHover = texHover; this.texPressed = texPressed;
        }

        /**
         * Picks TexturedButtonWidget over MenuButtonWidget in method_25426; blank strings count as
         * absent, so a button whose only texture is "" is drawn as a plain button.
         */
        boolean hasTexture() {
            return (texNormal != null && !texNormal.isBlank()) ||
                    (texHover != null && !texHover.isBlank()) ||
                    (texPressed != null && !texPressed.isBlank());
        }
    }

    //endregion
    //region TextDef holds static text configuration
    // static text slot definitions
    private static class TextDef {
        final String id;
        final Dim x, y, w, h;
        final Anchor anchor;
        /**
         * Applied both to the measured text size and, through the matrix stack, to the drawing in
         * method_25394.
         */
        final float scale;
        // if the resolved size is <=0, no scissor is applied and text may overflow
        class_2561 text;
        /**
         * Pixel rectangle set in method_25426 and again by applyUpdate; method_25394 draws from
         * these and never from the Dims directly.
         */
        int xRes, yRes, wRes, hRes;

        TextDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor,
                float scale, class_2561 text) {
            this.id = id;
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.anchor = anchor;
            this.scale = scale;
            this.text = text;
        }
    }

    //endregion
    //region ImageDef holds static image configuration
    // static image slot definitions
    private static class ImageDef {
        final String id;
        final Dim x, y, w, h;
        final Anchor anchor;
        final String texture; // texture identifier or cache key
        /**
         * texObj is only set for textures decoded from cached bytes; then an unset width or height
         * takes the texture's own size in method_25426.
         */
        class_2960 texId;
        class_1043 texObj;
        /**
         * Set in method_25426; with no size given and no texture object the width and height stay
         * at the -1 default times the scale.
         */
        int xRes, yRes, wRes, hRes;
        int texWRes, texHRes; // natural texture size (scaled)
        ImageDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor,
                 String texture) {
            this.id = id;
            this.x = x; this.y = y; this.w = w; this.h = h; this.anchor = anchor;
            this.texture = texture;
        }
    }

    //endregion
    //region InputDef holds text input field configuration
    // input field definitions
    private static class InputDef {
        final String id;
        final Dim x, y, w, h;
        final Anchor anchor;
        /**
         * Passed to method_1880 by TrackedTextFieldWidget; 32 when the JSON has no max_length.
         */
        final int maxLen;
        final class_2561 placeholder;
        /**
         * Only read from a "textures" object; unlike buttons, inputs have no single "texture"
         * shorthand.
         */
        final String texNormal, texFocused;
        // The text typed so far; a rebuilt field starts with it.
        String value = "";
        class_2960 texNormalId;
        class_2960 texFocusedId;
        class_1043 texNormalObj;
        class_1043 texFocusedObj;
        InputDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor,
                 int maxLen, class_2561 placeholder, String texNormal, String texFocused) {
            this.id = id;
            this.x = x; this.y = y; this.w = w; this.h = h; this.anchor = anchor;
            this.maxLen = maxLen;
            this.placeholder = placeholder;
            this.texNormal = texNormal; this.texFocused = texFocused;
        }
        /**
         * method_25426 only loads input textures and builds a TexturedTextFieldWidget when this is
         * true; blank strings count as absent.
         */
        boolean hasTexture() {
            return (texNormal != null && !texNormal.isBlank()) ||
                    (texFocused != null && !texFocused.isBlank());
        }
    }

    //endregion
    //region ToggleDef holds checkbox configuration
    // checkbox definitions
    private static class ToggleDef {
        final String id;
        final Dim x, y, w, h;
        final Anchor anchor;
        final class_2561 text;
        boolean checked; // follows the widget, so a rebuilt one keeps the state
        final float textScale;
        final String texOn, texOff;
        class_2960 texOnId;
        class_2960 texOffId;
        class_1043 texOnObj;
        class_1043 texOffObj;
        ToggleDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor,
                  class_2561 text, boolean checked, float textScale, String texOn, String texOff) {
            this.id = id;
            this.x = x; this.y = y; this.w = w; this.h = h; this.anchor = anchor;
            this.text = text; this.checked = checked; this.textScale = textScale;
            this.texOn = texOn; this.texOff = texOff;
        }
        /**
         * Gates texture loading for toggles in method_25426; the widget type is the same either
         * way.
         */
        boolean hasTexture() {
            return (texOn != null && !texOn.isBlank()) || (texOff != null && !texOff.isBlank());
        }
    }

    //endregion
    //region SelectDef holds dropdown configuration
    // dropdown definitions
    private static class SelectDef {
        /**
         * Per-option overrides: MenuDropdownWidget uses an option's own id when set and the
         * SelectDef-wide id otherwise.
         */
        static class OptionTex {
            final String button, buttonHover, option, optionHover;
            class_2960 buttonId, buttonHoverId, optionId, optionHoverId;
            class_1043 buttonObj, buttonHoverObj, optionObj, optionHoverObj;
            OptionTex(String button, String buttonHover, String option, String optionHover) {
                this.button = button; this.buttonHover = buttonHover;
                this.option = option; this.optionHover = optionHover;
            }
            boolean hasTexture() {
                return (button != null && !button.isBlank()) ||
                       (buttonHover != null && !buttonHover.isBlank()) ||
                       (option != null && !option.isBlank()) ||
                       (optionHover != null && !optionHover.isBlank());
            }
        }

        final String id;
        final Dim x, y, w, h;
        final Anchor anchor;
        int index; // follows each pick, so a rebuilt widget keeps it
        /**
         * Option values in JSON order; duplicate values stay in this list, while labels and
         * optionTextures, keyed by value, keep the last entry's data for them.
         */
        final List<String> values;
        final Map<String, class_2561> labels;
        final Map<String, OptionTex> optionTextures;
        final float textScale;
        final String texButton, texButtonHover, texOption, texOptionHover;
        class_2960 texButtonId;
        class_2960 texButtonHoverId;
        class_2960 texOptionId;
        class_2960 texOptionHoverId;
        class_1043 texButtonObj;
        class_1043 texButtonHoverObj;
        class_1043 texOptionObj;
        class_1043 texOptionHoverObj;
        SelectDef(String id, Dim x, Dim y, Dim w, Dim h, Anchor anchor,
                  List<String> values, Map<String, class_2561> labels, Map<String, OptionTex> optionTextures,
                  int index, float textScale,
                  String texButton, String texButtonHover, String texOption, String texOptionHover) {
            this.id = id;
            this.x = x; this.y = y; this.w = w; this.h = h; this.anchor = anchor;
            this.values = values;
            this.labels = labels;
            this.optionTextures = optionTextures;
            this.index = index;
            this.textScale = textScale;
            this.texButton = texButton; this.texButtonHover = texButtonHover;
            this.texOption = texOption; this.texOptionHover = texOptionHover;
        }
        /**
         * Also true when any single option has its own texture, so per-option textures are loaded
         * even when the dropdown-wide ones are absent.
         */
        boolean hasTexture() {
            return (texButton != null && !texButton.isBlank()) || (texButtonHover != null && !texButtonHover.isBlank()) ||
                   (texOption != null && !texOption.isBlank()) || (texOptionHover != null && !texOptionHover.isBlank()) ||
                   optionTextures.values().stream().anyMatch(OptionTex::hasTexture);
        }
    }

    //endregion
    //region MenuScreen class and page/widget management
    private final String menuId;
    /**
     * Drawn centered under the title by method_25394, and only when its plain string is not blank.
     */
    private final class_2561 description;

    /**
     * A page's position in this list is the pageIndex sent with every click and change.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * Filled while parsePage runs, so openPage can turn an open_page id into an index.
     */
    private final Map<String, Integer> pageIndexById = new HashMap<>();
    /**
     * Indexes of pages left within this instance, most recent on top; popPage consumes it before
     * goBack turns to HISTORY.
     */
    private final Deque<Integer> pageHistory = new ArrayDeque<>();
    /**
     * Read by method_25426 to choose the page to build and by the render methods to choose what to
     * draw.
     */
    private int pageIndex = 0;

    // widgets are owned by the currently visible page
    private final Map<String, class_342> inputWidgets = new HashMap<>();
    /**
     * These three maps are cleared and refilled by method_25426, so handleClick and
     * handleFieldChange only report widgets of the visible page, keyed by their definition ids.
     */
    private final Map<String, ToggleWidget> toggleWidgets = new HashMap<>();
    private final Map<String, MenuDropdownWidget> selectWidgets = new HashMap<>();
    // all navigable widgets, in tab order
    private final List<class_339> navigables = new ArrayList<>();
    /**
     * Position in navigables, changed only by the arrow keys in method_25404 and reset to 0 by
     * method_25426.
     */
    private int navIndex = 0;
    /**
     * Set by the first background draw of a frame, so the second call from the base render, made
     * after the texts are drawn, does not paint over them.
     */
    private boolean backgroundDrawn = false;

    // whether controls should be blocked, set by menu definition
    private final boolean blockControls;

    /**
     * Create MenuScreen from a JSON definition string
     */
    public MenuScreen(String jsonDef) {
        // Parse errors are not caught here, so a string that is not a JSON object makes the
        // constructor throw.
        this(JsonParser.parseString(jsonDef).getAsJsonObject());
    }


    /** Open a menu from raw JSON and remember previous menu for back navigation. */
    public static void open(String json) {
        // convert string JSON into JsonObject then delegate
        open(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Open a menu from a JsonObject and remember previous menu for back navigation. */
    public static void open(JsonObject root) {
        // The current screen decides how HISTORY changes: a MenuScreen being replaced is pushed
        // unless POPPING is set, while opening from any other screen starts a fresh trail.
        // Example: A opened from the game clears HISTORY, B then pushes A, goBack pops A, and the
        // reopened A finds POPPING set and pushes nothing, leaving HISTORY empty.
        class_310 mc = class_310.method_1551();
        // only push the current menu if we're not in the middle of popping a previous one
        if (!POPPING && mc.field_1755 instanceof MenuScreen ms) {
            HISTORY.push(new Breadcrumb(ms.menuId, ms.field_22785));
        } else if (!(mc.field_1755 instanceof MenuScreen)) {
            // clear history when opening root menus from non-menu screens
            HISTORY.clear();
        }
        POPPING = false;
        // A new instance is built each time, so the page position and widget values of the
        // replaced menu stay with the old instance.
        mc.method_1507(new MenuScreen(root));
    }

    /** Attempt to go to previous internal page first, then previous menu. Returns true if navigation occurred. */
    public static boolean goBack() {
        // Page steps take effect at once through popPage. A menu step only asks ClientMenuManager
        // for the previous id, with POPPING set so a following open call does not push again.
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof MenuScreen ms) {
            if (ms.popPage()) return true;          // still inside the menu
        }
        if (!HISTORY.isEmpty()) {
            POPPING = true;                         // prevent re-push
            Breadcrumb prev = HISTORY.pop();
            // The popped breadcrumb is dropped, so HISTORY shrinks by one for each menu step back.
            ClientMenuManager.requestMenu(prev.id());
            return true;
        }
        return false;
    }

    /** Builds the screen from a parsed menu definition. */
    private MenuScreen(JsonObject root) {
        // A missing title, id or description becomes empty; the title goes to the base constructor
        // and is read back as field_22785 for the breadcrumbs and the title line.
        super(parseText(root.has("title") ? root.get("title").getAsString() : ""));
        this.menuId = root.has("id") ? root.get("id").getAsString() : "";
        this.description = parseText(root.has("description") ? root.get("description").getAsString() : "");
        // whether to freeze player input/movement while this menu is shown
        // default is false; menu definitions can set "block_controls": true
        this.blockControls = root.has("block_controls") && root.get("block_controls").getAsBoolean();

        // Only a non-empty "pages" array is used; otherwise the root object itself is parsed as
        // page 0, so a single-page menu can put its buttons and texts at the top level.
        JsonArray pagesArr = root.has("pages") && root.get("pages").isJsonArray() ? root.getAsJsonArray("pages") : null;
        if (pagesArr != null && pagesArr.size() > 0) {
            for (int i = 0; i < pagesArr.size(); i++) {
                JsonObject p = pagesArr.get(i).getAsJsonObject();
                // Each page's index is its array position, which parsePage also records in
                // pageIndexById under the page id.
                pages.add(parsePage(p, i));
            }
        } else {
            // fall back to treating the root as a single page
            pages.add(parsePage(root, 0));
        }
    }

    /**
     * Reads one page object into a Page with a default for every missing field. Each kind of
     * element defaults its id to its index within its own array, so a button and a text can both
     * end up with id "0".
     */
    private Page parsePage(JsonObject obj, int index) {
        // background
        JsonObject bg = obj.has("background") && obj.get("background").isJsonObject() ? obj.getAsJsonObject("background") : null;
        String bgData = null;
        boolean dim = false;
        boolean useSize = false;
        if (bg != null) {
            if (bg.has("texture")) bgData = bg.get("texture").getAsString();
            if (bg.has("dim")) dim = bg.get("dim").getAsBoolean();
            if (bg.has("use_texture_size")) useSize = bg.get("use_texture_size").getAsBoolean();
        }
        String pid = obj.has("id") ? obj.get("id").getAsString() : ("page" + index);
        // Dimming is forced when no texture string is given, so a page without a background gets
        // the 0xAA000000 fill in method_25420.
        Page page = new Page(pid, dim || bgData == null, bgData, useSize);
        // A duplicate page id overwrites the earlier mapping, so open_page then reaches the later
        // page.
        pageIndexById.put(pid, index);

        // buttons
        JsonArray btnArr = obj.has("buttons") && obj.get("buttons").isJsonArray() ? obj.getAsJsonArray("buttons") : new JsonArray();
        for (int i = 0; i < btnArr.size(); i++) {
            JsonObject b = btnArr.get(i).getAsJsonObject();
            String id = b.has("id") ? b.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(b, "x", 0);
            Dim y = parseDim(b, "y", 0);
            // Buttons default to 200 by 20 pixels when width or height is missing.
            Dim w = parseDim(b, "width", 200);
            Dim h = parseDim(b, "height", 20);
            Anchor anchor = b.has("anchor") ? Anchor.parse(b.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            class_2561 text = parseText(b.has("text") ? b.get("text").getAsString() : "");
            class_2561 tooltip = b.has("tooltip") ? parseText(b.get("tooltip").getAsString()) : null;
            float textScale = b.has("text_scale") ? b.get("text_scale").getAsFloat() : 1f;
            String openPage = b.has("open_page") ? b.get("open_page").getAsString() : null;
            boolean hasActions = b.has("has_actions") && b.get("has_actions").getAsBoolean();
            // optional textures object on button
            String texNormal = null, texHover = null, texPressed = null;
            // A "textures" object takes precedence; the single "texture" key is only read without
            // one and sets the normal state alone.
            if (b.has("textures") && b.get("textures").isJsonObject()) {
                JsonObject textures = b.getAsJsonObject("textures");
                if (textures.has("normal")) texNormal = textures.get("normal").getAsString();
                if (textures.has("hover")) texHover = textures.get("hover").getAsString();
                if (textures.has("pressed")) texPressed = textures.get("pressed").getAsString();
            } else if (b.has("texture")) {
                texNormal = b.get("texture").getAsString();
            }
            page.buttons.add(new ButtonDef(id, x, y, w, h, anchor, text, tooltip, textScale, openPage, hasActions,
                                           texNormal, texHover, texPressed));
        }

        // static texts
        JsonArray textArr = obj.has("texts") && obj.get("texts").isJsonArray() ? obj.getAsJsonArray("texts") : new JsonArray();
        for (int i = 0; i < textArr.size(); i++) {
            JsonObject t = textArr.get(i).getAsJsonObject();
            String id = t.has("id") ? t.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(t, "x", 0);
            Dim y = parseDim(t, "y", 0);
            // Both default to -1 so method_25426 sees them as unset and uses the measured text
            // width and a height of 8 instead.
            Dim w = parseDim(t, "width", -1);
            Dim h = parseDim(t, "height", -1);
            Anchor anchor = t.has("anchor") ? Anchor.parse(t.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            float scale = t.has("scale") ? t.get("scale").getAsFloat() : 1f;
            class_2561 txt = parseText(t.has("text") ? t.get("text").getAsString() : "");
            TextDef def = new TextDef(id, x, y, w, h, anchor,
                                     scale, txt);
            page.texts.add(def);
            page.textById.put(id, def);
        }

        // images
        JsonArray imgArr = obj.has("images") && obj.get("images").isJsonArray() ? obj.getAsJsonArray("images") : new JsonArray();
        for (int i = 0; i < imgArr.size(); i++) {
            JsonObject im = imgArr.get(i).getAsJsonObject();
            String id = im.has("id") ? im.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(im, "x", 0);
            Dim y = parseDim(im, "y", 0);
            // -1 defaults let method_25426 take the texture's own size when a texture object is
            // available.
            Dim w = parseDim(im, "width", -1);
            Dim h = parseDim(im, "height", -1);
            Anchor anchor = im.has("anchor") ? Anchor.parse(im.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            String tex = im.has("texture") ? im.get("texture").getAsString() : null;
            page.images.add(new ImageDef(id, x, y, w, h, anchor, tex));
        }

        // inputs
        JsonArray inputArr = obj.has("inputs") && obj.get("inputs").isJsonArray() ? obj.getAsJsonArray("inputs") : new JsonArray();
        for (int i = 0; i < inputArr.size(); i++) {
            JsonObject in = inputArr.get(i).getAsJsonObject();
            String id = in.has("id") ? in.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(in, "x", 0);
            Dim y = parseDim(in, "y", 0);
            Dim w = parseDim(in, "width", 200);
            Dim h = parseDim(in, "height", 20);
            Anchor anchor = in.has("anchor") ? Anchor.parse(in.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            // Length limit handed to the text field; 32 characters unless max_length is given.
            int max = in.has("max_length") ? in.get("max_length").getAsInt() : 32;
            class_2561 placeholder = parseText(in.has("placeholder") ? in.get("placeholder").getAsString() : "");
            String texNormal = null;
            String texFocused = null;
            if (in.has("textures") && in.get("textures").isJsonObject()) {
                JsonObject textures = in.getAsJsonObject("textures");
                if (textures.has("normal")) texNormal = textures.get("normal").getAsString();
                if (textures.has("focused")) texFocused = textures.get("focused").getAsString();
            }
            page.inputs.add(new InputDef(id, x, y, w, h, anchor, max, placeholder, texNormal, texFocused));
        }

        // toggles
        JsonArray toggleArr = obj.has("toggles") && obj.get("toggles").isJsonArray() ? obj.getAsJsonArray("toggles") : new JsonArray();
        for (int i = 0; i < toggleArr.size(); i++) {
            JsonObject tog = toggleArr.get(i).getAsJsonObject();
            String id = tog.has("id") ? tog.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(tog, "x", 0);
            Dim y = parseDim(tog, "y", 0);
            Dim w = parseDim(tog, "width", 20);
            Dim h = parseDim(tog, "height", 20);
            Anchor anchor = tog.has("anchor") ? Anchor.parse(tog.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            class_2561 txt = parseText(tog.has("text") ? tog.get("text").getAsString() : "");
            boolean checked = tog.has("checked") && tog.get("checked").getAsBoolean();
            float textScale = tog.has("text_scale") ? tog.get("text_scale").getAsFloat() : 1f;
            String texOn = null;
            String texOff = null;
            if (tog.has("textures") && tog.get("textures").isJsonObject()) {
                JsonObject textures = tog.getAsJsonObject("textures");
                if (textures.has("checked")) texOn = textures.get("checked").getAsString();
                if (textures.has("unchecked")) texOff = textures.get("unchecked").getAsString();
            }
            page.toggles.add(new ToggleDef(id, x, y, w, h, anchor, txt, checked, textScale, texOn, texOff));
        }

        // dropdowns (internally called "selects")
        JsonArray selArr = obj.has("dropdowns") && obj.get("dropdowns").isJsonArray() ? obj.getAsJsonArray("dropdowns") : new JsonArray();
        for (int i = 0; i < selArr.size(); i++) {
            JsonObject so = selArr.get(i).getAsJsonObject();
            String id = so.has("id") ? so.get("id").getAsString() : Integer.toString(i);
            Dim x = parseDim(so, "x", 0);
            Dim y = parseDim(so, "y", 0);
            Dim w = parseDim(so, "width", 100);
            Dim h = parseDim(so, "height", 20);
            Anchor anchor = so.has("anchor") ? Anchor.parse(so.get("anchor").getAsString()) : Anchor.TOP_LEFT;
            // Stored as given; MenuDropdownWidget later caps it at the last option.
            int idx = so.has("index") ? so.get("index").getAsInt() : 0;
            float textScale = so.has("text_scale") ? so.get("text_scale").getAsFloat() : 1f;
            String texBtn = null;
            String texBtnHover = null;
            String texOpt = null;
            String texOptHover = null;
            if (so.has("textures") && so.get("textures").isJsonObject()) {
                JsonObject textures = so.getAsJsonObject("textures");
                if (textures.has("button")) texBtn = textures.get("button").getAsString();
                if (textures.has("button_hover")) texBtnHover = textures.get("button_hover").getAsString();
                if (textures.has("option")) texOpt = textures.get("option").getAsString();
                if (textures.has("option_hover")) texOptHover = textures.get("option_hover").getAsString();
            }
                List<String> values = new ArrayList<>();
                Map<String, class_2561> labels = new LinkedHashMap<>();
                Map<String, SelectDef.OptionTex> optTextures = new LinkedHashMap<>();
                // Options may be plain strings, used as both value and label, or objects with
                // value, text and textures; an object without value uses its text as the value,
                // and one with neither gets the value "".
                JsonArray optsArr = so.has("options") && so.get("options").isJsonArray() ? so.getAsJsonArray("options") : new JsonArray();
                for (int j = 0; j < optsArr.size(); j++) {
                    JsonElement el = optsArr.get(j);
                    if (el.isJsonObject()) {
                        JsonObject oo = el.getAsJsonObject();
                        String val = oo.has("value") ? oo.get("value").getAsString()
                                : (oo.has("text") ? oo.get("text").getAsString() : "");
                        class_2561 label = parseText(oo.has("text") ? oo.get("text").getAsString() : val);
                        values.add(val);
                        labels.put(val, label);
                        // option-specific textures
                        String button = null, buttonHover = null, option = null, optionHover = null;
                        if (oo.has("textures") && oo.get("textures").isJsonObject()) {
                            JsonObject textures = oo.getAsJsonObject("textures");
                            if (textures.has("button")) button = textures.get("button").getAsString();
                            if (textures.has("button_hover")) buttonHover = textures.get("button_hover").getAsString();
                            if (textures.has("option")) option = textures.get("option").getAsString();
                            if (textures.has("option_hover")) optionHover = textures.get("option_hover").getAsString();
                        }
                        optTextures.put(val, new SelectDef.OptionTex(ob, obh, ooTex, ooh));
                    } else {
                        String val = el.getAsString();
                        values.add(val);
                        labels.put(val, parseText(val));
                        // Every option gets an OptionTex entry, even without textures, so lookups
                        // by value in MenuDropdownWidget find one for each option.
                        optTextures.put(val, new SelectDef.OptionTex(null, null, null, null));
                    }
                }
                // The lists and maps built above are handed over as they are; the SelectDef keeps
                // them from here on.
                page.selects.add(new SelectDef(id, x, y, w, h, anchor, values, labels, optTextures, idx, textScale,
                    texBtn, texBtnHover, texOpt, texOptHover));
        }

        return page;
    }

    /**
     * Unknown ids and the current page are ignored, so history only grows on a real change. The
     * old index is pushed before switching so popPage, and with it ESC and the back button, can
     * return to it.
     */
    private void openPage(String id) {
        Integer idx = pageIndexById.get(id);
        if (idx != null && idx != pageIndex) {
            pageHistory.push(pageIndex);
            pageIndex = idx;
            method_41843();
        }
    }

    /**
     * Returns false with no page history so goBack can go on to HISTORY; otherwise restores the
     * most recently left page.
     */
    private boolean popPage() {
        if (!pageHistory.isEmpty()) {
            pageIndex = pageHistory.pop();
            method_41843();
            return true;
        }
        return false;
    }

    /**
     * Null becomes "", and every failure still ends in a component rather than an exception: a
     * failed JSON conversion falls back to the legacy section-code string, a MiniMessage failure
     * is printed and the raw input is used as a literal, and a null parse result also ends in the
     * literal.
     */
    private static class_2561 parseText(String mm) {
        // accept MiniMessage-formatted input and convert into a Minecraft Text Component:
        // MiniMessage deserialize, serialize to a JSON string, then parse that JSON
        // with a registry lookup provider.
        String input = mm == null ? "" : mm;
        try {
            Component comp = MINI.deserialize(input);
            try {
                String json = GsonComponentSerializer.gson().serialize(comp);
                // use the connection's registries when available, otherwise the static fallback
                class_2561 parsed = class_2561.class_2562.method_10877(json, class_310.method_1551().method_1562() != null ? (class_7225.class_7874) class_310.method_1551().method_1562().method_29091() : (class_7225.class_7874) class_5455.field_40585);
                if (parsed != null) return parsed;
            } catch (Throwable ignored) {
                // if anything fails, fall back to legacy plain serialization
                String legacy = LegacyComponentSerializer.legacySection().serialize(comp);
                // The legacy string keeps colors and styles as section codes inside a plain
                // component.
                return class_2561.method_30163(legacy);
            }
        } catch (Throwable ex) {
            System.out.println("[SecurityClient] Failed to parse text: " + ex.getMessage());
        }
        // fallback to plain literal
        return class_2561.method_43470(input);
    }

    public String getMenuId() { return menuId; }

    /**
     * Replaces the text of every TextDef, on every page, whose id matches an entry of the update's
     * "texts" array, then redoes method_25426's layout math for it so a longer text is
     * re-centered. Entries without both id and text are skipped. Any exception silently stops the
     * rest of the update, but texts changed before it stay changed.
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
                        class_2561 newTxt = parseText(t.get("text").getAsString());
                        // update any page that defines this id
                        for (Page p : pages) {
                            TextDef td = p.textById.get(id);
                            if (td != null) {
                                td.text = newTxt;
                                int tw = field_22793.method_27525(newTxt);

                                int layoutW = field_22789;
                                int layoutH = field_22790;
                                float scaleX = 1f;
                                float scaleY = 1f;
                                // Same layout basis as method_25426: when the page sizes by its
                                // background texture, Dims resolve against the texture's pixels
                                // and are then scaled to field_22789/field_22790. With a texture
                                // 256 wide and field_22789 = 512, scaleX is 2, so a text width of
                                // 50 becomes wRes 100.
                                if (p.useBgSize && p.bgTextureObj != null) {
                                    layoutW = p.bgTextureObj.method_4525().method_4307();
                                    layoutH = p.bgTextureObj.method_4525().method_4323();
                                    scaleX = (float) field_22789 / layoutW;
                                    scaleY = (float) field_22790 / layoutH;
                                }
                                int w = td.w.resolve(layoutW);
                                int h = td.h.resolve(layoutH);
                                // Unset sizes take the measured width and 8 pixels, as in
                                // method_25426, so an update to an unsized text resizes its box.
                                if (w <= 0) w = tw;
                                if (h <= 0) h = 8;
                                td.wRes = Math.round(w * scaleX);
                                td.hRes = Math.round(h * scaleY);
                                td.xRes = resolveX(td.x, td.wRes, td.anchor, layoutW, scaleX);
                                td.yRes = resolveY(td.y, td.hRes, td.anchor, layoutH, scaleY);
                            }
                        }
                    }
                }
            }

        } catch (Exception ignored) {
            // ignore malformed updates
        }
    }

    //endregion
    //region Texture loading helper
    // helper for texture loading. If `data` looks like an identifier (namespace:path)
    // we return it directly; otherwise the raw bytes are fetched from the client manager's texture cache
    private class_2960 loadTexture(String data, String name, Consumer<class_1043> texOut) {
        // Null or blank data means no texture; callers then keep a null id and draw their
        // untextured fallback.
        if (data == null || data.isBlank()) return null;
        // Any ':' selects the identifier path: the id is returned as is, nothing is registered and
        // texOut is never called, so the caller's texture object stays null.
        if (data.contains(":")) {
            // looks like an identifier
            try {
                return class_2960.method_60654(data);
            } catch (Exception ign) {
                return null;
            }
        }
        // otherwise request raw data from cache
        byte[] raw = ClientMenuManager.getTextureData(data);
        if (raw == null) return null;
        // Decoding and registration failures are caught and return null, leaving texOut uncalled.
        try {
            class_1011 img = class_1011.method_4309(new ByteArrayInputStream(raw));
            class_1043 tex = new class_1043(img);
            // The id is built from the menu, page and widget ids, so opening the same menu again
            // registers under the same id. It is lowercased, and characters that an identifier
            // path does not accept become '_'.
            class_2960 id = class_2960.method_60655("securityclient", name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
            // Registers under the sanitized id, e.g. the name "menu_btn_Shop Menu_0_ok_n" is
            // stored as "menu_btn_shop_menu_0_ok_n"; the texture object is handed to texOut so
            // method_25432 can close it later.
            class_310.method_1551().method_1531().method_4616(id, tex);
            if (texOut != null) texOut.accept(tex);
            return id;
        } catch (Exception ign) {
            return null;
        }
    }

    //endregion
    //region Initialize MenuScreen and setup widgets
    @Override
    protected void method_25426() {
        // Freeze player movement while this menu is shown,
        // but only if the menu requested control blocking.
        if (blockControls) {
            SecurityClientMod.freezeMovement();
        }
        // build widgets for the current page
        inputWidgets.clear();
        toggleWidgets.clear();
        selectWidgets.clear();
        navigables.clear();
        navIndex = 0;
        // The maps, navigables and navIndex are reset just above so this run holds only the
        // current page's widgets; pageIndex must already point at the page to build.
        Page page = pages.get(pageIndex);
        // back button when there is a previous page or menu
        if (!HISTORY.isEmpty() || !pageHistory.isEmpty()) {
            // Added first, so it is the first entry of navigables and takes the initial focus when
            // shown; it runs the same goBack as ESC.
            addNavChild(class_4185.method_46430(class_2561.method_43470("<"), b -> MenuScreen.goBack())
                    .method_46437(20,20).method_46433(10,10).method_46431());
        }
        // load background if needed
        if (page.bgTextureId == null) {
            // Loaded at most once per page while its id is null; the name includes menuId and
            // pageIndex, so the same page of the same menu registers under the same id each time.
            page.bgTextureId = loadTexture(page.bgData, "menu_bg_" + menuId + "_" + pageIndex, tex -> page.bgTextureObj = tex);
        }
        int layoutW = field_22789;
        int layoutH = field_22790;
        float scaleX = 1f;
        float scaleY = 1f;
        // With use_texture_size, Dims resolve in texture pixels and are scaled to
        // field_22789/field_22790. Example: a 320x180 texture with field_22789 = 640 and
        // field_22790 = 360 gives scale 2, so x "50%" is 160 texture pixels and 320 on screen.
        if (page.useBgSize && page.bgTextureObj != null) {
            layoutW = page.bgTextureObj.method_4525().method_4307();
            layoutH = page.bgTextureObj.method_4525().method_4323();
            scaleX = (float) field_22789 / layoutW;
            scaleY = (float) field_22790 / layoutH;
        }

        // load images
        for (ImageDef def : page.images) {
            if (def.texId == null) {
                def.texId = loadTexture(def.texture, "menu_img_" + menuId + "_" + pageIndex + "_" + def.id, tex -> def.texObj = tex);
            }
            int w = def.w.resolve(layoutW);
            int h = def.h.resolve(layoutH);
            int texW = 0, texH = 0;
            if (def.texObj != null) {
                texW = def.texObj.method_4525().method_4307();
                texH = def.texObj.method_4525().method_4323();
                if (w <= 0) w = texW;
                if (h <= 0) h = texH;
            }
            def.wRes = Math.round(w * scaleX);
            def.hRes = Math.round(h * scaleY);
            // texWRes/texHRes are the texture's natural size in screen pixels; method_25420 passes
            // them as the texture size, so the image is drawn unstretched and cut to the smaller
            // of box and texture. Without a texture object they equal the box size.
            def.texWRes = texW > 0 ? Math.round(texW * scaleX) : def.wRes;
            def.texHRes = texH > 0 ? Math.round(texH * scaleY) : def.hRes;
            def.xRes = resolveX(def.x, def.wRes, def.anchor, layoutW, scaleX);
            def.yRes = resolveY(def.y, def.hRes, def.anchor, layoutH, scaleY);
        }

        // buttons
        for (ButtonDef def : page.buttons) {
            // load textures if needed
            if (def.texNormalId == null) {
                // Buttons always try all three loads; loadTexture returns null at once for an
                // absent string, leaving that state untextured.
                def.texNormalId = loadTexture(def.texNormal, "menu_btn_" + menuId + "_" + pageIndex + "_" + def.id + "_n", tex -> def.texNormalObj = tex);
            }
            if (def.texHoverId == null) {
                def.texHoverId = loadTexture(def.texHover, "menu_btn_" + menuId + "_" + pageIndex + "_" + def.id + "_h", tex -> def.texHoverObj = tex);
            }
            if (def.texPressedId == null) {
                def.texPressedId = loadTexture(def.texPressed, "menu_btn_" + menuId + "_" + pageIndex + "_" + def.id + "_p", tex -> def.texPressedObj = tex);
            }
            // The size is scaled here, while resolveX/resolveY scale the offset themselves, so
            // position and size follow the same layout basis.
            int w = Math.round(def.w.resolve(layoutW) * scaleX);
            int h = Math.round(def.h.resolve(layoutH) * scaleY);
            int x = resolveX(def.x, w, def.anchor, layoutW, scaleX);
            int y = resolveY(def.y, h, def.anchor, layoutH, scaleY);
            class_339 wgt = def.hasTexture() ?
                    new TexturedButtonWidget(def, x, y, w, h) :
                    new MenuButtonWidget(def, x, y, w, h);
            addNavChild(wgt);
        }

        // inputs
        for (InputDef def : page.inputs) {
            // Input textures are only loaded when at least one is named.
            if (def.hasTexture()) {
                if (def.texNormalId == null) {
                    def.texNormalId = loadTexture(def.texNormal, "menu_in_" + menuId + "_" + pageIndex + "_" + def.id + "_n", tex -> def.texNormalObj = tex);
                }
                if (def.texFocusedId == null) {
                    def.texFocusedId = loadTexture(def.texFocused, "menu_in_" + menuId + "_" + pageIndex + "_" + def.id + "_f", tex -> def.texFocusedObj = tex);
                }
            }
            int w = Math.round(def.w.resolve(layoutW) * scaleX);
            int h = Math.round(def.h.resolve(layoutH) * scaleY);
            int x = resolveX(def.x, w, def.anchor, layoutW, scaleX);
            int y = resolveY(def.y, h, def.anchor, layoutH, scaleY);
            // Both choices are TrackedTextFieldWidget, so ENTER and focus loss report changes
            // whether or not the field is textured.
            TrackedTextFieldWidget tf = def.hasTexture() ?
                    new TexturedTextFieldWidget(field_22793, x, y, w, h, def) :
                    new TrackedTextFieldWidget(field_22793, x, y, w, h, def);
            addNavChild(tf);
            // Keyed by definition id; this is what handleClick and handleFieldChange read the text
            // from.
            inputWidgets.put(def.id, tf);
        }

       // toggles
        for (ToggleDef def : page.toggles) {
            if (def.hasTexture()) {
                if (def.texOnId == null) {
                    def.texOnId = loadTexture(def.texOn, "menu_tog_" + menuId + "_" + pageIndex + "_" + def.id + "_on",
                            tex -> def.texOnObj = tex);
                }
                if (def.texOffId == null) {
                    def.texOffId = loadTexture(def.texOff, "menu_tog_" + menuId + "_" + pageIndex + "_" + def.id + "_off",
                            tex -> def.texOffObj = tex);
                }
            }
            // determine box dimensions (checkbox box itself – not the clickable
            // area)
            int boxW = def.w.resolve(layoutW);
            // Only the checked texture's size fills in an unset box size; without that texture
            // object an unset box is 20 by 20.
            int boxH = def.h.resolve(layoutH);
            if (def.hasTexture() && def.texOnObj != null) {
                if (boxW <= 0) boxW = def.texOnObj.method_4525().method_4307();
                if (boxH <= 0) boxH = def.texOnObj.method_4525().method_4323();
            } else {
                if (boxW <= 0) boxW = 20;
                if (boxH <= 0) boxH = 20;
            }
            int boxWScaled = Math.round(boxW * scaleX);
            int boxHScaled = Math.round(boxH * scaleY);
            // expand the widget width/height to include label space so
            // hit-testing picks up label clicks as well
            int widgetW = boxWScaled + 4 + Math.round(field_22793.method_27525(def.text) * def.textScale);
            // Example: a box of 20 at scale 1 and a 50-pixel label at text_scale 1 give widgetW 20
            // + 4 + 50 = 74 and widgetH 20, so clicks on the label also hit the widget.
            int widgetH = Math.max(boxHScaled, 20);
            // Anchoring uses the full strip, box plus label, so a right-anchored toggle keeps its
            // label inside field_22789.
            int x = resolveX(def.x, widgetW, def.anchor, layoutW, scaleX);
            int y = resolveY(def.y, widgetH, def.anchor, layoutH, scaleY);
            ToggleWidget cb = new ToggleWidget(def, x, y, widgetW, widgetH, boxWScaled);
            addNavChild(cb);
            toggleWidgets.put(def.id, cb);
        }

       // dropdowns
        for (SelectDef def : page.selects) {
            // Dropdown textures, including per-option ones, are only loaded when hasTexture finds
            // any of them named.
            if (def.hasTexture()) {
                if (def.texButtonId == null) {
                    def.texButtonId = loadTexture(def.texButton, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_btn",
                            tex -> def.texButtonObj = tex);
                }
                if (def.texButtonHoverId == null) {
                    def.texButtonHoverId = loadTexture(def.texButtonHover, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_btnh",
                            tex -> def.texButtonHoverObj = tex);
                }
                if (def.texOptionId == null) {
                    def.texOptionId = loadTexture(def.texOption, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_opt",
                            tex -> def.texOptionObj = tex);
                }
                if (def.texOptionHoverId == null) {
                    def.texOptionHoverId = loadTexture(def.texOptionHover, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_opth",
                            tex -> def.texOptionHoverObj = tex);
                }
                // load per-option textures
                for (Map.Entry<String, SelectDef.OptionTex> e : def.optionTextures.entrySet()) {
                    String val = e.getKey();
                    SelectDef.OptionTex ot = e.getValue();
                    if (ot.buttonId == null) {
                        // Per-option names end with the option value, which may hold spaces or
                        // symbols; loadTexture's sanitizing turns those into '_'.
                        ot.buttonId = loadTexture(ot.button, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_" + val + "_btn",
                                tex -> ot.buttonObj = tex);
                    }
                    if (ot.buttonHoverId == null) {
                        ot.buttonHoverId = loadTexture(ot.buttonHover, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_" + val + "_btnh",
                                tex -> ot.buttonHoverObj = tex);
                    }
                    if (ot.optionId == null) {
                        ot.optionId = loadTexture(ot.option, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_" + val + "_opt",
                                tex -> ot.optionObj = tex);
                    }
                    if (ot.optionHoverId == null) {
                        ot.optionHoverId = loadTexture(ot.optionHover, "menu_sel_" + menuId + "_" + pageIndex + "_" + def.id + "_" + val + "_opth",
                                tex -> ot.optionHoverObj = tex);
                    }
                }
            }
            int w = Math.round(def.w.resolve(layoutW) * scaleX);
            int h = Math.round(def.h.resolve(layoutH) * scaleY);
            int x = resolveX(def.x, w, def.anchor, layoutW, scaleX);
            int y = resolveY(def.y, h, def.anchor, layoutH, scaleY);
            MenuDropdownWidget dw = new MenuDropdownWidget(def, x, y, w, h);
            addNavChild(dw);
            selectWidgets.put(def.id, dw);
        }

        // static texts preprocessing
        for (TextDef td : page.texts) {
            int tw = field_22793.method_27525(td.text);
            int th = 8; // font height approx
            int w = td.w.resolve(layoutW);
            int h = td.h.resolve(layoutH);
            if (w <= 0) w = tw;
            if (h <= 0) h = th;
            td.wRes = Math.round(w * scaleX);
            td.hRes = Math.round(h * scaleY);
            td.xRes = resolveX(td.x, td.wRes, td.anchor, layoutW, scaleX);
            td.yRes = resolveY(td.y, td.hRes, td.anchor, layoutH, scaleY);
        }

        // add navigation buttons for pages
        if (pages.size() > 1) {
            // Previous and Next only exist with several pages, 30 pixels above the bottom of
            // field_22790: Previous at x 10, Next 90 pixels left of the right edge. Each pushes
            // the current index, so going back returns to the page just left, not to the
            // neighbouring page.
            int y = field_22790 - 30;
            if (pageIndex > 0) {
                addNavChild(class_4185.method_46430(class_2561.method_43470("Previous"), b -> {
                    // pageIndex is read when the button is pressed, so the push records the page
                    // shown at that moment.
                    pageHistory.push(pageIndex);
                    pageIndex--;
                    MenuScreen.this.method_41843();
                }).method_46437(80,20).method_46433(10,y).method_46431());
            }
            if (pageIndex < pages.size() -1) {
                addNavChild(class_4185.method_46430(class_2561.method_43470("Next"), b -> {
                    pageHistory.push(pageIndex);
                    pageIndex++;
                    MenuScreen.this.method_41843();
                }).method_46437(80,20).method_46433(field_22789 -90,y).method_46431());
            }
        }
        // give initial focus to first widget
        if (!navigables.isEmpty()) method_25395(navigables.get(navIndex));
    }
    //endregion
    //region Widget registration helper
    // navigation helper: register new child widgets and add them to ordered list
    private <T extends class_339> T addNavChild(T widget) {
        // Every widget the screen adds goes through here, so navigables holds all of them in
        // creation order, which is the arrow-key order.
        navigables.add(widget);
        // call the protected addRenderableWidget method
        return method_37063(widget);
    }
    //endregion
    //region MenuButtonWidget and related widget classes
    private class MenuButtonWidget extends class_4185 {
        /**
         * Built with an empty message and a no-op press action; the overrides below handle presses
         * and releases themselves and draw the label from message scaled by textScale.
         */
        protected final ButtonDef def;
        protected final String actionId;
       protected final class_2561 tooltip;
        protected final class_2561 message;
        protected final float textScale;
        /**
         * Set by a left press inside the button and cleared on every left release;
         * TexturedButtonWidget reads it to show the pressed texture.
         */
        protected boolean pressing = false;
        private long pressStart = 0;
        private long lastRelease = 0;
        MenuButtonWidget(ButtonDef def, int x, int y, int w, int h) {
            super(x, y, w, h, class_2561.method_43473(), b -> {}, class_4185.field_40754);
            this.def = def;
            this.actionId = def.id;
            this.tooltip = def.tooltip;
            this.message = def.text;
            this.textScale = def.textScale;
        }

        @Override
        public void method_25306() {
            // Does nothing while field_22763 is false. Reached from ENTER in method_25404, so it
            // always builds a left-button ClickType, without long-press or double-click detection.
            if (!this.field_22763) return;
            ClickType type = ClickType.fromMouse(0, method_25442());
            // A plain left click on a button with open_page switches pages, reporting the click
            // first only when has_actions is set; any other click type is reported and does not
            // switch.
            if (type == ClickType.LEFT && def.openPage != null) {
                if (def.hasActions) {
                    handleClick(this.actionId, type);
                }
                openPage(def.openPage);
            } else {
                handleClick(this.actionId, type);
            }
            // play standard button click sound
            method_25354(class_310.method_1551().method_1483());
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Left presses only record the start time and leave the result to method_25406; other
            // mouse buttons are reported at once with their ClickType.
            if (this.field_22763 && this.field_22764 &&
                    this.method_25405(mouseX, mouseY)) {
                if (button == 0) {
                    pressing = true;
                    pressStart = System.currentTimeMillis();
                    return true;
                }
                ClickType type = ClickType.fromMouse(button, method_25442());
                handleClick(this.actionId, type);
                return true;
            }
            return false;
        }

        @Override
        public boolean method_25406(double mouseX, double mouseY, int button) {
            if (pressing && button == 0 && this.field_22763 && this.field_22764 &&
                    this.method_25405(mouseX, mouseY)) {
                long now = System.currentTimeMillis();
                long duration = now - pressStart;
                ClickType type;
                // Long press wins over double click: a press held 500 ms or more is LONG_LEFT;
                // otherwise a release within 250 ms of the previous one is DOUBLE_LEFT. Short
                // presses released at 1000 and 1200 ms send LEFT then DOUBLE_LEFT, so a double
                // click also delivers a single LEFT first.
                if (duration >= 500) {
                    type = ClickType.LONG_LEFT;
                } else if (now - lastRelease < 250) {
                    type = ClickType.DOUBLE_LEFT;
                } else {
                    type = ClickType.fromMouse(0, method_25442());
                }
                // Updated for every release type, so a long press also restarts the double-click
                // window.
                lastRelease = now;
                // Same page-switch rule as method_25306, applied only to a plain LEFT result;
                // LONG_LEFT and DOUBLE_LEFT are always reported and never switch pages.
                if (type == ClickType.LEFT && def.openPage != null) {
                    if (def.hasActions) {
                        handleClick(this.actionId, type);
                    }
                    openPage(def.openPage);
                } else {
                    handleClick(this.actionId, type);
                }
                method_25354(class_310.method_1551().method_1483());
                pressing = false;
                return true;
            }
            // A release outside the button, with another mouse button, or without a press that
            // started here clears pressing and goes to the base handling.
            pressing = false;
            return super.method_25406(mouseX, mouseY, button);
        }
        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY,
                                float delta) {
            // Draws the base button first, then the scaled label over it. The label is centered by
            // its scaled size, and the position is divided by textScale because the matrix
            // multiplies it back: with textScale 2, tx 100 is drawn at 50 in scaled space and
            // lands at 100.
            super.method_48579(context, mouseX, mouseY, delta);
            class_310 client = class_310.method_1551();
            int color = this.field_22763 ? 0xFFFFFF : 0xA0A0A0;
            // scale text using the matrix stack
            int tw = Math.round(client.field_1772.method_27525(message) * textScale);
            int th = Math.round(8 * textScale);
            int tx = this.method_46426() + (this.field_22758 - tw) / 2;
            int ty = this.method_46427() + (this.field_22759 - th) / 2;
            class_4587 ms = context.method_51448();
            ms.method_22903();
            ms.method_22905(textScale, textScale, 1.0f);
            context.method_27535(client.field_1772, message, Math.round(tx / textScale), Math.round(ty / textScale), color);
            ms.method_22909();
        }
    }

    /**
     * Copies the texture ids when constructed, so they must be loaded before the widget is built,
     * which method_25426 does; its render never calls the parent's method_48579, so only the
     * texture and the label are drawn.
     */
    private class TexturedButtonWidget extends MenuButtonWidget {
        private final class_2960 normalTex;
        private final class_2960 hoverTex;
        private final class_2960 pressedTex;

        TexturedButtonWidget(ButtonDef def, int x, int y, int w, int h) {
            super(def, x, y, w, h);
            this.normalTex = def.texNormalId;
            this.hoverTex = def.texHoverId;
            this.pressedTex = def.texPressedId;
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY,
                                 float delta) {
            // Pressed beats hover, hover beats normal, each falling back when its id is null; with
            // no id at all only the label is drawn.
            class_2960 tex = this.normalTex;
            if (pressing && this.pressedTex != null) {
                tex = this.pressedTex;
            } else if (this.method_49606() && this.hoverTex != null) {
                tex = this.hoverTex;
            }
            if (tex != null) {
                RenderSystem.enableBlend();
                context.method_25291(class_1921::method_62277, tex,
                        this.method_46426(), this.method_46427(),
                        0, 0, this.field_22758, this.field_22759,
                        this.field_22758, this.field_22759, 0);
                RenderSystem.disableBlend();
            }
            // draw the message text on top of the texture using same scaling
            class_310 client = class_310.method_1551();
            int color = this.field_22763 ? 0xFFFFFF : 0xA0A0A0;
            int tw = Math.round(client.field_1772.method_27525(message) * textScale);
            int th = Math.round(8 * textScale);
            int tx = this.method_46426() + (this.field_22758 - tw) / 2;
            int ty = this.method_46427() + (this.field_22759 - th) / 2;
            class_4587 ms = context.method_51448();
            ms.method_22903();
            ms.method_22905(textScale, textScale, 1.0f);
            context.method_27535(client.field_1772, message, Math.round(tx / textScale), Math.round(ty / textScale), color);
            ms.method_22909();
        }
    }

    /**
     * The whole strip, box and label, is one widget; state starts from def.checked and is written
     * back to it on each flip.
     */
    private class ToggleWidget extends class_339 {
        private final ToggleDef def;
        private final int boxSize;
        private boolean state;

        ToggleWidget(ToggleDef def, int x, int y, int w, int h, int boxSize) {
            super(x, y, w, h, class_2561.method_43473());
            this.def = def;
            this.boxSize = boxSize;
            this.state = def.checked;
        }

        public boolean isChecked() { return state; }

        /**
         * Runs for a click the base widget accepts anywhere on the strip, and for ENTER through
         * method_25404; the change report is sent by the screen, not here.
         */
        @Override
        public void method_25348(double mouseX, double mouseY) {
            state = !state;
            def.checked = state;
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY,
                                 float delta) {
            // When the current state has no texture, the drawn fallback box is used even if the
            // other state has one.
            class_2960 tex = state ? def.texOnId : def.texOffId;
            if (tex != null) {
                // draw checkbox graphic only at its natural box size
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                context.method_25291(class_1921::method_62277, tex,
                        this.method_46426(), this.method_46427(),
                        0, 0, boxSize, boxSize,
                        boxSize, boxSize, 0);
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            } else {
                // untextured fallback: hollow box with optional fill
                context.method_49601(this.method_46426(), this.method_46427(),
                                     boxSize, boxSize, 0xFFFFFFFF);
                if (state) {
                    // The fill is inset 4 pixels on every side, so a 20-pixel box shows a 12-pixel
                    // square and a box of 8 pixels or less shows none.
                    context.method_25294(this.method_46426() + 4,
                                      this.method_46427() + 4,
                                      this.method_46426() + boxSize - 4,
                                      this.method_46427() + boxSize - 4,
                                      0xFFFFFFFF);
                }
            }
            // label: apply matrix-scaling
            int color = this.field_22763 ? 0xFFFFFF : 0xA0A0A0;
            // The label starts 4 pixels right of the box and is centered vertically by its scaled
            // height of 8 times textScale; the position is divided by the scale as in
            // MenuButtonWidget.
            int tx = this.method_46426() + boxSize + 4;
            int ty = this.method_46427() + (this.field_22759 - Math.round(8 * def.textScale)) / 2;
            class_4587 ms = context.method_51448();
            ms.method_22903();
            ms.method_22905(def.textScale, def.textScale, 1.0f);
            context.method_27535(class_310.method_1551().field_1772, def.text,
                                 Math.round(tx / def.textScale), Math.round(ty / def.textScale), color);
            ms.method_22909();
        }

        @Override
        protected void method_47399(class_6382 builder) {
            // no narration output
        }
    }

    /**
     * Wraps the text field with change tracking; the text itself also goes to def.value on every
     * change.
     */
    private class TrackedTextFieldWidget extends class_342 {
        final String id;
        private boolean dirty = false;
        TrackedTextFieldWidget(class_327 renderer, int x, int y, int w, int h, InputDef def) {
            super(renderer, x, y, w, h, class_2561.method_43473());
            this.id = def.id;
            method_1880(def.maxLen);
            if (def.placeholder != null) method_47404(def.placeholder);
            // Restored after the length limit is set and before the listener is attached, so
            // restoring the saved text does not mark the field dirty.
            method_1852(def.value);
            // Every change sets dirty, so typing and then deleting back to the original text still
            // counts as a change. The text is kept in the def as well.
            method_1863(s -> {
                dirty = true;
                def.value = s;
            });
        }

        /**
         * Reports at most once per run of edits and then clears the flag; called on focus loss and
         * on ENTER.
         */
        void fireIfDirty() {
            if (dirty) {
                handleFieldChange(id);
                dirty = false;
            }
        }

        @Override
        public void method_25365(boolean focused) {
            // Focus is read before the base call so only a true-to-false change reports; gaining
            // or keeping focus does not.
            boolean wasFocused = this.method_25370();
            super.method_25365(focused);
            if (wasFocused && !focused) fireIfDirty(); // lost focus
        }
    }

    private class TexturedTextFieldWidget extends TrackedTextFieldWidget {
        private final class_2960 normalTex;
        private final class_2960 focusedTex;

        TexturedTextFieldWidget(class_327 renderer, int x, int y, int w, int h, InputDef def) {
            super(renderer, x, y, w, h, def);
            this.normalTex = def.texNormalId;
            this.focusedTex = def.texFocusedId;
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY,
                                 float delta) {
            // The texture for the current focus state is drawn first and the base field is drawn
            // over it; a missing id draws the base field alone.
            class_2960 tex = this.method_25370() ? focusedTex : normalTex;
            if (tex != null) {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                context.method_25291(class_1921::method_62277, tex,
                        this.method_46426(), this.method_46427(),
                        0, 0, this.field_22758, this.field_22759,
                        this.field_22758, this.field_22759, 0);
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            }
            super.method_48579(context, mouseX, mouseY, delta);
        }
    }

    private class MenuDropdownWidget extends class_339 {
        private final SelectDef def;
        /**
         * Local copy of the selection; each pick also writes def.index, so a widget built later
         * from the same def starts on the same option.
         */
        private int index;
        private boolean open = false;

        MenuDropdownWidget(SelectDef def, int x, int y, int w, int h) {
            super(x, y, w, h, class_2561.method_43473());
            this.def = def;
            // Caps a too-large configured index at the last option, e.g. index 5 with 3 values
            // gives 2; an empty list gives 0.
            this.index = Math.min(def.index, Math.max(0, def.values.size() - 1));
        }

        public String getValue() {
            // An empty option list yields "", which is also the value sent for this dropdown in
            // state snapshots.
            return def.values.isEmpty() ? "" : def.values.get(Math.min(index, def.values.size() - 1));
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            // Only opens or closes the list; called for a click on the closed widget and for
            // ENTER, while picking a row happens in method_25402.
            open = !open;
        }

        /**
         * The closed button shows the current value's own button texture when it has one, else the
         * dropdown-wide one, with the hover variants while method_49606 is true; no texture draws
         * a black box.
         */
        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // main dropdown button (closed state)
            SelectDef.OptionTex current = def.optionTextures.get(getValue());
            // determine button texture considering hover state and option-specific overrides
            class_2960 tex = this.method_49606()
                    ? (current != null && current.buttonHoverId != null ? current.buttonHoverId : def.texButtonHoverId)
                    : (current != null && current.buttonId != null ? current.buttonId : def.texButtonId);
            if (tex != null) {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                // scissor the widget area to avoid bleeding into other widgets
                context.method_44379(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759);
                context.method_25291(class_1921::method_62277, tex,
                        this.method_46426(), this.method_46427(),
                        0, 0, this.field_22758, this.field_22759,
                        this.field_22758, this.field_22759, 0);
                context.method_44380();
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            } else {
                context.method_25294(this.method_46426(), this.method_46427(),
                        this.method_46426() + this.field_22758, this.method_46427() + this.field_22759,
                        0xFF000000);
            }
            // label draw with scaling - use label component for current value
            class_310 client = class_310.method_1551();
            // A value missing from labels is shown as its raw string.
            class_2561 lbl = def.labels.getOrDefault(getValue(), class_2561.method_43470(getValue()));
            int color = this.field_22763 ? 0xFFFFFF : 0xA0A0A0;
            int tw = Math.round(client.field_1772.method_27525(lbl) * def.textScale);
            int th = Math.round(8 * def.textScale);
            int tx = this.method_46426() + (this.field_22758 - tw) / 2;
            int ty = this.method_46427() + (this.field_22759 - th) / 2;
            class_4587 ms = context.method_51448();
            ms.method_22903();
            ms.method_22905(def.textScale, def.textScale, 1.0f);
            context.method_27535(client.field_1772, lbl, Math.round(tx / def.textScale), Math.round(ty / def.textScale), color);
            ms.method_22909();

            // draw expanded option list if open
            if (open) {
                // the currently selected option is highlighted
                for (int i = 0; i < def.values.size(); i++) {
                    // Rows stack directly below the button, each as tall as it: row i starts
                    // field_22759 * (i + 1) below method_46427, so with a height of 20 the third
                    // row spans 60 to 80 pixels below the top.
                    int oy = this.method_46427() + this.field_22759 + i * this.field_22759;
                    String val = def.values.get(i);
                    SelectDef.OptionTex ot = def.optionTextures.get(val);
                    // The highlighted row is the selected option, not the row under the mouse, so
                    // the highlight follows the current value.
                    boolean selected = i == index;
                    // Selected rows use the option-hover texture and the others the option
                    // texture, each preferring the option's own over the dropdown-wide one.
                    class_2960 itex = selected
                            ? (ot != null && ot.optionHoverId != null ? ot.optionHoverId : def.texOptionHoverId)
                            : (ot != null && ot.optionId != null ? ot.optionId : def.texOptionId);
                    if (itex != null) {
                        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                        context.method_44379(this.method_46426(), oy, this.method_46426() + this.field_22758, oy + this.field_22759);
                        context.method_25291(class_1921::method_62277, itex,
                                this.method_46426(), oy,
                                0, 0, this.field_22758, this.field_22759,
                                this.field_22758, this.field_22759, 0);
                        context.method_44380();
                        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
                    } else {
                        // fall back to solid color when no texture
                        int col = selected ? 0xFF555555 : 0xFF000000;
                        // The fill is 0xFF555555 for the selected row and 0xFF000000 for the
                        // others.
                        context.method_25294(this.method_46426(), oy, this.method_46426() + this.field_22758, oy + this.field_22759, col);
                    }
                    // draw option text
                    class_2561 opt = def.labels.getOrDefault(val, class_2561.method_43470(val));
                    tw = Math.round(client.field_1772.method_27525(opt) * def.textScale);
                    tx = this.method_46426() + (this.field_22758 - tw) / 2;
                    ty = oy + (this.field_22759 - th) / 2;
                    ms.method_22903();
                    ms.method_22905(def.textScale, def.textScale, 1.0f);
                    context.method_27535(client.field_1772, opt, Math.round(tx / def.textScale), Math.round(ty / def.textScale), color);
                    ms.method_22909();
                }
            }
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Hidden or inactive dropdowns take no clicks at all.
            if (!this.field_22763 || !this.field_22764) return false;
            if (open) {
                // attempt to select an option
                for (int i = 0; i < def.values.size(); i++) {
                    // Uses the same row geometry as the drawing; the first row that contains the
                    // point becomes the selection, and the change is reported after def.index is
                    // updated, so the snapshot already holds the new value.
                    int oy = this.method_46427() + this.field_22759 + i * this.field_22759;
                    if (mouseX >= this.method_46426() && mouseX < this.method_46426() + this.field_22758 &&
                        mouseY >= oy && mouseY < oy + this.field_22759) {
                        index = i;
                        def.index = i;
                        open = false;
                        handleFieldChange(def.id);
                        return true;
                    }
                }
                // clicked outside options: close the dropdown, consume only if the click was on the widget
                open = false;
                // With the list closed, method_25405 falls back to the button's own area.
                return this.method_25405(mouseX, mouseY);
            } else {
                if (this.method_25405(mouseX, mouseY)) {
                    method_25348(mouseX, mouseY);
                    return true;
                }
                return false;
            }
        }

        /**
         * While open, the hit area grows downward to cover every row: with 3 options and
         * field_22759 = 20 it spans 80 pixels; the closing branch of method_25402 uses this to
         * decide whether to consume the click.
         */
        @Override
        public boolean method_25405(double mouseX, double mouseY) {
            if (open) {
                // when open, include option area
                return mouseX >= this.method_46426() && mouseX < this.method_46426() + this.field_22758 &&
                        mouseY >= this.method_46427() && mouseY < this.method_46427() + this.field_22759 * (def.values.size() + 1);
            }
            return super.method_25405(mouseX, mouseY);
        }

        @Override
        protected void method_47399(class_6382 builder) {
            // no narration output
        }
    }

    //endregion
    //region Helper's for menu interaction
    private void handleClick(String actionId, ClickType type) {
        // Snapshot of every widget on the visible page keyed by definition id: inputs as text,
        // toggles as booleans, dropdowns as the selected value. Ids shared across kinds collapse
        // into one property, with the later kind in this order winning.
        JsonObject state = new JsonObject();
        inputWidgets.forEach((k, v) -> state.addProperty(k, v.method_1882()));
        toggleWidgets.forEach((k, v) -> state.addProperty(k, v.isChecked()));
        selectWidgets.forEach((k, v) -> state.addProperty(k, v.getValue()));
        // send click along with current page index so server can act on the
        // appropriate set of buttons when multiple pages exist
        ClientMenuManager.sendMenuClick(this.menuId, this.pageIndex, actionId, type, state);
    }

    /**
     * Same snapshot as handleClick; fieldId names the widget that changed.
     */
    private void handleFieldChange(String fieldId) {
        JsonObject state = new JsonObject();
        inputWidgets.forEach((k, v) -> state.addProperty(k, v.method_1882()));
        toggleWidgets.forEach((k, v) -> state.addProperty(k, v.isChecked()));
        selectWidgets.forEach((k, v) -> state.addProperty(k, v.getValue()));
        ClientMenuManager.sendMenuChange(this.menuId, this.pageIndex, fieldId, state);
    }
    //endregion
    //region Input handling for MenuScreen
    // keyboard/mouse input handling for the menu screen
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // If a text field has focus, let it consume all keys and notify on
        // change for ENTER.
        if (method_25399() instanceof TrackedTextFieldWidget tf) {
            // With a text field focused every key is consumed here: ENTER only reports a pending
            // change and keeps focus, and ESC goes back or closes.
            if (keyCode == 257 || keyCode == 335) { // ENTER or KP_ENTER
                tf.fireIfDirty();
                return true;
            }
            // ESC
            if (keyCode == 256) {
                // ESC first goes back a page or a menu and only closes the screen when goBack
                // finds nothing.
                if (!MenuScreen.goBack()) {
                    method_25419();
                }
                return true;
            }
            // Other keys go to the field and are consumed whether or not it used them, so arrow
            // keys never change focus while a field has it.
            if (tf.method_25404(keyCode, scanCode, modifiers)) return true;
            return true; // block others
        }
        // ESC key, goes back through internal pages first, then previous menu, otherwise closes
        if (keyCode == 256) {
            if (!MenuScreen.goBack()) {
                method_25419();
            }
            return true;
        }
        // ARROW keys for other widgets
        if (keyCode == 264 || keyCode == 262) { // DOWN or RIGHT
            if (!navigables.isEmpty()) {
                // Wraps both ways: with 5 navigables, DOWN from index 4 goes to 0 and UP from 0
                // goes to 4.
                navIndex = (navIndex + 1) % navigables.size();
                method_25395(navigables.get(navIndex));
            }
            return true;
        }
        if (keyCode == 265 || keyCode == 263) { // UP or LEFT
            if (!navigables.isEmpty()) {
                navIndex = (navIndex - 1 + navigables.size()) % navigables.size();
                method_25395(navigables.get(navIndex));
            }
            return true;
        }
        // Enter activates focused widget
        if (keyCode == 257 || keyCode == 335) { // ENTER/KP_ENTER
            // activate buttons immediately
            if (method_25399() instanceof class_4185 bw) {
                // A button whose field_22763 is false still consumes ENTER and does nothing.
                if (bw.field_22763) {
                    bw.method_25306();
                }
                return true;
            }
            // ENTER flips and reports at once, because this path skips the mouse handler that
            // normally sends toggle changes; the id is found by matching the widget in
            // toggleWidgets.
            if (method_25399() instanceof ToggleWidget cb) {
                // toggle and report the change
                cb.method_25348(0, 0);
                toggleWidgets.forEach((id, w) -> { if (w == cb) handleFieldChange(id); });
                return true;
            }
            // ENTER only opens or closes the list; picking an option needs the mouse.
            if (method_25399() instanceof MenuDropdownWidget dw) {
                dw.method_25348(0, 0); // toggle open
                return true;
            }
        }
        // Block all controls if requested
        if (blockControls) {
            // Allow ESC to close the menu
            if (keyCode == 256) {
                if (!MenuScreen.goBack()) {
                    method_25419();
                }
                return true;
            }
            // Swallow all other keys while blocked
            return true;
        }
        // fallback
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // A focused text field takes every typed character, used or not.
        if (method_25399() instanceof TrackedTextFieldWidget tf) {
            if (tf.method_25400(chr, modifiers)) return true;
            return true;
        }
        // If controls are blocked, swallow all typing
        if (blockControls) {
            // Blocked controls swallow typed characters as method_25404 swallows keys.
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // An open dropdown list lies over the widgets below it, so it takes the click first.
        for (MenuDropdownWidget dropdown : selectWidgets.values()) {
            // A click outside an open dropdown closes it and returns false, so the loop goes on
            // and the click still reaches the widgets under it.
            if (dropdown.open && dropdown.method_25402(mouseX, mouseY, button)) {
                method_25395(dropdown);
                return true;
            }
        }
        // With no dropdown taking the click, the base handling passes it to the widgets.
        boolean result = super.method_25402(mouseX, mouseY, button);
        if (result) {
            // fire change events for any toggles that were clicked
            toggleWidgets.forEach((id, widget) -> {
                // Every toggle whose area contains the point is reported after the base handling
                // has flipped it, so the snapshot holds the new value; this only runs when some
                // widget accepted the click.
                if (widget.method_25405(mouseX, mouseY)) {
                    handleFieldChange(id);
                }
            });
        }
        return result;
    }

    @Override
    public void method_25419() {
        // Clears both stacks after the base close, so the next menu opened starts a fresh trail;
        // ESC reaches this when goBack finds nothing.
        super.method_25419();
        HISTORY.clear();
        pageHistory.clear();
    }

    @Override
    public void method_25432() {
        // Tells the server this menu closed, then closes every texture object this instance
        // decoded, on all pages and not only the visible one; identifier textures have no object
        // and are not touched.
        ClientMenuManager.sendMenuClose(this.menuId);
        // Restore player movement when the menu is closed, if we had frozen it.
        if (blockControls) {
            SecurityClientMod.unfreeze();
        }
        for (Page p : pages) {
            if (p.bgTextureObj != null) {
                p.bgTextureObj.close();
                p.bgTextureObj = null;
            }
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
                for (SelectDef.OptionTex ot : def.optionTextures.values()) {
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

    @Override
    public boolean method_25421() {
        return true; // pause the game while open
    }
    //endregion
    //region Render method to draw the menu
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (backgroundDrawn) return;
        backgroundDrawn = true;
        // draw background for the active page
        Page p = pages.get(pageIndex);
        // Background choice: a texture over field_22789 x field_22790 with a lighter 0x66000000
        // dim when requested, else a 0xAA000000 fill, else the base background. Pages without a
        // texture string always have dimBackground set, so the base background is reached only
        // when a named texture failed to load and dim was false.
        if (p.bgTextureId != null) {
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            // simple full-screen blit
            context.method_25291(class_1921::method_62277, p.bgTextureId,
                    0, 0, 0, 0, field_22789, field_22790, field_22789, field_22790, 0);
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            if (p.dimBackground) {
                context.method_25294(0, 0, field_22789, field_22790, 0x66000000);
            }
        } else if (p.dimBackground) {
            context.method_25294(0, 0, field_22789, field_22790, 0xAA000000);
        } else {
            super.method_25420(context, mouseX, mouseY, delta);
        }
        // draw images under text/widgets
        for (ImageDef img : p.images) {
            if (img.texId != null) {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                // Clipped to the image box; with wRes 100 and texWRes 64 the 64-pixel texture is
                // drawn once at full size, and with wRes 50 only its first 50 columns show, cut
                // rather than shrunk.
                context.method_44379(img.xRes, img.yRes, img.xRes + img.wRes, img.yRes + img.hRes);
                context.method_25291(class_1921::method_62277, img.texId,
                        img.xRes, img.yRes, 0, 0,
                        Math.min(img.wRes, img.texWRes), Math.min(img.hRes, img.texHRes),
                        img.texWRes, img.texHRes, 0);
                context.method_44380();
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            }
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // draw our custom background then the widgets on top
        backgroundDrawn = false;
        this.method_25420(context, mouseX, mouseY, delta);
        // breadcrumbs at top-left if there's history
        if (!HISTORY.isEmpty()) {
            // build trail of previous titles + current
            List<String> crumbs = HISTORY.stream()
                    .map(b -> b.title().getString())
                    .collect(Collectors.toList());
            // HISTORY streams newest first, so the list is reversed. Opening A, then B, then C
            // gives HISTORY [B, A], reversed to A, B, and with the current title the trail reads
            // "A > B > C".
            Collections.reverse(crumbs);
            crumbs.add(field_22785.getString());
            String joined = String.join(" > ", crumbs);
            // Drawn at x 40, right of the back button placed at x 10 in method_25426.
            context.method_51433(this.field_22793, joined, 40, 15,
                    0xFFFFFFFF, false);
        }
        // menu title above description for clarity
        if (field_22785 != null) {
            // The title is centered on field_22789 at y 30 and the description below it at y 50.
            int tw = this.field_22793.method_27525(field_22785);
            context.method_51439(this.field_22793, field_22785,
                    (this.field_22789 - tw) / 2, 30,
                    0xFFFFFFFF, false);
        }
        if (description != null && !description.getString().isBlank()) {
            int dw = this.field_22793.method_27525(description);
            context.method_51439(this.field_22793, description,
                    (this.field_22789 - dw) / 2, 50,
                    0xFFFFFFFF, false);
        }

        // draw static texts before widgets
        Page p = pages.get(pageIndex);
        for (TextDef td : p.texts) {
            // compute width from component
            int tw = Math.round(this.field_22793.method_27525(td.text) * td.scale);
            int th = Math.round(8 * td.scale);
            int tx = td.xRes;
            int ty = td.yRes;
            // center inside specified rectangle if given
            if (td.wRes > 0) tx += (td.wRes - tw) / 2;
            // Centers the scaled text in its box: xRes 100, wRes 80 and a 40-pixel text give tx
            // 120; a text wider than its box gets a negative offset and is cut by the clip.
            if (td.hRes > 0) ty += (td.hRes - th) / 2;
            // scissor if dimensions specified; set before scaling, since the scissor is transformed
            // by the matrix
            boolean clipped = td.wRes > 0 && td.hRes > 0;
            // Clipping needs both sizes above zero, so an empty text, whose measured width is 0,
            // is drawn without a clip.
            if (clipped) {
                context.method_44379(td.xRes, td.yRes, td.xRes + td.wRes, td.yRes + td.hRes);
            }
            // use matrix stack scaling rather than context.scale
            class_4587 ms = context.method_51448();
            ms.method_22903();
            ms.method_22905(td.scale, td.scale, 1.0f);
            // position accounts for scale by having pre-divided coordinates
            int drawX = Math.round(tx / td.scale);
            int drawY = Math.round(ty / td.scale);
            // The coordinates were divided by the scale above: with scale 2 and tx 120 the text is
            // drawn at 60 in scaled space and lands at 120.
            context.method_51439(this.field_22793, td.text, drawX, drawY, 0xFFFFFFFF, false);
            ms.method_22909();
            if (clipped) {
                context.method_44380();
            }
         }

        // Drawn after the texts, so widgets appear on top of them.
        super.method_25394(context, mouseX, mouseY, delta);
        // draw tooltips
        for (class_339 w : navigables) {
            // Tooltips only come from MenuButtonWidget and its textured subclass, only with
            // non-blank text, and are drawn last so they sit above everything else.
            if (w instanceof MenuButtonWidget mb && mb.tooltip != null &&
                !mb.tooltip.getString().isBlank() && w.method_49606()) {
                context.method_51438(this.field_22793, mb.tooltip, mouseX, mouseY);
            }
        }
    }
    //endregion
}
