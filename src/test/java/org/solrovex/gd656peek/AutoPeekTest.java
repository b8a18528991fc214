package org.solrovex.gd656peek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrovex.gd656peek.client.PeekHandler;
import org.solrovex.gd656peek.server.PeekServerRuntime;

class AutoPeekTest {
    @TempDir
    static Path gameDir;

    @Test
    void crouchingAtACornerLeansAwayFromTheBlockedShoulderAndLetsGoAtAFullWall() throws Exception {
        MinecraftServer server = Main.startGame(gameDir);
        LocalPlayer player = standAtACorner(server);

        player.m_20124_(Pose.CROUCHING);
        Main.tick(server, 1);
        // The first tick after crouching still shows no lean; the lean starts on the second tick.
        assertEquals(0f, PeekHandler.getRenderAngleForPlayer(player, 1f));
        Main.tick(server, 1);
        assertTrue(PeekHandler.getRenderAngleForPlayer(player, 1f) > 0f);
        Main.tick(server, 10);
        // Twelve ticks after crouching, the lean reaches the full positive angle, which leans
        // right, away from the wall at the left shoulder.
        assertEquals(15f, PeekHandler.getRenderAngleForPlayer(player, 1f));
        assertEquals(15f, PeekServerRuntime.getCurrentAngle(Minecraft.m_91087_().m_91403_().serverPlayer()));

        // Both shoulders blocked: no side wins, and the lean is let go after five ticks.
        server.level().placeBlock(0, 64, 1);
        // These blocks fill the gap that the right shoulder looked through, so both shoulders now
        // face a wall.
        server.level().placeBlock(0, 65, 1);
        // The lean holds for four ticks and starts to return on the fifth.
        Main.tick(server, 4);
        assertEquals(15f, PeekHandler.getRenderAngleForPlayer(player, 1f));
        Main.tick(server, 1);
        assertTrue(PeekHandler.getRenderAngleForPlayer(player, 1f) < 15f);

        // Standing leans only with autoPeekAllowStanding.
        Main.tick(server, 60);
        // This rebuilds the same corner ten blocks over, with its wall at x 11.
        player.m_6034_(11.1, 64.0, 0.5);
        server.level().placeBlock(11, 64, 1);
        server.level().placeBlock(11, 65, 1);
        player.m_20124_(Pose.STANDING);
        Main.tick(server, 10);
        assertEquals(0f, PeekHandler.getRenderAngleForPlayer(player, 1f));
        // This write replaces the whole client file, so every other client option goes back to its
        // default.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("gd656peek-client.toml"), "autoPeekAllowStanding = true\n");
        ModLoader.reloadConfigs();
        Main.tick(server, 10);
        assertEquals(15f, PeekHandler.getRenderAngleForPlayer(player, 1f));
    }

    // Facing +Z at x 1.1: the left shoulder (+X) and the centre look at the wall at x 1, the right
    // shoulder at x 0.86 looks past its corner. Standing there with the default config, the player
    // does not lean.
    static LocalPlayer standAtACorner(MinecraftServer server) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        player.m_6034_(1.1, 64.0, 0.5);
        server.level().placeBlock(1, 64, 1);
        server.level().placeBlock(1, 65, 1);
        Main.tick(server, 10);
        assertEquals(0f, PeekHandler.getRenderAngleForPlayer(player, 1f));
        return player;
    }
}
