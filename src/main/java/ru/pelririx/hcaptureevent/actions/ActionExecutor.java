/*
 * Runs configured action lines for an event and turns each into player-facing output, commands or
 * economy changes. Each line's bracketed tag selects a handler from a static table, and the rest
 * of the line has event placeholders filled in before it is handed over with the player and
 * location. A null player makes a handler act on every online player, and location handlers use
 * every online player's position. Titles, action bars and boss bars keep per-player scheduler task
 * ids in concurrent maps, so a newer display cancels the older refresh task. Vault economy methods
 * are resolved reflectively once, at construction.
 */
package ru.pelririx.hcaptureevent.actions;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Effect;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Firework;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.RegisteredServiceProvider;

import ru.pelririx.hcaptureevent.Main;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.hooks.PAPIHook;
import ru.pelririx.hcaptureevent.utils.MMSupport;

public final class ActionExecutor {
	private final Config config;
	private final PAPIHook papiHook;
	private final Main plugin;
	/**
	 * Per-player id of the repeating refresh task for the current title; cancelTask removes the
	 * entry when it stops the task, so at most one refresh runs per player for each display kind.
	 */
	private final Map<UUID, Integer> activeTitleTasks = new ConcurrentHashMap<>();
	private final Map<UUID, Integer> activeActionBarTasks = new ConcurrentHashMap<>();
	private final Map<UUID, Integer> activeBossBarTasks = new ConcurrentHashMap<>();
	/**
	 * Boss bar currently shown to each player. The delayed removal in sendBossBarToPlayer compares
	 * by identity against this entry, so a bar that has since been replaced is left alone.
	 */
	private final Map<UUID, BossBar> activeBossBars = new ConcurrentHashMap<>();

	/**
	 * Vault economy provider and its methods, looked up by reflection. The provider stays null
	 * when Vault isn't loaded or no economy is registered, and handleVault checks it first so the
	 * Method fields are never invoked while unset.
	 */
	private Object economyProvider;
	private Method economyDeposit;
	private Method economyWithdraw;
	private Method economyGetBalance;

	public ActionExecutor(Config config, PAPIHook papiHook, Main plugin) {
		this.config = config;
		this.papiHook = papiHook;
		this.plugin = plugin;
		// The economy lookup happens only here, so an economy service registered after this
		// executor is built is not picked up.
		setupVaultReflection();
	}

	/**
	 * Every String argument is used as a replace() value below, and String.replace throws
	 * NullPointerException on a null replacement, so callers must pass empty strings instead of
	 * null. A null player only empties {player} and widens the targets to all online players.
	 */
	public void execute(Player player, List<String> actions, Location loc, int progress, String timeLeft, String clan, String clanProgress, String town, String townProgress, long clanExp, double townMoneyReward, int townBonusBlocksReward, String capitan, String capitanPlayer, String captureRule, int capturePoints, int place, String zone, String zones, int count, String groupType) {
		if (actions == null) return;
		for (String actionLine : actions) {
			if (actionLine == null || actionLine.trim().isEmpty()) continue;

			// Splits only at the first space into tag and content, e.g. "[SOUND] sound:
			// BLOCK_NOTE_BLOCK_PLING && pitch: 2" gives "[SOUND]" and "sound:
			// BLOCK_NOTE_BLOCK_PLING && pitch: 2". A line starting with a space gives an empty tag
			// and is skipped.
			String[] split = actionLine.split(" ", 2);
			if (split.length == 0 || split[0].trim().isEmpty()) continue;

			String actionType = split[0].trim();
			if (actionType.equals("[]") || actionType.isEmpty()) continue;

			String content = split.length > 1 ? split[1].trim() : "";
			// "{zone}" does not match inside "{zones}" because the closing brace differs, so the
			// order of these two replacements doesn't matter.
			content = content.replace("{player}", player != null ? player.getName() : "")
				.replace("{prefix}", config.settings_prefix)
				.replace("{timeLeft}", timeLeft)
				.replace("{progress}", String.valueOf(progress))
				.replace("{clan}", clan)
				.replace("{clanProgress}", clanProgress)
				.replace("{town}", town)
				.replace("{townProgress}", townProgress)
				.replace("{clanExp}", String.valueOf(clanExp))
				.replace("{townMoneyReward}", String.valueOf(townMoneyReward))
				.replace("{townBonusBlocksReward}", String.valueOf(townBonusBlocksReward))
				.replace("{capitan}", capitan)
				.replace("{capitanPlayer}", capitanPlayer)
				.replace("{captureRule}", captureRule)
				.replace("{capturePoints}", String.valueOf(capturePoints))
				.replace("{place}", String.valueOf(place))
				.replace("{zone}", zone)
				.replace("{zones}", zones)
				.replace("{count}", String.valueOf(count))
				.replace("{type}", groupType);

			// The tag is upper-cased before lookup, so "[message]" matches "[MESSAGE]". Unknown
			// tags are skipped silently. A handler exception from parsing or valueOf leaves
			// execute, so later lines in the same list don't run.
			Action actionHandler = ActionFactory.actions.get(actionType.toUpperCase());
			if (actionHandler != null) {
				actionHandler.execute(this, player, content, loc);
			}
		}
	}

