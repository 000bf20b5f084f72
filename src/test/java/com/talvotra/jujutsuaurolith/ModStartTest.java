/*
 * Boots the shared example host and checks what the mod set up in it: more than 50 event
 * subscribers, sample entries in six registries under the mod's id, each of the two network
 * channels carrying a message there and back unchanged, and one command run end to end.
 */
package com.talvotra.jujutsuaurolith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.network.GetoNetwork;
import com.talvotra.jujutsuaurolith.network.PacketRoundTripTest;
import com.talvotra.jujutsuaurolith.testsupport.Samples;
import host.ExampleHost;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import org.junit.jupiter.api.Test;

/** The start: the mod constructs, its subscribers are registered, its registries are filled and both channels work. */
class ModStartTest {

    /**
     * Looks the path up under the mod's namespace and fails the test, naming the path, when
     * nothing is registered there; the entry is returned for further checks.
     */
    private static <T> T registered(IForgeRegistry<T> registry, String path) {
        T value = registry.getValue(new ResourceLocation(JujutsuAurolithMod.MODID, path));
        assertNotNull(value, path + " is not registered");
        return value;
    }

    @Test
    void startRegistersContentSubscribersAndChannels() {
        ExampleHost host = ExampleHost.get();
        assertTrue(host.subscribers.size() > 50, "subscribers registered: " + host.subscribers.size());

        registered(ForgeRegistries.BLOCKS, "barrier_build_preview");
        registered(ForgeRegistries.ITEMS, "blue_elixir");
        registered(ForgeRegistries.MOB_EFFECTS, "world_cut_cooldown");
        registered(ForgeRegistries.MOB_EFFECTS, "parry_stun");
        registered(ForgeRegistries.ENTITY_TYPES, "severed_limb");
        registered(ForgeRegistries.ATTRIBUTES, "technique_damage");
        registered(ForgeRegistries.BLOCK_ENTITY_TYPES, "barrier_build_preview");

        // Only the first registration of each channel is tried: Samples builds an instance of that
        // message type, and the round trip through the channel must give back equal data.
        for (SimpleChannel channel : new SimpleChannel[] {PacketRoundTripTest.mainChannel(), GetoNetwork.CHANNEL}) {
            Class<?> first = channel.registrations().get(0).messageType();
            Object message = Samples.of(first);
            assertTrue(Samples.sameData(message, channel.roundTrip(message)), first.getName());
        }

        // The flight command must report a result of 1; the second call turns flight off again, so
        // the host's player is left as it was for later tests.
        assertEquals(1, host.run("aurelionite flight @s on"));
        host.run("aurelionite flight @s off");
    }
}
