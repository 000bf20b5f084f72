// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final Action action;
    public ServerboundPlayerActionPacket(Action a0) { action = a0; }
    public Action m_134285_() { return action; }
    public enum Action {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND
    }
}
