/*
 * Drives a bundled PacketEvents instance to show fake dyed leather armor on a player to chosen
 * viewers, and to restore the real armor view. The lifecycle is load, then enable, then disable;
 * sends only work while enabled. Packets go only to the viewer's channel, so the target's
 * server-side inventory is never changed.
 */
package ru.pelririx.hcaptureevent.hooks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import ru.pelririx.hcaptureevent.Main;
import ru.pelririx.hcaptureevent.libs.packetevents.PacketEvents;
import ru.pelririx.hcaptureevent.libs.packetevents.PacketEventsAPI;
import ru.pelririx.hcaptureevent.libs.packetevents.bukkit.factory.spigot.SpigotPacketEventsBuilder;
import ru.pelririx.hcaptureevent.libs.packetevents.bukkit.util.SpigotConversionUtil;
import ru.pelririx.hcaptureevent.libs.packetevents.manager.protocol.ProtocolManager;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.component.ComponentTypes;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.component.builtin.item.ItemDyeColor;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.type.ItemType;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.type.ItemTypes;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.nbt.NBTCompound;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.nbt.NBTInt;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.player.Equipment;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.player.EquipmentSlot;
import ru.pelririx.hcaptureevent.libs.packetevents.settings.PacketEventsSettings;
import ru.pelririx.hcaptureevent.libs.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;

public final class PacketEventsHook {
    private static final ItemStack AIR = new ItemStack(Material.AIR);

    private final Main plugin;
    /**
     * Caches fake armor sets keyed by RGB value so each color is built once; disable clears it.
     */
    private final Map<Integer, Equipment[]> coloredEquipmentCache = new HashMap<>();

    private PacketEventsAPI<?> api;
    /**
     * Set only when init succeeds in enable; every public send checks it first.
     */
    private boolean running;

