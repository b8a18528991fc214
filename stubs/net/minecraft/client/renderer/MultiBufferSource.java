// Stand-in for Minecraft's MultiBufferSource: records each vertex drawn, so the host can report a batch.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource, VertexConsumer {
        private final List<Vertex> building = new ArrayList<>();
        private final List<Vertex> drawn = new ArrayList<>();
        private Vector3f position;
        private int color;

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return this;
        }

        /**
         * The type is ignored: every pending vertex moves to the drawn list, while the real
         * endBatch ends only the given type's buffer.
         */
        public void m_109912_(RenderType type) {
            drawn.addAll(building);
            building.clear();
        }

        // The vertices of the batches closed since the last call, each through its pose matrix.
        public List<Vertex> takeDrawn() {
            List<Vertex> batch = List.copyOf(drawn);
            drawn.clear();
            return batch;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            position = pose.transformPosition(x, y, z, new Vector3f());
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
            // The normal is dropped.
            return this;
        }

        @Override
        public void m_5752_() {
            building.add(new Vertex(position, color));
        }

        public record Vertex(Vector3f position, int argb) {
        }
    }
}
