/*
 * Holds the settings of one capture zone, read from the YAML file passed to the constructor into
 * public fields. These cover world and region, capture and scoring rules, group-mode thresholds
 * and rewards, teleport, boss bar, schedule, display, armour and glow options, and action lists
 * for zone events. The constructor only stores the file; init performs the load and must run
 * before any field is read. The boolean helpers compare the mode, scoring type and rule strings
 * case-insensitively and return false when the string is null.
 */
package ru.pelririx.hcaptureevent.config.captures;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

public class CaptureConfig {
    private final File file;

    public String world;
    public String emptyValue;
    public String region;
    /**
     * Integer fields fall back to 0, booleans to false and lists to an empty list when their key
     * is absent, because init calls the getters without defaults.
     */
    public int capture_time;
    public int capture_points;
    public String capture_rule;
    public String mode;
    public String scoring_type;
    public int scoring_killPoints;
    public boolean multiplier;
    public boolean pauseCapture;
    public int minPlayers;
    public int leaderChangeInterval;
    public long hclans_expReward;
    public int hclans_minPlayersInZone;
    public int towny_minPlayersInZone;
    public double towny_moneyReward;
    public int towny_bonusBlocksReward;
    public boolean regionAccess_enable;
    public List<String> regionAccess_flags;
    public boolean teleport_enable;
    public String teleport_command;
    public String teleport_world;
    public double teleport_x;
    public double teleport_y;
    public double teleport_z;
    public float teleport_yaw;
    public float teleport_pitch;
    public boolean bossbar_enable;
    public String bossbar_title;
    public String bossbar_color;
    public String bossbar_style;
    public List<String> bossbar_flags;
    public List<String> bossbar_worlds;
    public List<String> time_start;
    public String time_zone;
    public String time_format;
    public boolean time_enable;
    /**
     * Maps the integer parsed from each key under actions.seconds to the action strings listed for
     * it; place_rewards does the same for actions.places.
     */
    public Map<Integer, List<String>> level_rewards;
    public Map<Integer, List<String>> place_rewards;
    public float display_size;
    public String display_color;
    public int display_density;
    public boolean display_enable;
    public boolean relationArmor_enable;
    public boolean relationArmor_alliesEnable;
    public String relationArmor_alliesColor;
    public boolean relationArmor_enemiesEnable;
    public String relationArmor_enemiesColor;
    public boolean zoneGlow_enable;
    public List<String> actions_start;
    public List<String> actions_stop;
    public List<String> actions_enter;
    public List<String> actions_exit;
    public List<String> actions_progress;
    public List<String> actions_leaderChange;
    public List<String> actions_minPlayers;
    public List<String> actions_noPermission;
    public List<String> actions_clanNoClan;

    public CaptureConfig(File file) {
        this.file = file;
    }

