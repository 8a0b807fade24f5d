package com.alvevo.authcore.devspec;

import com.alvevo.authcore.ModItems;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.api.Immunity;
import com.alvevo.authcore.api.Seize;
import com.alvevo.authcore.cinema.Cinema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "reauthcore")
public final class ReidMoves {

    // ===== chain: jab, slash, knee, elbow, kick — one per press ============================
    static final String[] CHAIN_POSE = {
            "rva_jab", "rva_slash", "rva_knee", "rva_elbow", "rva_kick"
    };
    /**
     * LENGTH, HIT, REACH, DAMAGE, SHARE and FLAT are parallel, indexed by move − 1, and every HIT
     * falls inside its LENGTH.
     */
    private static final int[] LENGTH = {6, 6, 8, 8, 10};   // ticks, one per move
    private static final int[] HIT = {3, 4, 4, 4, 5};   // tick the hit lands
    private static final double[] REACH = {3.4, 3.4, 2.8, 2.6, 3.4};
    private static final float[] DAMAGE = {12f, 12f, 16f, 16f, 24f};
    private static final float[] SHARE = {0.06f, 0.06f, 0.08f, 0.08f, 0.12f};
    private static final float[] FLAT = {12f, 13f, 14f, 15f, 17f};   // added on top of the share
    private static final int WINDOW = 12;  // ticks after a move in which the next press continues the chain
    private static final float BACKHAND_ROLL = -35f;
    static final double BLITZ_RANGE = 24;
    private static final float SKY_DAMAGE = 60f;
    private static final float DISCHARGE_DAMAGE = 2f;
    private static final float RUSH_DAMAGE = 18f;
    private static final double SKY_RANGE = 32;
    private static final double DISCHARGE_RADIUS = 7;
    private static final double HUNDRED_RADIUS = 8;
    private static final double RUSH_REACH = 2.2;
    private static final double RUSH_MAX_DIST = 24.5;
    private static final int CD_SKY = 120;
    private static final int CD_DISCHARGE = 30;
    private static final int CD_SEVER = 80;
    private static final int CD_HUNDRED = 20 * 60;
    private static final int CD_RUSH = 30;
    public static final int RUSH_LAND = 16;
    private static final int CD_FRISBEE = 15 * 20;
    private static final int FRISBEE_GRAB = 3;  // tick of the grab
    private static final int FRISBEE_SLAM = 8;  // tick of the slam
    private static final int FRISBEE_KICK = 14; // tick of the kick
    private static final float[] FRISBEE_SHARE = {0.15f, 0.10f}; // slam, kick
    private static final float[] FRISBEE_FLAT = {14f, 12f};
    public static final int GRANT_RELEASE = 34; // tick the grant light is released

    // ===== idles: a random one after standing still a while ===============================
    private static final String[] IDLES = {"rva_yawn", "rva_ear", "rva_scratch", "rva_grant"};
    /**
     * Parallel to IDLES.
     */
    private static final int[] IDLE_LEN = {40, 36, 30, 24};     // ticks per idle
    /**
     * 900 ticks (45 s) plus up to 599 more, so idles come 45 to 75 seconds apart.
     */
    private static final int IDLE_MIN = 20 * 45;
    private static final int IDLE_SPAN = 20 * 30;

    static final int HOLD = 9;        // strong slowness while it lands
    static final int LINES_TICKS = 40;
    static final int OPEN = 52;
    private static final int YIELD_WINDOW = 100; // ticks to confirm a yield

    /** Per-player move state. */
    static final class State {
        /**
         * 1 to 5 once a chain has started; 0 before the first.
         */
        int move;
        long readyAt;                 // game time when the next move may start
        String charging;              // the move being gathered, if any
        long chargeSince;
        /**
         * Per key, the game time from which it is ready again; a missing key means ready.
         */
        final Map<String, Long> cd = new HashMap<>();
        final List<CompoundTag> held = new ArrayList<>();           // caught projectiles, thrown back later
        /**
         * Starts far in the past, so a confirm sent before any ask fails: now − (−1000) is always
         * more than 100.
         */
        long yieldAskedAt = -1000;
        boolean aura;
        long nextIdle;                           // game time; 0 = not yet scheduled
        long idleUntil;                          // animation playing until then
        Vec3 lastPos = Vec3.ZERO;
    }
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Long> AURA_SCENE = new HashMap<>();

    /** Last time (ms) a scene played, per player. */
    private static final Map<UUID, Long> SKY_SCENE = new HashMap<>();
    private static final long SCENE_GAP_MS = 60_000;
    private static final long SKY_SCENE_GAP_MS = 15_000;

    /** Plays a cinema scene; an unknown id is logged. */
    static void scene(net.minecraft.server.level.ServerPlayer viewer, String id,
                      java.util.Map<String, net.minecraft.world.entity.Entity> roles) {
        // An unknown scene is logged and the move carries on without it.
        try {
            com.alvevo.authcore.cinema.Cinema.play(viewer, "reauthcore:" + id, roles);
        } catch (IllegalArgumentException e) {
            com.alvevo.authcore.ReAuthCore.LOGGER.warn("[rva] {}", e.getMessage());
        }
    }

    /**
     * Uses wall-clock milliseconds, not game time. The time is stored only when it returns true,
     * so the gap counts from the last scene actually played. A player's first call is always due.
     */
    private static boolean due(Map<UUID, Long> last, net.minecraft.server.level.ServerPlayer p, long gap) {
        long now = System.currentTimeMillis();
        Long at = last.get(p.getUUID());
        if (at != null && now - at < gap) return false;
        last.put(p.getUUID(), now);
        return true;
    }

