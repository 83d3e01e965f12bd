// Stand-in for WorldGuard's flag registry: a few state flags known by name.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class FlagRegistry {
    private final Map<String, Flag<?>> flags = new LinkedHashMap<>();

    public FlagRegistry() {
        // Only these twelve state flags and their group flags are known, so any other name gives
        // null, whereas WorldGuard's registry has many more flags and accepts flags from other
        // plugins.
        for (String name : new String[]{"build", "block-break", "block-place", "use", "interact", "chest-access",
                "pvp", "entry", "exit", "damage-animals", "item-drop", "item-pickup"}) {
            StateFlag flag = new StateFlag(name);
            flags.put(name, flag);
            flags.put(flag.getRegionGroupFlag().getName(), flag.getRegionGroupFlag());
        }
    }

    public Flag<?> get(String name) {
        return name != null ? flags.get(name.toLowerCase(Locale.ROOT)) : null;
    }
}
