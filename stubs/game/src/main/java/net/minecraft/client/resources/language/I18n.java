// Stand-in for Minecraft's I18n: texts from assets/<mod id>/lang/en_us.json on the class path.
package net.minecraft.client.resources.language;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.ModList;

public class I18n {
    private static Map<String, String> language;

    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> loaded = new HashMap<>();
        for (String namespace : ModList.get().getModIds()) {
            // Only en_us files are read, whatever language is chosen, unlike Minecraft.
            var input = I18n.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json");
            if (input == null) continue;
            try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonObject texts = JsonParser.parseReader(reader).getAsJsonObject();
                texts.keySet().forEach(key -> loaded.put(key, texts.get(key).getAsString()));
            } catch (Exception broken) {
                throw new IllegalStateException("Bad language file for " + namespace, broken);
            }
        }
        return language = loaded;
    }

    public static String get(String key, Object... args) {
        String text = language().get(key);
        return text == null ? key : String.format(text, args);
    }

    public static boolean exists(String key) { return language().containsKey(key); }
}
