/*
 * A ClanHook that does nothing: no player has a clan, and experience grants are discarded.
 */
package ru.pelririx.hcaptureevent.hooks;

import java.util.UUID;

public class NoopClanHook implements ClanHook {

    @Override public boolean hasClan(UUID player) {return false;}
    @Override public String getClanName(UUID player) {return "---";}
    @Override public void addExp(String clan, long amount) {}

}
