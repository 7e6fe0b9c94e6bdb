// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through snakeyaml; locations and item stacks are kept as maps typed by their "==" key. */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE = "==";

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            if (file.exists()) c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        // A YAML parse error escapes here as a runtime exception, whereas Bukkit logs it and
        // returns an empty configuration.
        c.loadFromString(new BufferedReader(reader).lines().collect(Collectors.joining("\n")));
        return c;
    }

    public void loadFromString(String contents) {
        map.clear();
        if (new Yaml().load(contents) instanceof Map<?, ?> root) root.forEach((k, v) -> map.put(String.valueOf(k), fromYaml(v)));
    }

    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(toYaml(this));
    }

    /**
     * Only these two types are rebuilt from a "==" map; Bukkit rebuilds any registered
     * serializable class, while other typed maps here become plain sections.
     */
    private static Object fromYaml(Object v) {
        if (v instanceof Map<?, ?> m) {
            if ("org.bukkit.Location".equals(m.get(TYPE))) return Location.deserialize(m);
            if ("org.bukkit.inventory.ItemStack".equals(m.get(TYPE))) return ItemStack.deserialize(m);
            ConfigurationSection s = new ConfigurationSection();
            m.forEach((k, x) -> s.getValues().put(String.valueOf(k), fromYaml(x)));
            return s;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(fromYaml(o));
            return out;
        }
        return v;
    }

    private static Object toYaml(Object v) {
        if (v instanceof ConfigurationSection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            s.getValues().forEach((k, x) -> out.put(k, toYaml(x)));
            return out;
        }
        if (v instanceof Location l) return typed("org.bukkit.Location", l.serialize());
        if (v instanceof ItemStack i) return typed("org.bukkit.inventory.ItemStack", i.serialize());
        if (v instanceof List<?> l) return l.stream().map(YamlConfiguration::toYaml).collect(Collectors.toCollection(ArrayList::new));
        return v;
    }

    private static Map<String, Object> typed(String type, Map<String, Object> fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(TYPE, type);
        out.putAll(fields);
        return out;
    }
}
