// Host stand-in (not shipped with the mod): a packet channel that delivers in-process (encode, decode, handle).
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Loopback channel: client and server are the same process. A sent message is encoded with its
 * registered encoder into a new buffer, decoded with its decoder, and the copy is handed to its
 * handler at once. Server-bound messages carry the loopback sender; client-bound ones none.
 */
public class SimpleChannel {
    private static ServerPlayer loopbackSender;

    private final ResourceLocation name;
    private final Map<Class<?>, Entry<?>> byClass = new LinkedHashMap<>();
    private final Map<Integer, Entry<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /**
     * Stand-in hook for the example program and tests: the player that server-bound messages
     * (sendToServer) arrive from, as Context.getSender(). Shared by all channels; null by default.
     */
    public static void setLoopbackSender(ServerPlayer player) {
        loopbackSender = player;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    /** A present direction limits the message to that way; sent the other way it is dropped unhandled. */
    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (byId.containsKey(index)) {
            throw new IllegalStateException(name + ": message id " + index + " is already used by " + byId.get(index).registration.messageType().getName());
        }
        if (byClass.containsKey(messageType)) {
            throw new IllegalStateException(name + ": " + messageType.getName() + " is already registered with id " + byClass.get(messageType).registration.id());
        }
        Entry<M> entry = new Entry<>(new Registration(index, messageType, networkDirection), encoder, decoder, messageConsumer);
        byClass.put(messageType, entry);
        byId.put(index, entry);
    }

    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, loopbackSender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** Stand-in hook for tests: the registrations (id, message class, direction) in registration order. */
    public List<Registration> registrations() {
        List<Registration> list = new ArrayList<>();
        for (Entry<?> entry : byClass.values()) {
            list.add(entry.registration);
        }
        return list;
    }

    /**
     * Stand-in hook for tests: encodes the message with its registered encoder into a new buffer and
     * returns what the registered decoder reads back. No handler runs.
     */
    public <M> M roundTrip(M message) {
        return entryFor(message).roundTrip(message);
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Entry<M> entry = entryFor(message);
        M received = entry.roundTrip(message);
        Optional<NetworkDirection> only = entry.registration.direction();
        if (only.isPresent() && only.get() != direction) {
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        entry.handler.accept(received, () -> context);
    }

    @SuppressWarnings("unchecked")
    private <M> Entry<M> entryFor(M message) {
        Entry<?> entry = message == null ? null : byClass.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException(name + ": unregistered message " + (message == null ? "null" : message.getClass().getName()));
        }
        return (Entry<M>) entry;
    }

    /** One registered message kind. */
    public record Registration(int id, Class<?> messageType, Optional<NetworkDirection> direction) {
    }

    /** The encoder, decoder and handler given for one message class. */
    private static final class Entry<M> {
        private final Registration registration;
        private final BiConsumer<M, FriendlyByteBuf> encoder;
        private final Function<FriendlyByteBuf, M> decoder;
        private final BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private Entry(Registration registration, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.registration = registration;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }

        private M roundTrip(M message) {
            FriendlyByteBuf buffer = new FriendlyByteBuf();
            encoder.accept(message, buffer);
            return decoder.apply(buffer);
        }
    }
}
