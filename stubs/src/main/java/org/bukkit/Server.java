// The stand-in Paper server: worlds from server.yml, host plugins, plugins/*.jar (or the plugin
// on the class path, for tests), one main thread ticking 20 times a second, a console read line by
// line, and every message a player or the console receives printed as one line.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server implements Audience {
    /** The host plugins the stand-in can run, enabled first when server.yml lists them. */
    private static final Map<String, Supplier<JavaPlugin>> HOSTS = new LinkedHashMap<>();

    static {
        HOSTS.put("WorldGuard", com.sk89q.worldguard.bukkit.WorldGuardPlugin::new);
        HOSTS.put("PlaceholderAPI", me.clip.placeholderapi.PlaceholderAPIPlugin::new);
        HOSTS.put("Essentials", com.earth2me.essentials.Essentials::new);
        HOSTS.put("Vault", net.milkbowl.vault.Vault::new);
        HOSTS.put("hClans", ru.pelririx.hclans.Main::new);
        HOSTS.put("Towny", com.palmergames.bukkit.towny.Towny::new);
    }

    private final File folder;
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> enabledOrder = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final Logger logger = Logger.getLogger("Server");

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar standin-server-all.jar <server folder>");
            System.exit(2);
        }
        Server server = new Server(new File(args[0]), System.out);
        server.start();
        server.console(System.in);
    }

    // ---------------------------------------------------------------- start and stop

    public void start() {
        Bukkit.setServer(this);
        installLogging();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(folder, "server.yml"));
        for (String name : config.getStringList("worlds")) {
            worlds.put(name.toLowerCase(Locale.ROOT), new World(name));
        }
        if (worlds.isEmpty()) {
            worlds.put("world", new World("world"));
        }
        for (String host : config.getStringList("hosts")) {
            Supplier<JavaPlugin> factory = HOSTS.get(host);
            if (factory == null) {
                logger.warning("Unknown host plugin " + host);
                continue;
            }
            JavaPlugin plugin = factory.get();
            plugin.init(this, new PluginDescriptionFile(host, plugin.getClass().getName(), "standin"), dataFolder(host), name -> null);
            pluginManager.addPlugin(plugin);
            plugin.onLoad();
            enable(plugin);
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                load(jar, loaded);
            }
        }
        URL classpathPlugin = Server.class.getClassLoader().getResource("plugin.yml");
        if (classpathPlugin != null) {
            ClassLoader loader = Server.class.getClassLoader();
            try (InputStream yml = classpathPlugin.openStream()) {
                load(yml, loader, loader::getResource, loaded);
            } catch (Exception exception) {
                logger.log(Level.SEVERE, "Could not load plugin.yml", exception);
            }
        }
        for (JavaPlugin plugin : loaded) {
            plugin.onLoad();
        }
        for (JavaPlugin plugin : dependencyOrder(loaded)) {
            enable(plugin);
        }
        logger.info("Done: " + worlds.keySet().size() + " worlds, " + pluginManager.getPlugins().size() + " plugins");
    }

    public void shutdown() {
        List<JavaPlugin> order = new ArrayList<>(enabledOrder);
        java.util.Collections.reverse(order);
        for (JavaPlugin plugin : order) {
            disable(plugin);
        }
        // Plugin threads named after their plugin (such as a database queue) get a moment to end.
        long deadline = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (JavaPlugin plugin : order) {
                if (thread.getName().startsWith(plugin.getName() + "-")) {
                    try {
                        thread.join(Math.max(1, deadline - System.currentTimeMillis()));
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        logger.info("Server stopped");
    }

    private void load(File jar, List<JavaPlugin> loaded) {
        try (JarFile jarFile = new JarFile(jar)) {
            ZipEntry entry = jarFile.getEntry("plugin.yml");
            if (entry == null) {
                logger.severe("Could not load " + jar.getName() + ": no plugin.yml");
                return;
            }
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader());
            load(jarFile.getInputStream(entry), loader, loader::findResource, loaded);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Could not load " + jar.getName(), exception);
        }
    }

    private void load(InputStream yml, ClassLoader loader, Function<String, URL> resources, List<JavaPlugin> loaded) {
        try (Reader reader = new InputStreamReader(yml, StandardCharsets.UTF_8)) {
            PluginDescriptionFile description = new PluginDescriptionFile(reader);
            for (String dependency : description.getDepend()) {
                if (pluginManager.getPlugin(dependency) == null) {
                    logger.severe("Could not load " + description.getName() + ": Unknown dependency " + dependency);
                    return;
                }
            }
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(this, description, dataFolder(description.getName()), resources);
            for (Map.Entry<String, String> command : description.getCommands().entrySet()) {
                commands.put(command.getKey(), new PluginCommand(command.getKey(), command.getValue(), plugin));
            }
            permissionDefaults.putAll(description.getPermissions());
            pluginManager.addPlugin(plugin);
            loaded.add(plugin);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Could not load plugin", exception);
        }
    }

    private List<JavaPlugin> dependencyOrder(List<JavaPlugin> loaded) {
        List<JavaPlugin> order = new ArrayList<>();
        List<JavaPlugin> pending = new ArrayList<>(loaded);
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream().filter(plugin -> {
                List<String> needs = new ArrayList<>(plugin.getDescription().getDepend());
                needs.addAll(plugin.getDescription().getSoftDepend());
                return needs.stream().noneMatch(name -> pending.stream().anyMatch(other -> other.getName().equals(name)));
            }).findFirst().orElse(pending.get(0));
            pending.remove(next);
            order.add(next);
        }
        return order;
    }

    private void enable(JavaPlugin plugin) {
        logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
            enabledOrder.add(plugin);
        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disable(plugin);
        }
    }

    public void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            logger.info("Disabling " + plugin.getName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable throwable) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
            }
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        servicesManager.unregisterAll(plugin);
        enabledOrder.remove(plugin);
    }

    private File dataFolder(String name) {
        return new File(new File(folder, "plugins"), name);
    }

    // ---------------------------------------------------------------- ticking and the console

    public void tick() {
        scheduler.tick();
        for (Player player : List.copyOf(players.values())) {
            player.flushBossBars();
        }
    }

    /**
     * Reads console lines from input while the main thread ticks 20 times a second. A wait line
     * pauses reading; stop, or the end of the input, stops the server.
     */
    public void console(InputStream input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = "\u0000end";
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(end);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long resumeAt = 0;
        boolean running = true;
        while (running) {
            long started = System.nanoTime();
            tick();
            while (running && scheduler.currentTick() >= resumeAt) {
                String line = lines.poll();
                if (line == null) {
                    break;
                }
                String command = line.equals(end) ? "stop" : line;
                synchronized (this) {
                    out.println("> " + command);
                }
                if (command.trim().startsWith("wait ")) {
                    resumeAt = scheduler.currentTick() + Math.round(parseDouble(command.trim().substring(5)) * 20);
                    break;
                }
                running = run(command);
            }
            long sleep = 50 - (System.nanoTime() - started) / 1_000_000;
            if (running && sleep > 0) {
                Thread.sleep(sleep);
            }
        }
    }

    /**
     * Runs one console line on the calling thread, which acts as the main thread. A wait line ticks
     * the server for that many seconds. Returns false for stop.
     */
    public boolean run(String line) {
        String trimmed = line.trim();
        String[] words = trimmed.split(" +");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> {
                    return true;
                }
                case "stop" -> {
                    shutdown();
                    return false;
                }
                case "wait" -> {
                    long ticks = Math.round(parseDouble(words[1]) * 20);
                    for (long i = 0; i < ticks; i++) {
                        tick();
                        Thread.sleep(1);
                    }
                }
                case "join" -> join(words);
                case "quit" -> {
                    Player player = player(words[1]);
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    players.remove(player.getUniqueId());
                    player.setOnline(false);
                    logger.info(player.getName() + " left the game");
                }
                case "tp" -> {
                    Player player = player(words[1]);
                    World world = words.length > 5 ? world(words[5]) : player.getWorld();
                    player.teleport(new Location(world, parseDouble(words[2]), parseDouble(words[3]), parseDouble(words[4])));
                }
                case "gamemode" -> player(words[2]).setGameMode(GameMode.valueOf(words[1].toUpperCase(Locale.ROOT)));
                case "fly" -> {
                    Player player = player(words[1]);
                    player.setAllowFlight(true);
                    player.setFlying(true);
                }
                case "perm" -> {
                    player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
                    logger.info(words[1] + " " + words[2] + " = " + Boolean.parseBoolean(words[3]));
                }
                case "op" -> {
                    player(words[1]).setOp(true);
                    logger.info("Made " + words[1] + " a server operator");
                }
                case "kill" -> {
                    Player victim = player(words[1]);
                    Player killer = words.length > 2 ? player(words[2]) : null;
                    victim.setKiller(killer);
                    victim.setDead(true);
                    print(victim.getName(), "death", killer != null ? "killed by " + killer.getName() : "died");
                    pluginManager.callEvent(new PlayerDeathEvent(victim));
                }
                case "respawn" -> {
                    Player player = player(words[1]);
                    pluginManager.callEvent(new PlayerRespawnEvent(player));
                    player.setDead(false);
                    player.setKiller(null);
                    player.teleport(spawn(defaultWorld()));
                }
                case "hit" -> {
                    Player attacker = player(words[1]);
                    Player victim = player(words[2]);
                    EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim);
                    pluginManager.callEvent(event);
                    print(attacker.getName(), "hit", victim.getName() + (event.isCancelled() ? " (cancelled)" : " (went through)"));
                }
                case "as" -> player(words[1]).performCommand(trimmed.split(" +", 3)[2]);
                case "tab" -> {
                    String rest = line.replaceFirst("^\\s*tab\\s+\\S+\\s+", "");
                    CommandSender sender = words[1].equalsIgnoreCase("console") ? console : player(words[1]);
                    print(sender.getName(), "tab", String.join(", ", tabComplete(sender, rest)));
                }
                default -> dispatchCommand(console, trimmed);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            logger.warning("Cannot run '" + trimmed + "': " + exception.getMessage());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private void join(String[] words) {
        String name = words[1];
        if (getPlayer(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Location location = words.length > 5
                ? new Location(world(words[2]), parseDouble(words[3]), parseDouble(words[4]), parseDouble(words[5]))
                : spawn(defaultWorld());
        Player player = new Player(name, nextEntityId(), location);
        players.put(player.getUniqueId(), player);
        logger.info(name + " joined the game at " + location);
    }

    private static double parseDouble(String text) {
        return Double.parseDouble(text);
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private World world(String name) {
        World world = getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private World defaultWorld() {
        return worlds.values().iterator().next();
    }

    private Location spawn(World world) {
        return new Location(world, 0.5, 64, 0.5);
    }

    // ---------------------------------------------------------------- commands

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command"));
            return false;
        }
        try {
            CommandExecutor executor = command.getExecutor();
            boolean success = executor != null && executor.onCommand(sender, command, label, args);
            if (!success && !command.getUsage().isEmpty()) {
                sender.sendMessage(Component.text(command.getUsage().replace("<command>", label)));
            }
            return success;
        } catch (Throwable throwable) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", throwable);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getTabCompleter() == null || parts.length < 2) {
            return List.of();
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result != null ? result : List.of();
    }

    /**
     * For host plugins, which declare their commands here rather than in a plugin.yml.
     */
    public void registerCommand(Plugin plugin, String name, CommandExecutor executor) {
        PluginCommand command = new PluginCommand(name, "", plugin);
        command.setExecutor(executor);
        commands.put(name, command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public String getPermissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    // ---------------------------------------------------------------- lookups

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public Player getPlayer(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public World getWorld(String name) {
        return name != null ? worlds.get(name.toLowerCase(Locale.ROOT)) : null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    // ---------------------------------------------------------------- output

    /**
     * A broadcast goes to every player and to the console.
     */
    @Override
    public void sendMessage(Component message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    public String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public void print(String who, String kind, String what) {
        String line = "[" + who + "] " + kind + ": " + what;
        synchronized (this) {
            out.println(line);
            printed.add(line);
        }
    }

    /**
     * Everything printed so far, for tests.
     */
    public synchronized List<String> printed() {
        return new ArrayList<>(printed);
    }

    private void installLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        SimpleFormatter formatter = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName() == null ? "Server" : record.getLoggerName();
                String text = formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    text += ": " + record.getThrown();
                }
                synchronized (Server.this) {
                    String line = "[" + name.substring(name.lastIndexOf('.') + 1) + "] " + record.getLevel() + " " + text;
                    out.println(line);
                    printed.add(line);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        root.setLevel(Level.INFO);
    }
}
