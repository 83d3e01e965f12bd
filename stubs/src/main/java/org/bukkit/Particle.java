// Stand-in for Bukkit's Particle: a few particles by name, DUST with its options.
package org.bukkit;

public enum Particle {
    DUST, ENCHANTED_HIT, FLAME, HAPPY_VILLAGER, END_ROD, CLOUD, CRIT, HEART;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }

        @Override
        public String toString() {
            return color + " size " + size;
        }
    }
}
