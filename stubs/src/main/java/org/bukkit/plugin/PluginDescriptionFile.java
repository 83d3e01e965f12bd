// Stand-in for Bukkit's plugin.yml description: name, main, version, commands, permissions and
// dependencies.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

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

    /**
     * Read as plain maps, like Bukkit does, since command and permission names may hold dots.
     */
    public PluginDescriptionFile(Reader reader) {
        Map<?, ?> yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        name = string(yaml.get("name"));
        main = string(yaml.get("main"));
        version = string(yaml.get("version"));
        depend = list(yaml.get("depend"));
        softDepend = list(yaml.get("softdepend"));
        // Bukkit also demands a version and throws InvalidDescriptionException, while here a
        // missing version is left null and only name and main are checked.
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        if (yaml.get("commands") instanceof Map<?, ?> section) {
            section.forEach((command, value) -> {
                String usage = value instanceof Map<?, ?> properties ? string(properties.get("usage")) : null;
                commands.put(command.toString().toLowerCase(), usage != null ? usage : "/<command>");
            });
        }
        if (yaml.get("permissions") instanceof Map<?, ?> section) {
            section.forEach((node, value) -> {
                String fallback = value instanceof Map<?, ?> properties ? string(properties.get("default")) : null;
                permissions.put(node.toString().toLowerCase(), fallback != null ? fallback : "op");
            });
        }
    }

    private static String string(Object value) {
        return value != null ? value.toString() : null;
    }

    private static List<String> list(Object value) {
        return value instanceof List<?> items ? items.stream().map(Object::toString).toList() : List.of();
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

    /**
     * Bukkit returns each command's whole property map, but here only the usage is kept, keyed by
     * the lowercased name and defaulting to /<command>.
     */
    public Map<String, String> getCommands() {
        return commands;
    }

    /**
     * Bukkit returns Permission objects here, while this stub maps each lowercased node to its
     * default text, with op when none is set.
     */
    public Map<String, String> getPermissions() {
        return permissions;
    }
}
