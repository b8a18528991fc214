package org.solrovex.gd656peek.client;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

// playeranimator 是可选依赖：与 TACZ 一样通过反射访问，核心 mod 编译与加载都不需要它。
public final class PlayerAnimatorBridge {
    /**
     * Looked up once, on the first call that finds the mod loaded, and reused after that.
     */
    private static Method getPlayerAnimLayerMethod;

    private PlayerAnimatorBridge() {
    }

    /**
     * True when the player-animation mod plays an animation on this player, which then owns the
     * model pose; false when that mod is absent or any lookup fails.
     */
    public static boolean shouldSuppressLegacyTransform(Player player) {
        // The mod is checked first, so Class.forName is never tried when it is absent.
        if (!(player instanceof AbstractClientPlayer clientPlayer) || !ModList.get().isLoaded("playeranimator")) {
            return false;
        }
        try {
            if (getPlayerAnimLayerMethod == null) {
                getPlayerAnimLayerMethod = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess")
                        .getMethod("getPlayerAnimLayer", AbstractClientPlayer.class);
            }
            Object layer = getPlayerAnimLayerMethod.invoke(null, clientPlayer);
            // Only a Boolean TRUE counts as active. A null layer or any other result leaves the
            // legacy transform on.
            return layer != null && Boolean.TRUE.equals(layer.getClass().getMethod("isActive").invoke(layer));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
