// Stand-in for Minecraft's Level: solid unit blocks the host places, and the block raycast.
package net.minecraft.world.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level {
    // Per axis, the face a segment enters through when it runs toward + and toward -.
    private static final Direction[][] ENTRY_FACES = {
        {Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}
    };

    private final Set<Vec3i> blocks;

    public Level() {
        blocks = new HashSet<>();
    }

    // A client level shares its server level's blocks: the stand-in has no block sync.
    protected Level(Level server) {
        blocks = server.blocks;
    }

    public void placeBlock(int x, int y, int z) {
        blocks.add(new Vec3i(x, y, z));
    }

    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from();
        Vec3 delta = context.to().m_82546_(from);
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] step = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        double nearest = Double.MAX_VALUE;
        Direction nearestFace = null;
        for (Vec3i block : blocks) {
            int[] min = {block.m_123341_(), block.m_123342_(), block.m_123343_()};
            double enter = 0.0;
            double exit = 1.0;
            Direction face = null;
            for (int axis = 0; axis < 3 && enter <= exit; axis++) {
                if (step[axis] == 0.0) {
                    // Parallel to this axis: inside the slab or never.
                    if (start[axis] < min[axis] || start[axis] > min[axis] + 1) {
                        exit = -1.0;
                    }
                    continue;
                }
                double t0 = (min[axis] - start[axis]) / step[axis];
                double t1 = (min[axis] + 1 - start[axis]) / step[axis];
                if (Math.min(t0, t1) > enter) {
                    enter = Math.min(t0, t1);
                    face = ENTRY_FACES[axis][step[axis] > 0.0 ? 0 : 1];
                }
                exit = Math.min(exit, Math.max(t0, t1));
            }
            // A segment that starts inside a block does not hit it.
            if (face != null && enter <= exit && enter < nearest) {
                nearest = enter;
                nearestFace = face;
            }
        }
        // Unlike Minecraft's clip, this gives only the face, with no hit point or block position,
        // and a start inside a block is a miss.
        return new BlockHitResult(nearestFace);
    }
}
