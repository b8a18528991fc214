// Stand-in for Minecraft's client: the local player, its level and connection, options and renderers.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkRegistry;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ClientPacketListener connection;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    // Joins the integrated server in this process; both sides' versions must accept each other.
    public void joinServer(MinecraftServer server, String name) {
        if (!NetworkRegistry.acceptsPeer()) {
            throw new IllegalStateException("Connection refused: mismatched mod channel list or mod version");
        }
        ServerPlayer serverPlayer = server.newPlayer(name);
        f_91073_ = new ClientLevel(server.level());
        f_91074_ = new LocalPlayer(f_91073_, serverPlayer.m_20148_(), name);
        f_91074_.m_6034_(serverPlayer.m_20182_().f_82479_, serverPlayer.m_20182_().f_82480_, serverPlayer.m_20182_().f_82481_);
        f_91073_.m_6907_().add(f_91074_);
        connection = new ClientPacketListener(serverPlayer);
        server.m_6846_().join(serverPlayer);
    }

    // Leaving the world drops the player, its level and the connection; the title screen then ticks.
    public void leaveServer() {
        f_91074_ = null;
        f_91073_ = null;
        connection = null;
        tick();
    }

    /**
     * Only posts Forge's client tick event, START then END, while the real client tick also runs
     * the level, input and screens.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
