package com.alvevo.authcore.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * A colour tint over a living entity's body: the body model drawn again with
 * a plain white texture and the tint as vertex colour, optionally emissive,
 * and optionally fading out as it rises from the feet.
 */
public final class BodyTint {
    private BodyTint() {
    }

    /** A held tint: what colour, how strong, what kind, and when it expires. */
    record Tint(int rgb, float amount, boolean glow, float rise, long until) {
    }

    /** Held tints by entity id. */
    static final Map<Integer, Tint> TINTS = new ConcurrentHashMap<>();

    /** A plain white texture, so the tint colour comes through unchanged. */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("reauthcore",
            "textures/misc/voxel_white.png");

    /** Re-seed an entity's tint; it lapses three game ticks later unless held again. */
    static void hold(Entity body, int rgb, float amount, boolean glow, float rise) {
        if (body == null) {
            return;
        }
        // Amount is kept to [0, 1] and becomes the alpha; rise is taken as given. Expiry counts in
        // level game time, so the tint lapses 3 ticks after the last hold.
        TINTS.put(body.getId(), new Tint(rgb, Mth.clamp(amount, 0F, 1F), glow,
                rise, body.level().getGameTime() + 3));
    }

    /** The live tint, or null once expired, invisible or too faint. */
    private static Tint live(Entity body) {
        Tint t = TINTS.get(body.getId());
        if (t == null) {
            return null;
        }
        // Only an expired tint is removed; an invisible or faint one stays held.
        if (t.until() < body.level().getGameTime()) {
            TINTS.remove(body.getId());
            return null;
        }
        if (body.isInvisible() || t.amount() <= 0.001F) {
            return null;
        }
        return t;
    }

    /** Attached to every {@link LivingEntityRenderer} and every player skin renderer. */
    public static final class Layer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
        public Layer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, T body, float limbSwing,
                           float limbSwingAmount, float partial, float age, float netHeadYaw, float headPitch) {
            Tint t = live(body);
            if (t == null) {
                return;
            }
            //Glow tints use the emissive variant of the same texture.
            VertexConsumer vc = buffers.getBuffer(t.glow()
                    ? RenderType.entityTranslucentEmissive(WHITE)
                    : RenderType.entityTranslucent(WHITE));
            // A zero or negative rise skips the fade, which also keeps Rise from dividing by zero.
            if (t.rise() > 0) {
                //The inverse pose carries each vertex back to body-local space.
                vc = new Rise(vc, new Matrix4f(pose.last().pose()).invert(), t.rise());
            }
            // Non-glow tints take the body's own light, while glow tints are full bright.
            getParentModel().renderToBuffer(pose, vc, t.glow() ? LightTexture.FULL_BRIGHT : light,
                    OverlayTexture.NO_OVERLAY, FastColor.ARGB32.colorFromFloat(t.amount(),
                            ((t.rgb() >> 16) & 0xFF) / 255F, ((t.rgb() >> 8) & 0xFF) / 255F,
                            (t.rgb() & 0xFF) / 255F));
        }
    }

    /**
     * Fades the tint out over the first {@code rise} units above the feet,
     * measured in body-local space. Everything else passes through untouched.
     */
    private record Rise(VertexConsumer to, Matrix4f back, float rise) implements VertexConsumer {
        /** The feet in body-local model space. */
        private static final float FEET = 1.501F;

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay,
                              int light, float nx, float ny, float nz) {
            // Height above the feet: a vertex at model y 1.0 is 0.501 up.
            float up = FEET - back.transform(new Vector4f(x, y, z, 1F)).y();
            // Alpha scales from full at the feet to zero at rise and above: with rise 1 and alpha
            // 200, a vertex 0.5 up keeps 100. Vertices below the feet keep full alpha.
            int a = Math.round((color >>> 24) * Mth.clamp(1F - up / rise, 0F, 1F));
            to.addVertex(x, y, z, (a << 24) | (color & 0xFFFFFF), u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Vertices built element by element pass on without the fade.
            to.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            to.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            to.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            to.setNormal(x, y, z);
            return this;
        }
    }

    @EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
            // Player skins have their own renderers, apart from the per-type ones.
            for (PlayerSkin.Model skin : event.getSkins()) {
                LivingEntityRenderer renderer = event.getSkin(skin);
                if (renderer != null) {
                    renderer.addLayer(new Layer<>(renderer));
                }
            }
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                EntityRenderer<?> r;
                try {
                    // A type whose renderer lookup throws is skipped.
                    r = event.getRenderer(type);
                } catch (RuntimeException notLiving) {
                    continue;
                }
                if (r instanceof LivingEntityRenderer living) {
                    living.addLayer(new Layer<>(living));
                }
            }
        }
    }
}
