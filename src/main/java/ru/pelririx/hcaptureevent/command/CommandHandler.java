/*
 * Handles the admin command and its tab completion. After a permission check, the first argument
 * selects reload, start or stop, and anything else shows help. Reload re-initialises Config and
 * reloads CaptureRegistry; start and stop act on one zone or on all of them through the registry
 * and branch on its result. Replies take one of two forms: a player sender gets the matching
 * configured action list run through ActionExecutor, with most arguments at fixed defaults, and
 * any other sender gets the matching configured message rendered through MMSupport.
 */
package ru.pelririx.hcaptureevent.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelririx.hcaptureevent.actions.ActionExecutor;
import ru.pelririx.hcaptureevent.capture.CaptureRegistry;
import ru.pelririx.hcaptureevent.config.Config;
import ru.pelririx.hcaptureevent.utils.MMSupport;

public class CommandHandler implements CommandExecutor, TabCompleter {

    private final CaptureRegistry captureRegistry;
    private final Config pluginConfig;
    private final ActionExecutor actionExecutor;

    public CommandHandler(CaptureRegistry captureRegistry, Config pluginConfig, ActionExecutor actionExecutor) {
        this.captureRegistry = captureRegistry;
        this.pluginConfig = pluginConfig;
        this.actionExecutor = actionExecutor;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (!sender.hasPermission("hcaptureevent.admin")) {
            handleNoPermission(sender);
            // Returning false from onCommand makes Bukkit also print the command's usage text. The
            // same happens on every path below that returns false.
            return false;
        }

        if (args.length == 0) {
            handleHelp(sender);
            return true;
        }

        // The sub-command is lowercased with Locale.ROOT, so matching ignores case whatever the
        // server locale is. An unknown sub-command shows help and still counts as handled.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> handleReload(sender);
            case "start" -> handleStart(sender, args);
            case "stop" -> handleStop(sender, args);
            default -> {
                handleHelp(sender);
                yield true;
            }
        };
    }

    private boolean handleReload(CommandSender sender) {
        // Config is re-initialised before the registry reloads its zones. The zone ids listed
        // afterwards are the ones just loaded.
        this.pluginConfig.init();
        this.captureRegistry.load();

        if (sender instanceof Player player) {
            // Apart from the joined zone ids (for example "mine, tower"), every argument here is a
            // fixed default. The arguments are positional and must keep ActionExecutor.execute's
            // order.
            this.actionExecutor.execute(player, pluginConfig.actions_handleReloaded, player.getLocation(),
                    0, "", "", "0",
                    "", "0", 0L,
                    0.0, 0, "",
                    "", "", 0, 0, "",
                    String.join(", ", captureRegistry.getZoneIds()),
                    0, "");
        } else {
            sendSenderMessage(sender, pluginConfig.messages_reloaded.replace("{zones}",
                    String.join(", ", captureRegistry.getZoneIds())));
        }

        return true;
    }

    private boolean handleStart(CommandSender sender, String[] args) {
        // This check comes first, so an empty registry gets its own reply instead of falling into
        // the count-of-zero or unknown-zone replies below.
        if (captureRegistry.isEmpty()) {
            handleNoZonesLoaded(sender);
            return false;
        }

        // A missing second argument, or "all" in any case, starts every zone. startAll returns how
        // many zones started, and a count of 0 is reported as already active.
        if (args.length < 2 || args[1].equalsIgnoreCase("all")) {
            int started = captureRegistry.startAll();
            if (started == 0) {
                handleAlreadyActive(sender);
                return false;
            }

            if (sender instanceof Player player) {
                // The started count is the only argument that is not a default.
                this.actionExecutor.execute(player, pluginConfig.actions_handleStartedAll, player.getLocation(),
                        0, "", "", "0",
                        "", "0", 0L,
                        0.0, 0, "",
                        "", "", 0, 0, "",
                        "", started, "");
            } else {
                sendSenderMessage(sender, pluginConfig.messages_startedAll.replace("{count}", String.valueOf(started)));
            }

            return true;
        }

        // Any other second argument is passed to the registry as typed, as a zone id. The result
        // picks the reply; results not listed here return false without a message.
        return switch (captureRegistry.startZone(args[1])) {
            case SUCCESS -> {
                if (sender instanceof Player player) {
                    this.actionExecutor.execute(player, pluginConfig.actions_handleStartedZone, player.getLocation(),
                            0, "", "", "0",
                            "", "0", 0L,
                            0.0, 0, "",
                            "", "", 0, 0, args[1],
                            "", 0, "");
                } else {
                    sendSenderMessage(sender, pluginConfig.messages_startedZone.replace("{zone}", args[1]));
                }
                yield true;
            }

            case NOT_FOUND -> {
                handleUnknownZone(sender, args[1]);
                yield false;
            }

            case ALREADY_ACTIVE -> {
                handleAlreadyActive(sender);
                yield false;
            }

            default -> false;
        };
    }

    private boolean handleStop(CommandSender sender, String[] args) {
        if (captureRegistry.isEmpty()) {
            handleNoZonesLoaded(sender);
            return false;
        }

        // Mirrors start: no second argument or "all" stops every zone, and a stopped count of 0 is
        // reported as not active.
        if (args.length < 2 || args[1].equalsIgnoreCase("all")) {
            int stopped = captureRegistry.stopAll();
            if (stopped == 0) {
                handleNotActive(sender);
                return false;
            }

            if (sender instanceof Player player) {
                this.actionExecutor.execute(player, pluginConfig.actions_handleStoppedAll, player.getLocation(),
                        0, "", "", "0",
                        "", "0", 0L,
                        0.0, 0, "",
                        "", "", 0, 0, "",
                        "", stopped, "");
            } else {
                sendSenderMessage(sender, pluginConfig.messages_stoppedAll.replace("{count}", String.valueOf(stopped)));
            }

            return true;
        }

        // For a single zone, NOT_FOUND and NOT_ACTIVE get their own replies, and any other
        // non-success result returns false with no message.
        return switch (captureRegistry.stopZone(args[1])) {
            case SUCCESS -> {
                if (sender instanceof Player player) {
                    this.actionExecutor.execute(player, pluginConfig.actions_handleStoppedZone, player.getLocation(),
                            0, "", "", "0",
                            "", "0", 0L,
                            0.0, 0, "",
                            "", "", 0, 0, args[1],
                            "", 0, "");
                } else {
                    sendSenderMessage(sender, pluginConfig.messages_stoppedZone.replace("{zone}", args[1]));
                }
                yield true;
            }

            case NOT_FOUND -> {
                handleUnknownZone(sender, args[1]);
                yield false;
            }

            case NOT_ACTIVE -> {
                handleNotActive(sender);
                yield false;
            }

            default -> false;
        };
    }

    /**
     * Each handle helper below uses the same split: players get the configured action list with
     * default arguments, and other senders get the configured message.
     */
    private void handleNoPermission(CommandSender sender) {
        if (sender instanceof Player player) {
            this.actionExecutor.execute(player, pluginConfig.actions_handleNoPerms, player.getLocation(),
                    0, "", "", "0",
                    "", "0", 0L,
                    0.0, 0, "",
                    "", "", 0, 0, "",
                    "", 0, "");
        } else {
            sendSenderMessage(sender, pluginConfig.messages_noPermission);
        }
    }

    private void handleHelp(CommandSender sender) {
        if (sender instanceof Player player) {
            this.actionExecutor.execute(player, pluginConfig.actions_handleHelp, player.getLocation(),
                    0, "", "", "0",
                    "", "0", 0L,
                    0.0, 0, "",
                    "", "", 0, 0, "",
                    "", 0, "");
        } else {
            sendSenderMessage(sender, pluginConfig.messages_help);
        }
    }

    private void handleAlreadyActive(CommandSender sender) {
        if (sender instanceof Player player) {
            this.actionExecutor.execute(player, pluginConfig.actions_handleAlreadyActive, player.getLocation(),
                    0, "", "", "0",
                    "", "0", 0L,
                    0.0, 0, "",
                    "", "", 0, 0, "",
                    "", 0, "");
        } else {
            sendSenderMessage(sender, pluginConfig.messages_alreadyActive);
        }
    }

    private void handleNotActive(CommandSender sender) {
        if (sender instanceof Player player) {
            this.actionExecutor.execute(player, pluginConfig.actions_handleNotActive, player.getLocation(),
                    0, "", "", "0",
                    "", "0", 0L,
                    0.0, 0, "",
                    "", "", 0, 0, "",
                    "", 0, "");
        } else {
            sendSenderMessage(sender, pluginConfig.messages_notActive);
        }
    }

    /**
     * The zone id is passed through so the reply can name it, as an action argument or through
     * {zone}.
     */
    private void handleUnknownZone(CommandSender sender, String zoneId) {
        if (sender instanceof Player player) {
            this.actionExecutor.execute(player, pluginConfig.actions_handleUnknownZone, player.getLocation(),
                    0, "", "", "0",
                    "", "0", 0L,
                    0.0, 0, "",
                    "", "", 0, 0, zoneId,
                    "", 0, "");
        } else {
            sendSenderMessage(sender, pluginConfig.messages_unknownZone.replace("{zone}", zoneId));
        }
    }

    private void handleNoZonesLoaded(CommandSender sender) {
        if (sender instanceof Player player) {
            this.actionExecutor.execute(player, pluginConfig.actions_handleNoZonesLoaded, player.getLocation(),
                    0, "", "", "0",
                    "", "0", 0L,
                    0.0, 0, "",
                    "", "", 0, 0, "",
                    "", 0, "");
        } else {
            sendSenderMessage(sender, pluginConfig.messages_noZonesLoaded);
        }
    }

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, String[] args) {
        // Senders without the admin permission get no suggestions, the same gate that onCommand
        // uses.
        if (!sender.hasPermission("hcaptureevent.admin")) return Collections.emptyList();

        if (args.length == 1) {
            // Suggestions are filtered ignoring case by what has been typed so far, so "ST" gives
            // start and stop.
            return filterByPrefix(Arrays.asList("reload", "start", "stop"), args[0]);
        }

        // Second-argument suggestions, "all" first and then the registry's zone ids, are offered
        // only after start or stop.
        if (args.length == 2 && (args[0].equalsIgnoreCase("start") || args[0].equalsIgnoreCase("stop"))) {
            List<String> variants = new ArrayList<>();
            variants.add("all");
            variants.addAll(captureRegistry.getZoneIds());
            return filterByPrefix(variants, args[1]);
        }

        return Collections.emptyList();
    }

    private void sendSenderMessage(CommandSender sender, String message) {
        // The configured text is converted by MMSupport.component into a component before it is
        // sent.
        sender.sendMessage(MMSupport.component(message));
    }

    private List<String> filterByPrefix(List<String> variants, String prefix) {
        String lowercasePrefix = prefix.toLowerCase(Locale.ROOT);
        // Stream.toList returns an unmodifiable list, so a caller that needs to add to it must
        // copy it first.
        return variants.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(lowercasePrefix))
                .toList();
    }
}
