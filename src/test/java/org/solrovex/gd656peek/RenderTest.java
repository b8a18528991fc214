/*
 * Checks what a lean puts on screen: the transform applied to a player model before it renders,
 * and the debug lines drawn for the split hitboxes. The model transform is read by posting a
 * pre-render event on a fresh pose stack. The debug lines are counted by colour from the buffer
 * after a level-stage event. The last test calls PeekHitboxGeometry.build directly and checks the
 * numbers it produces.
 */
package org.solrovex.gd656peek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrovex.gd656peek.client.keybinding.KeyBindings;
import org.solrovex.gd656peek.server.PeekServerRuntime;

// What the screen shows of a lean: the player models and the debug hitboxes.
class RenderTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        server = Main.startGame(gameDir);
        mc = Minecraft.m_91087_();
    }

    /**
     * A fresh stack starts at identity, so the matrix left in it is the peek transform alone.
     */
    static Matrix4f modelPose(Player player) {
        PoseStack poseStack = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, 1f, poseStack));
        return poseStack.m_85850_().m_252922_();
    }

    static Map<Integer, Long> debugLinesByColor() {
        // The drawn vertices are grouped by colour, so each box's edges can be counted on their
        // own.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), 1f, new Camera()));
        return mc.m_91269_().m_110104_().takeDrawn().stream()
                .collect(Collectors.groupingBy(MultiBufferSource.BufferSource.Vertex::argb, Collectors.counting()));
    }

    @Test
    void leansTheModelsOfTheLocalPlayerInThirdPersonAndOfRemotePlayers() {
        ServerPlayer alex = server.joinPlayer("Alex");
        AbstractClientPlayer alexOnClient = mc.f_91073_.m_6907_().stream()
                .filter(player -> player.getName().equals("Alex")).findFirst().orElseThrow();
        // Alex is given a yaw of 90 in both fields, so the remote transform below is turned by
        // exactly that angle whatever the partial tick.
        alexOnClient.f_20883_ = 90f;
        alexOnClient.f_20884_ = 90f;
        // Alex leans right at 20 through direct server input while the local player holds the left
        // key.
        PeekServerRuntime.handleClientInput(alex, 20f, 1, false);
        KeyBindings.PEEK_LEFT.m_7249_(true);
        Main.tick(server, 10);

        // In first person the local model stays at identity.
        assertTrue(modelPose(mc.f_91074_).equals(new Matrix4f(), 1e-6f));
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // Rolled about the body's forward axis, shifted 0.15 blocks per 15 degrees to the lean side.
        Matrix4f local = new Matrix4f().rotateZ((float) Math.toRadians(-15)).translate(-0.15f, 0f, 0f);
        assertTrue(modelPose(mc.f_91074_).equals(local, 1e-5f));
        // Turns into the body's frame (-90), rolls by +20, shifts 0.2 blocks (0.15 per 15 degrees,
        // so 20 degrees gives 0.2), then turns back by 90.
        Matrix4f remote = new Matrix4f().rotateY((float) Math.toRadians(-90)).rotateZ((float) Math.toRadians(20))
                .translate(0.2f, 0f, 0f).rotateY((float) Math.toRadians(90));
        assertTrue(modelPose(alexOnClient).equals(remote, 1e-5f));
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        KeyBindings.PEEK_LEFT.m_7249_(false);
        server.leavePlayer(alex);
    }

    @Test
    void drawsBothHitboxesOnlyWithTheBetterModelF3BAndAnActivePeek() throws Exception {
        KeyBindings.PEEK_LEFT.m_7249_(true);
        Main.tick(server, 10);
        // No lines are drawn before the hitbox debug view is switched on, even during an active
        // peek.
        assertTrue(debugLinesByColor().isEmpty());
        mc.m_91290_().m_114468_(true);
        // 12 edges of the green legs box and 12 of the blue upper body, two vertices each.
        assertEquals(Map.of(0xff59ff59, 24L, 0xff59bfff, 24L), debugLinesByColor());

        // Turning the better model off on the server stops the drawing; restoring the defaults
        // brings back all 48 vertices.
        ServerRuntimeTest.serverConfig(server, "betterPeekModelEnabled = false\n");
        assertTrue(debugLinesByColor().isEmpty());
        ServerRuntimeTest.serverConfig(server, "");
        assertEquals(48L, debugLinesByColor().values().stream().mapToLong(Long::longValue).sum());

        KeyBindings.PEEK_LEFT.m_7249_(false);
        // Once the lean has returned, hasActiveHitboxes is false and nothing is drawn.
        Main.tick(server, 60);
        assertTrue(debugLinesByColor().isEmpty());
        mc.m_91290_().m_114468_(false);
    }

    @Test
    void splitsTheBoxIntoStandingLegsAndALeaningUpperBody() {
        Player player = mc.f_91074_;
        player.m_6034_(0.5, 64.0, 0.5);
        player.f_20883_ = 0f;
        AABB box = player.m_20191_();
        PeekHitboxGeometry.HitboxSet still = PeekHitboxGeometry.build(player, 0f, 0f);
        // The hip sits at 3/8 of the box height; for a 1.8-block box that is 0.675 above its
        // floor.
        assertEquals(box.f_82289_ + 0.675, still.lowerBody().f_82292_, 1e-9);
        PeekHitboxGeometry.OrientedBox upper = still.upperBody();
        // The upper box spans from hip to top, so its centre plus halfUp lands on the box top.
        assertEquals(box.f_82292_, upper.center().f_82480_ + upper.halfUp(), 1e-9);
        // Half widths of 0.3 come from the 0.6-block width and depth of the box.
        assertEquals(0.3, upper.halfRight(), 1e-9);
        assertEquals(0.3, upper.halfForward(), 1e-9);
        assertEquals(0.5, upper.center().f_82479_, 1e-9);

        // Leaning left: offset +0.3 along +X, angle -30. The legs stay where the player stood.
        PeekHitboxGeometry.HitboxSet leaning = PeekHitboxGeometry.build(player, -30f, 0.3f);
        // At yaw 0 the lean axis is +X, so an offset of +0.3 moves the legs box back by 0.3 to
        // where the player stood.
        assertEquals(box.f_82288_ - 0.3, leaning.lowerBody().f_82288_, 1e-6);
        PeekHitboxGeometry.OrientedBox leaningUpper = leaning.upperBody();
        // With angle -30, axisUp's X is -sin(-30 degrees) = 0.5 along the lean axis, tilting the
        // top toward +X.
        assertEquals(Math.sin(Math.toRadians(30)), leaningUpper.axisUp().f_82479_, 1e-9);
        assertTrue(leaningUpper.center().f_82479_ > leaning.lowerBody().m_82399_().f_82479_);

        // The thresholds are strict, so exactly 0.05 degrees and 0.005 blocks still count as
        // inactive.
        assertFalse(PeekHitboxGeometry.hasActiveHitboxes(0.05f, 0.005f));
        assertTrue(PeekHitboxGeometry.hasActiveHitboxes(-0.06f, 0f));
        assertTrue(PeekHitboxGeometry.hasActiveHitboxes(0f, -0.006f));
    }
}
