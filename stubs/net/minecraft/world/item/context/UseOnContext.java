// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final net.minecraft.world.level.Level level;
    /**
     * A null player gives a null level in this stub, where the game's constructor reads the
     * player's level and throws.
     */
    public UseOnContext(Player a0, InteractionHand a1, BlockHitResult a2) { this(a0 == null ? null : a0.m_9236_(), a0, a1, a2); }
    protected UseOnContext(net.minecraft.world.level.Level level, Player a0, InteractionHand a1, BlockHitResult a2) { this.level = level; player = a0; hand = a1; hitResult = a2; }
    public net.minecraft.core.BlockPos m_8083_() { return hitResult.m_82425_(); }
    public net.minecraft.core.Direction m_43719_() { return hitResult.m_82434_(); }
    public net.minecraft.world.phys.Vec3 m_43720_() { return hitResult.m_82450_(); }
    public Player m_43723_() { return player; }
    public InteractionHand m_43724_() { return hand; }
    public net.minecraft.world.level.Level m_43725_() { return level; }
    protected BlockHitResult m_43718_() { return hitResult; }
}
