package com.alvevo.authcore.voxel;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.Immunity;
import com.alvevo.authcore.voxel.common.entity.DetachedBodyPartEntity;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Gate della statistica VOXEL: decide se un danno e' ammesso in base all'autorita'
 * incarnata. Non importa il tipo di danno: contano le autorita' dei coinvolti.
 * 
 * <ul>
 *   <li>il danno e' ammesso se il bersaglio e' abilitato;</li>
 *   <li>oppure se il voxel e' attivo per tutti, o vale l'eccezione lust del bersaglio.</li>
 * </ul>
 * 
 * La regola concreta e' pura: in {@link VoxelGateRules#allowed}.
 */
public final class VoxelGate {
    /**
     * Static holder only; never instantiated.
     */
    private VoxelGate() {}
    
    /** Sorgenti di autorita' registrate dai moduli. */
    private static final java.util.Set<String> SORGENTI_AUTORITA = new java.util.concurrent.CopyOnWriteArraySet<>();
    
    /** Registra l'identificativo di una sorgente di autorita'. */
    public static void registerAuthoritySource(String id) {
        // The set ignores a second registration of the same id. The copy-on-write set lets modules
        // register while other threads iterate it.
        SORGENTI_AUTORITA.add(id);
    }
    
    /**
     * Returns an unmodifiable snapshot, so sources registered afterwards do not appear in it.
     */
    public static java.util.Collection<String> authoritySources() {
        return java.util.Set.copyOf(SORGENTI_AUTORITA);
    }
    
    /**
     * Vero se il player e' senza corpo voxel: come bersaglio non puo' essere ferito dal
     * gioco voxel. Default: falso.
     */
    public static java.util.function.Predicate<Player> senzaCorpo = p -> false;
    
    /** Il danno {@code source} sul bersaglio {@code target} e' ammesso per il gioco voxel? */
    public static boolean allows(DamageSource source, Entity target) {
        // Un bersaglio senza corpo non viene ferito.
        if (target instanceof Player tp && senzaCorpo.test(tp)) {
            return false;
        }
        // Immunita' esplicita del bersaglio al gioco voxel.
        if (Immunity.has(target, Immunity.Kind.VOXEL)) {
            return false;
        }
        // With no player behind the source this is Body.NONE, so the damage counts as
        // environmental and the causer as not enabled.
        Body causer = bodyOf(playerBehind(source));
        // Entities that are neither players nor owned ragdolls or parts resolve to Body.NONE. They
        // are then damaged only when the voxel game is on for everyone.
        Body targetBody = bodyOf(resolvePlayer(target));
        boolean environmental = !causer.isPlayer;
        
        // Eccezione lust: il bersaglio che porta lust e' feribile se lust e' abilitato.
        boolean targetLustException = targetBody.carriesLust && CoreConfig.isVoxelEnabledFor("lust");
        
        // The causer and environmental flags are passed through, but the target side and the two
        // overrides decide the result.
        return VoxelGateRules.allowed(causer.enabled, targetBody.enabled, environmental,
                CoreConfig.voxelForEveryone(), targetLustException);
    }
    
    /** Il bersaglio {@code target} e' bersaglio valido per il gioco voxel? */
    public static boolean enabled(Entity target) {
        // Same target test as allows(), without the immunity, bodiless and lust checks.
        return CoreConfig.voxelForEveryone() || bodyOf(resolvePlayer(target)).enabled;
    }

    /** Il distacco di un arto e' consentito da {@code source} sul bersaglio {@code target}? */
    public static boolean allowsLimbLoss(DamageSource source, Entity target) {
        if (target instanceof Player tp && senzaCorpo.test(tp)) {
            return false;
        }
        if (Immunity.has(target, Immunity.Kind.VOXEL)) {
            return false;
        }
        Body causer = bodyOf(playerBehind(source));
        Body targetBody = bodyOf(resolvePlayer(target));
        // voxelForEveryone is not consulted here, so the global switch never allows limb loss.
        // Because Body.NONE is never enabled, environmental damage and unresolved targets never
        // detach a limb.
        return VoxelGateRules.allowedLimbLoss(causer.enabled, targetBody.enabled);
    }
    
    /** Il player dietro {@code source} (diretto o tramite freccia/incantesimo), o null. */
    private static Player playerBehind(DamageSource source) {
        Entity e = source.m_7639_();
        return e instanceof Player p ? p : null;
    }
    
    /**
     * Il player che incarna {@code target}: il player stesso, oppure il player a cui
     * appartiene il ragdoll o la parte staccata.
     */
    private static Player resolvePlayer(Entity target) {
        if (target instanceof Player p) {
            return p;
        }
        // Only ragdolls and detached parts carry an owner; any other non-player entity yields
        // null.
        java.util.UUID owner = null;
        if (target instanceof PlayerRagdollEntity r) {
            owner = r.playerId();
        } else if (target instanceof DetachedBodyPartEntity d) {
            owner = d.playerId();
        }
        if (owner == null) {
            return null;
        }
        // With no server instance, or an owner UUID not found in the player list, the result is
        // null and the entity is treated as bodiless.
        net.minecraft.server.MinecraftServer srv = target.m_20194_();
        return srv != null ? srv.m_6846_().m_11259_(owner) : null;
    }
    
    /**
     * NONE stands for "no player": not a player, not enabled, no lust. Callers rely on isPlayer
     * being false for it.
     */
    private record Body(boolean isPlayer, boolean enabled, boolean carriesLust) {
        private static final Body NONE = new Body(false, false, false);
    }

    private static Body bodyOf(Player player) {
        if (player == null) {
            return Body.NONE;
        }
        java.util.List<Authority> carried = AuthData.all(player);
        // Authorities that map to the same key collapse into one set entry.
        java.util.Set<String> keys = carried.stream()
                .map(a -> a.id().m_135815_())
                .collect(java.util.stream.Collectors.toSet());
        boolean isRbdHolder = AuthData.isRbdHolder(player);
        // A player is authorityless only when they hold no authority and are also not the rbd
        // holder.
        boolean carriesNothing = carried.isEmpty() && !isRbdHolder;
        boolean enabled = VoxelGateRules.bodyEnabled(keys, isRbdHolder, carriesNothing, CoreConfig::isVoxelEnabledFor);
        return new Body(true, enabled, keys.contains("lust"));
    }

    /** Fatti di autorita' posseduti da un player. */
    public record PlayerGateInfo(java.util.Set<String> authorityKeys, boolean isRbdHolder,
            boolean enabled, boolean anythingCanWoundLust) {}

    /** Fatti di autorita' del player (solo server). */
    public static PlayerGateInfo infoFor(net.minecraft.server.level.ServerPlayer player) {
        java.util.List<Authority> carried = AuthData.all(player);
        java.util.Set<String> keys = carried.stream()
                .map(a -> a.id().m_135815_())
                .collect(java.util.stream.Collectors.toSet());
        boolean isRbdHolder = AuthData.isRbdHolder(player);
        boolean anythingCanWoundLust = keys.contains("lust") && CoreConfig.isVoxelEnabledFor("lust");
        // Computes the same values that allows() uses for the target. AuthData.all is read once
        // here and again inside bodyOf.
        return new PlayerGateInfo(keys, isRbdHolder, enabled(player), anythingCanWoundLust);
    }
}
