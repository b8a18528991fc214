// Stand-in for Minecraft's integrated server: a world folder, one level, the player list and the tick.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;

/**
 * Holds one level, a player list and a world folder, and turns start and tick into posted Forge
 * events; unlike Minecraft's server, it loads, saves and simulates nothing, so START and END are
 * posted back to back.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final Level level = new Level();
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Level level() {
        return level;
    }

    public void start() {
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
    }

    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    // A new player at the spawn point, with the offline-mode UUID of its name; not logged in yet.
    public ServerPlayer newPlayer(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, level, uuid, name);
        player.m_6034_(0.5, 64.0, 0.5);
        return player;
    }

    // Another player's client, which is not in this process, joins; the local client sees it.
    public ServerPlayer joinPlayer(String name) {
        ServerPlayer player = newPlayer(name);
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        if (clientLevel != null) {
            RemotePlayer remote = new RemotePlayer(clientLevel, player.m_20148_(), name);
            remote.m_6034_(player.m_20182_().f_82479_, player.m_20182_().f_82480_, player.m_20182_().f_82481_);
            clientLevel.m_6907_().add(remote);
        }
        playerList.join(player);
        return player;
    }

    public void leavePlayer(ServerPlayer player) {
        playerList.leave(player);
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        if (clientLevel != null) {
            clientLevel.m_6907_().removeIf(other -> other.m_20148_().equals(player.m_20148_()));
        }
    }
}
