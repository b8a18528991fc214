package org.solrovex.gd656peek;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrovex.gd656peek.client.keybinding.KeyBindings;

// TACZ and the player-animation mod, loaded beside this one.
class OptionalModsTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        Thread.currentThread().setContextClassLoader(new URLClassLoader(
                new URL[] {OptionalModsTest.class.getResource("/optional-mods/")}, OptionalModsTest.class.getClassLoader()));
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/gd656peek-client.toml"),
                "autoPeekRequireAim = true\nautoPeekAllowCrouch = false\nautoPeekAllowStanding = false\n");
        server = Main.startGame(gameDir);
    }

    @Test
    void aTaczWithoutTheExpectedOperatorReadsAsNotAiming() {
        assertTrue(ModList.get().isLoaded("tacz"));
        // With no key held, each tick asks whether the player aims: the lookup fails on the first.
        KeyBindings.PEEK_LEFT.m_7249_(false);
        assertDoesNotThrow(() -> Main.tick(server, 2));
    }

    @Test
    void anActiveAnimationOwnsTheModelPose() {
        Minecraft mc = Minecraft.m_91087_();
        KeyBindings.PEEK_LEFT.m_7249_(true);
        Main.tick(server, 10);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        PlayerAnimationAccess.active = true;
        PoseStack animated = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(mc.f_91074_, 1f, animated));
        assertTrue(animated.m_85850_().m_252922_().equals(new Matrix4f(), 1e-6f));
        PlayerAnimationAccess.active = false;
        PoseStack leaning = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(mc.f_91074_, 1f, leaning));
        assertFalse(leaning.m_85850_().m_252922_().equals(new Matrix4f(), 1e-6f));
        KeyBindings.PEEK_LEFT.m_7249_(false);
    }
}
