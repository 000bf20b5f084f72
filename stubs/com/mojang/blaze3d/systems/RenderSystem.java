// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public RenderSystem() {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void setShaderColor(float a0, float a1, float a2, float a3) {}
    public static void depthMask(boolean a0) {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void colorMask(boolean a0, boolean a1, boolean a2, boolean a3) {}
    public static void depthFunc(int a0) {}
}
