// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/** A named render type; the stand-in draws nothing with it. */
public abstract class RenderType extends RenderStateShard {
    private static final RenderType SOLID = named("solid");
    private static final RenderType CUTOUT_MIPPED = named("cutout_mipped");
    private static final RenderType CUTOUT = named("cutout");
    private static final RenderType TRANSLUCENT = named("translucent");
    private static final RenderType TRIPWIRE = named("tripwire");
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }
    private static RenderType named(String name) {
        // Each named type has a null vertex format and empty setup and clear actions, unlike
        // Minecraft's built-in types, which carry a real format and GL state.
        return new RenderType(name, null, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {}) {};
    }
    /** solid */
    public static RenderType m_110451_() { return SOLID; }
    /** cutoutMipped */
    public static RenderType m_110457_() { return CUTOUT_MIPPED; }
    /** cutout */
    public static RenderType m_110463_() { return CUTOUT; }
    /** translucent */
    public static RenderType m_110466_() { return TRANSLUCENT; }
    /** chunkBufferLayers */
    public static List<RenderType> m_110506_() { return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE); }
    /** armorCutoutNoCull */
    public static RenderType m_110431_(ResourceLocation texture) { return named("armor_cutout_no_cull"); }
    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) { return named("entity_cutout_no_cull"); }
    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) { return named("entity_translucent"); }
    /** armorEntityGlint */
    public static RenderType m_110484_() { return named("armor_entity_glint"); }
    /** create */
    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }
    static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, CompositeState state) {
            // The composite state is dropped and setup and clear do nothing, unlike Minecraft,
            // where a composite type applies and clears its state's shards around drawing.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
        }
    }
    public static final class CompositeState {
        private CompositeState() {}
        /** builder */
        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }
        /**
         * Each setter ignores its shard, and the built state is empty, unlike Minecraft, which
         * keeps every shard.
         */
        public static class CompositeStateBuilder {
            CompositeStateBuilder() {}
            /** setShaderState */
            public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shard) { return this; }
            /** setTextureState */
            public CompositeStateBuilder m_173290_(RenderStateShard.EmptyTextureStateShard shard) { return this; }
            /** setTransparencyState */
            public CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard shard) { return this; }
            /** setLightmapState */
            public CompositeStateBuilder m_110671_(RenderStateShard.LightmapStateShard shard) { return this; }
            /** setOverlayState */
            public CompositeStateBuilder m_110677_(RenderStateShard.OverlayStateShard shard) { return this; }
            /** setDepthTestState */
            public CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard shard) { return this; }
            /** setCullState */
            public CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard shard) { return this; }
            /** setWriteMaskState */
            public CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard shard) { return this; }
            /** createCompositeState */
            public CompositeState m_110691_(boolean outline) { return new CompositeState(); }
        }
    }
}
