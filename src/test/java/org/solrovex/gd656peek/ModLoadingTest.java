/*
 * Starts the game once with a server config already in place and checks what the mod registers at
 * load. That covers the network version test, both config files, the two key mappings, and the
 * channel that carries peek input to the server and peek state to other clients. The preset offset
 * of 1.0 and duration of 0.5 s show that login delivers the server's values to the client.
 */
package org.solrovex.gd656peek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrovex.gd656peek.client.PeekHandler;
import org.solrovex.gd656peek.client.keybinding.KeyBindings;
import org.solrovex.gd656peek.network.PeekNetworking;
import org.solrovex.gd656peek.server.PeekServerRuntime;

class ModLoadingTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Written before start, so the server's first load reads these values instead of creating
        // defaults.
        Files.writeString(gameDir.resolve("config/gd656peek-server.toml"), "playerLateralOffset = 1.0\npeekDurationSeconds = 0.5\n");
        server = Main.startGame(gameDir);
    }

    @Test
    void registersItsVersionCheckConfigsAndChannel() {
        IExtensionPoint.DisplayTest displayTest = ModList.get().getModContainerById(Gd656peek.MODID).orElseThrow()
                .getCustomExtension(IExtensionPoint.DisplayTest.class).orElseThrow();
        // The supplied version joins the mod version with a network revision after "+net".
        assertEquals("1.0.0+net.6", displayTest.suppliedVersion().get());
        // A remote must match exactly: a different network revision or a different mod version is
        // refused, whatever the boolean argument.
        assertTrue(displayTest.remoteVersionTest().test("1.0.0+net.6", true));
        assertFalse(displayTest.remoteVersionTest().test("1.0.0+net.5", true));
        assertFalse(displayTest.remoteVersionTest().test("1.0.1+net.6", false));
        assertTrue(Files.isRegularFile(gameDir.resolve("config/gd656peek-client.toml")));
        assertTrue(Files.isRegularFile(gameDir.resolve("config/gd656peek-server.toml")));

        // Client to server: the local player's input; server to client: another player's state.
        ServerPlayer local = Minecraft.m_91087_().m_91403_().serverPlayer();
        ServerPlayer alex = server.joinPlayer("Alex");
        // Sent through the network channel from the client, unlike Alex's input, which is handed
        // straight to the server.
        PeekNetworking.sendPeekInput(-15f, -1, false);
        PeekServerRuntime.handleClientInput(alex, 20f, 1, false);
        // One server tick applies both inputs and sends Alex's state out to the client.
        server.tick();
        assertTrue(PeekServerRuntime.getCurrentAngle(local) < 0f);
        AbstractClientPlayer alexOnClient = Minecraft.m_91087_().f_91073_.m_6907_().stream()
                .filter(player -> player.getName().equals("Alex")).findFirst().orElseThrow();
        // The client renders Alex at exactly the angle the server holds.
        assertEquals(PeekServerRuntime.getCurrentAngle(alex), PeekHandler.getRenderAngleForPlayer(alexOnClient, 1f));
        assertTrue(PeekHandler.getRenderAngleForPlayer(alexOnClient, 1f) > 0f);
    }

    @Test
    void registersBothKeyMappings() {
        // Exactly these two in this order; any other mapping in the options list would fail the
        // equality.
        assertEquals(List.of(KeyBindings.PEEK_LEFT, KeyBindings.PEEK_RIGHT), Minecraft.m_91087_().f_91066_.keyMappings);
    }

    @Test
    void loginSendsTheServerConfigToTheClient() {
        assertEquals(1.0f, PeekHandler.getServerPlayerLateralOffset());
        // The client then leans by the server's offset over the server's 0.5 s (10 ticks).
        KeyBindings.PEEK_LEFT.m_7249_(true);
        // Nine ticks leave the angle short of -15 and the tenth reaches it, so the duration is
        // counted in whole ticks.
        Main.tick(server, 9);
        assertTrue(PeekHandler.getRenderAngleForPlayer(Minecraft.m_91087_().f_91074_, 1f) > -15f);
        Main.tick(server, 1);
        assertEquals(-15f, PeekHandler.getRenderAngleForPlayer(Minecraft.m_91087_().f_91074_, 1f));
        // The offset reaches the server's 1.0 instead of the 0.3 seen with default settings.
        assertEquals(1.0f, PeekHandler.getRenderOffsetForPlayer(Minecraft.m_91087_().f_91074_, 1f));
    }
}
