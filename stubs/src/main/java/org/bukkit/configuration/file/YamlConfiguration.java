// Stand-in for the Paper API: a configuration loaded from a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // This stub reports a missing file, which Bukkit ignores, and a YAML syntax error throws
        // here instead of being logged.
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            config.setRoot(new Yaml().load(reader));
        } catch (IOException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration load(InputStream in) {
        YamlConfiguration config = new YamlConfiguration();
        config.setRoot(new Yaml().load(in));
        return config;
    }

    private void setRoot(Object data) {
        root = data instanceof Map<?, ?> map ? map : Map.of();
    }
}
