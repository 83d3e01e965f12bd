/*
 * Loads the plugin's main config.yml from its data folder into public fields that other code reads
 * directly. The fields cover general and database settings, chat messages, and lists of action
 * strings for each situation they handle. The constructor reads nothing; init does the whole load.
 * Until init has run, every field holds null, zero or false, and each later call overwrites them
 * all from the file's current contents.
 */
package ru.pelririx.hcaptureevent.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Config {
    /**
     * Supplies the data folder in which init looks for config.yml.
     */
    private final JavaPlugin plugin;

    /**
     * Substituted for every {prefix} placeholder in the message fields below, so it must be loaded
     * before any of them.
     */
    public String settings_prefix;
    public String settings_emptyValue;
    public String settings_database_type;
    public int settings_database_poolSize;
    public String settings_database_mysql_host;
    public int settings_database_mysql_port;
    public String settings_database_mysql_database;
    public String settings_database_mysql_username;
    public String settings_database_mysql_password;
    public boolean settings_database_mysql_useSsl;
    /**
     * Message fields hold the configured text with {prefix} already replaced; any other
     * placeholders are left as written for callers to fill in.
     */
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
     * Action lists are read with getStringList, which yields an empty list rather than null when a
     * key is missing, so callers can iterate them without a null check.
     */
    public List<String> actions_handleReloaded;
    public List<String> actions_handleNoPerms;
    public List<String> actions_handleStartedAll;
    public List<String> actions_handleStartedZone;
    public List<String> actions_handleStoppedAll;
    public List<String> actions_handleStoppedZone;
    public List<String> actions_handleAlreadyActive;
    public List<String> actions_handleNotActive;
    public List<String> actions_handleHelp;
    public List<String> actions_handleUnknownZone;
    public List<String> actions_handleNoZonesLoaded;
    public List<String> actions_handleForpostNoGroup;
    public List<String> actions_handleForpostNotCaptured;
    public List<String> actions_handleForpostNoLocation;
    public List<String> actions_handleForpostTeleported;

    public Config(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        // The file is re-read on each call, not cached. loadConfiguration returns an empty
        // configuration when the file is missing or unreadable, so settings then fall back to
        // null, 0, false or an empty list, and the message reads below fail.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // Read first because each message below uses it as the replacement text. String.replace
        // throws NullPointerException on a null replacement, so an absent settings.prefix makes
        // init fail at the first message.
        settings_prefix = config.getString("settings.prefix");
        settings_emptyValue = config.getString("settings.emptyValue");
        settings_database_type = config.getString("settings.database.type");
        // Numeric and boolean getters return 0 or false for an absent key, so a missing pool size
        // or port becomes zero without any error.
        settings_database_poolSize = config.getInt("settings.database.poolSize");
        settings_database_mysql_host = config.getString("settings.database.mysql.host");
        settings_database_mysql_port = config.getInt("settings.database.mysql.port");
        settings_database_mysql_database = config.getString("settings.database.mysql.database");
        settings_database_mysql_username = config.getString("settings.database.mysql.username");
        settings_database_mysql_password = config.getString("settings.database.mysql.password");
        settings_database_mysql_useSsl = config.getBoolean("settings.database.mysql.useSsl");
        // Every message key must exist: getString returns null for an absent key, and the chained
        // replace would throw, leaving later fields with their previous values. Example: prefix
        // "[Cap]" and text "{prefix} Reloaded" give "[Cap] Reloaded".
        messages_reloaded = config.getString("messages.reloaded").replace("{prefix}", settings_prefix);
        messages_startedAll = config.getString("messages.startedAll").replace("{prefix}", settings_prefix);
        messages_startedZone = config.getString("messages.startedZone").replace("{prefix}", settings_prefix);
        messages_stoppedAll = config.getString("messages.stoppedAll").replace("{prefix}", settings_prefix);
        messages_stoppedZone = config.getString("messages.stoppedZone").replace("{prefix}", settings_prefix);
        messages_noPermission = config.getString("messages.noPermission").replace("{prefix}", settings_prefix);
        messages_help = config.getString("messages.help").replace("{prefix}", settings_prefix);
        messages_alreadyActive = config.getString("messages.alreadyActive").replace("{prefix}", settings_prefix);
        messages_notActive = config.getString("messages.notActive").replace("{prefix}", settings_prefix);
        messages_unknownZone = config.getString("messages.unknownZone").replace("{prefix}", settings_prefix);
        messages_noZonesLoaded = config.getString("messages.noZonesLoaded").replace("{prefix}", settings_prefix);
        messages_capturesDirectoryCreateFailed = config.getString("messages.capturesDirectoryCreateFailed").replace("{prefix}", settings_prefix);
        messages_noZoneFiles = config.getString("messages.noZoneFiles").replace("{prefix}", settings_prefix);
        messages_zoneLoadFailed = config.getString("messages.zoneLoadFailed").replace("{prefix}", settings_prefix);
        actions_handleReloaded = config.getStringList("actions.handleReloaded");
        actions_handleNoPerms = config.getStringList("actions.handleNoPerms");
        actions_handleStartedAll = config.getStringList("actions.handleStartedAll");
        actions_handleStartedZone = config.getStringList("actions.handleStartedZone");
        actions_handleStoppedAll = config.getStringList("actions.handleStoppedAll");
        actions_handleStoppedZone = config.getStringList("actions.handleStoppedZone");
        actions_handleAlreadyActive = config.getStringList("actions.handleAlreadyActive");
        actions_handleNotActive = config.getStringList("actions.handleNotActive");
        actions_handleHelp = config.getStringList("actions.handleHelp");
        actions_handleUnknownZone = config.getStringList("actions.handleUnknownZone");
        actions_handleNoZonesLoaded = config.getStringList("actions.handleNoZonesLoaded");
        actions_handleForpostNoGroup = config.getStringList("actions.handleForpostNoGroup");
        actions_handleForpostNotCaptured = config.getStringList("actions.handleForpostNotCaptured");
        actions_handleForpostNoLocation = config.getStringList("actions.handleForpostNoLocation");
        actions_handleForpostTeleported = config.getStringList("actions.handleForpostTeleported");
    }
}
