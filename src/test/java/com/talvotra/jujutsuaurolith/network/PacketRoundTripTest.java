/*
 * Every message type registered on the main AurolithNetwork channel and on GetoNetwork.CHANNEL
 * becomes one parameterized case: a sample instance is built, passed through that channel's own
 * round trip, and the result must hold the same data. The main channel is private, so it is read
 * by reflection; each case is named by the type's simple name.
 */
package com.talvotra.jujutsuaurolith.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.limb.LimbSyncPacket;
import com.talvotra.jujutsuaurolith.testsupport.Samples;
import host.ExampleHost;
import java.lang.reflect.Field;
import java.util.stream.Stream;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Every packet registered on either channel comes back equal through its own encoder and decoder. */
public class PacketRoundTripTest {

    static Stream<Arguments> registrations() {
        // Called for its setup before the channels' registrations are read; the returned host is
        // not needed here.
        ExampleHost.get();
        // Registrations of both channels are flattened into one stream; each argument carries its
        // channel so the round trip uses the codec it was registered with.
        return Stream.of(mainChannel(), GetoNetwork.CHANNEL)
                .flatMap(channel -> channel.registrations().stream()
                        .map(r -> Arguments.of(channel, r.messageType().getSimpleName(), r.messageType())));
    }

    public static SimpleChannel mainChannel() {
        try {
            // CHANNEL is a private static field, so it is made accessible and read with a null
            // receiver.
            Field field = AurolithNetwork.class.getDeclaredField("CHANNEL");
            field.setAccessible(true);
            return (SimpleChannel) field.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes an unchecked exception, so the method source
            // fails loudly instead of yielding no cases.
            throw new IllegalStateException(e);
        }
    }

    @ParameterizedTest(name = "{1}")
    @MethodSource("registrations")
    void packetSurvivesItsOwnCodec(SimpleChannel channel, String name, Class<?> type) {
        // LimbSyncPacket is built by hand with id 7, six bytes and six floats of matching length;
        // every other type comes from Samples.of.
        Object message = type == LimbSyncPacket.class
                ? new LimbSyncPacket(7, new byte[] {0, 1, 2, 0, 1, 2}, new float[] {0F, 0.25F, 0.5F, 0.75F, 1F, 0F})
                : Samples.of(type);
        Object back = channel.roundTrip(message);
        // On mismatch the message shows both the sent and the decoded data as Samples describes
        // them.
        assertTrue(Samples.sameData(message, back), () -> name + ": " + Samples.describe(message) + " came back as " + Samples.describe(back));
    }
}
