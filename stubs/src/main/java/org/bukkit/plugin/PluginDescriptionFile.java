// Stand-in for the Paper API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.util.Map;
import org.bukkit.configuration.file.FileConfiguration;

public class PluginDescriptionFile {
    private final FileConfiguration yaml;

    public PluginDescriptionFile(FileConfiguration yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public Map<?, ?> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> map ? map : Map.of();
    }

    /** The permission's "default" in plugin.yml: true, false or op. */
    public String getPermissionDefault(String permission) {
        // A listed permission with no default gives "null" here, where Bukkit uses the plug-in's
        // default-permission, which is op unless set.
        return yaml.get("permissions") instanceof Map<?, ?> map && map.get(permission) instanceof Map<?, ?> node
            ? String.valueOf(node.get("default")) : "op";
    }
}
