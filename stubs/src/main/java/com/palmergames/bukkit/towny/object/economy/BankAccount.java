// Stand-in for a Towny town bank account: deposits are printed and saved.
package com.palmergames.bukkit.towny.object.economy;

import com.palmergames.bukkit.towny.object.Town;

public class BankAccount {
    private final Town town;
    private double balance;

    public BankAccount(Town town, double balance) {
        this.town = town;
        this.balance = balance;
    }

    public double getHoldingBalance() {
        return balance;
    }

    /**
     * The balance lives only here and in towns.yml, with no economy plugin behind it as Towny's
     * town banks have.
     */
    public boolean deposit(double amount, String reason) {
        if (amount <= 0) {
            return false;
        }
        balance += amount;
        town.getTowny().getLogger().info("Town " + town.getName() + " bank " + balance + " (+" + amount + ", " + reason + ")");
        town.save();
        return true;
    }
}
