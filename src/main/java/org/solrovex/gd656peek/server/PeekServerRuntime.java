/*
 * Keeps each player's peek state on the server in a map keyed by UUID, filled by client requests
 * and advanced once per server tick. handleClientInput clamps the request and applies the key-peek
 * setting and the manual cooldown, but it only records what was asked for. onServerTick, in the
 * END phase, moves the current angle and offset toward that request over the configured duration.
 * It broadcasts through PeekNetworking when they change or every 10 ticks, and it drops entries
 * for missing or dead players or after 80 idle ticks. The getters return 0 when a player has no
 * entry. A config reload clears manual requests when key peek is off and then re-sends the config
 * to everyone.
 */
package org.solrovex.gd656peek.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.solrovex.gd656peek.Gd656peek;
import org.solrovex.gd656peek.PeekRestrictions;
import org.solrovex.gd656peek.ServerConfig;
import org.solrovex.gd656peek.network.PeekNetworking;

@Mod.EventBusSubscriber(modid = Gd656peek.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PeekServerRuntime {
    /**
     * Requested angles are clamped to this many degrees on either side.
     */
    private static final float MAX_ANGLE_DEG = 30.0f;
    /**
     * 20 ticks per second, so one tick is 0.05 seconds.
     */
    private static final float TICK_DURATION_SECONDS = 1.0f / 20.0f;
    /**
     * Entries are created on the first accepted request and removed at logout, when the tick
     * cannot find a live player, or after shouldRemove says so.
     */
    private static final Map<UUID, ServerPeekState> STATES = new ConcurrentHashMap<>();

    private PeekServerRuntime() {
    }

    /**
     * Null, dead or blocked players are ignored and no entry is created for them. The direction is
     * clamped to -1..1, so 5 becomes 1. A request counts as automatic only when it has a side.
     */
    public static void handleClientInput(ServerPlayer player, float targetAngleDeg, int targetDirection, boolean automatic) {
        if (player == null || !player.m_6084_() || PeekRestrictions.isServerPeekBlocked(player)) {
            return;
        }
        int direction = Mth.m_14045_(targetDirection, -1, 1);
        boolean resolvedAutomatic = automatic && direction != 0;
        // With key peek off, only automatic requests pass, and a manual one becomes a release.
        if (!resolvedAutomatic && !ServerConfig.keyPeekEnabled) {
            direction = 0;
            targetAngleDeg = 0.0f;
        }
        if (direction == 0) {
            targetAngleDeg = 0.0f;
        }
        ServerPeekState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new ServerPeekState());
        // Manual cooldown rule. A new side is accepted only when the cooldown is 0, and that
        // restarts the cooldown. While it runs, any other side is turned into a release, and a
        // release resets the accepted side. For example, after a left peek (-1) with cooldown 5, a
        // right request becomes a release. A left request after releasing is also refused, because
        // the accepted side is now 0, until the cooldown reaches 0.
        if (!resolvedAutomatic) {
            if (direction != 0 && state.peekCooldownTicks > 0 && direction != state.acceptedManualDirection) {
                direction = 0;
                targetAngleDeg = 0.0f;
            }
            if (direction == 0) {
                state.acceptedManualDirection = 0;
            } else if (direction != state.acceptedManualDirection && state.peekCooldownTicks <= 0) {
                state.acceptedManualDirection = direction;
                startPeekCooldown(state);
            }
        }
        state.requestedDirection = direction;
        // Angle is limited to ±30 degrees; releasing, or an angle that is not a number, zeroes it.
        state.requestedAngleDeg = direction == 0 || Float.isNaN(targetAngleDeg) ? 0.0f : Mth.m_14036_(targetAngleDeg, -MAX_ANGLE_DEG, MAX_ANGLE_DEG);
        state.automaticInput = resolvedAutomatic;
        // New input resets the idle count, which keeps the entry from being removed.
        state.idleTicks = 0;
    }

    /**
     * Only entries with manual input are cleared; automatic requests keep their target.
     */
    public static void handleServerConfigReload(MinecraftServer server) {
        for (ServerPeekState state : STATES.values()) {
            if (!ServerConfig.keyPeekEnabled && !state.automaticInput) {
                state.requestedDirection = 0;
                state.requestedAngleDeg = 0.0f;
            }
        }
        PeekNetworking.broadcastServerConfig(server);
    }

    public static float getCurrentAngle(ServerPlayer player) {
        if (player == null) {
            return 0.0f;
        }
        ServerPeekState state = STATES.get(player.m_20148_());
        return state == null ? 0.0f : state.currentAngleDeg;
    }

    public static float getCurrentOffset(ServerPlayer player) {
        if (player == null) {
            return 0.0f;
        }
        ServerPeekState state = STATES.get(player.m_20148_());
        return state == null ? 0.0f : state.currentOffset;
    }

    /**
     * Active means the angle is above 0.05 degrees or the offset above 0.005, on either side, and
     * only while the better model is enabled and peeking is not blocked.
     */
    public static boolean hasActiveBetterPeek(ServerPlayer player) {
        if (player == null || !ServerConfig.betterPeekModelEnabled || PeekRestrictions.isServerPeekBlocked(player)) {
            return false;
        }
        ServerPeekState state = STATES.get(player.m_20148_());
        return state != null && (Math.abs(state.currentAngleDeg) > 0.05f || Math.abs(state.currentOffset) > 0.005f);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Each joining player gets the config snapshot once at login.
        if (event.getEntity() instanceof ServerPlayer player) {
            PeekNetworking.sendServerConfig(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() != null) {
            STATES.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at the END phase and does nothing while no entry exists.
        if (event.phase != TickEvent.Phase.END || STATES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // ConcurrentHashMap's iterator tolerates the removals made inside this loop.
        for (Map.Entry<UUID, ServerPeekState> entry : STATES.entrySet()) {
            UUID uuid = entry.getKey();
            ServerPeekState state = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null || player.m_213877_() || !player.m_6084_()) {
                STATES.remove(uuid);
                continue;
            }
            updatePlayerState(player, state);
            if (state.shouldRemove()) {
                STATES.remove(uuid);
            }
        }
    }

    /**
     * A block clears everything, including the automatic flag. With key peek off, only manual
     * requests are cleared.
     */
    private static void updatePlayerState(ServerPlayer player, ServerPeekState state) {
        if (PeekRestrictions.isServerPeekBlocked(player)) {
            state.requestedDirection = 0;
            state.requestedAngleDeg = 0.0f;
            state.automaticInput = false;
        } else if (!ServerConfig.keyPeekEnabled && !state.automaticInput) {
            state.requestedDirection = 0;
            state.requestedAngleDeg = 0.0f;
        }

        int effectiveDirection = state.requestedDirection;
        float effectiveAngle = effectiveDirection == 0 ? 0.0f : state.requestedAngleDeg;
        float targetOffset = ServerConfig.offsetForDirection(effectiveDirection);

        float previousAngle = state.currentAngleDeg;
        float previousOffset = state.currentOffset;

        // Angle and offset use the same duration. Since the angle target is 0 whenever the
        // direction is 0, a release brings both back together.
        state.currentAngleDeg = approachByDuration(state.currentAngleDeg, effectiveAngle, (float) ServerConfig.peekDurationSeconds);
        state.currentOffset = approachByDuration(state.currentOffset, targetOffset, (float) ServerConfig.peekDurationSeconds);

        // Movement above 0.0005 in either value counts as a change and triggers a broadcast below.
        if (Math.abs(state.currentAngleDeg - previousAngle) > 0.0005f || Math.abs(state.currentOffset - previousOffset) > 0.0005f) {
            state.changed = true;
        }

        if (state.peekCooldownTicks > 0) {
            state.peekCooldownTicks--;
        }

        // The count grows only when the target and current values are all near 0 and no side is
        // requested, so 80 ticks means 4 seconds at rest.
        if (Math.abs(effectiveAngle) < 0.001f && Math.abs(state.currentAngleDeg) < 0.001f && Math.abs(targetOffset) < 0.001f && Math.abs(state.currentOffset) < 0.001f && state.requestedDirection == 0) {
            state.idleTicks++;
        } else {
            state.idleTicks = 0;
        }

        state.broadcastTicks++;
        // Sends whenever something changed, and otherwise every 10 ticks (half a second) so
        // clients get a regular refresh.
        if (state.changed || state.broadcastTicks >= 10) {
            PeekNetworking.broadcastPeekState(player, state.currentAngleDeg, state.currentOffset);
            state.broadcastTicks = 0;
            state.changed = false;
        }
    }

    private static void startPeekCooldown(ServerPeekState state) {
        state.peekCooldownTicks = secondsToTicks((float) ServerConfig.peekIntervalSeconds);
    }

    /**
     * Zero or negative seconds give 0 ticks. Any positive value gives at least 1, and for example
     * 0.25 s divides to 5.
     */
    private static int secondsToTicks(float seconds) {
        if (seconds <= 0.0f) {
            return 0;
        }
        return Math.max(1, Mth.m_14167_(seconds / TICK_DURATION_SECONDS));
    }

    // Moving outward eases along a cubic curve; moving back or across sides is linear.
    private static float approachByDuration(float current, float target, float durationSeconds) {
        // Outward moves map the current fraction of the target back through the inverse curve to a
        // time t and step it by 1/durationTicks. Example with 5 ticks, current 0 and target 30: t
        // goes from 0 to 0.2, and 1-0.8³ = 0.488 gives 14.64. The next tick recovers t = 0.2,
        // moves to 0.4, and 1-0.6³ = 0.784 gives 23.52.
        if (durationSeconds <= 0.0f) {
            return target;
        }
        int durationTicks = secondsToTicks(durationSeconds);
        if (durationTicks <= 0) {
            return target;
        }
        if (isPeekingOut(current, target)) {
            float absTarget = Math.abs(target);
            float fraction = absTarget <= 0.0005f ? 1.0f : Mth.m_14036_(Math.abs(current) / absTarget, 0.0f, 1.0f);
            float t = invEaseOutCubic(fraction);
            float tNext = Math.min(t + 1.0f / durationTicks, 1.0f);
            float nextFraction = easeOutCubic(tNext);
            float next = Math.copySign(absTarget * nextFraction, target);
            return Math.abs(next - target) < 0.0005f ? target : next;
        }
        // The step is the larger magnitude divided by the ticks. Going from 30 back to 0 over 5
        // ticks moves 6 per tick, and going from -30 to 30 also moves 6 per tick but takes 10
        // ticks.
        float referenceMagnitude = Math.max(Math.abs(current), Math.abs(target));
        if (referenceMagnitude < 0.0005f) {
            return target;
        }
        float maxDelta = referenceMagnitude / durationTicks;
        return approachLinear(current, target, maxDelta);
    }

    /**
     * Outward means the target is non-zero and more than 0.0005 larger in magnitude than current,
     * and current is near zero or on the same side.
     */
    private static boolean isPeekingOut(float current, float target) {
        if (Math.abs(target) <= 0.0005f) {
            return false;
        }
        if (Math.abs(target) <= Math.abs(current) + 0.0005f) {
            return false;
        }
        if (Math.abs(current) <= 0.0005f) {
            return true;
        }
        return Math.signum(current) == Math.signum(target);
    }

    private static float easeOutCubic(float t) {
        return 1.0f - (float) Math.pow(1.0f - t, 3.0);
    }

    /**
     * y is clamped to 0..1 first, so t stays in 0..1; for example, 0.488 maps back to 0.2.
     */
    private static float invEaseOutCubic(float y) {
        return 1.0f - (float) Math.cbrt(1.0 - Mth.m_14036_(y, 0.0f, 1.0f));
    }

    private static float approachLinear(float current, float target, float maxDelta) {
        // Within one step the value snaps to the target, so it never overshoots.
        if (Math.abs(target - current) <= maxDelta) {
            return target;
        }
        return current + Math.copySign(maxDelta, target - current);
    }

    /**
     * Mutable per-player record. acceptedManualDirection is the side the running cooldown belongs
     * to, and changed marks movement not yet broadcast.
     */
    private static final class ServerPeekState {
        private int requestedDirection;
        private float requestedAngleDeg;
        private float currentAngleDeg;
        private float currentOffset;
        private int acceptedManualDirection;
        private boolean automaticInput;
        private boolean changed;
        private int broadcastTicks;
        private int idleTicks;
        private int peekCooldownTicks;

        private boolean shouldRemove() {
            return this.idleTicks >= 80;
        }
    }
}
