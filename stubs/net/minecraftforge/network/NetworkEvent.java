// Stand-in for Forge's NetworkEvent: the context a packet handler gets.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    private NetworkEvent() {
    }

    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        // The player whose client sent the packet; null on the client.
        public ServerPlayer getSender() {
            return sender;
        }

        // Every packet is handled at once on the one host thread, so nothing waits for this.
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
