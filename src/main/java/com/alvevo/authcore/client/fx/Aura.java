package com.alvevo.authcore.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.client.FastTris;
import com.alvevo.authcore.client.Shaders;
import com.alvevo.authcore.toolkit.Facing;
import com.alvevo.authcore.toolkit.Shapes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * An aura around living entities. Three parts share one request:
 *
 * Shells: the body model drawn again a few times, scaled outward, with a
 * swirling energy texture. Used whenever the post-processed rim glow is not
 * available ({@link #soft()} is false).
 *
 * Tongues: ribbons of a flame sprite rising around the body, drawn after the
 * entity in world space, once dark and once additive.
 *
 * Rim glow: where {@link #soft()} allows, each glowing body is stamped into a
 * flat-coloured mask and the post pass runs a glow over that silhouette.
 */
public final class Aura {
    private Aura() {
    }

    private static final ResourceLocation WISPS =
            ResourceLocation.tryParse("reauthcore:textures/misc/aura.png");

    /** The flame tongue sprite the tongues are drawn with. */
    private static final ResourceLocation TONGUE =
            ResourceLocation.tryParse("reauthcore:textures/misc/aura_tongue.png");

    /** A held aura: its colours and sizes, and when it expires. */
    record Glow(int rgb, int dark, float strength, float grow, float tongues, int rim, int halo, long until) {
    }

    /** Held auras by entity id; each lasts 100 ms unless held again. */
    static final Map<Integer, Glow> GLOWS = new ConcurrentHashMap<>();

    /** Re-seed an entity's glow. */
    static void hold(Entity entity, int rgb, int dark, float strength, float grow, float tongues, int rim, int halo) {
        if (entity == null) {
            return;
        }
        // Strength is kept to [0, 2] and tongues to [0, 1]; grow, colours, rim and halo are taken
        // as given. The expiry is 100 ms past System.nanoTime(), so a caller must hold again at
        // least that often to keep the aura lit.
        GLOWS.put(entity.getId(), new Glow(rgb, dark, Mth.clamp(strength, 0F, 2F), grow,
                Mth.clamp(tongues, 0F, 1F), rim, halo, System.nanoTime() + 100_000_000L));
    }

    /** The live glow for an entity, or null once expired, invisible, too weak, or seen in first person. */
    private static Glow live(Entity entity) {
        Glow g = GLOWS.get(entity.getId());
        if (g == null) {
            return null;
        }
        if (g.until() < System.nanoTime()) {
            GLOWS.remove(entity.getId());
            return null;
        }
        if (entity.isInvisible() || g.strength() <= 0.001F) {
            return null;
        }
        //The camera's own body in first person gets no aura.
        Minecraft mc = Minecraft.getInstance();
        if (entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            return null;
        }
        return g;
    }

    /** The shell layer, attached to every living entity renderer and every player skin renderer. */
    public static final class Layer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
        public Layer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                           float limbSwingAmount, float partial, float age, float netHeadYaw, float headPitch) {
            Glow g = live(entity);
            // When the rim glow is on, it draws this entity instead, so the shells would double
            // it.
            if (g == null || soft()) {
                return;
            }
            //One swirl buffer; each shell is a scaled copy of the body model, fainter further out.
            VertexConsumer vc = buffers.getBuffer(RenderType.energySwirl(WISPS,
                    age * 0.002F % 1F, age * -0.008F % 1F));
            // r, green and blue hold the red, green and blue channels of rgb as 0..1.
            float r = ((g.rgb() >> 16) & 0xFF) / 255F;
            float green = ((g.rgb() >> 8) & 0xFF) / 255F;
            float blue = (g.rgb() & 0xFF) / 255F;
            // SHELL_GAIN is indexed by the same i, so both arrays must stay the same length.
            for (int i = 0; i < SHELL_GROW.length; i++) {
                // Each channel times k is capped at 1 below. At strength 2 the inner shell's k is
                // 0.8, so a 255 red channel gives 0.8.
                float k = g.strength() * SHELL_GAIN[i];
                // Scale grows from 1: grow 0.5 on the outer shell gives 1.5.
                float s = 1F + g.grow() * SHELL_GROW[i];
                pose.pushPose();
                pose.translate(0D, 0.5D, 0D); //scale about a point half a block into the model
                pose.scale(s, s, s);
                pose.translate(0D, -0.5D, 0D);
                // Full brightness keeps the shells the same under any world light. Alpha is fixed
                // at 1, so outer shells fade by dimming their colour.
                getParentModel().renderToBuffer(pose, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        FastColor.ARGB32.colorFromFloat(1F,
                                Math.min(1F, r * k), Math.min(1F, green * k), Math.min(1F, blue * k)));
                pose.popPose();
            }
        }
    }

    //Body-model shells, from the inside out: how far each grows (times the
    //glow's grow) and how much of the glow's strength it carries.
    static final float[] SHELL_GROW = {0.15F, 0.4F, 0.7F, 1.0F};
    static final float[] SHELL_GAIN = {0.40F, 0.28F, 0.16F, 0.07F};

    //The tongues.
    /** Tongue count at zero and at full tongues. */
    public static float tonguesMin = 6F;
    public static float tonguesMax = 18F;
    /** One tongue's life in ticks; each tongue picks its own within this range. */
    public static float lifeMin = 24F;
    public static float lifeMax = 40F;
    /** How far a tongue climbs over its life, as a fraction of the entity's bounding-box height. */
    public static float rise = 0.55F;
    /** A tongue's root width, as a fraction of the entity's bounding-box height. */
    public static float rootWidth = 0.09F;
    /** Opacity of the dark pass. */
    public static float darkAlpha = 0.35F;

    /** Cheap integer hash to a float in [0, 1). */
    static float hash(int a, int b, int c) {
        // Fixed inputs always give the same result, so a tongue's path stays put from frame to
        // frame until its lap changes.
        int h = a * 668265261 ^ b * 374761393 ^ c * 1640531527;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        // The low 24 bits over 2^24: 0 gives 0 and 0xFFFFFF gives just under 1.
        return (h & 0xFFFFFF) / 16_777_216F;
    }

    /** Point {@code q} (0 at the root, 1 at the top) along tongue {@code k}'s path in lap {@code lap}, written to {@code out[o..o+2]}. */
    static void at(int k, int lap, float q, float w, float h, float t, float[] out, int o) {
        // Angle around the body: a random start per tongue and lap, a sway along the tongue, and a
        // drift of 0.04 radians per tick.
        float phi = Mth.TWO_PI * hash(k, lap, 1) + 0.3F * Mth.sin(q * 4F + k) + 0.04F * t;
        // The radius is 0.8 to 1.05 times half the body width at the root and narrows to 65% of
        // that at the top (q = 1).
        float radius = w * 0.5F * (0.8F + 0.25F * hash(k, lap, 2)) * (1F - 0.35F * q);
        // The root height is 12% to 87% of the body height. The climb at q = 1 is rise times 0.7
        // to 1.3 of the height, e.g. 0.55 × 1.0 × 1.8 ≈ 0.99 for a body 1.8 tall.
        float y = h * (0.12F + 0.75F * hash(k, lap, 3)) + h * rise * (0.7F + 0.6F * hash(k, lap, 4)) * q;
        out[o] = Mth.cos(phi) * radius;
        out[o + 1] = y;
        out[o + 2] = Mth.sin(phi) * radius;
    }

    @EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
    public static final class Tongues {
        /** Points along one tongue's path. */
        private static final int POINTS = 6;

        private Tongues() {
        }

        @SubscribeEvent
        public static void onBody(RenderLivingEvent.Post<?, ?> event) {
            LivingEntity body = event.getEntity();
            Glow g = live(body);
            // The mask pass draws bodies through their renderers, which posts this event too;
            // masking keeps the tongues out of the mask.
            if (g == null || g.tongues() <= 0.001F || masking) {
                return;
            }
            float partial = event.getPartialTick();
            float t = body.tickCount + partial;
            Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            // rel points from the body to the camera. Facing takes the camera's right (the negated
            // left vector), its up, and that offset.
            Vec3 rel = cam.getPosition().subtract(body.getPosition(partial));
            Vector3f left = cam.getLeftVector();
            Vector3f up = cam.getUpVector();
            Facing facing = new Facing(-left.x(), -left.y(), -left.z(), up.x(), up.y(), up.z(),
                    (float) rel.x, (float) rel.y, (float) rel.z);
            float w = body.getBbWidth();
            float h = body.getBbHeight();
            float dist = (float) rel.length();
            // With the default bounds, tongues 0.5 gives 6 + 12 × 0.5 = 12 tongues.
            int count = Math.round(tonguesMin + (tonguesMax - tonguesMin) * g.tongues());
            //Never thinner than a sliver at distance.
            float width = Math.max(rootWidth * h * (0.7F + 0.5F * g.tongues()), dist * 0.003F);
            float[] path = new float[POINTS * 3];
            PoseStack.Pose last = event.getPoseStack().last();
            Matrix4f m = last.pose();
            MultiBufferSource buffers = event.getMultiBufferSource();
            // The dark translucent pass goes first, then the additive one over it. Both use the
            // same count and hashes, so they trace the same tongues.
            VertexConsumer dark = buffers.getBuffer(RenderType.entityTranslucent(TONGUE));
            emit(dark, m, last, g, count, t, w, h, width, path, facing, g.dark(), darkAlpha, false);
            VertexConsumer light = buffers.getBuffer(RenderType.energySwirl(TONGUE, 0F, 0F));
            emit(light, m, last, g, count, t, w, h, width, path, facing, g.rgb(), 1F, true);
        }

        private static void emit(VertexConsumer vc, Matrix4f m, PoseStack.Pose n, Glow g, int count, float t,
                                 float w, float h, float width, float[] path, Facing facing, int rgb, float alpha,
                                 boolean additive) {
            float cr = ((rgb >> 16) & 0xFF) / 255F;
            float cg = ((rgb >> 8) & 0xFF) / 255F;
            float cb = (rgb & 0xFF) / 255F;
            for (int k = 0; k < count; k++) {
                // Each tongue's life is fixed by hash(k, 0, 9), within [lifeMin, lifeMax).
                float life = lifeMin + (lifeMax - lifeMin) * hash(k, 0, 9);
                // A per-tongue phase spreads the starts apart. lap counts finished lives and
                // reseeds the path, and s is the position within the current life. E.g. life 30,
                // phase 0.5, t 45: cyc = (45 + 15) / 30 = 2, so lap 2 and s 0.
                float cyc = (t + life * hash(k, 0, 8)) / life;
                int lap = Mth.floor(cyc);
                float s = cyc - lap;
                //Fades in and out over each life.
                float env = (float) Math.pow(Mth.sin(Mth.PI * s), 1.2) * g.strength() * (0.6F + 0.4F * g.tongues());
                // Tongues near the ends of their life, or on a very weak glow, are skipped.
                if (env < 0.01F) {
                    continue;
                }
                float len = 0.45F;
                for (int i = 0; i < POINTS; i++) {
                    // The six points span q from s − 0.45 up to s, clamped at 0, so early in a
                    // life the tail bunches at the root.
                    at(k, lap, Math.max(0F, s - len + len * i / (POINTS - 1)), w, h, t, path, i * 3);
                }
                float a = Mth.clamp(env * alpha, 0F, 1F);
                //Additive passes carry their fade in the colour; translucent ones in alpha.
                float r = additive ? cr * a : cr;
                float gg = additive ? cg * a : cg;
                float b = additive ? cb * a : cb;
                for (int i = 0; i + 1 < POINTS; i++) {
                    // A copy of i, since the lambda below needs an effectively final value.
                    int seg = i;
                    // Width tapers from full at the root (i = 0) to 20% at the tip (i = 5).
                    float w0 = width * (1F - 0.8F * i / (POINTS - 1));
                    float w1 = width * (1F - 0.8F * (i + 1) / (POINTS - 1));
                    // V runs from 1 at the root to 0 at the tip across all five segments. Additive
                    // vertices keep alpha 1, since their fade is in the colour.
                    Shapes.Quads.Sink sink = (x, y, z, u, v, sh) -> FastTris.put(vc, m, n, x, y, z, r, gg, b,
                            additive ? 1F : a, u, 1F - (seg + v) / (POINTS - 1), OverlayTexture.NO_OVERLAY,
                            LightTexture.FULL_BRIGHT, 0F, 1F, 0F);
                    facing.ribbon(path[i * 3], path[i * 3 + 1], path[i * 3 + 2], path[i * 3 + 3],
                            path[i * 3 + 4], path[i * 3 + 5], w0, w1, 1F, 1F, sink);
                }
            }
        }
    }

    //The rim glow's parameters, handed to the post pass.
    public static float glowRadius = 24F;
    public static float glowGain = 1F;
    public static float rimPx = 2F;
    public static float rimGain = 1F;
    public static float inside = 0.15F;

    /** Set while the mask pass draws, so the tongues stay out of the mask. */
    private static boolean masking;
    /** Once set, {@link #soft()} answers false and the shell layer is used. */
    static boolean failed;
    /** The mask pass's byte buffers, one per render type, kept for reuse. */
    private static final Map<RenderType, ByteBufferBuilder> MASK = new HashMap<>();
    /** Builders opened for the body currently drawn into the mask. */
    private static final Map<RenderType, BufferBuilder> OPEN = new HashMap<>();

    /** Whether the rim glow replaces the shell layer. */
    static boolean soft() {
        // All four must hold; otherwise the shell layer draws.
        return !failed && CoreFx.cinematic() && !Shaders.inUse() && CoreFx.auraGlowReady();
    }

    /** Stamp every glowing body into the glow mask, then run the rim glow over it. */
    static void glow(PostFxRenderer fx, Camera cam, float partial, Matrix4f view) {
        Minecraft mc = Minecraft.getInstance();
        if (GLOWS.isEmpty() || mc.level == null || !soft()) {
            return;
        }
        List<LivingEntity> bodies = new ArrayList<>();
        // Bodies are gathered first, so the mask is begun only when at least one is live.
        for (int id : GLOWS.keySet()) {
            if (mc.level.getEntity(id) instanceof LivingEntity body && live(body) != null) {
                bodies.add(body);
            }
        }
        if (bodies.isEmpty() || !fx.beginGlowMask()) {
            return;
        }
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        PoseStack pose = new PoseStack();
        pose.mulPose(view);
        Vec3 c = cam.getPosition();
        int rim = 0;
        // Below any strength, so the first live body always sets rim; on ties the earlier body
        // keeps it.
        float best = -1F;
        // Set before any body renders and cleared in finally, so an exception cannot leave the
        // tongues switched off.
        masking = true;
        try {
            for (LivingEntity body : bodies) {
                // Read again for this body's values, since the entry may have lapsed since it was
                // gathered.
                Glow g = live(body);
                if (g == null) {
                    continue;
                }
                if (g.strength() > best) { //the strongest aura sets the rim colour
                    best = g.strength();
                    rim = g.rim();
                }
                // The halo colour at half strength, so strength 2 gives the full halo: channel 255
                // at strength 1 gives round(127.5) = 128. Flat's colour is static, so it must be
                // set before this body renders.
                float k = g.strength() * 0.5F;
                Flat.r = Math.round(((g.halo() >> 16) & 0xFF) * k);
                Flat.g = Math.round(((g.halo() >> 8) & 0xFF) * k);
                Flat.b = Math.round((g.halo() & 0xFF) * k);
                pose.pushPose();
                try {
                    EntityRenderer<? super LivingEntity> renderer = dispatcher.getRenderer(body);
                    Vec3 off = renderer.getRenderOffset(body, partial);
                    // The pose starts from the view rotation only. Each body is placed at its
                    // interpolated position minus the camera, plus the renderer's offset.
                    pose.translate(Mth.lerp(partial, body.xo, body.getX()) - c.x + off.x,
                            Mth.lerp(partial, body.yo, body.getY()) - c.y + off.y,
                            Mth.lerp(partial, body.zo, body.getZ()) - c.z + off.z);
                    renderer.render(body, Mth.lerp(partial, body.yRotO, body.getYRot()), partial,
                            pose, MASK_SOURCE, LightTexture.FULL_BRIGHT);
                } catch (RuntimeException skippedBody) {
                    //A misbehaving renderer loses only its own body from the mask.
                } finally {
                    pose.popPose();
                    // Flushed in finally, so even a body that threw leaves OPEN empty for the next
                    // one.
                    flush(fx); //per body
                }
            }
            // Reached only if no flush threw. The strongest body's rim colour is passed on.
            fx.finishGlow(rim, glowRadius, glowGain, rimPx, rimGain, inside);
        } catch (RuntimeException exception) {
            ReAuthCore.LOGGER.error("Re:AuthCore aura glow mask failed", exception);
            CoreFx.problem("the aura glow", String.valueOf(exception));
        } finally {
            masking = false;
        }
    }

    /** Draw what the current body packed into the mask, then drop the builders. */
    private static void flush(PostFxRenderer fx) {
        for (Map.Entry<RenderType, BufferBuilder> e : OPEN.entrySet()) {
            MeshData done = e.getValue().build();
            // build() gives null when the builder took no vertices.
            if (done == null) {
                continue;
            }
            //Each part draws with its own render type's state, into the mask, depth-tested.
            RenderType type = e.getKey();
            type.setupRenderState();
            try {
                fx.bindGlowMask();
                RenderSystem.enableDepthTest();
                // LEQUAL lets fragments at equal depth pass, not only nearer ones.
                RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
                BufferUploader.drawWithShader(done);
                RenderSystem.disableDepthTest();
            } finally {
                type.clearRenderState();
            }
        }
        // Builders are single-use, but the byte buffers behind them stay in MASK for the next
        // body.
        OPEN.clear();
    }

    /**
     * Routes each render type to its outline type's builder; types without an
     * outline variant are dropped.
     */
    private static final MultiBufferSource MASK_SOURCE = type -> {
        // An outline type is used as is, and any other type maps to its outline variant.
        RenderType outline = type.isOutline() ? type
                : type.outline().orElse(null);
        if (outline == null) {
            return Flat.NONE;
        }
        // One builder per outline type per body. The byte buffer under it is reused across bodies
        // and frames, starting at 256 bytes.
        VertexConsumer vc = OPEN.computeIfAbsent(outline,
                k -> new BufferBuilder(MASK.computeIfAbsent(k, kk -> new ByteBufferBuilder(256)),
                        k.mode(), k.format()));
        return new Flat(vc);
    };

    /**
     * Passes positions and UVs through with the flat mask colour; everything
     * else is dropped. {@link #NONE} drops all.
     */
    private static final class Flat implements VertexConsumer {
        static final Flat NONE = new Flat(null);
        static int r;
        static int g;
        static int b;
        private final VertexConsumer out;

        Flat(VertexConsumer out) {
            this.out = out;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (out != null) {
                // The mask colour replaces the renderer's own at every vertex, taken from the
                // statics set for the current body.
                out.addVertex(x, y, z).setColor(r, g, b, 255);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Ignored, so the renderer's own colour never reaches the mask.
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (out != null) {
                out.setUv(u, v);
            }
            return this;
        }

        /**
         * Overlay, light and normal are not carried into the mask.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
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