	private void setupVaultReflection() {
		try {
			// Class.forName throws when Vault isn't on the classpath, and the Throwable catch also
			// covers linkage errors. If the provider is found but a getMethod call fails, the
			// catch sets the provider back to null so no half-set state remains.
			Class<?> eco = Class.forName("net.milkbowl.vault.economy.Economy");
			RegisteredServiceProvider<?> reg = Bukkit.getServicesManager()
				.getRegistration(eco);
			if (reg == null) {
				return;
			}
			this.economyProvider = reg.getProvider();
			this.economyDeposit = eco.getMethod("depositPlayer", OfflinePlayer.class, double.class);
			this.economyWithdraw = eco.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
			this.economyGetBalance = eco.getMethod("getBalance", OfflinePlayer.class);
		} catch (Throwable ignored) {
			this.economyProvider = null;
		}
	}

	private void handleVault(Player player, String content) {
		if (this.economyProvider == null) {
			return;
		}
		// Content looks like "action: set && count: 500"; the action defaults to give and the
		// amount to 1.0.
		Map<String, String> params = this.parseParams(content);
		String action = params.getOrDefault("action", "give");
		double amount = Double.parseDouble(params.getOrDefault("count", "1.0"));
		if (player == null) {
			Bukkit.getOnlinePlayers().forEach(p -> this.executeVaultAction(p, action, amount));
		} else {
			this.executeVaultAction(player, action, amount);
		}
	}

	private void executeVaultAction(Player p, String action, double amount) {
		try {
			// Unrecognised action names do nothing, and a failure from the economy calls is
			// logged.
			switch (action.toLowerCase()) {
				case "give":
				case "add": {
					this.economyDeposit.invoke(this.economyProvider, p, amount);
					break;
				}
				case "remove":
				case "take":
				case "delete": {
					this.economyWithdraw.invoke(this.economyProvider, p, amount);
					break;
				}
				case "clear": {
					// clear withdraws the whole balance only when it is positive, e.g. 320 becomes
					// 0, while a zero or negative balance is left untouched.
					double currentBalance = ((Number) this.economyGetBalance.invoke(this.economyProvider, p)).doubleValue();
					if (currentBalance > 0.0) {
						this.economyWithdraw.invoke(this.economyProvider, p, currentBalance);
					}
					break;
				}
				case "set": {
					double currentBalance = ((Number) this.economyGetBalance.invoke(this.economyProvider, p)).doubleValue();
					// Moves the balance to the target through one deposit or withdrawal, e.g.
					// target 500 with balance 320 deposits 180, and balance 650 withdraws 150. An
					// equal balance makes no call.
					double diff = amount - currentBalance;
					if (diff > 0.0) {
						this.economyDeposit.invoke(this.economyProvider, p, diff);
						break;
					}
					if (diff < 0.0) {
						this.economyWithdraw.invoke(this.economyProvider, p, Math.abs(diff));
					}
					break;
				}
			}
		} catch (Throwable throwable) {
			this.plugin.getLogger().log(Level.WARNING, "Не удалось выполнить действие Vault для игрока " + p.getName() + ".", throwable);
		}
	}

