/*
 * Sets up the Geto network channel, its five packet types and the server-side helpers that fill
 * them. The server builds index-aligned arrays from the stored spirits, summoned slots and
 * extraction list and pushes them to one player. Client-bound handlers pass the decoded data to
 * the client state classes on the main thread. The one server-bound packet carries an action name
 * plus slot numbers. It is checked against the player's technique values and ends by resending the
 * storage snapshot. register must run before any send, and both sides must register in the same
 * order so the numeric ids line up.
 */
package com.talvotra.jujutsuaurolith.network;

import com.talvotra.jujutsuaurolith.client.CopyClientState;
import com.talvotra.jujutsuaurolith.client.GetoClientState;
import com.talvotra.jujutsuaurolith.geto.GetoRecallHandler;
import com.talvotra.jujutsuaurolith.geto.GetoStorageService;
import com.talvotra.jujutsuaurolith.geto.GetoSummonHandler;
import com.talvotra.jujutsuaurolith.geto.GetoUzumakiHandler;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GetoNetwork {

    private static final String PROTOCOL_VERSION = "1";
    /**
     * Created during class initialization; both acceptance lambdas accept the remote side only
     * when its version string equals PROTOCOL_VERSION exactly, so any change to a packet's wire
     * layout needs a new value here.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.parse("jujutsucraft_aurelionite:geto"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Next discriminator handed out by register; ids start at 0 and follow the order of the
     * registerMessage calls.
     */
    private static int msgId = 0;
    /**
     * Makes register idempotent; a second pass would register the same classes again under ids 5
     * to 9.
     */
    private static boolean registered = false;

    private GetoNetwork() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The order of these calls fixes each packet's id (snapshot 0, HP 1, UI action 2,
        // extractions 3, open screen 4); inserting or reordering lines changes the ids the other
        // side expects.
        CHANNEL.registerMessage(msgId++, GetoStorageSnapshotPacket.class, GetoStorageSnapshotPacket::encode, GetoStorageSnapshotPacket::decode, GetoStorageSnapshotPacket::handle);
        CHANNEL.registerMessage(msgId++, GetoSummonedHpPacket.class, GetoSummonedHpPacket::encode, GetoSummonedHpPacket::decode, GetoSummonedHpPacket::handle);
        CHANNEL.registerMessage(msgId++, GetoUiActionPacket.class, GetoUiActionPacket::encode, GetoUiActionPacket::decode, GetoUiActionPacket::handle);
        CHANNEL.registerMessage(msgId++, GetoExtractionsSyncPacket.class, GetoExtractionsSyncPacket::encode, GetoExtractionsSyncPacket::decode, GetoExtractionsSyncPacket::handle);
        CHANNEL.registerMessage(msgId++, GetoOpenScreenPacket.class, GetoOpenScreenPacket::encode, GetoOpenScreenPacket::decode, GetoOpenScreenPacket::handle);
    }

    /**
     * Each named spirit becomes one index across the parallel arrays below, and grouped spirits
     * form a separate pair of arrays. Example: named spirits in slots 3 and 7 with only slot 7
     * summoned give slots [3, 7] and summonedFlags [false, true].
     */
    public static void syncToPlayer(ServerPlayer player) {
        List<GetoStorageService.StoredSpirit> named = GetoStorageService.getNamedSpirits(player);
        List<GetoStorageService.GroupedSpirit> grouped = GetoStorageService.getGroupedSpirits(player);
        Map<Integer, Integer> summoned = GetoSummonHandler.getAllSummonedSlots(player);

        int[] slots = named.stream().mapToInt(GetoStorageService.StoredSpirit::slot).toArray();
        String[] names = named.stream().map(GetoStorageService.StoredSpirit::name).toArray(String[]::new);
        String[] entityIds = named.stream().map(GetoStorageService.StoredSpirit::entityId).toArray(String[]::new);
        int[] grades = named.stream().mapToInt(GetoStorageService.StoredSpirit::gradeOrdinal).toArray();
        int[] techIds = named.stream().mapToInt(GetoStorageService.StoredSpirit::techniqueId).toArray();
        double[] hps = named.stream().mapToDouble(GetoStorageService.StoredSpirit::hp).toArray();
        double[] maxHps = named.stream().mapToDouble(GetoStorageService.StoredSpirit::maxHp).toArray();
        // A spirit counts as summoned when its slot is a key in the summoned map; the map's values
        // are not read here.
        boolean[] summonedFlags = new boolean[named.size()];
        for (int i = 0; i < named.size(); i++) {
            summonedFlags[i] = summoned.containsKey(named.get(i).slot());
        }

        // Grades travel as enum ordinals, so client and server must share the same enum order for
        // them to mean the same grade.
        int[] groupedGrades = grouped.stream().mapToInt(g -> g.grade().ordinal()).toArray();
        int[] groupedCounts = grouped.stream().mapToInt(GetoStorageService.GroupedSpirit::count).toArray();

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GetoStorageSnapshotPacket(slots, names, entityIds, grades, techIds, hps, maxHps, summonedFlags, groupedGrades, groupedCounts));
        // The snapshot clears the client's summoned HP, so it is sent again right after.
        sendHpSync(player);
    }

    /**
     * Reports current and maximum health for every summoned slot, resolving each slot to its live
     * entity on the server.
     */
    public static void sendHpSync(ServerPlayer player) {
        Map<Integer, Integer> summoned = GetoSummonHandler.getAllSummonedSlots(player);
        // With nothing summoned, no packet is sent at all.
        if (summoned.isEmpty()) return;

        int[] slots = new int[summoned.size()];
        double[] hps = new double[summoned.size()];
        double[] maxHps = new double[summoned.size()];

        int i = 0;
        for (var entry : summoned.entrySet()) {
            slots[i] = entry.getKey();
            // A slot whose entity cannot be resolved or is not a living entity is still sent with
            // both values 0, so the arrays keep one entry per map key.
            Entity entity = GetoSummonHandler.resolveSummonedEntity(player, entry.getKey());
            if (entity instanceof LivingEntity living) {
                hps[i] = living.m_21223_();
                maxHps[i] = living.m_21233_();
            } else {
                hps[i] = 0;
                maxHps[i] = 0;
            }
            i++;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GetoSummonedHpPacket(slots, hps, maxHps));
    }

    /**
     * Sends each extraction's technique id and use count as two index-aligned arrays.
     */
    public static void syncExtractions(ServerPlayer player) {
        List<YutaCopyService.CopyEntry> extractions = YutaCopyService.getGetoExtractions(player);
        int[] techIds = extractions.stream().mapToInt(e -> e.techniqueId).toArray();
        int[] uses = extractions.stream().mapToInt(e -> e.uses).toArray();

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GetoExtractionsSyncPacket(techIds, uses));
    }

    public record GetoStorageSnapshotPacket(
            int[] slots, String[] names, String[] entityIds, int[] grades,
            int[] techIds, double[] hps, double[] maxHps, boolean[] summonedFlags,
            int[] groupedGrades, int[] groupedCounts
    ) {

        /**
         * Wire layout: named count, then per spirit its slot, name, entity id, grade, technique
         * id, hp, max hp and summoned flag, then the grouped count and grade/count pairs; decode
         * must read in exactly this order. Every parallel array must be at least as long as slots,
         * and groupedCounts at least as long as groupedGrades, or this throws an index exception.
         */
        public static void encode(GetoStorageSnapshotPacket p, FriendlyByteBuf b) {
            b.m_130130_(p.slots.length);
            for (int i = 0; i < p.slots.length; i++) {
                b.writeInt(p.slots[i]);
                b.m_130070_(p.names[i]);
                b.m_130070_(p.entityIds[i]);
                b.writeInt(p.grades[i]);
                b.writeInt(p.techIds[i]);
                b.writeDouble(p.hps[i]);
                b.writeDouble(p.maxHps[i]);
                b.writeBoolean(p.summonedFlags[i]);
            }
            b.m_130130_(p.groupedGrades.length);
            for (int i = 0; i < p.groupedGrades.length; i++) {
                b.writeInt(p.groupedGrades[i]);
                b.writeInt(p.groupedCounts[i]);
            }
        }

        /**
         * Rejects a named count below 0 or above 100 before allocating, so a bad length cannot
         * cause a huge allocation; the exception stops decoding of this packet.
         */
        public static GetoStorageSnapshotPacket decode(FriendlyByteBuf b) {
            int namedCount = b.m_130242_();
            if (namedCount < 0 || namedCount > 100) {
                throw new IllegalArgumentException("Invalid Geto named count");
            }
            int[] slots = new int[namedCount];
            String[] names = new String[namedCount];
            String[] entityIds = new String[namedCount];
            int[] grades = new int[namedCount];
            int[] techIds = new int[namedCount];
            double[] hps = new double[namedCount];
            double[] maxHps = new double[namedCount];
            boolean[] summonedFlags = new boolean[namedCount];

            for (int i = 0; i < namedCount; i++) {
                slots[i] = b.readInt();
                names[i] = b.m_130277_();
                entityIds[i] = b.m_130277_();
                grades[i] = b.readInt();
                techIds[i] = b.readInt();
                hps[i] = b.readDouble();
                maxHps[i] = b.readDouble();
                summonedFlags[i] = b.readBoolean();
            }

            // Grouped entries are capped at 16 in the same way.
            int groupedCount = b.m_130242_();
            if (groupedCount < 0 || groupedCount > 16) {
                throw new IllegalArgumentException("Invalid Geto grouped count");
            }
            int[] groupedGrades = new int[groupedCount];
            int[] groupedCounts = new int[groupedCount];
            for (int i = 0; i < groupedCount; i++) {
                groupedGrades[i] = b.readInt();
                groupedCounts[i] = b.readInt();
            }

            return new GetoStorageSnapshotPacket(slots, names, entityIds, grades, techIds, hps, maxHps, summonedFlags, groupedGrades, groupedCounts);
        }

        /**
         * enqueueWork moves the update onto the main game thread, and DistExecutor runs it only on
         * a client distribution, so on a dedicated server the work does nothing.
         */
        public static void handle(GetoStorageSnapshotPacket p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT, () -> () -> GetoClientState.handleSnapshot(p)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Three index-aligned arrays with one entry per summoned slot, as built by sendHpSync.
     */
    public record GetoSummonedHpPacket(int[] slots, double[] hps, double[] maxHps) {

        public static void encode(GetoSummonedHpPacket p, FriendlyByteBuf b) {
            b.m_130130_(p.slots.length);
            for (int i = 0; i < p.slots.length; i++) {
                b.writeInt(p.slots[i]);
                b.writeDouble(p.hps[i]);
                b.writeDouble(p.maxHps[i]);
            }
        }

        /**
         * Reads the count, then that many slot, hp and max-hp triples, mirroring encode.
         */
        public static GetoSummonedHpPacket decode(FriendlyByteBuf b) {
            int count = b.m_130242_();
            int[] slots = new int[count];
            double[] hps = new double[count];
            double[] maxHps = new double[count];
            for (int i = 0; i < count; i++) {
                slots[i] = b.readInt();
                hps[i] = b.readDouble();
                maxHps[i] = b.readDouble();
            }
            return new GetoSummonedHpPacket(slots, hps, maxHps);
        }

        public static void handle(GetoSummonedHpPacket p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT, () -> () -> GetoClientState.handleHpSync(p)));
            ctx.get().setPacketHandled(true);
        }
    }

    public record GetoExtractionsSyncPacket(int[] techIds, int[] uses) {

        public static void encode(GetoExtractionsSyncPacket p, FriendlyByteBuf b) {
            b.m_130130_(p.techIds.length);
            for (int i = 0; i < p.techIds.length; i++) {
                b.writeInt(p.techIds[i]);
                b.writeInt(p.uses[i]);
            }
        }

        /**
         * Counts outside 0 to 64 throw before any array is allocated.
         */
        public static GetoExtractionsSyncPacket decode(FriendlyByteBuf b) {
            int count = b.m_130242_();
            if (count < 0 || count > 64) {
                throw new IllegalArgumentException("Invalid Geto extraction count");
            }
            int[] techIds = new int[count];
            int[] uses = new int[count];
            for (int i = 0; i < count; i++) {
                techIds[i] = b.readInt();
                uses[i] = b.readInt();
            }
            return new GetoExtractionsSyncPacket(techIds, uses);
        }

        public static void handle(GetoExtractionsSyncPacket p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT, () -> () -> handleExtractionsOnClient(p)));
            ctx.get().setPacketHandled(true);
        }

        /**
         * The packet carries no separate key, so each CopyEntry gets the technique id as text for
         * its first argument; for example, id 12 with 3 uses becomes ("12", 12, 3). The rebuilt
         * list is then handed to CopyClientState.
         */
        private static void handleExtractionsOnClient(GetoExtractionsSyncPacket p) {
            ArrayList<YutaCopyService.CopyEntry> entries = new ArrayList<>();
            for (int i = 0; i < p.techIds.length; i++) {
                entries.add(new YutaCopyService.CopyEntry(String.valueOf(p.techIds[i]), p.techIds[i], p.uses[i]));
            }
            CopyClientState.updateGetoExtractions(entries);
        }
    }

    /**
     * The only client-to-server packet here: an action name plus the slot numbers it applies to.
     */
    public record GetoUiActionPacket(String action, int[] slots) {

        /**
         * Shorthand for actions that target one slot; the slot becomes a one-element array.
         */
        public GetoUiActionPacket(String action, int singleSlot) {
            this(action, new int[]{singleSlot});
        }

        public static void encode(GetoUiActionPacket p, FriendlyByteBuf b) {
            b.m_130070_(p.action);
            b.m_130130_(p.slots.length);
            for (int s : p.slots) {
                b.writeInt(s);
            }
        }

        /**
         * The action string is read first, then a slot count limited to 0 to 32.
         */
        public static GetoUiActionPacket decode(FriendlyByteBuf b) {
            String action = b.m_130277_();
            int len = b.m_130242_();
            if (len < 0 || len > 32) {
                throw new IllegalArgumentException("Invalid Geto action slot count");
            }
            int[] slots = new int[len];
            for (int i = 0; i < len; i++) {
                slots[i] = b.readInt();
            }
            return new GetoUiActionPacket(action, slots);
        }

        /**
         * The sender is read inside the queued task; a null sender ends the task without any
         * action.
         */
        public static void handle(GetoUiActionPacket p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                handleAction(player, p.action, p.slots);
            });
            ctx.get().setPacketHandled(true);
        }

        /**
         * Players who fail isGeto get no action and no resync. Unknown action names match no case
         * but still reach the final sync.
         */
        private static void handleAction(ServerPlayer player, String action, int[] slots) {
            if (!isGeto(player)) return;

            switch (action) {
                // Only the first slot is used; with an empty array the summon is skipped, but the
                // snapshot is still resent.
                case "summon_named" -> {
                    if (slots.length > 0) {
                        GetoSummonHandler.summonNamedSpirit(player, slots[0]);
                    }
                }
                case "recall_named" -> {
                    if (slots.length > 0) {
                        GetoRecallHandler.recallNamedSlot(player, slots[0]);
                    }
                }
                case "recall_all" -> GetoRecallHandler.recallAll(player);
                case "uzumaki_special" -> {
                    // Only exactly one slot stores the special mode and target; with any other
                    // count those keys keep their earlier values, and the uzumaki still starts.
                    if (slots.length == 1) {
                        player.getPersistentData().m_128359_("geto_uzumaki_mode", "special");
                        player.getPersistentData().m_128405_("geto_uzumaki_target_slot", slots[0]);
                    }
                    startNativeUzumaki(player);
                }
                case "uzumaki_riffraff" -> {
                    player.getPersistentData().m_128359_("geto_uzumaki_mode", "riffraff");
                    startNativeUzumaki(player);
                }
                // Storage and extractions are sent before the open request, so the screen opens
                // with current data.
                case "open_screen" -> {
                    syncToPlayer(player);
                    syncExtractions(player);
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GetoOpenScreenPacket());
                }
            }
            // Runs after every branch, so open_screen sends the snapshot and HP a second time.
            syncToPlayer(player);
        }

        /**
         * A missing player-variables capability counts as not Geto; a value of 18 in either of the
         * two technique fields qualifies.
         */
        private static boolean isGeto(ServerPlayer player) {
            JujutsucraftModVariables.PlayerVariables variables =
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            return variables != null && (variables.PlayerCurseTechnique == 18d || variables.PlayerCurseTechnique2 == 18d);
        }

        /**
         * Primes the player's persistent data: skill is set to 1815, the three counters are reset
         * to 0, and the press flag and this mod's active flag are set. It then applies the
         * cursed-technique effect for 100 ticks (5 seconds at 20 ticks per second) at amplifier 0,
         * with the ambient and visible flags off.
         */
        private static void startNativeUzumaki(ServerPlayer player) {
            player.getPersistentData().m_128347_("skill", 1815d);
            player.getPersistentData().m_128347_("cnt9", 0d);
            player.getPersistentData().m_128347_("cnt1", 0d);
            player.getPersistentData().m_128347_("cnt3", 0d);
            player.getPersistentData().m_128379_("PRESS_Z", true);
            player.getPersistentData().m_128379_(GetoUzumakiHandler.UZUMAKI_ACTIVE_KEY, true);
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 100, 0, false, false));
        }
    }

    /**
     * Has no fields: encode writes nothing and decode reads nothing, so the packet's arrival alone
     * tells the client to open the storage screen.
     */
    public record GetoOpenScreenPacket() {

        public static void encode(GetoOpenScreenPacket p, FriendlyByteBuf b) {}

        public static GetoOpenScreenPacket decode(FriendlyByteBuf b) {
            return new GetoOpenScreenPacket();
        }

        public static void handle(GetoOpenScreenPacket p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT, () -> () -> GetoClientState.openStorageScreen()));
            ctx.get().setPacketHandled(true);
        }
    }
}
