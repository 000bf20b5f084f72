// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13106_ = create(new ResourceLocation("minecraft", "f_13106_"));
    public static final TagKey<Block> f_13035_ = create(new ResourceLocation("minecraft", "f_13035_"));
    public static TagKey<Block> create(ResourceLocation a0) { return TagKey.m_203882_(Registries.f_256747_, a0); }

    private static final java.util.Map<TagKey<Block>, java.util.Set<Block>> MEMBERS = new java.util.concurrent.ConcurrentHashMap<>();
    /** Stand-in hook: puts a block in a tag, as the host's data pack does. */
    public static void bind(TagKey<Block> tag, Block block) { MEMBERS.computeIfAbsent(tag, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(block); }
    public static boolean contains(TagKey<Block> tag, Block block) { return block != null && MEMBERS.getOrDefault(tag, java.util.Set.of()).contains(block); }
}
