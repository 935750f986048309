// Stand-in for the Bukkit API (see README): only what Oreoticket calls. A real server brings its own.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    int getInt(String path, int def);

    long getLong(String path, long def);

    String getString(String path, String def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    Set<String> getKeys(boolean deep);
}
