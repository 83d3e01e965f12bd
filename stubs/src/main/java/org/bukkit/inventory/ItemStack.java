// Stand-in for Bukkit's ItemStack: a material and an amount.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Bukkit's ItemStack is mutable and carries item meta, but here type and amount are final, and
 * clone copies only those two.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }
}
