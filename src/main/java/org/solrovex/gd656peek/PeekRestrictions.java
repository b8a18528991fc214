/*
 * Both sides decide whether peeking is blocked with the same rule: the client passes the switches
 * the server sent it, and the server passes its own ServerConfig values.
 */
package org.solrovex.gd656peek;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

// 侧头限制规则：客户端（服务器下发的开关）与服务器端（ServerConfig）共用同一套判断。
public final class PeekRestrictions {
    private PeekRestrictions() {
    }

    /**
     * Each switch blocks only while it is on, so with both switches off the result is false
     * whatever the player's state.
     */
    public static boolean isPeekBlocked(Player player, boolean disableInSpectatorMode, boolean disableInSwimPose) {
        return (disableInSpectatorMode && player.m_5833_()) || isSwimPosePeekBlocked(player, disableInSwimPose);
    }

    // The SWIMMING pose covers both swimming and crawling (趴下/游泳).
    public static boolean isSwimPosePeekBlocked(Player player, boolean disableInSwimPose) {
        return disableInSwimPose && player.m_20089_() == Pose.SWIMMING;
    }

    public static boolean isServerPeekBlocked(ServerPlayer player) {
        return isPeekBlocked(player, ServerConfig.disablePeekInSpectatorMode, ServerConfig.disablePeekInSwimPose);
    }
}
