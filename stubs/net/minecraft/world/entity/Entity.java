// Stand-in for Minecraft's Entity: position, yaw, pose and flags, no collision; only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final UUID uuid;
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private Pose pose = Pose.STANDING;
    private boolean onGround = true;
    private boolean alive = true;
    private boolean removed;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    /**
     * Also false after setAlive(false), which here takes the place of LivingEntity's health check.
     */
    public boolean m_6084_() {
        return alive && !removed;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean m_213877_() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    // The stand-in has no vehicles.
    public boolean m_20159_() {
        return false;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public Vec3 m_146892_() {
        return position.m_82520_(0.0, pose.eyeHeight, 0.0);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * The ground flag stays as m_6853_ last set it, where Minecraft's move would update it from
     * the collision.
     */
    public void m_6478_(MoverType type, Vec3 delta) {
        position = position.m_82549_(delta);
    }

    public Level m_9236_() {
        return level;
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    public AABB m_20191_() {
        return new AABB(position.f_82479_ - 0.3, position.f_82480_, position.f_82481_ - 0.3,
                position.f_82479_ + 0.3, position.f_82480_ + pose.height, position.f_82481_ + 0.3);
    }

    public Vec3 m_20182_() {
        return position;
    }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
