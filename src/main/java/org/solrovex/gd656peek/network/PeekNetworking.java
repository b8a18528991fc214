/*
 * Runs one Forge network channel that carries three message kinds: a client-to-server peek
 * request, a server-to-client peek state for one player, and a server-to-client snapshot of the
 * server config. register() must run on both sides before anything is sent, because each message
 * is known on the wire only by an id handed out in call order. Incoming requests go to
 * PeekServerRuntime on the main thread. Client-bound messages reach the client handler only
 * through reflection, with the Method handles cached in static fields after the first lookup. Each
 * nested packet class reads its fields in exactly the order it writes them.
 */
package org.solrovex.gd656peek.network;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.solrovex.gd656peek.Gd656peek;
import org.solrovex.gd656peek.ServerConfig;
import org.solrovex.gd656peek.server.PeekServerRuntime;

public final class PeekNetworking {
    /**
     * Both ends compare this exact string, and a peer with any other value is rejected by the
     * channel's accept predicates. Any change to a packet's byte layout needs a new value here.
     */
    private static final String PROTOCOL = "6";
    /**
     * The two predicates accept only an identical version string, one for the client and one for
     * the server.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(Gd656peek.MODID, "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Message id counter, raised once per registered message, so the ids are input 0, state 1 and
     * config 2.
     */
    private static int nextId;
    /**
     * Looked up on the first packet of each kind and reused after that; null until then.
     */
    private static Method clientUpdatePeekStateMethod;
    private static Method clientUpdateServerConfigMethod;

    private PeekNetworking() {
    }

    public static String getProtocolVersion() {
        return PROTOCOL;
    }

    /**
     * Call once on each side. The three blocks must keep the same order on client and server, or
     * the ids will point at different packet classes.
     */
    public static void register() {
        // consumerMainThread queues the handler onto the main thread, so handleInput can change
        // server state directly.
        CHANNEL.messageBuilder(PeekInputPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PeekInputPacket::encode)
                .decoder(PeekInputPacket::decode)
                .consumerMainThread(PeekNetworking::handleInput)
                .add();

        CHANNEL.messageBuilder(PeekStatePacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PeekStatePacket::encode)
                .decoder(PeekStatePacket::decode)
                .consumerMainThread(PeekNetworking::handleState)
                .add();

        CHANNEL.messageBuilder(ServerConfigPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerConfigPacket::encode)
                .decoder(ServerConfigPacket::decode)
                .consumerMainThread(PeekNetworking::handleServerConfig)
                .add();
    }

    /**
     * Client side only. The values are sent raw, and the server clamps and filters them in
     * handleClientInput.
     */
    public static void sendPeekInput(float targetAngleDeg, int targetDirection, boolean automatic) {
        CHANNEL.sendToServer(new PeekInputPacket(targetAngleDeg, targetDirection, automatic));
    }

