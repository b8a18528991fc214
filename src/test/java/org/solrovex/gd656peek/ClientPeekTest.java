/*
 * Drives the local player's peek through the real key mappings, config files and server ticks,
 * then compares the client's render angle and offset with the server's state. One game and one
 * server are started per class and shared by every test. Before each test both configs are reset
 * to empty files and the keys are released, so a switch or key changed in one test does not carry
 * over. The left key gives negative angles and the right key positive ones, and with the defaults
 * a lean reaches 15 degrees.
 */
package org.solrovex.gd656peek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrovex.gd656peek.client.PeekHandler;
import org.solrovex.gd656peek.client.keybinding.KeyBindings;
import org.solrovex.gd656peek.server.PeekServerRuntime;

// The local player's manual peek, the rules that block it, and the camera roll it gives.
class ClientPeekTest {
    @TempDir
    static Path gameDir;
    /**
     * Shared by all tests; serverPlayer is the local player's server-side counterpart, taken once
     * at start.
     */
    static MinecraftServer server;
    static Minecraft mc;
    static ServerPlayer serverPlayer;

    @BeforeAll
    static void start() throws Exception {
        server = Main.startGame(gameDir);
        mc = Minecraft.m_91087_();
        serverPlayer = mc.m_91403_().serverPlayer();
    }

    @BeforeEach
    void releaseKeys() throws Exception {
        // Empty strings leave every setting at its default, and the assertions below are written
        // against those defaults.
        configure("", "");
    }

