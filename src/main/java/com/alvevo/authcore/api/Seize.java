package com.alvevo.authcore.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Asked wherever one being tries to take hold of another's body: registered
 * refusers may turn the attempt away. With none registered, everything is taken.
 */
public final class Seize {

    private Seize() {}

    /** Categories of what is being attempted on the body. */
    public static final String GRAB = "grab";
    /**
     * These kind strings equal the TouchEvent constants of the same names.
     */
    public static final String LINK = "link";
    public static final String IMPLANT = "implant";
    public static final String TAKE = "take";

    /**
     * The graded answer: TAKE when nobody refuses, CUT when a refuser from
     * {@link #register} refuses, SLIP when only a refuser from
     * {@link #registerSlip} does.
     */
    public enum Answer {
        TAKE,
        SLIP,
        CUT,
    }

    /**
     * One refuser's answer. {@code by} may be null, {@code where} is the body
     * region a part-targeting operation would touch, or null. Returns true to refuse.
     */
    @FunctionalInterface
    public interface Refuser {
        boolean refuses(LivingEntity target, @Nullable Entity by, String kind, @Nullable Vec3 where);
    }

    /**
     * Copy-on-write, so a predicate can be registered while another thread iterates. Each loop
     * works on a snapshot, and predicates are tried in registration order.
     */
    private static final List<Predicate<LivingEntity>> TOO_STRONG = new CopyOnWriteArrayList<>();

    /** Register a predicate under which a living body counts as too strong. */
    public static void registerTooStrong(Predicate<LivingEntity> whileTrue) {
        TOO_STRONG.add(whileTrue);
    }

    /** True when any registered predicate matches the body; a predicate that throws is skipped. */
    public static boolean tooStrong(@Nullable Entity body) {
        // A null or non-living body is never too strong, and no predicate is asked about it.
        if (body instanceof LivingEntity living) {
            for (Predicate<LivingEntity> p : TOO_STRONG)
                try { if (p.test(living)) return true; } catch (RuntimeException ignored) { /* skipped */ }
        }
        return false;
    }

    /**
     * Both refuser lists are only appended to. Nothing here removes a refuser once registered.
     */
    private static final List<Refuser> REFUSERS = new CopyOnWriteArrayList<>();

    private static final List<Refuser> SLIPS = new CopyOnWriteArrayList<>();

    /** Register a reason to turn a touch away; its refusal answers CUT. */
    public static void register(Refuser refuser) {
        REFUSERS.add(refuser);
    }

    /** As {@link #register}, but its refusal answers SLIP. */
    public static void registerSlip(Refuser refuser) {
        SLIPS.add(refuser);
    }

    /** As {@link #refuses(Entity, Entity, String, Vec3)} with no region. */
    public static boolean refuses(@Nullable Entity target, @Nullable Entity by, String kind) {
        return refuses(target, by, kind, null);
    }

    /** Whether anything other than TAKE is answered. */
    public static boolean refuses(@Nullable Entity target, @Nullable Entity by, String kind, @Nullable Vec3 where) {
        // A SLIP counts as a refusal here just as a CUT does.
        return answer(target, by, kind, where) != Answer.TAKE;
    }

    /** The graded answer, for asking sites whose refusals differ in cost. */
    public static Answer answer(@Nullable Entity target, @Nullable Entity by, String kind, @Nullable Vec3 where) {
        // A null or non-living target always answers TAKE, so refusers are only ever handed a
        // LivingEntity.
        if (!(target instanceof LivingEntity living)) return Answer.TAKE;
        // The harder refusal is asked first, so a CUT is never hidden behind a SLIP.
        if (ask(REFUSERS, living, by, kind, where)) return Answer.CUT;
        if (ask(SLIPS, living, by, kind, where)) return Answer.SLIP;
        return Answer.TAKE;
    }

    private static boolean ask(List<Refuser> list, LivingEntity target, @Nullable Entity by, String kind, @Nullable Vec3 where) {
        // Each refuser is asked on its own; one that throws does not stop the others.
        for (Refuser r : list)
            try { if (r.refuses(target, by, kind, where)) return true; } catch (RuntimeException ignored) { /* skipped */ }
        return false;
    }
}
