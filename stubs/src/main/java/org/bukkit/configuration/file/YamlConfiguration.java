// Stand-in for Bukkit's YamlConfiguration (Paper API is not served here): loads YAML with
// SnakeYAML; a missing or broken file gives an empty configuration, as in Bukkit.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<String, Object> map) {
        super(map);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException ex) {
            Bukkit.getServer().print("[SEVERE] Cannot load " + file + ": " + ex.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            return new YamlConfiguration(normalize(new Yaml().load(reader)));
        } catch (RuntimeException ex) {
            Bukkit.getServer().print("[SEVERE] Cannot load configuration: " + ex.getMessage());
            return new YamlConfiguration();
        }
    }

    /** Maps with string keys all the way down, whatever the YAML's keys were. */
    private static Map<String, Object> normalize(Object node) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (node instanceof Map<?, ?> source) {
            source.forEach((key, value) -> map.put(String.valueOf(key), value instanceof Map ? normalize(value) : value));
        }
        return map;
    }
}
