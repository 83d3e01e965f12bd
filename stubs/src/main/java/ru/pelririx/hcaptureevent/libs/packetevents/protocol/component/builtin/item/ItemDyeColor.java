// Stand-in for the bundled PacketEvents, under the package names the plugin imports.
package ru.pelririx.hcaptureevent.libs.packetevents.protocol.component.builtin.item;

public class ItemDyeColor {
    private final int rgb;
    private final boolean showInTooltip;

    public ItemDyeColor(int rgb, boolean showInTooltip) {
        this.rgb = rgb;
        this.showInTooltip = showInTooltip;
    }

    public int getRgb() {
        return rgb;
    }
}
