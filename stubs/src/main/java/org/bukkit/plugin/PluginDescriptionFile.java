// Stand-in for Bukkit's plugin.yml description: name, main, version, commands, permissions and
// dependencies.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    /** Command name to usage text. */
    private final Map<String, String> commands = new LinkedHashMap<>();
    /** Permission node to its default: true, false, op or not op. */
    private final Map<String, String> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String main, String version) {
        this.name = name;
        this.main = main;
        this.version = version;
        this.depend = List.of();
        this.softDepend = List.of();
    }

    public PluginDescriptionFile(Reader reader) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(reader);
        name = yaml.getString("name");
        main = yaml.getString("main");
        version = yaml.getString("version");
        depend = yaml.getStringList("depend");
        softDepend = yaml.getStringList("softdepend");
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        ConfigurationSection commandSection = yaml.getConfigurationSection("commands");
        if (commandSection != null) {
            for (String command : commandSection.getKeys(false)) {
                String usage = commandSection.getString(command + ".usage");
                commands.put(command.toLowerCase(), usage != null ? usage : "/<command>");
            }
        }
        ConfigurationSection permissionSection = yaml.getConfigurationSection("permissions");
        if (permissionSection != null) {
            for (String node : permissionSection.getKeys(false)) {
                String fallback = permissionSection.getString(node + ".default");
                permissions.put(node.toLowerCase(), fallback != null ? fallback : "op");
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, String> getCommands() {
        return commands;
    }

    public Map<String, String> getPermissions() {
        return permissions;
    }
}
