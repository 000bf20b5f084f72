/*
 * Builds one custom RenderType named curtain_translucent from a composite of render state shards
 * when the class loads, and hands out that same instance on every request. It extends
 * RenderStateShard so it can reach the inherited shard constants it combines. Those shards are
 * combined with a write mask that writes both colour and depth, quad mode, and a 786432-byte
 * buffer.
 */
package com.talvotra.jujutsuaurolith.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CurtainRenderTypeHelper extends RenderStateShard
{
	/**
	 * The private constructor exists only to satisfy the superclass, and no instance is ever
	 * created; the setup and clear actions are empty.
	 */
	private CurtainRenderTypeHelper() { super("curtain_render_type_helper", () -> {}, () -> {}); }

	private static final RenderType CURTAIN_TRANSLUCENT = createCurtainTranslucent();

	private static RenderType createCurtainTranslucent()
	{
		RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
			.m_173292_(f_173108_)
			.m_173290_(f_110145_)
			.m_110685_(f_110139_)
			.m_110671_(f_110152_)
			.m_110677_(f_110154_)
			.m_110663_(f_110113_)
			.m_110661_(f_110158_)
			.m_110687_(new WriteMaskStateShard(true, true))
			.m_110691_(true);
		// The two false arguments come right after the buffer size and are passed to the
		// RenderType factory as given.
		return RenderType.m_173215_("curtain_translucent", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 786432, false, false, state);
	}

	public static RenderType getCurtainTranslucent() { return CURTAIN_TRANSLUCENT; }
}
