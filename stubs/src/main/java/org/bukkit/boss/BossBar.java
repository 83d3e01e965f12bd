// Stand-in for Bukkit's own boss bar type, shown through the Adventure boss bar of each player.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);

    void setProgress(double progress);

    void setVisible(boolean visible);

    void addFlag(BarFlag flag);

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();

    final class Simple implements BossBar {
        private final net.kyori.adventure.bossbar.BossBar bar;
        private final List<Player> players = new ArrayList<>();
        private boolean visible = true;

        public Simple(String title, BarColor color, BarStyle style, BarFlag... flags) {
            net.kyori.adventure.bossbar.BossBar.Overlay overlay = switch (style) {
                case SOLID -> net.kyori.adventure.bossbar.BossBar.Overlay.PROGRESS;
                case SEGMENTED_6 -> net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_6;
                case SEGMENTED_10 -> net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_10;
                case SEGMENTED_12 -> net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_12;
                case SEGMENTED_20 -> net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_20;
            };
            bar = net.kyori.adventure.bossbar.BossBar.bossBar(Component.text(title), 1f,
                    net.kyori.adventure.bossbar.BossBar.Color.valueOf(color.name()), overlay);
            for (BarFlag flag : flags) {
                addFlag(flag);
            }
        }

        public void setTitle(String title) {
            bar.name(Component.text(title));
        }

        public void setProgress(double progress) {
            bar.progress((float) progress);
        }

        public void setVisible(boolean visible) {
            if (this.visible == visible) {
                return;
            }
            this.visible = visible;
            players.forEach(player -> show(player, visible));
        }

        public void addFlag(BarFlag flag) {
            bar.addFlag(switch (flag) {
                case DARKEN_SKY -> net.kyori.adventure.bossbar.BossBar.Flag.DARKEN_SCREEN;
                case PLAY_BOSS_MUSIC -> net.kyori.adventure.bossbar.BossBar.Flag.PLAY_BOSS_MUSIC;
                case CREATE_FOG -> net.kyori.adventure.bossbar.BossBar.Flag.CREATE_WORLD_FOG;
            });
        }

        public void addPlayer(Player player) {
            if (!players.contains(player)) {
                players.add(player);
                show(player, visible);
            }
        }

        public void removePlayer(Player player) {
            if (players.remove(player)) {
                show(player, false);
            }
        }

        public void removeAll() {
            new ArrayList<>(players).forEach(this::removePlayer);
        }

        private void show(Player player, boolean shown) {
            if (shown) {
                player.showBossBar(bar);
            } else {
                player.hideBossBar(bar);
            }
        }
    }
}
