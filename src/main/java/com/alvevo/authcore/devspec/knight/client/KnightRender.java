package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alvevo.authcore.ModItems;
import com.alvevo.authcore.client.fx.CoreFx;
import com.alvevo.authcore.devspec.client.ReidAnimBridge;
import com.alvevo.authcore.devspec.knight.RkBoard;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class KnightRender {
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("reauthcore", "textures/rk_model/knight.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("reauthcore", "textures/rk_model/knight_glow.png");
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("reauthcore", "textures/rk_model/knight_white.png");
    public static float SCALE = 1.4f;
    // World size of one board pixel, in blocks.
    public static float BOARD_PX = 1 / 80f;
    private static GeoModel model;
    private static boolean tried;

    // Fading echoes of knight forms. anim + time are captured at spawn so the echo
    // keeps the pose it was made with.
    private record Ghost(int entity, Vec3 at, float yaw, String anim, float time, long born, boolean grow) {
        Ghost(int entity, Vec3 at, float yaw, String anim, float time, long born) {
            this(entity, at, yaw, anim, time, born, false);
        }
    }
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    // Entity id → remaining ticks of fallback particle smoke.
    private static final Map<Integer, Integer> SMOKE = new HashMap<>();
    // Per-key start time (nanoTime) of the current animation, and that animation's name.
    private static final Map<Integer, long[]> ANIM = new HashMap<>();
    private static final Map<Integer, String> ANIM_NAME = new HashMap<>();

    /**
     * ticks is the act's length in game ticks, and born is the tick it started.
     */
    private record Act(String anim, long born, int ticks) {}
    // The active one-off anim per key (entity id, or -battle id for a knight without an entity).
    private static final Map<Integer, Act> ACTS = new HashMap<>();

    // The roar timeline, in sprite frames (1.5 frames per tick).
    static final int ROAR_PEAK = 71, ROAR_TICKS = 169;
    static float ROAR_CHEST = 1.4f;   // height the growing echoes scale around
    static final int F_SHUDDER = 8, F_CRUSH = 16, F_WHITE = 24, F_BAR = 99, F_ROAR = 107,
            F_END = 253;
    // Frames on which the roar plays a puff sound / spawns a growing echo.
    static final BitSet ROAR_PUFF = new BitSet(), ROAR_GROW = new BitSet();
    static {
        // Builds the roar cue tables once. The timer starts at -20 for frame 64 and reaches 28 at
        // frame 111. That first cycle sets nothing because speed is still 0. Each later cycle is
        // one frame shorter (28 - speed, floored at 14 frames). A puff falls 4 frames before each
        // cycle ends, and growing echoes fall on every third timer value.
        int timer = -20, speed = 0, counter = 0;
        for (int f = 64; f <= F_END; f++) {
            timer++;
            if (timer % 3 == 0 && speed > 0) ROAR_GROW.set(f);
            if (timer == 24 - speed && speed > 0) ROAR_PUFF.set(f);
            if (timer == 28 - speed) {
                counter++;
                speed = Math.min(14, speed + 1);
                // After the 30th cycle the timer is no longer reset, so no more puffs are set;
                // growing echoes continue every third frame until 253.
                if (counter < 30) timer = 0;
            }
        }
    }
    private static long ticks;
    /**
     * Nothing in this file sets this flag; the lean handler only reads it.
     */
    static boolean inGui;   // set while rendering into a GUI: skips the lean offset

    // Entity id → {expiry tick, knight, start tick} of a heart mark.
    private static final Map<Integer, long[]> MARKS = new HashMap<>();
    // Entity id → {start tick, 1 = in the ball / 0 = leaving it}.
    private static final Map<Integer, long[]> ORB = new HashMap<>();
    private static final int ORB_TURN = 20;   // ticks the ball transition takes
    // Ball size in blocks, and the height the riding player is kept above the ground.
    public static float ORB_SIZE = 1.8f, ORB_HOVER = 1.1f;
    private static final float BALL_X = 54.5f, BALL_Y = 40f, BALL_PX = 15f;   // ball sprite anchor and size in pixels
    // First-person arm placement: offset (x mirrored per arm, y, z), scale, and pitch in degrees.
    public static float FP_X = 0.42f, FP_Y = -0.38f, FP_Z = -0.62f, FP_SCALE = 1f, FP_PITCH = -55;
    // Smoothed lean offset [x,y,z] per entity; PUSHED holds the entities whose pose Pre pushed.
    private static final Map<Integer, float[]> LEAN = new HashMap<>();
    /**
     * Filled only by the Pre handler and cleared only by the Post handler.
     */
    private static final java.util.Set<Integer> PUSHED = new java.util.HashSet<>();

    /**
     * Together with lastFrame, maps tick age to the frames it covers at 1.5 frames per tick, so
     * each frame from 1 up is visited exactly once. Age 0 covers frame 1, age 1 covers 2..3, age 2
     * covers 4, and age 3 covers 5..6.
     */
    static int firstFrame(long age) {
        return (int) Math.floor(age * 1.5) + 1;
    }

    static int lastFrame(long age) {
        return (int) Math.floor((age + 1L) * 1.5);
    }

    private KnightRender() {}

    /** Show a heart above an entity for forTicks ticks; a non-positive count clears it. */
    static void mark(int entity, int forTicks, int knight) {
        if (forTicks <= 0) MARKS.remove(entity);
        else MARKS.put(entity, new long[] {ticks + forTicks, knight, ticks});
    }

    /** Draws every live mark's pulsing heart; expired marks and missing entities are dropped first. */
    private static void drawMarks(PoseStack pose, Camera cam, float pt) {
        Minecraft mc = Minecraft.getInstance();
        // Dropping expired and missing entries first guarantees getEntity is non-null in the loop
        // below.
        MARKS.entrySet().removeIf(e -> e.getValue()[0] < ticks || mc.level.getEntity(e.getKey()) == null);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        for (var e : MARKS.entrySet()) {
            Entity t = mc.level.getEntity(e.getKey());
            if (t == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            // The heart rises over its first 10 ticks and shows frame 1 during them, then frame 0.
            float age = ticks - e.getValue()[2] + pt, rise = Math.min(1f, age / 10f);
            Vec3 at = t.getPosition(pt).add(0, t.getBbHeight() * (0.6 + 0.6 * rise) + 0.25, 0);
            // The pulse uses only the positive half of the sine, so the size never shrinks below
            // the base.
            float sway = (1f + 0.12f * (float) Math.max(0, Math.sin(age * 0.45))) * 0.045f;
            KnightSmoke.sprite(pose, cam, at, "spr_heart", age < 10 ? 1 : 0, sway, 8, 8);
        }
    }

    private static GeoModel model() {
        // Loading is tried only once. A failed load leaves the model null, and every render
        // handler then returns early.
        if (!tried) { tried = true; model = GeoModel.load("/assets/reauthcore/rk/knight.geo.json", "/assets/reauthcore/rk/knight.animation.json"); }
        return model;
    }

    /** Smoke and sound for an entity turning into (on) or out of the knight form. */
    static void transform(Entity e, boolean on) {
        // Without world effects, fall back to a few ticks of particle smoke.
        if (CoreFx.worldEffects()) KnightSmoke.start(e, ticks, on);
        else SMOKE.put(e.getId(), 24);
        // The sound plays whether or not world effects are on.
        RkClient.sound(on ? "snd_knight_puff" : "snd_knight_teleport", 1f);
    }

    /** Start the roar animation and, with world effects on, its smoke. */
    static void roar(int id) {
        ACTS.put(id, new Act("roar", ticks, ROAR_TICKS));
        // The act is recorded even when the entity is not loaded. Only the smoke needs the entity.
        Entity e = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(id);
        if (e != null && CoreFx.worldEffects()) KnightSmoke.roar(id, ticks);
    }

    /** The roar's sprite frame this instant (1.5 frames per tick), or -1 when not roaring. */
    static float roarFrame(int id, float pt) {
        Act a = ACTS.get(id);
        // Uses the same 1.5 frames per tick as the cue tables, so frame numbers line up with F_*
        // and the BitSets.
        return a == null || !a.anim.equals("roar") ? -1f : (ticks - a.born + pt) * 1.5f;
    }

    /** Play the attack animation and the cut sound. */
    static void blow(int id) {
        ACTS.put(id, new Act("attack", ticks, 20));
        RkClient.sound("snd_knight_cut2", 1.2f);
    }

    /** Enter (on) or leave the ball; without fx the transition counts as already finished. */
    static void orb(int id, boolean on, boolean fx) {
        // Without fx the start is backdated by ORB_TURN, so the transition counts as finished at
        // once. A leaving entry then stops counting as balled and is dropped on the next draw.
        ORB.put(id, new long[] {fx ? ticks : ticks - ORB_TURN, on ? 1 : 0});
        if (fx) RkClient.sound(on ? "snd_knight_jump_quick" : "snd_knight_jump", 1f);
    }

    private static boolean balled(int id) {
        long[] o = ORB.get(id);
        // Leaving entries still count as balled until their 20-tick transition ends, so the knight
        // stays hidden while the ball shrinks.
        return o != null && (o[1] == 1 || ticks - o[0] < ORB_TURN);
    }

    /** Draw the ball for every entity in ORB: the transition frames first, then the looping fly sprite. */
    private static void drawOrbs(PoseStack pose, Camera cam, float pt) {
        Minecraft mc = Minecraft.getInstance();
        ORB.entrySet().removeIf(e -> mc.level.getEntity(e.getKey()) == null
                || (e.getValue()[1] == 0 && ticks - e.getValue()[0] >= ORB_TURN));
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        for (var e : ORB.entrySet()) {
            Entity k = mc.level.getEntity(e.getKey());
            if (k == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            long age = ticks - e.getValue()[0];
            boolean in = e.getValue()[1] == 1;
            Vec3 feet = k.getPosition(pt);
            if (age < ORB_TURN) {
                // Two ticks per transition frame give frames 0..9. Entering plays 9 down to 0 and
                // leaving plays 0 up to 9.
                int half = (int) (age / 2);
                int frame = in ? 9 - half : half;
                // Frames 0..4 scale the sprite from the smoke size up to the ball size and
                // move it from the feet to the ball centre.
                float k0 = frame < 5 ? (5 - frame) / 5f : 0;
                float px = KnightSmoke.PX + (ORB_SIZE / BALL_PX - KnightSmoke.PX) * k0;
                float ax = BALL_X, ay = 76 + (BALL_Y - 76) * k0;
                Vec3 at = feet.add(0, 36 * KnightSmoke.PX * (1 - k0) + (ORB_SIZE / 2) * k0, 0);
                KnightSmoke.sprite(pose, cam, k0 > 0 ? at : feet,
                        "spr_roaringknight_ball_transition", frame, px, ax, k0 > 0 ? ay : 76);
            } else
                KnightSmoke.sprite(pose, cam, feet.add(0, ORB_SIZE / 2, 0),
                        "spr_roaringknight_ball_fly", (int) (age / 2 % 5), ORB_SIZE / BALL_PX, BALL_X, BALL_Y);
        }
    }

    /** White-out strength during the roar: ramps up from F_WHITE, cut off at F_ROAR. */
    private static float white(int id) {
        float f = roarFrame(id, 0);
        if (f < 0 || f >= F_ROAR) return 0;
        // Ramps over 48 frames: frame 24 gives 0, frame 48 gives 0.5, and frames 72..106 give 1.
        return Math.max(0, Math.min(1, (f - F_WHITE) / 48f));
    }

    /** Random one-pixel shake during the roar's build-up (F_SHUDDER until F_ROAR), or null. */
    private static Vec3 shudder(int id) {
        float f = roarFrame(id, 0);
        if (f < F_SHUDDER || f >= F_ROAR) return null;
        // Seeded from the tick and the id, so the shake holds still across render frames within
        // one tick and differs between knights.
        net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create(ticks * 31L + id);
        float px = KnightSmoke.rpx();
        return new Vec3((r.nextInt(3) - 1) * px, (r.nextInt(3) - 1) * px, (r.nextInt(3) - 1) * px);
    }

    /** While the local player rides the ball: keep them flying and lift them when they are
     *  closer than ORB_HOVER to the ground. */
    private static void hover(Minecraft mc) {
        LocalPlayer p = mc.player;
        long[] o = p == null ? null : ORB.get(p.getId());
        if (o == null || o[1] != 1) return;
        // Abilities are only touched when flying is off, so the update is not re-sent every tick.
        if (!p.getAbilities().flying) { p.getAbilities().flying = true; p.onUpdateAbilities(); }
        Vec3 from = p.position().add(0, 0.05, 0);
        // Casts ORB_HOVER + 1 blocks down from just above the feet. A miss counts as a gap of
        // ORB_HOVER + 1, so no push is applied.
        var hit = mc.level.clip(new net.minecraft.world.level.ClipContext(from, from.add(0, -ORB_HOVER - 1, 0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.ANY, p));
        double gap = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? ORB_HOVER + 1
                : from.y - hit.getLocation().y;
        if (gap < ORB_HOVER) {   // push up toward the hover height
            Vec3 dm = p.getDeltaMovement();
            // Pushes 0.4 of the shortfall and never slows a faster rise. A gap of 0.6 with a hover
            // of 1.1 gives 0.2 upward.
            p.setDeltaMovement(dm.x, Math.max(dm.y, (ORB_HOVER - gap) * 0.4), dm.z);
        }
    }

    static void tick() {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        hover(mc);
        KnightSmoke.tick(ticks);
        // Also runs the roar's per-tick cues. An act keyed by an entity id whose entity is not in
        // the level is dropped along with an act that has run out.
        ACTS.entrySet().removeIf(e -> {
            long age = ticks - e.getValue().born;
            Entity k = mc.level.getEntity(e.getKey());
            if (e.getValue().anim.equals("roar") && k != null) roarTick(mc, k, age);
            return age >= e.getValue().ticks || (k == null && e.getKey() >= 0);
        });

        // Fallback particle smoke for transforms when world effects are off.
        SMOKE.entrySet().removeIf(e -> {
            Entity k = mc.level.getEntity(e.getKey());
            if (k != null) for (int i = 0; i < 6; i++) {
                double a = mc.level.random.nextDouble() * Math.PI * 2, r = 0.2 + mc.level.random.nextDouble() * 0.4;
                mc.level.addParticle(i % 2 == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.LARGE_SMOKE,
                        k.getX() + Math.cos(a) * r, k.getY() + 0.8 + mc.level.random.nextDouble() * 1.4, k.getZ() + Math.sin(a) * r,
                        Math.cos(a) * 0.05, 0.03, Math.sin(a) * 0.05);
            }
            // The countdown runs even when the entity is missing, so the entry still expires.
            e.setValue(e.getValue() - 1);
            return e.getValue() <= 0;
        });

        // Every 3 ticks, echo each knight form and each entity-less battle knight.
        if (ticks % 3 == 0) {
            for (int id : RkClient.FORMS) {
                Entity k = mc.level.getEntity(id);
                // No echoes while roaring or inside the ball.
                boolean roaring = ACTS.containsKey(id) && ACTS.get(id).anim.equals("roar");
                // anim() here can also restart the key's animation clock when the wanted animation
                // changed.
                if (k != null && !roaring && !balled(id)) GHOSTS.add(new Ghost(id, k.position(), k.getYRot(), anim(id, null), animTime(id), ticks));
            }
            for (RkClient.View v : RkClient.BATTLES.values())
                if (v.knightEntity < 0 && v.ended < 0 && v.id >= 0)
                    GHOSTS.add(new Ghost(-v.id, v.knightPos, v.knightYaw, anim(-v.id, v), animTime(-v.id), ticks));
        }
        // Echoes are added every 3 ticks and removed once older than 20 ticks, so at most 7 plain
        // echoes per knight are alive at a time.
        GHOSTS.removeIf(g -> ticks - g.born > 20);
    }

    /** Per-tick roar cues for the frames passed this tick: sounds for nearby players and
     *  growing echoes. */
    private static void roarTick(Minecraft mc, Entity k, long age) {
        // Sounds only play within 48 blocks, but growing echoes are added at any distance.
        boolean near = mc.player != null && k.distanceTo(mc.player) < 48;
        for (int f = firstFrame(age); f <= lastFrame(age); f++) {
            if (near && f == F_WHITE) RkClient.sound("snd_knight_stretch", 0.75f);
            if (near && f == F_ROAR)
                RkClient.sound("snd_knight_roar", 1f);
            if (near && ROAR_PUFF.get(f)) RkClient.sound("snd_knight_puff_p015", 1f);
            if (ROAR_GROW.get(f))
                GHOSTS.add(new Ghost(k.getId(), k.position(), k.getYRot(), anim(k.getId(), null), animTime(k.getId()), ticks, true));
        }
    }

    /** Maps a battle attack id to the knight animation played during it. */
    static String attackAnim(String id) {
        return switch (id) {
            case "flurry" -> "slash";
            case "vortex" -> "swing2";
            case "rotating" -> "ultra_slash_prepare";
            case "stars" -> "point";
            case "tracking" -> "summon";
            case "tunnel" -> "swing";
            case "roaring" -> "finale";
            default -> "idle";
        };
    }

    /** Play an animation on a knight for forTicks ticks. */
    static void act(int id, String anim, int forTicks) { ACTS.put(id, new Act(anim, ticks, forTicks)); }
    static void stopAct(int id) { ACTS.remove(id); }

    private static String anim(int key, RkClient.View v) {
        // With several battles naming this entity, the last one iterated wins.
        if (v == null) for (RkClient.View w : RkClient.BATTLES.values()) if (w.knightEntity == key) v = w;
        Act a = ACTS.get(key);
        // While a battle is in its attack state, the attack decides the animation.
        String want = a != null ? a.anim : "idle";
        // State 4 overrides any act for the key.
        if (v != null && v.state == 4) want = attackAnim(v.attackId);
        // A new animation restarts its clock.
        if (!want.equals(ANIM_NAME.get(key))) { ANIM_NAME.put(key, want); ANIM.put(key, new long[] {System.nanoTime()}); }
        return want;
    }

    /** Real-time seconds since the key's current animation started. */
    private static float animTime(int key) {
        long[] t = ANIM.get(key);
        // A key with no started animation reads as time 0.
        return t == null ? 0f : (System.nanoTime() - t[0]) / 1e9f;
    }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOW)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // With no model the event is left alone and the vanilla player renders. Once in form, the
        // vanilla render is cancelled even while hidden in the ball.
        if (!RkClient.FORMS.contains(event.getEntity().getId()) || model() == null) return;
        event.setCanceled(true);
        if (balled(event.getEntity().getId())) return;   // hidden inside the ball
        PoseStack pose = event.getPoseStack(); pose.pushPose();
        float yaw = net.minecraft.util.Mth.rotLerp(event.getPartialTick(),
                event.getEntity().yBodyRotO, event.getEntity().yBodyRot);
        int id = event.getEntity().getId();
        // The shake is applied before the model's own rotation, so it moves the whole knight in
        // world axes.
        Vec3 sh = shudder(id); if (sh != null) pose.translate(sh.x, sh.y, sh.z);
        draw(pose, event.getMultiBufferSource(), yaw, anim(id, null), animTime(id),
                event.getPackedLight(), 1f, 1f, 1f, 1f, false, white(id));
        pose.popPose();
    }

    private static void draw(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buf,
                             float yaw, String anim, float time, int light, float r, float g, float b, float a, boolean ghost) {
        draw(pose, buf, yaw, anim, time, light, r, g, b, a, ghost, 0);
    }

    /** One knight instance. `white` 0..1 lays a full-bright white layer over the body; at 1 only
     *  the white texture is drawn. Ghosts are drawn translucent without the glow layer. */
    private static void draw(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buf,
                             float yaw, String anim, float time, int light, float r, float g, float b, float a, boolean ghost, float white) {
        pose.pushPose();
        // 180 - yaw turns the model from its own facing to the entity's body yaw.
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
        pose.scale(SCALE, SCALE, SCALE);
        // At full white the base and glow layers are skipped, and only the white texture is drawn
        // full bright.
        if (white >= 1) {
            model.render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(WHITE)), anim, time, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 1, 1, 1, 1);
        } else if (white > 0) {
            model.render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(TEX)), anim, time, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, r, g, b, a);
            model.render(pose, buf.getBuffer(RenderType.entityTranslucent(WHITE)), anim, time, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 1, 1, 1, white);
        } else if (ghost) {
            model.render(pose, buf.getBuffer(RenderType.entityTranslucent(TEX)), anim, time, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, r, g, b, a);
        } else {
            model.render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(TEX)), anim, time, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, r, g, b, a);
            model.render(pose, buf.getBuffer(RenderType.entityTranslucentEmissive(GLOW)), anim, time, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 1, 1, 1, 1);
        }
        pose.popPose();
    }

    /** First person in knight form: replace the hands with the model's two arm bones. */
    @SubscribeEvent
    public static void onHand(net.minecraftforge.client.event.RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !RkClient.FORMS.contains(mc.player.getId()) || model() == null) return;
        event.setCanceled(true);
        // Both hand events are cancelled, but both arms are drawn only on the main hand pass, so
        // they appear once per frame.
        if (event.getHand() != InteractionHand.MAIN_HAND || balled(mc.player.getId())) return;   // the ball hides the arms
        int id = mc.player.getId();
        String anim = anim(id, null); float time = animTime(id);
        PoseStack pose = event.getPoseStack();
        var buf = event.getMultiBufferSource();
        // Each arm is placed relative to the camera, around that arm's own pivot.
        for (String[] arm : new String[][] {{"left_arm", "-1"}, {"right_arm", "1"}}) {
            // -1 and 1 mirror FP_X for the left and right arm.
            float side = Float.parseFloat(arm[1]);
            float[] piv = model.pivot(arm[0]);
            pose.pushPose();
            pose.translate(side * FP_X, FP_Y, FP_Z);   // relative to the camera: right / down / into-screen
            pose.mulPose(Axis.XP.rotationDegrees(FP_PITCH));
            pose.scale(FP_SCALE, FP_SCALE, FP_SCALE);
            // Pivots are in model pixels (16 per block). Shifting by the negated pivot puts the
            // arm's pivot at the placed point, so pitch and scale act around it.
            pose.translate(-piv[0] / 16f, -piv[1] / 16f, -piv[2] / 16f);
            // Partial white does not show in first person. Only full white swaps the texture and
            // drops the glow.
            net.minecraft.resources.ResourceLocation tex = white(id) >= 1 ? WHITE : TEX;
            model.renderBone(pose, buf.getBuffer(RenderType.entityCutoutNoCull(tex)), arm[0], anim, time, event.getPackedLight(), net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            if (tex == TEX)
                model.renderBone(pose, buf.getBuffer(RenderType.entityTranslucentEmissive(GLOW)), arm[0], anim, time, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /** Offset a battling entity's render by its lean. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onLivingPre(net.minecraftforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        // With no push here, PUSHED stays unset and Post pops nothing, keeping the pose stack
        // balanced.
        if (inGui) return;
        float[] off = lean(event.getEntity());
        if (off == null) return;   // no push = no pop
        event.getPoseStack().pushPose();
        event.getPoseStack().translate(off[0], off[1], off[2]);
        // Post pops only for ids recorded here. A Pre without a matching Post would leave the id
        // set for the next render of that entity.
        PUSHED.add(event.getEntity().getId());
    }

    /** Pops only what the Pre handler pushed. */
    @SubscribeEvent
    public static void onLivingPost(net.minecraftforge.client.event.RenderLivingEvent.Post<?, ?> event) {
        if (PUSHED.remove(event.getEntity().getId())) event.getPoseStack().popPose();
    }

    /** Eased offset of an entity following its soul on the board, or null if it is not in a
     *  battle's attack state. */
    private static float[] lean(net.minecraft.world.entity.LivingEntity e) {
        for (RkClient.View v : RkClient.BATTLES.values()) {
            if (v.state != 4 || v.board == null) continue;
            for (int j = 0; j < v.entities.length; j++) {
                if (v.entities[j] != e.getId()) continue;
                RkBoard b = v.board;
                // Souls are indexed in parallel with the battle's entities. An entity without a
                // soul gets no lean.
                RkBoard.RkSoul s = j < b.souls.length ? b.souls[j] : null;
                if (s == null) return null;
                Vec3 axis = e.position().subtract(v.knightPos);
                Vec3 side = new Vec3(-axis.z, 0, axis.x).normalize();
                // Sideways by the soul's x offset from the box centre, up by its height above it.
                float lx = (s.x - b.bx) / Math.max(1, b.bhw) * 0.8f;
                // Board y grows downward, so only a soul above the centre lifts the entity, by up
                // to 0.4 blocks at the box edge.
                float ly = Math.max(0, (b.by - s.y) / Math.max(1, b.bhh)) * 0.4f;
                float[] cur = LEAN.computeIfAbsent(e.getId(), k -> new float[3]);
                float tx = (float) side.x * lx, tz = (float) side.z * lx;
                // Closes 30% of the gap on each render call, so the easing speed follows the frame
                // rate.
                cur[0] += (tx - cur[0]) * 0.3f;   // ease into the pose
                cur[1] += (ly - cur[1]) * 0.3f;
                cur[2] += (tz - cur[2]) * 0.3f;
                return cur;
            }
        }
        // Clearing the smoothed offset makes the next battle lean start from zero.
        LEAN.remove(e.getId());
        return null;
    }

    @SubscribeEvent
    public static void onRenderLevel(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        // Everything below draws once per frame, after particles.
        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Camera cam = event.getCamera();
        Vec3 cp = cam.getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        KnightSmoke.render(pose, buf, cam, ticks, event.getPartialTick());
        RkWorldView.render(pose, buf, cam);
        if (!ORB.isEmpty()) drawOrbs(pose, cam, event.getPartialTick());
        if (!MARKS.isEmpty()) drawMarks(pose, cam, event.getPartialTick());

        if (model() != null) {
            // Battle knights without an entity, drawn full bright at their battle position.
            for (RkClient.View v : RkClient.BATTLES.values()) {
                if (v.knightEntity < 0 && v.ended < 0 && v.id >= 0) {
                    pose.pushPose();
                    pose.translate(v.knightPos.x - cp.x, v.knightPos.y - cp.y, v.knightPos.z - cp.z);
                    // Entity-less knights have no light sample of their own, so they are drawn at
                    // full block and sky light.
                    int light = net.minecraft.client.renderer.LightTexture.pack(15, 15);
                    draw(pose, buf, v.knightYaw, anim(-v.id, v), animTime(-v.id), light, 1, 1, 1, 1, false);
                    pose.popPose();
                }
            }

            // Echoes: dark ghosts fading and drifting backwards, or roar echoes growing and fading.
            // The local player's own echo is skipped in first person, where it would fill the screen.
            boolean fp = mc.options.getCameraType().isFirstPerson();
            for (Ghost g : GHOSTS) {
                if (fp && mc.player != null && g.entity == mc.player.getId()) continue;
                if (g.grow) {
                    // Roar echoes fade by 0.1 and grow by 0.1 per sprite frame.
                    float f = (ticks - g.born + event.getPartialTick()) * 1.5f;
                    // At 1.5 frames per tick, alpha hits 0 after 10 frames (about 6.7 ticks) when
                    // the scale is 2. The entry lingers until tick() drops it at 20 ticks.
                    float a = 1 - 0.1f * f, s = 1 + 0.1f * f;
                    if (a <= 0) continue;
                    pose.pushPose();
                    // Moves to chest height, scales there, then moves back down, so the echo grows
                    // around the chest instead of the feet.
                    pose.translate(g.at.x - cp.x, g.at.y + ROAR_CHEST - cp.y, g.at.z - cp.z);   // scale around chest height
                    pose.scale(s, s, s);
                    pose.translate(0, -ROAR_CHEST, 0);
                    draw(pose, buf, g.yaw, g.anim, g.time, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, 1, 1, 1, a, true);
                    pose.popPose();
                    continue;
                }
                // Fades from 0.6 to 0 over exactly 20 ticks, which matches the removal age in
                // tick().
                float k = 0.6f - 0.03f * (ticks - g.born + event.getPartialTick());
                if (k <= 0) continue;
                // The echo drifts 0.1 blocks per tick opposite the yaw it was made with, on the
                // horizontal plane only.
                Vec3 back = Vec3.directionFromRotation(0, g.yaw).scale(-0.1 * (ticks - g.born + event.getPartialTick()));
                pose.pushPose();
                pose.translate(g.at.x + back.x - cp.x, g.at.y - cp.y, g.at.z + back.z - cp.z);
                draw(pose, buf, g.yaw, g.anim, g.time, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, 0.05f, 0.04f, 0.08f, k, true);
                pose.popPose();
            }
            // Flushes the knight layers before the boards, which draw through their own paths.
            buf.endBatch();
        }

        // Battle boards as floating panels in the world.
        boolean myScreen = mc.screen instanceof BattleScreen;
        for (RkClient.View v : RkClient.BATTLES.values()) {
            if (v.board == null || v.id < 0) continue;
            // Skipped only while a BattleScreen is open and this battle involves the local player.
            if (myScreen && (v.myIndex() >= 0 || v.knightIsMe())) continue; // the player's own battle is on the screen
            RkClient.advance(v);
            worldBoard(pose, cam, cp, v);
        }
    }

    /** Draw a battle board as a flat panel hovering between the knight and its first opponent —
     *  same BattleScreen.paint path, just a PoseStack fed in world coordinates. */
    private static void worldBoard(PoseStack pose, Camera cam, Vec3 cp, RkClient.View v) {
        Minecraft mc = Minecraft.getInstance();
        // With no opponent loaded, the panel hovers over the knight alone.
        Entity opp = v.entities.length > 0 ? mc.level.getEntity(v.entities[0]) : null;
        Vec3 a = v.knightPos, b = opp != null ? opp.position() : a;
        // The panel floats 2.4 blocks above the midpoint of the knight and its first opponent.
        Vec3 at = a.add(b).scale(0.5).add(0, 2.4, 0);
        RkBoard bd = v.board;
        pose.pushPose();
        pose.translate(at.x - cp.x, at.y - cp.y, at.z - cp.z);
        pose.mulPose(Axis.YP.rotationDegrees(-cam.getYRot()));   // face the camera horizontally
        // Negative x and y turn board pixel coordinates (y down) into world space facing the
        // camera.
        pose.scale(-BOARD_PX, -BOARD_PX, BOARD_PX);              // 1 board px, screen-oriented
        pose.translate(-bd.bx, -bd.by, 0);                       // board centre on the hover point
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        // Dark backing plate, then the box.
        RkSprites.rect(pose, bd.bx - bd.bhw - 12, bd.by - bd.bhh - 12, bd.bx + bd.bhw + 12, bd.by + bd.bhh + 12, 0x000000, 0.55f);
        // Layers are offset by half a board pixel so coplanar draws do not fight in depth.
        pose.translate(0, 0, -0.5f);   // each layer slightly in front of the previous one
        RkSprites.draw(pose, "spr_battlebg_0", 0, bd.bx + bd.boxOffX, bd.by + bd.boxOffY,
                bd.bhw / 37.5f, bd.bhh / 37.5f, bd.bangle, 0xC000, bd.boxShown);
        // One shared target: the pose must be set before each paint, since the previous board's
        // pose is still in it.
        worldGfx.pose = pose;
        BattleScreen.paint(worldGfx, bd);
        pose.translate(0, 0, -0.5f);
        // Bounded by both the souls array and v.n.
        for (int i = 0; i < bd.souls.length && i < v.n; i++)
            if (!v.dead[i]) RkSprites.draw(pose, "spr_heart", 0, bd.souls[i].x - 8, bd.souls[i].y - 8, 1, 1, 0, 0xFF0000, 1);
        // Restores culling that was disabled for the two-sided panel.
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        pose.popPose();
    }

    /** Shared graphics target for world boards; its pose is set per board. */
    private static final RkSprites.Gfx worldGfx = new RkSprites.Gfx(null);

    @EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent
        public static void onClientSetup(net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent event) {
            // Slot key 3 opens the attack wheel while in form.
            com.alvevo.authcore.client.SlotTakers.register("reauthcore:rk", com.alvevo.authcore.client.SlotTakers.SPEC,
                    1 << 2, KnightBar::takesSlot, KnightBar::slot);
            // Registration is queued onto the main thread because client setup handlers can run in
            // parallel. The property reads 1 only while the holding entity is moving.
            event.enqueueWork(() -> net.minecraft.client.renderer.item.ItemProperties.register(ModItems.BLACK_KNIFE.get(),
                    ResourceLocation.fromNamespaceAndPath("reauthcore", "rk_rite"),
                    (stack, level, entity, seed) -> entity != null && ReidAnimBridge.moving(entity) ? 1 : 0));
        }
    }
}