    static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), u -> new State());
    }

    private ReidMoves() {
    }

    /** In form, not spectating, chopsticks in the main hand. */
    static boolean holds(Player p) {
        return ReidSpec.is(p) && !p.isSpectator() && p.getMainHandItem().is(ModItems.CHOPSTICKS.get());
    }

    // ===== later: deferred actions run on the server tick ===================================

    private record Later(long at, Runnable then) {
    }

    private static final List<Later> LATER = new ArrayList<>();

    static {
        // the scene's death cue only kills a player who is yielding
        Cinema.on("reauthcore:rva_die", ctx -> {
            // Registered once, when the class loads. A cue for a viewer who is no longer yielding
            // kills no one.
            if (ReidSpec.yielding(ctx.viewer())) ctx.viewer().kill();
        });
    }

    /** Runs {@code then} after {@code ticks} server ticks. */
    static void later(ServerPlayer p, int ticks, Runnable then) {
        LATER.add(new Later(p.server.getTickCount() + ticks, then));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Uses the server tick count, not level game time, so these delays and the cooldowns (game
        // time) run on different clocks.
        long now = event.getServer().getTickCount();
        List<Later> due = new ArrayList<>();
        // Due actions are first moved out of the list and only then run. An action that schedules
        // more, such as the kick scheduling spins, can add to LATER without upsetting this
        // iteration; those run on a later pass.
        for (var it = LATER.iterator(); it.hasNext(); ) {
            Later l = it.next();
            if (l.at() <= now) {
                due.add(l);
                it.remove();
            }
        }
        for (Later l : due) {
            try {
                l.then().run();
            } catch (RuntimeException e) {
                ReAuthCore.LOGGER.error("[rva] a move failed", e);
            }
        }
    }

    // ===== entry: key presses, relayed by the client ========================================

    static void handle(ServerPlayer p, int action, int target) {
        State s = of(p);
        // Aura, yield and voice keys work without the chopsticks; every later action needs
        // holds().
        if (action == ReidNet.AURA) { // aura toggle
            if (ReidSpec.is(p)) aura(p, s, !s.aura);
            return;
        }
        if (action == ReidNet.YIELD_ASK) { // ask to yield
            if (!ReidSpec.is(p)) return;
            s.yieldAskedAt = p.level().getGameTime();
            p.displayClientMessage(Component.translatable("reauthcore.rva.yield_ask")
                    .withStyle(ChatFormatting.DARK_RED), true);
            return;
        }
        if (action == ReidNet.YIELD_CONFIRM) { // confirm the yield
            // The confirm must arrive within 100 ticks (5 s) of the ask.
            if (ReidSpec.is(p)
                    && p.level().getGameTime() - s.yieldAskedAt <= YIELD_WINDOW) yieldNow(p);
            return;
        }
        if (action == ReidNet.VOICE) { // voice key
            ReidVoice.key(p, target);
            return;
        }
        if (!holds(p)) return;
        // −1 means no target; an id that no longer resolves also gives null.
        Entity t = target >= 0 ? p.level().getEntity(target) : null;
        switch (action) {
            case ReidNet.CHAIN -> chain(p, s, t);
            case ReidNet.DASH -> dash(p, t);
            case ReidNet.SKY_CHARGE, ReidNet.HUNDRED_CHARGE -> charge(p, s, action);
            case ReidNet.SKY_RELEASE -> sky(p, s, t);
            case ReidNet.DISCHARGE -> discharge(p, s);
            case ReidNet.SEVER -> sever(p, s, t);
            case ReidNet.HUNDRED_RELEASE -> hundred(p, s, t);
            case ReidNet.THROW -> throwBack(p, s, t);
            case ReidNet.CANCEL -> {
                if (s.charging != null) {
                    s.charging = null;
                    ReidNet.fx(p, "stop", -1);
                }
            }
            case ReidNet.RUSH -> rushCharge(p, s);
            case ReidNet.RUSH_END -> rushRelease(p, s, target);
            case ReidNet.STAB -> stab(p, s, t);
            case ReidNet.THROW_ALL -> throwAll(p, s, t);
            case 22 -> frisbee(p, s, t);
            default -> {
            }
        }
    }

    private static boolean ready(ServerPlayer p, State s, String key) {
        return p.level().getGameTime() >= s.cd.getOrDefault(key, 0L);
    }

    private static void cooldown(ServerPlayer p, State s, String key, int ticks) {
        s.cd.put(key, p.level().getGameTime() + ticks);
        // The cooldown display goes to him alone, and the cooldown starts at cast, before the move
        // lands.
        ReidNet.fxTo(p, p, "cd_" + key, ticks);
    }

    /** One hit; never on himself. */
    static void strike(ServerPlayer p, LivingEntity e, float damage) {
        if (e == p || !e.isAlive()) return;
        if (e instanceof Player && ReidSpec.gentle(p)) {
            // Example: a player at 5 health takes at most 4. At 0.5 health the cap is 0, and the
            // hurt call below is skipped entirely.
            damage = Math.min(damage, Math.max(0f, e.getHealth() - 1f)); // gentle hands never finish a person
        }
        // Clears the hurt cooldown so hits in quick succession each land, such as the three rush
        // blows in one tick, instead of being ignored.
        e.invulnerableTime = 0;
        if (damage > 0) e.hurt(p.damageSources().playerAttack(p), damage);
        p.resetAttackStrengthTicker();
        ReidVoice.fought(p);
    }

    /** Damage as a share of max health plus a flat part; the health drop is enforced. */
    static void strikeShare(ServerPlayer p, LivingEntity e, float share, float extra) {
        if (e == p || !e.isAlive()) return;
        // Creative and spectator players are skipped before any damage, because strike does not
        // check for them.
        if (e instanceof Player pl && (pl.getAbilities().invulnerable || pl.isSpectator())) return;
        // Example: a 20-health mob hit by the jab (share 0.06, flat 12) takes 1.2 + 12 = 13.2, so
        // want is 6.8. A 300-health target hit by the kick (0.12, 17) takes 53.
        float damage = e.getMaxHealth() * share + extra;
        float before = e.getHealth();
        strike(p, e, damage);
        // Death from the blow itself ends here; the forced drop only applies to a target that
        // lived through it.
        if (!e.isAlive()) return;
        float want = before - damage; // the health this blow should leave
        // A gentle hand never leaves a player below 1 health, so for players the kill branch below
        // is never reached.
        if (e instanceof Player && ReidSpec.gentle(p)) want = Math.max(want, 1.0f);
        // If armour or other reductions left more health than want, the code below forces it down
        // to want. If the blow already took as much or more, nothing changes.
        if (e.getHealth() <= want) return;
        if (want > 0) {
            e.setHealth(want);
        } else { // nothing should be left: finish it
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().genericKill(), 1e7f);
        }
    }

    /** Boss-sized targets: the dragon, the wither, or anything taller than 4.5 blocks. */
    static boolean boss(LivingEntity e) {
        return e instanceof EnderDragon || e instanceof net.minecraft.world.entity.boss.wither.WitherBoss
                || e.getBbHeight() > 4.5f;
    }

    /** The slice effect, only on a dead target that is neither a boss nor a player. */
    private static void sliceIfDead(ServerPlayer p, LivingEntity e, float roll, int planes) {
        if (!e.isAlive() && !boss(e) && !(e instanceof Player)) {
            ReidNet.fx(e, "slice", p.getId(), roll, planes);
        }
    }

    private static void hold(LivingEntity e, int ticks) {
        // Amplifier 9, with no ambient flag, particles or icon. Velocity is zeroed and hurtMarked
        // set so the client gets the stop at once.
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, HOLD, false, false, false));
        e.setDeltaMovement(Vec3.ZERO);
        e.hurtMarked = true;
    }

    /** A move's sound, played where it stands. */
    private static void sound(Entity at, SoundEvent sound, float volume, float pitch) {
        at.level().playSound(null, at.getX(), at.getY(), at.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    static void sfx(Entity at, String name, float volume, float pitch) {
        sound(at, net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "reauthcore", "rva.sfx." + name)), volume, pitch);
    }

    /** Sets the velocity and marks it for sync. */
    private static void launch(LivingEntity e, Vec3 dir, double speed, double lift) {
        e.setDeltaMovement(dir.x * speed, lift, dir.z * speed);
        e.hasImpulse = true;
        e.hurtMarked = true;
    }

    /** Horizontal unit direction; falls back to the look, then to east. */
    private static Vec3 flat(Vec3 v, Player p) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        if (f.lengthSqr() < 1.0E-4) {
            f = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z);
        }
        // a vertical look has no horizontal part either: east
        return f.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /**
     * The preferred target when it is in reach; otherwise the nearest living entity within reach
     * and arc. Distance is measured to the hitbox's side, not its centre.
     */
    @Nullable
    static LivingEntity front(Player p, double reach, double arc, @Nullable Entity prefer) {
        Vec3 eye = p.getEyePosition();
        if (prefer instanceof LivingEntity l && l.isAlive() && l != p
                && l.getBoundingBox().getCenter().distanceTo(eye) - l.getBbWidth() / 2.0 <= reach + 1.0) {
            return l;
        }
        Vec3 look = p.getLookAngle();
        // arc is a half-angle: 60 gives cos 0.5, a 120° cone around the look.
        double cos = Math.cos(Math.toRadians(arc));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (var e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(reach),
                o -> o != p && o.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length() - e.getBbWidth() / 2.0;
            // Ties keep the entity found first.
            if (dist > reach || dist >= bestDist) continue;
            // An entity whose centre sits at the eye skips the arc test, since it has no
            // direction.
            if (to.lengthSqr() > 1.0E-4 && to.normalize().dot(look) < cos) continue;
            best = e;
            bestDist = dist;
        }
        return best;
    }

    /** A blink; no hit. */
    private static void dash(ServerPlayer p, @Nullable Entity t) {
        ReidNet.fx(p, "blinkstep", -1, p.getX(), p.getY(), p.getZ());
        if (t == null) ReidNet.fx(p, "pose:rva_blink", -1); // the pose only when there is no target
        sfx(p, "blink", 0.8f, 1.0f);
    }

    // ===== rush: hold to gather, release to commit ===========================================

    private static void rushCharge(ServerPlayer p, State s) {
        if (s.charging != null || !ready(p, s, "rush")) return;
        s.charging = "rush";
        s.chargeSince = p.level().getGameTime();
        ReidNet.fx(p, "pose:rva_rush_charge", -1);
    }

    /** {@code travel} is tenths of a block. */
    private static void rushRelease(ServerPlayer p, State s, int travel) {
        if (!"rush".equals(s.charging)) return;
        s.charging = null;
        cooldown(p, s, "rush", CD_RUSH);
        Vec3 from = p.position(); // feet: the trail leaves at his height, not the eye's
        Vec3 dir = flat(p.getLookAngle(), p);

        // the distance sent by the client, capped
        Vec3 to = from.add(dir.scale(Mth.clamp(travel / 10.0, 0.0, RUSH_MAX_DIST)));

        List<LivingEntity> marked = along(p, from.add(0, 1, 0), to.add(0, 1, 0), RUSH_REACH);
        // 17 ticks of hold, which outlasts the landing at RUSH_LAND (16).
        for (LivingEntity e : marked) hold(e, HOLD + 8); // held until the landing

        ReidNet.fx(p, "blinkstep", -1, from.x, from.y, from.z);
        ReidNet.fx(p, "rush", -1, from.x, from.y + 0.9, from.z, to.x, to.y + 0.9, to.z,
                p.getRandom().nextInt(1 << 30));
        ReidNet.fx(p, "pose:rva_blink", -1);
        sfx(p, "rush_blink", 1.0f, 0.8f);

        // the land pose, just before the cuts
        later(p, 13, () -> {
            if (p.isAlive() && holds(p)) ReidNet.fx(p, "pose:rva_rush_land", -1);
        });

        later(p, RUSH_LAND, () -> {
            if (!p.isAlive()) return;
            Vec3 at = p.position().add(0, 1, 0);
            ReidNet.fx(p, "rush_land", -1, at.x, at.y, at.z);
            sfx(p, "rush_line", 1.5f, 1.0f);
            for (LivingEntity victim : marked) {
                if (!victim.isAlive()) continue;
                Vec3 c = victim.getBoundingBox().getCenter();
                // three blows, one mark each
                for (int k = 0; k < 3 && victim.isAlive(); k++) {
                    // Three blows of 6 make RUSH_DAMAGE 18. The loop stops early if the victim
                    // dies, and each mark turns 67° further.
                    strike(p, victim, RUSH_DAMAGE / 3);
                    ReidNet.fx(victim, "hit", p.getId(), c.x, c.y, c.z, k * 67f, k == 2 ? 1.0 : 0.0);
                }
                sfx(victim, "rush_cut", 1.0f, 1.2f);
                if (!victim.isAlive()) {
                    sliceIfDead(p, victim, 67f, 3);
                    continue;
                }
                // knocked sideways, away from the line
                Vec3 side = dir.cross(new Vec3(0, 1, 0));
                if (side.dot(victim.position().subtract(from)) < 0) side = side.scale(-1);
                launch(victim, side, 0.6, 0.35);
            }
        });
    }

    // ===== stab: a single thrust, aimed high, middle or low ==================================

    /** {@code prefer}: the client's target, if any. */
    private static void stab(ServerPlayer p, State s, @Nullable Entity prefer) {
        long now = p.level().getGameTime();
        if (now < s.readyAt || s.charging != null) return;
        // A stab locks further presses for the jab's length but leaves the chain counter as it is.
        s.readyAt = now + LENGTH[0];
        String band = "m";
        if (prefer != null) {
            double h = prefer.getBoundingBox().getCenter().y - p.getEyeY();
            // h compares the target's centre with his eyes. An adult zombie on the same ground
            // gives about −0.65 (middle); a chicken about −1.27 (low).
            band = h > 0.25 ? "h" : h < -0.7 ? "l" : "m";
        }
        ReidNet.fx(p, "pose:rva_stab_" + band, -1);
        sfx(p, "swish", 0.7f, 1.25f);
        later(p, 2, () -> {
            if (!p.isAlive() || !holds(p)) return;
            LivingEntity e = front(p, REACH[0], 60.0, prefer);
            // the thrust effect still shows when nothing is there
            thrust(p, e, DAMAGE[0], 0, 0);
        });
    }

    private static void thrust(ServerPlayer p, @Nullable LivingEntity e, float dmgAll, float share, float flat) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        if (e == null) { // a miss still shows the thrust
            Vec3 tip = eye.add(0, -0.3, 0).add(look.scale(0.8));
            ReidNet.fx(p, "thrust", -1, tip.x, tip.y, tip.z, look.x, look.y, look.z, 0);
            return;
        }
        if (share > 0) {
            strikeShare(p, e, share, flat);
        } else {
            strike(p, e, dmgAll);
        }
        Vec3 c = e.getBoundingBox().getCenter();
        ReidNet.fx(e, "thrust", p.getId(), c.x, c.y, c.z, look.x, look.y, look.z, 1);
        sfx(e, "stab", 1.0f, 1.0f);
        sliceIfDead(p, e, 0, 1);
    }

    /** Cancels a charge in progress; true if there was one. */
    static boolean interrupt(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null && s.charging != null) {
            s.charging = null;
            ReidNet.fx(p, "stop", -1);
            return true;
        }
        return false;
    }

    // ===== chain: five moves, each press inside the window continues it =====================

    private static void chain(ServerPlayer p, State s, @Nullable Entity prefer) {
        long now = p.level().getGameTime();
        if (now < s.readyAt || s.charging != null) return;
        // The window counts from readyAt, the end of the last move, not from its start. A jab
        // pressed at tick 100 sets readyAt 106; a press at 110 (4 ≤ 12) gives the slash, but one
        // at 119 (13 > 12) starts over at the jab. After the kick (move 5) the next press is
        // always the jab again.
        int move = (now - s.readyAt <= WINDOW && s.move < 5) ? s.move + 1 : 1;
        s.move = move;
        int i = move - 1;
        s.readyAt = now + LENGTH[i];
        ReidNet.fx(p, "pose:" + CHAIN_POSE[i], -1);
        // Pitch rises 0.06 per move: 1.0 for the jab, 1.24 for the kick.
        sfx(p, i <= 1 ? "swish" : "whoosh", 0.7f, 1.0f + 0.06f * i);

        // the hit lands on its own tick
        later(p, HIT[i], () -> {
            // Checked again at the hit, since he may have died or swapped items since the press.
            if (!p.isAlive() || !holds(p)) return;
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            // The target is picked at the hit tick, not at the press, so it follows where he looks
            // then.
            LivingEntity e = front(p, REACH[i], 60.0, prefer);

            if (i == 0) { // the jab is a thrust
                thrust(p, e, 0, SHARE[0], FLAT[0]);
                return;
            }
            if (i == 1) { // the slash sweeps even on a miss
                Vec3 at = eye.add(0, -0.35, 0).add(look.scale(0.4));
                ReidNet.fx(p, "sweep", -1, at.x, at.y, at.z, BACKHAND_ROLL, 0);
            }
            if (e == null) return;
            strikeShare(p, e, SHARE[i], FLAT[i]);
            Vec3 c = e.getBoundingBox().getCenter();
            if (i == 1) {
                ReidNet.fx(e, "hit", p.getId(), c.x, c.y, c.z, BACKHAND_ROLL, 0);
                sfx(e, "cut", 1.0f, 1.0f);
                sliceIfDead(p, e, BACKHAND_ROLL, 1);
            } else if (i <= 3) {
                ReidNet.fx(e, "air", p.getId(), c.x, c.y, c.z, look.x, look.y, look.z);
                sfx(e, "blow", 1.0f, 1.0f);
            } else { // the kick launches the target away from him
                launch(e, flat(e.position().subtract(p.position()), p), 2.4, 0.45);
                ReidNet.fx(e, "kick", p.getId(), c.x, c.y, c.z, look.x, look.y, look.z);
                sfx(e, "kick", 1.5f, 1.0f);
            }
        });
    }

    // ===== hold-to-charge: sky and hundred ===================================================

    private static void charge(ServerPlayer p, State s, int action) {
        String key = (action == ReidNet.SKY_CHARGE) ? "sky" : "hundred";
        // one charge at a time
        if (s.charging != null || !ready(p, s, key)) return;
        s.charging = key;
        s.chargeSince = p.level().getGameTime();
        ReidNet.fx(p, "pose:rva_" + key + "_charge", -1);
        if (key.equals("hundred")) ReidNet.fx(p, "hundred_charge", -1);
    }

    /** Released: returns whether the charge was real. */
    private static boolean released(ServerPlayer p, State s, String key, int min) {
        if (!key.equals(s.charging)) return false;
        s.charging = null;
        // The charge is cleared even on a tap, so another press must start a new charge.
        if (p.level().getGameTime() - s.chargeSince < min) {
            ReidNet.fx(p, "stop", -1); // a tap, not a commit
            return false;
        }
        return true;
    }

    /** A long cut along the look; it lands two ticks after release. */
    private static void sky(ServerPlayer p, State s, @Nullable Entity prefer) {
        // A hold under 9 ticks is a tap: it cancels and costs no cooldown.
        if (!released(p, s, "sky", 9)) return;
        cooldown(p, s, "sky", CD_SKY);
        ReidNet.fx(p, "pose:rva_sky_cut", -1);
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // Entities are searched along the full range; only the block cut below stops at the wall.
        Vec3 end = eye.add(look.scale(SKY_RANGE));
        HitResult wall = p.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 stop = wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();

        // warn shelters before the cut lands
        com.alvevo.authcore.api.Bulwark.warn((net.minecraft.server.level.ServerLevel) p.level(),
                new com.alvevo.authcore.api.Bulwark.Threat("reauthcore_rva",
                        com.alvevo.authcore.api.Bulwark.Kind.BOLT,
                        eye, look, 1.4, 2, 2));
        later(p, 2, () -> {
            if (!p.isAlive()) return;
            LivingEntity first = null;
            for (LivingEntity e : along(p, eye, end, 1.4)) {
                if (com.alvevo.authcore.api.Bulwark.shelters(p.serverLevel(), e.position())) continue; // the wall is up
                strike(p, e, SKY_DAMAGE);
                // first is the nearest entity hit, or the preferred one if it was hit.
                if (first == null || e == prefer) first = e;
                if (!e.isAlive()) {
                    sliceIfDead(p, e, 90f, 1);
                    continue;
                }
                launch(e, flat(look, p), 1.2, 0.3);
            }
            // The block cut runs six blocks past where the look met a block, one block thick
            // (depth 0).
            cutBlocks(p, eye, stop.add(look.scale(6)), 0);
            ReidNet.fx(p, "sky", first == null ? -1 : first.getId(),
                    eye.x, eye.y - 0.3, eye.z, end.x, end.y, end.z);
            sfx(p, "sky", 2.5f, 1.0f);
            if (first != null && due(SKY_SCENE, p, SKY_SCENE_GAP_MS)) scene(p, "rva_sky", Map.of("target", first));
        });
    }

    /** Living entities within {@code width} of the segment a–b, nearest to a first. */
    private static List<LivingEntity> along(Player p, Vec3 a, Vec3 b, double width) {
        List<LivingEntity> out = new ArrayList<>();
        // The query box is wider than width so that wide entities with centres just outside still
        // get tested below.
        AABB box = new AABB(a, b).inflate(width + 2);
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, box,
                o -> o != p && o.isAlive())) {
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 ab = b.subtract(a);
            // t is the projection of the centre onto a–b, clamped to 0..1; the max() keeps a
            // zero-length segment from dividing by zero, leaving t at 0. Example: a=(0,0,0),
            // b=(10,0,0), centre (4,1,0) gives t 0.4, nearest point (4,0,0), distance 1.
            double t = Mth.clamp(c.subtract(a).dot(ab) / Math.max(1.0e-6, ab.lengthSqr()), 0, 1);
            // Half the entity's width is added, so a large hitbox is caught even when its centre
            // lies beyond width.
            if (c.distanceTo(a.add(ab.scale(t))) <= width + e.getBbWidth() / 2) out.add(e);
        }
        // Sorted by feet position, not centre, nearest to a first; callers depend on this order.
        out.sort((x, y) -> Double.compare(x.distanceToSqr(a), y.distanceToSqr(a)));
        return out;
    }

    /** Breaks blocks along a–b through TempBlocks; only when mobGriefing is on. */
    private static void cutBlocks(ServerPlayer p, Vec3 a, Vec3 b, int depth) {
        if (!(p.level() instanceof net.minecraft.server.level.ServerLevel level)
                || !level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING)) return;
        // Sampled every half block; k runs to steps inclusive, so both ends are sampled. A
        // 38-block cut gives 76 steps and 77 samples.
        int steps = (int) Math.ceil(a.distanceTo(b) * 2);
        // At most 96 blocks are broken per cut, however long the line.
        int budget = 96; // one cut is a gash, not a quarry
        net.minecraft.core.BlockPos last = null;
        for (int k = 0; k <= steps && budget > 0; k++) {
            Vec3 at = a.lerp(b, k / (double) Math.max(1, steps));
            net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(at);
            if (base.equals(last)) continue; // each block once
            last = base;
            for (int dy = 0; dy <= depth && budget > 0; dy++) {
                net.minecraft.core.BlockPos pos = base.below(dy);
                // Unloaded positions are skipped rather than read.
                if (!level.isLoaded(pos)) continue;
                var state = level.getBlockState(pos);
                if (state.isAir() || state.getDestroySpeed(level, pos) < 0) continue; // unbreakable blocks are not cut
                if (com.alvevo.authcore.api.Bulwark.spares(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) continue;
                // The break event lets other listeners veto each block; vetoed blocks don't use up
                // the budget.
                if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                        new net.minecraftforge.event.level.BlockEvent.BreakEvent(
                                level, pos, state, p))) continue;
                com.alvevo.authcore.world.TempBlocks.breakBlock(level, pos, true);
                budget--;
            }
        }
    }

    /** A stomp: light damage and knockback on everything within the radius. */
    private static void discharge(ServerPlayer p, State s) {
        if (!ready(p, s, "discharge") || s.charging != null) return;
        cooldown(p, s, "discharge", CD_DISCHARGE);
        ReidNet.fx(p, "pose:rva_stomp", -1);
        later(p, 7, () -> {
            if (!p.isAlive()) return;
            Vec3 feet = p.position();
            ReidNet.fx(p, "discharge", -1, feet.x, feet.y, feet.z, DISCHARGE_RADIUS);
            sfx(p, "stomp", 2.0f, 1.0f);
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(DISCHARGE_RADIUS),
                    o -> o != p && o.isAlive() && o.distanceTo(p) <= DISCHARGE_RADIUS)) {
                strike(p, e, DISCHARGE_DAMAGE);
                // Example: at the centre speed 2.2 and lift 0.65; at 3.5 blocks 1.5 and 0.5; at
                // the edge 0.8 and 0.35.
                double f = 1.0 - e.distanceTo(p) / DISCHARGE_RADIUS;
                launch(e, flat(e.position().subtract(feet), p), 0.8 + 1.4 * f, 0.35 + 0.3 * f);
                if (e instanceof ServerPlayer hit) taunt(hit);
            }
        });
    }

    /** Number of taunt lines. */
    private static final int TAUNTS = 6;

    static void taunt(ServerPlayer to) {
        to.displayClientMessage(Component.translatable(
                "reauthcore.rva.taunt." + to.getRandom().nextInt(TAUNTS))
                .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), true);
    }

    // ===== sever: clears a target's effects, or his own harmful ones =========================

    private static void sever(ServerPlayer p, State s, @Nullable Entity t) {
        if (!ready(p, s, "sever")) return;
        cooldown(p, s, "sever", CD_SEVER);
        ReidNet.fx(p, "pose:rva_sever", -1);
        // sneaking, or no living target in range: he severs himself
        LivingEntity target = (p.isShiftKeyDown() || !(t instanceof LivingEntity l)
                || !l.isAlive() || l.distanceTo(p) > BLITZ_RANGE)
                ? p : l;
        later(p, 3, () -> {
            if (target == p) { // himself: only the harmful effects
                // The effects are copied first because removing them changes the live collection.
                for (MobEffectInstance fx : new ArrayList<>(p.getActiveEffects())) {
                    if (fx.getEffect().value().getCategory() == net.minecraft.world.effect.MobEffectCategory.HARMFUL) {
                        p.removeEffect(fx.getEffect());
                    }
                }
            } else {
                // Another target loses every effect, including beneficial ones.
                target.removeAllEffects();
            }
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new com.alvevo.authcore.api.SeveredEvent(p, target));
            Vec3 c = target.getBoundingBox().getCenter();
            ReidNet.fx(target, "sever", p.getId(), c.x, c.y, c.z, target.getId());
            sfx(target, "sever", 1.0f, 1.0f);
        });
        // the mark is sent at cast, before the cut
        Vec3 seen = target.getBoundingBox().getCenter();
        ReidNet.fx(target, "sever_see", p.getId(), seen.x, seen.y, seen.z, target.getId());
    }

    // ===== frisbee: blink to the target, grab, slam, kick ====================================

    private static void frisbee(ServerPlayer p, State s, @Nullable Entity t) {
        if (!ready(p, s, "frisbee") || s.charging != null) return;
        if (!(t instanceof LivingEntity v) || v == p || !v.isAlive()
                || v.distanceTo(p) > BLITZ_RANGE) return;
        if (v instanceof Player pl && (pl.getAbilities().invulnerable || pl.isSpectator())) return;
        cooldown(p, s, "frisbee", CD_FRISBEE);

        // big targets: no grab or slam, only an early kick
        boolean big = boss(v) || v.getBbHeight() > 2.6f || v.getBbWidth() > 1.6f;
        // Big targets (boss, taller than 2.6 or wider than 1.6) are kicked at tick 4 with no grab
        // or slam. He is locked out for kickAt + 6 ticks: 20 normally, 10 for big ones.
        int kickAt = big ? 4 : FRISBEE_KICK;
        s.readyAt = p.level().getGameTime() + kickAt + 6;

        Vec3 dir = flat(v.position().subtract(p.position()), p);
        Vec3 from = p.position();
        // He stands in front of the target, half its width plus 0.85 back: 1.15 blocks for a
        // 0.6-wide zombie.
        Vec3 stand = v.position().subtract(dir.scale(v.getBbWidth() / 2 + 0.85));
        // Minecraft yaw from a horizontal direction: facing east (1,0,0) gives −90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        // Teleported at the target's height, not his own.
        p.connection.teleport(stand.x, v.getY(), stand.z, yaw, 15f);
        ReidNet.fx(p, "blinkstep", -1, from.x, from.y, from.z);
        ReidNet.fx(p, "pose:" + (big ? "rva_kick" : "rva_frisbee"), -1);
        sfx(p, "blink", 1.0f, 0.9f);
        scene(p, "rva_frisbee", Map.of("target", v));
        if (v instanceof ServerPlayer victim) scene(victim, "rva_frisbee_victim", Map.of("target", p));

        // keep the target in place every tick until the kick; it may still fall
        Vec3 pin = v.position();
        // One pin per tick from now until the tick before the kick, always to the position
        // captured at cast.
        for (int k = 0; k < kickAt; k++) later(p, k, () -> pinAt(v, pin));

        if (!big) {
            // the grab
            later(p, FRISBEE_GRAB, () -> {
                if (!p.isAlive() || !v.isAlive()) return;
                Vec3 head = v.getEyePosition();
                ReidNet.fx(v, "grab", p.getId(), head.x, head.y, head.z);
                sfx(v, "grab", 1.0f, 1.0f);
            });
            // the slam
            later(p, FRISBEE_SLAM, () -> {
                if (!p.isAlive() || !v.isAlive()) return;
                strikeShare(p, v, FRISBEE_SHARE[0], FRISBEE_FLAT[0]);
                Vec3 g = v.position().add(dir.scale(0.4));
                ReidNet.fx(v, "slam", p.getId(), g.x, g.y, g.z);
                sfx(v, "slam", 2.0f, 1.0f);
            });
        }
        // the kick
        later(p, kickAt, () -> {
            if (!p.isAlive() || !v.isAlive()) return;
            strikeShare(p, v, FRISBEE_SHARE[1], FRISBEE_FLAT[1]);
            // A kick that kills skips the launch and the spin.
            if (!v.isAlive()) return;
            launch(v, dir, 2.6, 0.55);
            Vec3 c = v.getBoundingBox().getCenter();
            ReidNet.fx(v, "fling", p.getId(), c.x, c.y, c.z, dir.x, dir.z);
            sfx(v, "kick", 2.0f, 0.9f);
            if (!(v instanceof Player)) { // mobs spin for a second
                // 20 turns of 48°: 960° over one second.
                for (int n = 1; n <= 20; n++) later(p, n, () -> spin(v, 48f));
            }
        });
        // a line afterwards, if he is still in form
        later(p, kickAt + 20, () -> {
            if (p.isAlive() && ReidSpec.is(p)) {
                ReidVoice.say(p, "zako");
                ReidNet.fx(p, "pose:rva_ear", -1);
            }
        });
    }

    /** Holds {@code v} at the x/z of {@code at}; it may still move down. */
    private static void pinAt(LivingEntity v, Vec3 at) {
        if (!v.isAlive()) return;
        double dx = v.getX() - at.x, dz = v.getZ() - at.z;
        // Drift under 0.25 block is tolerated. Players are moved through their connection because
        // the client owns a player's position.
        if (dx * dx + dz * dz > 0.25 * 0.25) {
            if (v instanceof ServerPlayer sp) {
                sp.connection.teleport(at.x, sp.getY(), at.z, sp.getYRot(), sp.getXRot());
            } else {
                v.teleportTo(at.x, v.getY(), at.z);
            }
        }
        // Upward motion is removed but falling is kept, so a pinned target still drops.
        v.setDeltaMovement(0, Math.min(0, v.getDeltaMovement().y), 0);
        v.hurtMarked = true;
    }

    /** Turns yaw, body and head together. */
    private static void spin(LivingEntity v, float degrees) {
        if (!v.isAlive()) return;
        float yaw = v.getYRot() + degrees;
        v.setYRot(yaw);
        v.setYBodyRot(yaw);
        v.setYHeadRot(yaw);
    }

    // ===== grant ==============================================================================

    /** The grant scene: he rises, and the light is released at {@link #GRANT_RELEASE}. */
    static void grantScene(ServerPlayer p) {
        ReidNet.fx(p, "pose:rva_arrive", -1);
        ReidNet.fx(p, "grant_rise", -1, p.getX(), p.getY(), p.getZ());
        sfx(p, "rise", 2.0f, 1.0f);
        scene(p, "rva_grant", Map.of());
        later(p, GRANT_RELEASE, () -> {
            if (!p.isAlive()) return;
            ReidNet.fx(p, "grant", -1, p.getX(), p.getY(), p.getZ());
            sfx(p, "release", 3.0f, 1.0f);
        });
    }

    // ===== idle: a random idle on a slow timer while he stands still ==========================

    private static void idle(ServerPlayer p, State s) {
        long now = p.level().getGameTime();
        // Moving less than 0.01 block in a tick counts as standing still; lastPos is updated every
        // tick.
        boolean moved = p.position().distanceToSqr(s.lastPos) > 1.0E-4;
        s.lastPos = p.position();
        boolean still = !moved && p.onGround() && !p.isShiftKeyDown()
                && s.charging == null && now >= s.readyAt && !ReidVoice.inFight(p)
                && !p.isSleeping() && p.getVehicle() == null && !p.isSwimming();
        // an idle is playing: anything but standing still stops it
        if (s.idleUntil > now) {
            if (!still) {
                s.idleUntil = 0;
                ReidNet.fx(p, "stop", -1);
            }
            return;
        }
        // Any tick that is not still rolls the timer again, so he must stay still for the whole
        // wait before an idle plays.
        if (!still || s.nextIdle == 0) {
            s.nextIdle = now + IDLE_MIN + p.getRandom().nextInt(IDLE_SPAN);
            return;
        }
        if (now < s.nextIdle) return;
        playIdle(p, s, p.getRandom().nextInt(IDLES.length));
    }

    /** One idle, by name: k indexes {@link #IDLES}. */
    private static void playIdle(ServerPlayer p, State s, int k) {
        long now = p.level().getGameTime();
        ReidNet.fx(p, "pose:" + IDLES[k], -1);
        // Index 3 is the grant idle, the only one with a sound.
        if (k == 3) sfx(p, "neck", 1.0f, 1.0f);
        s.idleUntil = now + IDLE_LEN[k];
        s.nextIdle = now + IDLE_MIN + p.getRandom().nextInt(IDLE_SPAN);
    }

    // ===== hundred: lines fill a field, then everything inside dies ===========================

    private static void hundred(ServerPlayer p, State s, @Nullable Entity t) {
        // Fires with no charge at all or with a hundred charge; any other charge blocks it. Unlike
        // sky, no minimum hold is checked.
        if (!ready(p, s, "hundred") || (s.charging != null && !s.charging.equals("hundred"))) return;
        s.charging = null;
        cooldown(p, s, "hundred", CD_HUNDRED);
        Vec3 centre;
        if (t instanceof LivingEntity l && l.isAlive() && l.distanceTo(p) <= 48) {
            centre = l.getBoundingBox().getCenter();
        } else { // no target: where the look hits, up to 14 blocks away
            Vec3 eye = p.getEyePosition();
            HitResult hit = p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(14)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // On a miss the clip returns the far end, so the field is placed 14 blocks out, one
            // block up.
            centre = hit.getLocation().add(0, 1, 0);
        }
        long seed = p.getRandom().nextInt(1 << 30); // 30 bits: the fx carries it as an exact double
        ReidNet.fx(p, "pose:rva_hundred", -1);
        ReidNet.fx(p, "hundred", t == null ? -1 : t.getId(), centre.x, centre.y, centre.z, HUNDRED_RADIUS, seed);
        if (t instanceof LivingEntity target) {
            scene(p, "rva_hundred", Map.of("target", target));
            if (target instanceof ServerPlayer victim)
                scene(victim, "rva_hundred_victim", Map.of("target", p));
        }

        // 18 lines in 40 gt, accelerating toward the sheath
        for (int k = 0; k < 18; k++) {
            // floor(40·√(k/18)): k=1 → 9, k=2 → 13, k=17 → 38. The gaps shrink from 9 ticks to
            // about 1, so the lines speed up toward the sheathe at 44.
            int at = (int) (LINES_TICKS * Math.sqrt(k / 18.0));
            later(p, at, () -> sfx(p, "line", 1.2f, 0.9f + p.getRandom().nextFloat() * 0.3f));
        }
        later(p, 44, () -> sfx(p, "sheathe", 1.5f, 1.0f));
        later(p, OPEN, () -> {
            sfx(p, "shatter", 3.0f, 1.0f);
            // everything living in the field dies
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(centre, centre).inflate(HUNDRED_RADIUS),
                    o -> o != p && o.isAlive()
                            && o.getBoundingBox().getCenter().distanceTo(centre) <= HUNDRED_RADIUS)) {
                // Creative and spectator players inside the field are spared.
                if (e instanceof Player pl && (pl.getAbilities().invulnerable || pl.isSpectator())) continue;
                // Example: a 20-health mob gets max(200, 180) = 200; a 300-health target with no
                // absorption gets 1300.
                float lethal = Math.max(200f, (e.getMaxHealth() + e.getAbsorptionAmount()) * 4f + 100f);
                e.invulnerableTime = 0;
                e.hurt(p.damageSources().playerAttack(p), lethal);
                // Each step runs only if the one before left the entity alive: attack damage, then
                // a generic kill, then health set to 0 and die().
                if (e.isAlive()) { // still alive: a generic kill
                    e.invulnerableTime = 0;
                    e.hurt(p.damageSources().genericKill(), 1e7f);
                }
                if (e.isAlive()) { e.setHealth(0); e.die(p.damageSources().genericKill()); }
                sliceIfDead(p, e, p.getRandom().nextFloat() * 180f, 5);
                ReidVoice.fought(p);
            }
        });
    }

    // ===== aura: nearby mobs drop him as a target and walk away ==============================

    static void aura(ServerPlayer p, State s, boolean on) {
        s.aura = on;
        ReidNet.fx(p, on ? "aura_on" : "aura_off", -1, 1);
        if (on) {
            sfx(p, "aura", 3.0f, 1.0f);
            if (due(AURA_SCENE, p, SCENE_GAP_MS)) scene(p, "rva_aura", Map.of());
        } else {
            sfx(p, "aura_off", 1.0f, 1.0f);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A viewer who starts tracking him after the toggle never got the aura_on sent then, so it
        // is sent to that viewer alone.
        if (event.getTarget() instanceof ServerPlayer reid
                && event.getEntity() instanceof ServerPlayer viewer
                && ReidSpec.is(reid) && of(reid).aura) {
            ReidNet.fxTo(viewer, reid, "aura_on", -1);
        }
    }

    // ===== tidy ==============================================================================
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        State s = STATES.get(p.getUUID());
        // State is created only for players in form; anyone else without state is left alone.
        if (s == null) {
            if (!ReidSpec.is(p)) return;
            s = of(p);
        }
        // no longer in form: the aura goes off
        if (s.aura && !ReidSpec.is(p)) aura(p, s, false);
        if (ReidSpec.is(p) && !p.isSpectator()) idle(p, s);
        // every second: mobs nearby drop him as a target and walk away from him
        if (s.aura && p.tickCount % 20 == 0) {
            for (var m : p.level().getEntitiesOfClass(net.minecraft.world.entity.PathfinderMob.class,
                    p.getBoundingBox().inflate(30), mob -> mob.isAlive())) {
                if (m.getTarget() == p) m.setTarget(null);
                Vec3 away = m.position().subtract(p.position());
                away = new Vec3(away.x, 0, away.z);
                if (away.lengthSqr() < 1.0e-4) continue;
                Vec3 go = m.position().add(away.normalize().scale(12));
                m.getNavigation().moveTo(go.x, go.y, go.z, 1.5);
            }
        }
        // A charge also ends when he loses form, since holds() checks that as well.
        if (s.charging != null && !holds(p)) {
            s.charging = null; // no chopsticks in hand: the charge is dropped
            ReidNet.fx(p, "stop", -1);
        }
    }

    // ===== throw: caught projectiles, thrown back =============================================

    /** Stores a caught projectile to throw later. */
    static void caught(ServerPlayer p, Projectile shot) {
        CompoundTag tag = new CompoundTag();
        // A projectile that cannot be saved is not held.
        if (!shot.save(tag)) return;
        of(p).held.add(tag);
        held(p);
    }

    /** The chopsticks show the newest held id and the count; nothing when empty. */
    private static void held(ServerPlayer p) {
        List<CompoundTag> held = of(p).held;
        ReidNet.fxTo(p, p, "arrows", -1, held.size()); // the mark, for him alone
        // Both hands are updated, so the shown count stays right whichever hand holds the
        // chopsticks.
        for (ItemStack stk : List.of(p.getMainHandItem(), p.getOffhandItem())) {
            if (!stk.is(ModItems.CHOPSTICKS.get())) continue;
            if (held.isEmpty()) {
                CustomData.update(DataComponents.CUSTOM_DATA, stk, tag -> tag.remove("rva_held"));
            } else {
                CompoundTag show = new CompoundTag(); // only id and count, not the whole tag
                // The newest projectile is last in the list; throws take from that end, so the
                // last caught is the first thrown.
                show.putString("id", held.get(held.size() - 1).getString("id"));
                show.putInt("n", held.size());
                CustomData.update(DataComponents.CUSTOM_DATA, stk, tag -> tag.put("rva_held", show));
            }
        }
    }

    /** Throws the newest held projectile at {@code t}, or along the look. */
    private static void throwBack(ServerPlayer p, State s, @Nullable Entity t) {
        if (s.held.isEmpty()) return;
        // Taken from the list at the press; if he is dead when the throw comes, it is not thrown.
        CompoundTag tag = s.held.remove(s.held.size() - 1);
        held(p);
        ReidNet.fx(p, "pose:rva_throw", -1);
        later(p, 4, () -> launchHeld(p, tag, t));
    }

    /** Throws every held projectile, two ticks apart. */
    private static void throwAll(ServerPlayer p, State s, @Nullable Entity t) {
        if (s.held.isEmpty()) return;
        List<CompoundTag> all = new ArrayList<>(s.held);
        s.held.clear();
        held(p);
        ReidNet.fx(p, "pose:rva_throw", -1);
        for (int k = 0; k < all.size(); k++) {
            CompoundTag tag = all.get(k);
            // First throw at tick 3, then every two ticks: five held projectiles leave at 3, 5, 7,
            // 9 and 11.
            later(p, 3 + 2 * k, () -> launchHeld(p, tag, t));
        }
    }

    /** Recreates a held projectile and launches it from his eyes. */
    private static void launchHeld(ServerPlayer p, CompoundTag tag, @Nullable Entity t) {
        if (!p.isAlive()) return;
        Entity e = EntityType.create(tag, p.level()).orElse(null);
        if (e == null) return;
        Vec3 eye = p.getEyePosition();
        // Aimed at the target's centre at throw time, else along his look.
        Vec3 dir = (t != null && t.isAlive()) ? t.getBoundingBox().getCenter().subtract(eye).normalize()
                : p.getLookAngle();
        e.setPos(eye.x + dir.x * 0.8, eye.y - 0.1 + dir.y * 0.8, eye.z + dir.z * 0.8);
        if (e instanceof net.minecraft.world.entity.projectile.AbstractHurtingProjectile ball) {
            // fireballs fly by acceleration, not shoot()
            ball.setOwner(p);
            ball.accelerationPower = 0.12;
            ball.setDeltaMovement(dir.scale(1.2));
        } else if (e instanceof Projectile pr) {
            pr.setOwner(p);
            pr.shoot(dir.x, dir.y, dir.z, 4.2f, 0.0f);
            if (pr instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow) {
                // Arrows hit for at least 5 base damage and always crit; speed 4.2 with no spread.
                arrow.setBaseDamage(Math.max(arrow.getBaseDamage(), 5.0));
                arrow.setCritArrow(true);
            }
        } else {
            e.setDeltaMovement(dir.scale(2.0));
        }
        e.hurtMarked = true;
        p.level().addFreshEntity(e);
        ReidNet.fx(p, "throw", -1, eye.x, eye.y - 0.1, eye.z, dir.x, dir.y, dir.z);
        sfx(p, "flick", 1.2f, 1.0f + p.getRandom().nextFloat() * 0.15f);
    }

    // ===== defence: blows turned aside, shots caught ==========================================

    private static final double STEP_SPEED = 0.8; // a step aside, blocks per tick on the level
    private static final double HOP_SPEED = 0.5;  // a hop back, with the client's lift

    /**
     * A blow from something alive while he holds the chopsticks. Gathering a charge, his hands are
     * busy: the blow lands and breaks the charge. A shot is caught at its impact instead. A melee
     * blow from in front is caught when a sword swings it and parried otherwise; one from behind
     * is dodged. Neither lands. Runs after ReidVoice has heard the attack.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !holds(p)
                || !(event.getSource().getEntity() instanceof LivingEntity by) || by == p) return;
        if (interrupt(p) || event.getSource().getDirectEntity() != by) return;
        event.setCanceled(true);
        Vec3 to = by.position().subtract(p.position());
        Vec3 look = p.getLookAngle();
        if (to.x * look.x + to.z * look.z < 0) {
            dodge(p, by);
            return;
        }
        // where the sticks meet the blow, as a refusal's mark
        Vec3 at = p.getEyePosition().lerp(by.getEyePosition(), 0.35);
        ReidNet.fx(p, by.getMainHandItem().getItem() instanceof SwordItem ? "catch_sword" : "parry",
                by.getId(), at.x, at.y, at.z);
    }

    /** Out of the way of a blow from behind: he turns to it and steps aside, or hops back from a low one. */
    private static void dodge(ServerPlayer p, LivingEntity by) {
        Vec3 to = flat(by.position().subtract(p.position()), p);
        ReidNet.fx(p, "echo", -1, p.getX(), p.getY() + 1, p.getZ()); // where he stood
        ReidNet.fxTo(p, p, "turn", -1, by.getX(), by.getZ());
        // Low: the attacker's eyes below his waist.
        boolean low = by.getEyeY() < p.getY() + p.getBbHeight() / 2;
        // Facing the attacker, he steps to the side he was looking toward.
        Vec3 left = new Vec3(to.z, 0, -to.x);
        boolean toLeft = left.dot(p.getLookAngle()) >= 0;
        Vec3 go = low ? to.scale(-HOP_SPEED) : left.scale(toLeft ? STEP_SPEED : -STEP_SPEED);
        ReidNet.fxTo(p, p, "dodge", -1, go.x, go.z);
        if (low) ReidNet.fxTo(p, p, "hop", -1);
        ReidNet.fx(p, "pose:" + (low ? "rva_dodge_hop" : toLeft ? "rva_dodge_step_l" : "rva_dodge_step_r"), -1);
        ReidNet.fx(p, "dodge_fx", -1);
    }

    /** A shot that reaches him, his hands free, is caught: held to throw back, and gone from the world. */
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.getEntity() instanceof ServerPlayer p)
                || !holds(p) || of(p).charging != null) return;
        event.setCanceled(true);
        Projectile shot = event.getProjectile();
        caught(p, shot);
        shot.discard();
        Vec3 at = hit.getLocation();
        ReidNet.fx(p, "catch_arrow", -1, at.x, at.y, at.z);
    }

    // ===== yield ==============================================================================

    private static void yieldNow(ServerPlayer p) {
        State s = of(p);
        // Resetting the ask means every later confirm needs a fresh ask.
        s.yieldAskedAt = -1000;
        ReidSpec.yieldNext(p);
        ReidNet.fx(p, "pose:rva_yield", -1);
        try {
            // When the scene plays, death comes from the rva_die cue registered above, and only
            // while he is yielding.
            com.alvevo.authcore.cinema.Cinema.play(p, "reauthcore:rva_yield", java.util.Map.of());
        } catch (IllegalArgumentException e) {
            // no scene: he dies at once
            com.alvevo.authcore.ReAuthCore.LOGGER.warn("[rva] {}", e.getMessage());
            p.kill();
        }
    }

    // ===== test: plays a move on demand, cooldowns cleared ====================================

    public static final List<String> TESTS = List.of("chain", "blitz", "sky", "discharge", "sever",
            "hundred", "frisbee", "aura", "throw",
            "parry", "catch", "arrow", "dummy",
            "who", "seize_grab", "seize_link", "seize_implant", "seize_take",
            "channel",
            "yield", "grant", "idle");

    /** Runs one test move; returns an error message, or null when it ran. */
    public static String test(ServerPlayer p, String move) {
        State s = of(p);
        // Cooldowns and the move lock are cleared so every test runs at once.
        s.cd.clear();
        s.readyAt = 0;
        long now = p.level().getGameTime();
        Entity t = lookedAt(p, 32);
        Vec3 ahead = p.position().add(flat(p.getLookAngle(), p).scale(3));
        switch (move) {
            case "chain" -> chain(p, s, t);
            case "blitz" -> {
                if (t == null) return "look at someone";
                ReidNet.fxTo(p, p, "test_blitz", t.getId());
            }
            case "sky", "hundred" -> {
                s.charging = move;
                // A charge faked as 100 ticks old, so sky's 9-tick minimum passes.
                s.chargeSince = now - 100;
                if (move.equals("sky")) sky(p, s, t);
                else hundred(p, s, t);
            }
            case "discharge" -> discharge(p, s);
            case "sever" -> sever(p, s, t);
            case "frisbee" -> {
                if (t == null) return "look at someone";
                frisbee(p, s, t);
            }
            case "grant" -> grantScene(p);
            // Picks a different idle each second of game time.
            case "idle" -> playIdle(p, s, (int) (now / 20 % IDLES.length));
            case "aura" -> aura(p, s, !s.aura);
            case "throw" -> {
                if (s.held.isEmpty()) { // nothing held: a fresh arrow to throw
                    CompoundTag arrow = new CompoundTag();
                    if (new Arrow(p.level(), p, new ItemStack(Items.ARROW), null).save(arrow)) s.held.add(arrow);
                }
                throwBack(p, s, t);
            }
            case "parry" -> sparring(p, ahead, EntityType.ZOMBIE, false);
            case "catch" -> sparring(p, ahead, EntityType.ZOMBIE, true);
            case "arrow" -> sparring(p, p.position().add(flat(p.getLookAngle(), p).scale(12)),
                    EntityType.SKELETON, false);
            case "dummy" -> {
                Mob mob = sparring(p, p.position().add(flat(p.getLookAngle(), p).scale(6)),
                        EntityType.ZOMBIE, false);
                if (mob != null) mob.setNoAi(true);
            }
            case "who" -> ReidVoice.whoNow(p);
            case "channel" -> ReidSpec.channelTest(p);
            case "yield" -> {
                s.yieldAskedAt = now;
                yieldNow(p);
            }
            default -> {
                if (!move.startsWith("seize_")) return "unknown: " + move;
                // Cleared so the test refusal is never throttled.
                LAST_REFUSAL.remove(p.getUUID());
                refuse(p, t, move.substring(6), null);
            }
        }
        return null;
    }

    /** A mob that goes for him, spawned at {@code at} facing him. */
    @Nullable
    private static Mob sparring(ServerPlayer p, Vec3 at, net.minecraft.world.entity.EntityType<? extends Mob> type, boolean sword) {
            Mob mob = type.create(p.serverLevel());
            if (mob == null) return null;
            // Faces him: his yaw turned 180°.
            mob.moveTo(at.x, at.y, at.z, p.getYRot() + 180f, 0);
            mob.setPersistenceRequired(); // no despawning mid-test
            if (sword) mob.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new ItemStack(net.minecraft.world.item.Items.IRON_SWORD));
            if (type == net.minecraft.world.entity.EntityType.SKELETON) mob.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new ItemStack(net.minecraft.world.item.Items.BOW));
            mob.setTarget(p);
            p.serverLevel().addFreshEntity(mob);
            return mob;
        }

    /** The living entity he looks at within range, picked on the server. */
    @Nullable
    private static Entity lookedAt(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(range));
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(p, eye, end,
                p.getBoundingBox().expandTowards(p.getLookAngle().scale(range)).inflate(1.5),
                e -> e instanceof LivingEntity && e.isAlive(), range * range);
        return hit == null ? null : hit.getEntity();
    }

    public static void init() {
        Immunity.register(Immunity.Kind.EMOTION, ReidSpec::is);
        Immunity.register(Immunity.Kind.TRANSFIGURE, ReidSpec::is);
        Seize.register(ReidMoves::refuse);
        Seize.registerTooStrong(e -> e instanceof ServerPlayer p && ReidSpec.is(p) && !ReidSpec.yielding(p));
    }

    /** Refuses a seize on him while in form and not yielding; true when refused. */
    private static boolean refuse(LivingEntity target, @Nullable Entity by, String what, @Nullable Vec3 part) {
        if (!(target instanceof ServerPlayer p) || !ReidSpec.is(p) || ReidSpec.yielding(p) || p.isSpectator()) return false;
        long now = p.level().getGameTime();
        Long last = LAST_REFUSAL.get(p.getUUID());
        // Within 10 ticks a seize is still refused, but without the pose, sound or message. A
        // stored time in the future does not throttle.
        if (last != null && now - last < 10 && now >= last) return true; // one answer per 10 ticks
        LAST_REFUSAL.put(p.getUUID(), now);
        ReidNet.fx(p, "pose:rva_sever", -1);
        // the mark at the seized part, else toward the seizer, else at his centre
        Vec3 at = part != null ? part
                : (by != null && by.isAlive()) ? p.getEyePosition().lerp(by.getEyePosition(), 0.35)
                : p.getBoundingBox().getCenter();
        ReidNet.fx(p, "refuse", -1, at.x, at.y, at.z);
        sfx(p, "sever", 1.0f, 1.1f);
        // the reason goes to the player behind it: directly, as owner, or as the shooter
        ServerPlayer owner = by instanceof ServerPlayer sp ? sp
                : by instanceof net.minecraft.world.entity.OwnableEntity o && o.getOwner() instanceof ServerPlayer op ? op
                : by instanceof net.minecraft.world.entity.TraceableEntity t && t.getOwner() instanceof ServerPlayer tp ? tp : null;
        // No message when he seized himself or no player is behind the seize.
        if (owner != null && owner != p) owner.displayClientMessage(
                Component.translatable("reauthcore.rva.refuse." + what)
                        .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), true);
        return true;
    }

    /** Game time of the last refusal, per player. */
    private static final java.util.Map<UUID, Long> LAST_REFUSAL = new HashMap<>();

    // ===== chopsticks in hand: no breaking blocks, no using them unless sneaking ============
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Sneaking lets him break blocks with the chopsticks.
        if (holds(event.getEntity()) && !event.getEntity().isShiftKeyDown()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!holds(event.getEntity())) return;
        // Sneaking lets blocks be used but not the item; otherwise block use is denied and item
        // use is left as it was.
        if (event.getEntity().isShiftKeyDown()) {
            // crouched: machines and chests keep their hands
            event.setUseBlock(net.minecraftforge.eventbus.api.Event.Result.ALLOW);
            event.setUseItem(net.minecraftforge.eventbus.api.Event.Result.DENY);
        } else {
            event.setUseBlock(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the move state is dropped; scene and refusal times stay keyed by UUID.
        STATES.remove(event.getEntity().getUUID());
    }
}