	private void handleClose(Player player) {
		if (player == null) {
			Bukkit.getOnlinePlayers().forEach(HumanEntity::closeInventory);
		} else {
			player.closeInventory();
		}
	}

	private void handlePlayer(Player player, String content) {
		Map<String, String> params = this.parseParams(content);
		// The command comes from the "execute" key and falls back to /spawn when the key is
		// absent.
		String command = params.getOrDefault("execute", "/spawn");
		if (player == null) {
			Bukkit.getOnlinePlayers().forEach(p -> this.executePlayerCommand(p, command));
		} else {
			this.executePlayerCommand(player, command);
		}
	}

	private void executePlayerCommand(Player p, String command) {
		// {player} is filled per target before PAPI placeholders, so a null-player broadcast still
		// gets each recipient's own name. The leading slash is stripped because performCommand
		// takes the command without it.
		String cmd = this.formatWithPlaceholders(command.replace("{player}", p.getName()), p);
		if (cmd.startsWith("/")) {
			cmd = cmd.substring(1);
		}
		// The command runs as the player, so that player's permissions decide whether it succeeds.
		p.performCommand(cmd);
	}

	private void handleMessage(Player player, String raw) {
		if (player == null) {
			Bukkit.getOnlinePlayers().forEach(p -> this.sendMessageToPlayer(p, raw));
		} else {
			this.sendMessageToPlayer(player, raw);
		}
	}

	private void sendMessageToPlayer(Player p, String raw) {
		p.sendMessage(this.component(raw, p));
	}

	private void handleBroadcast(Player ctx, String raw) {
		// The context player only feeds PAPI placeholders; the message goes to the server audience
		// as a whole.
		this.plugin.getServer().sendMessage(this.component(raw, ctx));
	}

	private void handleBossBar(Player player, String raw) {
		// Content is "text && color: RED && style: NOTCHED_10 && ticks: 200". The first segment is
		// the text and the rest is rejoined for parseParams. An unknown color or style name makes
		// valueOf throw IllegalArgumentException, which is not caught here.
		String[] parts = raw.split(" && ");
		String text = parts.length > 0 ? parts[0].trim() : "";
		Map<String, String> params = this.parseParams(String.join(" && ", Arrays.copyOfRange(parts, 1, parts.length)));
		BossBar.Color color = BossBar.Color.valueOf(params.getOrDefault("color", "YELLOW").toUpperCase());
		BossBar.Overlay style = BossBar.Overlay.valueOf(params.getOrDefault("style", "PROGRESS").toUpperCase());
		int duration = Integer.parseInt(params.getOrDefault("ticks", "100"));
		boolean updateEverySecond = Boolean.parseBoolean(params.getOrDefault("updating", "true"));
		if (player == null) {
			Bukkit.getOnlinePlayers().forEach(p -> this.sendBossBarToPlayer(p, text, color, style, duration, updateEverySecond));
		} else {
			this.sendBossBarToPlayer(player, text, color, style, duration, updateEverySecond);
		}
	}

