// Stand-in for Forge's NetworkRegistry (net.minecraftforge.network): creates the named SimpleChannels.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private NetworkRegistry() {
    }

    /** Both sides run the same version here; a channel whose own predicates refuse it delivers nothing. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        return new SimpleChannel(name, clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version));
    }
}
