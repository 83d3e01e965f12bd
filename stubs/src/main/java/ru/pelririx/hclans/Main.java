// Stand-in for the hClans plugin: clans from plugins/hClans/clans.yml (name, members by player
// name, exp), `/clan <sub>` for registered subcommands, exp changes printed and saved.
package ru.pelririx.hclans;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.api.SubCommand;

public class Main extends JavaPlugin {
    public ClanApi clanManager;

    @Override
    public void onEnable() {
        ClanManager manager = new ClanManager(new File(getDataFolder(), "clans.yml"));
        clanManager = manager;
        getServer().registerCommand(this, "clan", (sender, command, label, args) -> {
            SubCommand sub = args.length > 0 ? manager.subCommands.get(args[0].toLowerCase(Locale.ROOT)) : null;
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Component.text("Только для игроков"));
            } else if (sub == null) {
                sender.sendMessage(Component.text("Неизвестная подкоманда"));
            } else {
                sub.execute(player, args[0], Arrays.copyOfRange(args, 1, args.length));
            }
            return true;
        });
    }

    private final class ClanManager implements ClanApi {
        private final File file;
        private final YamlConfiguration yaml;
        private final Map<String, Clan> clans = new LinkedHashMap<>();
        private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

        private ClanManager(File file) {
            this.file = file;
            this.yaml = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection section = yaml.getConfigurationSection("clans");
            if (section != null) {
                for (String name : section.getKeys(false)) {
                    Set<UUID> members = new LinkedHashSet<>();
                    for (String member : section.getStringList(name + ".members")) {
                        members.add(Player.offlineId(member));
                    }
                    clans.put(name.toLowerCase(Locale.ROOT), new Clan(name, Collections.unmodifiableSet(members)));
                }
            }
            getLogger().info("Loaded clans: " + clans.size());
        }

        @Override
        public boolean hasClan(UUID playerId) {
            return getClanByPlayer(playerId).isPresent();
        }

        @Override
        public Optional<Clan> getClanByPlayer(UUID playerId) {
            return clans.values().stream().filter(clan -> clan.memberIds().contains(playerId)).findFirst();
        }

        @Override
        public Optional<Clan> getClan(String name) {
            return Optional.ofNullable(name != null ? clans.get(name.toLowerCase(Locale.ROOT)) : null);
        }

        @Override
        public void addClanExp(String clanName, long amount) {
            Clan clan = getClan(clanName).orElseThrow(() -> new IllegalArgumentException("Нет клана " + clanName));
            String path = "clans." + clan.name() + ".exp";
            long exp = yaml.getLong(path) + amount;
            yaml.set(path, exp);
            try {
                yaml.save(file);
            } catch (Exception exception) {
                getLogger().log(Level.WARNING, "Не удалось сохранить clans.yml", exception);
            }
            getLogger().info("Клан " + clan.name() + " exp " + exp + " (+" + amount + ")");
        }

        @Override
        public void registerSubCommand(String name, SubCommand command) {
            if (subCommands.putIfAbsent(name.toLowerCase(Locale.ROOT), command) != null) {
                throw new IllegalArgumentException("Подкоманда " + name + " уже есть");
            }
        }

        @Override
        public void unregisterSubCommand(String name) {
            subCommands.remove(name.toLowerCase(Locale.ROOT));
        }
    }
}
