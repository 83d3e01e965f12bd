/*
 * Shows players in a capture zone fake armor tinted by relation: members of the same clan see each
 * other in the ally color, and members of other clans in the enemy color. refresh recomputes, for
 * each living online participant, which other participants it should see colored, and
 * syncViewerTargets stores the result in three maps that act as a two-way index: viewer to
 * targets, target to viewers, and viewer to per-target color. Every restore path sends real armor
 * through PacketEventsHook and removes entries from both sides of that index, so a later refresh
 * rebuilds the state from scratch.
 */
package ru.pelririx.hcaptureevent.managers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.Player;

import ru.pelririx.hcaptureevent.config.captures.CaptureConfig;
import ru.pelririx.hcaptureevent.hooks.PacketEventsHook;
import ru.pelririx.hcaptureevent.hooks.clan.ClanHook;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.player.Equipment;

public final class RelationArmorManager {
	// Менеджер фейковой брони для отображения кланов/групп цветом.
	private final CaptureConfig config;
	private final ClanHook clanHook;
	private final PacketEventsHook packets;
	/**
	 * Null when that side is disabled, which makes getRelationColor return null and refreshViewer
	 * skip such targets.
	 */
	private final Color allyColor;
	private final Color enemyColor;
	// targets: чью фейковую броню видит viewer; viewers: кто видит фейковую броню target.
	// Обратный индекс нужен, чтобы быстро вернуть броню всем наблюдателям при выходе цели.
	private final Map<UUID, Set<UUID>> activeTargets = new HashMap<>();
	private final Map<UUID, Set<UUID>> activeViewers = new HashMap<>();
	/**
	 * Viewer to target to the color last sent, used so an unchanged color is not sent again on
	 * every refresh.
	 */
	private final Map<UUID, Map<UUID, Color>> activeColors = new HashMap<>();

	public RelationArmorManager(final CaptureConfig config, final ClanHook clanHook, final PacketEventsHook packets) {
		this.config = config;
		this.clanHook = clanHook;
		this.packets = packets;
		// parseColor throws for an unknown name or bad hex, so an enabled side with a bad color
		// stops construction.
		this.allyColor = config.relationArmor_alliesEnable ? parseColor(config.relationArmor_alliesColor) : null;
		this.enemyColor = config.relationArmor_enemiesEnable ? parseColor(config.relationArmor_enemiesColor) : null;
	}

	/**
	 * A null collection behaves as an empty zone: every tracked viewer is then restored by
	 * restoreMissingViewers.
	 */
	public void refresh(final Collection<Player> playersInZone) {
		if (!canShowRelations()) {
			restoreAll();
			return;
		}

		final Map<UUID, Player> participants = collectParticipants(playersInZone);
		final Map<UUID, String> groups = collectGroups(participants.values());
		final Set<UUID> activeViewerIds = new HashSet<>();
		for (final Player viewer : participants.values()) {
			activeViewerIds.add(viewer.getUniqueId());
			refreshViewer(viewer, participants, groups);
		}

		// Наблюдателей, которые раньше участвовали, но сейчас не в зоне, оффлайн или мертвы, надо
		// вернуть в исходное состояние. refreshViewer обрабатывает только активных игроков.
		restoreMissingViewers(activeViewerIds);
	}

	/**
	 * Sends real armor for every stored viewer and target pair where both are online, then drops
	 * all state even for pairs that were skipped as offline.
	 */
	public void restoreAll() {
		final Map<UUID, Equipment[]> equipmentCache = new HashMap<>();
		// Каждому наблюдателю отправляем реальное снаряжение его целей;
		// снаряжение каждой цели вычисляется один раз.
		for (final Map.Entry<UUID, Set<UUID>> entry : this.activeTargets.entrySet()) {
			final Player viewer = Bukkit.getPlayer(entry.getKey());
			if (viewer == null || !viewer.isOnline()) {
				continue;
			}
			for (final UUID targetId : entry.getValue()) {
				final Player target = Bukkit.getPlayer(targetId);
				if (target != null && target.isOnline()) {
					// computeIfAbsent reads a target's real equipment only once, even when many
					// viewers see it; with 5 viewers of one target the equipment is read once and
					// sent 5 times.
					this.packets.sendRealArmor(viewer, target, equipmentCache.computeIfAbsent(targetId, id -> this.packets.realEquipment(target)));
				}
			}
		}
		this.activeTargets.clear();
		this.activeViewers.clear();
		this.activeColors.clear();
	}

	/**
	 * Returns true if at least one real-armor packet was sent, either to this player as viewer or
	 * about this player as target.
	 */
	public boolean restorePlayer(final Player player) {
		if (player == null) {
			return false;
		}

		final UUID playerId = player.getUniqueId();
		// Игрок мог быть наблюдателем (его активные targets) или целью (его activeViewers).
		// После рестора обе стороны чистятся, чтобы следующий refresh построил целевое состояние заново.
		boolean restored = restoreViewer(playerId, player);

		// Removing the whole viewer set first means each viewer below only needs its activeTargets
		// and activeColors entries cleared.
		final Set<UUID> viewers = this.activeViewers.remove(playerId);
		if (viewers != null && !viewers.isEmpty()) {
			final Equipment[] realEquipment = this.packets.realEquipment(player);
			for (final UUID viewerId : new HashSet<>(viewers)) {
				removeViewerTarget(viewerId, playerId);
				final Player viewer = Bukkit.getPlayer(viewerId);
				if (viewer != null && viewer.isOnline() && player.isOnline()) {
					this.packets.sendRealArmor(viewer, player, realEquipment);
					restored = true;
				}
			}
		}
		return restored;
	}