    public void init() {
        // Re-read on every call, so calling init again replaces the fields with the file's current
        // values. A missing or malformed file yields an empty configuration rather than an
        // exception here.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        world = config.getString("settings.world");
        region = config.getString("settings.region");
        mode = config.getString("settings.mode");
        capture_time = config.getInt("settings.capture.time");
        capture_points = config.getInt("settings.capture.points");
        capture_rule = config.getString("settings.capture.rule");
        scoring_type = config.getString("settings.capture.scoringType");
        scoring_killPoints = config.getInt("settings.capture.killPoints");
        multiplier = config.getBoolean("settings.capture.multiplier");
        pauseCapture = config.getBoolean("settings.capture.pauseCapture");
        minPlayers = config.getInt("settings.minPlayers");
        leaderChangeInterval = config.getInt("settings.leaderChangeInterval");
        hclans_expReward = config.getLong("settings.hclans.expReward");
        hclans_minPlayersInZone = config.getInt("settings.hclans.minPlayersInZone");
        towny_minPlayersInZone = config.getInt("settings.towny.minPlayersInZone");
        towny_moneyReward = config.getDouble("settings.towny.moneyReward");
        towny_bonusBlocksReward = config.getInt("settings.towny.bonusBlocksReward");
        regionAccess_enable = config.getBoolean("settings.regionAccess.enable");
        regionAccess_flags = config.getStringList("settings.regionAccess.flags");
        teleport_enable = config.getBoolean("settings.teleport.enable");
        teleport_command = config.getString("settings.teleport.command");
        teleport_world = config.getString("settings.teleport.world");
        teleport_x = config.getDouble("settings.teleport.x");
        teleport_y = config.getDouble("settings.teleport.y");
        teleport_z = config.getDouble("settings.teleport.z");
        // YAML numbers are read as double and narrowed to float, so yaw and pitch keep only float
        // precision; for example, 90.123456789 becomes about 90.12346.
        teleport_yaw = (float) config.getDouble("settings.teleport.yaw");
        teleport_pitch = (float) config.getDouble("settings.teleport.pitch");
        bossbar_enable = config.getBoolean("settings.bossbar.enable");
        bossbar_title = config.getString("settings.bossbar.title");
        bossbar_color = config.getString("settings.bossbar.color");
        bossbar_style = config.getString("settings.bossbar.style");
        bossbar_flags = config.getStringList("settings.bossbar.flags");
        bossbar_worlds = config.getStringList("settings.bossbar.worlds");
        time_start = config.getStringList("settings.time.start");
        time_zone = config.getString("settings.time.zone");
        time_format = config.getString("settings.time.format");
        time_enable = config.getBoolean("settings.time.enable");
        // A fresh map is built on each init, so keys removed from the file do not survive a
        // repeated load.
        level_rewards = new HashMap<>();
        // Unlike the other reads, this requires the actions.seconds section to exist:
        // getConfigurationSection returns null for an absent section, and getKeys would then
        // throw, as happens with a missing file. Each key must be a decimal integer or
        // Integer.parseInt throws NumberFormatException. Keys "01" and "1" both become 1, and the
        // one iterated later overwrites the other.
        for (String key : config.getConfigurationSection("actions.seconds").getKeys(false)) {
            level_rewards.put(Integer.parseInt(key), config.getStringList("actions.seconds." + key));
        }
        place_rewards = new HashMap<>();
        // Same rules as actions.seconds: the actions.places section must exist and every key must
        // parse as an integer.
        for (String key : config.getConfigurationSection("actions.places").getKeys(false)) {
            place_rewards.put(Integer.parseInt(key), config.getStringList("actions.places." + key));
        }
        // Read through a helper rather than getDouble so that text values with a float suffix are
        // accepted.
        display_size = getDisplaySize(config);
        display_color = config.getString("settings.display.color");
        display_enable = config.getBoolean("settings.display.enable");
        display_density = config.getInt("settings.display.density");
        relationArmor_enable = config.getBoolean("settings.relationArmor.enable");
        relationArmor_alliesEnable = config.getBoolean("settings.relationArmor.allies.enable");
        relationArmor_alliesColor = config.getString("settings.relationArmor.allies.color");
        relationArmor_enemiesEnable = config.getBoolean("settings.relationArmor.enemies.enable");
        relationArmor_enemiesColor = config.getString("settings.relationArmor.enemies.color");
        zoneGlow_enable = config.getBoolean("settings.zoneGlow.enable");
        actions_start = config.getStringList("actions.start");
        actions_stop = config.getStringList("actions.stop");
        actions_enter = config.getStringList("actions.enter");
        actions_exit = config.getStringList("actions.exit");
        actions_progress = config.getStringList("actions.progress");
        actions_leaderChange = config.getStringList("actions.leaderChange");
        actions_minPlayers = config.getStringList("actions.minPlayers");
        actions_noPermission = config.getStringList("actions.noPermission");
        actions_clanNoClan = config.getStringList("actions.clanNoClan");
    }

    // Reads the display size, also accepting values written with a trailing f/F suffix
    private float getDisplaySize(YamlConfiguration config) {
        // String.valueOf turns whatever object the YAML holds into text. A number such as 0.3
        // gives "0.3", the string "0.3f" stays as is, and an absent key gives "null", which
        // parseFloat rejects with NumberFormatException.
        String rawValue = String.valueOf(config.get("settings.display.size")).trim();
        // Only a single trailing character is removed, so "0.3f" becomes "0.3" and parses to 0.3.
        if (rawValue.endsWith("f") || rawValue.endsWith("F")) {
            rawValue = rawValue.substring(0, rawValue.length() - 1);
        }
        return Float.parseFloat(rawValue);
    }

    public boolean isHClansMode() {
        return mode != null && mode.equalsIgnoreCase("HCLANS");
    }

    public boolean isTownyMode() {
        return mode != null && mode.equalsIgnoreCase("TOWNY");
    }

    /**
     * False for any mode other than HCLANS or TOWNY, including a null mode.
     */
    public boolean isGroupMode() {
        return isHClansMode() || isTownyMode();
    }

    public boolean isGroupBoostEnabled() {
        return multiplier;
    }

    /**
     * Uses the Towny threshold only in TOWNY mode. Every other mode, including null or a mode that
     * is not a group mode, falls through to the hclans value.
     */
    public int getMinGroupPlayersInZone() {
        return isTownyMode() ? towny_minPlayersInZone : hclans_minPlayersInZone;
    }

    public boolean isTimeScoring() {
        return scoring_type != null && scoring_type.equalsIgnoreCase("TIME");
    }

    public boolean isKillScoring() {
        return scoring_type != null && scoring_type.equalsIgnoreCase("KILLS");
    }

    /**
     * CAPTURE and TIME are the only rule values tested; a rule matching neither makes both helpers
     * return false.
     */
    public boolean isCaptureRule() {
        return capture_rule != null && capture_rule.equalsIgnoreCase("CAPTURE");
    }

    public boolean isTimeRule() {
        return capture_rule != null && capture_rule.equalsIgnoreCase("TIME");
    }
}
