/*
 * Defines the mod's single Forge SimpleChannel, registers its message types on it, and offers
 * static helpers that build a message and choose who receives it. Client code calls the send and
 * request helpers, which post hotkey states, button presses and editor edits to the server. Server
 * services call the sync helpers, which push snapshots and state to one player, to an entity and
 * its trackers, to a chunk's trackers or to a whole dimension. Each nested packet record pairs its
 * fields with a static encode, decode and handle, and decode must read exactly what encode wrote,
 * in the same order and widths. Every handler queues its work with enqueueWork, and register() has
 * to run, in the same order on client and server, before any helper sends.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.angel.AngelFlightToggleHandler;
import com.talvotra.jujutsuaurolith.client.BarrierBreakOverlayClientState;
import com.talvotra.jujutsuaurolith.client.BarrierControlClientState;
import com.talvotra.jujutsuaurolith.client.CyclerClientState;
import com.talvotra.jujutsuaurolith.client.GuardHealthClientState;
import com.talvotra.jujutsuaurolith.client.KaoriGravityVisualState;
import com.talvotra.jujutsuaurolith.client.KaoriSpaceAnimationClientHandler;
import com.talvotra.jujutsuaurolith.client.KurourushiInfestationClientState;
import com.talvotra.jujutsuaurolith.client.KusakabeSimpleDomainClientState;
import com.talvotra.jujutsuaurolith.client.RyuPoolClientState;
import com.talvotra.jujutsuaurolith.client.SkillTreeClientState;
import com.talvotra.jujutsuaurolith.cycler.CyclerAction;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveHotkeyService;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.CyclerSharedPhysicalRuntimeClientHandler;
import com.talvotra.jujutsuaurolith.cycler.CyclerSnapshot;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;
import com.talvotra.jujutsuaurolith.domain.BarrierControlAction;
import com.talvotra.jujutsuaurolith.domain.BarrierControlEntrySnapshot;
import com.talvotra.jujutsuaurolith.domain.BarrierControlPresetData;
import com.talvotra.jujutsuaurolith.domain.BarrierControlService;
import com.talvotra.jujutsuaurolith.domain.BarrierControlSnapshot;
import com.talvotra.jujutsuaurolith.domain.BarrierInteriorBlockData;
import com.talvotra.jujutsuaurolith.domain.DomainHotkeyService;
import com.talvotra.jujutsuaurolith.domain.GenericBarrierService;
import com.talvotra.jujutsuaurolith.guard.GuardHealthService;
import com.talvotra.jujutsuaurolith.guard.GuardHotkeyService;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;
import com.talvotra.jujutsuaurolith.kaori.LapseFloatClientBridge;
import com.talvotra.jujutsuaurolith.limb.LimbSyncPacket;
import com.talvotra.jujutsuaurolith.rct.AutoRctToggleHandler;
import com.talvotra.jujutsuaurolith.rct.HealingOutputHandler;
import com.talvotra.jujutsuaurolith.rct.RctBurnoutHealHandler;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeDelta;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSnapshot;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;
import com.talvotra.jujutsuaurolith.summon.TrueSphereOwnerService;
import com.talvotra.jujutsuaurolith.util.TransformationVisualState;
import com.talvotra.jujutsuaurolith.weapon.WeaponTechniqueImbueService;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.entity.TrueSphereEntity;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static members; the private constructor below prevents instances, and the only
 * mutable state is the id counter and the registered flag used by register().
 */
public final class AurolithNetwork {
    /**
     * Both acceptance predicates on the channel compare the remote side's reported version with
     * this exact string, so a peer reporting any other value is refused on this channel.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * One channel, named jujutsucraft_aurelionite:main, carries every message in this class and
     * LimbSyncPacket; the supplier announces PROTOCOL_VERSION and the two predicates check the
     * other side's version when acting as client and as server.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.parse("jujutsucraft_aurelionite:main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );
    /**
     * Discriminators are handed out 0, 1, 2 and onward in the order of the registerMessage calls,
     * so client and server agree on what an id means only when both run the same register() body;
     * moving, removing or inserting a call in the middle shifts the id of every message after it.
     */
    private static int nextMessageId = 0;
    /**
     * Set on the first call to register() so any later call returns before touching nextMessageId;
     * a second pass would register every class again under a fresh set of ids.
     */
    private static boolean registered;

    private AurolithNetwork() {
    }

    /**
     * Turns a count read off the wire into a bounded starting capacity by clamping it to at least
     * 0 and at most the number of bytes still unread. A claimed count of 1,000,000 with 40
     * readable bytes gives 40, and a count of -5 gives 0; the decode loops still run up to the
     * claimed count and fail once the buffer runs out of bytes.
     */
    private static int initialCapacity(int count, FriendlyByteBuf buffer) {
        return Math.max(0, Math.min(count, buffer.readableBytes()));
    }

