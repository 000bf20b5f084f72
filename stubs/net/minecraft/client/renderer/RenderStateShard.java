// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer;

/** A piece of render state; the stand-in's shards only carry a name. */
public abstract class RenderStateShard {
    /** NO_CULL */
    protected static final CullStateShard f_110158_ = new CullStateShard(false);
    /** LEQUAL_DEPTH_TEST */
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    /** OVERLAY */
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    /** LIGHTMAP */
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    /** TRANSLUCENT_TRANSPARENCY */
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    /** BLOCK_SHEET_MIPPED */
    protected static final TextureStateShard f_110145_ = new TextureStateShard(new net.minecraft.resources.ResourceLocation("minecraft", "textures/atlas/blocks.png"), false, true);
    /** RENDERTYPE_TRANSLUCENT_SHADER */
    protected static final ShaderStateShard f_173108_ = new ShaderStateShard();
    protected final String f_110133_;
    /**
     * The setup and clear actions are dropped in this stub, unlike Minecraft, which keeps them and
     * runs them when the shard's state is applied and cleared.
     */
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
    }
    @Override
    public String toString() { return f_110133_; }
    protected static class BooleanStateShard extends RenderStateShard {
        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
        }
    }
    protected static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) { super("cull", () -> {}, () -> {}, cull); }
    }
    protected static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String functionName, int depthFunc) { super("depth_test", () -> {}, () -> {}); }
    }
    protected static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) { super("overlay", () -> {}, () -> {}, overlay); }
    }
    protected static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap", () -> {}, () -> {}, lightmap); }
    }
    protected static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }
    protected static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() { super("texture", () -> {}, () -> {}); }
    }
    protected static class TextureStateShard extends EmptyTextureStateShard {
        /**
         * Texture, blur and mipmap are ignored in this stub, unlike Minecraft, which keeps them
         * and binds that texture when the state is set up.
         */
        public TextureStateShard(net.minecraft.resources.ResourceLocation texture, boolean blur, boolean mipmap) {}
    }
    protected static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard() { super("shader", () -> {}, () -> {}); }
    }
    protected static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) { super("write_mask_state", () -> {}, () -> {}); }
    }
}
