// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
// A protocol item: type, amount, NBT and data components.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.item;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelririx.hcaptureevent.libs.packetevents.protocol.component.ComponentType;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.type.ItemType;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.item.type.ItemTypes;
import ru.pelririx.hcaptureevent.libs.packetevents.protocol.nbt.NBTCompound;

/**
 * Only type and components can be read back here; amount and NBT are stored but have no getters,
 * unlike the PacketEvents class, which exposes both.
 */
public class ItemStack {
    private final ItemType type;
    private final int amount;
    private final NBTCompound nbt;
    private final Map<ComponentType<?>, Object> components;

    private ItemStack(ItemType type, int amount, NBTCompound nbt, Map<ComponentType<?>, Object> components) {
        this.type = type;
        this.amount = amount;
        this.nbt = nbt;
        this.components = components;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ItemType getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponentOr(ComponentType<T> type, T fallback) {
        return (T) components.getOrDefault(type, fallback);
    }

    public static final class Builder {
        private ItemType type = ItemTypes.AIR;
        private int amount = 1;
        private NBTCompound nbt = new NBTCompound();
        private final Map<ComponentType<?>, Object> components = new LinkedHashMap<>();

        public Builder type(ItemType type) {
            this.type = type;
            return this;
        }

        public Builder amount(int amount) {
            this.amount = amount;
            return this;
        }

        public Builder nbt(NBTCompound nbt) {
            this.nbt = nbt;
            return this;
        }

        public <T> Builder component(ComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public ItemStack build() {
            return new ItemStack(type, amount, nbt, Map.copyOf(components));
        }
    }
}
