package ru.pelririx.hcaptureevent.libs.packetevents.bukkit.adventure.serializer.gson;

import org.jetbrains.annotations.ApiStatus;

/**
 * @deprecated use {@link ru.pelririx.hcaptureevent.libs.packetevents.bukkit.adventure.serializer.json.LegacyHoverEventSerializer}
 */
@ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
@Deprecated
public interface LegacyHoverEventSerializer extends ru.pelririx.hcaptureevent.libs.packetevents.bukkit.adventure.serializer.json.LegacyHoverEventSerializer {}
