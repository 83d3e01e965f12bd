// Stand-in for the Towny plugin: towns from plugins/Towny/towns.yml (name, residents by player
// name, nation, bank, bonus blocks), `/town <sub>` for add-on subcommands, and, like Towny, hits
// between residents of one nation cancelled at normal priority.
package com.palmergames.bukkit.towny;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Towny extends JavaPlugin implements Listener {
    private final Map<String, Town> towns = new LinkedHashMap<>();
    private final Map<UUID, Resident> residents = new HashMap<>();
    private File file;
    private YamlConfiguration yaml;

    @Override
    public void onEnable() {
        TownyCommandAddonAPI.clear();
        file = new File(getDataFolder(), "towns.yml");
        yaml = YamlConfiguration.loadConfiguration(file);
        Map<String, Nation> nations = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("towns");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                String nationName = section.getString(name + ".nation");
                Nation nation = nationName != null ? nations.computeIfAbsent(nationName.toLowerCase(Locale.ROOT), key -> new Nation(nationName)) : null;
                Town town = new Town(this, name, nation, section.getDouble(name + ".bank"), section.getInt(name + ".bonusBlocks"));
                for (String residentName : section.getStringList(name + ".residents")) {
                    Resident resident = new Resident(residentName, Player.offlineId(residentName), town);
                    town.getResidents().add(resident);
                    residents.put(resident.getUUID(), resident);
                }
                towns.put(name.toLowerCase(Locale.ROOT), town);
            }
        }
        getLogger().info("Loaded towns: " + towns.size());
        getServer().registerCommand(this, "town", (sender, command, label, args) -> {
            CommandExecutor sub = args.length > 0 ? TownyCommandAddonAPI.getSubCommand(TownyCommandAddonAPI.CommandType.TOWN, args[0]) : null;
            if (sub == null) {
                sender.sendMessage(Component.text("Unknown subcommand"));
                return true;
            }
            return sub.onCommand(sender, new Command(args[0].toLowerCase(Locale.ROOT), ""), args[0], Arrays.copyOfRange(args, 1, args.length));
        });
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player attacker && event.getEntity() instanceof Player victim) {
            Nation first = nation(attacker.getUniqueId());
            if (first != null && first == nation(victim.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    private Nation nation(UUID uuid) {
        Resident resident = residents.get(uuid);
        return resident != null && resident.hasTown() ? resident.getTownOrNull().getNationOrNull() : null;
    }

    public Resident getResident(UUID uuid) {
        return residents.get(uuid);
    }

    public Town getTown(String name) {
        return name != null ? towns.get(name.toLowerCase(Locale.ROOT)) : null;
    }

    public void save(Town town) {
        // Only the bank balance and bonus blocks are written back to towns.yml, so residents added
        // at run time are lost, whereas Towny saves the whole town record.
        yaml.set("towns." + town.getName() + ".bank", town.getAccount().getHoldingBalance());
        yaml.set("towns." + town.getName() + ".bonusBlocks", town.getBonusBlocks());
        try {
            yaml.save(file);
        } catch (Exception exception) {
            getLogger().log(Level.WARNING, "Could not save towns.yml", exception);
        }
    }
}
