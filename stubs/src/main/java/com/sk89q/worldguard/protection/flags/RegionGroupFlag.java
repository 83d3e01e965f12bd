// Stand-in for WorldGuard's RegionGroupFlag: the group a state flag applies to.
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;

public class RegionGroupFlag extends Flag<RegionGroup> {
    public RegionGroupFlag(String name) {
        super(name);
    }

    @Override
    public RegionGroup parse(String text) {
        return RegionGroup.valueOf(text.toUpperCase(Locale.ROOT));
    }
}
