// Stand-in for Minecraft's Language: the loaded translation table.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    // The host adds each mod's en_us.json here
    public static void inject(Map<String, String> entries) {
        INSTANCE.entries.putAll(entries);
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
