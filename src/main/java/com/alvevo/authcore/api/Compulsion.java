package com.alvevo.authcore.api;

import com.alvevo.authcore.Abilities;
import com.alvevo.authcore.AuthData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** COMPULSION — makes a player attack a target on its own.
 *  The player is turned to face the target, then every ready
 *  damaging ability in the loadout and every registered
 *  {@link Attacker} is tried in random order until one fires. */
public final class Compulsion {

    /** A move that can be forced. Return true only when the move
     *  actually began — an unavailable move must return false so
     *  the next option is tried. */
    @FunctionalInterface
    public interface Attacker {
        boolean attack(ServerPlayer body, LivingEntity victim);
    }

    /** Ability namespaces never fired by compulsion. */
    private static final Set<String> NEVER = Set.of(
            "reauthgreed"
    );

    /**
     * Copy-on-write, so a register call during an attack does not disturb iteration.
     */
    private static final List<Attacker> ATTACKERS =
            new CopyOnWriteArrayList<>();

    private Compulsion() {}

    /** Register an extra move for {@link #attack} to choose from. */
    public static void register(Attacker attacker) {
        ATTACKERS.add(attacker);
    }

    /** Face {@code victim} and try the available moves in random
     *  order; returns whether one fired. Hold-based abilities,
     *  abilities without damage, those on cooldown and those of a
     *  {@link #NEVER} namespace are skipped. A move that throws is
     *  treated as not fired. */
    public static boolean attack(ServerPlayer body, LivingEntity victim) {
        if (body == null || victim == null || !victim.isAlive()
                || body.isSpectator()) return false;

        // Facing happens before any move is tried, so aimed moves use the new rotation. The player
        // turns even when nothing fires.
        face(body, victim);
        List<BooleanSupplier> options = new ArrayList<>();

        long now = body.level().getGameTime();
        Ability[] bar = Abilities.loadout(body);
        for (int i = 0; i < bar.length; i++) {
            Ability a = bar[i];
            if (a == null
                    || a.holdBased()
                    || NEVER.contains(a.id().getNamespace())
                    || !(a.damageHp() > 0.0f)
                    || AuthData.getCooldown(body, a.cooldownId()) > now) {
                continue;
            }
            int slot = i;
            options.add(() -> Abilities.activate(body, slot)
                    == Abilities.Result.FIRED);
        }

        for (Attacker a : ATTACKERS) {
            options.add(() -> a.attack(body, victim));
        }

        // Shuffled so that no ability or attacker is always preferred.
        Collections.shuffle(options);
        for (BooleanSupplier option : options) {
            try {
                // The first move that reports true ends the search. Only runtime exceptions are
                // swallowed.
                if (option.getAsBoolean()) return true;
            } catch (RuntimeException e) {
                // a broken move does not stop the others
            }
        }
        return false;
    }

    /** Turn the player's body and head toward the middle of the
     *  target's height. */
    public static void face(ServerPlayer body, LivingEntity victim) {
        // Aims from the eyes toward half the target's height.
        Vec3 to = victim.position()
                .add(0.0, victim.getBbHeight() * 0.5, 0.0)
                .subtract(body.getEyePosition());
        // Subtracting 90 turns the atan2 angle into Minecraft yaw, where 0 faces +z. A target due
        // +z gives 90 - 90 = 0, and one due +x gives -90.
        float yaw = (float) Math.toDegrees(
                Math.atan2(to.z, to.x)) - 90.0f;
        // Pitch is negative upward, so a target above the eyes gives a negative pitch.
        float pitch = (float) -Math.toDegrees(
                Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
        body.setYRot(yaw);
        body.setXRot(pitch);
        body.setYHeadRot(yaw);
    }
}
