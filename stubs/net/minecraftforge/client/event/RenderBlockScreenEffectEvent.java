// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted before a block, water or fire overlay is drawn over the view; canceling skips it. */
@Cancelable
public class RenderBlockScreenEffectEvent extends net.minecraftforge.eventbus.api.Event {
    public enum OverlayType {
        FIRE, BLOCK, WATER
    }
    private final Player player;
    private final PoseStack poseStack;
    private final OverlayType overlayType;
    private final BlockState blockState;
    private final BlockPos blockPos;
    public RenderBlockScreenEffectEvent(Player player, PoseStack poseStack, OverlayType type, BlockState block, BlockPos blockPos) {
        this.player = player;
        this.poseStack = poseStack;
        this.overlayType = type;
        this.blockState = block;
        this.blockPos = blockPos;
    }
    public Player getPlayer() { return player; }
    public PoseStack getPoseStack() { return poseStack; }
    public OverlayType getOverlayType() { return overlayType; }
    public BlockState getBlockState() { return blockState; }
    public BlockPos getBlockPos() { return blockPos; }
}
