/*
 * Runs the plugin's server lifecycle. onLoad creates and loads the packet hook early; onEnable
 * writes the default config, enables that hook, then builds config, database and region access,
 * picks clan and Towny hooks, and hands them all to the capture registry before exposing commands,
 * placeholders and the listener. Three fields keep the objects that onDisable must shut down, in
 * order.
 */
package ru.pelririx.hcaptureevent;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.capture.CaptureRegistry;
import ru.pelririx.hcaptureevent.command.CommandHandler;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.hooks.HClansHook;
import ru.pelririx.hcaptureevent.hooks.PAPIHook;
import ru.pelririx.hcaptureevent.hooks.PacketEventsHook;
import ru.pelririx.hcaptureevent.hooks.TownyHook;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.hooks.clan.NoopClanHook;
import ru.pelririx.hcaptureevent.listener.CaptureListener;
import ru.pelririx.hcaptureevent.managers.RegionAccessManager;
import ru.pelririx.hcaptureevent.storage.HikariDatabase;

public class Main extends JavaPlugin {

    private CaptureRegistry captureRegistry;
    private PacketEventsHook packetEventsHook;
    private HikariDatabase database;

    @Override
    public void onLoad() {
        packetEventsHook = new PacketEventsHook(this);
        packetEventsHook.load();
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Rebuilds the hook when onLoad's instance is gone, as after onDisable nulls it; this
        // instance then gets enable without a prior load.
        if (packetEventsHook == null) packetEventsHook = new PacketEventsHook(this);
        packetEventsHook.enable();
        Config config = new Config(this);
        config.init();

        database = new HikariDatabase(this, config);
        database.init();
        RegionAccessManager regionAccess = new RegionAccessManager(this, database);

        PluginManager pm = getServer().getPluginManager();
        // Starts from a no-op hook so the registry always receives a non-null clan hook, replaced
        // only when the plugin is enabled.
        ClanHook clanHook = new NoopClanHook(config);
        if (pm.isPluginEnabled("hClans")) {
            HClansHook hclansHook = new HClansHook(config);
            hclansHook.init();
            clanHook = hclansHook;
        }
        // The Towny integration is also typed as a ClanHook, with the same no-op fallback.
        ClanHook townyHook = new NoopClanHook(config);
        if (pm.isPluginEnabled("Towny")) {
            TownyHook towny = new TownyHook(config);
            towny.init();
            townyHook = towny;
        }

        PAPIHook papiHook = new PAPIHook();

        ActionExecutor actionExecutor = new ActionExecutor(config, papiHook, this);
        captureRegistry = new CaptureRegistry(this, config, actionExecutor, clanHook, townyHook, packetEventsHook, database, regionAccess);
        captureRegistry.load();
        // Placeholders get the registry only after it has loaded its captures.
        papiHook.init(captureRegistry);

        CommandHandler commandHandler = new CommandHandler(captureRegistry, config, actionExecutor);
        // getPluginCommand returns null unless plugin.yml declares this command.
        PluginCommand cmd = getServer().getPluginCommand("hcaptureevent");
        cmd.setExecutor(commandHandler);
        cmd.setTabCompleter(commandHandler);

        pm.registerEvents(new CaptureListener(this, captureRegistry), this);
    }

    @Override
    public void onDisable() {
        // Registry cleanup runs before the database closes, while it can still be used.
        if (captureRegistry != null) captureRegistry.cleanup();
        if (packetEventsHook != null) {
            packetEventsHook.disable();
            packetEventsHook = null;
        }
        if (database != null) {
            database.close();
            // Nulling fields makes a repeated disable skip these steps.
            database = null;
        }
    }
}
