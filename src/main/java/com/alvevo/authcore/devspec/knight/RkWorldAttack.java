/*
 * Runs the crystal move outside battle for players in knight form. start checks the caster, stores
 * an RkCrystals built from a random seed and an aim, and broadcasts the seed and aim. onServerTick
 * then advances every active move at 1.5 frames per tick. Crystals damage living entities inside
 * their box, and each hit entity is skipped for a few frames. When a move ends or the caster drops
 * out of form, the caster gets a cooldown in game ticks and both the caster and nearby players are
 * notified.
 */
package com.alvevo.authcore.devspec.knight;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

/**
 * Plays the crystal attack in the world. Active crystals hurt living entities
 * they touch, with a short per-entity hit cooldown; once the move ends the
 * caster gets a cooldown before the next cast.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class RkWorldAttack {
    /**
     * Distance used to find the entity the player is looking at.
     */
    public static float REACH = 24f;
    public static float FINGER_FWD = 1f;
    public static float FINGER_DOWN = 0.25f;
    public static int COOLDOWN = 40;

    /**
     * Only moves listed here can be cast.
     */
    public static final Set<String> READY_MOVES = Set.of("stars");

    /**
     * One running attack per player UUID; busy tests this map.
     */
    private static final Map<UUID, RkWorldAttack> ACTIVE = new HashMap<>();
    /**
     * Game time at which each player may cast again.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();

    final ServerPlayer knight;
    final RkCrystals move;
    /**
     * Entity id to frames left before it can be hit again.
     */
    private final Map<Integer, Integer> inv = new HashMap<>();
    /**
     * Fractional frame budget carried between server ticks.
     */
    private float frameAcc;

    private RkWorldAttack(ServerPlayer knight, RkCrystals move) {
        this.knight = knight;
        this.move = move;
    }

    public static boolean busy(Player p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    /** Finger position in front of and below the eyes, and the firing
     *  direction: toward the centre of the looked-at entity, or along the
     *  look if there is none. */
    static Vec3[] aim(ServerPlayer p) {
        Vec3 look = p.getLookAngle();
        Vec3 finger = p.getEyePosition()
                .add(look.multiply(1, 0, 1).normalize().scale(FINGER_FWD))
                .add(0, -FINGER_DOWN, 0);
        // The finger is offset along the look flattened to the horizontal, so looking up or down
        // does not move it vertically.
        LivingEntity aimed = KnightSpec.looked(p, REACH);
        Vec3 fwd = aimed != null
                ? aimed.position().add(0, aimed.getBbHeight() * 0.5, 0)
                .subtract(finger)
                : look;
        return new Vec3[]{finger, fwd.normalize()};
    }

    public static void start(ServerPlayer p, int index) {
        // Refuses to cast when the player is out of form, orbed, in a battle or already casting.
        if (!KnightSpec.inForm(p) || KnightSpec.orbed(p) || RkBattle.of(p) != null || busy(p)) return;
        if (index < 0 || index >= RkAttacks.ALL.size()) return;
        String id = RkAttacks.ALL.get(index).id();
        if (!READY_MOVES.contains(id)) {
            p.displayClientMessage(Component.literal("* Not yet."), true);
            return;
        }
        long now = p.level().getGameTime();
        if (now < READY.getOrDefault(p.getUUID(), 0L)) return;
        Vec3[] a = aim(p);
        long seed = p.getRandom().nextLong();
        ACTIVE.put(p.getUUID(), new RkWorldAttack(p, new RkCrystals(seed, a[0], a[1])));
        // The 64-bit seed is sent as its high and low 32 bits, so receivers get the whole seed for
        // their RkCrystals.
        RkNet.around(p, "wattack", new int[]{p.getId(), index, (int) (seed >>> 32), (int) seed},
                new float[]{(float) a[0].x, (float) a[0].y, (float) a[0].z, (float) a[1].x, (float) a[1].y, (float) a[1].z},
                id);
    }

    private boolean tick() {
        if (!knight.isAlive() || knight.isRemoved() || !KnightSpec.inForm(knight)) return false;
        // Adding 1.5 gives one step, then two steps, in turn: 3 frames every 2 ticks.
        frameAcc += 1.5f;
        while (frameAcc >= 1f && !move.over()) {
            frameAcc -= 1f;
            move.step();
            // Sounds are not used here, so they are dropped every frame to keep them from piling
            // up.
            move.sounds.clear();
            move.soundAt.clear();
            // Cooldowns count down before the hit test, so an entity hit with 12 can be hit again
            // 12 frames later.
            inv.replaceAll((k, v) -> v - 1);
            inv.values().removeIf(v -> v <= 0);
            for (RkCrystals.Crystal c : move.crystals) {
                if (!c.active) continue;
                float r = c.radius();
                // The hit area is a cube of half-width r around the crystal, not a sphere.
                AABB box = new AABB(c.pos, c.pos).inflate(r);
                for (LivingEntity e : knight.level().getEntitiesOfClass(LivingEntity.class, box,
                        e1 -> e1 != knight && e1.isAlive() && !e1.isSpectator()
                                && !inv.containsKey(e1.getId()))) {
                    hurt(e, 75f);
                    inv.put(e.getId(), 12);
                }
            }
        }
        return !move.over();
    }

    private void hurt(LivingEntity e, float bulletDamage) {
        // For 75: 69 canon, otherwise round(22.77) = 23; then scaled to maximum health, so 69 on a
        // 20-health entity is about 9.86.
        float dmg = (float) Math.ceil(bulletDamage - 6);
        if (!KnightSpec.canonDamage(knight)) dmg = Math.round(dmg * 0.33f);
        dmg = Math.max(1f, dmg) / 140f * e.getMaxHealth();
        // Resetting the vanilla invulnerability lets hits land on consecutive frames; the inv map
        // handles the cooldown instead.
        e.invulnerableTime = 0;
        Holder.Reference<DamageType> type = knight.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.PLAYER_ATTACK);
        e.hurt(new DamageSource(type, null, knight), dmg);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        // Each move ticks once, and the ones that finish are removed in the same pass.
        ACTIVE.values().removeIf(a -> {
            boolean on = a.tick();
            if (!on) {
                READY.put(a.knight.getUUID(), a.knight.level().getGameTime() + COOLDOWN);
                // The caster gets a cooldown message with slot 2 and the cooldown length.
                RkNet.to(a.knight, "cd", new int[]{2, COOLDOWN}, null, null);
                RkNet.around(a.knight, "wattackend", new int[]{a.knight.getId()}, null, null);
            }
            return !on;
        });
    }
}
