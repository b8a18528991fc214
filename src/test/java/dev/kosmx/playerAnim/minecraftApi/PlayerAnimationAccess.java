// Test-only stand-in for the player-animation mod's API: each player's layer is active while the
// test says so.
package dev.kosmx.playerAnim.minecraftApi;

import net.minecraft.client.player.AbstractClientPlayer;

public final class PlayerAnimationAccess {
    public static boolean active;

    private PlayerAnimationAccess() {
    }

    public static Layer getPlayerAnimLayer(AbstractClientPlayer player) {
        return new Layer();
    }

    public static final class Layer {
        public boolean isActive() {
            return active;
        }
    }
}
