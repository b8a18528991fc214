// Stand-in for Forge's PacketDistributor: which players a packet from the server reaches.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /**
     * Only two targets exist here, unlike Forge's many.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    // All players in the stand-in's one level track each other, so this is everyone online.
    public static final PacketDistributor<ServerPlayer> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>(player -> player.server.m_6846_().m_11314_());

    private final Function<T, List<ServerPlayer>> recipients;

    private PacketDistributor(Function<T, List<ServerPlayer>> recipients) {
        this.recipients = recipients;
    }

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(recipients.apply(target.get()));
    }

    public record PacketTarget(List<ServerPlayer> recipients) {
    }
}
