/*
 * Runs the client side of leaning around corners: at the end of each client tick it reads the two
 * peek keys in hold or toggle mode, or, when no key is in effect, derives an automatic lean from
 * short block ray casts ahead of the player. The chosen direction becomes a target roll angle and
 * lateral offset, which the current values ease toward; the local player is moved sideways by each
 * tick's offset change, and the target is sent to the server when it changes or every tenth tick.
 * Server settings arrive through updateServerConfigSnapshot, and other players' values through
 * updateRemotePeekState into a concurrent map that drops entries after four seconds without
 * updates. Render handlers interpolate the previous and current values by partial tick to roll the
 * camera, tilt and shift player models, and draw hitbox outlines. All state is static and shared
 * between the tick handler, the network callbacks and the render handlers.
 */
package org.solrovex.gd656peek.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.solrovex.gd656peek.Config;
import org.solrovex.gd656peek.Gd656peek;
import org.solrovex.gd656peek.PeekHitboxGeometry;
import org.solrovex.gd656peek.PeekRestrictions;
import org.solrovex.gd656peek.client.keybinding.KeyBindings;
import org.solrovex.gd656peek.network.PeekNetworking;

/**
 * Client-side peek angle animation (camera roll) and server sync.
 *
 * <p>We animate a target angle and send it to the server at a reduced rate to drive hitbox offset.
 */
@Mod.EventBusSubscriber(modid = Gd656peek.MODID, value = Dist.CLIENT)
public final class PeekHandler {
    /**
     * These fallbacks apply until the first updateServerConfigSnapshot call replaces the matching
     * server fields.
     */
    private static final float DEFAULT_SERVER_OFFSET = 0.6f;
    private static final float DEFAULT_SERVER_PEEK_DURATION_SECONDS = 0.3f;
    private static final float DEFAULT_SERVER_PEEK_INTERVAL_SECONDS = 0.0f;
    /**
     * One tick at 20 ticks per second; secondsToTicks divides by it, so 0.3 seconds comes to about
     * 6 ticks.
     */
    private static final float TICK_DURATION_SECONDS = 0.05f;

    // Auto-peek hysteresis keeps state handoff stable around corners to avoid left/right flip flop.
    private static final int AUTO_PEEK_CONFIRM_TICKS = 2;
    /**
     * A lean needs 2 consecutive ticks with the same candidate to engage, and 5 consecutive ticks
     * with no candidate before it is released.
     */
    private static final int AUTO_PEEK_RELEASE_TICKS = 5;
    /**
     * Length in blocks of every forward ray used by auto-peek.
     */
    private static final double AUTO_PEEK_FORWARD_CHECK = 0.72;
    /**
     * Sideways distance of the left and right ray stacks from the sample eye position.
     */
    private static final double AUTO_PEEK_SHOULDER_OFFSET = 0.24;
    /**
     * Minimum dot product between the hit face normal and the reversed forward vector; 0.72
     * accepts walls within roughly 44 degrees of head-on.
     */
    private static final double AUTO_PEEK_MIN_FACE_ALIGNMENT = 0.72;

