// Stand-in for Minecraft's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    // The stand-in has no elytra.
    public boolean m_21255_() {
        return false;
    }
}