	private void sendBossBarToPlayer(Player p, String text, BossBar.Color color, BossBar.Overlay style, int duration, boolean updateEverySecond) {
		UUID uuid = p.getUniqueId();
		// Cancels the old refresh task and hides the old bar before the new one is shown, so a
		// player never keeps two bars from this executor.
		this.cancelTask(uuid, this.activeBossBarTasks);
		if (this.activeBossBars.containsKey(uuid)) {
			p.hideBossBar(this.activeBossBars.get(uuid));
		}
		// Progress is fixed at 1.0, a full bar. Only the name is refreshed, every 20 ticks, so
		// placeholder values such as time left stay current.
		BossBar bossBar = BossBar.bossBar(this.component(text, p), 1.0f, color, style);
		this.activeBossBars.put(uuid, bossBar);
		p.showBossBar(bossBar);
		if (updateEverySecond) {
			int taskId = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, () -> {
				if (this.activeBossBars.containsKey(uuid)) {
					bossBar.name(this.component(text, p));
				}
			}, 0L, 20L).getTaskId();
			this.activeBossBarTasks.put(uuid, taskId);
		}
		// Removes the bar after duration ticks, unless a newer bar has replaced it. The default of
		// 100 ticks is 5 seconds at 20 ticks per second.
		this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> {
			// Compared by reference: if another sendBossBarToPlayer call has replaced the entry,
			// this older timer does nothing and leaves the newer bar and task running.
			if (this.activeBossBars.get(uuid) == bossBar) {
				p.hideBossBar(bossBar);
				this.activeBossBars.remove(uuid);
				this.cancelTask(uuid, this.activeBossBarTasks);
			}
		}, duration);
	}

	private void handleEffect(Location base, String raw) {
		Map<String, String> params = this.parseParams(raw);
		String effectName = params.getOrDefault("effect", "WITHER_SPAWNED");
		int data = Integer.parseInt(params.getOrDefault("data", "0"));
		int radius = Integer.parseInt(params.getOrDefault("radius", "5"));
		if (base == null) {
			// With no base location, the effect plays at each online player's location; the
			// location's world must be non-null.
			Bukkit.getOnlinePlayers().forEach(p -> this.playEffectAtLocation(p.getLocation(), effectName, data, radius));
		} else {
			this.playEffectAtLocation(base, effectName, data, radius);
		}
	}

	private void playEffectAtLocation(Location loc, String effectName, int data, int radius) {
		try {
			// Unknown effect names are ignored because IllegalArgumentException from valueOf is
			// caught.
			Effect effect = Effect.valueOf(effectName.toUpperCase());
			loc.getWorld().playEffect(loc, effect, data, radius);
		} catch (IllegalArgumentException ex) {
		}
	}

	private void handleSound(Player player, String content) {
		Map<String, String> params = this.parseParams(content);
		String soundName = params.getOrDefault("sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
		float volume = Float.parseFloat(params.getOrDefault("volume", "1.0"));
		float pitch = Float.parseFloat(params.getOrDefault("pitch", "1.0"));
		if (player == null) {
			Bukkit.getOnlinePlayers().forEach(p -> this.playSoundForPlayer(p, soundName, volume, pitch));
		} else {
			this.playSoundForPlayer(player, soundName, volume, pitch);
		}
	}

	private void playSoundForPlayer(Player p, String soundName, float volume, float pitch) {
		try {
			Sound sound = Sound.valueOf(soundName.toUpperCase());
			// Plays at the player's own location, and any exception, including an unknown sound
			// name, is swallowed.
			p.playSound(p.getLocation(), sound, volume, pitch);
		} catch (Exception ex) {
		}
	}

	private void handleActionBar(Player player, String content) {
		String[] parts = content.split(" && ");
		String text = parts.length > 0 ? parts[0].trim() : "";
		Map<String, String> params = this.parseParams(String.join(" && ", Arrays.copyOfRange(parts, 1, parts.length)));
		int duration = Integer.parseInt(params.getOrDefault("ticks", "100"));
		boolean updateEverySecond = Boolean.parseBoolean(params.getOrDefault("updating", "true"));
		if (player == null) {
			Bukkit.getOnlinePlayers().forEach(p -> this.sendActionBarToPlayer(p, text, duration, updateEverySecond));
		} else {
			this.sendActionBarToPlayer(player, text, duration, updateEverySecond);
		}
	}

	/**
	 * When updating is false, the bar is sent once and no timer is kept. ticks only limits the
	 * refresh timer, not how long the client shows a single send.
	 */
	private void sendActionBarToPlayer(Player p, String text, int duration, boolean updateEverySecond) {
		UUID uuid = p.getUniqueId();
		this.cancelTask(uuid, this.activeActionBarTasks);
		p.sendActionBar(this.component(text, p));
		if (updateEverySecond) {
			int taskId = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, () -> p.sendActionBar(this.component(text, p)), 0L, 20L)
				.getTaskId();
			this.activeActionBarTasks.put(uuid, taskId);
			// Uses the three-argument cancelTask, so if a newer action bar has stored its own task
			// id by then, only this expired one is considered and the newer task keeps running.
			this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> this.cancelTask(uuid, taskId, this.activeActionBarTasks), duration);
		}
	}

	private void handleTitle(Player player, String content) {
		// Content is "title <> subtitle && ticks: 200 && updating: false". Parameters are read
		// only after the subtitle, so without " <> " the whole content, including any "&&" text,
		// becomes the title and the defaults apply.
		String[] split = content.split(" <> ");
		String titleRaw = split.length > 0 ? split[0].trim() : "";
		String subtitleRaw = "";
		Map<String, String> params = new HashMap<>();
		if (split.length > 1) {
			String[] subParts = split[1].split(" && ");
			subtitleRaw = subParts[0].trim();
			if (subParts.length > 1) {
				params = this.parseParams(String.join(" && ", Arrays.copyOfRange(subParts, 1, subParts.length)));
			}
		}
		int duration = Integer.parseInt(params.getOrDefault("ticks", "100"));
		boolean updateEverySecond = Boolean.parseBoolean(params.getOrDefault("updating", "true"));
		// subtitleRaw is reassigned above, so the lambda below captures this effectively final copy.
		String finalSubtitleRaw = subtitleRaw;
		if (player == null) {
			Bukkit.getOnlinePlayers().forEach(p -> this.sendTitleToPlayer(p, titleRaw, finalSubtitleRaw, duration, updateEverySecond));
		} else {
			this.sendTitleToPlayer(player, titleRaw, finalSubtitleRaw, duration, updateEverySecond);
		}
	}

	private void sendTitleToPlayer(Player p, String titleRaw, String subtitleRaw, int duration, boolean updateEverySecond) {
		UUID uuid = p.getUniqueId();
		this.cancelTask(uuid, this.activeTitleTasks);
		Component title = this.component(titleRaw, p);
		Component sub = this.component(subtitleRaw, p);
		// Fade-in, stay and fade-out are 2 seconds each. The refresh task shows the title again
		// every 20 ticks with the same times, re-rendering placeholders each time.
		p.showTitle(Title.title(title, sub, Title.Times.times(Duration.ofMillis(2000L), Duration.ofMillis(2000L), Duration.ofMillis(2000L))));
		if (updateEverySecond) {
			int taskId = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, () -> {
				Component newTitle = this.component(titleRaw, p);
				Component newSub = this.component(subtitleRaw, p);
				p.showTitle(Title.title(newTitle, newSub, Title.Times.times(Duration.ofMillis(2000L), Duration.ofMillis(2000L), Duration.ofMillis(2000L))));
			}, 0L, 20L).getTaskId();
			this.activeTitleTasks.put(uuid, taskId);
			// Stops the refresh after ticks, but only if this task is still the player's current
			// one.
			this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> this.cancelTask(uuid, taskId, this.activeTitleTasks), duration);
		}
	}

	private void handleConsole(Player player, String content) {
		// PAPI placeholders are filled for the given player, which may be null. A command that is
		// blank afterwards is skipped, and no leading slash is removed here.
		String cmd = this.formatWithPlaceholders(content, player);
		if (cmd.isBlank()) {
			return;
		}
		ConsoleCommandSender console = this.plugin.getServer().getConsoleSender();
		this.plugin.getServer().dispatchCommand(console, cmd);
	}

	public String formatWithPlaceholders(String text, Player player) {
		return this.papiHook.setPlaceholders(player, text);
	}

	private Component component(String raw, Player player) {
		// Placeholders are filled before MMSupport.component turns the text into a Component.
		return MMSupport.component(this.formatWithPlaceholders(raw, player));
	}

	private void handleParticle(Location loc, String raw) {
		Map<String, String> params = this.parseParams(raw);
		String particleName = params.getOrDefault("particle", "ENCHANTED_HIT");
		int amount = Integer.parseInt(params.getOrDefault("count", "1"));
		// Parameter keys are case-sensitive, so the offsets must be written offSetX, offSetY and
		// offSetZ. The color and size values are used only for DUST particles; other particles use
		// speed.
		float offsetX = Float.parseFloat(params.getOrDefault("offSetX", "0.1"));
		float offsetY = Float.parseFloat(params.getOrDefault("offSetY", "0.1"));
		float offsetZ = Float.parseFloat(params.getOrDefault("offSetZ", "0.1"));
		float extra = Float.parseFloat(params.getOrDefault("speed", "1"));
		String colorHex = params.getOrDefault("color", "#FDBE00");
		float dustSize = Float.parseFloat(params.getOrDefault("size", "1.0"));

		if (loc == null) {
			Bukkit.getOnlinePlayers()
				.forEach(p -> this.spawnParticleAtLocation(p.getLocation(), particleName, amount, offsetX, offsetY, offsetZ, extra, colorHex, dustSize));
		} else {
			this.spawnParticleAtLocation(loc, particleName, amount, offsetX, offsetY, offsetZ, extra, colorHex, dustSize);
		}
	}

	private void spawnParticleAtLocation(Location loc, String particleName, int amount, float offsetX, float offsetY, float offsetZ, float extra, String colorHex, float dustSize) {
		try {
			Particle particleType = Particle.valueOf(particleName.toUpperCase());
			if (particleType == Particle.DUST) {
				// Hex such as "#FDBE00" parses to 0xFDBE00, or 16629248. Bad hex throws
				// NumberFormatException, a subclass of IllegalArgumentException, and Color.fromRGB
				// throws it for values above 0xFFFFFF; both are caught below, as is an unknown
				// particle name.
				Color color = Color.fromRGB(Integer.parseInt(colorHex.replace("#", ""), 16));
				Particle.DustOptions dustOptions = new Particle.DustOptions(color, dustSize);
				loc.getWorld().spawnParticle(particleType, loc, amount, offsetX, offsetY, offsetZ, dustOptions);
			} else {
				loc.getWorld().spawnParticle(particleType, loc, amount, offsetX, offsetY, offsetZ, extra);
			}
		} catch (IllegalArgumentException ex) {
		}
	}

	private void handleFirework(Location loc, String raw) {
		Map<String, String> params = this.parseParams(raw);
		String colorHex = params.getOrDefault("color", "#FDBE00");
		// An unknown firework type makes valueOf throw here, outside the try in
		// spawnFireworkAtLocation.
		FireworkEffect.Type type = FireworkEffect.Type.valueOf(params.getOrDefault("type", "BALL").toUpperCase());
		boolean flicker = Boolean.parseBoolean(params.getOrDefault("flicker", "true"));
		boolean trail = Boolean.parseBoolean(params.getOrDefault("trail", "true"));
		int power = Integer.parseInt(params.getOrDefault("power", "1"));
		int amount = Integer.parseInt(params.getOrDefault("count", "1"));

		if (loc == null) {
			Bukkit.getOnlinePlayers().forEach(p -> this.spawnFireworkAtLocation(p.getLocation(), colorHex, type, flicker, trail, power, amount));
		} else {
			this.spawnFireworkAtLocation(loc, colorHex, type, flicker, trail, power, amount);
		}
	}

	private void spawnFireworkAtLocation(Location loc, String colorHex, FireworkEffect.Type type, boolean flicker, boolean trail, int power, int amount) {
		try {
			Color c = Color.fromRGB(Integer.parseInt(colorHex.replace("#", ""), 16));
			// Spawns count fireworks at the same spot, each with one identical effect and the same
			// power. A count of zero or less spawns none, and any failure stops the rest silently.
			for (int i = 0; i < amount; i++) {
				Firework fw = loc.getWorld().spawn(loc, Firework.class);
				FireworkMeta meta = fw.getFireworkMeta();
				FireworkEffect effect = FireworkEffect.builder().with(type).withColor(c).flicker(flicker).trail(trail).build();
				meta.addEffect(effect);
				meta.setPower(power);
				fw.setFireworkMeta(meta);
			}
		} catch (Exception ex) {
		}
	}

	private void cancelTask(UUID uuid, Map<UUID, Integer> map) {
		// Removes whatever task is stored for the player and cancels it. Used before starting a
		// new display, so the new one always replaces the old.
		Integer task = map.remove(uuid);
		if (task != null) {
			this.plugin.getServer().getScheduler().cancelTask(task);
		}
	}

	/**
	 * Cancels the task only while it is still the player's current one, so a newer task stays.
	 */
	private void cancelTask(UUID uuid, int task, Map<UUID, Integer> map) {
		// remove(key, value) succeeds only when the map still holds this exact id. The int is
		// boxed to Integer and compared with equals, so a newer id stored since then stays mapped
		// and keeps running.
		if (map.remove(uuid, task)) {
			this.plugin.getServer().getScheduler().cancelTask(task);
		}
	}

	private Map<String, String> parseParams(String content) {
		HashMap<String, String> params = new HashMap<>();
		if (content == null || content.trim().isEmpty()) {
			return params;
		}
		String[] pairs = content.split(" && ");
		for (String pair : pairs) {
			// Splits only at the first colon, so "execute: /say a:b" keeps "/say a:b" as the
			// value. Pieces without a colon are dropped, keys stay case-sensitive, and a repeated
			// key keeps its last value.
			String[] kv = pair.split(":", 2);
			if (kv.length != 2) {
				continue;
			}
			params.put(kv[0].trim(), kv[1].trim());
		}
		return params;
	}

	static class ActionFactory {
		/**
		 * Filled once in the static initializer and only read afterwards; keys are the upper-case
		 * bracketed tags that execute looks up.
		 */
		static final Map<String, Action> actions = new HashMap<>();

		static {
			// Location-based handlers such as this one ignore the player, while [CLOSE] ignores
			// the content.
			actions.put("[PARTICLE]", (ctx, player, content, loc) -> ctx.handleParticle(loc, content));
			actions.put("[MESSAGE]", (ctx, player, content, loc) -> ctx.handleMessage(player, content));
			actions.put("[SOUND]", (ctx, player, content, loc) -> ctx.handleSound(player, content));
			actions.put("[TITLE]", (ctx, player, content, loc) -> ctx.handleTitle(player, content));
			actions.put("[ACTIONBAR]", (ctx, player, content, loc) -> ctx.handleActionBar(player, content));
			actions.put("[CONSOLE]", (ctx, player, content, loc) -> ctx.handleConsole(player, content));
			actions.put("[BROADCAST]", (ctx, player, content, loc) -> ctx.handleBroadcast(player, content));
			actions.put("[BOSSBAR]", (ctx, player, content, loc) -> ctx.handleBossBar(player, content));
			actions.put("[EFFECT]", (ctx, player, content, loc) -> ctx.handleEffect(loc, content));
			actions.put("[VAULT]", (ctx, player, content, loc) -> ctx.handleVault(player, content));
			actions.put("[PLAYER]", (ctx, player, content, loc) -> ctx.handlePlayer(player, content));
			actions.put("[FIREWORK]", (ctx, player, content, loc) -> ctx.handleFirework(loc, content));
			actions.put("[CLOSE]", (ctx, player, content, loc) -> ctx.handleClose(player));
		}
	}

	/**
	 * Each handler receives the executor, so the static lambdas in ActionFactory can call its
	 * private handle methods, which nested classes are allowed to reach.
	 */
	interface Action {
		void execute(ActionExecutor executor, Player player, String content, Location location);
	}
}
