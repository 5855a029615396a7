// Stand-in for the game's Text (Minecraft is not served by any registry): literal and
// translatable parts with siblings. Translations come from assets/<mod id>/lang/en_us.json of every
// fabric.mod.json on the classpath; styles are dropped.
package net.minecraft.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.registry.DynamicRegistryManager;

public class Text {
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final List<Text> siblings = new ArrayList<>();

    private Text(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    public static Text literal(String string) {
        return new Text(string, null);
    }

    public static Text empty() {
        return new Text("", null);
    }

    public static Text of(String string) {
        return literal(string == null ? "" : string);
    }

    public static Text translatable(String key) {
        return new Text(null, key);
    }

    public Text append(Text sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder sb = new StringBuilder(key != null ? translate(key) : literal);
        siblings.forEach(s -> sb.append(s.getString()));
        return sb.toString();
    }

    public OrderedText asOrderedText() {
        return OrderedText.styledForwardsVisitedString(getString(), Style.EMPTY);
    }

    @Override
    public String toString() {
        return getString();
    }

    /**
     * Only en_us entries from mod lang files are loaded, and only once, so the chosen language and
     * the game's own assets are ignored, unlike Minecraft.
     */
    private static synchronized String translate(String key) {
        if (language == null) {
            Map<String, String> loaded = new HashMap<>();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                    String id = JsonParser.parseString(read(url.openStream())).getAsJsonObject().get("id").getAsString();
                    InputStream lang = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json");
                    if (lang != null) {
                        JsonParser.parseString(read(lang)).getAsJsonObject().entrySet()
                            .forEach(e -> loaded.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to load language files", e);
            }
            language = loaded;
        }
        return language.getOrDefault(key, key);
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Reads text-component JSON: a string, an array of components, or an object with text or translate and extra. */
    public static final class Serialization {
        private Serialization() {}

        public static Text fromJson(String json, DynamicRegistryManager registries) {
            return fromJson(JsonParser.parseString(json));
        }

        private static Text fromJson(JsonElement el) {
            if (el.isJsonPrimitive()) {
                return literal(el.getAsString());
            }
            if (el.isJsonArray()) {
                Text first = null;
                for (JsonElement part : el.getAsJsonArray()) {
                    if (first == null) first = fromJson(part);
                    else first.append(fromJson(part));
                }
                return first == null ? empty() : first;
            }
            JsonObject obj = el.getAsJsonObject();
            Text text;
            // Only text and translate are read, while Minecraft also reads score, selector,
            // keybind and nbt contents, translate arguments and styles.
            if (obj.has("text")) {
                text = literal(obj.get("text").getAsString());
            } else if (obj.has("translate")) {
                text = translatable(obj.get("translate").getAsString());
            } else {
                throw new IllegalArgumentException("Don't know how to turn " + el + " into a Component");
            }
            if (obj.has("extra")) {
                obj.getAsJsonArray("extra").forEach(part -> text.append(fromJson(part)));
            }
            return text;
        }
    }
}
