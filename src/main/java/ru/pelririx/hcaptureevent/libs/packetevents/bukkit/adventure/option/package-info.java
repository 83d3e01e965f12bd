/**
 * Makes non-null the JSpecify default for types in this package.
 */
@NullMarked
package ru.pelririx.hcaptureevent.libs.packetevents.bukkit.adventure.option;

import org.jspecify.annotations.NullMarked;
