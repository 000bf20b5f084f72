// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client;

/** The client: one instance; keeps the player, level and open screen the project sets and reads back. */
public class Minecraft {
    private static final Minecraft instance = new Minecraft();
    /** player */
    public net.minecraft.client.player.LocalPlayer f_91074_;
    /** font */
    public net.minecraft.client.gui.Font f_91062_ = new net.minecraft.client.gui.Font();
    /** screen */
    public net.minecraft.client.gui.screens.Screen f_91080_;
    /** options */
    public Options f_91066_ = new Options();
    /** level */
    public net.minecraft.client.multiplayer.ClientLevel f_91073_;
    /** gui */
    public net.minecraft.client.gui.Gui f_91065_;
    /** gameDirectory */
    public java.io.File f_91069_ = new java.io.File(".");
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private net.minecraft.client.multiplayer.ClientPacketListener connection;
    public Minecraft() {}
    /** getInstance */
    public static net.minecraft.client.Minecraft m_91087_() { return instance; }
    /** getConnection */
    public net.minecraft.client.multiplayer.ClientPacketListener m_91403_() { return connection; }
    /** isSameThread: the stand-in runs the client on the one thread that calls it. */
    public boolean m_18695_() { return true; }
    /** getWindow */
    public com.mojang.blaze3d.platform.Window m_91268_() { return window; }
    /** setScreen: the previous screen is told it is removed, the new one is sized to the window and initialised. */
    public void m_91152_(net.minecraft.client.gui.screens.Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }
    /** getEntityRenderDispatcher */
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_91290_() { return new net.minecraft.client.renderer.entity.EntityRenderDispatcher(); }
    /** getSoundManager */
    public net.minecraft.client.sounds.SoundManager m_91106_() { return new net.minecraft.client.sounds.SoundManager(); }
    /** renderBuffers */
    public net.minecraft.client.renderer.RenderBuffers m_91269_() { return new net.minecraft.client.renderer.RenderBuffers(); }
    /** getBlockRenderer */
    public net.minecraft.client.renderer.block.BlockRenderDispatcher m_91289_() { return new net.minecraft.client.renderer.block.BlockRenderDispatcher(); }
    /** getItemRenderer */
    public net.minecraft.client.renderer.entity.ItemRenderer m_91291_() { return new net.minecraft.client.renderer.entity.ItemRenderer(); }
    /** getModelManager */
    public net.minecraft.client.resources.model.ModelManager m_91304_() { return new net.minecraft.client.resources.model.ModelManager(); }
}
