package com.alvevo.authcore.voxel;

import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.voxel.common.ServerRagdollManager;
import com.alvevo.authcore.voxel.common.VoxelEntities;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Knockdown: un colpo abbastanza forte fa CADERE il giocatore, sostituito da un {@link PlayerRagdollEntity}
 * associato; il giocatore resta invisibile e bloccato sulla posizione del ragdoll. Al termine del timer
 * (o se il ragdoll sparisce prima) il giocatore viene rimesso in una posizione libera e si rialza.
 */
public final class Knockdown {
    /** {@code ragdollId} = l'entity associata (puo' essere gia' sparita, v. {@link #tick}). */
    private record Caduto(UUID ragdollId, int remainingTicks) {}

    /**
     * Keyed by player UUID. The entries of offline players stay until tick() sees them online
     * again or they are removed by rilascia/forget.
     */
    private static final Map<UUID, Caduto> A_TERRA = new HashMap<>();
    /** Cooldown su nuovi knockdown da danno, per non restare abbattuti di continuo sotto una raffica di
     * colpi forti. */
    private static final Map<UUID, Long> COOLDOWN_FINO_A = new HashMap<>();

    public static boolean isKnockedDown(ServerPlayer player) {
        return A_TERRA.containsKey(player.m_20148_());
    }

    /** L'id dell'entity ragdoll associata (o {@code null} se non e' a terra). */
    public static UUID ragdollOf(ServerPlayer player) {
        Caduto c = A_TERRA.get(player.m_20148_());
        return c == null ? null : c.ragdollId();
    }

