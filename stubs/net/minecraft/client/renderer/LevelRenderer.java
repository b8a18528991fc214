// Stand-in for Minecraft's LevelRenderer: only the line box this mod draws.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    // The box's 12 edges, each a pair of vertices: 4 along each axis.
    public static void m_109646_(PoseStack poseStack, VertexConsumer buffer, AABB box, float red, float green, float blue, float alpha) {
        double[][] bounds = {{box.f_82288_, box.f_82291_}, {box.f_82289_, box.f_82292_}, {box.f_82290_, box.f_82293_}};
        int[] color = {(int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f)};
        for (int axis = 0; axis < 3; axis++) {
            float[] normal = new float[3];
            normal[axis] = 1f;
            for (int corner = 0; corner < 4; corner++) {
                float[] start = new float[3];
                for (int k = 0, bit = 0; k < 3; k++) {
                    start[k] = (float) bounds[k][k == axis ? 0 : (corner >> bit++) & 1];
                }
                float[] end = start.clone();
                end[axis] = (float) bounds[axis][1];
                for (float[] point : new float[][] {start, end}) {
                    buffer.m_252986_(poseStack.m_85850_().m_252922_(), point[0], point[1], point[2])
                        .m_6122_(color[0], color[1], color[2], color[3])
                        .m_252939_(poseStack.m_85850_().m_252943_(), normal[0], normal[1], normal[2])
                        .m_5752_();
                }
            }
        }
    }
}
