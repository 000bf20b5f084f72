/*
 * Carries a technique id and a key code from client to server. Once a sender exists, the handler
 * passes both ints exactly as decoded to YutaCopyService.setCopyHotkey on the server thread.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SetCopyHotkeyPacket(int techniqueId, int keyCode) {
	public static void encode(SetCopyHotkeyPacket packet, FriendlyByteBuf buffer) {
		buffer.writeInt(packet.techniqueId);
		buffer.writeInt(packet.keyCode);
	}

	public static SetCopyHotkeyPacket decode(FriendlyByteBuf buffer) {
		return new SetCopyHotkeyPacket(buffer.readInt(), buffer.readInt());
	}

	/**
	 * setPacketHandled runs right away, before the queued work executes.
	 */
	public static void handle(SetCopyHotkeyPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null) {
				return;
			}
			YutaCopyService.setCopyHotkey(player, packet.techniqueId, packet.keyCode);
		});
		context.setPacketHandled(true);
	}
}
