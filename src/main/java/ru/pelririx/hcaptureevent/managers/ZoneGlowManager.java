/*
 * Makes every online player in a capture zone glow and puts back each player's own glow state once
 * they leave, die, or the zone is reset. previousGlow records the state a player had before first
 * entering the zone; currentGlow holds who was in the zone during the latest refresh; deathGlow
 * keeps the original state of a player who died inside, so hasPlayer stays true until
 * clearDeadPlayer or re-entry.
 */
package ru.pelririx.hcaptureevent.managers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ZoneGlowManager {
	private final Map<UUID, Boolean> previousGlow = new HashMap<>();
	private final Map<UUID, Boolean> deathGlow = new HashMap<>();
	private final Set<UUID> currentGlow = new HashSet<>();

	/**
	 * Players from the last refresh who are no longer in the collection are restored and forgotten
	 * in the loop that follows.
	 */
	public void refresh(final Collection<Player> playersInZone) {
		this.currentGlow.clear();

		for (final Player player : playersInZone) {
			if (player == null || !player.isOnline()) {
				continue;
			}

			final UUID uuid = player.getUniqueId();
			this.currentGlow.add(uuid);
			// Re-entering after death ends the death record; previousGlow then captures the state
			// that restoreDeadPlayer had already put back.
			this.deathGlow.remove(uuid);
			// Запоминаем первое исходное состояние, а не каждое обновление.
			this.previousGlow.putIfAbsent(uuid, player.isGlowing());

			// Не вызываем setGlowing, если игрок уже светится.
			if (!player.isGlowing()) {
				player.setGlowing(true);
			}
		}

		final Iterator<Map.Entry<UUID, Boolean>> iterator = this.previousGlow.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<UUID, Boolean> entry = iterator.next();
			if (!this.currentGlow.contains(entry.getKey())) {
				restore(entry.getKey(), entry.getValue());
				iterator.remove();
			}
		}
	}

	public void restoreAll() {
		// Возвращаем всем игрокам исходное состояние свечения.
		final Iterator<Map.Entry<UUID, Boolean>> iterator = this.previousGlow.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<UUID, Boolean> entry = iterator.next();
			restore(entry.getKey(), entry.getValue());
			iterator.remove();
		}
		this.currentGlow.clear();
	}

	/**
	 * Returns false when the player had no recorded original state or is offline.
	 */
	public boolean restorePlayer(final Player player) {
		if (player == null) {
			return false;
		}

		this.deathGlow.remove(player.getUniqueId());
		return restore(player.getUniqueId());
	}

	/**
	 * Moves the original state from previousGlow into deathGlow and applies it at once; a second
	 * call after that still finds it in deathGlow and applies it again.
	 */
	public boolean restoreDeadPlayer(final Player player) {
		if (player == null) {
			return false;
		}

		final UUID uuid = player.getUniqueId();
		Boolean wasGlowing = this.previousGlow.remove(uuid);
		this.currentGlow.remove(uuid);
		// Сохраняем исходное состояние на время смерти.
		// Если previousGlow уже удален, берем его из deathGlow.
		if (wasGlowing != null) {
			this.deathGlow.put(uuid, wasGlowing);
		} else {
			wasGlowing = this.deathGlow.get(uuid);
		}

		if (player.isOnline() && wasGlowing != null) {
			player.setGlowing(wasGlowing);
			return true;
		}
		return false;
	}

	public void clearDeadPlayer(final Player player) {
		if (player != null) {
			this.deathGlow.remove(player.getUniqueId());
		}
	}

	public boolean hasPlayer(final Player player) {
		if (player == null) {
			return false;
		}
		final UUID uuid = player.getUniqueId();
		return this.previousGlow.containsKey(uuid) || this.deathGlow.containsKey(uuid);
	}

	/**
	 * Removes the player from both tracking structures even if nothing was recorded or the player
	 * is offline.
	 */
	private boolean restore(final UUID uuid) {
		final Boolean wasGlowing = this.previousGlow.remove(uuid);
		this.currentGlow.remove(uuid);
		return wasGlowing != null && restore(uuid, wasGlowing);
	}

	private boolean restore(final UUID uuid, final boolean wasGlowing) {
		final Player player = Bukkit.getPlayer(uuid);
		if (player != null && player.isOnline()) {
			player.setGlowing(wasGlowing);
			return true;
		}
		return false;
	}
}