    /**
     * Goes to every client tracking the player and also to the player's own client, so the peeking
     * player also gets the server's smoothed values.
     */
    public static void broadcastPeekState(ServerPlayer source, float currentAngleDeg, float currentOffset) {
        PeekStatePacket packet = new PeekStatePacket(source.m_20148_(), currentAngleDeg, currentOffset);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> source), packet);
    }

    /**
     * A null player is ignored. Config doubles are narrowed to float, and the argument order must
     * match the ServerConfigPacket constructor.
     */
    public static void sendServerConfig(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ServerConfigPacket(
                        (float) ServerConfig.playerLateralOffset,
                        ServerConfig.keyPeekEnabled,
                        (float) ServerConfig.peekDurationSeconds,
                        (float) ServerConfig.peekIntervalSeconds,
                        ServerConfig.betterPeekModelEnabled,
                        ServerConfig.disablePeekInSpectatorMode,
                        ServerConfig.disablePeekInSwimPose
                )
        );
    }

    /**
     * Sends the snapshot to each player in the server's player list. A null server sends nothing.
     */
    public static void broadcastServerConfig(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendServerConfig(player);
        }
    }

    /**
     * With no sending player the request is dropped, but it is still marked handled.
     */
    private static void handleInput(PeekInputPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            PeekServerRuntime.handleClientInput(sender, packet.targetAngleDeg, packet.targetDirection, packet.automatic);
        }
        context.setPacketHandled(true);
    }

    private static void handleState(PeekStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The dist check stops the reflective client call from running on a dedicated server. The
        // packet is still marked handled on either side.
        if (FMLEnvironment.dist.isClient()) {
            invokeClientPeekStateUpdate(packet.playerId, packet.currentAngleDeg, packet.currentOffset);
        }
        context.setPacketHandled(true);
    }

    private static void handleServerConfig(ServerConfigPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (FMLEnvironment.dist.isClient()) {
            invokeClientServerConfigUpdate(
                    packet.playerLateralOffset,
                    packet.keyPeekEnabled,
                    packet.peekDurationSeconds,
                    packet.peekIntervalSeconds,
                    packet.betterPeekModelEnabled,
                    packet.disablePeekInSpectatorMode,
                    packet.disablePeekInSwimPose
            );
        }
        context.setPacketHandled(true);
    }

    // Client handler is looked up reflectively so this class holds no direct client-side reference.
    private static void invokeClientPeekStateUpdate(UUID playerId, float angleDeg, float offset) {
        try {
            if (clientUpdatePeekStateMethod == null) {
                Class<?> clazz = Class.forName("org.solrovex.gd656peek.client.PeekHandler");
                clientUpdatePeekStateMethod = clazz.getMethod("updateRemotePeekState", UUID.class, float.class, float.class);
            }
            clientUpdatePeekStateMethod.invoke(null, playerId, angleDeg, offset);
        } catch (Exception ignored) {
        }
    }

    private static void invokeClientServerConfigUpdate(
            float lateralOffset,
            boolean keyPeekEnabled,
            float peekDurationSeconds,
            float peekIntervalSeconds,
            boolean betterPeekModelEnabled,
            boolean disablePeekInSpectatorMode,
            boolean disablePeekInSwimPose
    ) {
        try {
            // Same lazy lookup and cache as the state handler. The seven parameter types must
            // match this order exactly, and invoke boxes the primitives.
            if (clientUpdateServerConfigMethod == null) {
                Class<?> clazz = Class.forName("org.solrovex.gd656peek.client.PeekHandler");
                clientUpdateServerConfigMethod = clazz.getMethod(
                        "updateServerConfigSnapshot",
                        float.class,
                        boolean.class,
                        float.class,
                        float.class,
                        boolean.class,
                        boolean.class,
                        boolean.class
                );
            }
            clientUpdateServerConfigMethod.invoke(
                    null,
                    lateralOffset,
                    keyPeekEnabled,
                    peekDurationSeconds,
                    peekIntervalSeconds,
                    betterPeekModelEnabled,
                    disablePeekInSpectatorMode,
                    disablePeekInSwimPose
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Client-to-server request holding the wanted angle, a side and an automatic flag.
     */
    private static final class PeekInputPacket {
        private final float targetAngleDeg;
        private final int targetDirection;
        private final boolean automatic;

        private PeekInputPacket(float targetAngleDeg, int targetDirection, boolean automatic) {
            this.targetAngleDeg = targetAngleDeg;
            this.targetDirection = targetDirection;
            this.automatic = automatic;
        }

        private static PeekInputPacket decode(FriendlyByteBuf buffer) {
            // The direction travels as one signed byte, so -1, 0 and 1 survive unchanged. For
            // example, -1 is written as 0xFF and read back as -1.
            return new PeekInputPacket(buffer.readFloat(), buffer.readByte(), buffer.readBoolean());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.writeFloat(targetAngleDeg);
            buffer.writeByte(targetDirection);
            buffer.writeBoolean(automatic);
        }
    }

    /**
     * Per-player state sent from server to clients. The player id is written first and then the
     * two floats.
     */
    private static final class PeekStatePacket {
        private final UUID playerId;
        private final float currentAngleDeg;
        private final float currentOffset;

        private PeekStatePacket(UUID playerId, float currentAngleDeg, float currentOffset) {
            this.playerId = playerId;
            this.currentAngleDeg = currentAngleDeg;
            this.currentOffset = currentOffset;
        }

        private static PeekStatePacket decode(FriendlyByteBuf buffer) {
            return new PeekStatePacket(buffer.m_130259_(), buffer.readFloat(), buffer.readFloat());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(playerId);
            buffer.writeFloat(currentAngleDeg);
            buffer.writeFloat(currentOffset);
        }
    }

    /**
     * Config snapshot of three floats and four booleans, 16 bytes in all. decode reads the values
     * in the same order encode writes them.
     */
    private static final class ServerConfigPacket {
        private final float playerLateralOffset;
        private final boolean keyPeekEnabled;
        private final float peekDurationSeconds;
        private final float peekIntervalSeconds;
        private final boolean betterPeekModelEnabled;
        private final boolean disablePeekInSpectatorMode;
        private final boolean disablePeekInSwimPose;

        private ServerConfigPacket(
                float playerLateralOffset,
                boolean keyPeekEnabled,
                float peekDurationSeconds,
                float peekIntervalSeconds,
                boolean betterPeekModelEnabled,
                boolean disablePeekInSpectatorMode,
                boolean disablePeekInSwimPose
        ) {
            this.playerLateralOffset = playerLateralOffset;
            this.keyPeekEnabled = keyPeekEnabled;
            this.peekDurationSeconds = peekDurationSeconds;
            this.peekIntervalSeconds = peekIntervalSeconds;
            this.betterPeekModelEnabled = betterPeekModelEnabled;
            this.disablePeekInSpectatorMode = disablePeekInSpectatorMode;
            this.disablePeekInSwimPose = disablePeekInSwimPose;
        }

        private static ServerConfigPacket decode(FriendlyByteBuf buffer) {
            return new ServerConfigPacket(
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.writeFloat(playerLateralOffset);
            buffer.writeBoolean(keyPeekEnabled);
            buffer.writeFloat(peekDurationSeconds);
            buffer.writeFloat(peekIntervalSeconds);
            buffer.writeBoolean(betterPeekModelEnabled);
            buffer.writeBoolean(disablePeekInSpectatorMode);
            buffer.writeBoolean(disablePeekInSwimPose);
        }
    }
}
