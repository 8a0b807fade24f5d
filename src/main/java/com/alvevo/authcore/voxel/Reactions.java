/*
 * Maps an incoming player damage source onto physical changes to that player's voxel body state.
 * onHurt filters out non-positive or gated hits, then picks exactly one branch from the damage
 * type or tag. The branches are explosion, piercing plus head check, fall, the
 * m_276093_(DamageTypes.f_268450_) type, the fire-tag branch, melee decapitation or crushing. Each
 * branch edits the shared VoxelDamageState from VoxelDamageManager.serverState and may detach
 * limbs through LimbLoss. Every helper reports whether anything changed, so onHurt calls
 * VoxelDamageManager.sync only once and only when needed.
 */
package com.alvevo.authcore.voxel;

import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.voxel.common.BloodEffects;
import com.alvevo.authcore.voxel.common.PreciseHitboxHelper;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.VoxelHitResolver;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Reazioni fisiche sul voxel del giocatore alle varie tipologie di danno di Minecraft:
 * esplosione, trapasso, caduta, fulmine, fuoco, colpo di lama e schiacciamento.
 *
 * <p>Le reazioni si applicano solo con {@code CoreConfig.HEAVY_REACTIONS} attivo e se
 * {@link VoxelGate} lo consente per quella fonte e quel giocatore.
 */
public final class Reactions {

    /** Danno minimo perché un'esplosione reagisca sul voxel. */
    private static final float EXPLOSION_MIN_DAMAGE = 4.0F;
    /** Danno minimo per uno schiacciamento con punto d'origine noto. */
    private static final float SCHIACCIATA_MIN_DAMAGE = 8.0F;
    /** Danno minimo di un colpo a contatto perché possa decapitare. */
    private static final float LAMA_MIN_DAMAGE = 9.5F;
    /** Probabilità che un colpo a contatto (oltre la soglia) tenti la decapitazione. */
    private static final float LAMA_PROBABILITA = 0.05F;
    /** Massimi arti che una singola esplosione può staccare. */
    private static final int MAX_LIMBS_PER_BLAST = 3;

    /** Tipo di danno trattato come trapasso, insieme a un secondo tipo vanilla. */
    private static final ResourceKey<DamageType> SONIC_BOOM = DamageTypes.f_268679_;

    /**
     * Only static members exist, so instances are never needed.
     */
    private Reactions() {}

    /** Applica al voxel del giocatore la reazione adatta al danno subito. */
    public static void onHurt(ServerPlayer player, DamageSource source, float amount) {
        // Rejects zero or negative amounts and players failing the m_6084_ or m_5833_ checks
        // before any config lookup or random draw.
        if (amount <= 0.0F || !player.m_6084_() || player.m_5833_()) return;
        // Both the config switch and VoxelGate must agree; if either refuses, the voxel state is
        // left untouched and nothing is synced.
        if (!CoreConfig.HEAVY_REACTIONS.get() || !VoxelGate.allows(source, player)) return;
        boolean changed = false;

        Vec3 position = source.m_7270_(); // punto della botta (null se ignoto)
        // The explosion branch needs a known position, because every impact direction is computed
        // from it. An explosion-tagged hit below 4 damage or without a position falls through to
        // the later branches instead.
        if (source.m_269533_(DamageTypeTags.f_268415_) && position != null && amount >= EXPLOSION_MIN_DAMAGE) {
            changed = explosion(player, position, amount);
        } else if (source.m_276093_(SONIC_BOOM) || source.m_276093_(DamageTypes.f_268482_)) {
            // With a null position, trapasso falls back to the m_21188_ entity's position, but the
            // head check below receives null and does nothing.
            changed = trapasso(player, position, amount);
            // The head check is OR-ed in, so a head hit still counts as a change even when
            // trapasso itself changed nothing.
            changed |= decapita(player, position != null ? VoxelHitResolver.resolve(player, position) : null,
                    new Vec3(0.0, 0.35, 0.0));
        } else if (source.m_269533_(DamageTypeTags.f_268549_)) {
            changed = caduta(player, amount); // colpisce le gambe dal basso
        } else if (source.m_276093_(DamageTypes.f_268450_)) {
            changed = fulmine(player, amount);
        } else if (source.m_269533_(DamageTypeTags.f_268745_)) {
            changed = bruciatura(player, amount);
        } else if (source.m_269533_(DamageTypeTags.f_268419_)
                || source.m_269533_(DamageTypeTags.f_268490_)) {
            // Questi danni non producono alcuna reazione qui.
        } else if (decapitaDiLama(player, source, amount)) {
            // A melee hit that fails the decapitation roll drops to the crushing branch below. A
            // 10-damage hit with a known position therefore still dents the voxel.
            changed = true;
        } else if (position != null && amount >= SCHIACCIATA_MIN_DAMAGE) {
            changed = schiacciata(player, position, amount);
        }

        // Syncing once here batches all edits from one hit into a single update.
        if (changed) VoxelDamageManager.sync(player);
    }

