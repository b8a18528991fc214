// Stand-in for Minecraft's BlockHitResult: only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;

    // A null face is a miss.
    public BlockHitResult(Direction direction) {
        this.direction = direction;
    }

    @Override
    public Type m_6662_() {
        return direction == null ? Type.MISS : Type.BLOCK;
    }

    public Direction m_82434_() {
        return direction;
    }
}
