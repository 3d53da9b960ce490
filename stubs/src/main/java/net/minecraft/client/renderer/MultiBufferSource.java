// Stand-in for Minecraft's MultiBufferSource: vertices wait in a batch until endBatch draws them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    record Vertex(float x, float y, int red, int green, int blue, int alpha) {
    }

    class BufferSource implements MultiBufferSource {
        private final List<Vertex> pending = new ArrayList<>();
        private final List<Vertex> drawn;

        public BufferSource(List<Vertex> drawn) {
            this.drawn = drawn;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                    Vector3f point = pose.transformPosition(new Vector3f(x, y, z));
                    pending.add(new Vertex(point.x, point.y, 255, 255, 255, 255));
                    return this;
                }

                @Override
                public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                    Vertex last = pending.removeLast();
                    pending.add(new Vertex(last.x(), last.y(), red, green, blue, alpha));
                    return this;
                }
            };
        }

        public void endBatch(RenderType type) {
            // Moves all pending vertices whatever their render type, where the game draws only the
            // buffer of the given type.
            drawn.addAll(pending);
            pending.clear();
        }
    }
}