	/**
	 * True while the player is a tracked viewer or a tracked target.
	 */
	public boolean hasPlayer(final Player player) {
		if (player == null) {
			return false;
		}
		final UUID uuid = player.getUniqueId();
		return this.activeTargets.containsKey(uuid) || this.activeViewers.containsKey(uuid);
	}

	/**
	 * Builds the set of targets this viewer should see colored and the color for each, then lets
	 * syncViewerTargets diff it against the stored state.
	 */
	private void refreshViewer(final Player viewer, final Map<UUID, Player> participants, final Map<UUID, String> groups) {
		final UUID viewerId = viewer.getUniqueId();
		final String viewerGroup = groups.get(viewerId);
		if (viewerGroup == null) {
			// Не у всех есть клан. Если нет группы, фейковая броня не нужна вообще.
			restoreViewer(viewerId, viewer);
			return;
		}

		final Set<UUID> desiredTargets = new HashSet<>();
		final Map<UUID, Color> desiredColors = new HashMap<>();
		for (final Player target : participants.values()) {
			final UUID targetId = target.getUniqueId();
			// Skips self, players in other worlds and players hidden from the viewer, so fake
			// armor is never sent for an entity the viewer cannot see.
			if (viewerId.equals(targetId) || !viewer.getWorld().equals(target.getWorld()) || !viewer.canSee(target)) {
				continue;
			}

			final String targetGroup = groups.get(targetId);
			if (targetGroup == null) {
				continue;
			}

			final Color color = getRelationColor(viewerGroup, targetGroup);
			// Because && binds tighter than ||, a target is dropped when there is no color, or
			// when a new or changed color was needed and sendGlowArmor reported failure; an
			// unchanged color is kept without sending anything.
			if (color == null
					|| shouldSendFakeArmor(viewerId, targetId, color) && !this.packets.sendGlowArmor(viewer, target, color)) {
				continue;
			}

			desiredTargets.add(targetId);
			desiredColors.put(targetId, color);
		}

		// Возвращаем реальную броню целям, которых больше нельзя показывать этому viewer,
		// и сохраняем новое состояние.
		syncViewerTargets(viewer, desiredTargets, desiredColors);
	}

	/**
	 * True when this viewer has no stored colors or the stored color for this target differs, for
	 * example a target switching from ally to enemy color.
	 */
	private boolean shouldSendFakeArmor(final UUID viewerId, final UUID targetId, final Color color) {
		final Map<UUID, Color> colors = this.activeColors.get(viewerId);
		return colors == null || !color.equals(colors.get(targetId));
	}

	/**
	 * Sends real armor for targets that are no longer wanted, then replaces the viewer's target
	 * set and color map with the new ones.
	 */
	private void syncViewerTargets(final Player viewer, final Set<UUID> desiredTargets, final Map<UUID, Color> desiredColors) {
		final UUID viewerId = viewer.getUniqueId();
		final Set<UUID> previousTargets = this.activeTargets.get(viewerId);
		if (previousTargets != null) {
			// Iterates a copy, so the stored set is not read while its reverse entries are being
			// cleared.
			for (final UUID previousTargetId : new HashSet<>(previousTargets)) {
				if (!desiredTargets.contains(previousTargetId)) {
					final Player previousTarget = Bukkit.getPlayer(previousTargetId);
					if (previousTarget != null && previousTarget.isOnline()) {
						this.packets.sendRealArmor(viewer, previousTarget);
					}
					removeTargetViewer(previousTargetId, viewerId);
				}
			}
		}

		// An empty result removes the viewer entirely, so hasPlayer and restoreMissingViewers no
		// longer see it.
		if (desiredTargets.isEmpty()) {
			this.activeTargets.remove(viewerId);
			this.activeColors.remove(viewerId);
			return;
		}

		this.activeTargets.put(viewerId, desiredTargets);
		this.activeColors.put(viewerId, desiredColors);
		for (final UUID targetId : desiredTargets) {
			// The set add ignores duplicates, so targets kept from the last refresh are not added
			// twice.
			this.activeViewers.computeIfAbsent(targetId, key -> new HashSet<>()).add(viewerId);
		}
	}

	private Map<UUID, Player> collectParticipants(final Collection<Player> playersInZone) {
		final Map<UUID, Player> participants = new HashMap<>();
		if (playersInZone == null) {
			return participants;
		}
		for (final Player player : playersInZone) {
			// Dead and offline players are left out, so restoreMissingViewers restores their
			// previous view.
			if (player != null && player.isOnline() && !player.isDead()) {
				participants.put(player.getUniqueId(), player);
			}
		}
		return participants;
	}

