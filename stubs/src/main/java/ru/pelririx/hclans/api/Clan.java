// Stand-in for an hClans clan: its name and member ids.
package ru.pelririx.hclans.api;

import java.util.Set;
import java.util.UUID;

public record Clan(String name, Set<UUID> memberIds) {
}
