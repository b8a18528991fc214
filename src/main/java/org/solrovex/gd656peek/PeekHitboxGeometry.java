package org.solrovex.gd656peek;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// 更好的侧头模型：把碰撞箱拆成腿部（轴对齐）与随侧头倾斜的上半身（有向包围盒）。
public final class PeekHitboxGeometry {
    // The hip sits 3/8 of the box height above its floor.
    private static final double HIP_HEIGHT_FRACTION = 3.0 / 8.0;

    private PeekHitboxGeometry() {
    }

    // The same thresholds as PeekServerRuntime.hasActiveBetterPeek, so both sides agree on "peeking".
    public static boolean hasActiveHitboxes(float angleDeg, float offset) {
        return Math.abs(angleDeg) > 0.05f || Math.abs(offset) > 0.005f;
    }

    /**
     * A positive offset moves the player along the lean axis (cos yaw, 0, sin yaw), the left lean;
     * the legs stay where the player stood, so the lower box is moved back by the offset. A
     * negative angle tilts the upper box's top toward +lean axis, the side the offset moved to.
     */
    public static HitboxSet build(Player player, float angleDeg, float offset) {
        AABB box = player.m_20191_();
        double yawRad = Math.toRadians(player.f_20883_);
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        Vec3 lean = new Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
        // For a standing box 1.8 high this puts the hip 0.675 above the floor (1.8 × 3/8), which
        // RenderTest checks.
        double hipY = box.f_82289_ + (box.f_82292_ - box.f_82289_) * HIP_HEIGHT_FRACTION;

        // The legs are shifted by the negated offset along the lean axis, so they stay over the
        // spot the player stood on before the lean moved them.
        Vec3 legShift = lean.m_82490_(-offset);
        AABB lowerBody = new AABB(
            box.f_82288_ + legShift.f_82479_, box.f_82289_, box.f_82290_ + legShift.f_82481_,
            box.f_82291_ + legShift.f_82479_, hipY, box.f_82293_ + legShift.f_82481_
        );

        double angleRad = Math.toRadians(angleDeg);
        Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
        // axisUp and axisRight are the world up and lean axes rotated together in their own plane,
        // so they stay unit length and perpendicular. At yaw 0 and angle -30, axisUp is (0.5,
        // 0.866, 0).
        Vec3 axisUp = worldUp.m_82490_(Math.cos(angleRad)).m_82546_(lean.m_82490_(Math.sin(angleRad)));
        Vec3 axisRight = lean.m_82490_(Math.cos(angleRad)).m_82549_(worldUp.m_82490_(Math.sin(angleRad)));
        // The upper box runs from the hip to the top of the box: for a 1.8 box, halfUp is (1.8 -
        // 0.675) / 2 = 0.5625.
        double halfUp = (box.f_82292_ - hipY) / 2.0;
        // The upper body pivots on the legs' centre, not on the offset player, so the tilt starts
        // where the legs end.
        Vec3 hipCenter = new Vec3(lowerBody.m_82399_().f_82479_, hipY, lowerBody.m_82399_().f_82481_);
        OrientedBox upperBody = new OrientedBox(
            hipCenter.m_82549_(axisUp.m_82490_(halfUp)),
            axisRight,
            axisUp,
            forward,
            (box.f_82291_ - box.f_82288_) / 2.0,
            halfUp,
            (box.f_82293_ - box.f_82290_) / 2.0
        );
        return new HitboxSet(lowerBody, upperBody);
    }

    public record HitboxSet(AABB lowerBody, OrientedBox upperBody) {
    }

    public record OrientedBox(Vec3 center, Vec3 axisRight, Vec3 axisUp, Vec3 axisForward,
                              double halfRight, double halfUp, double halfForward) {
    }
}