    /** Da chiamare a ogni danno subito da {@code player}: se il ragdoll da colpo forte e' attivo, il danno
     * raggiunge la soglia, la sorgente ha una posizione e non si e' in cooldown, abbatte il giocatore
     * spingendo il ragdoll via dalla sorgente. */
    public static void onHurt(ServerPlayer player, DamageSource source, float amount) {
        if (!CoreConfig.RAGDOLL_ON_HEAVY_HIT.get()) return;
        if (amount < CoreConfig.RAGDOLL_MIN_DAMAGE.get()) return;
        // Damage types in these two tags never knock down, whatever the amount.
        if (source.m_269533_(DamageTypeTags.f_268549_)) return;
        if (source.m_269533_(DamageTypeTags.f_268725_)) return;

        // Serve un punto d'origine per la spinta: i danni senza posizione non abbattono.
        Vec3 sourcePos = source.m_7270_();
        if (sourcePos == null) return;

        if (!canTarget(player)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // A missing entry reads as Long.MIN_VALUE, so a player never knocked down has no cooldown.
        if (now < COOLDOWN_FINO_A.getOrDefault(player.m_20148_(), Long.MIN_VALUE)) return;

        // The push grows with the damage: amount times RAGDOLL_FORCE, so 10 damage with a force of
        // 0.5 gives 5.
        if (!abbatti(player, sourcePos, (float) (amount * CoreConfig.RAGDOLL_FORCE.get()), CoreConfig.RAGDOLL_TICKS.get())) return;
        // Written only when the knockdown actually starts. The cooldown is the knockdown length
        // plus 20 ticks, counted from the hit: with RAGDOLL_TICKS 60 at game time 1000, damage
        // cannot knock down again before 1080.
        COOLDOWN_FINO_A.put(player.m_20148_(), now + CoreConfig.RAGDOLL_TICKS.get() + 20);
    }

    /** Abbatte il giocatore su richiesta diretta, senza spinta e ignorando il cooldown del caso danno; non
     * fa nulla se e' gia' a terra. @param durata ticks (almeno 1). @return se l'abbattuta e' partita. */
    public static boolean force(ServerPlayer player, int durata) {
        if (isKnockedDown(player)) return false;
        // With force 0 no impulse is applied, so the player's own position only fills the origin
        // parameter.
        return abbatti(player, player.m_20182_(), 0f, Math.max(1, durata));
    }

    /** Crea il ragdoll associato + lo spinge via (se {@code forza>0}) + congela il giocatore + registra il
     * record. Punto unico per sia il trigger da danno ({@link #onHurt}) sia quello diretto ({@link #force}). */
    private static boolean abbatti(ServerPlayer player, Vec3 origine, float forza, int durata) {
        ServerLevel level = player.m_284548_();
        PlayerRagdollEntity ragdoll = VoxelEntities.PLAYER_RAGDOLL.get().m_20615_(level);
        // If the entity cannot be created nothing changes: the player stays visible and no record
        // or cooldown is written.
        if (ragdoll == null) return false;
        ragdoll.bind(player);
        level.m_7967_(ragdoll);
        // Sincronizza subito il ragdoll appena spawnato, senza aspettare il giro periodico del manager.
        ServerRagdollManager.syncNow(ragdoll);
        if (forza > 0f) ServerRagdollManager.applyExplosionImpulse(ragdoll, origine, forza);

        // Il giocatore sparisce e resta fermo: al suo posto si vede il ragdoll.
        player.m_6842_(true);
        player.m_20256_(Vec3.f_82478_);
        // Only the UUID is kept; the entity is looked up again on every use because it can vanish
        // in the meantime.
        A_TERRA.put(player.m_20148_(), new Caduto(ragdoll.m_20148_(), durata));
        return true;
    }

    /** Proroga (mai accorcia) la durata restante del knockdown in corso. */
    public static void tieniGiu(ServerPlayer player, int ticks) {
        Caduto c = A_TERRA.get(player.m_20148_());
        // A value shorter than or equal to the remaining time is ignored, and nothing happens for
        // a player who is not down.
        if (c != null && c.remainingTicks() < ticks) {
            A_TERRA.put(player.m_20148_(), new Caduto(c.ragdollId(), ticks));
        }
    }

    /** Avanza i timer di recupero di tutti i giocatori abbattuti: a timer scaduto il giocatore torna libero
     * (rialzato + ragdoll rimosso). Se il ragdoll non si trova piu' o il giocatore e' morto, viene rialzato
     * subito. */
    public static void tick(ServerLevel level) {
        if (A_TERRA.isEmpty()) return;
        var it = A_TERRA.entrySet().iterator();
        while (it.hasNext()) {
            var voce = it.next();
            // The player is found server-wide and handled in the level he is in. If the ragdoll
            // is elsewhere or gone, the player is stood up in place and the entry is dropped.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(voce.getKey());
            if (player == null) continue; // offline resta in sospeso
            if (player.m_284548_() != level) continue; // its ragdoll is looked up in the player's own level
            Entity raw = level.m_8791_(voce.getValue().ragdollId());
            // A dead player is released as well, and his ragdoll is removed if it is found.
            if (!(raw instanceof PlayerRagdollEntity ragdoll) || !player.m_6084_()) {
                rialza(player, raw instanceof PlayerRagdollEntity r ? r : null);
                it.remove();
                continue;
            }
            // Il giocatore segue il ragdoll ogni tick, cosi' al rilascio e' gia' dove si trova il ragdoll.
            player.m_20256_(Vec3.f_82478_);
            Vec3 inPiedi = inPiedi(player, ragdoll.m_20182_());   // stesso x/z, sollevato se incastrato
            player.f_8906_.m_9774_(inPiedi.f_82479_, inPiedi.f_82480_, inPiedi.f_82481_,
                    player.m_146908_(), player.m_146909_());
            // Cleared on every tick so the repeated repositioning does not build up fall damage.
            player.f_19789_ = 0f;
            // A duration of 1, or one that has already reached 0, releases the player on the first
            // tick.
            int rimasti = voce.getValue().remainingTicks() - 1;
            if (rimasti <= 0) {
                rialza(player, ragdoll); // rialza in piedi dove sta il ragdoll, e via il ragdoll
                it.remove();
            } else voce.setValue(new Caduto(voce.getValue().ragdollId(), rimasti));
        }
    }

    /** Rilascia SUBITO il giocatore, se abbattuto: rialza e rimuove il suo ragdoll. */
    public static void rilascia(ServerPlayer player) {
        // The record is removed before standing up, so tick() cannot handle the same player again.
        Caduto c = A_TERRA.remove(player.m_20148_());
        if (c == null) return;
        // Searched only in the player's current level; if the ragdoll is in another level it stays
        // there and the player stands up in place.
        Entity raw = player.m_284548_().m_8791_(c.ragdollId());
        rialza(player, raw instanceof PlayerRagdollEntity r ? r : null);
    }

    /** Il ragdoll del giocatore (se abbattuto e presente nel suo livello), o {@code null}. */
    public static PlayerRagdollEntity ragdollEntityOf(ServerPlayer player) {
        Caduto c = A_TERRA.get(player.m_20148_());
        if (c == null) return null;
        Entity raw = player.m_284548_().m_8791_(c.ragdollId());
        return raw instanceof PlayerRagdollEntity r ? r : null;
    }

    /** Dimentica tutto lo stato di knockdown e cooldown del giocatore e lo rende di nuovo visibile. */
    public static void forget(ServerPlayer player) {
        // The ragdoll entity is not removed here. Visibility is restored even for a player who was
        // not down.
        A_TERRA.remove(player.m_20148_());
        COOLDOWN_FINO_A.remove(player.m_20148_());
        player.m_6842_(false);
    }

    /** Rialza il giocatore in piedi vicino al ragdoll (o dove sta se {@code null}), in una posizione libera,
     * e rimuove il ragdoll. */
    private static void rialza(ServerPlayer player, PlayerRagdollEntity ragdoll) {
        player.m_6842_(false);
        player.f_19789_ = 0f; // niente danno da caduta per essere uscito dal ragdoll
        Vec3 dove = ragdoll != null ? ragdoll.m_20182_() : player.m_20182_();
        Vec3 sicuro = inPiedi(player, dove);
        player.f_8906_.m_9774_(sicuro.f_82479_, sicuro.f_82480_, sicuro.f_82481_,
                player.m_146908_(), player.m_146909_());
        if (ragdoll != null) {
            ragdoll.m_146870_();
        }
    }

    /** Posizione per rimettere il player in piedi vicino a {@code centro}: sale a passi di 0.1 (fino a 2.4
     * blocchi) finche' l'hitbox in piedi non e' libera; se non la trova, resta {@code centro}. */
    private static Vec3 inPiedi(ServerPlayer player, Vec3 centro) {
        EntityDimensions d = player.m_6972_(Pose.STANDING);
        // There are 25 attempts, from 0.0 to 2.4 blocks above centro; only y changes, never x or
        // z.
        for (int i = 0; i <= 24; i++) {
            Vec3 p = centro.m_82520_(0.0, i * 0.1, 0.0);
            if (player.m_9236_().m_45756_(player, d.m_20393_(p))) return p;   // posto libero
        }
        // With no free spot in range, the original point is used even if it is obstructed.
        return centro;
    }

    /** Si puo' abbattere solo un player vivo, non escluso dagli stati controllati qui, non invulnerabile e
     * non gia' a terra. */
    private static boolean canTarget(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_() || player.m_5803_() || player.m_20159_()) return false;
        if (player.m_150110_().f_35934_) return false;
        // This keeps onHurt from stacking a second knockdown on a player who is already down.
        return !isKnockedDown(player);
    }

    private Knockdown() {}
}