	private Map<UUID, String> collectGroups(final Collection<Player> participants) {
		final Map<UUID, String> groups = new HashMap<>();
		for (final Player player : participants) {
			// Игроков с пустым значением клана в карту не добавляем,
			// чтобы логика отрисовки могла не отправлять бесполезные фейковые пакеты.
			final String groupName = this.clanHook.getClanName(player.getUniqueId());
			// A clan name equal to the configured empty value means no clan; such players get no
			// group and neither see nor show colored armor.
			if (!groupName.equals(this.config.emptyValue)) {
				groups.put(player.getUniqueId(), groupName);
			}
		}
		return groups;
	}

	private boolean canShowRelations() {
		return this.config.relationArmor_enable && this.config.isGroupMode();
	}

	private Color getRelationColor(final String viewerGroup, final String targetGroup) {
		// Compared without case, so "Red" and "red" count as the same clan.
		return viewerGroup.equalsIgnoreCase(targetGroup) ? this.allyColor : this.enemyColor;
	}

	/**
	 * Accepts "&#RRGGBB", "#RRGGBB" or a color name in any case; for example "&#FF0000" loses the
	 * '&', and "FF0000" parses to 16711680, pure red.
	 */
	private Color parseColor(final String rawColor) {
		String normalized = rawColor.trim();
		if (normalized.startsWith("&#")) {
			normalized = normalized.substring(1);
		}
		if (normalized.startsWith("#")) {
			return Color.fromRGB(Integer.parseInt(normalized.substring(1), 16));
		}

		return switch (normalized.toUpperCase(Locale.ROOT)) {
			case "RED" -> Color.RED;
			case "GREEN" -> Color.GREEN;
			case "BLUE" -> Color.BLUE;
			case "AQUA" -> Color.AQUA;
			case "TEAL", "DARK_AQUA" -> Color.TEAL;
			case "BLACK" -> Color.BLACK;
			case "OLIVE", "DARK_GREEN" -> Color.OLIVE;
			case "NAVY", "DARK_BLUE" -> Color.NAVY;
			case "YELLOW" -> Color.YELLOW;
			case "PURPLE", "FUCHSIA", "MAGENTA" -> Color.FUCHSIA;
			case "GRAY", "GREY" -> Color.GRAY;
			case "SILVER", "LIGHT_GRAY", "LIGHT_GREY" -> Color.SILVER;
			case "MAROON", "DARK_RED" -> Color.MAROON;
			case "ORANGE", "GOLD" -> Color.ORANGE;
			case "LIME" -> Color.LIME;
			case "WHITE" -> Color.WHITE;
			default -> throw new IllegalArgumentException(rawColor);
		};
	}

	private void restoreMissingViewers(final Set<UUID> activeViewerIds) {
		// Копия нужна, потому что restoreViewer меняет activeTargets внутри цикла.
		final Set<UUID> previousViewers = new HashSet<>(this.activeTargets.keySet());
		for (final UUID previousViewerId : previousViewers) {
			if (!activeViewerIds.contains(previousViewerId)) {
				restoreViewer(previousViewerId, Bukkit.getPlayer(previousViewerId));
			}
		}
	}

	/**
	 * Drops the viewer's targets and colors, then sends real armor for each target when both
	 * players are online; returns whether any packet was sent.
	 */
	private boolean restoreViewer(final UUID viewerId, final Player viewer) {
		final Set<UUID> targets = this.activeTargets.remove(viewerId);
		this.activeColors.remove(viewerId);
		if (targets == null) {
			return false;
		}

		boolean restored = false;
		for (final UUID targetId : targets) {
			// Даже если viewer уже оффлайн, убираем его из activeViewers, чтобы
			// при восстановлении цели не использовать устаревший UUID.
			removeTargetViewer(targetId, viewerId);
			final Player target = Bukkit.getPlayer(targetId);
			if (viewer != null && viewer.isOnline() && target != null && target.isOnline()) {
				this.packets.sendRealArmor(viewer, target);
				restored = true;
			}
		}
		return restored;
	}

	/**
	 * Empty inner collections are removed, so a viewer with no targets never stays as a key.
	 */
	private void removeViewerTarget(final UUID viewerId, final UUID targetId) {
		// Двусторонний индекс поддерживается вручную: здесь чистятся activeTargets и activeColors,
		// а removeTargetViewer чистит activeViewers.
		final Set<UUID> targets = this.activeTargets.get(viewerId);
		if (targets != null) {
			targets.remove(targetId);
			if (targets.isEmpty()) {
				this.activeTargets.remove(viewerId);
			}
		}

		final Map<UUID, Color> colors = this.activeColors.get(viewerId);
		if (colors != null) {
			colors.remove(targetId);
			if (colors.isEmpty()) {
				this.activeColors.remove(viewerId);
			}
		}
	}

	private void removeTargetViewer(final UUID targetId, final UUID viewerId) {
		final Set<UUID> viewers = this.activeViewers.get(targetId);
		if (viewers != null) {
			viewers.remove(viewerId);
			if (viewers.isEmpty()) {
				this.activeViewers.remove(targetId);
			}
		}
	}
}
