// Stand-in for an hClans `/clan <sub>` subcommand.
package ru.pelririx.hclans.api;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface SubCommand {
    boolean execute(Player player, String label, String[] args);
}
