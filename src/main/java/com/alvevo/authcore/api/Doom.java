package com.alvevo.authcore.api;

import com.alvevo.authcore.CoreConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.TickEvent;

/**
 * Kills that must take: a target that survives its lethal hit is struck again every tick until it dies,
 * is removed or spared, or its window runs out, after which its health is set to zero directly.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class Doom {

    private Doom() {}

    /** How many ticks a surviving target keeps being struck. */
    private static final int TICKS = 400;

    /** Damage dealt by every strike. */
    public static final float LETHAL = 1.0e7F;

    /** A target that survived its lethal hit. */
    private static final class Fated {
        final LivingEntity who;
        final DamageSource how;
        final int deathsBefore;
        int left = TICKS;

        Fated(LivingEntity who, DamageSource how) {
            this.who = who;
            this.how = how;
            // Taken after the first strike has already landed, so a later death is judged against
            // the count at that point.
            this.deathsBefore = deaths(who);
        }
    }

    /**
     * Filled by must and fell, emptied only through the iterator in onTick.
     */
    private static final List<Fated> FATED = new ArrayList<>();

    /** While any of these is true for a target, it is released. */
    private static final List<Predicate<LivingEntity>> SPARED = new CopyOnWriteArrayList<>();

    /** LivingEntity's float data accessor (its health), found by reflection. */
    private static EntityDataAccessor<Float> health;

    /** Releases every target for which the predicate is true. */
    public static void spare(Predicate<LivingEntity> whileTrue) {
        SPARED.add(whileTrue);
    }

    /** Strikes the target and keeps striking it if it survives. */
    public static void must(LivingEntity who, DamageSource how) {
        who.hurt(how, LETHAL);
        // Only a survivor of the first strike is tracked.
        if (who.isAlive()) FATED.add(new Fated(who, how));
    }

    /** Like {@link #must}, but only keeps striking when the must-kill config is on. */
    public static void fell(LivingEntity who, DamageSource how) {
        who.hurt(how, LETHAL);
        // The first strike always lands; the config only decides whether a survivor is tracked.
        if (CoreConfig.MUST_KILL.get() && who.isAlive()) FATED.add(new Fated(who, how));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Nothing is tracked on most ticks, so return before building an iterator.
        if (e.phase != TickEvent.Phase.END || FATED.isEmpty()) return;
        for (Iterator<Fated> it = FATED.iterator(); it.hasNext(); ) {
            Fated f = it.next();
            // Checked before anything else, so a removed or spared target is neither struck nor
            // zeroed.
            if (f.who.isRemoved() || spared(f.who)) {
                it.remove();
                continue;
            }
            if (!f.who.isAlive()) {
                // The player died without a recorded death: show the death screen anyway.
                it.remove();
                // Only players have a death count, so other entities never get the packet. An
                // unchanged count means this death was never recorded.
                if (f.who instanceof ServerPlayer p && deaths(p) == f.deathsBefore) {
                    p.connection.send(new ClientboundPlayerCombatKillPacket(p.getId(), f.how.getLocalizedDeathMessage(p)));
                }
                continue;
            }
            // left is tested before it drops, so a target tracked with left at 400 is struck on
            // 400 ticks and zeroed on the next. It stays listed afterwards and is zeroed again
            // each tick until it dies, is removed or is spared.
            if (f.left-- <= 0) {
                // Window spent: force the health to zero.
                zero(f.who);
                // The entry is kept, so the target is checked again next tick rather than assumed
                // dead.
                continue;
            }
            // Clear the invulnerability frames so the next hit lands.
            f.who.invulnerableTime = 0;
            f.who.hurt(f.how, LETHAL);
        }
    }

    private static boolean spared(LivingEntity who) {
        for (Predicate<LivingEntity> p : SPARED) if (p.test(who)) return true;
        return false;
    }

    /**
     * Non-players count as zero deaths.
     */
    private static int deaths(LivingEntity who) {
        return who instanceof ServerPlayer p ? p.getStats()
            .getValue(Stats.CUSTOM.get(Stats.DEATHS)) : 0;
    }

    /** Sets health to zero through the first static float data accessor declared on LivingEntity. */
    private static void zero(LivingEntity who) {
        if (health == null) for (Field f : LivingEntity.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != EntityDataAccessor.class) continue;
            try {
                f.setAccessible(true);
                EntityDataAccessor<?> a = (EntityDataAccessor<?>) f.get(null);
                // Takes the first float accessor in declaration order. The result is cached, so
                // the scan runs again only while none has been found.
                if (a.serializer() == EntityDataSerializers.FLOAT) {
                    @SuppressWarnings("unchecked")
                    EntityDataAccessor<Float> found = (EntityDataAccessor<Float>) a;
                    health = found;
                    break;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        // If no float accessor was found, health is left as it is.
        if (health != null) who.getEntityData().set(health, 0f);
    }
}
