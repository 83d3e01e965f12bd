// Stand-in for Vault's economy service.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Vault's deposit and withdraw methods return an EconomyResponse, not a boolean.
 */
public interface Economy {
    boolean depositPlayer(OfflinePlayer player, double amount);

    boolean withdrawPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);
}