    // Writes both config files, lets the watcher reload them, pushes the server's to the client and
    // lets the player settle.
    static void configure(String clientToml, String serverToml) throws Exception {
        // The keys are released before the reload, so the 60 settle ticks at the end bring any
        // lean back to zero under the new config.
        KeyBindings.PEEK_LEFT.m_7249_(false);
        KeyBindings.PEEK_RIGHT.m_7249_(false);
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("gd656peek-client.toml"), clientToml);
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("gd656peek-server.toml"), serverToml);
        ModLoader.reloadConfigs();
        PeekServerRuntime.handleServerConfigReload(server);
        Main.tick(server, 60);
    }

    static float clientAngle() {
        // A partial tick of 1 reads the value at the end of the tick, so the result doesn't depend
        // on where a frame falls between ticks.
        return PeekHandler.getRenderAngleForPlayer(mc.f_91074_, 1f);
    }

    /**
     * Holds the given keys for that many ticks, and they stay in that state afterwards, so a
     * caller releases them with another press.
     */
    static void press(boolean left, boolean right, int ticks) {
        KeyBindings.PEEK_LEFT.m_7249_(left);
        KeyBindings.PEEK_RIGHT.m_7249_(right);
        Main.tick(server, ticks);
    }

    @Test
    void holdingAKeyLeansBothSidesAndReleasingReturns() {
        double startX = mc.f_91074_.m_20182_().f_82479_;
        // Ten ticks reach the full default lean: -15 degrees and an offset of 0.3 blocks, which
        // also moves the player 0.3 along +X.
        press(true, false, 10);
        assertEquals(-15f, clientAngle());
        assertEquals(0.3f, PeekHandler.getRenderOffsetForPlayer(mc.f_91074_, 1f));
        assertEquals(startX + 0.3, mc.f_91074_.m_20182_().f_82479_, 1e-4);
        assertEquals(-15f, PeekServerRuntime.getCurrentAngle(serverPlayer));
        assertEquals(0.3f, PeekServerRuntime.getCurrentOffset(serverPlayer));
        press(false, false, 60);
        assertEquals(0f, clientAngle());
        // Steps of 0.0005 blocks or less are not moved, so the return stops a little short.
        assertEquals(startX, mc.f_91074_.m_20182_().f_82479_, 5e-3);
        assertEquals(0f, PeekServerRuntime.getCurrentAngle(serverPlayer));
    }

    @Test
    void toggleModeKeepsTheLeanUntilTheKeyIsPressedAgain() throws Exception {
        configure("peekInputMode = \"toggle\"\n", "");
        // In toggle mode a one-tick press followed by a release switches the lean on and it holds
        // at -15; a second press and release switches it off.
        press(true, false, 1);
        press(false, false, 10);
        assertEquals(-15f, clientAngle());
        press(true, false, 1);
        press(false, false, 60);
        assertEquals(0f, clientAngle());
    }

    @Test
    void bothKeysResetWithDualPeekResetsAndTheLatestWinsWithout() throws Exception {
        // Left alone first, then both keys: without dualPeekResets the right key, pressed last,
        // wins and the lean ends at +15.
        press(true, false, 1);
        press(true, true, 10);
        assertEquals(15f, clientAngle());
        configure("dualPeekResets = true\n", "");
        // With dualPeekResets, holding both keys returns the lean to 0 even though left was held
        // first.
        press(true, false, 10);
        press(true, true, 60);
        assertEquals(0f, clientAngle());
    }

    @Test
    void keyPeekDisabledByTheServerIgnoresTheKeys() throws Exception {
        // The server switch is pushed to the client, so neither side leans.
        configure("", "keyPeekEnabled = false\n");
        press(true, false, 10);
        assertEquals(0f, clientAngle());
        assertEquals(0f, PeekServerRuntime.getCurrentAngle(serverPlayer));
    }

    @Test
    void theCooldownHoldsBackTheOtherSideOnClientAndServer() throws Exception {
        // With a one-second (20-tick) cooldown, a switch to the right five ticks after leaning
        // left is held back and the angle stays at or below zero; 20 more ticks let the right lean
        // complete.
        configure("", "peekIntervalSeconds = 1.0\n");
        press(true, false, 5);
        press(false, true, 5);
        assertTrue(clientAngle() <= 0f);
        press(false, true, 20);
        assertEquals(15f, clientAngle());

        // The server keeps its own cooldown, restarted when it took the right side: a switch back
        // within it is a release, so the lean shrinks and never crosses to the left.
        PeekServerRuntime.handleClientInput(serverPlayer, -15f, -1, false);
        for (int i = 0; i < 10; i++) {
            server.tick();
        }
        float serverAngle = PeekServerRuntime.getCurrentAngle(serverPlayer);
        assertTrue(serverAngle >= 0f && serverAngle < 15f);
    }

    @Test
    void spectatorAndSwimmingBlockPeekingOnBothSidesEachBehindItsSwitch() throws Exception {
        // The same state is set on the client and server copies, since each side checks its own
        // player.
        List<Player> players = List.of(mc.f_91074_, serverPlayer);
        players.forEach(player -> player.setSpectator(true));
        press(true, false, 10);
        // The server also gets a left input directly, so its own check is tested and not only the
        // client's.
        PeekServerRuntime.handleClientInput(serverPlayer, -15f, -1, false);
        server.tick();
        assertEquals(0f, clientAngle());
        assertEquals(0f, PeekServerRuntime.getCurrentAngle(serverPlayer));
        // With the switch off, both sides lean again even though the player is still a spectator.
        configure("", "disablePeekInSpectatorMode = false\n");
        press(true, false, 10);
        assertEquals(-15f, clientAngle());
        assertEquals(-15f, PeekServerRuntime.getCurrentAngle(serverPlayer));
        players.forEach(player -> player.setSpectator(false));

        players.forEach(player -> player.m_20124_(Pose.SWIMMING));
        // Back to the defaults with the swim pose still set, so only the swim rule is in play.
        configure("", "");
        press(true, false, 10);
        assertEquals(0f, clientAngle());
        assertEquals(0f, PeekServerRuntime.getCurrentAngle(serverPlayer));
        configure("", "disablePeekInSwimPose = false\n");
        press(true, false, 10);
        assertEquals(-15f, clientAngle());
        assertEquals(-15f, PeekServerRuntime.getCurrentAngle(serverPlayer));
        players.forEach(player -> player.m_20124_(Pose.STANDING));
    }

    static float roll(float partialTick) {
        // Posts a camera-angles event at the given partial tick on Forge's bus and returns the
        // roll the handlers leave in it.
        ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(partialTick, 0f);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getRoll();
    }

    @Test
    void cameraRollsByTheLeanTimesThePerspectiveMultiplier() {
        press(true, false, 10);
        // In first person the roll is the lean in radians times 55: -15 degrees is about -0.2618
        // rad, giving about -14.399.
        assertEquals(Math.toRadians(-15.0) * 55.0, roll(1f), 1e-4);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // In third person the multiplier is 0.7, so -0.2618 times 0.7 gives about -0.1833.
        assertEquals(Math.toRadians(-15.0) * 0.7, roll(1f), 1e-5);
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
    }

    @Test
    void noStaleCameraRollWhileDead() {
        press(true, false, 10);
        // Two ticks after death, a mid-tick roll must be 0 rather than a value carried over from
        // the last live lean.
        mc.f_91074_.setAlive(false);
        Main.tick(server, 2);
        assertEquals(0f, roll(0.5f));
        mc.f_91074_.setAlive(true);
    }
}