    public PacketEventsHook(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Idempotent: once an API is held this returns true without rebuilding. The settings turn off
     * update checks, packet-error kicks, debug output and bStats.
     */
    public boolean load() {
        if (this.api != null) {
            return true;
        }

        try {
            PacketEventsSettings settings = new PacketEventsSettings()
                    .checkForUpdates(false)
                    .kickOnPacketException(false)
                    .kickIfTerminated(false)
                    .debug(false)
                    .fullStackTrace(false)
                    .bStats(false);
            PacketEventsAPI<?> builtApi = SpigotPacketEventsBuilder.build(this.plugin, settings);
            // The built API is installed as the global PacketEvents instance before loading.
            PacketEvents.setAPI(builtApi);
            this.api = builtApi;
            if (!builtApi.isLoaded()) {
                builtApi.load();
            }

            return true;
        } catch (Throwable throwable) {
            this.plugin.getLogger().log(Level.SEVERE, "Не удалось загрузить встроенный PacketEvents.", throwable);
            return false;
        }
    }

    /**
     * Loads if needed, then initializes the API; any failure leaves running false, so later sends
     * are ignored.
     */
    public void enable() {
        if (this.load()) {
            try {
                PacketEventsAPI<?> activeApi = this.api;
                if (!activeApi.isInitialized()) {
                    activeApi.init();
                }

                this.running = true;
            } catch (Throwable throwable) {
                this.plugin.getLogger().log(Level.SEVERE, "Не удалось запустить встроенный PacketEvents.", throwable);
                this.running = false;
            }

        }
    }

    /**
     * Running is cleared first so no send starts against an API being terminated. The field is
     * then nulled so a later load builds a fresh instance.
     */
    public void disable() {
        this.running = false;
        this.coloredEquipmentCache.clear();
        PacketEventsAPI<?> activeApi = this.api;
        if (activeApi != null) {
            if (!activeApi.isTerminated()) {
                try {
                    activeApi.terminate();
                } catch (Throwable throwable) {
                    this.plugin.getLogger().log(Level.WARNING, "Не удалось корректно остановить PacketEvents.", throwable);
                }
            }

            this.api = null;
        }
    }

    /**
     * Returns whether the fake armor packet was actually sent; offline players, a stopped hook or
     * a missing channel all give false.
     */
    public boolean sendGlowArmor(Player viewer, Player target, Color color) {
        return this.running && viewer != null && target != null && viewer.isOnline() && target.isOnline()
                && this.sendEquipment(viewer, target, this.coloredEquipment(color));
    }

    public void sendRealArmor(Player viewer, Player target) {
        if (this.running && viewer != null && target != null && viewer.isOnline() && target.isOnline()) {
            this.sendEquipment(viewer, target, this.realEquipment(target));
        }

    }

    /**
     * Accepts an armor snapshot taken earlier with realEquipment, so a saved view can be restored
     * as captured.
     */
    public void sendRealArmor(Player viewer, Player target, Equipment[] equipment) {
        if (this.running && viewer != null && target != null && equipment != null && viewer.isOnline() && target.isOnline()) {
            this.sendEquipment(viewer, target, equipment);
        }

    }

    public Equipment[] realEquipment(Player target) {
        return this.realEquipment(target.getInventory());
    }

    private boolean sendEquipment(Player viewer, Player target, Equipment[] equipment) {
        PacketEventsAPI<?> activeApi = this.api;
        if (activeApi == null) {
            return false;
        }

        try {
            ProtocolManager protocolManager = activeApi.getProtocolManager();
            // A null channel means PacketEvents has no connection for the viewer, so nothing is
            // sent.
            Object channel = protocolManager.getChannel(viewer.getUniqueId());
            if (channel == null) {
                return false;
            }

            // The target's entity id makes the viewer see the equipment on the target.
            WrapperPlayServerEntityEquipment packet = new WrapperPlayServerEntityEquipment(target.getEntityId(), List.of(equipment));
            // Sending silently keeps the packet from passing through PacketEvents' own listeners.
            protocolManager.sendPacketSilently(channel, packet);
            return true;
        } catch (Throwable throwable) {
            this.plugin.getLogger().log(Level.WARNING, "Не удалось отправить пакет экипировки для подсветки.", throwable);
            return false;
        }
    }

    private Equipment[] coloredEquipment(Color color) {
        // The cached array is reused across packets, so its entries must not be modified after
        // creation.
        return this.coloredEquipmentCache.computeIfAbsent(color.asRGB(), rgb -> new Equipment[]{
                this.leather(EquipmentSlot.HELMET, ItemTypes.LEATHER_HELMET, color),
                this.leather(EquipmentSlot.CHEST_PLATE, ItemTypes.LEATHER_CHESTPLATE, color),
                this.leather(EquipmentSlot.LEGGINGS, ItemTypes.LEATHER_LEGGINGS, color),
                this.leather(EquipmentSlot.BOOTS, ItemTypes.LEATHER_BOOTS, color)
        });
    }

    private Equipment[] realEquipment(PlayerInventory inventory) {
        // Each of the four armor slots is converted separately; empty slots become air.
        return new Equipment[]{
                new Equipment(EquipmentSlot.HELMET, SpigotConversionUtil.fromBukkitItemStack(this.itemOrAir(inventory.getHelmet()))),
                new Equipment(EquipmentSlot.CHEST_PLATE, SpigotConversionUtil.fromBukkitItemStack(this.itemOrAir(inventory.getChestplate()))),
                new Equipment(EquipmentSlot.LEGGINGS, SpigotConversionUtil.fromBukkitItemStack(this.itemOrAir(inventory.getLeggings()))),
                new Equipment(EquipmentSlot.BOOTS, SpigotConversionUtil.fromBukkitItemStack(this.itemOrAir(inventory.getBoots())))
        };
    }

    /**
     * The color is written both as the legacy NBT display.color tag and as the DYED_COLOR
     * component, so clients reading either item format see the dye.
     */
    private Equipment leather(EquipmentSlot slot, ItemType type, Color color) {
        int rgb = color.asRGB();
        NBTCompound root = new NBTCompound();
        NBTCompound display = new NBTCompound();
        display.setTag("color", new NBTInt(rgb));
        root.setTag("display", display);
        return new Equipment(
                slot,
                ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.ItemStack.builder()
                        .type(type)
                        .amount(1)
                        .nbt(root)
                        .component(ComponentTypes.DYED_COLOR, new ItemDyeColor(rgb, false))
                        .build()
        );
    }

    private ItemStack itemOrAir(ItemStack itemStack) {
        // Null and air both map to the shared AIR stack; real items are cloned so conversion works
        // on a copy, not the live inventory item.
        return itemStack != null && itemStack.getType() != Material.AIR ? itemStack.clone() : AIR;
    }
}
