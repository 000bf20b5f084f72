// Host stand-in (not shipped with the mod): the game's built-in registries, shared with Forge's.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** The stand-in keeps one table per registry: each field is the same object as its ForgeRegistries one. */
public class BuiltInRegistries {
    /** BLOCK. */
    public static final Registry<Block> f_256975_ = vanilla(ForgeRegistries.BLOCKS);
    /** MOB_EFFECT. */
    public static final Registry<MobEffect> f_256974_ = vanilla(ForgeRegistries.MOB_EFFECTS);
    /** ATTRIBUTE. */
    public static final Registry<Attribute> f_256951_ = vanilla(ForgeRegistries.ATTRIBUTES);
    /** SOUND_EVENT. */
    public static final Registry<SoundEvent> f_256894_ = vanilla(ForgeRegistries.SOUND_EVENTS);

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> vanilla(IForgeRegistry<T> registry) {
        return (Registry<T>) registry;
    }
}
