// Stand-in for Vault: registers an economy with balances in memory, printing each change.
package net.milkbowl.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
    @Override
    public void onEnable() {
        // Vault itself registers no economy and only bridges to one that an economy plugin
        // registers, whereas here Vault supplies an in-memory one.
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(), this, ServicePriority.Normal);
    }

    private final class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public boolean depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return false;
            }
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            getLogger().info(player.getName() + " balance " + balance + " (+" + amount + ")");
            return true;
        }

        @Override
        public boolean withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0 || amount > balance) {
                getLogger().info(player.getName() + " balance " + balance + " (withdrawal of " + amount + " refused)");
                return false;
            }
            balances.put(player.getUniqueId(), balance - amount);
            getLogger().info(player.getName() + " balance " + (balance - amount) + " (-" + amount + ")");
            return true;
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }
    }
}
