// Stand-in for WorldGuard's StateFlag: allow or deny, with its region group flag.
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;

public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    private final RegionGroupFlag regionGroupFlag;

    public StateFlag(String name) {
        super(name);
        this.regionGroupFlag = new RegionGroupFlag(name + "-group");
    }

    public RegionGroupFlag getRegionGroupFlag() {
        return regionGroupFlag;
    }

    @Override
    public State parse(String text) {
        return State.valueOf(text.toUpperCase(Locale.ROOT));
    }
}
