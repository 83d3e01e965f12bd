// Stand-in for EssentialsX's main API: the user of a player.
package com.earth2me.essentials;

import org.bukkit.entity.Player;

public interface IEssentials {
    User getUser(Player player);
}
