// Stand-in for Bukkit's FireworkMeta: the effects and the power of a firework.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

/**
 * Bukkit's FireworkMeta is an interface reached through an item's meta, but here it is a plain
 * class built directly.
 */
public class FireworkMeta {
    private final List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    public void addEffect(FireworkEffect effect) {
        effects.add(effect);
    }

    public void setPower(int power) {
        if (power < 0 || power > 255) {
            throw new IllegalArgumentException("Power must be between 0 and 255");
        }
        this.power = power;
    }

    public FireworkMeta copy() {
        FireworkMeta copy = new FireworkMeta();
        copy.effects.addAll(effects);
        copy.power = power;
        return copy;
    }

    @Override
    public String toString() {
        return effects + " power " + power;
    }
}
