// Stand-in for a Towny town: residents, nation, bank and bonus blocks, saved to towns.yml.
package com.palmergames.bukkit.towny.object;

import java.util.ArrayList;
import java.util.List;

import com.palmergames.bukkit.towny.Towny;
import com.palmergames.bukkit.towny.object.economy.BankAccount;

public class Town {
    private final Towny towny;
    private final String name;
    /**
     * The nation is fixed when the town is built, whereas in Towny a town can join or leave a
     * nation at any time.
     */
    private final Nation nation;
    private final List<Resident> residents = new ArrayList<>();
    private final BankAccount account;
    private int bonusBlocks;

    public Town(Towny towny, String name, Nation nation, double bank, int bonusBlocks) {
        this.towny = towny;
        this.name = name;
        this.nation = nation;
        this.account = new BankAccount(this, bank);
        this.bonusBlocks = bonusBlocks;
    }

    public Towny getTowny() {
        return towny;
    }

    public String getName() {
        return name;
    }

    public List<Resident> getResidents() {
        return residents;
    }

    public Nation getNationOrNull() {
        return nation;
    }

    public BankAccount getAccount() {
        return account;
    }

    public int getBonusBlocks() {
        return bonusBlocks;
    }

    public void addBonusBlocks(int amount) {
        bonusBlocks += amount;
        towny.getLogger().info("Town " + name + " bonus blocks " + bonusBlocks + " (+" + amount + ")");
    }

    public void save() {
        towny.save(this);
    }
}
