/*
 * Runs the game with TACZ and the player-animation mod loaded and checks how each one changes
 * peeking. Aiming a gun lets a player standing at a corner lean, which the default config
 * otherwise forbids. An active animation layer leaves the model's pose stack untouched, so that
 * mod owns the pose while it plays.
 */
package org.solrovex.gd656peek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrovex.gd656peek.client.PeekHandler;
import org.solrovex.gd656peek.client.keybinding.KeyBindings;
import org.solrovex.gd656peek.server.PeekServerRuntime;

// TACZ and the player-animation mod, installed beside this one as the start installs them.
class OptionalModsTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // The extra names load the two optional mods beside this one.
        server = Main.startGame(gameDir, "tacz", "playeranimator");
    }

    @Test
    void standingAtACornerLeansOnlyWhileAiming() {
        // The helper first asserts that standing at the corner without aiming gives no lean.
        LocalPlayer player = AutoPeekTest.standAtACorner(server);
        // Aiming is held only for the ten ticks the lean takes to build; right after it is cleared
        // the lean still reads 15, and 60 ticks later it has returned to 0.
        IClientPlayerGunOperator.AIMING.set(true);
        Main.tick(server, 10);
        IClientPlayerGunOperator.AIMING.set(false);
        assertEquals(15f, PeekHandler.getRenderAngleForPlayer(player, 1f));
        assertEquals(15f, PeekServerRuntime.getCurrentAngle(Minecraft.m_91087_().m_91403_().serverPlayer()));
        Main.tick(server, 60);
        assertEquals(0f, PeekHandler.getRenderAngleForPlayer(player, 1f));
    }

    @Test
    void anActiveAnimationOwnsTheModelPose() {
        Minecraft mc = Minecraft.m_91087_();
        KeyBindings.PEEK_LEFT.m_7249_(true);
        Main.tick(server, 10);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // With the layer active the pose stack must stay at identity, even though the player leans
        // in third person.
        PlayerAnimationAccess.getPlayerAnimLayer(mc.f_91074_).setActive(true);
        PoseStack animated = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(mc.f_91074_, 1f, animated));
        assertTrue(animated.m_85850_().m_252922_().equals(new Matrix4f(), 1e-6f));
        PlayerAnimationAccess.getPlayerAnimLayer(mc.f_91074_).setActive(false);
        PoseStack leaning = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(mc.f_91074_, 1f, leaning));
        // Deactivating the same layer brings the lean transform back, so the suppression follows
        // the layer's state and not merely the mod's presence.
        assertFalse(leaning.m_85850_().m_252922_().equals(new Matrix4f(), 1e-6f));
        KeyBindings.PEEK_LEFT.m_7249_(false);
        // Restores the key and the camera and lets the player settle, because the other test in
        // this class shares the server.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        Main.tick(server, 60);
    }
}
