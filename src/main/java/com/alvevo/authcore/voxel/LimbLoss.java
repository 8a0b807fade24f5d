package com.alvevo.authcore.voxel;

import com.alvevo.authcore.voxel.common.ServerDetachedPartManager;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.VoxelEntities;
import com.alvevo.authcore.voxel.common.entity.DetachedBodyPartEntity;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Perdita degli arti: la parte staccata vola via come {@link DetachedBodyPartEntity} e i suoi strati di
 * danno vengono svuotati (per un giocatore) o la parte viene nascosta (per un ragdoll).
 */
public final class LimbLoss {
    /** Massimo di parti staccate tenute in giro per lo stesso giocatore (v. makeRoomFor). */
    private static final int MAX_PEZZI_PER_GIOCATORE = 8;

    /** Se vero per il giocatore, staccargli un braccio non gli fa cadere l'oggetto in mano.
     * Default: sempre falso. */
    public static Predicate<ServerPlayer> tieniInMano = p -> false;

    private LimbLoss() {}

    public static boolean isMissing(ServerPlayer player, VoxelBodyPart part) {
        return isMissing(player.m_20148_(), part);
    }

    public static boolean isMissing(PlayerRagdollEntity ragdoll, VoxelBodyPart part) {
        // A ragdoll's damage layers are read under damageStateId(), not the ragdoll's own UUID.
        return isMissing(ragdoll.damageStateId(), part);
    }

    /** Parte mancante lato server = vuota in tutti e 3 gli strati di danno. */
    private static boolean isMissing(UUID id, VoxelBodyPart part) {
        VoxelDamageState s = VoxelDamageManager.serverState(id);
        // A part with anything left in any one layer still counts as present.
        return s.shell(part).isEmpty() && s.flesh(part).isEmpty() && s.skeleton(part).isEmpty();
    }

    /** Stacca + fa volare via la parte {@code part} del {@code player} con impulso iniziale {@code impulso}
     * (niente se gia' mancante). */
    public static void detach(ServerPlayer player, VoxelBodyPart part, Vec3 impulso) {
        if (isMissing(player, part)) return;
        UUID id = player.m_20148_();
        ServerLevel level = player.m_284548_();
        // Room is made before the new piece spawns, so the owner has at most 8 tracked pieces once
        // it is added.
        ServerDetachedPartManager.makeRoomFor(level, id, MAX_PEZZI_PER_GIOCATORE);

        DetachedBodyPartEntity vola = VoxelEntities.DETACHED_BODY_PART.get().m_20615_(level);
        // The player's UUID serves as both owner and damage-state id, and no pose snapshot is
        // passed for a live player.
        vola.bindFrom(id, PlayerRagdollEntity.collectModelParts(player), null, id, player.m_20182_(), part, impulso, 0);
        level.m_7967_(vola);
        ServerDetachedPartManager.track(vola);

        // Svuota i 3 strati di danno della parte: da qui in poi risulta mancante.
        VoxelDamageState s = VoxelDamageManager.serverState(id);
        // Clearing all three layers is what makes isMissing true, so a second detach of the same
        // part returns early.
        s.shell(part).clear();
        s.flesh(part).clear();
        s.skeleton(part).clear();

        // Perdendo un braccio, l'oggetto in mano principale cade a terra (salvo tieniInMano).
        if (part == VoxelBodyPart.RIGHT_ARM || part == VoxelBodyPart.LEFT_ARM) {
            if (!tieniInMano.test(player)) {
                ItemStack mano = player.m_21205_();
                if (!mano.m_41619_()) {
                    // The hand is emptied before the stack is dropped, so the item is not both
                    // held and on the ground.
                    player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                    player.m_36176_(mano, false);
                }
            }
        }

        // The player's own client is synced along with the trackers, since his own view shows the
        // lost part.
        VoxelDamageManager.syncTrackingAndSelf(player, id);
    }

    /** Stacca la parte da un ragdoll: la parte volante prende modello e posa dal ragdoll, che poi la
     * nasconde. Solo lato server, niente se gia' mancante. */
    public static void detach(PlayerRagdollEntity ragdoll, VoxelBodyPart part, Vec3 impulso) {
        // A ragdoll's torn part is only hidden (its layers stay), so a hidden part is missing too.
        if (isMissing(ragdoll, part) || !ragdoll.isPartVisible(part)) return;
        // On a client-side level nothing happens.
        if (!(ragdoll.m_9236_() instanceof ServerLevel level)) return;
        UUID id = ragdoll.damageStateId();
        DetachedBodyPartEntity vola = VoxelEntities.DETACHED_BODY_PART.get().m_20615_(level);
        // Unlike the player case, no per-owner piece limit is applied here, and the piece takes
        // the ragdoll's pose.
        vola.bindFrom(ragdoll.playerId(), ragdoll.modelPartsMask(), ragdoll.poseSnapshot(), id, ragdoll.m_20182_(), part, impulso, 0);
        level.m_7967_(vola);
        ServerDetachedPartManager.track(vola);
        ragdoll.hidePart(part);
        // Only the trackers are synced.
        VoxelDamageManager.syncTracking(ragdoll, id);
    }
}
