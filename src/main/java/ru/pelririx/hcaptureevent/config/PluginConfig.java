/*
 * Reads config.yml from the plugin's data folder into public fields for later use. Messages get
 * the prefix substituted and pass through HexSupport.format; action lists are stored as read.
 * Fields stay null until init runs. Calling init again re-reads the file and replaces every field.
 */
package ru.pelririx.hcaptureevent.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hcaptureevent.utils.HexSupport;

public class PluginConfig {

    /**
     * Used only to locate the data folder that holds config.yml.
     */
    private final JavaPlugin plugin;

    /**
     * Each message is stored already formatted, with {prefix} replaced by the formatted prefix.
     */
    public String prefix,
    messages_reloaded,
    messages_startedAll,
    messages_startedZone,
    messages_stoppedAll,
    messages_stoppedZone,
    messages_noPermission,
    messages_help,
    messages_alreadyActive,
    messages_notActive,
    messages_unknownZone,
    messages_noZonesLoaded,
    messages_capturesDirectoryCreateFailed,
    messages_noZoneFiles,
    messages_zoneLoadFailed;

    /**
     * Raw string lists; a key missing from the file gives an empty list, because Bukkit's
     * getStringList returns one.
     */
    public List<String> actions_handleReloaded, actions_handleNoPerms, actions_handleAlreadyActive, actions_handleNotActive, actions_handleHelp, actions_handleUnknownZone, actions_handleNoZonesLoaded;


    public PluginConfig(JavaPlugin plugin) {this.plugin = plugin;}

    /**
     * A missing config.yml yields an empty configuration rather than an error, since
     * loadConfiguration does not throw for an absent file.
     */
    public void init() {
        final File configFile = new File(plugin.getDataFolder(), "config.yml");
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // The prefix must be set first because every message line below substitutes it.
        prefix = HexSupport.format(config.getString("settings.prefix"));
        // Every messages key must exist, because replace is called directly on what getString
        // returns. For "{prefix} Reloaded" with prefix "P", the text becomes "P Reloaded" and is
        // then formatted, so the prefix passes through HexSupport.format twice.
        messages_reloaded = HexSupport.format(config.getString("messages.reloaded").replace("{prefix}", prefix));
        messages_startedAll = HexSupport.format(config.getString("messages.startedAll").replace("{prefix}", prefix));
        messages_startedZone = HexSupport.format(config.getString("messages.startedZone").replace("{prefix}", prefix));
        messages_stoppedAll = HexSupport.format(config.getString("messages.stoppedAll").replace("{prefix}", prefix));
        messages_stoppedZone = HexSupport.format(config.getString("messages.stoppedZone").replace("{prefix}", prefix));
        messages_noPermission = HexSupport.format(config.getString("messages.noPermission").replace("{prefix}", prefix));
        messages_help = HexSupport.format(config.getString("messages.help").replace("{prefix}", prefix));
        messages_alreadyActive = HexSupport.format(config.getString("messages.alreadyActive").replace("{prefix}", prefix));
        messages_notActive = HexSupport.format(config.getString("messages.notActive").replace("{prefix}", prefix));
        messages_unknownZone = HexSupport.format(config.getString("messages.unknownZone").replace("{prefix}", prefix));
        messages_noZonesLoaded = HexSupport.format(config.getString("messages.noZonesLoaded").replace("{prefix}", prefix));
        messages_capturesDirectoryCreateFailed = HexSupport.format(config.getString("messages.capturesDirectoryCreateFailed").replace("{prefix}", prefix));
        messages_noZoneFiles = HexSupport.format(config.getString("messages.noZoneFiles").replace("{prefix}", prefix));
        messages_zoneLoadFailed = HexSupport.format(config.getString("messages.zoneLoadFailed").replace("{prefix}", prefix));

        // Unlike the messages, these lists get no prefix substitution and no formatting.
        actions_handleReloaded = config.getStringList("actions.handleReloaded");
        actions_handleNoPerms = config.getStringList("actions.handleNoPerms");
        actions_handleAlreadyActive = config.getStringList("actions.handleAlreadyActive");
        actions_handleNotActive = config.getStringList("actions.handleNotActive");
        actions_handleHelp = config.getStringList("actions.handleHelp");
        actions_handleUnknownZone = config.getStringList("actions.handleUnknownZone");
        actions_handleNoZonesLoaded = config.getStringList("actions.handleNoZonesLoaded");
    }

}
