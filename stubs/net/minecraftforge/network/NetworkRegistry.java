// Stand-in for Forge's NetworkRegistry: the channels, and the version check made on joining.
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        // The name is ignored, so a second channel with the same name is accepted, while Forge
        // rejects it.
        SimpleChannel channel = new SimpleChannel(version, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.add(channel);
        return channel;
    }

    // Both ends of the integrated connection run this process's mods: each side's version must pass
    // the other side's tests.
    public static boolean acceptsPeer() {
        boolean channelsAccept = CHANNELS.stream().allMatch(SimpleChannel::acceptsPeer);
        return channelsAccept && ModList.get().containers().stream()
                .map(mod -> mod.getCustomExtension(IExtensionPoint.DisplayTest.class))
                .allMatch(test -> test.isEmpty() || test.get().remoteVersionTest().test(test.get().suppliedVersion().get(), true));
    }
}
