/*
 * Reads config.yml from the plugin data folder into public fields that other code reads directly.
 * init must run before any field is used, and running it again reloads the file. Message strings
 * get the prefix substituted and go through HexSupport.format, while the action lists are stored
 * exactly as read.
 */
package ru.pelririx.hcaptureevent.config.plugin;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hcaptureevent.utils.HexSupport;

public class PluginConfig {

    /**
     * Used only to find the data folder when init runs.
     */
    private final JavaPlugin plugin;

    /**
     * The formatted value of settings.prefix, which is substituted for {prefix} in each message
     * below.
     */
    public String prefix;
    public String messages_reloaded;
    public String messages_startedAll;
    public String messages_startedZone;
    public String messages_stoppedAll;
    public String messages_stoppedZone;
    public String messages_noPermission;
    public String messages_help;
    public String messages_alreadyActive;
    public String messages_notActive;
    public String messages_unknownZone;
    public String messages_noZonesLoaded;
    public String messages_capturesDirectoryCreateFailed;
    public String messages_noZoneFiles;
    public String messages_zoneLoadFailed;

    /**
     * Action lines read straight from the actions section. Bukkit's getStringList returns an empty
     * list for a missing key, so after init these fields are never null.
     */
    public List<String> actions_handleReloaded;
    public List<String> actions_handleNoPerms;
    public List<String> actions_handleAlreadyActive;
    public List<String> actions_handleNotActive;
    public List<String> actions_handleHelp;
    public List<String> actions_handleUnknownZone;
    public List<String> actions_handleNoZonesLoaded;

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Re-reads the file on every call and overwrites every field instead of merging, so calling it
     * again is how edits on disk take effect.
     */
    public void init() {
        File f = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(f);
        // The prefix must be set first because every message line below substitutes it.
        prefix = HexSupport.format(config.getString("settings.prefix"));
        // The prefix is inserted before formatting, so the whole message, including the already
        // formatted prefix, passes through HexSupport.format again. Other tokens such as {path},
        // {file} and {error} are left in place for callers to replace.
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

        actions_handleReloaded = config.getStringList("actions.handleReloaded");
        actions_handleNoPerms = config.getStringList("actions.handleNoPerms");
        actions_handleAlreadyActive = config.getStringList("actions.handleAlreadyActive");
        actions_handleNotActive = config.getStringList("actions.handleNotActive");
        actions_handleHelp = config.getStringList("actions.handleHelp");
        actions_handleUnknownZone = config.getStringList("actions.handleUnknownZone");
        actions_handleNoZonesLoaded = config.getStringList("actions.handleNoZonesLoaded");
    }

}