    /**
     * Calls without a direction argument accept the message either way, so their handlers protect
     * themselves: server handlers check getSender() for null and client handlers go through
     * DistExecutor. The calls that pass Optional.of(NetworkDirection.PLAY_TO_SERVER) tie their
     * message to client-to-server traffic only.
     */
    public static void register() {
        if (registered) {
            return;
        }
        // The flag is set before registering, so even a repeated call made while this body runs
        // would return early instead of re-registering.
        registered = true;
        // Ids follow this call order: BurnoutHealKeyPacket gets 0, AutoRctTogglePacket 1,
        // AngelCosmeticTogglePacket 2, and so on down to the last call in the method.
        CHANNEL.registerMessage(nextMessageId++, BurnoutHealKeyPacket.class, BurnoutHealKeyPacket::encode, BurnoutHealKeyPacket::decode, BurnoutHealKeyPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, AutoRctTogglePacket.class, AutoRctTogglePacket::encode, AutoRctTogglePacket::decode, AutoRctTogglePacket::handle);
        CHANNEL.registerMessage(nextMessageId++, AngelCosmeticTogglePacket.class, AngelCosmeticTogglePacket::encode, AngelCosmeticTogglePacket::decode, AngelCosmeticTogglePacket::handle);
        CHANNEL.registerMessage(nextMessageId++, DomainHotkeyPacket.class, DomainHotkeyPacket::encode, DomainHotkeyPacket::decode, DomainHotkeyPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, GenericBarrierHotkeyPacket.class, GenericBarrierHotkeyPacket::encode, GenericBarrierHotkeyPacket::decode, GenericBarrierHotkeyPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, GuardHotkeyPacket.class, GuardHotkeyPacket::encode, GuardHotkeyPacket::decode, GuardHotkeyPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, HealingOutputHotkeyPacket.class, HealingOutputHotkeyPacket::encode, HealingOutputHotkeyPacket::decode, HealingOutputHotkeyPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, ImbuedWeaponUsePacket.class, ImbuedWeaponUsePacket::encode, ImbuedWeaponUsePacket::decode, ImbuedWeaponUsePacket::handle);
        CHANNEL.registerMessage(nextMessageId++, KusakabeSimpleDomainSelectionSyncPacket.class, KusakabeSimpleDomainSelectionSyncPacket::encode, KusakabeSimpleDomainSelectionSyncPacket::decode, KusakabeSimpleDomainSelectionSyncPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, TransformationVisualStatePacket.class, TransformationVisualStatePacket::encode, TransformationVisualStatePacket::decode, TransformationVisualStatePacket::handle);
        CHANNEL.registerMessage(nextMessageId++, BlackBarrierBreakProgressPacket.class, BlackBarrierBreakProgressPacket::encode, BlackBarrierBreakProgressPacket::decode, BlackBarrierBreakProgressPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, BlackBarrierBreakProgressBatchPacket.class, BlackBarrierBreakProgressBatchPacket::encode, BlackBarrierBreakProgressBatchPacket::decode, BlackBarrierBreakProgressBatchPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, BarrierControlOpenRequestPacket.class, BarrierControlOpenRequestPacket::encode, BarrierControlOpenRequestPacket::decode, BarrierControlOpenRequestPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, BarrierControlSnapshotPacket.class, BarrierControlSnapshotPacket::encode, BarrierControlSnapshotPacket::decode, BarrierControlSnapshotPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, GuardHealthSyncPacket.class, GuardHealthSyncPacket::encode, GuardHealthSyncPacket::decode, GuardHealthSyncPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SharedPhysicalMoveRuntimePacket.class, SharedPhysicalMoveRuntimePacket::encode, SharedPhysicalMoveRuntimePacket::decode, SharedPhysicalMoveRuntimePacket::handle);
        CHANNEL.registerMessage(nextMessageId++, KurourushiInfestationSyncPacket.class, KurourushiInfestationSyncPacket::encode, KurourushiInfestationSyncPacket::decode, KurourushiInfestationSyncPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, MahoragaWheelSyncPacket.class, MahoragaWheelSyncPacket::encode, MahoragaWheelSyncPacket::decode, MahoragaWheelSyncPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, KaoriGravityStateSyncPacket.class, KaoriGravityStateSyncPacket::encode, KaoriGravityStateSyncPacket::decode, KaoriGravityStateSyncPacket::handle);
        // The barrier-control edits registered here are fixed to client-to-server traffic, unlike
        // the barrier snapshot and open request above, which carry no direction.
        CHANNEL.registerMessage(nextMessageId++, BarrierControlActionPacket.class, BarrierControlActionPacket::encode, BarrierControlActionPacket::decode, BarrierControlActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, BarrierControlCreateFromPresetPacket.class, BarrierControlCreateFromPresetPacket::encode, BarrierControlCreateFromPresetPacket::decode, BarrierControlCreateFromPresetPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, BarrierControlApplyInteriorPacket.class, BarrierControlApplyInteriorPacket::encode, BarrierControlApplyInteriorPacket::decode, BarrierControlApplyInteriorPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, BarrierControlTeleportTargetPacket.class, BarrierControlTeleportTargetPacket::encode, BarrierControlTeleportTargetPacket::decode, BarrierControlTeleportTargetPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The skill-tree requests are registered without a direction; their handlers return early
        // when getSender() is null, which is what happens when such a message is processed on a
        // client.
        CHANNEL.registerMessage(nextMessageId++, SkillTreeOpenRequestPacket.class, SkillTreeOpenRequestPacket::encode, SkillTreeOpenRequestPacket::decode, SkillTreeOpenRequestPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SkillTreeSnapshotPacket.class, SkillTreeSnapshotPacket::encode, SkillTreeSnapshotPacket::decode, SkillTreeSnapshotPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SkillTreeDeltaPacket.class, SkillTreeDeltaPacket::encode, SkillTreeDeltaPacket::decode, SkillTreeDeltaPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SkillTreeSpendPointPacket.class, SkillTreeSpendPointPacket::encode, SkillTreeSpendPointPacket::decode, SkillTreeSpendPointPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SkillTreeBulkSpendPacket.class, SkillTreeBulkSpendPacket::encode, SkillTreeBulkSpendPacket::decode, SkillTreeBulkSpendPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SkillTreeUnlockNodePacket.class, SkillTreeUnlockNodePacket::encode, SkillTreeUnlockNodePacket::decode, SkillTreeUnlockNodePacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SkillTreeAdminMutatePacket.class, SkillTreeAdminMutatePacket::encode, SkillTreeAdminMutatePacket::decode, SkillTreeAdminMutatePacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SkillTreeAdminRequestEditPacket.class, SkillTreeAdminRequestEditPacket::encode, SkillTreeAdminRequestEditPacket::decode, SkillTreeAdminRequestEditPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, CyclerOpenRequestPacket.class, CyclerOpenRequestPacket::encode, CyclerOpenRequestPacket::decode, CyclerOpenRequestPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, CyclerSnapshotPacket.class, CyclerSnapshotPacket::encode, CyclerSnapshotPacket::decode, CyclerSnapshotPacket::handle);
        // Cycler editing messages are again fixed to client-to-server, while
        // CyclerOpenRequestPacket and CyclerSnapshotPacket just above accept either direction.
        CHANNEL.registerMessage(nextMessageId++, CyclerActionPacket.class, CyclerActionPacket::encode, CyclerActionPacket::decode, CyclerActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, CyclerBindHotkeyPacket.class, CyclerBindHotkeyPacket::encode, CyclerBindHotkeyPacket::decode, CyclerBindHotkeyPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, CyclerMoveHotkeyPacket.class, CyclerMoveHotkeyPacket::encode, CyclerMoveHotkeyPacket::decode, CyclerMoveHotkeyPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, TrueSphereAttackPacket.class, TrueSphereAttackPacket::encode, TrueSphereAttackPacket::decode, TrueSphereAttackPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SetActiveCopyTechniquePacket.class, SetActiveCopyTechniquePacket::encode, SetActiveCopyTechniquePacket::decode, SetActiveCopyTechniquePacket::handle);
        CHANNEL.registerMessage(nextMessageId++, BindCopyMoveHotkeyPacket.class, BindCopyMoveHotkeyPacket::encode, BindCopyMoveHotkeyPacket::decode, BindCopyMoveHotkeyPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SetCopyHotkeyPacket.class, SetCopyHotkeyPacket::encode, SetCopyHotkeyPacket::decode, SetCopyHotkeyPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, CopyDataSyncPacket.class, CopyDataSyncPacket::encode, CopyDataSyncPacket::decode, CopyDataSyncPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, SetCopyOrderPacket.class, SetCopyOrderPacket::encode, SetCopyOrderPacket::decode, SetCopyOrderPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, SetDomainSurehitPacket.class, SetDomainSurehitPacket::encode, SetDomainSurehitPacket::decode, SetDomainSurehitPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, DebugTechniqueDisplayPacket.class, DebugTechniqueDisplayPacket::encode, DebugTechniqueDisplayPacket::decode, DebugTechniqueDisplayPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, DebugTechniqueDataPacket.class, DebugTechniqueDataPacket::encode, DebugTechniqueDataPacket::decode, DebugTechniqueDataPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, BalanceEditorSyncPacket.class, BalanceEditorSyncPacket::encode, BalanceEditorSyncPacket::decode, BalanceEditorSyncPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, BalanceEditorChangePacket.class, BalanceEditorChangePacket::encode, BalanceEditorChangePacket::decode, BalanceEditorChangePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // LimbSyncPacket lives in another package but shares this channel, so its id also depends
        // on its position in this list.
        CHANNEL.registerMessage(nextMessageId++, LimbSyncPacket.class, LimbSyncPacket::encode, LimbSyncPacket::decode, LimbSyncPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, KaoriSpaceAnimationPacket.class, KaoriSpaceAnimationPacket::encode, KaoriSpaceAnimationPacket::decode, KaoriSpaceAnimationPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, CtEditPushBackupPacket.class, CtEditPushBackupPacket::encode, CtEditPushBackupPacket::decode, CtEditPushBackupPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, CtEditClientBackupRequestPacket.class, CtEditClientBackupRequestPacket::encode, CtEditClientBackupRequestPacket::decode, CtEditClientBackupRequestPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, CtEditClientBackupResponsePacket.class, CtEditClientBackupResponsePacket::encode, CtEditClientBackupResponsePacket::decode, CtEditClientBackupResponsePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, CtEditExportAckPacket.class, CtEditExportAckPacket::encode, CtEditExportAckPacket::decode, CtEditExportAckPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextMessageId++, CyclerAvailabilityPacket.class, CyclerAvailabilityPacket::encode, CyclerAvailabilityPacket::decode, CyclerAvailabilityPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, RyuPoolSyncPacket.class, RyuPoolSyncPacket::encode, RyuPoolSyncPacket::decode, RyuPoolSyncPacket::handle);
        CHANNEL.registerMessage(nextMessageId++, GuardDebugTogglePacket.class, GuardDebugTogglePacket::encode, GuardDebugTogglePacket::decode, GuardDebugTogglePacket::handle);
        // LapseFloatSyncPacket takes the highest id; a message registered after it leaves every
        // earlier id unchanged.
        CHANNEL.registerMessage(nextMessageId++, LapseFloatSyncPacket.class, LapseFloatSyncPacket::encode, LapseFloatSyncPacket::decode, LapseFloatSyncPacket::handle);
    }

    public static void syncKaoriSpaceAnimation(ServerPlayer player, String animName) {
        // A null player, a null name or a blank name such as "  " is dropped before anything is
        // built or sent.
        if (player == null || animName == null || animName.isBlank()) return;
        // TRACKING_ENTITY_AND_SELF reaches the player and every client tracking that player; the
        // player's UUID from m_20148_ travels with the name so each receiver can tell whose
        // animation to play.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new KaoriSpaceAnimationPacket(player.m_20148_(), animName));
    }

    public static void sendTrueSphereAttack() {
        // Carries no aim data: the server handler works out the target from the sending player's
        // own eye position and look direction when it processes the request.
        CHANNEL.sendToServer(new TrueSphereAttackPacket());
    }

    // === Copy System ===

    public static void sendSetActiveCopyTechnique(int techniqueId) {
        // The copy-system senders below forward their ints unchanged; the matching message types
        // are registered without a direction.
        CHANNEL.sendToServer(new SetActiveCopyTechniquePacket(techniqueId));
    }

    public static void sendSetCopyHotkey(int techniqueId, int keyCode) {
        CHANNEL.sendToServer(new SetCopyHotkeyPacket(techniqueId, keyCode));
    }

    /**
     * Flattens the player's copy state into groups of parallel arrays and sends them to that
     * player alone in one CopyDataSyncPacket. Within each group (copy, hotkey, cm, mi, ext) the
     * arrays share an index: entry i of every array in a group describes the same item.
     */
    public static void syncCopyData(ServerPlayer player) {
        var copies = YutaCopyService.getCopies(player);
        // Both arrays come from separate passes over the same list in the same order, which keeps
        // them aligned; two copies with technique ids 7 and 12 and uses 3 and 0 give [7, 12] and
        // [3, 0].
        int[] copyTechIds = copies.stream().mapToInt(c -> c.techniqueId).toArray();
        int[] copyUses = copies.stream().mapToInt(c -> c.uses).toArray();
        var hotkeys = YutaCopyService.getAllCopyHotkeys(player);
        int[] hotkeyTechIds = hotkeys.keySet().stream().mapToInt(Integer::intValue).toArray();
        int[] hotkeyCodes = hotkeys.values().stream().mapToInt(Integer::intValue).toArray();
        int activeTech = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
        // Copy move hotkeys: [techId, nativeSelect, keyCode]
        java.util.List<int[]> cmData = new java.util.ArrayList<>();
        // Only moves that already carry a hotkey are listed: a negative existingKey leaves the
        // move out. A copy with technique 7 whose move with select 2 is stored under key 71 adds
        // the triple [7, 2, 71].
        for (var copy : copies) {
            var infos = CyclerMoveService.resolveCopyMoveDisplayInfos(player, copy.techniqueId);
            for (var info : infos) {
                // The lookup id is built as copy:<techniqueId>:<select>, for example copy:7:2, and
                // must match the form used when the hotkey was stored, or readHotkeyCode won't
                // find it.
                String moveId = "copy:" + copy.techniqueId + ":" + info.select();
                int existingKey = CyclerNbtData.readHotkeyCode(player, 5, moveId);
                if (existingKey >= 0) {
                    cmData.add(new int[]{copy.techniqueId, info.select(), existingKey});
                }
            }
        }
        // Each triple is split by position, so cmTechIds[i], cmSelects[i] and cmKeyCodes[i] all
        // come from the same triple and the three arrays have equal length.
        int[] cmTechIds = cmData.stream().mapToInt(d -> d[0]).toArray();
        int[] cmSelects = cmData.stream().mapToInt(d -> d[1]).toArray();
        int[] cmKeyCodes = cmData.stream().mapToInt(d -> d[2]).toArray();
        // Move infos for all copies
        java.util.List<Integer> miTechIdsList = new java.util.ArrayList<>();
        java.util.List<Integer> miSelectsList = new java.util.ArrayList<>();
        java.util.List<String> miNamesList = new java.util.ArrayList<>();
        java.util.List<Integer> miCostsList = new java.util.ArrayList<>();
        // Second pass over the copies that resolves the display infos again and lists every move,
        // bound or not; each info adds exactly one entry to each of the four lists, so they stay
        // the same length.
        for (var copy : copies) {
            var infos = CyclerMoveService.resolveCopyMoveDisplayInfos(player, copy.techniqueId);
            for (var info : infos) {
                miTechIdsList.add(copy.techniqueId);
                miSelectsList.add(info.select());
                miNamesList.add(info.name());
                miCostsList.add(info.cost());
            }
        }
        int[] miTechIds = miTechIdsList.stream().mapToInt(Integer::intValue).toArray();
        int[] miSelects = miSelectsList.stream().mapToInt(Integer::intValue).toArray();
        // toArray(new String[0]) sizes the result to the list, keeping miNames as long as
        // miTechIds, miSelects and miCosts.
        String[] miNames = miNamesList.toArray(new String[0]);
        int[] miCosts = miCostsList.stream().mapToInt(Integer::intValue).toArray();
        int domainSurehitTech = player.getPersistentData().m_128451_("aurolith:domain_surehit_tech");
        // Geto extractions
        java.util.List<YutaCopyService.CopyEntry> extractions = YutaCopyService.getGetoExtractions(player);
        int[] extTechIds = extractions.stream().mapToInt(e -> e.techniqueId).toArray();
        int[] extUses = extractions.stream().mapToInt(e -> e.uses).toArray();
        // The constructor arguments must stay in this exact order; many neighbours share the int[]
        // type, so swapping two of them would still compile but would put values in the wrong
        // fields on the client.
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new CopyDataSyncPacket(copyTechIds, copyUses, hotkeyTechIds, hotkeyCodes, activeTech, cmTechIds, cmSelects, cmKeyCodes, miTechIds, miSelects, miNames, miCosts, domainSurehitTech, extTechIds, extUses)
        );
    }

    public static void sendSetDomainSurehit(int techId) {
        CHANNEL.sendToServer(new SetDomainSurehitPacket(techId));
    }

    public static void sendBindCopyMoveHotkey(int techId, int nativeSelect, int keyCode) {
        CHANNEL.sendToServer(new BindCopyMoveHotkeyPacket(techId, nativeSelect, keyCode));
    }

    public static void sendSetCopyOrder(int[] techniqueIds) {
        CHANNEL.sendToServer(new SetCopyOrderPacket(techniqueIds));
    }

    /**
     * The held and pressed pairs in this and the other hotkey senders are written as two booleans
     * and handed, unchanged, to the matching server service.
     */
    public static void sendBurnoutHealKey(boolean held, boolean pressed) {
        CHANNEL.sendToServer(new BurnoutHealKeyPacket(held, pressed));
    }

    public static void sendAutoRctToggle() {
        CHANNEL.sendToServer(new AutoRctTogglePacket());
    }

    public static void sendAngelCosmeticToggle() {
        CHANNEL.sendToServer(new AngelCosmeticTogglePacket());
    }

    public static void sendDebugTechniqueDisplay(ServerPlayer player, boolean visible) {
        // Server-to-client, addressed to this player only; the debug helpers that follow use the
        // same one-player distributor.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DebugTechniqueDisplayPacket(visible));
    }

    public static void sendDebugTechniqueData(ServerPlayer player, double skill, double cnt5, double cnt6, double atkBase, String moveId) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DebugTechniqueDataPacket(skill, cnt5, cnt6, atkBase, moveId));
    }

    public static void sendRyuPoolSync(ServerPlayer player, double pool, double mult, boolean domainActive, int taxed) {
        // Pool and multiplier travel as doubles and taxed as a 4-byte int, in that order, matching
        // RyuPoolSyncPacket's encoder.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RyuPoolSyncPacket(pool, mult, domainActive, taxed));
    }

    public static void sendGuardDebugToggle(ServerPlayer player) {
        // Carries no fields; each receipt calls GuardHealthClientState.toggleDebugPanel once on
        // that client.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GuardDebugTogglePacket());
    }

    public static void sendDomainHotkey(boolean held, boolean pressed) {
        CHANNEL.sendToServer(new DomainHotkeyPacket(held, pressed));
    }

    public static void sendGenericBarrierHotkey(boolean held, boolean pressed) {
        CHANNEL.sendToServer(new GenericBarrierHotkeyPacket(held, pressed));
    }

    public static void sendGuardHotkey(boolean held) {
        // Unlike the other hotkey senders, the guard hotkey sends only the held flag.
        CHANNEL.sendToServer(new GuardHotkeyPacket(held));
    }

    public static void sendHealingOutputHotkey(boolean held, boolean pressed) {
        CHANNEL.sendToServer(new HealingOutputHotkeyPacket(held, pressed));
    }

    public static void sendImbuedWeaponUse(boolean held, boolean pressed) {
        CHANNEL.sendToServer(new ImbuedWeaponUsePacket(held, pressed));
    }

    public static void requestSkillTreeOpen() {
        // Empty request; the server handler calls SkillTreeService.openTree for the sender.
        CHANNEL.sendToServer(new SkillTreeOpenRequestPacket());
    }

    public static void requestBarrierControlOpen() {
        // Empty request; the server handler calls BarrierControlService.openControlPanel for the
        // sender.
        CHANNEL.sendToServer(new BarrierControlOpenRequestPacket());
    }

    public static void sendSkillTreeSpend(SkillTreeStat stat) {
        // Only the stat's id string travels; the server maps it back with SkillTreeStat.fromId and
        // drops the request if an IllegalArgumentException comes out of that lookup or the spend.
        CHANNEL.sendToServer(new SkillTreeSpendPointPacket(stat.id()));
    }

    public static void sendSkillTreeBulkSpend(SkillTreeStat stat, int amount) {
        // The amount is sent as given; the server ignores zero or negative amounts before looking
        // up the stat.
        CHANNEL.sendToServer(new SkillTreeBulkSpendPacket(stat.id(), amount));
    }

    public static void sendSkillTreeUnlockNode(SkillTreeNode node) {
        CHANNEL.sendToServer(new SkillTreeUnlockNodePacket(node.id()));
    }

    public static void sendSkillTreeAdminMutate(UUID targetId, SkillTreeAdminMutatePacket.Action action, SkillTreeNode node, SkillTreeStat stat, int amount) {
        // A null node or stat is sent as an empty string, so one message shape serves actions that
        // need only a node, only a stat, or neither.
        CHANNEL.sendToServer(new SkillTreeAdminMutatePacket(
                targetId,
                action,
                node == null ? "" : node.id(),
                stat == null ? "" : stat.id(),
                amount
        ));
    }

    public static void sendSkillTreeAdminRequestEdit(UUID targetId) {
        CHANNEL.sendToServer(new SkillTreeAdminRequestEditPacket(targetId));
    }

    public static void requestCyclerOpen() {
        CHANNEL.sendToServer(new CyclerOpenRequestPacket());
    }

    public static void sendBarrierControlAction(BarrierControlAction action, String barrierId, String value, double amount, int index) {
        // The action travels as its id string; null barrierId and value become empty strings so
        // the encoder has a string to write for each field, while amount and index pass through
        // unchanged.
        CHANNEL.sendToServer(new BarrierControlActionPacket(action.id(), barrierId == null ? "" : barrierId, value == null ? "" : value, amount, index));
    }

    public static void sendBarrierControlCreateFromPreset(String barrierId, BarrierControlPresetData preset) {
        // Only barrierId gets a default here; the preset's fields, including its exception and
        // interior lists, are written one by one by the encoder.
        CHANNEL.sendToServer(new BarrierControlCreateFromPresetPacket(barrierId == null ? "" : barrierId, preset));
    }

    public static void sendBarrierControlApplyInterior(String barrierId, List<BarrierInteriorBlockData> interiorBlocks) {
        // List.copyOf takes an unmodifiable copy, so later edits to the caller's list don't change
        // the message; a null list becomes an empty one, while a null element inside the list
        // makes List.copyOf throw NullPointerException at this point.
        CHANNEL.sendToServer(new BarrierControlApplyInteriorPacket(barrierId == null ? "" : barrierId, interiorBlocks == null ? List.of() : List.copyOf(interiorBlocks)));
    }

    public static void sendBarrierControlTeleportTarget(String barrierId, double x, double y, double z) {
        CHANNEL.sendToServer(new BarrierControlTeleportTargetPacket(barrierId == null ? "" : barrierId, x, y, z));
    }

    public static void sendCyclerAction(CyclerAction action, String moveId) {
        // The action is sent as its id string and a null move id as an empty string; the server
        // turns the id back with CyclerAction.fromId.
        CHANNEL.sendToServer(new CyclerActionPacket(action.id(), moveId == null ? "" : moveId));
    }

    public static void sendCyclerBindHotkey(String moveId, int keyCode) {
        CHANNEL.sendToServer(new CyclerBindHotkeyPacket(moveId == null ? "" : moveId, keyCode));
    }

    public static void sendCyclerMoveHotkey(String moveId, int keyCode, boolean held, boolean pressed) {
        // Passing keyCode -1000 makes the server act on the currently selected move, in which case
        // the moveId sent here is not used.
        CHANNEL.sendToServer(new CyclerMoveHotkeyPacket(moveId == null ? "" : moveId, keyCode, held, pressed));
    }

    public static void syncKusakabeSimpleDomainSelection(ServerPlayer player, int modeId) {
        // Sent to this player only, as a single 4-byte int.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new KusakabeSimpleDomainSelectionSyncPacket(modeId));
    }

    public static void syncTransformationVisualState(ServerPlayer player, byte mask) {
        // The visual mask is one byte and goes to the player and every client tracking it, keyed
        // by the player's UUID from m_20148_.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new TransformationVisualStatePacket(player.m_20148_(), mask));
    }

    /**
     * Pass-through for callers holding a message object; the object's class must be one that
     * register() added to CHANNEL, since only those have an id and an encoder here.
     */
    public static void sendToPlayer(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    public static void syncBlackBarrierBreakProgress(ServerLevel level, BlockPos pos, int progress) {
        // Goes to every player tracking the chunk that level.m_46745_ returns for pos, so clients
        // far away from that chunk don't receive it.
        CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(pos)), new BlackBarrierBreakProgressPacket(pos, progress));
    }

    public static void syncBlackBarrierBreakProgressBatch(ServerLevel level, Map<BlockPos, Integer> progress) {
        // A null level, a null map or an empty map sends nothing, so no zero-length batch goes
        // out.
        if (level == null || progress == null || progress.isEmpty()) {
            return;
        }
        // The whole map goes in one packet to every player in the dimension given by
        // level.m_46472_(), rather than being split by chunk.
        CHANNEL.send(PacketDistributor.DIMENSION.with(() -> level.m_46472_()), new BlackBarrierBreakProgressBatchPacket(progress));
    }

    public static void syncSkillTreeSnapshot(ServerPlayer player, SkillTreeSnapshot snapshot, boolean openScreen) {
        // Convenience overload for a player viewing their own tree: edit mode off, with the player
        // as target, using its UUID from m_20148_ and the name from m_36316_().
        syncSkillTreeSnapshot(player, snapshot, openScreen, false, player.m_20148_(), player.m_36316_().getName());
    }

    public static void syncSkillTreeSnapshot(ServerPlayer player, SkillTreeSnapshot snapshot, boolean openScreen, boolean editMode, UUID targetId, String targetName) {
        // Sent to the viewer only; in edit mode targetId and targetName name the player whose tree
        // is shown, which may differ from the recipient.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SkillTreeSnapshotPacket(snapshot, openScreen, editMode, targetId, targetName));
    }

    public static void syncSkillTreeDelta(ServerPlayer player, SkillTreeDelta delta) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SkillTreeDeltaPacket(delta));
    }

    public static void syncBarrierControlSnapshot(ServerPlayer player, BarrierControlSnapshot snapshot, boolean openScreen) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BarrierControlSnapshotPacket(snapshot, openScreen));
    }

    public static void syncGuardHealth(ServerPlayer player, double currentGuardHp, double maxGuardHp, boolean guarding) {
        // The break-refill countdown and the ticks left before a delayed guard start are read from
        // the guard compound; a missing compound or key sends 0.
        CompoundTag guardTag = player.getPersistentData().m_128469_(GuardHealthService.GUARD_ROOT_KEY);
        int breakRefill = guardTag.m_128451_(GuardHealthService.GUARD_BREAK_REFILL_AT_KEY);
        long pendingStartAt = guardTag.m_128454_(GuardHealthService.PENDING_GUARD_START_AT_KEY);
        // A stored start time in the future becomes the ticks still to wait: with the start at
        // 1200 and game time 1150 the client gets 50, a start already passed (game time 1300) is
        // clamped to 0, and a stored value of 0 or below also sends 0.
        int pendingStart = pendingStartAt > 0L ? (int) Math.max(pendingStartAt - player.m_9236_().m_46467_(), 0L) : 0;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GuardHealthSyncPacket(currentGuardHp, maxGuardHp, guarding, breakRefill, pendingStart));
    }

    public static void syncSharedPhysicalMoveStart(ServerPlayer player, String moveId) {
        // The three shared-physical helpers differ only in the action code they attach: start 0,
        // release 1, clear 2; a null move id is sent as an empty string.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SharedPhysicalMoveRuntimePacket(moveId == null ? "" : moveId, SharedPhysicalMoveRuntimePacket.ACTION_START));
    }

    public static void syncSharedPhysicalMoveRelease(ServerPlayer player, String moveId) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SharedPhysicalMoveRuntimePacket(moveId == null ? "" : moveId, SharedPhysicalMoveRuntimePacket.ACTION_RELEASE));
    }

    public static void syncSharedPhysicalMoveClear(ServerPlayer player, String moveId) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SharedPhysicalMoveRuntimePacket(moveId == null ? "" : moveId, SharedPhysicalMoveRuntimePacket.ACTION_CLEAR));
    }

    public static void syncKurourushiInfestation(Entity entity, int value, int threshold, boolean visible) {
        // A null entity sends nothing; otherwise the entity's int id from m_19879_ keys the
        // client-side infestation state.
        if (entity == null) {
            return;
        }
        // Reaches the entity itself, when it is a player, and every client tracking it.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), new KurourushiInfestationSyncPacket(entity.m_19879_(), value, threshold, visible));
    }

    public static void syncMahoragaWheelState(ServerPlayer player, boolean enabled, boolean active, CompoundTag adaptationData) {
        // A null adaptation tag is replaced by an empty CompoundTag so the encoder has a tag to
        // write; the decoder does the same if it reads back null.
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new MahoragaWheelSyncPacket(enabled, active, adaptationData == null ? new CompoundTag() : adaptationData)
        );
    }

    public static void syncKaoriGravityState(ServerPlayer player, boolean spaceActive, boolean reversalActive, double dirX, double dirY, double dirZ) {
        // アニメーション同期のため自分 + 近くの他プレイヤーに送信
        CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new KaoriGravityStateSyncPacket(player.m_20148_(), spaceActive, reversalActive, dirX, dirY, dirZ)
        );
    }

    public static void syncCyclerSnapshot(ServerPlayer player, CyclerSnapshot snapshot, boolean openScreen) {
        // When openScreen is true the client is asked to open the editor along with the data;
        // false only refreshes the stored snapshot.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CyclerSnapshotPacket(snapshot, openScreen));
    }

    public static void syncCyclerAvailability(ServerPlayer player, int techniqueId, int orderHash, int bitCount, byte[] bits, List<CyclerDisplayDelta> displayDeltas) {
        // bitCount travels separately from the byte array's length, and displayDeltas carries only
        // rows whose display values changed.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CyclerAvailabilityPacket(techniqueId, orderHash, bitCount, bits, displayDeltas));
    }

    public static void syncLapseFloat(ServerPlayer player, int entityId, int ticks) {
        // A ticks value of 0 or below clears the client's float entry for the entity.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new LapseFloatSyncPacket(entityId, ticks));
    }

    /**
     * One editor row whose display values changed since the last availability sync. The client
     * lays name, cost, physical and passive over the matching move of its latest snapshot.
     */
    public record CyclerDisplayDelta(String moveId, String name, int cost, boolean physical, boolean passive) {
    }

    /**
     * Client-to-server hotkey state: held then pressed, one boolean each, in the same order in
     * encode and decode.
     */
    public record BurnoutHealKeyPacket(boolean held, boolean pressed) {
        public static void encode(BurnoutHealKeyPacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.held);
            buffer.writeBoolean(message.pressed);
        }

        public static BurnoutHealKeyPacket decode(FriendlyByteBuf buffer) {
            return new BurnoutHealKeyPacket(buffer.readBoolean(), buffer.readBoolean());
        }

        /**
         * Pattern shared by the server-bound handlers: enqueueWork moves the service call onto the
         * main thread, getSender() is null when the message is processed on a client so nothing
         * runs there, and setPacketHandled(true) is set right away without waiting for the queued
         * task.
         */
        public static void handle(BurnoutHealKeyPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    RctBurnoutHealHandler.handleHotkey(player, message.held, message.pressed);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Same two-boolean layout as the burnout message; the handler hands both flags to
     * DomainHotkeyService.handle for the sender.
     */
    public record DomainHotkeyPacket(boolean held, boolean pressed) {
        public static void encode(DomainHotkeyPacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.held);
            buffer.writeBoolean(message.pressed);
        }

        public static DomainHotkeyPacket decode(FriendlyByteBuf buffer) {
            return new DomainHotkeyPacket(buffer.readBoolean(), buffer.readBoolean());
        }

        public static void handle(DomainHotkeyPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    DomainHotkeyService.handle(player, message.held, message.pressed);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries no fields, so encode writes nothing and decode reads nothing; each receipt calls
     * AutoRctToggleHandler.toggle once for the sender.
     */
    public record AutoRctTogglePacket() {
        public static void encode(AutoRctTogglePacket message, FriendlyByteBuf buffer) {
        }

        public static AutoRctTogglePacket decode(FriendlyByteBuf buffer) {
            return new AutoRctTogglePacket();
        }

        public static void handle(AutoRctTogglePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    AutoRctToggleHandler.toggle(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Empty like the auto-RCT message; each receipt calls AngelFlightToggleHandler.toggle once for
     * the sender.
     */
    public record AngelCosmeticTogglePacket() {
        public static void encode(AngelCosmeticTogglePacket message, FriendlyByteBuf buffer) {
        }

        public static AngelCosmeticTogglePacket decode(FriendlyByteBuf buffer) {
            return new AngelCosmeticTogglePacket();
        }

        public static void handle(AngelCosmeticTogglePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    AngelFlightToggleHandler.toggle(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Two-boolean hotkey message handled by GenericBarrierService.handleHotkey for the sender.
     */
    public record GenericBarrierHotkeyPacket(boolean held, boolean pressed) {
        public static void encode(GenericBarrierHotkeyPacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.held);
            buffer.writeBoolean(message.pressed);
        }

        public static GenericBarrierHotkeyPacket decode(FriendlyByteBuf buffer) {
            return new GenericBarrierHotkeyPacket(buffer.readBoolean(), buffer.readBoolean());
        }

        public static void handle(GenericBarrierHotkeyPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    GenericBarrierService.handleHotkey(player, message.held, message.pressed);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries a single boolean; the handler passes it to GuardHotkeyService.setHeld without a
     * pressed flag.
     */
    public record GuardHotkeyPacket(boolean held) {
        public static void encode(GuardHotkeyPacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.held);
        }

        public static GuardHotkeyPacket decode(FriendlyByteBuf buffer) {
            return new GuardHotkeyPacket(buffer.readBoolean());
        }

        public static void handle(GuardHotkeyPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    GuardHotkeyService.setHeld(player, message.held);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Two-boolean hotkey message routed to HealingOutputHandler.handleHotkey.
     */
    public record HealingOutputHotkeyPacket(boolean held, boolean pressed) {
        public static void encode(HealingOutputHotkeyPacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.held);
            buffer.writeBoolean(message.pressed);
        }

        public static HealingOutputHotkeyPacket decode(FriendlyByteBuf buffer) {
            return new HealingOutputHotkeyPacket(buffer.readBoolean(), buffer.readBoolean());
        }

        public static void handle(HealingOutputHotkeyPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    HealingOutputHandler.handleHotkey(player, message.held, message.pressed);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Two-boolean hotkey message routed to WeaponTechniqueImbueService.handleHotkey.
     */
    public record ImbuedWeaponUsePacket(boolean held, boolean pressed) {
        public static void encode(ImbuedWeaponUsePacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.held);
            buffer.writeBoolean(message.pressed);
        }

        public static ImbuedWeaponUsePacket decode(FriendlyByteBuf buffer) {
            return new ImbuedWeaponUsePacket(buffer.readBoolean(), buffer.readBoolean());
        }

        public static void handle(ImbuedWeaponUsePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    WeaponTechniqueImbueService.handleHotkey(player, message.held, message.pressed);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Empty request that asks the server to run BarrierControlService.openControlPanel for the
     * sender.
     */
    public record BarrierControlOpenRequestPacket() {
        public static void encode(BarrierControlOpenRequestPacket message, FriendlyByteBuf buffer) {
        }

        public static BarrierControlOpenRequestPacket decode(FriendlyByteBuf buffer) {
            return new BarrierControlOpenRequestPacket();
        }

        public static void handle(BarrierControlOpenRequestPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    BarrierControlService.openControlPanel(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record BarrierControlSnapshotPacket(BarrierControlSnapshot snapshot, boolean openScreen) {
        public static void encode(BarrierControlSnapshotPacket message, FriendlyByteBuf buffer) {
            // Write order: openScreen, the four unlock flags, the barrier count, then for each
            // barrier a fixed run of strings, flags, doubles and ints followed by three counted
            // lists. The decoder below reads the same fields with the same widths in the same
            // order, so a new field has to be added at the same spot in both.
            buffer.writeBoolean(message.openScreen);
            buffer.writeBoolean(message.snapshot.unlocked());
            buffer.writeBoolean(message.snapshot.veilsUnlocked());
            buffer.writeBoolean(message.snapshot.advancedUnlocked());
            buffer.writeBoolean(message.snapshot.masterUnlocked());
            buffer.writeInt(message.snapshot.barriers().size());
            for (BarrierControlEntrySnapshot barrier : message.snapshot.barriers()) {
                buffer.m_130070_(barrier.id());
                buffer.m_130070_(barrier.name());
                buffer.writeBoolean(barrier.active());
                buffer.writeBoolean(barrier.collapsing());
                buffer.writeBoolean(barrier.hotkeyAssigned());
                buffer.writeBoolean(barrier.initialized());
                buffer.writeBoolean(barrier.buildModeActive());
                buffer.writeBoolean(barrier.shellOnly());
                buffer.writeBoolean(barrier.curtain());
                buffer.writeDouble(barrier.diameter());
                buffer.writeDouble(barrier.heightScale());
                buffer.writeInt(barrier.floorLevel());
                buffer.writeDouble(barrier.hardnessTotal());
                buffer.writeDouble(barrier.hardnessInsideShare());
                buffer.writeDouble(barrier.insideHardness());
                buffer.writeDouble(barrier.outsideHardness());
                buffer.writeDouble(barrier.totalBlockHp());
                buffer.writeDouble(barrier.insideBlockHp());
                buffer.writeDouble(barrier.outsideBlockHp());
                buffer.writeInt(barrier.offsetX());
                buffer.writeInt(barrier.offsetY());
                buffer.writeInt(barrier.offsetZ());
                buffer.writeBoolean(barrier.defaultPassthrough());
                buffer.writeBoolean(barrier.exceptionBlacklist());
                buffer.writeInt(barrier.effectSlotCount());
                buffer.writeInt(barrier.destabilizeDomainCount());
                buffer.writeInt(barrier.destabilizeBarrierCount());
                buffer.writeDouble(barrier.destabilizeCost());
                buffer.m_130070_(barrier.positionLabel());
                buffer.m_130070_(barrier.targetPositionLabel());
                buffer.writeDouble(barrier.positionX());
                buffer.writeDouble(barrier.positionY());
                buffer.writeDouble(barrier.positionZ());
                buffer.writeDouble(barrier.targetX());
                buffer.writeDouble(barrier.targetY());
                buffer.writeDouble(barrier.targetZ());
                // Each list is written as a 4-byte size followed by its entries, which lets the
                // reader find where the next list and the next barrier begin.
                buffer.writeInt(barrier.exceptions().size());
                for (String exception : barrier.exceptions()) {
                    buffer.m_130070_(exception);
                }
                buffer.writeInt(barrier.exceptionEntries().size());
                for (String exceptionEntry : barrier.exceptionEntries()) {
                    buffer.m_130070_(exceptionEntry);
                }
                buffer.writeInt(barrier.interiorBlocks().size());
                // Each interior block is three int offsets followed by its block-state string.
                for (BarrierInteriorBlockData interiorBlock : barrier.interiorBlocks()) {
                    buffer.writeInt(interiorBlock.offsetX());
                    buffer.writeInt(interiorBlock.offsetY());
                    buffer.writeInt(interiorBlock.offsetZ());
                    buffer.m_130070_(interiorBlock.blockState());
                }
            }
        }

        /**
         * List capacities are clamped through initialCapacity, while the counts themselves are
         * used as read and are not passed through NetworkInputLimits; the string reads here use
         * m_130277_ without an explicit bound.
         */
        public static BarrierControlSnapshotPacket decode(FriendlyByteBuf buffer) {
            boolean openScreen = buffer.readBoolean();
            boolean unlocked = buffer.readBoolean();
            boolean veilsUnlocked = buffer.readBoolean();
            boolean advancedUnlocked = buffer.readBoolean();
            boolean masterUnlocked = buffer.readBoolean();
            // A negative size makes the loop below run zero times, giving an empty barrier list.
            int size = buffer.readInt();
            List<BarrierControlEntrySnapshot> barriers = new ArrayList<>(initialCapacity(size, buffer));
            for (int index = 0; index < size; index++) {
                String id = buffer.m_130277_();
                String name = buffer.m_130277_();
                boolean active = buffer.readBoolean();
                boolean collapsing = buffer.readBoolean();
                boolean hotkeyAssigned = buffer.readBoolean();
                boolean initialized = buffer.readBoolean();
                boolean buildModeActive = buffer.readBoolean();
                boolean shellOnly = buffer.readBoolean();
                boolean curtain = buffer.readBoolean();
                double diameter = buffer.readDouble();
                double heightScale = buffer.readDouble();
                int floorLevel = buffer.readInt();
                double hardnessTotal = buffer.readDouble();
                double hardnessInsideShare = buffer.readDouble();
                double insideHardness = buffer.readDouble();
                double outsideHardness = buffer.readDouble();
                double totalBlockHp = buffer.readDouble();
                double insideBlockHp = buffer.readDouble();
                double outsideBlockHp = buffer.readDouble();
                int offsetX = buffer.readInt();
                int offsetY = buffer.readInt();
                int offsetZ = buffer.readInt();
                boolean defaultPassthrough = buffer.readBoolean();
                boolean exceptionBlacklist = buffer.readBoolean();
                int effectSlotCount = buffer.readInt();
                int destabilizeDomainCount = buffer.readInt();
                int destabilizeBarrierCount = buffer.readInt();
                double destabilizeCost = buffer.readDouble();
                String positionLabel = buffer.m_130277_();
                String targetPositionLabel = buffer.m_130277_();
                double positionX = buffer.readDouble();
                double positionY = buffer.readDouble();
                double positionZ = buffer.readDouble();
                double targetX = buffer.readDouble();
                double targetY = buffer.readDouble();
                double targetZ = buffer.readDouble();
                int exceptionLabelCount = buffer.readInt();
                List<String> exceptions = new ArrayList<>(initialCapacity(exceptionLabelCount, buffer));
                for (int exceptionIndex = 0; exceptionIndex < exceptionLabelCount; exceptionIndex++) {
                    exceptions.add(buffer.m_130277_());
                }
                int exceptionEntryCount = buffer.readInt();
                List<String> exceptionEntries = new ArrayList<>(initialCapacity(exceptionEntryCount, buffer));
                for (int exceptionIndex = 0; exceptionIndex < exceptionEntryCount; exceptionIndex++) {
                    exceptionEntries.add(buffer.m_130277_());
                }
                int interiorBlockCount = buffer.readInt();
                List<BarrierInteriorBlockData> interiorBlocks = new ArrayList<>(initialCapacity(interiorBlockCount, buffer));
                for (int interiorIndex = 0; interiorIndex < interiorBlockCount; interiorIndex++) {
                    // Java evaluates constructor arguments left to right, so the three readInt
                    // calls fill offsetX, offsetY and offsetZ in the order encode wrote them, and
                    // the block-state string is read last.
                    interiorBlocks.add(new BarrierInteriorBlockData(
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.readInt(),
                            buffer.m_130277_()
                    ));
                }
                // Arguments follow BarrierControlEntrySnapshot's constructor order, which is also
                // the order the values were read; many neighbours are doubles or booleans, so a
                // swap would compile and silently mix fields.
                barriers.add(new BarrierControlEntrySnapshot(
                        id,
                        name,
                        active,
                        collapsing,
                        hotkeyAssigned,
                        initialized,
                        buildModeActive,
                        shellOnly,
                        curtain,
                        diameter,
                        heightScale,
                        floorLevel,
                        hardnessTotal,
                        hardnessInsideShare,
                        insideHardness,
                        outsideHardness,
                        totalBlockHp,
                        insideBlockHp,
                        outsideBlockHp,
                        offsetX,
                        offsetY,
                        offsetZ,
                        defaultPassthrough,
                        exceptionBlacklist,
                        effectSlotCount,
                        destabilizeDomainCount,
                        destabilizeBarrierCount,
                        destabilizeCost,
                        positionLabel,
                        targetPositionLabel,
                        positionX,
                        positionY,
                        positionZ,
                        targetX,
                        targetY,
                        targetZ,
                        exceptions,
                        exceptionEntries,
                        interiorBlocks
                ));
            }
            return new BarrierControlSnapshotPacket(
                    new BarrierControlSnapshot(unlocked, veilsUnlocked, advancedUnlocked, masterUnlocked, barriers),
                    openScreen
            );
        }

        public static void handle(BarrierControlSnapshotPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Client-bound pattern: the double supplier given to DistExecutor.unsafeRunWhenOn is
            // evaluated only on a physical client, so classes such as BarrierControlClientState
            // are not loaded by a dedicated server, where the queued task does nothing.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    BarrierControlClientState.handleSnapshot(message.snapshot, message.openScreen)
            ));
            context.setPacketHandled(true);
        }
    }

    /**
     * Layout: two doubles, one boolean and two 4-byte ints, written and read in the same order.
     */
    public record GuardHealthSyncPacket(double currentGuardHp, double maxGuardHp, boolean guarding, int breakRefill, int pendingStart) {
        public static void encode(GuardHealthSyncPacket message, FriendlyByteBuf buffer) {
            buffer.writeDouble(message.currentGuardHp);
            buffer.writeDouble(message.maxGuardHp);
            buffer.writeBoolean(message.guarding);
            buffer.writeInt(message.breakRefill);
            buffer.writeInt(message.pendingStart);
        }

        public static GuardHealthSyncPacket decode(FriendlyByteBuf buffer) {
            return new GuardHealthSyncPacket(buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(), buffer.readInt(), buffer.readInt());
        }

        public static void handle(GuardHealthSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    GuardHealthClientState.handleSync(message.currentGuardHp, message.maxGuardHp, message.guarding, message.breakRefill, message.pendingStart)
            ));
            context.setPacketHandled(true);
        }
    }

    public record BarrierControlActionPacket(String actionId, String barrierId, String value, double amount, int index) {
        public static void encode(BarrierControlActionPacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.actionId);
            buffer.m_130070_(message.barrierId);
            buffer.m_130070_(message.value);
            buffer.writeDouble(message.amount);
            buffer.writeInt(message.index);
        }

        public static BarrierControlActionPacket decode(FriendlyByteBuf buffer) {
            // The action id is read with a bound of 32 on m_130136_, and the barrier id and value
            // with their NetworkInputLimits bounds; amount and index follow as a double and an
            // int.
            return new BarrierControlActionPacket(buffer.m_130136_(32), buffer.m_130136_(NetworkInputLimits.MAX_BARRIER_ID_LENGTH), buffer.m_130136_(NetworkInputLimits.MAX_BARRIER_VALUE_LENGTH), buffer.readDouble(), buffer.readInt());
        }

        public static void handle(BarrierControlActionPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                // An IllegalArgumentException from BarrierControlAction.fromId or from
                // handleAction itself lands in the same empty catch, so the request is dropped
                // with no reply; other exception types are not caught here.
                try {
                    BarrierControlService.handleAction(player, BarrierControlAction.fromId(message.actionId), message.barrierId, message.value, message.amount, message.index);
                } catch (IllegalArgumentException ignored) {
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record BarrierControlCreateFromPresetPacket(String barrierId, BarrierControlPresetData preset) {
        public static void encode(BarrierControlCreateFromPresetPacket message, FriendlyByteBuf buffer) {
            // Encode writes only the preset fields listed here; the decoder rebuilds the preset
            // from exactly these values in this order.
            buffer.m_130070_(message.barrierId);
            buffer.m_130070_(message.preset.id());
            buffer.m_130070_(message.preset.name());
            buffer.writeBoolean(message.preset.shellOnly());
            buffer.writeBoolean(message.preset.curtain());
            buffer.writeDouble(message.preset.diameter());
            buffer.writeDouble(message.preset.heightScale());
            buffer.writeInt(message.preset.floorLevel());
            buffer.writeDouble(message.preset.hardnessTotal());
            buffer.writeDouble(message.preset.hardnessInsideShare());
            buffer.writeInt(message.preset.offsetX());
            buffer.writeInt(message.preset.offsetY());
            buffer.writeInt(message.preset.offsetZ());
            buffer.writeBoolean(message.preset.defaultPassthrough());
            buffer.writeBoolean(message.preset.exceptionBlacklist());
            buffer.writeInt(message.preset.exceptionEntries().size());
            for (String exceptionEntry : message.preset.exceptionEntries()) {
                buffer.m_130070_(exceptionEntry);
            }
            buffer.writeInt(message.preset.interiorBlocks().size());
            for (BarrierInteriorBlockData interiorBlock : message.preset.interiorBlocks()) {
                buffer.writeInt(interiorBlock.offsetX());
                buffer.writeInt(interiorBlock.offsetY());
                buffer.writeInt(interiorBlock.offsetZ());
                buffer.m_130070_(interiorBlock.blockState());
            }
        }

        public static BarrierControlCreateFromPresetPacket decode(FriendlyByteBuf buffer) {
            // Bounds passed to m_130136_: barrierId and name use NetworkInputLimits values, the
            // preset id uses 128, each exception entry 1024, and each block state
            // MAX_BLOCK_STATE_LENGTH.
            String barrierId = buffer.m_130136_(NetworkInputLimits.MAX_BARRIER_ID_LENGTH);
            String id = buffer.m_130136_(128);
            String name = buffer.m_130136_(NetworkInputLimits.MAX_BARRIER_NAME_LENGTH);
            boolean shellOnly = buffer.readBoolean();
            boolean curtain = buffer.readBoolean();
            double diameter = buffer.readDouble();
            double heightScale = buffer.readDouble();
            int floorLevel = buffer.readInt();
            double hardnessTotal = buffer.readDouble();
            double hardnessInsideShare = buffer.readDouble();
            int offsetX = buffer.readInt();
            int offsetY = buffer.readInt();
            int offsetZ = buffer.readInt();
            boolean defaultPassthrough = buffer.readBoolean();
            boolean exceptionBlacklist = buffer.readBoolean();
            // Unlike the snapshot decoder, list counts here go through
            // NetworkInputLimits.requireCount with a limit and a label before use, and the
            // ArrayList is sized straight from the count it returns.
            int exceptionCount = NetworkInputLimits.requireCount(
                    buffer.readInt(),
                    NetworkInputLimits.MAX_BARRIER_EXCEPTIONS,
                    "barrier exceptions"
            );
            List<String> exceptionEntries = new ArrayList<>(exceptionCount);
            for (int index = 0; index < exceptionCount; index++) {
                exceptionEntries.add(buffer.m_130136_(1024));
            }
            int interiorCount = NetworkInputLimits.requireCount(
                    buffer.readInt(),
                    NetworkInputLimits.MAX_BARRIER_INTERIORS,
                    "barrier interiors"
            );
            List<BarrierInteriorBlockData> interiorBlocks = new ArrayList<>(interiorCount);
            for (int index = 0; index < interiorCount; index++) {
                interiorBlocks.add(new BarrierInteriorBlockData(
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.m_130136_(NetworkInputLimits.MAX_BLOCK_STATE_LENGTH)
                ));
            }
            return new BarrierControlCreateFromPresetPacket(barrierId, new BarrierControlPresetData(
                    id,
                    name,
                    shellOnly,
                    curtain,
                    diameter,
                    heightScale,
                    floorLevel,
                    hardnessTotal,
                    hardnessInsideShare,
                    offsetX,
                    offsetY,
                    offsetZ,
                    defaultPassthrough,
                    exceptionBlacklist,
                    exceptionEntries,
                    interiorBlocks
            ));
        }

        public static void handle(BarrierControlCreateFromPresetPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                // The preset is applied before syncToPlayer runs, so whatever syncToPlayer sends
                // already reflects the change; the false argument matches openScreen false in the
                // other sync paths.
                BarrierControlService.applyPresetToBarrier(player, message.barrierId, message.preset);
                BarrierControlService.syncToPlayer(player, false);
            });
            context.setPacketHandled(true);
        }
    }

    public record BarrierControlApplyInteriorPacket(String barrierId, List<BarrierInteriorBlockData> interiorBlocks) {
        public static void encode(BarrierControlApplyInteriorPacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.barrierId);
            buffer.writeInt(message.interiorBlocks.size());
            for (BarrierInteriorBlockData interiorBlock : message.interiorBlocks) {
                buffer.writeInt(interiorBlock.offsetX());
                buffer.writeInt(interiorBlock.offsetY());
                buffer.writeInt(interiorBlock.offsetZ());
                buffer.m_130070_(interiorBlock.blockState());
            }
        }

        public static BarrierControlApplyInteriorPacket decode(FriendlyByteBuf buffer) {
            String barrierId = buffer.m_130136_(NetworkInputLimits.MAX_BARRIER_ID_LENGTH);
            // The interior count is checked with the same MAX_BARRIER_INTERIORS limit and label as
            // the preset message.
            int count = NetworkInputLimits.requireCount(
                    buffer.readInt(),
                    NetworkInputLimits.MAX_BARRIER_INTERIORS,
                    "barrier interiors"
            );
            List<BarrierInteriorBlockData> interiorBlocks = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                interiorBlocks.add(new BarrierInteriorBlockData(
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.m_130136_(NetworkInputLimits.MAX_BLOCK_STATE_LENGTH)
                ));
            }
            return new BarrierControlApplyInteriorPacket(barrierId, interiorBlocks);
        }

        public static void handle(BarrierControlApplyInteriorPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                // Apply first, then sync with false, in the same order as the preset handler.
                BarrierControlService.applyInteriorBlueprintToBarrier(player, message.barrierId, message.interiorBlocks);
                BarrierControlService.syncToPlayer(player, false);
            });
            context.setPacketHandled(true);
        }
    }

    public record BarrierControlTeleportTargetPacket(String barrierId, double x, double y, double z) {
        public static void encode(BarrierControlTeleportTargetPacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.barrierId);
            buffer.writeDouble(message.x);
            buffer.writeDouble(message.y);
            buffer.writeDouble(message.z);
        }

        public static BarrierControlTeleportTargetPacket decode(FriendlyByteBuf buffer) {
            // Target coordinates arrive as three raw doubles; the handler wraps them in a Vec3 and
            // leaves any checking of them to teleportBarrierTo.
            return new BarrierControlTeleportTargetPacket(buffer.m_130136_(NetworkInputLimits.MAX_BARRIER_ID_LENGTH), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        }

        public static void handle(BarrierControlTeleportTargetPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                BarrierControlService.teleportBarrierTo(player, message.barrierId, new Vec3(message.x, message.y, message.z));
                // The sync runs after the teleport call regardless of its outcome, since the
                // handler doesn't look at any result from it.
                BarrierControlService.syncToPlayer(player, false);
            });
            context.setPacketHandled(true);
        }
    }

    public record KusakabeSimpleDomainSelectionSyncPacket(int modeId) {
        public static void encode(KusakabeSimpleDomainSelectionSyncPacket message, FriendlyByteBuf buffer) {
            // A single 4-byte int; the client hands it to
            // KusakabeSimpleDomainClientState.handleSelectionSync.
            buffer.writeInt(message.modeId);
        }

        public static KusakabeSimpleDomainSelectionSyncPacket decode(FriendlyByteBuf buffer) {
            return new KusakabeSimpleDomainSelectionSyncPacket(buffer.readInt());
        }

        public static void handle(KusakabeSimpleDomainSelectionSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    KusakabeSimpleDomainClientState.handleSelectionSync(message.modeId)
            ));
            context.setPacketHandled(true);
        }
    }

    public record TransformationVisualStatePacket(UUID playerId, byte mask) {
        public static void encode(TransformationVisualStatePacket message, FriendlyByteBuf buffer) {
            // The UUID is written through m_130077_ and read back through m_130259_; the mask is
            // one byte.
            buffer.m_130077_(message.playerId);
            buffer.writeByte(message.mask);
        }

        public static TransformationVisualStatePacket decode(FriendlyByteBuf buffer) {
            return new TransformationVisualStatePacket(buffer.m_130259_(), buffer.readByte());
        }

        public static void handle(TransformationVisualStatePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // No DistExecutor guard here: applyClientState is called directly on whichever side
            // processes the message, and the message is registered without a direction.
            context.enqueueWork(() -> TransformationVisualState.applyClientState(message.playerId, message.mask));
            context.setPacketHandled(true);
        }
    }

    public record MahoragaWheelSyncPacket(boolean enabled, boolean active, CompoundTag adaptationData) {
        public static void encode(MahoragaWheelSyncPacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.enabled);
            buffer.writeBoolean(message.active);
            // The adaptation tag is written through m_130079_ after the two flags and read back
            // through m_130260_ in decode.
            buffer.m_130079_(message.adaptationData);
        }

        public static MahoragaWheelSyncPacket decode(FriendlyByteBuf buffer) {
            boolean enabled = buffer.readBoolean();
            boolean active = buffer.readBoolean();
            CompoundTag adaptationData = buffer.m_130260_();
            // A null read is replaced by an empty CompoundTag, so the handler can call m_6426_ on
            // it without a null check.
            return new MahoragaWheelSyncPacket(enabled, active, adaptationData == null ? new CompoundTag() : adaptationData);
        }

        public static void handle(MahoragaWheelSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // With no local player in minecraft.f_91074_ the message is dropped rather than
                // queued for later.
                if (minecraft.f_91074_ == null) {
                    return;
                }
                CompoundTag root = minecraft.f_91074_.getPersistentData();
                // Stores the three values under fixed keys in the local player's persistent data,
                // so the client-side readers must use these same key strings.
                root.m_128379_("jujutsucraft_aurelionite:wheel_enabled", message.enabled);
                root.m_128379_("jujutsucraft_aurelionite:wheel_mode", message.active);
                root.m_128365_("jujutsucraft_aurelionite:wheel_adaptations", message.adaptationData.m_6426_());
            }));
            context.setPacketHandled(true);
        }
    }

    public record KaoriGravityStateSyncPacket(UUID playerId, boolean spaceActive, boolean reversalActive, double dirX, double dirY, double dirZ) {
        public static void encode(KaoriGravityStateSyncPacket message, FriendlyByteBuf buffer) {
            buffer.m_130077_(message.playerId);
            buffer.writeBoolean(message.spaceActive);
            buffer.writeBoolean(message.reversalActive);
            buffer.writeDouble(message.dirX);
            buffer.writeDouble(message.dirY);
            buffer.writeDouble(message.dirZ);
        }

        public static KaoriGravityStateSyncPacket decode(FriendlyByteBuf buffer) {
            return new KaoriGravityStateSyncPacket(buffer.m_130259_(), buffer.readBoolean(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        }

        public static void handle(KaoriGravityStateSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91074_ == null) {
                    return;
                }
                // Every receiving client records the state under the sender's UUID, including
                // states that belong to other players.
                KaoriGravityVisualState.putState(
                        message.playerId,
                        new KaoriGravityVisualState.GravityState(message.spaceActive, message.reversalActive, message.dirX, message.dirY, message.dirZ)
                );
                // 로컬 플레이어면 NBT + 속도 회전도 업데이트
                if (message.playerId.equals(minecraft.f_91074_.m_20148_())) {
                    CompoundTag root = minecraft.f_91074_.getPersistentData();
                    // The previous reversal flag and direction are read before the writes below
                    // overwrite them; reading after would make oldDir equal newDir and skip the
                    // velocity rotation.
                    boolean wasActive = root.m_128471_("aurolith:kaori_reversal_self");
                    double prevX = root.m_128459_("aurolith:kaori_reversal_dir_x");
                    double prevY = root.m_128459_("aurolith:kaori_reversal_dir_y");
                    double prevZ = root.m_128459_("aurolith:kaori_reversal_dir_z");
                    root.m_128379_("aurolith:kaori_self_ag", message.spaceActive);
                    root.m_128379_("aurolith:kaori_reversal_self", message.reversalActive);
                    root.m_128347_("aurolith:kaori_reversal_dir_x", message.dirX);
                    root.m_128347_("aurolith:kaori_reversal_dir_y", message.dirY);
                    root.m_128347_("aurolith:kaori_reversal_dir_z", message.dirZ);
                    // 속도 회전
                    Direction oldDir = wasActive
                            ? Direction.m_122366_(prevX, prevY, prevZ)
                            : Direction.DOWN;
                    Direction newDir = message.reversalActive
                            ? Direction.m_122366_(message.dirX, message.dirY, message.dirZ)
                            : Direction.DOWN;
                    if (oldDir != newDir) {
                        // The velocity from m_20184_ is mapped from the old frame to world space
                        // and then into the new frame before m_20256_ stores it, and f_19789_ is
                        // set to 0; when the two directions match the velocity is left as it was.
                        Vec3 world = KaoriGravityRotationUtil.vecPlayerToWorld(minecraft.f_91074_.m_20184_(), oldDir);
                        minecraft.f_91074_.m_20256_(KaoriGravityRotationUtil.vecWorldToPlayer(world, newDir));
                        minecraft.f_91074_.f_19789_ = 0f;
                    }
                }
            }));
            context.setPacketHandled(true);
        }
    }

    public record KaoriSpaceAnimationPacket(UUID playerId, String animName) {
        public static void encode(KaoriSpaceAnimationPacket message, FriendlyByteBuf buffer) {
            buffer.m_130077_(message.playerId);
            // A null animation name is written as an empty string, so decode has a string to read.
            buffer.m_130070_(message.animName == null ? "" : message.animName);
        }

        public static KaoriSpaceAnimationPacket decode(FriendlyByteBuf buffer) {
            return new KaoriSpaceAnimationPacket(buffer.m_130259_(), buffer.m_130277_());
        }

        public static void handle(KaoriSpaceAnimationPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    KaoriSpaceAnimationClientHandler.playAnimation(message.playerId, message.animName)
            ));
            context.setPacketHandled(true);
        }
    }

    public record BlackBarrierBreakProgressPacket(BlockPos pos, int progress) {
        public static void encode(BlackBarrierBreakProgressPacket message, FriendlyByteBuf buffer) {
            buffer.m_130064_(message.pos);
            // The progress int is written as one byte and read back signed, so only values from
            // -128 to 127 arrive unchanged; 200 would come back as -56.
            buffer.writeByte(message.progress);
        }

        public static BlackBarrierBreakProgressPacket decode(FriendlyByteBuf buffer) {
            return new BlackBarrierBreakProgressPacket(buffer.m_130135_(), buffer.readByte());
        }

        public static void handle(BlackBarrierBreakProgressPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    BarrierBreakOverlayClientState.handleDestroyProgressPacket(message.pos, message.progress)
            ));
            context.setPacketHandled(true);
        }
    }

    public record BlackBarrierBreakProgressBatchPacket(Map<BlockPos, Integer> progress) {
        public static void encode(BlackBarrierBreakProgressBatchPacket message, FriendlyByteBuf buffer) {
            // The count is written through m_130130_ and read through m_130242_, the same pairing
            // used for entry counts elsewhere in this class.
            buffer.m_130130_(message.progress.size());
            for (Map.Entry<BlockPos, Integer> entry : message.progress.entrySet()) {
                buffer.m_130064_(entry.getKey());
                buffer.writeByte(entry.getValue());
            }
        }

        public static BlackBarrierBreakProgressBatchPacket decode(FriendlyByteBuf buffer) {
            int size = buffer.m_130242_();
            // HashMap.put keeps the last value for a repeated position, so a duplicate entry in
            // the stream overwrites the earlier one.
            Map<BlockPos, Integer> progress = new HashMap<>(initialCapacity(size, buffer));
            for (int index = 0; index < size; index++) {
                // The (int) cast keeps readByte's sign, so the stored byte value is what
                // handleDestroyProgress receives.
                progress.put(buffer.m_130135_(), (int) buffer.readByte());
            }
            return new BlackBarrierBreakProgressBatchPacket(progress);
        }

        public static void handle(BlackBarrierBreakProgressBatchPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // Each entry is applied against the client level from f_91073_, read once before
                // the loop.
                ClientLevel level = Minecraft.m_91087_().f_91073_;
                for (Map.Entry<BlockPos, Integer> entry : message.progress.entrySet()) {
                    BarrierBreakOverlayClientState.handleDestroyProgress(level, entry.getKey(), entry.getValue());
                }
            }));
            context.setPacketHandled(true);
        }
    }

    public record SkillTreeOpenRequestPacket() {
        public static void encode(SkillTreeOpenRequestPacket message, FriendlyByteBuf buffer) {
        }

        public static SkillTreeOpenRequestPacket decode(FriendlyByteBuf buffer) {
            return new SkillTreeOpenRequestPacket();
        }

        /**
         * Empty request; the server handler runs SkillTreeService.openTree for the sender.
         */
        public static void handle(SkillTreeOpenRequestPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    SkillTreeService.openTree(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record SkillTreeSnapshotPacket(SkillTreeSnapshot snapshot, boolean openScreen, boolean editMode, UUID targetId, String targetName) {
        public static void encode(SkillTreeSnapshotPacket message, FriendlyByteBuf buffer) {
            // Header first: openScreen, editMode, target UUID and name, then ten ints, the
            // technique label, four unlock flags and finally the two counted maps.
            buffer.writeBoolean(message.openScreen);
            buffer.writeBoolean(message.editMode);
            buffer.m_130077_(message.targetId);
            buffer.m_130070_(message.targetName);
            buffer.writeInt(message.snapshot.availablePoints());
            buffer.writeInt(message.snapshot.insight());
            buffer.writeInt(message.snapshot.skillPoints());
            buffer.writeInt(message.snapshot.prestigeLevel());
            buffer.writeInt(message.snapshot.maxStatPoints());
            buffer.writeInt(message.snapshot.playerLevel());
            buffer.writeInt(message.snapshot.innateTechniqueXp());
            buffer.writeInt(message.snapshot.currentMaxCurseEnergy());
            buffer.writeInt(message.snapshot.currentMaxCurseEnergyBonus());
            buffer.writeInt(message.snapshot.effectiveOutputLevel());
            buffer.m_130070_(message.snapshot.innateTechniqueLabel());
            buffer.writeBoolean(message.snapshot.basicReverseCursedTechniqueUnlocked());
            buffer.writeBoolean(message.snapshot.eveningMoonBlackFlashUnlocked());
            buffer.writeBoolean(message.snapshot.kusakabeBattoUnlocked());
            buffer.writeBoolean(message.snapshot.kusakabeEveningMoonUnlocked());
            // Each map entry is the enum's id string followed by its value, both counts and values
            // using m_130130_, mirrored by m_130242_ in the readers below.
            buffer.m_130130_(message.snapshot.nodeLevels().size());
            for (Map.Entry<SkillTreeNode, Integer> entry : message.snapshot.nodeLevels().entrySet()) {
                buffer.m_130070_(entry.getKey().id());
                buffer.m_130130_(entry.getValue());
            }
            buffer.m_130130_(message.snapshot.statValues().size());
            for (Map.Entry<SkillTreeStat, Integer> entry : message.snapshot.statValues().entrySet()) {
                buffer.m_130070_(entry.getKey().id());
                buffer.m_130130_(entry.getValue());
            }
        }

        public static SkillTreeSnapshotPacket decode(FriendlyByteBuf buffer) {
            boolean openScreen = buffer.readBoolean();
            boolean editMode = buffer.readBoolean();
            UUID targetId = buffer.m_130259_();
            String targetName = buffer.m_130277_();
            // Relies on Java evaluating constructor arguments left to right: the ten readInt calls
            // fill availablePoints through effectiveOutputLevel in the order encode wrote them,
            // and the node and stat maps are read last.
            SkillTreeSnapshot snapshot = new SkillTreeSnapshot(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.m_130277_(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    readNodeLevels(buffer),
                    readStatValues(buffer)
            );
            return new SkillTreeSnapshotPacket(snapshot, openScreen, editMode, targetId, targetName);
        }

        /**
         * Ids are turned back into enum constants with SkillTreeNode.fromId; the EnumMap keeps
         * entries in enum order regardless of send order, and a repeated id overwrites the earlier
         * level. Any exception from fromId is raised inside decode, outside the catch blocks used
         * by the handlers.
         */
        private static Map<SkillTreeNode, Integer> readNodeLevels(FriendlyByteBuf buffer) {
            Map<SkillTreeNode, Integer> nodes = new EnumMap<>(SkillTreeNode.class);
            int size = buffer.m_130242_();
            for (int i = 0; i < size; i++) {
                nodes.put(SkillTreeNode.fromId(buffer.m_130277_()), buffer.m_130242_());
            }
            return nodes;
        }

        /**
         * Mirrors readNodeLevels for stats, using SkillTreeStat.fromId and the same overwrite rule
         * for repeated ids.
         */
        private static Map<SkillTreeStat, Integer> readStatValues(FriendlyByteBuf buffer) {
            Map<SkillTreeStat, Integer> stats = new EnumMap<>(SkillTreeStat.class);
            int size = buffer.m_130242_();
            for (int i = 0; i < size; i++) {
                stats.put(SkillTreeStat.fromId(buffer.m_130277_()), buffer.m_130242_());
            }
            return stats;
        }

        public static void handle(SkillTreeSnapshotPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Forwards the whole snapshot with the open, edit and target fields to
            // SkillTreeClientState on the client only.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    SkillTreeClientState.handleSnapshot(message.snapshot, message.openScreen, message.editMode, message.targetId, message.targetName)
            ));
            context.setPacketHandled(true);
        }
    }

    public record SkillTreeDeltaPacket(SkillTreeDelta delta) {
        public static void encode(SkillTreeDeltaPacket message, FriendlyByteBuf buffer) {
            // Encoding is delegated to SkillTreeDelta, whose encode and decode must mirror each
            // other since nothing here checks the layout.
            SkillTreeDelta.encode(message.delta, buffer);
        }

        public static SkillTreeDeltaPacket decode(FriendlyByteBuf buffer) {
            return new SkillTreeDeltaPacket(SkillTreeDelta.decode(buffer));
        }

        public static void handle(SkillTreeDeltaPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    SkillTreeClientState.handleDelta(message.delta)
            ));
            context.setPacketHandled(true);
        }
    }

    public record SkillTreeSpendPointPacket(String statId) {
        public static void encode(SkillTreeSpendPointPacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.statId);
        }

        public static SkillTreeSpendPointPacket decode(FriendlyByteBuf buffer) {
            return new SkillTreeSpendPointPacket(buffer.m_130277_());
        }

        public static void handle(SkillTreeSpendPointPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                try {
                    // An IllegalArgumentException from SkillTreeStat.fromId or spendPoint drops
                    // the request silently.
                    SkillTreeService.spendPoint(player, SkillTreeStat.fromId(message.statId));
                } catch (IllegalArgumentException ignored) {
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record SkillTreeBulkSpendPacket(String statId, int amount) {
        public static void encode(SkillTreeBulkSpendPacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.statId);
            buffer.writeInt(message.amount);
        }

        public static SkillTreeBulkSpendPacket decode(FriendlyByteBuf buffer) {
            return new SkillTreeBulkSpendPacket(buffer.m_130277_(), buffer.readInt());
        }

        public static void handle(SkillTreeBulkSpendPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // Zero or negative amounts stop here, before fromId or spendPoints runs.
                if (player == null || message.amount <= 0) {
                    return;
                }
                try {
                    SkillTreeService.spendPoints(player, SkillTreeStat.fromId(message.statId), message.amount);
                } catch (IllegalArgumentException ignored) {
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record SkillTreeUnlockNodePacket(String nodeId) {
        public static void encode(SkillTreeUnlockNodePacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.nodeId);
        }

        public static SkillTreeUnlockNodePacket decode(FriendlyByteBuf buffer) {
            return new SkillTreeUnlockNodePacket(buffer.m_130277_());
        }

        public static void handle(SkillTreeUnlockNodePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                try {
                    // The node lookup sits inside the try, so an IllegalArgumentException from it
                    // or from unlockNode discards the request.
                    SkillTreeNode node = SkillTreeNode.fromId(message.nodeId);
                    SkillTreeService.unlockNode(player, node);
                } catch (IllegalArgumentException ignored) {
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record CyclerOpenRequestPacket() {
        public static void encode(CyclerOpenRequestPacket message, FriendlyByteBuf buffer) {
        }

        public static CyclerOpenRequestPacket decode(FriendlyByteBuf buffer) {
            return new CyclerOpenRequestPacket();
        }

        public static void handle(CyclerOpenRequestPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    // The server answers by calling CyclerCustomizationService.openEditor for the
                    // sender.
                    CyclerCustomizationService.openEditor(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record SharedPhysicalMoveRuntimePacket(String moveId, int action) {
        /**
         * Action codes 0, 1 and 2 are written as a plain int; the outer class's sync helpers can
         * use these private constants because nested members are visible within the enclosing
         * top-level class. The client handler receives the raw int as decoded.
         */
        private static final int ACTION_START = 0;
        private static final int ACTION_RELEASE = 1;
        private static final int ACTION_CLEAR = 2;

        public static void encode(SharedPhysicalMoveRuntimePacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.moveId);
            buffer.writeInt(message.action);
        }

        public static SharedPhysicalMoveRuntimePacket decode(FriendlyByteBuf buffer) {
            return new SharedPhysicalMoveRuntimePacket(buffer.m_130277_(), buffer.readInt());
        }

        public static void handle(SharedPhysicalMoveRuntimePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CyclerSharedPhysicalRuntimeClientHandler.handle(message.moveId, message.action)
            ));
            context.setPacketHandled(true);
        }
    }

    public record CyclerSnapshotPacket(CyclerSnapshot snapshot, boolean openScreen) {
        public static void encode(CyclerSnapshotPacket message, FriendlyByteBuf buffer) {
            // Write order: openScreen, technique id, second-technique flag, label, overlay flag,
            // the counted cooldown-name list, then the counted moves with fourteen fields each.
            buffer.writeBoolean(message.openScreen);
            buffer.writeInt(message.snapshot.techniqueId());
            buffer.writeBoolean(message.snapshot.secondTechnique());
            buffer.m_130070_(message.snapshot.techniqueLabel());
            buffer.writeBoolean(message.snapshot.overlayVisible());
            // 재사용 대기 이름 배열 직렬화
            List<String> names = message.snapshot.displayedCooldownNames();
            buffer.writeInt(names.size());
            for (String name : names) {
                buffer.m_130070_(name);
            }
            buffer.writeInt(message.snapshot.moves().size());
            for (CyclerMoveSnapshot move : message.snapshot.moves()) {
                buffer.m_130070_(move.id());
                buffer.m_130070_(move.displayName());
                buffer.writeInt(move.displayCost());
                buffer.writeInt(move.cooldownTicks());
                buffer.writeInt(move.remainingCooldownTicks());
                buffer.writeInt(move.hotkeyCode());
                buffer.writeBoolean(move.enabled());
                buffer.writeBoolean(move.usable());
                buffer.writeBoolean(move.selected());
                buffer.writeBoolean(move.physical());
                buffer.writeBoolean(move.passive());
                buffer.writeBoolean(move.custom());
                buffer.writeBoolean(move.mainHotkey());
                buffer.writeInt(move.pendingCooldownTicks());
            }
        }

        public static CyclerSnapshotPacket decode(FriendlyByteBuf buffer) {
            boolean openScreen = buffer.readBoolean();
            int techniqueId = buffer.readInt();
            boolean secondTechnique = buffer.readBoolean();
            String techniqueLabel = buffer.m_130277_();
            boolean overlayVisible = buffer.readBoolean();
            // 재사용 대기 이름 배열 역직렬화
            int nameCount = buffer.readInt();
            List<String> displayedCooldownNames = new ArrayList<>(initialCapacity(nameCount, buffer));
            for (int i = 0; i < nameCount; i++) {
                displayedCooldownNames.add(buffer.m_130277_());
            }
            int size = buffer.readInt();
            List<CyclerMoveSnapshot> moves = new ArrayList<>(initialCapacity(size, buffer));
            for (int index = 0; index < size; index++) {
                // Arguments are read left to right in the encoder's order: two strings, four ints
                // (display cost, cooldown, remaining cooldown, hotkey code), seven booleans, and
                // the pending-cooldown int last.
                moves.add(new CyclerMoveSnapshot(
                        buffer.m_130277_(),
                        buffer.m_130277_(),
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.readBoolean(),
                        buffer.readBoolean(),
                        buffer.readBoolean(),
                        buffer.readBoolean(),
                        buffer.readBoolean(),
                        buffer.readBoolean(),
                        buffer.readBoolean(),
                        buffer.readInt()
                ));
            }
            // The constructor takes moves before displayedCooldownNames, the reverse of the order
            // they were read in.
            return new CyclerSnapshotPacket(
                    new CyclerSnapshot(techniqueId, secondTechnique, techniqueLabel, overlayVisible, moves, displayedCooldownNames),
                    openScreen
            );
        }

        public static void handle(CyclerSnapshotPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CyclerClientState.handleSnapshot(message.snapshot, message.openScreen)
            ));
            context.setPacketHandled(true);
        }
    }

    public record CyclerAvailabilityPacket(int techniqueId, int orderHash, int bitCount, byte[] bits, List<CyclerDisplayDelta> displayDeltas) {
        public static void encode(CyclerAvailabilityPacket message, FriendlyByteBuf buffer) {
            buffer.writeInt(message.techniqueId);
            buffer.writeInt(message.orderHash);
            // bitCount and the byte array's length are sent as two separate numbers; the decoder
            // keeps both and hands them to the client state unchanged.
            buffer.m_130130_(message.bitCount);
            buffer.m_130130_(message.bits.length);
            for (byte b : message.bits) {
                buffer.writeByte(b);
            }
            buffer.m_130130_(message.displayDeltas.size());
            for (CyclerDisplayDelta delta : message.displayDeltas) {
                buffer.m_130070_(delta.moveId());
                buffer.m_130070_(delta.name());
                buffer.writeInt(delta.cost());
                buffer.writeBoolean(delta.physical());
                buffer.writeBoolean(delta.passive());
            }
        }

        public static CyclerAvailabilityPacket decode(FriendlyByteBuf buffer) {
            int techniqueId = buffer.readInt();
            int orderHash = buffer.readInt();
            int bitCount = buffer.m_130242_();
            // The array is sized from the length read here and filled one byte at a time; unlike
            // the delta list it is not passed through initialCapacity.
            byte[] bits = new byte[buffer.m_130242_()];
            for (int i = 0; i < bits.length; i++) {
                bits[i] = buffer.readByte();
            }
            int deltaCount = buffer.m_130242_();
            List<CyclerDisplayDelta> deltas = new ArrayList<>(initialCapacity(deltaCount, buffer));
            for (int i = 0; i < deltaCount; i++) {
                // Same order as encode: id, name, cost, then the two flags.
                deltas.add(new CyclerDisplayDelta(buffer.m_130277_(), buffer.m_130277_(), buffer.readInt(), buffer.readBoolean(), buffer.readBoolean()));
            }
            return new CyclerAvailabilityPacket(techniqueId, orderHash, bitCount, bits, deltas);
        }

        public static void handle(CyclerAvailabilityPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CyclerClientState.handleAvailability(message.techniqueId, message.orderHash, message.bitCount, message.bits, message.displayDeltas)
            ));
            context.setPacketHandled(true);
        }
    }

    public record CyclerActionPacket(String actionId, String moveId) {
        public static void encode(CyclerActionPacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.actionId);
            buffer.m_130070_(message.moveId);
        }

        public static CyclerActionPacket decode(FriendlyByteBuf buffer) {
            // Both strings are read with NetworkInputLimits bounds on m_130136_: the action id
            // with MAX_CYCLER_ACTION_LENGTH and the move id with MAX_MOVE_ID_LENGTH.
            return new CyclerActionPacket(buffer.m_130136_(NetworkInputLimits.MAX_CYCLER_ACTION_LENGTH), buffer.m_130136_(NetworkInputLimits.MAX_MOVE_ID_LENGTH));
        }

        public static void handle(CyclerActionPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                try {
                    // An unknown action id or an IllegalArgumentException from handleAction ends
                    // the request quietly in the empty catch.
                    CyclerCustomizationService.handleAction(player, CyclerAction.fromId(message.actionId), message.moveId);
                } catch (IllegalArgumentException ignored) {
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record CyclerBindHotkeyPacket(String moveId, int keyCode) {
        public static void encode(CyclerBindHotkeyPacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.moveId);
            buffer.writeInt(message.keyCode);
        }

        public static CyclerBindHotkeyPacket decode(FriendlyByteBuf buffer) {
            return new CyclerBindHotkeyPacket(buffer.m_130136_(NetworkInputLimits.MAX_MOVE_ID_LENGTH), buffer.readInt());
        }

        public static void handle(CyclerBindHotkeyPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                // The binding is stored first and then syncToPlayer runs with false, so what it
                // sends already includes the new hotkey.
                CyclerCustomizationService.bindMoveHotkey(player, message.moveId, message.keyCode);
                CyclerCustomizationService.syncToPlayer(player, false);
            });
            context.setPacketHandled(true);
        }
    }

    public record CyclerMoveHotkeyPacket(String moveId, int keyCode, boolean held, boolean pressed) {
        public static void encode(CyclerMoveHotkeyPacket message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.moveId);
            buffer.writeInt(message.keyCode);
            buffer.writeBoolean(message.held);
            buffer.writeBoolean(message.pressed);
        }

        public static CyclerMoveHotkeyPacket decode(FriendlyByteBuf buffer) {
            return new CyclerMoveHotkeyPacket(buffer.m_130136_(NetworkInputLimits.MAX_MOVE_ID_LENGTH), buffer.readInt(), buffer.readBoolean(), buffer.readBoolean());
        }

        public static void handle(CyclerMoveHotkeyPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    // -1000 targets the currently selected move instead of a bound one
                    if (message.keyCode == -1000) {
                        // On the -1000 path either flag true counts as a press and both false as a
                        // release, and moveId is not used.
                        if (message.held || message.pressed) {
                            CyclerMoveHotkeyService.pressSelectedMove(player);
                        } else {
                            CyclerMoveHotkeyService.releaseSelectedMove(player);
                        }
                    } else {
                        // Every other key code goes to CyclerMoveHotkeyService.handle with the
                        // move id, key code and both flags unchanged.
                        CyclerMoveHotkeyService.handle(player, message.moveId, message.keyCode, message.held, message.pressed);
                    }
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record TrueSphereAttackPacket() {
        public static void encode(TrueSphereAttackPacket message, FriendlyByteBuf buffer) {
        }

        public static TrueSphereAttackPacket decode(FriendlyByteBuf buffer) {
            return new TrueSphereAttackPacket();
        }

        public static void handle(TrueSphereAttackPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                // tryAcceptAttackCommand is checked before the sphere is looked up; when it
                // returns false nothing is stored on any sphere.
                if (!TrueSphereOwnerService.tryAcceptAttackCommand(player)) {
                    return;
                }
                Optional<TrueSphereEntity> sphere = TrueSphereOwnerService.findOwnedSphere(player);
                if (sphere.isEmpty()) {
                    return;
                }
                Entity found = sphere.get();
                Vec3 eyePos = player.m_146892_();
                Vec3 lookVec = player.m_20154_();
                // The aim ray runs 32 blocks from the player's eye position along the look vector,
                // hitting block colliders and ignoring fluids.
                Vec3 rayEnd = eyePos.m_82549_(lookVec.m_82490_(32.0));
                ClipContext clip = new ClipContext(eyePos, rayEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
                BlockHitResult hit = player.m_9236_().m_45547_(clip);
                // The target is pushed out of the hit face by half the sphere's width plus 0.1:
                // with width 1.0 the radius is 0.6, so a hit at (10, 64, 5) on a face whose normal
                // is (0, 1, 0) gives (10, 64.6, 5).
                double radius = found.m_20205_() * 0.5 + 0.1;
                final double tx;
                final double ty;
                final double tz;
                if (hit.m_6662_() != HitResult.Type.MISS) {
                    Direction face = hit.m_82434_();
                    tx = hit.m_82450_().f_82479_ + face.m_122429_() * radius;
                    ty = hit.m_82450_().f_82480_ + face.m_122430_() * radius;
                    tz = hit.m_82450_().f_82481_ + face.m_122431_() * radius;
                } else {
                    // With no block in the way the target is the far end of the ray, 32 blocks
                    // out.
                    tx = rayEnd.f_82479_;
                    ty = rayEnd.f_82480_;
                    tz = rayEnd.f_82481_;
                }
                // Command 1 and the target are stored on the sphere before the idle check, so a
                // busy sphere still keeps them in its data.
                found.getPersistentData().m_128405_("aurolith:ts_next_command", 1);
                found.getPersistentData().m_128347_("aurolith:ts_stored_x", tx);
                found.getPersistentData().m_128347_("aurolith:ts_stored_y", ty);
                found.getPersistentData().m_128347_("aurolith:ts_stored_z", tz);
                double move = found.getPersistentData().m_128459_("move");
                double cntX = found.getPersistentData().m_128459_("cnt_x");
                double cooldownUntil = found.getPersistentData().m_128459_("aurolith:ts_cooldown_until");
                // The sphere starts at once only when both move and cnt_x are 0 and either no
                // cooldown is stored (0 or below) or f_19797_ has reached the stored value;
                // otherwise the stored command and target stay as written above.
                if (move == 0.0 && cntX == 0.0 && (cooldownUntil <= 0.0 || found.f_19797_ >= cooldownUntil)) {
                    if (cooldownUntil > 0.0) {
                        // A used cooldown is replaced by -1, so the next check passes through the
                        // "no cooldown" branch.
                        found.getPersistentData().m_128347_("aurolith:ts_cooldown_until", -1.0);
                    }
                    // Starting now clears the pending command, because it is being acted on in
                    // this call.
                    found.getPersistentData().m_128405_("aurolith:ts_next_command", 0);
                    ResetCounterProcedure.execute(found);
                    found.getPersistentData().m_128347_("cnt_x", 0.0);
                    // cnt_x2 goes up by one and move takes the new value: with cnt_x2 at 2 both
                    // become 3.
                    double cntX2 = found.getPersistentData().m_128459_("cnt_x2") + 1.0;
                    found.getPersistentData().m_128347_("cnt_x2", cntX2);
                    found.getPersistentData().m_128347_("move", cntX2);
                    // The command runs only when m_5776_ on the sphere's level is false and
                    // m_20194_ is not null.
                    if (!found.m_9236_().m_5776_() && found.m_20194_() != null) {
                        Commands commands = found.m_20194_().m_129892_();
                        CommandSource source = CommandSource.f_80164_;
                        Vec3 position = found.m_20182_();
                        Vec2 rotation = found.m_20155_();
                        Level currentLevel = found.m_9236_();
                        // Runs data merge entity @s {NoAI:1b} as the sphere itself at permission
                        // level 4, using the sphere's position, rotation and ServerLevel.
                        commands.m_230957_(new CommandSourceStack(source, position, rotation, currentLevel instanceof ServerLevel sl ? sl : null, 4, found.m_7755_().getString(), found.m_5446_(), found.m_20194_(), found), "data merge entity @s {NoAI:1b}");
                    }
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record KurourushiInfestationSyncPacket(int entityId, int value, int threshold, boolean visible) {
        public static void encode(KurourushiInfestationSyncPacket message, FriendlyByteBuf buffer) {
            // The three ints are written through m_130130_ and read back through m_130242_ in the
            // same order, followed by the visible flag.
            buffer.m_130130_(message.entityId);
            buffer.m_130130_(message.value);
            buffer.m_130130_(message.threshold);
            buffer.writeBoolean(message.visible);
        }

        public static KurourushiInfestationSyncPacket decode(FriendlyByteBuf buffer) {
            return new KurourushiInfestationSyncPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
        }

        public static void handle(KurourushiInfestationSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    KurourushiInfestationClientState.handleSync(message.entityId, message.value, message.threshold, message.visible)
            ));
            context.setPacketHandled(true);
        }
    }

    public record RyuPoolSyncPacket(double pool, double mult, boolean domainActive, int taxed) {
        public static void encode(RyuPoolSyncPacket message, FriendlyByteBuf buffer) {
            buffer.writeDouble(message.pool);
            buffer.writeDouble(message.mult);
            buffer.writeBoolean(message.domainActive);
            buffer.writeInt(message.taxed);
        }

        public static RyuPoolSyncPacket decode(FriendlyByteBuf buffer) {
            // Fields are read back in encode order: pool, multiplier, domain flag, taxed.
            return new RyuPoolSyncPacket(buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(), buffer.readInt());
        }

        public static void handle(RyuPoolSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    RyuPoolClientState.handleSync(message.pool, message.mult, message.domainActive, message.taxed)
            ));
            context.setPacketHandled(true);
        }
    }

    public record GuardDebugTogglePacket() {
        public static void encode(GuardDebugTogglePacket message, FriendlyByteBuf buffer) {
        }

        public static GuardDebugTogglePacket decode(FriendlyByteBuf buffer) {
            return new GuardDebugTogglePacket();
        }

        public static void handle(GuardDebugTogglePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Runs only on the client; each receipt calls toggleDebugPanel once.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    GuardHealthClientState.toggleDebugPanel()
            ));
            context.setPacketHandled(true);
        }
    }

    public record LapseFloatSyncPacket(int entityId, int ticks) {
        public static void encode(LapseFloatSyncPacket message, FriendlyByteBuf buffer) {
            // Entity id and ticks use the same m_130130_ / m_130242_ pairing as the infestation
            // message.
            buffer.m_130130_(message.entityId);
            buffer.m_130130_(message.ticks);
        }

        public static LapseFloatSyncPacket decode(FriendlyByteBuf buffer) {
            return new LapseFloatSyncPacket(buffer.m_130242_(), buffer.m_130242_());
        }

        public static void handle(LapseFloatSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The remaining ticks become a deadline on the client's own game clock.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (message.ticks <= 0) {
                    LapseFloatClientBridge.clear(message.entityId);
                } else {
                    // With 40 ticks received while the client game time from f_91073_ is 1000, the
                    // stored deadline is 1040.
                    LapseFloatClientBridge.put(message.entityId, Minecraft.m_91087_().f_91073_.m_46467_() + message.ticks);
                }
            }));
            context.setPacketHandled(true);
        }
    }
}
