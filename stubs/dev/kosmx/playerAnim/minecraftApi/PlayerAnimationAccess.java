// Stand-in for the player-animation mod's API: only the members this mod calls; each player's layer
// plays an animation while the host says so.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;

public final class PlayerAnimationAccess {
    private static final Map<UUID, Layer> LAYERS = new ConcurrentHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static Layer getPlayerAnimLayer(AbstractClientPlayer player) {
        return LAYERS.computeIfAbsent(player.m_20148_(), uuid -> new Layer());
    }

    public static final class Layer {
        private volatile boolean active;

        public boolean isActive() {
            return active;
        }

        // Host: the mod starts or stops an animation on this player.
        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
