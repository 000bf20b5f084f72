// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** BLOCK */
    public static final VertexFormat f_85811_ = new VertexFormat();
    private DefaultVertexFormat() {}
}