    /**
     * Index pairs into the eight corners from getCorners: the first four pairs ring the face
     * behind the centre, the next four ring the front face, and the last four join matching
     * corners, giving the 12 box edges.
     */
    private static final int[][] OBB_EDGE_INDICES = {
        {0, 1}, {1, 2}, {2, 3}, {3, 0},
        {4, 5}, {5, 6}, {6, 7}, {7, 4},
        {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * Current animated offset; a positive value corresponds to a left lean, following the sign
     * convention of desiredOffsetForDirection.
     */
    private static float currentLateralOffset = 0f;
    private static float targetLateralOffset = 0f;
    /**
     * Target values come from applyEffectiveTargetState, current values come from updateAnimation,
     * and the prev values are snapshots from the start of each tick for partial-tick
     * interpolation.
     */
    private static float targetAngleDeg = 0f;
    private static float currentAngleDeg = 0f;
    private static float prevAngleDeg = 0f;
    private static float prevLateralOffset = 0f;

    /**
     * The requested fields hold what input resolution chose, while the target fields hold the
     * derived state that is animated and sent to the server.
     */
    private static boolean targetAutomatic = false;
    private static int targetDirection = 0;
    private static boolean requestedAutomatic = false;
    private static int requestedDirection = 0;
    /**
     * Counts down once per tick; while it is positive, a manual direction other than
     * acceptedManualDirection is suppressed.
     */
    private static int localPeekCooldownTicks = 0;
    private static int acceptedManualDirection = 0;

    /**
     * This tick's and the previous tick's key states; together they give a just-pressed edge for
     * each key.
     */
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean wasLeftPressed = false;
    private static boolean wasRightPressed = false;
    /**
     * In hold mode, lastDirection remembers the most recently pressed key; in toggle mode,
     * toggledDirection is the latched lean.
     */
    private static int lastDirection = 0;
    private static int toggledDirection = 0;

    /**
     * Auto-peek hysteresis: the confirmed direction, the candidate seen on recent ticks with how
     * many ticks in a row it appeared, and the run of ticks with no candidate.
     */
    private static int autoPeekDirection = 0;
    private static int autoPeekCandidateDirection = 0;
    private static int autoPeekCandidateTicks = 0;
    private static int autoPeekReleaseTicks = 0;

    /**
     * NaN and Integer.MIN_VALUE mark that nothing has been sent yet, so shouldSendState forces the
     * first send.
     */
    private static float lastSentAngleDeg = Float.NaN;
    private static int lastSentDirection = Integer.MIN_VALUE;
    private static boolean lastSentAutomatic = false;
    /**
     * Incremented on every tick, even without a player, and used for the periodic resend and for
     * pruning.
     */
    private static int clientTicks = 0;

    /**
     * Server-controlled settings; negative values are raised to zero when a snapshot arrives.
     */
    private static float serverPlayerLateralOffset = DEFAULT_SERVER_OFFSET;
    private static boolean serverKeyPeekEnabled = true;
    private static float serverPeekDurationSeconds = DEFAULT_SERVER_PEEK_DURATION_SECONDS;
    private static float serverPeekIntervalSeconds = DEFAULT_SERVER_PEEK_INTERVAL_SECONDS;
    private static boolean serverBetterPeekModelEnabled = false;
    private static boolean serverDisablePeekInSpectatorMode = true;
    private static boolean serverDisablePeekInSwimPose = true;

    // TACZ is optional. We use reflection so the core mod does not require TACZ to compile or load.

    private static Method taczFromLocalPlayerMethod;
    private static Method taczIsAimMethod;
    /**
     * Set once a lookup has been attempted; the method fields show whether that lookup succeeded.
     */
    private static boolean taczAimReflectionReady = false;

    // Remote smoothing state for rendering and optional hitbox debug.
    private static final Map<UUID, RemotePeekState> REMOTE_STATES = new ConcurrentHashMap<>();

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private PeekHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent evt) {
        // Work runs only once per tick, in the END phase.
        if (evt.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();

        LocalPlayer player = mc.f_91074_;
        // Counted before the player check so the send and prune schedule keeps advancing with no
        // player present.
        clientTicks++;
        // With no living player, the target is zeroed before sending, so the server receives a
        // neutral state before reset clears everything. lastSent* are not reset, which lets a zero
        // state still be sent once it differs from the last one.
        if (player == null || !player.m_6084_()) {
            targetAngleDeg = 0f;
            targetLateralOffset = 0f;
            targetDirection = 0;
            targetAutomatic = false;
            requestedDirection = 0;
            requestedAutomatic = false;
            sendPeekStateIfNeeded();
            reset();
            return;
        }

        // Snapshot before animating so the render handlers can interpolate from this tick's start
        // value to its new value.
        prevAngleDeg = currentAngleDeg;
        prevLateralOffset = currentLateralOffset;
        // Decrementing before input resolution means a cooldown of N ticks set on one tick blocks
        // other directions on the next N-1 ticks.
        tickLocalPeekCooldown();

        updateDesiredPeekState(player);
        // The pre-animation offset is captured so the player is moved only by this tick's change
        // in offset.
        float previousLateralOffset = currentLateralOffset;
        updateAnimation();
        applyLocalLateralOffset(player, previousLateralOffset);

        // Reduce network spam to roughly 2 updates/second.
        sendPeekStateIfNeeded();
        pruneRemoteStates();
    }

    /**
     * Reads the keys, applies the server block rules and the cooldown, and picks either the manual
     * or the automatic direction, in that order of priority.
     */
    private static void updateDesiredPeekState(LocalPlayer player) {
        wasLeftPressed = leftPressed;
        wasRightPressed = rightPressed;
        leftPressed = KeyBindings.PEEK_LEFT.m_90857_();
        rightPressed = KeyBindings.PEEK_RIGHT.m_90857_();
        boolean leftJustPressed = leftPressed && !wasLeftPressed;
        boolean rightJustPressed = rightPressed && !wasRightPressed;

        // While blocked, latched toggles and auto-peek history are wiped, so no lean resumes by
        // itself when the block ends.
        if (isPeekBlockedByServerRules(player)) {
            toggledDirection = 0;
            lastDirection = 0;
            clearAutoPeekState();
            applyRequestedState(0, false);
            return;
        }
        // With key peeking disabled, resolveManualDirection returns 0, leaving only auto-peek.
        if (!serverKeyPeekEnabled) {
            toggledDirection = 0;
            lastDirection = 0;
        }
        int manualDirection = resolveManualDirection(leftJustPressed, rightJustPressed);
        // Worked case with a 6-tick cooldown: left is accepted on one tick; pressing right two
        // ticks later gives 0 here, which then clears acceptedManualDirection, so right stays
        // suppressed until the cooldown runs out and is then accepted, which restarts the
        // cooldown.
        if (manualDirection != 0 && localPeekCooldownTicks > 0 && manualDirection != acceptedManualDirection) {
            manualDirection = 0;
        }
        if (manualDirection == 0) {
            acceptedManualDirection = 0;
        } else if (manualDirection != acceptedManualDirection && localPeekCooldownTicks <= 0) {
            acceptedManualDirection = manualDirection;
            startLocalPeekCooldown();
        }
        // Auto-peek is evaluated only when no manual direction is in effect; passing false clears
        // its hysteresis state.
        int automaticDirection = resolveAutoPeekDirection(player, manualDirection == 0);
        int desiredDirection = manualDirection != 0 ? manualDirection : automaticDirection;
        boolean automatic = manualDirection == 0 && automaticDirection != 0;
        applyRequestedState(desiredDirection, automatic);
    }

    /**
     * Returns -1 for left, 1 for right, or 0. Toggle mode returns the latched direction, and hold
     * mode follows the keys being held.
     */
    private static int resolveManualDirection(boolean leftJustPressed, boolean rightJustPressed) {
        if (!serverKeyPeekEnabled) {
            return 0;
        }
        // Edges are detected per tick and not buffered, so a press during the toggle cooldown is
        // lost.
        if (Config.isToggleMode() && localPeekCooldownTicks > 0) {
            // Ignore additional key presses during toggle cooldown to avoid direction flip.
            return toggledDirection;
        }
        if (Config.isToggleMode()) {
            // Toggle mode keeps manual lean until a key is pressed again (or both keys with dual reset enabled).
            if (Config.dualPeekResets && leftPressed && rightPressed) {
                toggledDirection = 0;
                return 0;
            }
            // Pressing the latched side again unlatches it, and pressing the other side switches
            // to it; if both keys are first pressed on the same tick without dual reset, left is
            // handled and right is ignored.
            if (leftJustPressed) {
                toggledDirection = toggledDirection == -1 ? 0 : -1;
            } else if (rightJustPressed) {
                toggledDirection = toggledDirection == 1 ? 0 : 1;
            }
            return toggledDirection;
        }

        // Hold mode: latest pressed direction wins when both keys are held.
        if (rightJustPressed && !leftJustPressed) {
            lastDirection = 1;
        } else if (leftJustPressed && !rightJustPressed) {
            lastDirection = -1;
        }

        // With both keys held and no dual reset, the key pressed most recently wins; if neither is
        // known, the result is neutral.
        if (leftPressed && rightPressed) {
            if (Config.dualPeekResets) {
                return 0;
            }
            if (lastDirection < 0) {
                return -1;
            }
            if (lastDirection > 0) {
                return 1;
            }
            return 0;
        }

        if (leftPressed) {
            return -1;
        }
        if (rightPressed) {
            return 1;
        }

        // Clearing the memory here makes a later both-held state start as neutral.
        lastDirection = 0;
        return 0;
    }

    /**
     * Returns the confirmed automatic direction, where 1 leans right because the left shoulder is
     * blocked, and -1 leans left. The direction is derived from three ray stacks, a check on the
     * wall face, and the hysteresis in confirmAutoPeekCandidate.
     */
    private static int resolveAutoPeekDirection(LocalPlayer player, boolean allowAutoPeek) {
        // Any of these player conditions, the swim-pose server rule, or a manual lean clears the
        // hysteresis, so auto-peek later starts from scratch.
        if (!allowAutoPeek || player.m_20159_() || isSwimPoseBlocked(player) || player.m_21255_()) {
            clearAutoPeekState();
            return 0;
        }
        if (!isAutoPeekInputAllowed(player)) {
            clearAutoPeekState();
            return 0;
        }

        // Horizontal unit vectors derived from yaw only, so looking up or down does not tilt the
        // rays.
        Vec3 forward = getForwardVector(player.m_146908_());
        // Right is the negation of left. The leaning offsets in desiredOffsetForDirection and
        // applyLocalLateralOffset use the same axis, so the signs stay consistent.
        Vec3 left = getLeftVector(player.m_146908_());
        Vec3 right = left.m_82490_(-1.0);
        // The eye position is shifted back by the current offset, undoing the sideways move, so
        // samples come from the unleaned position and do not shift as the lean itself moves the
        // player.
        Vec3 sampleEye = getAutoPeekSampleEyePosition(player, left);
        // Each score runs from 0 to 3, counting blocked rays at three heights.
        int leftBlockedScore = getForwardBlockedScore(player, sampleEye, forward, left.m_82490_(AUTO_PEEK_SHOULDER_OFFSET));
        int rightBlockedScore = getForwardBlockedScore(player, sampleEye, forward, right.m_82490_(AUTO_PEEK_SHOULDER_OFFSET));
        int centerBlockedScore = getForwardBlockedScore(player, sampleEye, forward, Vec3.f_82478_);
        BlockHitResult centerHit = clipBlock(player, sampleEye.m_82520_(0.0, -0.55, 0.0), forward, AUTO_PEEK_FORWARD_CHECK);
        // Open straight ahead: an existing lean is kept only while the shoulder it leans away from
        // still touches something; otherwise it is cleared at once, skipping the release delay.
        if (centerBlockedScore < 1) {
            if (autoPeekDirection == 1 && leftBlockedScore >= 1) {
                return confirmAutoPeekCandidate(1);
            }
            if (autoPeekDirection == -1 && rightBlockedScore >= 1) {
                return confirmAutoPeekCandidate(-1);
            }
            clearAutoPeekState();
            return 0;
        }

        // The centre ray at mid height must hit a block face that roughly faces the player; a miss
        // there, or a glancing face, clears the state.
        if (centerHit != null && !(getFaceAlignment(forward, centerHit.m_82434_()) < AUTO_PEEK_MIN_FACE_ALIGNMENT)) {
            int delta = leftBlockedScore - rightBlockedScore;
            int candidate;
            if (autoPeekDirection == 0) {
                // Engaging needs clear asymmetry: left 3, right 1, centre 2 gives delta 2 and
                // candidate 1, while left 2, right 2 gives 0.
                if (leftBlockedScore >= 2 && rightBlockedScore <= 1 && centerBlockedScore >= 2 && delta >= 1) {
                    candidate = 1;
                } else if (rightBlockedScore >= 2 && leftBlockedScore <= 1 && centerBlockedScore >= 2 && delta <= -1) {
                    candidate = -1;
                } else {
                    candidate = 0;
                }
            } else {
                // Once leaning, a one-point difference is enough to pick a side.
                if (delta >= 1) {
                    candidate = 1;
                } else if (delta <= -1) {
                    candidate = -1;
                } else {
                    candidate = 0;
                }

                // Stickiness: ties keep the current side unless the opposite shoulder is fully
                // blocked. For example, leaning right with left 2 and right 2 gives delta 0 and
                // right below 3, so the candidate stays 1.
                if (autoPeekDirection == 1 && delta >= 0 && rightBlockedScore < 3) {
                    candidate = 1;
                } else if (autoPeekDirection == -1 && delta <= 0 && leftBlockedScore < 3) {
                    candidate = -1;
                }
            }
            return confirmAutoPeekCandidate(candidate);
        }
        clearAutoPeekState();
        return 0;
    }

    /**
     * The standing and crouch flags test opposite results of the same player check, so with both
     * enabled any input is allowed; the aim flag adds a case only when TACZ reports aiming.
     */
    private static boolean isAutoPeekInputAllowed(LocalPlayer player) {
        boolean crouchingAllowed = Config.autoPeekAllowCrouch && player.m_6047_();
        boolean aimingAllowed = Config.autoPeekRequireAim && isTaczAiming(player);
        boolean standingAllowed = Config.autoPeekAllowStanding && !player.m_6047_();
        return standingAllowed || crouchingAllowed || aimingAllowed;
    }

    /**
     * The mod-list check comes first, so no class lookup happens when TACZ is not loaded.
     */
    private static boolean isTaczAiming(LocalPlayer player) {
        if (player == null || !ModList.get().isLoaded("tacz")) {
            return false;
        }
        if ((!taczAimReflectionReady && !initTaczAimReflection()) || taczIsAimMethod == null) {
            return false;
        }

        try {
            // fromLocalPlayer is static, so it is invoked with a null receiver; comparing with
            // Boolean.TRUE turns a null or non-true result into false.
            Object operator = taczFromLocalPlayerMethod.invoke(null, player);
            return operator != null && Boolean.TRUE.equals(taczIsAimMethod.invoke(operator));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static boolean initTaczAimReflection() {
        // The ready flag is set before the lookup, so a failed lookup is never retried; the methods
        // then stay null, which isTaczAiming reads as not aiming.
        taczAimReflectionReady = true;
        try {
            // Both a missing class and a missing method are ReflectiveOperationExceptions, so both
            // land in the catch below.
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
            taczFromLocalPlayerMethod = operatorClass.getMethod("fromLocalPlayer", LocalPlayer.class);
            taczIsAimMethod = operatorClass.getMethod("isAim");
            return true;
        } catch (ReflectiveOperationException ignored) {
            taczFromLocalPlayerMethod = null;
            taczIsAimMethod = null;
            return false;
        }
    }

    private static Vec3 getAutoPeekSampleEyePosition(LocalPlayer player, Vec3 left) {
        return player.m_146892_().m_82546_(left.m_82490_(currentLateralOffset));
    }

    /**
     * Casts forward rays 0.15, 0.55 and 0.95 blocks below the shifted eye, each 0.72 blocks long,
     * and counts how many hit something.
     */
    private static int getForwardBlockedScore(LocalPlayer player, Vec3 baseEye, Vec3 forward, Vec3 lateralOffset) {
        int blocked = 0;
        if (isBlocked(player, baseEye.m_82549_(lateralOffset).m_82520_(0.0, -0.15, 0.0), forward, AUTO_PEEK_FORWARD_CHECK)) {
            blocked++;
        }
        if (isBlocked(player, baseEye.m_82549_(lateralOffset).m_82520_(0.0, -0.55, 0.0), forward, AUTO_PEEK_FORWARD_CHECK)) {
            blocked++;
        }
        if (isBlocked(player, baseEye.m_82549_(lateralOffset).m_82520_(0.0, -0.95, 0.0), forward, AUTO_PEEK_FORWARD_CHECK)) {
            blocked++;
        }
        return blocked;
    }

    private static boolean isBlocked(LocalPlayer player, Vec3 start, Vec3 direction, double distance) {
        // Any result other than MISS counts as blocked.
        return clip(player, start, direction, distance).m_6662_() != HitResult.Type.MISS;
    }

    private static boolean isClear(LocalPlayer player, Vec3 start, Vec3 direction, double distance) {
        return clip(player, start, direction, distance).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * The ray runs from start to start plus direction times distance, against block collision
     * shapes, with fluids ignored.
     */
    private static HitResult clip(LocalPlayer player, Vec3 start, Vec3 direction, double distance) {
        return player.m_9236_().m_45547_(
            new ClipContext(start, start.m_82549_(direction.m_82490_(distance)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
        );
    }

    /**
     * Misses and non-block results both come back as null, so callers only need a null check.
     */
    private static BlockHitResult clipBlock(LocalPlayer player, Vec3 start, Vec3 direction, double distance) {
        HitResult result = clip(player, start, direction, distance);
        if (result instanceof BlockHitResult blockHit && blockHit.m_6662_() != HitResult.Type.MISS) {
            return blockHit;
        }
        return null;
    }

    /**
     * Gives 1 when looking straight at the face: looking north with forward (0,0,-1) at a south
     * face with normal (0,0,1) yields 1, while a side face yields 0.
     */
    private static double getFaceAlignment(Vec3 forward, Direction hitFace) {
        Vec3 faceNormal = Vec3.m_82528_(hitFace.m_122436_());
        return faceNormal.m_82526_(forward.m_82490_(-1.0));
    }

    /**
     * Worked trace: from 0, candidate 1 on the first tick returns 0 and on the second returns 1. A
     * zero candidate returns the old direction until the fifth zero in a row, and any non-zero
     * candidate resets that count.
     */
    private static int confirmAutoPeekCandidate(int candidate) {
        if (candidate == 0) {
            autoPeekCandidateDirection = 0;
            autoPeekCandidateTicks = 0;
            if (autoPeekDirection != 0) {
                autoPeekReleaseTicks++;
                if (autoPeekReleaseTicks >= AUTO_PEEK_RELEASE_TICKS) {
                    autoPeekDirection = 0;
                }
            }
            return autoPeekDirection;
        }

        autoPeekReleaseTicks = 0;

        if (candidate != autoPeekCandidateDirection) {
            autoPeekCandidateDirection = candidate;
            autoPeekCandidateTicks = 1;
            // A switch from -1 to candidate 1 returns 0 on its first tick while keeping
            // autoPeekDirection at -1, so the lean passes through neutral for at least one tick.
            return autoPeekDirection == candidate ? autoPeekDirection : 0;
        }

        autoPeekCandidateTicks++;
        if (autoPeekCandidateTicks >= AUTO_PEEK_CONFIRM_TICKS) {
            autoPeekDirection = candidate;
        }
        return autoPeekDirection;
    }

    private static void clearAutoPeekState() {
        autoPeekDirection = 0;
        autoPeekCandidateDirection = 0;
        autoPeekCandidateTicks = 0;
        autoPeekReleaseTicks = 0;
    }

    private static void applyRequestedState(int desiredDirection, boolean automatic) {
        requestedDirection = desiredDirection;
        requestedAutomatic = automatic;
        applyEffectiveTargetState();
    }

    /**
     * Also called from updateServerConfigSnapshot, so a new server offset reaches the target at
     * once. The angle is ±Config.leanAngle, and the automatic flag is only true for a non-zero
     * direction.
     */
    private static void applyEffectiveTargetState() {
        int effectiveDirection = requestedDirection;
        float desiredAngle = effectiveDirection == 0
            ? 0f
            : (effectiveDirection < 0 ? -(float) Config.leanAngle : (float) Config.leanAngle);
        float desiredOffset = desiredOffsetForDirection(effectiveDirection);

        targetDirection = effectiveDirection;
        targetAngleDeg = desiredAngle;
        targetLateralOffset = desiredOffset;
        targetAutomatic = effectiveDirection != 0 && requestedAutomatic;
    }

    private static void startLocalPeekCooldown() {
        // An interval of zero seconds gives zero ticks, meaning no cooldown.
        localPeekCooldownTicks = secondsToTicks(serverPeekIntervalSeconds);
    }

    private static void tickLocalPeekCooldown() {
        if (localPeekCooldownTicks > 0) {
            localPeekCooldownTicks--;
        }
    }

    /**
     * Left (-1) gives a positive offset, which applyLocalLateralOffset applies along the left
     * vector; with the 0.6 default, a left lean moves the player 0.6 blocks to the left.
     */
    private static float desiredOffsetForDirection(int direction) {
        if (direction < 0) {
            return serverPlayerLateralOffset;
        }
        if (direction > 0) {
            return -serverPlayerLateralOffset;
        }
        return 0f;
    }

    /**
     * Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
     */
    private static Vec3 getForwardVector(float yaw) {
        double yawRad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
    }

    /**
     * Perpendicular to the forward vector for the same yaw: yaw 0 gives (1,0,0).
     */
    private static Vec3 getLeftVector(float yaw) {
        double yawRad = Math.toRadians(yaw);
        return new Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
    }

    /**
     * Returns input, animation and auto-peek state to neutral; lastSent values, clientTicks, the
     * server snapshot, remote states and the TACZ lookup are kept.
     */
    private static void reset() {
        targetAngleDeg = 0f;
        currentAngleDeg = 0f;
        prevAngleDeg = 0f;
        prevLateralOffset = 0f;
        currentLateralOffset = 0f;
        targetLateralOffset = 0f;
        targetDirection = 0;
        targetAutomatic = false;
        requestedDirection = 0;
        requestedAutomatic = false;
        localPeekCooldownTicks = 0;
        acceptedManualDirection = 0;
        leftPressed = false;
        rightPressed = false;
        wasLeftPressed = false;
        wasRightPressed = false;
        lastDirection = 0;
        toggledDirection = 0;
        clearAutoPeekState();
    }

    private static void sendPeekStateIfNeeded() {
        Minecraft mc = Minecraft.m_91087_();
        // When this check fails, nothing is sent and the lastSent values stay unchanged, so the
        // state goes out once the check passes.
        if (mc.m_91403_() == null) {
            return;
        }
        if (shouldSendState()) {
            PeekNetworking.sendPeekInput(targetAngleDeg, targetDirection, targetAutomatic);
            lastSentAngleDeg = targetAngleDeg;
            lastSentDirection = targetDirection;
            lastSentAutomatic = targetAutomatic;
        }
    }

    /**
     * Sends on the first call, on an angle change above 0.05, on a direction change, or on an
     * automatic-flag change; otherwise it sends on every tenth tick, twice a second at 20 ticks
     * per second.
     */
    private static boolean shouldSendState() {
        if (Float.isNaN(lastSentAngleDeg) || lastSentDirection == Integer.MIN_VALUE) {
            return true;
        }
        if (Math.abs(lastSentAngleDeg - targetAngleDeg) > 0.05f) {
            return true;
        }
        if (lastSentDirection != targetDirection) {
            return true;
        }
        if (lastSentAutomatic != targetAutomatic) {
            return true;
        }

        return (clientTicks % 10) == 0;
    }

    private static void pruneRemoteStates() {
        // Runs every 40 ticks (2 seconds) and drops players whose last update is more than 4000 ms
        // old by wall-clock time.
        if (REMOTE_STATES.isEmpty() || (clientTicks % 40) != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        REMOTE_STATES.entrySet().removeIf(entry -> now - entry.getValue().lastUpdateMs > 4_000L);
    }

    private static void applyLocalLateralOffset(LocalPlayer player, float previousLateralOffset) {
        // Worked example: an offset going from 0 to 0.15 at yaw 0 moves the player by (0.15, 0,
        // 0); changes of 0.0005 or less are skipped.
        float offsetDelta = currentLateralOffset - previousLateralOffset;
        if (Math.abs(offsetDelta) <= 0.0005f) {
            return;
        }

        Vec3 left = getLeftVector(player.m_146908_());
        // The value read before the move is passed back afterwards.
        boolean wasOnGround = player.m_20096_();
        player.m_6478_(
            MoverType.SELF,
            new Vec3(
                left.f_82479_ * offsetDelta,
                0.0,
                left.f_82481_ * offsetDelta
            )
        );
        player.m_6853_(wasOnGround);
    }

    // Update both roll angle and lateral offset with the current peek duration setting.
    private static void updateAnimation() {
        currentAngleDeg = approachByDuration(currentAngleDeg, targetAngleDeg, serverPeekDurationSeconds);
        currentLateralOffset = approachByDuration(currentLateralOffset, targetLateralOffset, serverPeekDurationSeconds);
    }

    /**
     * Non-positive durations give 0; any positive duration gives at least 1 tick.
     */
    private static int secondsToTicks(float seconds) {
        if (seconds <= 0f) {
            return 0;
        }
        return Math.max(1, Mth.m_14167_(seconds / TICK_DURATION_SECONDS));
    }

    /**
     * Growing away from zero follows an ease-out cubic in time: the reached fraction is inverted
     * to a time, advanced by 1/ticks, and evaluated again. Going from 0 to 15 over 6 ticks gives
     * 6.32, then 10.56, and so on. Any other motion steps by max(|current|,|target|)/ticks. A
     * switch from -15 to 15 moves 2.5 per tick until it reaches zero, then eases out. Shrinking to
     * 0 recomputes the step from the current value, so 15 becomes 12.5, then 10.42, and so on,
     * until it falls below 0.0005 and snaps to zero.
     */
    private static float approachByDuration(float current, float target, float durationSeconds) {
        if (durationSeconds <= 0f) {
            return target;
        }

        int durationTicks = secondsToTicks(durationSeconds);
        if (durationTicks <= 0) {
            return target;
        }

        if (isPeekingOut(current, target)) {
            float absTarget = Math.abs(target);
            float fraction = absTarget <= 0.0005f
                ? 1f
                : Mth.m_14036_(Math.abs(current) / absTarget, 0f, 1f);
            float t = invEaseOutCubic(fraction);
            float tNext = Math.min(t + (1f / durationTicks), 1f);
            float nextFraction = easeOutCubic(tNext);
            float next = Math.copySign(absTarget * nextFraction, target);

            if (Math.abs(next - target) < 0.0005f) {
                return target;
            }
            return next;
        }

        float referenceMagnitude = Math.max(Math.abs(current), Math.abs(target));
        if (referenceMagnitude < 0.0005f) {
            return target;
        }

        float maxDelta = referenceMagnitude / durationTicks;
        return approachLinear(current, target, maxDelta);
    }

    /**
     * True only for a non-zero target whose magnitude exceeds the current one by more than 0.0005,
     * with the current value near zero or of the same sign.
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
        return 1f - (float) Math.pow(1f - t, 3.0);
    }

    private static float invEaseOutCubic(float y) {
        // Inverse of easeOutCubic: y = 1-(1-t)^3 gives t = 1-cbrt(1-y), so y 0.4213 maps back to t
        // ≈ 0.1667.
        return 1f - (float) Math.cbrt(1.0 - Mth.m_14036_(y, 0f, 1f));
    }

    private static float approachLinear(float current, float target, float maxDelta) {
        // Snaps to the target once it is within one step, so the value never overshoots.
        if (Math.abs(target - current) <= maxDelta) {
            return target;
        }
        return current + Math.copySign(maxDelta, target - current);
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles evt) {
        Minecraft mc = Minecraft.m_91087_();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        // The multiplier is chosen by the firstPerson flag, so the camera roll can differ between
        // views.
        float mult = (float) (firstPerson ? Config.FIRST_PERSON_ROLL_MULT : Config.THIRD_PERSON_ROLL_MULT);

        // Smooth roll uses interpolated angle.
        float partial = (float) evt.getPartialTick();
        float interpolatedAngle = Mth.m_14179_(partial, prevAngleDeg, currentAngleDeg);
        float rollRad = (float) Math.toRadians(interpolatedAngle) * mult;
        // The roll is added to the existing value, so roll from other handlers is kept.
        evt.setRoll(evt.getRoll() + rollRad);
    }

    /**
     * Rotates out of the body yaw, applies the lean angle, shifts sideways, then restores the yaw,
     * so the tilt and shift happen in the body's own frame.
     */
    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre evt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        // In first person, skip the manual transform for the local player.
        if (mc.f_91066_.m_92176_().m_90612_() && evt.getEntity() == mc.f_91074_) {
            return;
        }

        // When the better model is enabled and the bridge takes over the pose, this transform is
        // skipped so the lean is not applied twice.
        if (serverBetterPeekModelEnabled && PlayerAnimatorBridge.shouldSuppressLegacyTransform(evt.getEntity())) {
            return;
        }

        float partial = evt.getPartialTick();
        float bodyYaw = Mth.m_14179_(partial, evt.getEntity().f_20884_, evt.getEntity().f_20883_);
        float interpolatedAngle = resolveRenderAngle(evt.getEntity().m_20148_(), evt.getEntity() == mc.f_91074_, partial);

        PoseStack pose = evt.getPoseStack();
        pose.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw));
        pose.m_252781_(Axis.f_252403_.m_252977_(interpolatedAngle));

        float maxAbs = (float) Config.PLAYER_LEAN_ANGLE;
        // The shift scales with the lean: with a maximum of 15, an angle of 7.5 and a shift limit
        // of 0.3, the model moves 0.15 along x. A zero maximum disables the shift instead of
        // dividing by zero.
        float ratio = maxAbs == 0f ? 0f : (interpolatedAngle / maxAbs);
        float shift = (float) Config.THIRD_PERSON_SHIFT_BLOCKS_MAX * ratio;
        pose.m_252880_(shift, 0f, 0f);

        pose.m_252781_(Axis.f_252436_.m_252977_(bodyYaw));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawn after particles so the outlines appear over the world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !serverBetterPeekModelEnabled || !mc.m_91290_().m_114377_()) {
            return;
        }

        float partialTick = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        VertexConsumer lineBuffer = bufferSource.m_6299_(RenderType.m_110504_());

        poseStack.m_85836_();
        // Translating by minus the camera position lets world coordinates be used directly for
        // every box.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        for (Player player : mc.f_91073_.m_6907_()) {
            renderPeekDebugHitboxes(poseStack, lineBuffer, player, partialTick);
        }
        poseStack.m_85849_();
        // Flushes the line batch once after all players have been drawn.
        bufferSource.m_109912_(RenderType.m_110504_());
    }

    private static void renderPeekDebugHitboxes(PoseStack poseStack, VertexConsumer buffer, Player player, float partialTick) {
        if (player == null || !player.m_6084_()) {
            return;
        }

        float renderAngle = getRenderAngleForPlayer(player, partialTick);
        float renderOffset = getRenderOffsetForPlayer(player, partialTick);
        // Players with no active lean are skipped before any geometry is built.
        if (!PeekHitboxGeometry.hasActiveHitboxes(renderAngle, renderOffset)) {
            return;
        }

        PeekHitboxGeometry.HitboxSet hitboxSet = PeekHitboxGeometry.build(player, renderAngle, renderOffset);
        // The lower body is drawn as an axis-aligned box in green and the upper body as an
        // oriented box in blue.
        renderLineBox(poseStack, buffer, hitboxSet.lowerBody(), 0.35f, 1.0f, 0.35f, 1.0f);
        renderOrientedBox(poseStack, buffer, hitboxSet.upperBody(), 0.35f, 0.75f, 1.0f, 1.0f);
    }

    private static void renderLineBox(PoseStack poseStack, VertexConsumer buffer, AABB box, float red, float green, float blue, float alpha) {
        LevelRenderer.m_109646_(poseStack, buffer, box, red, green, blue, alpha);
    }

    private static void renderOrientedBox(PoseStack poseStack, VertexConsumer buffer, PeekHitboxGeometry.OrientedBox box, float red, float green, float blue, float alpha) {
        Vec3[] corners = getCorners(box);
        for (int[] edge : OBB_EDGE_INDICES) {
            renderLineSegment(poseStack, buffer, corners[edge[0]], corners[edge[1]], red, green, blue, alpha);
        }
    }

    private static Vec3[] getCorners(PeekHitboxGeometry.OrientedBox box) {
        // Half-extents scaled onto each axis; the corner order below matches OBB_EDGE_INDICES.
        Vec3 right = box.axisRight().m_82490_(box.halfRight());
        Vec3 up = box.axisUp().m_82490_(box.halfUp());
        Vec3 forward = box.axisForward().m_82490_(box.halfForward());
        Vec3 center = box.center();

        return new Vec3[] {
            center.m_82546_(right).m_82546_(up).m_82546_(forward),
            center.m_82549_(right).m_82546_(up).m_82546_(forward),
            center.m_82549_(right).m_82549_(up).m_82546_(forward),
            center.m_82546_(right).m_82549_(up).m_82546_(forward),
            center.m_82546_(right).m_82546_(up).m_82549_(forward),
            center.m_82549_(right).m_82546_(up).m_82549_(forward),
            center.m_82549_(right).m_82549_(up).m_82549_(forward),
            center.m_82546_(right).m_82549_(up).m_82549_(forward)
        };
    }

    private static void renderLineSegment(PoseStack poseStack, VertexConsumer buffer, Vec3 start, Vec3 end, float red, float green, float blue, float alpha) {
        // Both vertices carry the same colour and the normalized segment direction as their
        // normal; colours are converted from 0-1 to 0-255, so 0.35 becomes 89.
        Vec3 normal = end.m_82546_(start).m_82541_();
        Matrix4f poseMatrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        int redInt = Math.round(red * 255f);
        int greenInt = Math.round(green * 255f);
        int blueInt = Math.round(blue * 255f);
        int alphaInt = Math.round(alpha * 255f);

        buffer.m_252986_(poseMatrix, (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_)
            .m_6122_(redInt, greenInt, blueInt, alphaInt)
            .m_252939_(normalMatrix, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
            .m_5752_();
        buffer.m_252986_(poseMatrix, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_)
            .m_6122_(redInt, greenInt, blueInt, alphaInt)
            .m_252939_(normalMatrix, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
            .m_5752_();
    }

    // Remote state used for rendering and hitbox debug.
    public static void updateRemotePeekState(UUID playerId, float angleDeg, float lateralOffset) {
        // The previous current values move into prev, so rendering interpolates between the last
        // two received updates; the timestamp feeds pruneRemoteStates.
        RemotePeekState state = REMOTE_STATES.computeIfAbsent(playerId, ignored -> new RemotePeekState());
        state.prevAngleDeg = state.currentAngleDeg;
        state.prevLateralOffset = state.currentLateralOffset;
        state.currentAngleDeg = angleDeg;
        state.currentLateralOffset = lateralOffset;
        state.lastUpdateMs = System.currentTimeMillis();
    }

    public static void updateServerConfigSnapshot(
        float lateralOffset,
        boolean keyPeekEnabled,
        float peekDurationSeconds,
        float peekIntervalSeconds,
        boolean betterPeekModelEnabled,
        boolean disablePeekInSpectatorMode,
        boolean disablePeekInSwimPose
    ) {
        // Negative values are raised to zero; a zero interval also cancels any running cooldown,
        // and disabling key peeking clears the latched keys before the target is recomputed.
        serverPlayerLateralOffset = Math.max(0f, lateralOffset);
        serverKeyPeekEnabled = keyPeekEnabled;
        serverPeekDurationSeconds = Math.max(0f, peekDurationSeconds);
        serverPeekIntervalSeconds = Math.max(0f, peekIntervalSeconds);
        serverBetterPeekModelEnabled = betterPeekModelEnabled;
        serverDisablePeekInSpectatorMode = disablePeekInSpectatorMode;
        serverDisablePeekInSwimPose = disablePeekInSwimPose;
        if (serverPeekIntervalSeconds <= 0f) {
            localPeekCooldownTicks = 0;
        }
        if (!serverKeyPeekEnabled) {
            toggledDirection = 0;
            lastDirection = 0;
        }
        applyEffectiveTargetState();
    }

    public static boolean isBetterPeekModelEnabled() {
        return serverBetterPeekModelEnabled;
    }

    // Server-provided peek distance in blocks.
    public static float getServerPlayerLateralOffset() {
        return serverPlayerLateralOffset;
    }

    /**
     * Local players read this class's own fields, remote players read the remote map, and players
     * with no entry get 0.
     */
    public static float getRenderAngleForPlayer(Player player, float partialTick) {
        if (player == null) {
            return 0f;
        }
        Minecraft mc = Minecraft.m_91087_();
        return resolveRenderAngle(player.m_20148_(), player == mc.f_91074_, partialTick);
    }

    public static float getRenderOffsetForPlayer(Player player, float partialTick) {
        if (player == null) {
            return 0f;
        }
        Minecraft mc = Minecraft.m_91087_();
        return resolveRenderOffset(player.m_20148_(), player == mc.f_91074_, partialTick);
    }

    /**
     * Linear interpolation by partial tick between the previous and current angle.
     */
    private static float resolveRenderAngle(UUID uuid, boolean localPlayer, float partialTick) {
        if (localPlayer) {
            return Mth.m_14179_(partialTick, prevAngleDeg, currentAngleDeg);
        }
        RemotePeekState state = REMOTE_STATES.get(uuid);
        if (state == null) {
            return 0f;
        }
        return Mth.m_14179_(partialTick, state.prevAngleDeg, state.currentAngleDeg);
    }

    private static float resolveRenderOffset(UUID uuid, boolean localPlayer, float partialTick) {
        if (localPlayer) {
            return Mth.m_14179_(partialTick, prevLateralOffset, currentLateralOffset);
        }
        RemotePeekState state = REMOTE_STATES.get(uuid);
        if (state == null) {
            return 0f;
        }
        return Mth.m_14179_(partialTick, state.prevLateralOffset, state.currentLateralOffset);
    }

    /**
     * Per-player values written by updateRemotePeekState and read by the render handlers.
     */
    private static final class RemotePeekState {
        private float prevAngleDeg;
        private float currentAngleDeg;
        private float prevLateralOffset;
        private float currentLateralOffset;
        private long lastUpdateMs;
    }

    private static boolean isPeekBlockedByServerRules(Player player) {
        // Both restriction checks pass along the server's spectator and swim-pose flags.
        return PeekRestrictions.isPeekBlocked(player, serverDisablePeekInSpectatorMode, serverDisablePeekInSwimPose);
    }

    private static boolean isSwimPoseBlocked(Player player) {
        return PeekRestrictions.isSwimPosePeekBlocked(player, serverDisablePeekInSwimPose);
    }

}
