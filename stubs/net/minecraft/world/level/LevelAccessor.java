// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends CommonLevelAccessor {
    net.minecraft.server.MinecraftServer m_7654_();
    boolean m_7967_(Entity a0);
    boolean m_7731_(BlockPos a0, BlockState a1, int a2);
    default boolean m_7471_(BlockPos a0, boolean a1) { return m_7731_(a0, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3); }
    /**
     * Only sets air, with no drops or break effects whatever the flag, unlike the game.
     */
    default boolean m_46961_(BlockPos a0, boolean a1) { return m_7471_(a0, false); }
    net.minecraft.util.RandomSource m_213780_();
    long m_46467_();
    GameRules m_46469_();
    default net.minecraft.world.DifficultyInstance m_6436_(BlockPos a0) { return new net.minecraft.world.DifficultyInstance(); }
    default void m_5594_(Player a0, BlockPos a1, SoundEvent a2, SoundSource a3, float a4, float a5) {}
    default void m_7106_(ParticleOptions a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
}