    // ---- Decapitazione ----

    /**
     * Stacca la testa se il colpo cade sulla testa e questa c'è ancora, con uno spruzzo di sangue.
     *
     * @return {@code true} se la testa s'è staccata
     */
    private static boolean decapita(ServerPlayer player, VoxelHitResolver.ResolvedHit spot, Vec3 direction) {
        // Only a resolved hit whose part is HEAD qualifies; a null spot comes from an unknown
        // position or an unresolved hit.
        if (spot == null || spot.part() != VoxelBodyPart.HEAD) return false;
        // Re-detaching an already missing head is avoided, so the blood burst also fires at most
        // once per head.
        if (LimbLoss.isMissing(player, VoxelBodyPart.HEAD)) return false;
        LimbLoss.detach(player, VoxelBodyPart.HEAD, direction);
        // Blood is spawned at 0.85 of m_20206_ above m_20182_, pointing straight up, tinted with
        // the player's stored bloodTint.
        BloodEffects.spawnExplosionBlood(player.m_284548_(),
                player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.85, 0.0), new Vec3(0.0, 1.0, 0.0), 18.0F,
                VoxelDamageManager.serverState(player.m_20148_()).bloodTint());
        return true;
    }

    /**
     * Un colpo a contatto di un'entità viva, oltre la soglia di forza e con una piccola
     * probabilità, stacca la testa se il punto colpito è la testa.
     */
    private static boolean decapitaDiLama(ServerPlayer player, DamageSource source, float amount) {
        // The cheap threshold and type checks run first, so the random roll is only consumed by
        // qualifying hits.
        if (amount < LAMA_MIN_DAMAGE || !corpoAContatto(source)) return false;
        // The direct source entity must be a LivingEntity, because resolveMeleeHit needs the
        // attacker to locate the struck spot.
        if (!(source.m_7640_() instanceof LivingEntity attaccante)) return false;
        // The draw must fall below 0.05 to continue, after which decapita still requires the
        // resolved part to be HEAD.
        if (player.m_217043_().m_188501_() >= LAMA_PROBABILITA) return false;
        // Il punto vero del colpo visto dall'aggressore, non il centro del petto.
        return decapita(player, PreciseHitboxHelper.resolveMeleeHit(player, attaccante),
                new Vec3(0.0, 0.25, 0.0));
    }

    /**
     * Lists the three damage types treated as body-contact blows for decapitation.
     */
    private static boolean corpoAContatto(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_);
    }

    // ---- Esplosioni ----

    private static boolean explosion(ServerPlayer player, Vec3 center, float amount) {
        // One state object is shared by every impact in this blast, so all dents accumulate before
        // the single sync in onHurt.
        VoxelDamageState state = VoxelDamageManager.serverState(player.m_20148_());
        ServerLevel level = player.m_284548_();
        boolean changed = false;

        // Ogni parte presente prende il colpo dal centro dell'esplosione, più qualche scheggia
        // casuale; le parti diverse dal busto sono candidate al distacco.
        List<VoxelBodyPart> exposed = new ArrayList<>();
        // Every part that is still attached is hit, including BODY; missing parts are skipped
        // entirely.
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (LimbLoss.isMissing(player, part)) continue;
            Vec3 partCenter = VoxelHitResolver.worldBounds(player, part).m_82399_();
            Vec3 spray = partCenter.m_82546_(center);
            // A part centre lying on the blast centre would give a zero vector, so straight up is
            // used instead of normalising it.
            if (spray.m_82556_() < 1.0E-6) spray = new Vec3(0.0, 1.0, 0.0);
            spray = spray.m_82541_();

            // Maps the blast centre onto this part's voxel grid. A null result skips the main
            // impact but keeps the splinter hits and the blood.
            VoxelHitResolver.ResolvedHit entry = VoxelHitResolver.resolve(player, part, center);
            if (entry != null) {
                // For amount 12 the profile is explosive(12, 5.4, 4.4, true, false); at 18 the
                // last flag also becomes true.
                changed |= state.applyImpact(part, entry.voxelX(), entry.voxelY(), entry.voxelZ(),
                        spray.f_82479_, spray.f_82480_, spray.f_82481_, entry.material(),
                        VoxelDamageState.ImpactProfile.explosive(amount, 3.0 + amount * 0.2, 3.2 + amount * 0.1,
                                amount >= 12.0F, amount >= 18.0F));
            }

            // The splinter count is 1 plus m_188503_(3), drawn from the level's random source.
            int schegge = 1 + level.f_46441_.m_188503_(3);
            for (int i = 0; i < schegge; i++) {
                // Each coordinate lies at least 0.15 from the low face. The span is sizeX minus
                // 0.3, but never below 0.1, so even a part one voxel wide gets a valid position.
                double vx = 0.15 + level.f_46441_.m_188500_() * Math.max(0.1, part.sizeX() - 0.3);
                double vy = 0.15 + level.f_46441_.m_188500_() * Math.max(0.1, part.sizeY() - 0.3);
                double vz = 0.15 + level.f_46441_.m_188500_() * Math.max(0.1, part.sizeZ() - 0.3);
                // Flooring and clamping to size minus 1 keeps the index inside the part's grid
                // when vx reaches the upper edge.
                int index = part.index(
                        Mth.m_14045_(Mth.m_14107_(vx), 0, part.sizeX() - 1),
                        Mth.m_14045_(Mth.m_14107_(vy), 0, part.sizeY() - 1),
                        Mth.m_14045_(Mth.m_14107_(vz), 0, part.sizeZ() - 1));
                // Splinter hits use half the damage with a floor of 6: amount 20 gives 10, and
                // amount 8 gives 6.
                changed |= state.applyImpact(part, vx, vy, vz, spray.f_82479_, spray.f_82480_, spray.f_82481_,
                        state.materialAt(part, index), VoxelDamageState.ImpactProfile.explosive(
                                Math.max(6.0F, amount * 0.5F), 2.0 + amount * 0.12, 2.2 + amount * 0.07,
                                level.f_46441_.m_188499_(), false));
            }
            BloodEffects.spawnExplosionBlood(level, partCenter, spray, Math.max(8.0F, amount * 0.6F),
                    state.bloodTint());
            // BODY is kept out of the candidate list, so a blast can never detach the torso.
            if (part != VoxelBodyPart.BODY) exposed.add(part);
        }

        // Si staccano le parti più vicine al centro, in numero crescente col danno.
        int limited = Mth.m_14045_(Math.round(amount / 9.0F), 0, MAX_LIMBS_PER_BLAST);
        // The list is ordered ascending by m_82557_ between each part's bounds centre and the
        // blast centre, and the first entries are detached.
        exposed.sort((a, b) -> Double.compare(
                VoxelHitResolver.worldBounds(player, a).m_82399_().m_82557_(center),
                VoxelHitResolver.worldBounds(player, b).m_82399_().m_82557_(center)));
        // The size bound matters when fewer parts remain than the count allows.
        for (int i = 0; i < limited && i < exposed.size(); i++) {
            VoxelBodyPart part = exposed.get(i);
            Vec3 away = VoxelHitResolver.worldBounds(player, part).m_82399_().m_82546_(center);
            // Detachment velocity scales with damage: amount 20 gives length 0.3 + 0.24 = 0.54,
            // and a coincident centre uses a fixed upward push.
            away = away.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.45, 0.0)
                    : away.m_82541_().m_82490_(0.3 + amount * 0.012);
            // Adds 0.18 upward on top of the outward push.
            LimbLoss.detach(player, part, away.m_82520_(0.0, 0.18, 0.0));
            changed = true;
        }
        return changed;
    }

    // ---- Caduta ----

    private static boolean caduta(ServerPlayer player, float amount) {
        VoxelDamageState state = VoxelDamageManager.serverState(player.m_20148_());
        boolean changed = false;
        // Both legs are dented from the centre of their bottom voxel layer, with the impact
        // direction pointing up.
        for (VoxelBodyPart leg : new VoxelBodyPart[] { VoxelBodyPart.RIGHT_LEG, VoxelBodyPart.LEFT_LEG }) {
            if (LimbLoss.isMissing(player, leg)) continue;
            double vx = leg.sizeX() * 0.5;
            double vz = leg.sizeZ() * 0.5;
            // The index uses the floored centre at y 0 so that the material matches the voxel the
            // impact lands in.
            int index = leg.index(Mth.m_14107_(vx), 0, Mth.m_14107_(vz));
            changed |= state.applyImpact(leg, vx, 0.4, vz, 0.0, 1.0, 0.0, state.materialAt(leg, index),
                    VoxelDamageState.ImpactProfile.blunt(amount, 0.5 + amount * 0.12, 0.3));
        }
        // From 18 damage one leg is chosen by coin flip. If that leg is already missing, nothing
        // is detached even when the other leg remains.
        if (amount >= 18.0F) {
            VoxelBodyPart leg = player.m_217043_().m_188499_() ? VoxelBodyPart.RIGHT_LEG : VoxelBodyPart.LEFT_LEG;
            if (!LimbLoss.isMissing(player, leg)) {
                LimbLoss.detach(player, leg, new Vec3(0.0, 0.12, 0.0));
                changed = true;
            }
        }
        return changed;
    }

    // ---- Fuoco ----

    private static boolean bruciatura(ServerPlayer player, float amount) {
        VoxelDamageState state = VoxelDamageManager.serverState(player.m_20148_());
        RandomSource random = player.m_217043_();
        // The attempt count grows with damage: amount 3 gives 2 + 6 = 8 random picks.
        int quanti = 2 + Math.round(amount * 2.0F);
        boolean changed = false;
        for (int i = 0; i < quanti; i++) {
            // Part and voxel are drawn independently on each attempt, so repeats are possible and
            // the cleared count can be lower than quanti.
            VoxelBodyPart part = VoxelBodyPart.values()[random.m_188503_(VoxelBodyPart.values().length)];
            if (LimbLoss.isMissing(player, part)) continue;
            int index = part.index(random.m_188503_(part.sizeX()),
                    random.m_188503_(part.sizeY()), random.m_188503_(part.sizeZ()));
            // Only shell bits are touched, and only set bits count as a change, so an already
            // stripped voxel changes nothing.
            if (state.shell(part).get(index)) {
                state.shell(part).clear(index);
                changed = true;
            }
        }
        return changed;
    }

    // ---- Fulmine ----

    private static boolean fulmine(ServerPlayer player, float amount) {
        // Burning is run with at least 12 damage, giving at least 26 attempts regardless of the
        // actual amount.
        boolean changed = bruciatura(player, Math.max(amount, 12.0F));
        VoxelDamageState state = VoxelDamageManager.serverState(player.m_20148_());
        VoxelBodyPart head = VoxelBodyPart.HEAD;
        if (!LimbLoss.isMissing(player, head)) {
            double vx = head.sizeX() * 0.5;
            double vz = head.sizeZ() * 0.5;
            // Targets the top layer of the head at its floored centre, and the impact travels
            // downward from 0.6 below the top face.
            int index = head.index(Mth.m_14107_(vx), head.sizeY() - 1, Mth.m_14107_(vz));
            changed |= state.applyImpact(head, vx, head.sizeY() - 0.6, vz, 0.0, -1.0, 0.0,
                    state.materialAt(head, index), VoxelDamageState.ImpactProfile.piercing(Math.max(amount, 10.0F)));
        }
        return changed;
    }

    // ---- Schiacciamento ----

    private static boolean schiacciata(ServerPlayer player, Vec3 center, float amount) {
        // The whole body is searched for the struck part; an unresolved position aborts before any
        // state change.
        VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(player, center);
        if (hit == null) return false;
        Vec3 direction = player.m_20191_().m_82399_().m_82546_(center);
        // The direction points from the impact toward the centre of the m_20191_ box, with a
        // straight-down fallback when the two coincide.
        direction = direction.m_82556_() < 1.0E-6 ? new Vec3(0.0, -1.0, 0.0) : direction.m_82541_();
        VoxelDamageState state = VoxelDamageManager.serverState(player.m_20148_());
        boolean changed = state.applyImpact(hit.part(), hit.voxelX(), hit.voxelY(), hit.voxelZ(),
                direction.f_82479_, direction.f_82480_, direction.f_82481_, hit.material(),
                VoxelDamageState.ImpactProfile.explosive(amount, 1.2 + amount * 0.14, 1.6 + amount * 0.12, false, amount >= 12.0F));
        BloodEffects.spawnImpactBlood(player.m_284548_(), hit.worldHitPos(), direction, amount, state.bloodTint());
        // At 20 or more damage a struck non-body part is detached. The isMissing check runs after
        // the impact has already been applied.
        if (amount >= 20.0F && hit.part() != VoxelBodyPart.BODY && !LimbLoss.isMissing(player, hit.part())) {
            LimbLoss.detach(player, hit.part(), direction.m_82490_(0.35).m_82520_(0.0, 0.15, 0.0));
            changed = true;
        }
        return changed;
    }

    private static boolean trapasso(ServerPlayer player, Vec3 center, float amount) {
        // A null position is replaced by the m_21188_ entity's position; with neither available,
        // nothing happens.
        Vec3 source = center;
        if (source == null) {
            LivingEntity tracked = player.m_21188_();
            source = tracked != null ? tracked.m_20182_() : null;
        }
        if (source == null) return false;

        // The impact always lands on BODY, whatever part the source actually faces.
        VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(player, VoxelBodyPart.BODY, source);
        if (hit == null) return false;

        Vec3 direction = player.m_20191_().m_82399_().m_82546_(source);
        // When the source sits at the box centre, a fixed +Z direction is used instead of a zero
        // vector.
        direction = direction.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
        VoxelDamageState state = VoxelDamageManager.serverState(player.m_20148_());
        // The piercing strength is tripled: a 5-damage hit uses piercing(15).
        boolean changed = state.applyImpact(VoxelBodyPart.BODY, hit.voxelX(), hit.voxelY(), hit.voxelZ(),
                direction.f_82479_, direction.f_82480_, direction.f_82481_, hit.material(),
                VoxelDamageState.ImpactProfile.piercing(amount * 3.0F));
        // Blood size never drops below 10, even for weak hits.
        BloodEffects.spawnExplosionBlood(player.m_284548_(), hit.worldHitPos(), direction, Math.max(10.0F, amount), state.bloodTint());
        return changed;
    }
}
