/*
 * Checks the server side of peeking against one game that start opens once for the whole class.
 * Each test rewrites the server config through serverConfig, joins players under names of its own,
 * feeds their peek input straight to PeekServerRuntime and advances only the server. It then reads
 * back the per-player angle and offset and, in two of the tests, what the client received.
 */
package org.solrovex.gd656peek;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrovex.gd656peek.client.PeekHandler;
import org.solrovex.gd656peek.server.PeekServerRuntime;

// Other players' peeks, as the server gets them from clients that are not in this process.
class ServerRuntimeTest {
    /**
     * Static so that the static start method can use it; JUnit fills it before start runs.
     */
    @TempDir
    static Path gameDir;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Main.startGame(gameDir);
    }

    // Writes the server's config file, re-reads it and pushes it to the clients.
    static void serverConfig(MinecraftServer server, String toml) throws Exception {
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("gd656peek-server.toml"), toml);
        ServerConfig.reloadFromDisk(server);
        PeekServerRuntime.handleServerConfigReload(server);
    }

    /**
     * Ticks the server alone and posts no client tick events, unlike Main.tick, which runs the
     * client first.
     */
    static void serverTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    @Test
    void clampsInputAndBroadcastsTheStateToTheClient() throws Exception {
        // With an empty file, the test expects an angle of 45 to be held at 30 and a direction of
        // 5 to give an offset of -0.3.
        serverConfig(server, "");
        ServerPlayer alex = server.joinPlayer("Alex");
        PeekServerRuntime.handleClientInput(alex, 45f, 5, false);
        serverTicks(10);
        assertEquals(30f, PeekServerRuntime.getCurrentAngle(alex));
        assertEquals(-0.3f, PeekServerRuntime.getCurrentOffset(alex));
        // Finds Alex among the players the client's level holds; orElseThrow fails the test if
        // Alex never reached the client.
        AbstractClientPlayer alexOnClient = Minecraft.m_91087_().f_91073_.m_6907_().stream()
                .filter(player -> player.getName().equals("Alex")).findFirst().orElseThrow();
        assertEquals(30f, PeekHandler.getRenderAngleForPlayer(alexOnClient, 1f));
        assertEquals(-0.3f, PeekHandler.getRenderOffsetForPlayer(alexOnClient, 1f));

        // The mirror case: -45 is held at -30, and the offset flips to 0.3, again against the sign
        // of the angle.
        PeekServerRuntime.handleClientInput(alex, -45f, -7, false);
        serverTicks(20);
        assertEquals(-30f, PeekServerRuntime.getCurrentAngle(alex));
        assertEquals(0.3f, PeekServerRuntime.getCurrentOffset(alex));
    }

    @Test
    void dropsIdleEntriesAfter80TicksAndOnLogout() throws Exception {
        // A 100-tick cooldown that only a dropped entry forgets.
        serverConfig(server, "peekIntervalSeconds = 5.0\npeekDurationSeconds = 0.0\n");
        ServerPlayer bob = server.joinPlayer("Bob");
        PeekServerRuntime.handleClientInput(bob, -15f, -1, false);
        serverTicks(1);
        PeekServerRuntime.handleClientInput(bob, 0f, 0, false);
        // The first peek began 81 ticks before the next input (1 + 80), still inside the 100-tick
        // cooldown, so reaching 15 below shows the idle entry was dropped.
        serverTicks(80);
        PeekServerRuntime.handleClientInput(bob, 15f, 1, false);
        serverTicks(1);
        assertEquals(15f, PeekServerRuntime.getCurrentAngle(bob));

        server.leavePlayer(bob);
        assertEquals(0f, PeekServerRuntime.getCurrentAngle(bob));
    }

    @Test
    void configReloadReleasesManualPeeksKeepsAutomaticOnesAndTellsTheClient() throws Exception {
        serverConfig(server, "peekDurationSeconds = 0.0\n");
        ServerPlayer carl = server.joinPlayer("Carl");
        ServerPlayer dana = server.joinPlayer("Dana");
        PeekServerRuntime.handleClientInput(carl, -15f, -1, false);
        // The last argument marks Dana's peek as automatic and Carl's as manual.
        PeekServerRuntime.handleClientInput(dana, 15f, 1, true);
        serverTicks(1);
        // With keyPeekEnabled off, Carl's manual peek is expected to be released, while Dana's
        // automatic one stays and takes the new 0.5 offset, negated for her positive angle.
        serverConfig(server, "peekDurationSeconds = 0.0\nkeyPeekEnabled = false\nplayerLateralOffset = 0.5\n");
        serverTicks(1);
        assertEquals(0f, PeekServerRuntime.getCurrentAngle(carl));
        assertEquals(15f, PeekServerRuntime.getCurrentAngle(dana));
        assertEquals(-0.5f, PeekServerRuntime.getCurrentOffset(dana));
        assertEquals(0.5f, PeekHandler.getServerPlayerLateralOffset());
    }
}
