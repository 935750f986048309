// Stand-in for the Bukkit API (see README): only what Oreoticket calls. A real server brings its own.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/** The values of a YAML file, or of one section of it, as SnakeYAML reads them. */
public class FileConfiguration implements ConfigurationSection {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        // An empty file reads as null.
        this.values = values == null ? Map.of() : values;
    }

    // A dotted path such as "token-expiry.member" walks into nested sections.
    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) return null;
            value = map.get(key);
        }
        return value;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) values.forEach(v -> list.add(String.valueOf(v)));
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new FileConfiguration((Map<String, Object>) map) : null;
    }

    // Only the top level is asked for, so deep is not followed.
    @Override
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }
}
